/*
 * Holds the contract every analytics provider implements (screen views, events, tracking on or
 * off, user info) together with the shared vocabulary that callers and providers pass through it.
 * The empty enums act only as namespaces for string constants: event names, categories, dimension
 * keys and user keys. Dimension keys may carry a "#" suffix, so the Dimension helpers strip that
 * suffix before comparing or looking up values, while the UserDimension helpers look keys up
 * exactly as given. AnalyticsParamsMap builds small parameter maps that leave out null values, and
 * shortCustomTagNameFor strips the custom tag scheme from a tag name.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Providers such as AnalyticsSegment turn these calls into calls on their own client library, so
 * each method here maps to one outgoing kind of call, and the Map arguments are the parameter sets
 * that callers build with the constants and helpers below.
 */
public interface Analytics {
    /**
     * Track a screen view via the analytics service.
     * @param screenName String name of a screen to track
     * @param activity Explicitly pass an activity so that a reference is available. In most cases
     *                 we would call setScreen() from an activity, but it can't be guaranteed that
     *                 there will always be one, which is why we use screenName as a backup to this.
     * @param additionalParams optional, additional parameters for the screen
     */
    void setScreen(Activity activity, String screenName, Map<String, String> additionalParams);

    /**
     * Track an event via analytics provider.
     * @param eventName required event name, to be sent to all providers
     * @param category optional category, not all analytics services need this,
     *                 (some use it for a field to help group certain events together)
     * @param label optional, same as category. Some analytics services will need this field.
     * @param additionalParams optional, a Map of additional parameters should these be required
     */
    void sendEvent(String eventName, String category, String label, Map<String, String> additionalParams);

    /**
     * Enable or disable tracking via analytics.
     * @param enabled boolean value to represent current state of tracking
     */
    void setEnabled(boolean enabled);

    /* User info */

    /**
     * Set user dimensions using UserDimension keys.
     */
    void setUserInfo(Map<String, String> dimensions, Map<String, List<String>> customTags);


    /* Analytic constants */
    String CustomTagScheme = "http://schema.pugpig.com/custom_tags/";

    /**
     * Namespace for event-name strings; the empty constant list means the enum has no instances,
     * so its static fields are reached as EventName.X and nothing can be switched on.
     */
    enum EventName {
        /**
         * This lone semicolon ends the empty constant list, and Java requires it before any field
         * can be declared in the enum body.
         */
        ;

        /**
         * Each value is identical to its field name, so a typo in the field name would also show
         * up in the string sent to the provider.
         */
        public static final String BoltScroll = "BoltScroll";
        public static final String BoltScrubberOpen = "BoltScrubberOpen";
        public static final String BoltScrubberClose = "BoltScrubberClose";
        public static final String BoltEditionAutoArchived = "BoltEditionAutoArchived";
        public static final String BoltSave = "BoltSave";
        public static final String BoltUnsave = "BoltUnsave";
        public static final String BoltLogin = "BoltLogin";
        public static final String BoltSwipeForward = "BoltSwipeForward";
        public static final String BoltSwipeBackward = "BoltSwipeBackward";
        public static final String BoltPaywallDisplayed = "BoltPaywallDisplayed";
        public static final String BoltPaywallDismissed = "BoltPaywallDismissed";
        public static final String BoltPaywallActionTapped = "BoltPaywallActionTapped";

        public static final String BoltSubscriptionClicked = "BoltSubscriptionClicked";
        public static final String BoltSubscriptionPurchase = "BoltSubscriptionPurchase";
        public static final String BoltSubscriptionDismissed = "BoltSubscriptionDismissed";
        public static final String BoltSinglePurchase = "BoltSinglePurchase";
        public static final String BoltSinglePurchaseSelected = "BoltSinglePurchaseSelected";
        public static final String BoltSubscriptionChosen = "BoltSubscriptionChosen";
        public static final String BoltRenewFailed = "BoltRenewFailed";
        public static final String BoltRenewStarted = "BoltRenewStarted";
        public static final String BoltRenewCompleted = "BoltRenewCompleted";
        public static final String BoltSubscriptionLinked = "BoltSubscriptionLinked";
        public static final String BoltLoginSelected = "BoltLoginSelected";
        public static final String BoltLoginFailed = "BoltLoginFailed";
        public static final String BoltLoginDismissed = "BoltLoginDismissed";

