/*
 * Long-click listener that keeps the fragment and forwards each long click on the view to
 * SettingsFragment.onVersionLongClick.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.view.View;

/**
 * Long-click listener that passes the view and the fragment to a SettingsFragment helper.
 */
public final class VersionLongClickListener implements View.OnLongClickListener {
    public final SettingsFragment fragment;

    /**
     * Holds a strong reference to the fragment for as long as the view keeps this listener.
     */
    public VersionLongClickListener(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // Returning true consumes the long click, so no normal click follows.
        return SettingsFragment.onVersionLongClick(this.fragment, view);
    }
}
