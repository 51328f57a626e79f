/*
 * Base for consent modules: each reports a status, answers page consent requests and can be reset.
 * GoogleConsentModeStatus turns the broadcast bundle into four nullable flags, one per consent
 * mode key.
 */
package com.altero.pugpigbolt.net.consent;

import android.os.Bundle;

/**
 * Base of the consent (CMP) modules. A module broadcasts ConsentUpdated with its Google consent
 * mode state in the "com.altero.bolt.consent.gcmstatus" bundle.
 */
public abstract class ConsentProvider {
    public enum Status {
        obtained,
        required,
        not_required,
        no_provider
    }

    public abstract Status getConsentStatus();

    /**
     * Answers a page's consent data request; both are JSON text.
     */
    public abstract String getConsentData(String json);

    public abstract void reset();

    /**
     * Google consent mode state; a null field was not given and stays as it is.
     */
    public static class GoogleConsentModeStatus {
        public final Boolean analyticsStorage;
        public final Boolean adStorage;
        public final Boolean adUserData;
        public final Boolean adPersonalization;

        public GoogleConsentModeStatus(Bundle bundle) {
            analyticsStorage = value(bundle, "analytics_storage");
            adStorage = value(bundle, "ad_storage");
            adUserData = value(bundle, "ad_user_data");
            adPersonalization = value(bundle, "ad_personalization");
        }

        private static Boolean value(Bundle bundle, String key) {
            // containsKey is checked first because getBoolean returns false for a missing key,
            // which would look the same as a real false; a null bundle gives null for every field.
            return (bundle != null && bundle.containsKey(key)) ? Boolean.valueOf(bundle.getBoolean(key)) : null;
        }
    }
}