        public static final String BoltOnboardingSkipped = "BoltOnboardingSkipped";
        public static final String BoltOnboardingCompleted = "BoltOnboardingCompleted";
        public static final String BoltOnboardingActionTapped = "BoltOnboardingActionTapped";
        public static final String BoltLogout = "BoltLogout";

        public static final String BoltAppFirstOpen = "BoltAppFirstOpen";
        public static final String BoltAppUpdated = "BoltAppUpdated";
        public static final String BoltSpreadModeToggle = "BoltSpreadModeToggle";
        public static final String BoltTextResize = "BoltTextResize";
        public static final String BoltDarkModeToggle = "BoltDarkModeToggle";
        public static final String BoltDownloadStarted = "BoltDownloadStarted";
        public static final String BoltDownloadCompleted = "BoltDownloadCompleted";
        public static final String BoltDownloadFailed = "BoltDownloadFailed";
        public static final String BoltEditionDownloadCancelled = "BoltEditionDownloadCancelled";
        public static final String BoltEditionDeleted = "BoltEditionDeleted";
        public static final String BoltDeleteAllEditions = "BoltDeleteAllEditions";
        public static final String BoltLaunchedWithURL = "BoltLaunchedWithURL";
        public static final String BoltTimelineSetChosen = "BoltTimelineSetChosen";

        public static final String BoltMeterDisplayShown = "BoltMeterDisplayShown";
        public static final String BoltMeterDisplayTapped = "BoltMeterDisplayTapped";
        public static final String BoltVideoPlay = "BoltVideoPlay";
        public static final String BoltVideoPause = "BoltVideoPause";
        public static final String BoltVideoComplete = "BoltVideoComplete";
        public static final String BoltVideoBuffer = "BoltVideoBuffer";
        public static final String BoltStorefrontFilterTapped = "BoltStorefrontFilterTapped";
        public static final String BoltShareOpened = "BoltShareOpened";
        public static final String BoltScrubberSectionSelected = "BoltScrubberSectionSelected";
        public static final String BoltScrubberItemSelected = "BoltScrubberItemSelected";
        public static final String BoltPDFThumbnailTapped = "BoltPDFThumbnailTapped";
        public static final String BoltTimelinePullToRefresh = "BoltTimelinePullToRefresh";
        public static final String BoltTimelinePickerTapped = "BoltTimelinePickerTapped";
        public static final String BoltSettingsSelected = "BoltSettingsSelected";
        public static final String BoltToolbarIconTapped = "BoltToolbarIconTapped";
        public static final String BoltTabTapped = "BoltTabTapped";
        public static final String BoltShare = "BoltShare";
        public static final String BoltDiagnosticCacheEmpty = "BoltDiagnosticCacheEmpty";

        public static final String BoltToastDisplayed = "BoltToastDisplayed";
        public static final String BoltToastInteracted = "BoltToastInteracted";
        public static final String BoltToastDismissed = "BoltToastDismissed";

        public static final String BoltTooltipDisplayed = "BoltTooltipDisplayed";
        public static final String BoltTooltipDismissed = "BoltTooltipDismissed";
        public static final String BoltVoucherRedemptionSuccess = "BoltVoucherRedemptionSuccess";
        public static final String BoltVoucherRedemptionFail = "BoltVoucherRedemptionFail";

        public static final String BoltSplashScreenDisplayed = "BoltSplashScreenDisplayed";
        public static final String BoltSubscriptionLinkDisplayed = "BoltSubscriptionLinkDisplayed";
        public static final String BoltSubscriptionLinkTapped = "BoltSubscriptionLinkTapped";
        public static final String BoltSubscriptionLinkDismissed = "BoltSubscriptionLinkDismissed";

