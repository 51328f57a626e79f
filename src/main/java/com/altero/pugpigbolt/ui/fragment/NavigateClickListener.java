/*
 * Turns a preference click into a call to SettingsFragment.onNavigateClick with the fragment and
 * NavDirections captured when the listener was made. This lets each preference carry its own
 * destination.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.navigation.NavDirections;
import androidx.preference.Preference;

public final class NavigateClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    /**
     * Chosen per instance and reused on every click.
     */
    public final NavDirections directions;

    public NavigateClickListener(SettingsFragment fragment, NavDirections directions) {
        this.fragment = fragment;
        this.directions = directions;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.onNavigateClick(this.fragment, this.directions, preference);
    }
}
