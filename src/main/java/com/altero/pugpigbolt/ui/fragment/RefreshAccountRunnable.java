/*
 * When run, calls SettingsFragment.refreshAccountPreferences for the fragment given at
 * construction, so the refresh can be posted or scheduled as a task.
 */
package com.altero.pugpigbolt.ui.fragment;

public final class RefreshAccountRunnable implements Runnable {
    public final SettingsFragment fragment;

    public RefreshAccountRunnable(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SettingsFragment.refreshAccountPreferences(this.fragment);
    }
}