        public static final String BoltTrackingToggled = "BoltTrackingToggled";
        public static final String BoltExternalLinkOpened = "BoltExternalLinkOpened";
        public static final String BoltAudioPlay = "BoltAudioPlay";
        public static final String BoltAudioPause = "BoltAudioPause";
        public static final String BoltAudioAddToQueue = "BoltAudioAddToQueue";
        public static final String BoltAudioStartedPlaying = "BoltAudioStartedPlaying";
        public static final String BoltAudioTrackComplete = "BoltAudioTrackComplete";
        public static final String BoltAudioSkipForward = "BoltAudioSkipForward";
        public static final String BoltAudioSkipBack = "BoltAudioSkipBack";
        public static final String BoltAudioSeekBack15 = "BoltAudioSeekBack15";
        public static final String BoltAudioSeekForward15 = "BoltAudioSeekForward15";
        public static final String BoltAudioOfflineToggle = "BoltAudioOfflineToggle";
        public static final String BoltAudioDismiss = "BoltAudioDismiss";
        public static final String BoltAudioClear = "BoltAudioClear";
        public static final String BoltAudioSpeedChanged = "BoltAudioSpeedChanged";
        public static final String BoltAudioGoToQueue = "BoltAudioGoToQueue";
        public static final String BoltNotificationOpen = "BoltNotificationOpen";
        public static final String BoltNotificationStatusChange = "BoltNotificationStatusChange";

    }

    /**
     * Unlike the event names, these values differ from their field names, for example BoltPush
     * holds "PushNotification" and BoltApp holds "App".
     */
    enum Categories {
        ;

        public static final String BoltApp = "App";
        public static final String BoltPush = "PushNotification";
        public static final String BoltInternal = "Internal";
    }
    
    /**
     * Namespace for event and screen parameter keys, plus helpers that match keys while ignoring
     * any "#" suffix.
     */
    enum Dimension {
        ;

        // Schema constants
        public static final String customAnalyticsDimensionPrefix = "http://schema.pugpig.com/custom_analytics/";

        // Single-use keys without a customAnalyticsPrefix
        public static final String internalTransactionId = "internalTransactionId";
        /**
         * These keys have no customAnalyticsDimensionPrefix, so shortDimensionFor returns them
         * unchanged.
         */
        public static final String internalStoreProvider = "internalStoreProvider";
        public static final String internalPriceCurrency = "internalPriceCurrency";
        public static final String internalPriceAmount = "internalPriceAmount";

        /**
         * The pugpig keys are also plain names without the prefix, so shortDimensionFor leaves
         * them as they are; only keys starting with customAnalyticsDimensionPrefix are shortened.
         */
        public static final String pugpigEditionID = "pugpigEditionID";
        public static final String pugpigEditionName = "pugpigEditionName";
        public static final String pugpigToggleState = "pugpigToggleState";
        public static final String pugpigAppearance = "pugpigAppearance";
        public static final String pugpigOrientation = "pugpigOrientation";
        public static final String pugpigSection = "pugpigSection";
        public static final String pugpigTabGroup = "pugpigTabGroup";
        public static final String pugpigFilterGroup = "pugpigFilterGroup";
        public static final String pugpigCollectionSet = "pugpigCollectionSet";
        public static final String pugpigCollectionType = "pugpigCollectionType";
        public static final String pugpigConnectivity = "pugpigConnectivity";
        public static final String pugpigSubscriberStatus = "pugpigSubscriberStatus";
        public static final String pugpigHasSingleIssuePurchases = "pugpigHasSingleIssuePurchases";
        public static final String pugpigID = "pugpigID";
        public static final String pugpigDestinationURL = "pugpigDestinationURL";
        public static final String pugpigProductSKU = "pugpigProductSKU";
        public static final String pugpigEditionCost = "pugpigEditionCost";
        public static final String pugpigStoryCost = "pugpigStoryCost";
        public static final String pugpigScreenName = "pugpigScreenName";
        public static final String pugpigURL = "pugpigURL";
        public static final String pugpigPageType = "pugpigPageType";
        public static final String pugpigPageName = "pugpigPageName";
        public static final String pugpigPageNumber = "pugpigPageNumber";
        public static final String pugpigTrackName = "pugpigTrackName";
        public static final String pugpigAuthor = "pugpigAuthor";
        public static final String pugpigAudioSpeed = "pugpigAudioSpeed";
        public static final String pugpigVideoTotalSeconds = "pugpigVideoTotalSeconds";
        public static final String pugpigVideoElapsedSeconds = "pugpigVideoElapsedSeconds";
        public static final String pugpigDownloadAssetsCount = "pugpigDownloadAssetsCount";
        public static final String pugpigDownloadSize = "pugpigDownloadSize";

