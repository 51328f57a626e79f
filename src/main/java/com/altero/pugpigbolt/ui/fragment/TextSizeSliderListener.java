package com.altero.pugpigbolt.ui.fragment;

import com.google.android.material.slider.Slider;

/**
 * Slider listener that forwards value changes to the text-size row, along with the slider
 * captured at creation.
 */
public final class TextSizeSliderListener implements Slider.OnChangeListener {
    public final TextSizePreference f$0;
    public final Slider f$1;

    public TextSizeSliderListener(TextSizePreference anon, Slider slider) {
        this.f$0 = anon;
        this.f$1 = slider;
    }

    @Override // com.google.android.material.slider.Slider.OnChangeListener
    public final void onValueChange(Slider slider, float f, boolean z) {
        // Both the captured slider f$1 and the firing slider are passed; z marks whether the
        // change came from the user.
        TextSizePreference.$r8$lambda$CWugz2qdp8c6IVjDUoIfeLMgeT0(this.f$0, this.f$1, slider, f, z);
    }
}
