package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that passes the fragment and a captured string into a helper.
 */
public final class CustomIconsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;
    public final String f$1;

    public CustomIconsClickListener(SettingsFragment settingsFragment, String str) {
        this.f$0 = settingsFragment;
        this.f$1 = str;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.$r8$lambda$98A_uzL_xEZZzwUQyrVUba6ejvI(this.f$0, this.f$1, preference);
    }
}
