/*
 * Turns a preference click into a call to the static SettingsFragment.onSignInClick, passing the
 * fragment and Auth fixed at construction along with the clicked preference.
 */
package com.altero.pugpigbolt.ui.fragment;

import androidx.preference.Preference;

import com.altero.pugpigbolt.net.Auth;

/**
 * Click listener that passes the fragment and a captured Auth into a SettingsFragment helper.
 */
public final class SignInClickListener implements Preference.OnPreferenceClickListener {
    public final SettingsFragment fragment;
    public final Auth auth;

    /**
     * Both references are kept for as long as this listener is registered, so the fragment and
     * Auth stay reachable until then.
     */
    public SignInClickListener(SettingsFragment fragment, Auth auth) {
        this.fragment = fragment;
        this.auth = auth;
    }

    @Override // androidx.preference.Preference.OnPreferenceClickListener
    public final boolean onPreferenceClick(Preference preference) {
        // The result reports to the preference framework whether the click was handled.
        return SettingsFragment.onSignInClick(this.fragment, this.auth, preference);
    }
}
