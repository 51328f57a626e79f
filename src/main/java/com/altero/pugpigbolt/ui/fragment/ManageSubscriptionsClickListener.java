package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;

import androidx.preference.Preference;

import com.altero.pugpigbolt.net.Auth;

/**
 * Account preference click listener; it captures Auth and a Context but not the fragment.
 */
public final class ManageSubscriptionsClickListener implements Preference.OnPreferenceClickListener {
    public final Auth f$0;
    public final Context f$1;

    public ManageSubscriptionsClickListener(Auth auth, Context context) {
        this.f$0 = auth;
        this.f$1 = context;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment._lambda$populateAccountPreferences$16(this.f$0, this.f$1, preference);
    }
}
