/*
 * Forwards share-app preference clicks to the static SettingsFragment.onShareAppClick and returns
 * its boolean, which tells the framework whether the click was handled.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Stateless click listener for the app share preference; it captures nothing.
 */
public final class ShareAppClickListener implements Preference.OnPreferenceClickListener {
    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.onShareAppClick(preference);
    }
}
