/*
 * Wraps a SettingsFragment so that IRunnableWith.run forwards the changed value, cast to String,
 * to SettingsFragment.onAuthChanged.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * Callback that passes a String and the fragment to a SettingsFragment helper.
 */
public final class AuthChangedCallback implements IRunnableWith {
    public final SettingsFragment fragment;

    public AuthChangedCallback(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // com.altero.pugpigbolt.util.IRunnableWith
    public final void run(Object change) {
        // A value that is not a String makes the cast throw; null passes through.
        SettingsFragment.onAuthChanged(this.fragment, (String) change);
    }
}
