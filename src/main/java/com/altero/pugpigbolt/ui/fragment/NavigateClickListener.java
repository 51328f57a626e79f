package com.altero.pugpigbolt.ui.fragment;

import androidx.navigation.NavDirections;
import androidx.preference.Preference;

/**
 * Click listener that hands the clicked preference and captured NavDirections to a
 * SettingsFragment helper.
 */
public final class NavigateClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;
    public final NavDirections f$1;

    public NavigateClickListener(SettingsFragment settingsFragment, NavDirections navDirections) {
        this.f$0 = settingsFragment;
        this.f$1 = navDirections;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // The boolean returned tells the preference framework whether the click was handled.
        return SettingsFragment.$r8$lambda$0HjX_6tbewXXn87GTIJiRyA8Bsw(this.f$0, this.f$1, preference);
    }
}