        public static final String pugpigDownloadAssetsDownloaded = "pugpigDownloadAssetsDownloaded";
        public static final String pugpigDownloadAssetsNotModified = "pugpigDownloadAssetsNotModified";

        public static final String pugpigError = "pugpigError";
        public static final String pugpigSubscriptionID = "pugpigSubscriptionID";
        public static final String pugpigSubscriptionLinkSource = "pugpigSubscriptionLinkSource";
        public static final String pugpigDismissMethod = "pugpigDismissMethod";

        public static final String pugpigTriggerMethod = "pugpigTriggerMethod";
        public static final String pugpigNotificationsAllowedStatus = "pugpigNotificationsAllowedStatus";

        public static final String pugpigAudioType = "pugpigAudioType";
        public static final String pugpigAudioSource = "pugpigAudioSource";
        public static final String pugpigAudioElapsedSeconds = "pugpigAudioElapsedSeconds";
        public static final String pugpigAudioTotalSeconds = "pugpigAudioTotalSeconds";

        /**
         * Cuts at the first "#" and keeps what comes before it, so "pugpigSection#2" gives
         * "pugpigSection", a string with no "#" comes back unchanged, and "#abc" gives an empty
         * string. A null dim throws NullPointerException on indexOf.
         */
        public static String stringDimensionFor(String dim) {
            int idx = dim.indexOf("#");
            if (idx != -1) {
                return dim.substring(0, idx);
            }
            return dim;
        }

        /**
         * Strips the "#" suffix first and then the prefix, so customAnalyticsDimensionPrefix +
         * "genre#1" gives "genre". If the prefix were checked first, the suffix would stay on the
         * result.
         */
        public static String shortDimensionFor(String dim) {
            String val = stringDimensionFor(dim);
            if (val.startsWith(customAnalyticsDimensionPrefix)) {
                return val.substring(customAnalyticsDimensionPrefix.length());
            } else {
                return val;
            }
        }

        /**
         * A static two-argument overload, not an override of Object.equals. It treats keys as
         * equal when their parts before "#" match, so "pugpigSection#1" and "pugpigSection#2"
         * compare equal.
         */
        public static boolean equals(String dim1, String dim2) {
            return Dimension.stringDimensionFor(dim1).equals(Dimension.stringDimensionFor(dim2));
        }

        /**
         * Walks every key, not a direct get, because the map may hold the dimension under a
         * suffixed key such as "pugpigDownloadSize#0". It returns the first matching value that
         * parses, and HashMap iteration order is unspecified, so when several suffixed keys match,
         * which value is returned can vary.
         */
        public static Double doubleValue(String dim, Map<String, String> dimensions) {
            for (String key : dimensions.keySet()) {
                if (equals(key, dim)) {
                    try {
                        // Double.valueOf trims surrounding whitespace and accepts forms such as
                        // "12.5", "1e3" or "NaN", so "12.5" under a matching key yields 12.5.
                        return Double.valueOf(dimensions.get(key));
                    } catch (NumberFormatException e) {
                        // Not a number, keep looking at the remaining keys
                    }
                }
            }

            // Null means that no key matched the dimension or that no matching value parsed as a
            // number; callers must check for it before unboxing.
            return null;
        }

        /**
         * Same suffix-tolerant search as doubleValue, but it returns the first matching value
         * without parsing it, which may itself be null if the map stores null under that key.
         */
        public static String stringValue(String dim, Map<String, String> dimensions) {
            for (String key : dimensions.keySet()) {
                if (equals(key, dim)) {
                    return dimensions.get(key);
                }
            }

            return null;
        }


    }

    enum Cost {
        Paid, Free, Sample
    }

    /**
     * Namespace for user-identity keys, all built on customPrefix, that are passed to setUserInfo
     * in the dimensions map.
     */
    enum UserDimension {
        ;

        // Schema constants
        public static final String customPrefix = "http://schema.pugpig.com/user/";

        /**
         * Full key is customPrefix followed by "id"; AnalyticsSegment.setUserInfo skips identify
         * entirely when the value under this key is missing or empty.
         */
        public static final String ID = customPrefix + "id";
        public static final String name = customPrefix + "name";
        public static final String email = customPrefix + "email";

