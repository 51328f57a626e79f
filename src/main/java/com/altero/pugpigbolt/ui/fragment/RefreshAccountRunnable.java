package com.altero.pugpigbolt.ui.fragment;

/**
 * Runnable that calls a SettingsFragment helper with the captured fragment.
 */
public final class RefreshAccountRunnable implements Runnable {
    public final SettingsFragment f$0;

    public RefreshAccountRunnable(SettingsFragment settingsFragment) {
        this.f$0 = settingsFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        SettingsFragment.$r8$lambda$9RtpfGLSJ6qdv8yv53hRbzlAY_U(this.f$0);
    }
}
