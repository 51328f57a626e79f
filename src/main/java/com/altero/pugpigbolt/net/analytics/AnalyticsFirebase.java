package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.messaging.RemoteMessage;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.BaseActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// Analytics provider for Firebase Analytics, by Google.
public class AnalyticsFirebase extends AnalyticsProvider implements Push, AnalyticsUserInfo
{
    /// Maximum allowed length of event name.
    private static final int MAX_EVENTNAME_LENGTH = 40;

    /// Maximum allowed length of dimension (parameter) key.
    private static final int MAX_PARAMKEY_LENGTH = 40;

    /// Maximum allowed length of user property key.
    private static final int MAX_USERKEY_LENGTH = 24;

    /// Maximum allowed length of key/parameter value.
    private static final int MAX_VALUE_LENGTH = 100;

    /// Firebase API.
    private final FirebaseAnalytics firebaseAnalytics;

    /// Last firebase token
    private String firebaseFCMToken;

    /// Keep latest cachedSubscriberStatus, so we filterout unchanged values
    private String cachedSubscriberStatus;

    /// Keep latest cachedNotificationStatus, so we filterout unchanged values
    private String cachedNotificationStatus;

    public AnalyticsFirebase(BoltConfig.EmptyConfig config)
    {
        super(config);
        firebaseAnalytics = FirebaseAnalytics.getInstance(App.getContext());
    }

    /**
     * Copies dimensions into the event map with escaped keys and values clipped to 100 chars.
     * Subscriber and notification status go to user properties instead, and only when the value
     * changes from the cached one.
     */
    private void addDimensions(Map<String, String> bundle, Map<String, String> dimensions) {
        for (Map.Entry<String, String> aDimension : dimensions.entrySet()) {
            String _key = aDimension.getKey();

            // The map key is escaped for the parameter check; the original key stays in _key for
            // the status comparisons below.
            String key  = Analytics.Dimension.stringDimensionFor(aDimension.getKey());
            
            key = escapedKey(key, MAX_PARAMKEY_LENGTH);
            String value = aDimension.getValue();

            // Keys that escape to empty and null values are dropped.
            if (!key.isEmpty() && value != null) {

                if("pugpigSubscriberStatus#4".equals(_key)){
                    if(!value.equals(cachedSubscriberStatus))
                    {
                        cachedSubscriberStatus = value;
                        // User properties are re-escaped with the 24 char limit, not the 40 used
                        // for parameters.
                        key = escapedKey(Analytics.Dimension.stringDimensionFor(_key), MAX_USERKEY_LENGTH);
                      
                        firebaseAnalytics.setUserProperty(key, aDimension.getValue());
                    }
                    // Status dimensions never go into the event map, even when unchanged and
                    // skipped.
                    continue;
                }
                if("pugpigNotificationsAllowedStatus".equals(_key)){
                    if(!value.equals(cachedNotificationStatus))
                    {
                        cachedNotificationStatus = value;
                        key = escapedKey(Analytics.Dimension.stringDimensionFor(_key), MAX_USERKEY_LENGTH);
                        firebaseAnalytics.setUserProperty(key, aDimension.getValue());
                    }
                    continue;
                }
                bundle.put(key,escapedValue(value, false));
            }
        }
    }

    /**
     * Null values are skipped, so the Bundle holds only non-null strings.
     */
    private Bundle buildEventBundle(Map<String, String> aBundle) {
        Bundle bundle = new Bundle();
        for (String s: aBundle.keySet()) {
            String value = aBundle.get(s);
            if (value != null) {
                bundle.putString(s, value);
            }
        }
        return bundle;
    }



    /// Custom dimensions/parameters in Firebase have certain rules of naming and format.
    /// Make sure the passed-in dimension name is valid and compatible.
    /// @param key name of the dimension (parameter) to be sent to Firebase
    /// @param maxLength 40 chars for event names and parameters, 24 chars for user properties
    /// @return escaped key version, or empty string if input key can't be made compatible.
    private static String escapedKey(String key, int maxLength)
    {
        // Keys with these reserved prefixes are returned as they are: not shortened, escaped or
        // clipped.
        if(key.startsWith("google_") || key.startsWith("ga_") || key.startsWith("firebase")){
            return key;
        }

        // Reduce list of dimension names. Do it before escaping.
        if (key.startsWith("http://schema.pugpig.com/custom_tags/"))
            key = "KGT_" + key.substring(37);
        else
        if (key.startsWith("http://schema.pugpig.com/custom_analytics/"))
            key = "KGU_" + key.substring(42);
        else
        if (key.startsWith("pugpig"))
            key = "KG" + key.substring(6);
        // Make it string with valid chars
        StringBuilder ret = new StringBuilder( key.length() );

        // Every non-alphanumeric char becomes '_', and leading underscores are dropped. Example:
        // "pugpig-page.id" becomes "KG_page_id"; "_x" becomes "x"; "--" becomes "".
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (!Character.isLetterOrDigit(ch)) ch = '_';
            if (ch == '_' && ret.length() <= 0) continue;

            ret.append(ch);
        }

        // Clip at allowed length
        key = ret.toString();
        // Clipping comes last, so the result holds at most maxLength chars after the prefix
        // shortening.
        key = StringUtils.prefix(key, maxLength);

