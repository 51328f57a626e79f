/*
 * Static pass-throughs for render-effect blur, screen capture callbacks, navigation bar contrast
 * and display cutout layout. Each does nothing beyond its one call or field write, so any
 * SDK-version check belongs to the caller.
 */
package com.altero.pugpigbolt.util;

import android.app.Activity;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.Executor;

/**
 * Each method wraps a single platform call, so callers can keep newer API references out of
 * their own methods.
 */
public final /* synthetic */ class ThemeUtilsApiCalls {
    /**
     * This is a cast only. It throws ClassCastException if the object is not an
     * Activity.ScreenCaptureCallback.
     */
    public static /* synthetic */ Activity.ScreenCaptureCallback asScreenCaptureCallback(Object callback) {
        return (Activity.ScreenCaptureCallback) callback;
    }

    /**
     * Radii are in pixels; the effect shows only once it is passed to setRenderEffect.
     */
    public static /* synthetic */ RenderEffect createBlurEffect(float radiusX, float radiusY, Shader.TileMode tileMode) {
        return RenderEffect.createBlurEffect(radiusX, radiusY, tileMode);
    }

    /**
     * This returns an executor that runs callbacks on the activity's main thread, suitable for
     * registerScreenCaptureCallback.
     */
    public static /* synthetic */ Executor getMainExecutor(Activity activity) {
        return activity.getMainExecutor();
    }

    /**
     * Screen capture callbacks exist only on newer API levels, so callers must check the SDK
     * version first.
     */
    public static /* synthetic */ void registerScreenCaptureCallback(Activity activity, Executor executor, Activity.ScreenCaptureCallback screenCaptureCallback) {
        activity.registerScreenCaptureCallback(executor, screenCaptureCallback);
    }

    public static /* synthetic */ void setRenderEffect(View view, RenderEffect renderEffect) {
        view.setRenderEffect(renderEffect);
    }

    /**
     * Passing false lets a transparent navigation bar stay without the system's contrast scrim.
     */
    public static /* synthetic */ void setNavigationBarContrastEnforced(Window window, boolean enforceContrast) {
        window.setNavigationBarContrastEnforced(enforceContrast);
    }

    /**
     * This only sets the field; the mode takes effect once these params are applied to the window.
     */
    public static /* synthetic */ void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams layoutParams, int mode) {
        layoutParams.layoutInDisplayCutoutMode = mode;
    }
}
