/*
 * Sends the app's analytics events, screen views, user properties and consent state to Firebase
 * Analytics, and shows Firebase push messages as notifications. Events and screen views go through
 * the same pipeline: a parameter map is filled with a label, a category and the caller's
 * dimensions, then turned into a Bundle. Keys are rewritten to Firebase's allowed form and values
 * are truncated, with the limits depending on the GA360 setting. Three subscriber-related
 * dimensions are also pushed as user properties, but only when their value changes. Consent
 * updates arrive by broadcast and are applied on the main thread.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.ui.BaseActivity;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AnalyticsFirebase extends AnalyticsProvider implements Push {
    private static final String ScreenNameOverrideDimension = "http://schema.pugpig.com/custom_analytics/ga4_screen_name";
    private static final String ScreenClassOverrideDimension = "http://schema.pugpig.com/custom_analytics/ga4_screen_class";

    private final FirebaseAnalytics firebaseAnalytics;

    private final static int MAX_USERKEY_LENGTH = 24;
    private final static int MAX_EVENTNAME_LENGTH = 40;
    private final static int MAX_PARAMKEY_LENGTH = 40;

    /**
     * Static, so each constructor assigns it and every instance shares the value: 100 with GA360,
     * otherwise 25. addDimensions stops adding once the event map reaches this size.
     */
    private static int MAX_PARAM_COUNT;

    /**
     * Also static and set by the constructor: 500 characters with GA360, otherwise 100.
     * escapedValue uses it to cut every value.
     */
    private static int MAX_VALUE_LENGTH;

    public AnalyticsFirebase(BoltConfig.FirebaseConfig config, boolean isAggregate) {
        super(config, isAggregate);

        MAX_PARAM_COUNT = config.GA360 ? 100 : 25;
        MAX_VALUE_LENGTH = config.GA360 ? 500 : 100;

        this.firebaseAnalytics = FirebaseAnalytics.getInstance(App.getContext());
        // The broadcast carries a Bundle whose nested consent bundle is turned into a consent
        // status. It is applied on the main thread because the receiver may not run there.
        AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.ConsentUpdated, o -> {
            Bundle consentBundle = (Bundle) o;
            ConsentProvider.GoogleConsentModeStatus googleConsentMode = new ConsentProvider.GoogleConsentModeStatus(consentBundle.getBundle("com.altero.bolt.consent.gcmstatus"));
           App.runOnMainThread(() -> updateGoogleConsentMode(googleConsentMode));
        });
    }


    @Override
    public void sendEvent(String eventName, String category, String labelKey, Map<String, String> params) {
        final Map<String, String> fParams = new HashMap<>();

        // params is only read when labelKey is set, so params must be non-null in that case. Audio
        // events keep the end of the label rather than the start; with a 100 limit, a
        // 130-character label keeps characters 31 to 130.
        if (labelKey != null && !TextUtils.isEmpty(params.get(labelKey))) {
            String labelValue = params.get(labelKey);
            fParams.put("KGLabel", escapedValue(labelValue, audioEvents.contains(eventName)));
        }
        if (!TextUtils.isEmpty(category)) {
            fParams.put("category", escapedValue(category, false));
        }
        // Dimensions are added after the label and category, so those two count toward
        // MAX_PARAM_COUNT. With the limit of 25 and both present, at most 23 dimensions fit.
        addDimensions(fParams, params);

        Bundle eventBundle = buildEventBundle(fParams);

        // The event name goes through the same key rewriting as dimensions, capped at 40
        // characters.
        String schemaEventName = escapedKey(eventName, MAX_EVENTNAME_LENGTH);
        firebaseAnalytics.logEvent(schemaEventName, eventBundle);
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> params) {
        final Map<String, String> screenParams = new HashMap<>();

        String overridenScreenName = null;
        String customScreenClass = null;
        // Only article views from the timeline, the saved timeline or a deep link may take their
        // screen name and class from the two override dimensions. Every other screen keeps the
        // name it was given. screenName must be non-null.
        if (screenName.startsWith("/Timeline/ArticleView/") ||
                screenName.startsWith("/SavedTimeline/ArticleView/") ||
                screenName.startsWith("/Deeplink/ArticleView/")) {
            overridenScreenName = params.get(ScreenNameOverrideDimension);
            customScreenClass = params.get(ScreenClassOverrideDimension);
        }

        screenName = escapedValue(overridenScreenName != null ? overridenScreenName : screenName, false);
        screenParams.put("screen_name", screenName);
        // When no class override is present, the screen class is the already escaped screen name.
        screenParams.put("screen_class", customScreenClass != null ? escapedValue(customScreenClass, false): screenName);

        addDimensions(screenParams, params);
        Bundle eventBundle = buildEventBundle(screenParams);
        // Screen views are logged as an ordinary screen_view event, so they go through the same
        // Bundle building as other events.
        firebaseAnalytics.logEvent("screen_view", eventBundle);
    }

    @Override
    public void setEnabled(boolean enabled) {
        firebaseAnalytics.setAnalyticsCollectionEnabled(enabled);
    }

    @Override
    public String getPushIdentifier() {
        // Both push identifiers return the same current FCM token held by the messaging service.
        return AppFirebaseMessagingService.activeFCMToken;
    }

    @Override
    public String getPushUserIdentifier() {
        return AppFirebaseMessagingService.activeFCMToken;
    }

    @Override
    public void requestPermission(BaseActivity context) {
        context.askNotificationPermission();
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage remoteMessage, String key) {
        return (String) remoteMessage.getData().get(key);
    }

    @Override
    public void onNewToken(String token) {

    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        App.getLog().i("KGFirebaseMessagingService: From: %s", remoteMessage.getFrom());

        // Check if message contains a notification payload.
        String title = null, message = null, deepLink = null, campaign = null;
        // Title and body come from the notification payload first. Matching data keys then replace
        // them.
        if (remoteMessage.getNotification() != null) {
            title = remoteMessage.getNotification().getTitle();
            message = remoteMessage.getNotification().getBody();
        }

        // Values from the data payload take precedence over the notification payload.
        if (remoteMessage.getData().size() > 0) {
            App.getLog().i("KGFirebaseMessagingService: Message data payload: %s", remoteMessage.getData());
            Map<String, String> data = remoteMessage.getData();
            if (data.get("title") != null) title = data.get("title");
            if (data.get("body") != null) message = data.get("body");
            deepLink = data.get("deepLink");
            campaign = data.get("PPCampaign");
        }
        
        // A notification is shown only when there is a body. A message with only a title, or with
        // data but no body, is logged and dropped.
        if(message != null) {
            sendNotification(title, message, deepLink != null ? Uri.parse(deepLink) : null, campaign);
        }
    }

    private void sendNotification(String title, String messageBody, Uri deepLink, String campaign) {
        App.getLog().i("Firebase custom notification: %s %s ; %s", title, messageBody, deepLink);
        // Every push uses the same notification id, 101. The deep link and campaign go into the
        // tap intent.
        AppUtils.showNotification(App.getContext(), 101, title, messageBody, null, AppUtils.getNotificationPendingIntent(deepLink, campaign));
    }

    private Bundle buildEventBundle(Map<String, String> analyticsParams) {
        Bundle bundle = new Bundle();

        // Null values are skipped, so a key whose value is null never reaches Firebase.
        for (String key : analyticsParams.keySet()) {
            String value = analyticsParams.get(key);

            if (value != null) {
                switch (key) {
                    // Custom Schema - Floats
                    case "KGVideoElapsedSeconds":
                    case "KGVideoTotalSeconds":
                    case "KGAudioTotalSeconds":
                    case "KGAudioElapsedSeconds":
                        // These four media-duration keys are sent as numbers so they can be summed
                        // in reports. A value that cannot be parsed falls back to 0.0; for
                        // example, "12.5" becomes 12.5 and "abc" becomes 0.0.
                        bundle.putDouble(key, StringUtils.doubleFromString(value, 0.0));
                        break;
                    default:
                        bundle.putString(key, value);
                        break;
                }
            }
        }

        return bundle;
    }

    private void addDimensions(Map<String, String> fParams, Map<String, String> params) {
        for (Map.Entry<String, String> stringStringEntry : params.entrySet()) {
            if (fParams.size() >= MAX_PARAM_COUNT) {
                break;
            }

            String key = stringStringEntry.getKey();
            // Each caller key is mapped to its dimension name and escaped to 40 characters. A key
            // whose escaped name is empty is dropped.
            String dimension = escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_PARAMKEY_LENGTH);
            if (!dimension.isEmpty()) {
                String value = stringStringEntry.getValue();
                if (value != null) {
                    // For the three subscriber-related keys, the user property is set only when
                    // the value differs from the cached one. This avoids calling setUserProperty
                    // on every event. The value is still added as an event parameter below.
                    switch(key) {
                        case "pugpigSubscriberStatus":
                            if (!value.equals(cachedSubscriberStatus)) {
                                cachedSubscriberStatus = value;
                                // User property names use the shorter 24-character limit.
                                firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_USERKEY_LENGTH), stringStringEntry.getValue());
                            }
                            break;
                        case "pugpigNotificationsAllowedStatus":
                            if (!value.equals(cachedNotificationStatus)) {
                                cachedNotificationStatus = value;
                                firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_USERKEY_LENGTH), stringStringEntry.getValue());
                            }
                            break;
                        case "pugpigHasSingleIssuePurchases":
                            if (!value.equals(cachedHasSingleIssuePurchases)) {
                                cachedHasSingleIssuePurchases = value;
                                firebaseAnalytics.setUserProperty(escapedKey(Analytics.Dimension.stringDimensionFor(key), MAX_USERKEY_LENGTH), stringStringEntry.getValue());
                            }
                            break;
                    }
                    fParams.put(dimension, escapedValue(value, false));
                }
            }
        }
    }

    /**
     * Rewrites a key into a Firebase-safe name. Keys starting with google_, ga_ or firebase are
     * returned unchanged and are not truncated. Other keys get their prefix swapped; for example,
     * "pugpigSubscriberStatus" becomes "KGSubscriberStatus", and the custom-analytics screen-name
     * key becomes "KGU_ga4_screen_name".
     */
    private static String escapedKey(String key, int maxLength) {
        String result = key;
        if (!key.startsWith("google_") && !key.startsWith("ga_") && !key.startsWith("firebase")) {
            if (key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                // Swap 'http://schema.pugpig.com/custom_analytics/' with "KGU_"
                result = "KGU_" + key.substring("http://schema.pugpig.com/custom_analytics/".length());
            } else if (key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                // Swap 'http://schema.pugpig.com/custom_tags/' with "KGT_"
                result = "KGT_" + key.substring("http://schema.pugpig.com/custom_tags/".length());
            } else if (key.startsWith("pugpig")) {
                // Swap 'pugpig' with 'KG'
                result = "KG" + key.substring("pugpig".length());
            }

            StringBuilder builder = new StringBuilder(result.length());
            for (int i = 0; i < result.length(); i++) {
                char current = result.charAt(i);
                //Swap all non alphanumeric characters to _
                if (!Character.isLetterOrDigit(current)) {
                    current = '_';
                }
                //Skip leading underscores
                if (current != '_' || builder.length() > 0) {
                    builder.append(current);
                }
            }
            // Truncation happens after the rewriting, so the limit applies to the final name.
            result = StringUtils.prefix(builder.toString(), maxLength);
        }

        return result;
    }

    private static String escapedValue(String value, boolean getLastCharacters) {
        //Keep the end of the value when requested, otherwise the start
        if (getLastCharacters) {
            return StringUtils.suffix(value, MAX_VALUE_LENGTH);
        } else {
            return StringUtils.prefix(value, MAX_VALUE_LENGTH);
        }
    }

    /**
     * Events whose label keeps its last characters when truncated, as checked in sendEvent.
     */
    private final Set<String> audioEvents = new HashSet<>(Arrays.asList(
            "BoltAudioPlay", 
            "BoltAudioStartedPlaying", 
            "BoltAudioPause",
            "BoltAudioClear", 
            "BoltAudioSkipBack", 
            "BoltAudioSkipForward",
            "BoltAudioOfflineToggle",
            "BoltAudioTrackComplete",
            "BoltAudioSeekForward15",
            "BoltAudioSeekBack15",
            "BoltAudioAddToQueue"
    ));
    /**
     * Last values sent as user properties. They are null until first set, so the first value seen
     * is always sent.
     */
    private String cachedHasSingleIssuePurchases;
    private String cachedNotificationStatus;
    private String cachedSubscriberStatus;

    @Override
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        // Reads the same deepLink key that onMessageReceived reads from the data payload. A
        // missing bundle or key gives null.
        if (bundle != null) {
            String deepLinkString = bundle.getString("deepLink");
            if (deepLinkString != null) {
                return Uri.parse(deepLinkString);
            }
        }
        return null;
    }

    @Override
    public String getCampaignFromBundle(Bundle bundle) {
        // Uses the same PPCampaign key as the data payload.
        return bundle == null ? null : bundle.getString("PPCampaign");
    }

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> customTags) {
        for (Map.Entry<String, String> entry : userInfo.entrySet()) {
            // The user id entry becomes the Firebase user ID. Every other entry becomes a user
            // property named from its short dimension, cut to 24 characters.
            if (entry.getKey().equals("http://schema.pugpig.com/user/id")) {
                firebaseAnalytics.setUserId(entry.getValue());
            } else {
                String dimension = escapedKey(Analytics.UserDimension.shortDimensionFor(entry.getKey()), MAX_USERKEY_LENGTH);
                firebaseAnalytics.setUserProperty(dimension, entry.getValue());
            }
        }
    }

    private void updateGoogleConsentMode(ConsentProvider.GoogleConsentModeStatus consent) {
        EnumMap<FirebaseAnalytics.ConsentType, FirebaseAnalytics.ConsentStatus> consentState =
                new EnumMap<>(FirebaseAnalytics.ConsentType.class);

        // "?" marks a consent type that the status left unset. Only the debug log uses it.
        String analyticsStorage = "?", adStorage = "?", adUserData = "?", adPersonalization = "?";
        // A null status leaves that consent type out of the map, so Firebase is told nothing about
        // it.
        if (consent.analyticsStorage != null) {
            FirebaseAnalytics.ConsentStatus status = consent.analyticsStorage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
            consentState.put(FirebaseAnalytics.ConsentType.ANALYTICS_STORAGE, status);
            analyticsStorage = status.name();
        }
        if (consent.adStorage != null) {
            FirebaseAnalytics.ConsentStatus status = consent.adStorage ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
            consentState.put(FirebaseAnalytics.ConsentType.AD_STORAGE, status);
            adStorage = status.name();
        }
        if (consent.adUserData != null) {
            FirebaseAnalytics.ConsentStatus status = consent.adUserData ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
            consentState.put(FirebaseAnalytics.ConsentType.AD_USER_DATA, status);
            adUserData = status.name();
        }
        if (consent.adPersonalization != null) {
            FirebaseAnalytics.ConsentStatus status = consent.adPersonalization ? FirebaseAnalytics.ConsentStatus.GRANTED : FirebaseAnalytics.ConsentStatus.DENIED;
            consentState.put(FirebaseAnalytics.ConsentType.AD_PERSONALIZATION, status);
            adPersonalization = status.name();
        }
        // setConsent is skipped when no type was set.
        if (!consentState.isEmpty()) {
            firebaseAnalytics.setConsent(consentState);
        }
        App.getLog().d("Firebase consent updated: analyticsStorage:%s adStorage:%s adUserData:%s adPersonalization:%s", analyticsStorage, adStorage, adUserData, adPersonalization);
    }
}
