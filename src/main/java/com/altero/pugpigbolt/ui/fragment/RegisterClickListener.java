/*
 * Routes a preference click to SettingsFragment.onRegisterClick together with the fragment and
 * Auth captured at construction. The delegate's boolean becomes the handled result.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

import com.altero.pugpigbolt.net.Auth;

public final class RegisterClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    /**
     * The same Auth reference is passed on every click.
     */
    public final Auth auth;

    public RegisterClickListener(SettingsFragment fragment, Auth auth) {
        this.fragment = fragment;
        this.auth = auth;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        return SettingsFragment.onRegisterClick(this.fragment, this.auth, preference);
    }
}
