/*
 * Builds the text-size row of the settings screen. On each bind it styles the title, the two icons
 * and the slider from the fragment's theme, sets the slider's range and position from the
 * fragment's config, and wires its listeners. Each drag step goes through TextSizeSliderListener
 * into onSliderValueChange, which applies the size at once. The touch listener stores the size at
 * drag start on the fragment and compares it with the size at drag end. The fragment holds the
 * shared state: theme, config and the drag start size.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.preference.PreferenceViewHolder;

import com.google.android.material.slider.Slider;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Text-size row of the settings list: binds a slider whose positions are indexes into the
 * configured font sizes, not font sizes themselves.
 */
class TextSizePreference extends SettingsFragment.SettingsPreference {
   /**
    * Source of theme, config and the drag start size. Every bind reads these through the fragment
    * instead of caching them in the row.
    */
   final SettingsFragment fragment;
   /**
    * Key passed to getSettingsItemTitle to pick this row's title text.
    */
   final String name;

   TextSizePreference(final SettingsFragment fragment, Context context, final String name) {
      super(context);
      this.fragment = fragment;
      this.name = name;
   }

   @Override
   public void onBindViewHolder(PreferenceViewHolder holder) {
      // The superclass bind runs first, so the row's views can be found in the holder and styled.
      super.onBindViewHolder(holder);
      TextView title = (TextView)holder.findViewById(android.R.id.title);
      title.setTypeface(SettingsFragment.getTheme(this.fragment).getSettings_textresize_title_font());
      title.setTextColor(SettingsFragment.getTheme(this.fragment).getSettings_textresize_title_font_colour());
      title.setText(SettingsFragment.getSettingsItemTitle(this.name));
      // One tint colour is shared by both the smaller and the larger icon.
      int tintColour = SettingsFragment.getTheme(this.fragment).getSettings_textresize_image_tint_colour();
      ImageView icon = (ImageView)holder.findViewById(R.id.settings_textresize_icon_smaller);
      icon.setImageDrawable(BoltTheme.getTintedDrawable(SettingsFragment.getTheme(this.fragment).getSettings_textresize_smaller_image(), tintColour));
      icon = (ImageView)holder.findViewById(R.id.settings_textresize_icon_larger);
      icon.setImageDrawable(BoltTheme.getTintedDrawable(SettingsFragment.getTheme(this.fragment).getSettings_textresize_larger_image(), tintColour));
      Slider slider = (Slider)holder.findViewById(R.id.settings_textresize_selector);
      slider.setTrackTintList(ColorStateList.valueOf(SettingsFragment.getTheme(this.fragment).getSettings_textresize_slider_tint_colour()));
      // The tick colour comes from the app-wide theme's row background, not from the fragment's
      // theme like the other slider colours.
      slider.setTickTintList(ColorStateList.valueOf(App.getTheme().getSettings_list_row_backgroundColour()));
      slider.setThumbTintList(ColorStateList.valueOf(SettingsFragment.getTheme(this.fragment).getSettings_textresize_slider_thumb_colour()));
      slider.setValueFrom(0.0F);
      // Slider runs 0..n-1 over the font size list; with an empty list the upper bound is clamped
      // to 0 rather than -1.
      slider.setValueTo(Math.max(SettingsFragment.getConfig(this.fragment).fontSizes.size() - 1, 0));
      // Starts at the index of the current size, so the thumb matches what the app is showing.
      slider.setValue(SettingsFragment.getConfig(this.fragment).fontSizeIndexForSize(App.activeFontSize()));
      // Screen readers are given the active font size, not the slider index.
      slider.setContentDescription(StringUtils.getLocalisableString(R.string.settings_textsize_accessibility, App.activeFontSize()));
      // This listener is added after setValue, so setting the initial position above does not
      // reach onSliderValueChange.
      slider.addOnChangeListener(new TextSizeSliderListener(this, slider));
      slider.addOnSliderTouchListener(new Slider.OnSliderTouchListener() {
         @Override
         public void onStartTrackingTouch(Slider touchedSlider) {
            // Remembers the size at drag start so the stop handler can tell whether anything
            // changed.
            SettingsFragment.setAnalyticsFontSizeAtDragStart(TextSizePreference.this.fragment, App.activeFontSize());
         }

         @Override
         public void onStopTrackingTouch(Slider touchedSlider) {
            // Reads the size that onSliderValueChange already applied during the drag.
            double activeFontSize = App.activeFontSize();
            // Only report a resize when the drag actually changed the size
            if (activeFontSize != SettingsFragment.getAnalyticsFontSizeAtDragStart(TextSizePreference.this.fragment)) {
               App.getAnalytics().trackTextResize(activeFontSize);
            }

         }
      });
      // Labels show the font size for an index; an out-of-range index gets an empty label.
      slider.setLabelFormatter(value -> {
         // The cast truncates, e.g. value 2.0 gives index 2, the third entry of fontSizes.
         int index = (int)value;
         if (index < SettingsFragment.getConfig(this.fragment).fontSizes.size()) {
            return String.valueOf(SettingsFragment.getConfig(this.fragment).fontSizes.get(index));
         }
         return "";
      });
   }

   /**
    * Static handler called by TextSizeSliderListener. changedSlider and fromUser are received, but
    * only value and the captured slider are used, so changes not made by the user also apply a
    * size.
    */
   static void onSliderValueChange(TextSizePreference row, Slider slider, Slider changedSlider, float value, boolean fromUser) {
      // Worked example: with fontSizes [12, 14, 16] and value 1.0, index is 1 and the active size
      // becomes 14.0.
      int index = (int)value;
      // Guards against an index past the list end, e.g. when the list is empty but the slider
      // still reports 0.
      if (index < SettingsFragment.getConfig(row.fragment).fontSizes.size()) {
         // Every step of a drag applies the size immediately and vibrates; analytics are sent
         // only once, when the touch ends.
         App.setActiveFontSize(SettingsFragment.getConfig(row.fragment).fontSizes.get(index).doubleValue());
         // Refreshes the spoken description on each step, so it follows the drag instead of
         // keeping the value set at bind time.
         slider.setContentDescription(StringUtils.getLocalisableString(R.string.settings_textsize_accessibility, App.activeFontSize()));
         AppUtils.vibrate();
      }
   }
}
