/*
 * Forwards each checked-state change from a MaterialButtonToggleGroup to the static handler on
 * SettingsFragment.ButtonToggleGroupPreference, along with the preference given to the
 * constructor, so the handler knows which preference the group belongs to.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.google.android.material.button.MaterialButtonToggleGroup;

public final class ButtonToggleGroupPreferenceListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
   public final SettingsFragment.ButtonToggleGroupPreference preference;

   public ButtonToggleGroupPreferenceListener(final SettingsFragment.ButtonToggleGroupPreference preference) {
      this.preference = preference;
   }

   @Override
   public final void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
      SettingsFragment.ButtonToggleGroupPreference.handleButtonChecked(this.preference, group, checkedId, isChecked);
   }
}
