/*
 * Form-encodes a string with the one-argument URLEncoder.encode, which uses the platform default
 * charset.
 */
package com.altero.pugpig.util;

import java.net.URLEncoder;

/**
 * Keeps calls to deprecated platform API in one place.
 */
public class DeprecatedUtils {

    @SuppressWarnings("deprecation")
    public static String urlEncode(String value) {
        return URLEncoder.encode(value);
    }
}
