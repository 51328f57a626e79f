package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

import com.altero.pugpigbolt.net.Auth;

/**
 * Click listener that passes the fragment and a captured Auth into a different helper.
 */
public final class RegisterClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;
    public final Auth f$1;

    public RegisterClickListener(SettingsFragment settingsFragment, Auth auth) {
        this.f$0 = settingsFragment;
        this.f$1 = auth;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.$r8$lambda$3k5_Ku3lHMmA0cSFFbv_csSni_Q(this.f$0, this.f$1, preference);
    }
}
