/*
 * Settings click listener that captures the fragment, a url and an external flag when it is
 * created. Each click passes them, with the clicked preference, to SettingsFragment.onUrlClick.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that carries the fragment, a string and a flag into a SettingsFragment helper.
 */
public final class UrlClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final String url;
    /**
     * Passed through unchanged, since this class never reads it itself.
     */
    public final boolean external;

    public UrlClickListener(SettingsFragment fragment, String url, boolean external) {
        this.fragment = fragment;
        this.url = url;
        this.external = external;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // The helper's result decides whether the click counts as handled.
        return SettingsFragment.onUrlClick(this.fragment, this.url, this.external, preference);
    }
}
