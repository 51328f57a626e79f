/*
 * Buffers long writes in one lazily created editor over the shared UserDefaults preferences, and
 * nothing is saved until synchronize applies it.
 */
package com.altero.pugpig.util;

import android.content.SharedPreferences;

public class PPUserDefaults {
    private final SharedPreferences settings = UserDefaults.settings;
    private SharedPreferences.Editor settingsEditor = null;

    public PPUserDefaults() {
    }

    public long longForKey(final String key) {
        // Returns 0 for a missing key.
        return settings.getLong(key, 0);
    }

    public void setLong(final long value, final String key) {
        if (settingsEditor == null) settingsEditor = settings.edit();
        settingsEditor.putLong(key, value);
    }

    public void synchronize() {
        if (settingsEditor == null) settingsEditor = settings.edit();
        settingsEditor.apply();
    }
}
