package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that carries only the fragment into a helper.
 */
public final class VersionClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;

    public VersionClickListener(SettingsFragment settingsFragment) {
        this.f$0 = settingsFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.$r8$lambda$MX7VKHYfTz1w8t0pCDVrEUYlIvE(this.f$0, preference);
    }
}
