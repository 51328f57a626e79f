/*
 * Forwards window-inset callbacks to the static SettingsFragment.applyWindowInsets. It passes
 * along the fragment and root flag captured at construction, so one static handler can serve
 * differently configured views.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.view.View;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class ListInsetsListener implements OnApplyWindowInsetsListener {
    public final SettingsFragment fragment;
    /**
     * Fixed for each listener instance and passed through unchanged on every inset callback.
     */
    public final boolean isRoot;

    public ListInsetsListener(SettingsFragment fragment, boolean isRoot) {
        this.fragment = fragment;
        this.isRoot = isRoot;
    }

    @Override // androidx.core.view.OnApplyWindowInsetsListener
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // The insets returned by the static handler are what the framework receives from this
        // listener.
        return SettingsFragment.applyWindowInsets(this.fragment, this.isRoot, view, insets);
    }
}
