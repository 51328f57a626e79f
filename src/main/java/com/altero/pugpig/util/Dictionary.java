/*
 * Wraps a public HashMap behind key-value calls; toStringMap flattens one into strings for callers
 * that need a string map.
 */
package com.altero.pugpig.util;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A mutable string-keyed map. setObject takes the value first.
 */
public class Dictionary {
    /**
     * Public, so callers may read and change entries directly without these methods.
     */
    public HashMap<String, Object> map = new HashMap<>();

    public Object objectForKey(String key) {
        return map.get(key);
    }

    public void setObject(Object value, String key) {
        map.put(key, value);
    }

    public void removeObjectForKey(String key) {
        map.remove(key);
    }

    public int count() {
        return map.size();
    }

    /**
     * Returns the map's live key set, so removing a key from it removes the entry.
     */
    public Set<String> allKeys() {
        return map.keySet();
    }

    /**
     * A null dictionary gives an empty map; list values are joined with commas.
     */
    public static Map<String, String> toStringMap(Dictionary dictionary) {
        Map<String, String> strings = new HashMap<>();
        if (dictionary != null) {
            for (Map.Entry<String, Object> entry : dictionary.map.entrySet()) {
                Object value = entry.getValue();
                // For example a list [a, b] becomes "a,b", 3 becomes "3" and a null value becomes
                // "null".
                strings.put(entry.getKey(), value instanceof List ? TextUtils.join(",", (List<?>) value) : String.valueOf(value));
            }
        }
        return strings;
    }
}
