/*
 * Holds the fragment so a preference click can go to SettingsFragment.onDeleteEditionsClick. The
 * helper's boolean becomes the listener's result.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that carries only the fragment into a SettingsFragment helper.
 */
public final class DeleteEditionsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public DeleteEditionsClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // The returned value tells the preference framework whether the click was consumed.
        return SettingsFragment.onDeleteEditionsClick(this.fragment, preference);
    }
}
