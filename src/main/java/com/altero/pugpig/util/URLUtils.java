/*
 * Builds java.net.URL values without checked exceptions and reads a URL's last path segment.
 */
package com.altero.pugpig.util;

import android.net.Uri;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;

public class URLUtils {

    public static URL URLWithString(String string) {
        return URLWithString(string, null);
    }

    /**
     * Resolves string against baseUrl; null for a null, empty or malformed string.
     */
    public static URL URLWithString(String string, URL baseUrl) {
        if (TextUtils.isEmpty(string)) return null;
        try {
            // A null baseUrl requires an absolute string; a relative string replaces the base's
            // last path segment, e.g. "b" on "/a/c" gives "/a/b".
            return new URL(baseUrl, string);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    public static String lastPathComponentFromURLString(String urlString) {
        // Null when the URL has no path segments.
        return Uri.parse(urlString).getLastPathSegment();
    }
}
