/*
 * Handles a preference click by calling SettingsFragment.onRestoreClick with the captured fragment
 * and the clicked preference. It returns the delegate's result to signal whether the click was
 * handled.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

public final class RestoreClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public RestoreClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.onRestoreClick(this.fragment, preference);
    }
}
