/*
 * Reports whether the app's current configuration lays text out right to left, as a boolean or as
 * the string "rtl" or "ltr".
 */
package com.altero.pugpigbolt.util;

import android.view.View;

import com.altero.pugpigbolt.App;

public class LayoutDirectionUtils {
    /**
     * Follows the app's configuration, which App.setLocale sets from the bundle locale.
     */
    public static boolean isRtl() {
        return App.getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    public static String directionString() {
        return isRtl() ? "rtl" : "ltr";
    }
}
