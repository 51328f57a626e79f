/*
 * Returns a per-installation UUID, creating and storing it on the first call.
 */
package com.altero.pugpig.util;

import java.util.UUID;

/**
 * A random identifier made on first use and kept in the preferences, so it lasts as long as the
 * installation.
 */
public class DeviceIdentity {
    private static final String DeviceIdentityKey = "com.altero.pugpig.deviceidentity";

    /**
     * Synchronized so two first calls cannot each create and store a different identifier;
     * UserDefaults.settings must be assigned before this runs.
     */
    public static synchronized String deviceIdentity() {
        String identity = UserDefaults.settings.getString(DeviceIdentityKey, null);
        if (identity == null) {
            identity = UUID.randomUUID().toString();
            UserDefaults.settings.edit().putString(DeviceIdentityKey, identity).apply();
        }
        return identity;
    }
}
