/*
 * crossFadeTo is the only place this view changes its image: it wraps the old and new drawables in
 * a TransitionDrawable and starts it, or hides the view when given null. The constructor sets the
 * theme's selectable background as the foreground, so the ripple draws over the image.
 */
package com.altero.pugpigbolt.ui.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

/**
 * An image button with a touch ripple whose image changes by cross-fading. Without an image it is
 * invisible but keeps its size.
 */
public class CrossFadingRippleImageView extends AppCompatImageView {
    private static final int CROSS_FADE_DURATION_MS = 300;

    public CrossFadingRippleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedValue ripple = new TypedValue();
        // Resolves the attribute to a resource id, which getDrawable then loads.
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, ripple, true);
        setForeground(ContextCompat.getDrawable(context, ripple.resourceId));
    }

    public void crossFadeTo(@Nullable Drawable drawable) {
        Drawable current = getDrawable();
        // A fade still running is replaced by one from its target image.
        if (current instanceof TransitionDrawable) {
            // A finished fade also stays installed as a TransitionDrawable, so unwrapping here
            // keeps the layers from nesting deeper than two.
            current = ((TransitionDrawable) current).getDrawable(1);
        }
        if (drawable == null) {
            setImageDrawable(null);
            setVisibility(INVISIBLE);
            return;
        }
        setVisibility(VISIBLE);
        // Identity check only: a different Drawable object for the same picture still cross-fades.
        if (drawable == current) return;
        // After a null image, the fade starts from a transparent layer, so the new image fades in
        // from nothing.
        TransitionDrawable transition = new TransitionDrawable(new Drawable[] {
                current != null ? current : new ColorDrawable(Color.TRANSPARENT), drawable });
        // Fades the old layer out while the new one fades in; without this, the old layer stays
        // drawn beneath.
        transition.setCrossFadeEnabled(true);
        setImageDrawable(transition);
        transition.startTransition(CROSS_FADE_DURATION_MS);
    }
}
