package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that passes the fragment and a captured string into a helper.
 */
public final class SubscribeClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;
    public final String f$1;

    public SubscribeClickListener(SettingsFragment settingsFragment, String str) {
        this.f$0 = settingsFragment;
        this.f$1 = str;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.$r8$lambda$79_mGkvt2UwoWUOKZaPefYG5wXA(this.f$0, this.f$1, preference);
    }
}
