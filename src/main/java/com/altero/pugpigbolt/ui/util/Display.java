/*
 * Static helpers that convert between dp, sp and pixels using the system's display metrics rather
 * than a Context's. convert maps a rectangle between the coordinate spaces of two views.
 */
package com.altero.pugpigbolt.ui.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;

/**
 * Unit conversions with the device's display metrics.
 */
public class Display {
    /**
     * Navigation bar colour when the bar is not painted with the theme colour: transparent where
     * the system draws its own contrast scrim (API 29+), a translucent dark scrim before that.
     */
    public static final int compatSystemNavScrimColour = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? Color.TRANSPARENT : Color.argb(0x80, 0x1b, 0x1b, 0x1b);

    public static int dpToPixels(int dp) {
        return dpToPixels((float) dp);
    }

    public static int dpToPixels(float dp) {
        // Rounds to the nearest pixel: at density 2.625, 16 dp gives 42 pixels, and pixelToDp
        // turns 42 back into 16.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pixelToDp(int pixels) {
        return Math.round(pixels / Resources.getSystem().getDisplayMetrics().density);
    }

    public static float spToPixels(int sp) {
        // Unlike the dp helpers, this includes the user's font scale and returns an unrounded
        // float.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, Resources.getSystem().getDisplayMetrics());
    }

    /**
     * The rectangle rect, given in the coordinates of view from, in the coordinates of view to.
     */
    public static Rect convert(Rect rect, View from, View to) {
        int[] fromLocation = new int[2];
        int[] toLocation = new int[2];
        from.getLocationInWindow(fromLocation);
        to.getLocationInWindow(toLocation);
        Rect result = new Rect(rect);
        // Both locations are window-relative, so the views must share a window. For example, from
        // at (100,200) and to at (40,50) shift rect by (60,150); the input rect is copied and not
        // changed.
        result.offset(fromLocation[0] - toLocation[0], fromLocation[1] - toLocation[1]);
        return result;
    }
}
