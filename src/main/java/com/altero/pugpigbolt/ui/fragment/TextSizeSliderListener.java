/*
 * Forwards slider value changes to TextSizePreference.onSliderValueChange, together with the row
 * and the slider captured at bind time, and holds no other state.
 */
package com.altero.pugpigbolt.ui.fragment;

import com.google.android.material.slider.Slider;

/**
 * Slider listener that forwards value changes to the text-size row, along with the slider
 * captured at creation.
 */
public final class TextSizeSliderListener implements Slider.OnChangeListener {
    public final TextSizePreference row;
    public final Slider slider;

    /**
     * Both references are kept for as long as the slider holds this listener, which keeps the row
     * reachable.
     */
    public TextSizeSliderListener(TextSizePreference row, Slider slider) {
        this.row = row;
        this.slider = slider;
    }

    @Override // com.google.android.material.slider.Slider.OnChangeListener
    public final void onValueChange(Slider changedSlider, float value, boolean fromUser) {
        // Both the captured slider and the firing slider are passed; fromUser marks whether the
        // change came from the user.
        TextSizePreference.onSliderValueChange(this.row, this.slider, changedSlider, value, fromUser);
    }
}
