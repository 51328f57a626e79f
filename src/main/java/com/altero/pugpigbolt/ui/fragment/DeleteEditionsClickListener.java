package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that carries only the fragment into a SettingsFragment helper.
 */
public final class DeleteEditionsClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;

    public DeleteEditionsClickListener(SettingsFragment settingsFragment) {
        this.f$0 = settingsFragment;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.$r8$lambda$i0yO9DtYfad89Ef7V27G_Zx37K4(this.f$0, preference);
    }
}
