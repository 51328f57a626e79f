package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that wraps another listener, passing two captured strings and that inner listener
 * to the settings-item handler.
 */
public final class TrackingClickListener implements Preference.OnPreferenceClickListener {
    public final String f$0;
    public final String f$1;
    public final Preference.OnPreferenceClickListener f$2;

    public TrackingClickListener(String str, String str2, Preference.OnPreferenceClickListener onPreferenceClickListener) {
        this.f$0 = str;
        this.f$1 = str2;
        this.f$2 = onPreferenceClickListener;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // Any call to the wrapped listener f$2 happens inside the helper, not here.
        return SettingsFragment._lambda$createSettingsItemClickListener$29(this.f$0, this.f$1, this.f$2, preference);
    }
}
