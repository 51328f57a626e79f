package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that carries the fragment, a string and a flag into a SettingsFragment helper.
 */
public final class UrlClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment f$0;
    public final String f$1;
    public final boolean f$2;

    public UrlClickListener(SettingsFragment settingsFragment, String str, boolean z) {
        this.f$0 = settingsFragment;
        this.f$1 = str;
        this.f$2 = z;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // The helper's result decides whether the click counts as handled.
        return SettingsFragment.$r8$lambda$k_5yRE0XxYlXRc8TpNUtlNgIGls(this.f$0, this.f$1, this.f$2, preference);
    }
}
