package com.altero.pugpigbolt.ui.fragment;

import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * Callback that passes a String and the fragment to a SettingsFragment helper.
 */
public final class AuthChangedCallback implements IRunnableWith {
    public final SettingsFragment f$0;

    public AuthChangedCallback(SettingsFragment settingsFragment) {
        this.f$0 = settingsFragment;
    }

    @Override // com.altero.pugpigbolt.util.IRunnableWith
    public final void run(Object obj) {
        SettingsFragment.$r8$lambda$l5AfSAeyXtW0tZkH0PID4KvXQTY(this.f$0, (String) obj);
    }
}