        return key;
    }

    /// Custom dimensions/parameters in Firebase are limited to certain length.
    /// @param value value of the dimension (parameter) to be sent to Firebase
    /// @param afterLast indicates if we need beginning (false) or end (true) portion of string, which matters only when too long
    /// @return value clipped to MAX_VALUE_LENGTH.
    private static String escapedValue(String value, boolean afterLast){
        String ret;
        if (afterLast)
            ret = StringUtils.suffix(value,  MAX_VALUE_LENGTH);
        else
            ret = StringUtils.prefix(value,  MAX_VALUE_LENGTH);

        return ret;
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        App.getLog().i("KGFirebaseMessagingService: From: %s", from);

        Uri deepLink = null;
        String campaign = null;
        String messageTitle = null;
        String messageText = null;
        if (message.getNotification() != null) {
            messageTitle = message.getNotification().getTitle();
            messageText = message.getNotification().getBody();
        }

        // Data payload fields override the notification title and body when present.
        if (message.getData().size() > 0) {
            Map<String,String> data = message.getData();
            App.getLog().i("KGFirebaseMessagingService: Message data payload: %s",data);
            if (data.get("title") != null)
                messageTitle = data.get("title");
            if (data.get("body") != null)
                messageText = data.get("body");
            String deeplinkstring = data.get("deepLink");
            if (deeplinkstring != null)
                deepLink = Uri.parse(deeplinkstring);
            campaign = data.get("PPCampaign");
        }

        // Show a notification only when both title and body are present
        if(messageTitle!=null && messageText!=null)
        {
            // Notification id 101 is fixed, so each new notification replaces the one before.
            sendNotification(messageTitle, messageText, deepLink, campaign);
        }
    }

    /// Sends the notification to be shown
    private void sendNotification(String messageTitle, String messageBody, Uri deepLink, String campaignID) {

        App.getLog().i("Firebase custom notification: %s %s ; %s", messageTitle, messageBody, deepLink );

        AppUtils.showNotification(App.getContext(), 101, messageTitle, messageBody, null, AppUtils.getNotificationPendingIntent(deepLink, campaignID));
    }

    @Override
    public void onNewToken(String token) {
       
        // Held only in memory; getPushIdentifier returns null until a token arrives.
        firebaseFCMToken = token;

    }


    @Override
    public String getPushIdentifier() {
        return firebaseFCMToken;
    }

    @Override
    public String retrieveValueFromPayload(RemoteMessage message, String key) {
        String value = message.getData().get(key);
        // Both branches return the data value, null when the key is absent.
        if(value!=null)
            return value;
        return null;
    }

    @Override
    public Uri getDeeplinkfromBundle(Bundle bundle) {
        if(bundle!=null){
            String deepLinkString = bundle.getString("deepLink");
            if(deepLinkString!=null)
                return Uri.parse(deepLinkString);
        }

        return null;
    }

    @Override
    public void requestPermission(BaseActivity baseActivity) {
        baseActivity.askNotificationPermission();
    }


    @Override
    public void sendEvent(String action, String category, String label, Map<String, String> dimensions) {

        Map<String, String> bundle = new HashMap<>();

        // The label is a key into dimensions, not the label text. For audio play and pause events
        // the last 100 chars are kept rather than the first.
        if (label != null && !TextUtils.isEmpty(dimensions.get(label)))
            bundle.put("KGLabel", escapedValue(dimensions.get(label), action.equals("BoltAudioPlay") || action.equals("BoltAudioPause")));

        if (!TextUtils.isEmpty(category))
            bundle.put("category", escapedValue(category, false));

        // Dimensions are added after KGLabel and category, so a dimension that escapes to the same
        // key overwrites them.
        addDimensions(bundle, dimensions);

        // Prepare bundle and send event

        Bundle playLoad = buildEventBundle(bundle);

        // Event names are escaped to 40 chars, so two actions that match in their first 40 escaped
        // chars log under one name.
        firebaseAnalytics.logEvent(escapedKey(action, MAX_EVENTNAME_LENGTH), playLoad);
    }

    @Override
    public void setUserInfo(Map<String, String> analytics, Map<String, List<String>> tags) {
        for (Map.Entry<String,String> e : analytics.entrySet()) {
            switch (e.getKey()) {
                // The user id key goes to setUserId; every other key becomes a 24-char user
                // property.
                case "http://schema.pugpig.com/user/id":
                    firebaseAnalytics.setUserId(e.getValue());
                    break;
                default:
                    String key = UserDimension.shortDimensionFor(e.getKey());
                    key = escapedKey(key, MAX_USERKEY_LENGTH);
                    firebaseAnalytics.setUserProperty(key, e.getValue());
            }
        }
        // Custom tags are not sent to Firebase
    }

    @Override
    public void setEnabled(boolean isOn) {
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {

        Map<String, String> bundle = new HashMap<>();

        String escapedScreenName = escapedValue(screenName, false );

        bundle.put(FirebaseAnalytics.Param.SCREEN_NAME, escapedScreenName);
        // Both screen name and screen class get the same value, clipped to its first 100 chars.
        bundle.put(FirebaseAnalytics.Param.SCREEN_CLASS, escapedScreenName);

        addDimensions(bundle, dimensions);

        Bundle playLoad = buildEventBundle(bundle);
        // Send event

        firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, playLoad);
    }


}
