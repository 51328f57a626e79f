package com.altero.pugpigbolt.ui.fragment;

import com.google.android.material.button.MaterialButtonToggleGroup;

import java.util.ArrayList;

/**
 * Toggle-group listener that forwards each check change, together with a captured ArrayList, to
 * the auto-archive handler.
 */
public final class AutoArchiveCheckedListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final ArrayList f$0;

    public AutoArchiveCheckedListener(ArrayList arrayList) {
        this.f$0 = arrayList;
    }

    @Override // com.google.android.material.button.MaterialButtonToggleGroup.OnButtonCheckedListener
    public final void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int i, boolean z) {
        // Runs for both checks and unchecks; z tells them apart.
        SettingsFragment._lambda$createEditionAutoArchivePreferences$26(this.f$0, materialButtonToggleGroup, i, z);
    }
}
