/*
 * Handles a preference click by delegating to SettingsFragment.onManageSubscriptionsClick with the
 * Auth and Context fixed at construction. The delegate's boolean becomes the click result.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;

import androidx.preference.Preference;

import com.altero.pugpigbolt.net.Auth;

public final class ManageSubscriptionsClickListener implements Preference.OnPreferenceClickListener {
    public final Auth auth;
    public final Context context;

    public ManageSubscriptionsClickListener(Auth auth, Context context) {
        this.auth = auth;
        this.context = context;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // Under the Preference API, returning true marks the click as handled.
        return SettingsFragment.onManageSubscriptionsClick(this.auth, this.context, preference);
    }
}
