/*
 * Binds a SettingsFragment and a key to a preference click. The click is handled by
 * SettingsFragment.onCustomIconsClick, whose boolean result becomes the listener's return value.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that passes the fragment and a captured string into a helper.
 */
public final class CustomIconsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final String key;

    public CustomIconsClickListener(SettingsFragment fragment, String key) {
        this.fragment = fragment;
        this.key = key;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // The boolean tells the preference framework whether the click was handled.
        return SettingsFragment.onCustomIconsClick(this.fragment, this.key, preference);
    }
}
