/*
 * A stateless click handler that passes the clicked preference straight to
 * SettingsFragment.onNotificationsClick and returns its handled flag.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

public final class NotificationsClickListener implements Preference.OnPreferenceClickListener {
    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.onNotificationsClick(preference);
    }
}
