/*
 * Converts strings: to and from bytes in a named charset, split on a literal separator, parsed to
 * numbers with a fallback, and cut to a length-limited prefix or suffix.
 */
package com.altero.pugpig.util;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public class StringUtils {

    public static byte[] stringDataUsingEncoding(String string, String encoding) {
        return string.getBytes(Charset.forName(encoding));
    }

    public static String stringWithData(byte[] data, String encoding) {
        return new String(data, Charset.forName(encoding));
    }

    /**
     * Empty components are kept, e.g. "a,,b" split on "," gives "a", "", "b".
     */
    public static ArrayList<String> componentsSeparatedByString(String string, String separator) {
        // Pattern.quote makes the separator literal, so "." splits on dots; the -1 limit keeps
        // trailing empties, so "a," gives "a" and "".
        return new ArrayList<>(Arrays.asList(string.split(Pattern.quote(separator), -1)));
    }

    public static double doubleFromString(String string, double defaultValue) {
        try {
            // Surrounding whitespace is accepted, so " 2.5 " gives 2.5, while "2.5x" gives
            // defaultValue.
            return Double.parseDouble(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static long longFromString(String string, long defaultValue) {
        // Whitespace is not accepted here, so " 5" gives defaultValue; a null string also gives
        // defaultValue.
        try {
            return Long.parseLong(string);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static String prefix(String string, int maxLength) {
        // prefix("abcdef", 3) gives "abc" and suffix("abcdef", 3) gives "def"; strings no longer
        // than maxLength come back unchanged.
        return string.length() > maxLength ? string.substring(0, maxLength) : string;
    }

    public static String suffix(String string, int maxLength) {
        return string.length() > maxLength ? string.substring(string.length() - maxLength) : string;
    }
}
