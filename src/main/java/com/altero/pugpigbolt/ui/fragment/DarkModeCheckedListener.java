package com.altero.pugpigbolt.ui.fragment;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.List;

/**
 * Dark mode toggle listener that forwards each check change along with the captured list.
 */
public final class DarkModeCheckedListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final List f$0;

    public DarkModeCheckedListener(List list) {
        this.f$0 = list;
    }

    @Override // com.google.android.material.button.MaterialButtonToggleGroup.OnButtonCheckedListener
    public final void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int i, boolean z) {
        // Called on uncheck as well as check; z tells them apart.
        SettingsFragment._lambda$populateDarkModePreferences$22(this.f$0, materialButtonToggleGroup, i, z);
    }
}
