/*
 * Reads come straight from the static settings, which must be assigned before any call. Writes
 * queue on an editor owned by this instance, so reads keep returning the old values until
 * synchronize applies them. Dictionary and Collection values are stored as JSON text, which
 * stringsForKey, dictionaryForKey and stringKeyValueDictionaryForKey parse back.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

/**
 * Typed access to the app's preferences. Edits collect in one lazily made editor and are only
 * written by synchronize(). Lists and dictionaries are stored as JSON text.
 */
public class UserDefaults {
    public static SharedPreferences settings;

    /**
     * Made on the first write and reused for later ones, so separate UserDefaults instances hold
     * separate pending edits.
     */
    private SharedPreferences.Editor settingsEditor = null;

    private SharedPreferences.Editor editor() {
        if (settingsEditor == null) settingsEditor = settings.edit();
        return settingsEditor;
    }

    /**
     * Missing keys give false, 0 or null; a key stored with another type throws
     * ClassCastException.
     */
    public boolean boolForKey(String key) {
        return settings.getBoolean(key, false);
    }

    public boolean boolForKeyWithDefault(String key, boolean defaultValue) {
        return settings.getBoolean(key, defaultValue);
    }

    public int intForKey(String key) {
        return settings.getInt(key, 0);
    }

    public long longForKey(String key) {
        return settings.getLong(key, 0);
    }

    public String stringForKey(String key) {
        return settings.getString(key, null);
    }

    public ArrayList<String> stringsForKey(String key) {
        // Null when the key is missing or its text is not a JSON array; items are read with
        // optString, so 3 becomes "3".
        String json = settings.getString(key, null);
        if (json == null) return null;
        try {
            return strings(new JSONArray(json));
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Every value comes back as a list of strings; a single stored value becomes a one-item list.
     */
    public Dictionary dictionaryForKey(String key) {
        JSONObject json = jsonObjectForKey(key);
        if (json == null) return null;
        Dictionary dictionary = new Dictionary();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String k = keys.next();
            // optJSONArray gives null for a non-array value, which is then wrapped;
            // {"a":["x"],"b":3} gives a -> ["x"] and b -> ["3"].
            JSONArray values = json.optJSONArray(k);
            dictionary.setObject(strings(values != null ? values : new JSONArray().put(json.opt(k))), k);
        }
        return dictionary;
    }

    /**
     * Every value comes back as a string, e.g. a stored 3 reads as "3".
     */
    public Dictionary stringKeyValueDictionaryForKey(String key) {
        JSONObject json = jsonObjectForKey(key);
        if (json == null) return null;
        Dictionary dictionary = new Dictionary();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String k = keys.next();
            // A nested array or object comes back as its JSON text.
            dictionary.setObject(json.optString(k), k);
        }
        return dictionary;
    }

    public void setBool(boolean value, String key) {
        editor().putBoolean(key, value);
    }

    public void setInt(int value, String key) {
        editor().putInt(key, value);
    }

    public void setLong(long value, String key) {
        editor().putLong(key, value);
    }

    /**
     * A null value removes the key.
     */
    public void setObject(Object value, String key) {
        // Other values are stored through toString, so an Integer 5 becomes the string "5" and
        // must be read back with stringForKey, not intForKey.
        if (value == null) {
            editor().remove(key);
        } else if (value instanceof Dictionary) {
            editor().putString(key, new JSONObject(((Dictionary) value).map).toString());
        } else if (value instanceof Collection) {
            editor().putString(key, new JSONArray((Collection<?>) value).toString());
        } else {
            editor().putString(key, value.toString());
        }
    }

    public void remove(String key) {
        editor().remove(key);
    }

    public void synchronize() {
        // apply writes to disk in the background, but the new values are readable from settings
        // once it returns.
        editor().apply();
    }

    private JSONObject jsonObjectForKey(String key) {
        String json = settings.getString(key, null);
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    private static ArrayList<String> strings(JSONArray array) {
        ArrayList<String> strings = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            strings.add(array.optString(i));
        }
        return strings;
    }
}
