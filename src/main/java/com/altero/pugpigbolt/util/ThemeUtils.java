package com.altero.pugpigbolt.util;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import com.google.android.material.appbar.MaterialToolbar;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;

public class ThemeUtils {
    /**
     * Rows are matched top to bottom and the first match wins, so each row's colour must sit at
     * the same index in the colour arrays built in themeSwitch. Enabled and disabled states share
     * colours.
     */
    private static final int[][] ENABLED_CHECKED_STATES = {
        {android.R.attr.state_enabled, android.R.attr.state_checked},
        {android.R.attr.state_enabled, -android.R.attr.state_checked},
        {-android.R.attr.state_enabled, android.R.attr.state_checked},
        {-android.R.attr.state_enabled, -android.R.attr.state_checked}
    };

    /**
     * Themes the SwitchCompat view
     * @param switchCompat the SwitchCompat view to theme
     * @param checkedTintColor the tint colour for the checked state
     * @param uncheckedTintColor the tint colour for the unchecked state
     */
    public static void themeSwitch(@NonNull SwitchCompat switchCompat, @Nullable Integer checkedTintColor, @Nullable Integer uncheckedTintColor) {
        // A null tint falls back to white, so passing both as null gives a white switch in every
        // state.
        int fallbackCheckedTintColor = checkedTintColor != null ? checkedTintColor : Color.WHITE;
        int fallbackUncheckedTintColor = uncheckedTintColor != null ? uncheckedTintColor : Color.WHITE;

        int[] thumbStateList = {
            fallbackCheckedTintColor,
            fallbackUncheckedTintColor,
            fallbackCheckedTintColor,
            fallbackUncheckedTintColor
        };

        // Alpha 128 is about 50% opacity, so the track shows the same hue as the thumb but
        // lighter. The order follows ENABLED_CHECKED_STATES.
        int[] trackStateList = {
            ColorUtils.setAlphaComponent(fallbackCheckedTintColor, 128),
            ColorUtils.setAlphaComponent(fallbackUncheckedTintColor, 128),
            ColorUtils.setAlphaComponent(fallbackCheckedTintColor, 128),
            ColorUtils.setAlphaComponent(fallbackUncheckedTintColor, 128)
        };

        switchCompat.setThumbTintList(new ColorStateList(ENABLED_CHECKED_STATES, thumbStateList));
        switchCompat.setTrackTintList(new ColorStateList(ENABLED_CHECKED_STATES, trackStateList));
    }

    /**
     * Themes the status bar and navigation bar
     * @param window the window to theme
     * @param color the color for the status bar and navigation bar
     */
    public static void themeSystemBars(Window window, @ColorInt int color) {
        themeStatusBar(window, color);
        themeNavigationBar(window, color);
    }

    /**
     * Themes the status bar, base app color for the app
     * @param window the window to theme
     * @param color the color for the status bar
     */
    public static void themeStatusBar(@Nullable Window window, @ColorInt int color) {
        if (window != null) {
            // The bar itself is transparent, so only the icon appearance depends on the colour
            // passed in.
            window.setStatusBarColor(Color.TRANSPARENT);

            View view = window.getDecorView();
            boolean isColorLight = ColourUtils.isLightColor(color);
            // A light background asks for dark status bar icons, and a dark one asks for light
            // icons.
            WindowCompat.getInsetsController(window, view).setAppearanceLightStatusBars(isColorLight);
        }
    }

    /**
     * Themes the navigation bar, base app color for the app
     * @param window the window to theme
     * @param color the color for the navigation bar
     */
    public static void themeNavigationBar(@Nullable Window window, @ColorInt int color) {
        themeNavigationBar(window, color, false);
    }

    /**
     * Themes the navigation bar, base app color for the app
     * @param window the window to theme
     * @param color the color for the navigation bar
     * @param useBarColor if true, the navigation bar will use color, if false it will use compat scrim color
     */
    public static void themeNavigationBar(@Nullable Window window, @ColorInt int color, boolean useBarColor) {
        if (window != null) {
            boolean isColorLight = ColourUtils.isLightColor(color);
            // When useBarColor is false, the colour is used only to pick the icon contrast, not to
            // paint the bar.
            window.setNavigationBarColor(useBarColor ? color : Display.compatSystemNavScrimColour);
            // setNavigationBarContrastEnforced exists only from API 29 (Q), so it must stay behind
            // this check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                window.setNavigationBarContrastEnforced(true);
            }
            WindowCompat.getInsetsController(window, window.getDecorView()).setAppearanceLightNavigationBars(isColorLight);
        }
    }

    /**
     * Sets the title, logo or title and logo inside the toolbar.
     * Should this be moved to MaterialToolbarExtKt so it can be reused?
     *
     * @param toolbar the toolbar we want to set the content in
     * @param toolbarContainer the container holding the toolbar in order to be able to add view custom views
     * @param logoDrawable the logo to set, if null and title mode is logo, title mode will fallback to title
     * @param title the title to set
     * @param typeface the typeface for the title
     */
    public static void applyToolbarTitleMode(
        @NonNull BoltTheme.ToolbarTitleMode toolbarTitleMode,
        FrameLayout toolbarContainer,
        MaterialToolbar toolbar,
        Drawable logoDrawable,
        String title,
        Typeface typeface
    ) {
        // Adding a new ToolbarTitleMode value without a case here throws at runtime.
        switch (toolbarTitleMode) {
            case none: {
                break;
            }
            case text: {
                MaterialToolbarExtKt.setTitle(toolbar, title, typeface);
                break;
            }
            case image: {
                // Image mode without a logo falls back to the text title.
                if (logoDrawable == null) {
                    MaterialToolbarExtKt.setTitle(toolbar, title, typeface);
                } else {
                    MaterialToolbarExtKt.setLogoForToolbarCustomView(toolbar, toolbarContainer, logoDrawable);
                }
                break;
            }
            default:
                throw new IllegalArgumentException("Unhandled switch case");
        }
    }
}
