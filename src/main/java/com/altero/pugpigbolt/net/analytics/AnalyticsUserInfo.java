/*
 * Marks analytics providers that accept user details and holds the helpers and schema keys they
 * use to read them. The nested enum has no constants and serves only as a container for static
 * members. User info arrives as a map keyed by schema URIs such as the ID, name and email below.
 */
package com.altero.pugpigbolt.net.analytics;

import java.util.List;
import java.util.Map;

public interface AnalyticsUserInfo extends Analytics {
    void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> userCategories);

    enum UserDimension {
        ;

        static String shortDimensionFor(String value) {
            String safe = stringDimensionFor(value);
            if (safe.startsWith(customPrefix)) {
                return safe.substring(customPrefix.length());
            }
            return safe;
        }

        static String stringDimensionFor(String value) {
            return value;
        }

        /**
         * Returns null when the map has no entry for the key.
         */
        static String stringValue(String dim, Map<String, String> userInfo) {
            return userInfo.get(dim);
        }

        /**
         * The option is normalised through Dimension rather than this enum before the two strings
         * are compared.
         */
        public static boolean equals(String key, String option) {
            String safeKey = stringDimensionFor(key);
            String safeOption = Dimension.stringDimensionFor(option);
            return safeKey.equals(safeOption);
        }

        // User info.
        public static final String ID          = "http://schema.pugpig.com/user/id";
        @Deprecated
        public static final String firstName   = "http://schema.pugpig.com/user/first_name";
        @Deprecated
        public static final String lastName    = "http://schema.pugpig.com/user/last_name";
        public static final String name        = "http://schema.pugpig.com/user/name";
        public static final String email       = "http://schema.pugpig.com/user/email";

        public static final String customPrefix = "http://schema.pugpig.com/user/";

        public static String userID(Map<String, String> userInfo) {
            return stringValue(ID, userInfo);
        }
    }
}
