/*
 * Holds the options list so the static SettingsFragment.onAutoArchiveChecked receives it together
 * with the group, the button id and the new state.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;

/**
 * Toggle-group listener that forwards each check change, together with a captured ArrayList, to
 * the auto-archive handler.
 */
public final class AutoArchiveCheckedListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    /**
     * The same list given to the constructor, not a copy.
     */
    public final ArrayList options;

    public AutoArchiveCheckedListener(ArrayList options) {
        this.options = options;
    }

    @Override // com.google.android.material.button.MaterialButtonToggleGroup.OnButtonCheckedListener
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // Runs for both checks and unchecks; isChecked tells them apart.
        SettingsFragment.onAutoArchiveChecked(this.options, group, checkedId, isChecked);
    }
}
