/*
 * Preference click listener that keeps only the fragment and forwards each click, with the clicked
 * preference, to SettingsFragment.onVersionClick.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that carries only the fragment into a helper.
 */
public final class VersionClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;

    public VersionClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // The helper's boolean is returned as the handled result.
        return SettingsFragment.onVersionClick(this.fragment, preference);
    }
}
