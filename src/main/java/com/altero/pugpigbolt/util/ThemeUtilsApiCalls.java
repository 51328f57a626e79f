package com.altero.pugpigbolt.util;

import android.app.Activity;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.concurrent.Executor;

/**
 * Each overload wraps a single platform call, so callers can keep newer API references out of
 * their own methods.
 */
public final /* synthetic */ class ThemeUtilsApiCalls {
    /**
     * This is a cast only. It throws ClassCastException if the object is not an
     * Activity.ScreenCaptureCallback.
     */
    public static /* synthetic */ Activity.ScreenCaptureCallback m(Object obj) {
        return (Activity.ScreenCaptureCallback) obj;
    }

    public static /* synthetic */ RenderEffect m(float f, float f2, Shader.TileMode tileMode) {
        return RenderEffect.createBlurEffect(f, f2, tileMode);
    }

    public static /* synthetic */ Executor m(Activity activity) {
        return activity.getMainExecutor();
    }

    /**
     * Screen capture callbacks exist only on newer API levels, so callers must check the SDK
     * version first.
     */
    public static /* synthetic */ void m(Activity activity, Executor executor, Activity.ScreenCaptureCallback screenCaptureCallback) {
        activity.registerScreenCaptureCallback(executor, screenCaptureCallback);
    }

    public static /* synthetic */ void m(View view, RenderEffect renderEffect) {
        view.setRenderEffect(renderEffect);
    }

    public static /* synthetic */ void m(Window window, boolean z) {
        window.setNavigationBarContrastEnforced(z);
    }

    public static /* synthetic */ void m(WindowManager.LayoutParams layoutParams, int i) {
        layoutParams.layoutInDisplayCutoutMode = i;
    }
}
