/*
 * Subclasses implement only onAnimationFinish; every other callback keeps the adapter's empty
 * default, and the Animator argument is dropped.
 */
package com.altero.pugpigbolt.ui.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * An animator listener with a single callback, run when the animation ends (also after a cancel).
 */
public abstract class AnimatorListener extends AnimatorListenerAdapter {
    public abstract void onAnimationFinish();

    @Override
    public void onAnimationEnd(Animator animation) {
        onAnimationFinish();
    }
}
