package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that carries only the fragment into another SettingsFragment helper.
 */
public final class RestoreClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;

    public RestoreClickListener(SettingsFragment settingsFragment) {
        this.f$0 = settingsFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.$r8$lambda$IEvPH9QJsvW7AtYwHZh9Nu28Kn0(this.f$0, preference);
    }
}
