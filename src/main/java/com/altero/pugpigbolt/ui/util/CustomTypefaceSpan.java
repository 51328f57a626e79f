/*
 * Extends MetricAffectingSpan because a typeface changes glyph widths, so layout must re-measure
 * the text and not just redraw it.
 */
package com.altero.pugpigbolt.ui.util;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Applies a Typeface to the spanned text; a null typeface leaves the text unchanged.
 */
public class CustomTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public CustomTypefaceSpan(@Nullable Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(@NonNull TextPaint paint) {
        // Drawing reuses the measuring step, so text is drawn in the same typeface it was measured
        // with.
        updateMeasureState(paint);
    }

    @Override
    public void updateMeasureState(@NonNull TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}
