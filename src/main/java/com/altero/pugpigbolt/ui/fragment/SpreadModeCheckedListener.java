/*
 * Routes every check change in the spread mode toggle group to a static SettingsFragment handler,
 * and holds no state of its own.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Stateless spread mode toggle listener that forwards every check change.
 */
public final class SpreadModeCheckedListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    @Override // com.google.android.material.button.MaterialButtonToggleGroup.OnButtonCheckedListener
    public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
        // isChecked is passed as given, so the handler receives unchecks as well as checks and
        // must tell them apart.
        SettingsFragment.onSpreadModeChecked(group, checkedId, isChecked);
    }
}
