package com.altero.pugpigbolt.ui.fragment;

import android.view.View;

/**
 * Long-click listener that passes the view and the fragment to a SettingsFragment helper.
 */
public final class VersionLongClickListener implements View.OnLongClickListener {
    public final SettingsFragment f$0;

    public VersionLongClickListener(SettingsFragment settingsFragment) {
        this.f$0 = settingsFragment;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Returning true consumes the long click, so no normal click follows.
        return SettingsFragment.$r8$lambda$euXaG_rgyeDSv4Pabv9LzCGfW9c(this.f$0, view);
    }
}