        /**
         * Still built on customPrefix, so shortDimensionFor shortens it to "first_name" like any
         * other user key.
         */
        @Deprecated
        public static final String firstName = customPrefix + "first_name";

        @Deprecated
        public static final String lastName = customPrefix + "last_name";

        /**
         * Strips customPrefix when present, so email gives "email", and any other string comes
         * back as it is.
         */
        public static String shortDimensionFor(String dim) {
            String val = stringDimensionFor(dim);
            if (val.startsWith(customPrefix)) {
                return val.substring(customPrefix.length());
            } else {
                return val;
            }
        }

        /**
         * Returns its input unchanged, so unlike Dimension a "#" suffix is kept here; the method
         * is package-private and only used by the helpers in this enum.
         */
        static String stringDimensionFor(String dim) {
            return dim;
        }

        /**
         * Asymmetric: dim1 is compared whole while dim2 is cut at "#", so equals("x", "x#1") is
         * true but equals("x#1", "x") is false. Argument order therefore matters.
         */
        public static boolean equals(String dim1, String dim2) {
            return stringDimensionFor(dim1).equals(Dimension.stringDimensionFor(dim2));
        }

        /**
         * Shortcut for an exact lookup of the ID key; a key stored with a suffix such as ID + "#1"
         * is not found and the result is null.
         */
        public static String userID(Map<String, String> dimensions) {
            return stringValue(ID, dimensions);
        }

        /**
         * Plain exact get on the map, not the suffix-tolerant loop that Dimension.stringValue
         * uses. AnalyticsSegment reads ID, name and email through this, so those keys must appear
         * exactly as declared. A null map throws NullPointerException.
         */
        public static String stringValue(String dim, Map<String, String> dimensions) {
            return dimensions.get(dim);
        }
    }

    /**
     * A HashMap with static factories for one to six key/value pairs; the class is final, so the
     * factories below are the only place that shapes how it is filled.
     */
    final class AnalyticsParamsMap extends HashMap<String, String> {

        /**
         * Each shorter overload pads the unused pairs with nulls and forwards, so all of them end
         * in the six-pair version, which drops the null values.
         */
        static AnalyticsParamsMap of(String key1, String value1) {
            return of(key1, value1, null, null);
        }

        static AnalyticsParamsMap of(String key1, String value1, String key2, String value2) {
            return of(key1, value1, key2, value2, null, null, null, null, null, null, null, null);
        }

        static AnalyticsParamsMap of(String key1, String value1, String key2, String value2, String key3, String value3) {
            return of(key1, value1, key2, value2, key3, value3, null, null, null, null, null, null);
        }

        static AnalyticsParamsMap of(String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4) {
            return of(key1, value1, key2, value2, key3, value3, key4, value4, null, null, null, null);
        }

        static AnalyticsParamsMap of(String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4, String key5, String value5) {
            return of(key1, value1, key2, value2, key3, value3, key4, value4, key5, value5, null, null);
        }

        /**
         * A pair is stored only when its value is non-null; a null key with a non-null value is
         * still stored, since HashMap allows a null key. Pairs are put in order, so a repeated key
         * keeps the later value. For example of("a", "1", "b", null, "a", "2") yields {a=2}, and
         * an all-null call yields an empty map, not null.
         */
        static AnalyticsParamsMap of(String key1, String value1, String key2, String value2, String key3, String value3, String key4, String value4, String key5, String value5, String key6, String value6) {
            AnalyticsParamsMap result = new AnalyticsParamsMap();
            if (value1 != null) result.put(key1, value1);
            if (value2 != null) result.put(key2, value2);
            if (value3 != null) result.put(key3, value3);
            if (value4 != null) result.put(key4, value4);
            if (value5 != null) result.put(key5, value5);
            if (value6 != null) result.put(key6, value6);

            return result;
        }
    }

    /**
     * Removes the CustomTagScheme prefix, so CustomTagScheme + "sport" gives "sport". Tags without
     * the prefix come back unchanged, and a null tag throws NullPointerException.
     */
    static String shortCustomTagNameFor(String tag) {
        if (tag.startsWith(CustomTagScheme)) {
            return tag.substring(CustomTagScheme.length());
        } else {
            return tag;
        }
    }
}
