/*
 * Wraps another preference click listener, so each click goes through
 * SettingsFragment.trackSettingsItemClick with the item name, the page name and the wrapped
 * listener.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

/**
 * Click listener that wraps another listener, passing two captured strings and that inner listener
 * to the settings-item handler.
 */
public final class TrackingClickListener implements Preference.OnPreferenceClickListener {
    public final String itemSelected;
    public final String pageName;
    public final Preference.OnPreferenceClickListener listener;

    /**
     * All three values are stored as given, and none is checked for null here.
     */
    public TrackingClickListener(String itemSelected, String pageName, Preference.OnPreferenceClickListener listener) {
        this.itemSelected = itemSelected;
        this.pageName = pageName;
        this.listener = listener;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // Any call to the wrapped listener happens inside the helper, not here.
        return SettingsFragment.trackSettingsItemClick(this.itemSelected, this.pageName, this.listener, preference);
    }
}
