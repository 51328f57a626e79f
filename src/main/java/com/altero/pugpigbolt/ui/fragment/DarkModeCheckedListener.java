/*
 * Hands each change in the dark mode toggle group, together with the captured mode list, to
 * SettingsFragment.onDarkModeChecked.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.List;

/**
 * Dark mode toggle listener that forwards each check change along with the captured list.
 */
public final class DarkModeCheckedListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    /**
     * Held by reference, so the handler sees the list as it is at the time of the change.
     */
    public final List modes;

    public DarkModeCheckedListener(List modes) {
        this.modes = modes;
    }

    @Override // com.google.android.material.button.MaterialButtonToggleGroup.OnButtonCheckedListener
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // Called on uncheck as well as check; isChecked tells them apart.
        SettingsFragment.onDarkModeChecked(this.modes, group, checkedId, isChecked);
    }
}
