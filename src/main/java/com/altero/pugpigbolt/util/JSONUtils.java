/*
 * These helpers read and build org.json values without checked exceptions, so callers can chain
 * lookups without try blocks. Parsing, nested lookups and list conversions fall back to fresh
 * empty containers. Scalar reads fall back to defaults. The list, array and set converters all
 * build on getStringArrayList, so they share its handling of null arrays and non-string items.
 */
package com.altero.pugpigbolt.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * org.json helpers that never throw JSONException. The get* and parse* methods never return null;
 * string returns "" (or the given default) for an absent or null value, or a null object.
 */
public class JSONUtils {
    /**
     * Malformed text, or valid JSON that is not an object such as "[1]", gives an empty object, so
     * a caller cannot tell bad input from "{}".
     */
    public static JSONObject parse(String json) {
        try {
            return json != null ? new JSONObject(json) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /**
     * Malformed text, or JSON that is not an array such as "{}", gives an empty array.
     */
    public static JSONArray parseArray(String json) {
        try {
            return json != null ? new JSONArray(json) : new JSONArray();
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * Deep copy by a toString round trip, so nested objects and arrays in the result are new
     * instances, not the source's.
     */
    public static JSONObject clone(JSONObject json) {
        return parse(json.toString());
    }

    /**
     * A failed put is dropped and json stays unchanged, for example with a null key or a
     * non-finite double; a null value removes the key.
     */
    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException ignored) {
        }
    }

    public static String string(JSONObject json, String key) {
        return string(json, key, "");
    }

    /**
     * Any other value goes through toString, so 5 gives "5", true gives "true" and a nested object
     * gives its JSON text.
     */
    public static String string(JSONObject json, String key, String defaultValue) {
        Object value = json != null ? json.opt(key) : null;
        return value == null || value == JSONObject.NULL ? defaultValue : value.toString();
    }

    /**
     * Unlike the object form, this returns null, not "", for an absent, out-of-range or JSON null
     * item.
     */
    public static String string(JSONArray array, int index) {
        Object value = array.opt(index);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    /**
     * optInt coerces numbers and numeric strings, so "7" gives 7 and 7.9 gives 7; anything else
     * gives defaultValue.
     */
    public static int integer(JSONObject json, String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }

    public static long longinteger(JSONObject json, String key, long defaultValue) {
        return json.optLong(key, defaultValue);
    }

    /**
     * A missing key, or a value that is not an object such as an array or a string, gives a new
     * empty object that is detached, so putting into it leaves json unchanged.
     */
    public static JSONObject getJSONObject(JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    /**
     * A missing or non-array item gives a new detached empty array.
     */
    public static JSONArray getJSONArray(JSONArray array, int index) {
        JSONArray value = array.optJSONArray(index);
        return value != null ? value : new JSONArray();
    }

    /**
     * A missing value, or a null receiver, gives an empty one, so lookups can be chained.
     */
    public static JSONObject optJSONObject(JSONObject json, String key) {
        return getJSONObject(json != null ? json : new JSONObject(), key);
    }

    public static JSONArray optJSONArray(JSONObject json, String key) {
        JSONArray value = json != null ? json.optJSONArray(key) : null;
        return value != null ? value : new JSONArray();
    }

    /**
     * A null array gives an empty list.
     */
    public static ArrayList<String> getStringArrayList(JSONArray array) {
        ArrayList<String> result = new ArrayList<>();
        // Non-string items become their text, so 3 gives "3".
        for (int i = 0; array != null && i < array.length(); i++) {
            result.add(array.optString(i));
        }
        return result;
    }

    public static ArrayList<Object> getObjectArrayList(JSONArray array) {
        ArrayList<Object> result = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            // Items are kept as org.json holds them: JSON null stays JSONObject.NULL, and nested
            // values stay JSONObject or JSONArray.
            result.add(array.opt(i));
        }
        return result;
    }

    public static String[] toStringArray(JSONArray array) {
        return getStringArrayList(array).toArray(new String[0]);
    }

    /**
     * A null array gives an empty array; an item that is not a string throws with errorMessage.
     */
    public static String[] toStringArray(JSONArray array, String errorMessage) {
        String[] result = new String[array != null ? array.length() : 0];
        for (int i = 0; i < result.length; i++) {
            // The type is checked before reading, so a number such as 3 throws rather than
            // becoming "3", and JSON null throws too.
            if (!(array.opt(i) instanceof String)) {
                throw new IllegalArgumentException(errorMessage);
            }
            result[i] = array.optString(i);
        }
        return result;
    }

    public static Set<String> toStringSet(JSONArray array) {
        // Duplicates collapse and order is lost.
        return new HashSet<>(getStringArrayList(array));
    }

    public static LinkedHashSet<String> toLinkedHashSet(JSONArray array) {
        // Duplicates collapse, and each string keeps the position of its first occurrence.
        return new LinkedHashSet<>(getStringArrayList(array));
    }

    /**
     * Undoes the JSON string quoting of a JavaScript bridge argument; unquoted text is returned
     * as it is.
     */
    public static String unstringifyRawString(String raw) {
        // Only text that starts with a quote is unquoted, so a bare 42 or an object literal comes
        // back unchanged.
        if (raw == null || !raw.startsWith("\"")) {
            return raw;
        }
        try {
            // nextValue reads only the first JSON value, so escapes such as \n become real
            // characters and anything after the closing quote is ignored; an unterminated quote
            // throws and raw is returned.
            return new JSONTokener(raw).nextValue().toString();
        } catch (JSONException e) {
            return raw;
        }
    }
}
