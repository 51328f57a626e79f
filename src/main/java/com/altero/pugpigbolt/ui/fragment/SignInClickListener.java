package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

import com.altero.pugpigbolt.net.Auth;

/**
 * Click listener that passes the fragment and a captured Auth into a SettingsFragment helper.
 */
public final class SignInClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;
    public final Auth f$1;

    public SignInClickListener(SettingsFragment settingsFragment, Auth auth) {
        this.f$0 = settingsFragment;
        this.f$1 = auth;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // The result reports to the preference framework whether the click was handled.
        return SettingsFragment.$r8$lambda$GLh3djottgemT6uIJSEHEwpVsYE(this.f$0, this.f$1, preference);
    }
}
