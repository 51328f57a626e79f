/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.valremex.scientificamerican;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.valremex.scientificamerican.permission.C2D_MESSAGE";
    }
}
