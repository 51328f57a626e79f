/*
 * Reads colours from JSON into ARGB ints. colourFromString is strict and throws; loadColour wraps
 * it so that a missing or bad value becomes the unset marker.
 */
package com.altero.pugpigbolt.util;

import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import org.json.JSONObject;

public class ColourUtils {
    /**
     * Marks a colour that was not set (see FeedReference.FeedTheme and Story.HeaderStyle).
     */
    private static final int UNSET = 65793;

    /**
     * Parses "#RRGGBB", "#AARRGGBB" or a colour name; throws IllegalArgumentException naming the
     * key when the value is missing or malformed.
     */
    public static int colourFromString(String key, String value) {
        try {
            return Color.parseColor(value.trim());
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("Colour " + key + " invalid: " + value);
        }
    }

    /**
     * A missing or malformed colour gives the unset marker 65793.
     */
    public static int loadColour(JSONObject json, String key) {
        String value = JSONUtils.string(json, key);
        try {
            // A value that parses to exactly the marker also reads as unset.
            return value != null ? colourFromString(key, value) : UNSET;
        } catch (IllegalArgumentException e) {
            return UNSET;
        }
    }

    public static boolean isLightColor(int color) {
        // Relative luminance runs from 0 to 1: white gives 1 and counts as light, while mid grey
        // #808080 gives about 0.22 and counts as dark.
        return ColorUtils.calculateLuminance(color) > 0.5;
    }
}
