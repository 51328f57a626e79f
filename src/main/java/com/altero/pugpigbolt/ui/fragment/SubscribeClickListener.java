/*
 * Settings click listener that hands its fragment, a url string and the clicked preference to
 * SettingsFragment.onSubscribeClick.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that passes the fragment and a captured string into a helper.
 */
public final class SubscribeClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final String url;

    public SubscribeClickListener(SettingsFragment fragment, String url) {
        this.fragment = fragment;
        this.url = url;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // Returns the helper's result unchanged, so the helper decides whether the click is
        // consumed.
        return SettingsFragment.onSubscribeClick(this.fragment, this.url, preference);
    }
}
