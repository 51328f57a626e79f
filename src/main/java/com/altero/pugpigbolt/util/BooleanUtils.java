/*
 * The string constants are the receivers, so a null value needs no check and simply compares
 * unequal.
 */
package com.altero.pugpigbolt.util;

public class BooleanUtils {
    /**
     * "true", "yes" and "1" in any case are true; null and anything else are false.
     */
    public static boolean parsePermissive(String value) {
        return "true".equalsIgnoreCase(value) || "yes".equalsIgnoreCase(value) || "1".equals(value);
    }
}
