package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.media3.common.MediaItem;

import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.MediaItemExtKt;
import com.altero.pugpigaudio.util.TimeUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

/**
 * Fans analytics calls out to every registered provider. Nothing is forwarded while tracking is
 * disabled, except deeplinks, provider views, script actions and menu item views, which are looked
 * up no matter what the enabled flag says.
 */
public class AnalyticsDispatcher implements com.altero.pugpigbolt.net.analytics.Analytics, AnalyticsScrollDepthTracking, DeeplinkHandler {

    /**
     * Preference key that holds the user's tracking choice. It is read in the constructor and
     * written in setEnabled only when the value actually changes.
     */
    private static final String ANALYTICS_TRACKING_ENABLED = "ANALYTICS_TRACKING_ENABLED";

    public Push pushDispatcher;

    /**
     * Kept in registration order, which fixes the order providers are called in. In openUri and
     * menuItemActionView that order also decides which provider wins, because the first match
     * returns.
     */
    private final ArrayList<AnalyticsProvider> providers = new ArrayList<>();

    /**
     * Holds only the non-aggregate providers, keyed by the name given to addProvider. Registering
     * a second provider under the same name replaces the first one here but leaves both in
     * providers.
     */
    private final HashMap<String, AnalyticsProvider> providerNames = new HashMap<>();

    /**
     * Only compared and overwritten, never cleared. The screen category and the pugpigScreenName
     * dimensions are derived from it, so it starts as "unknown" rather than null.
     */
    private String currentScreen = "unknown";
    /**
     * Last userInfo map seen from auth, used to skip work when it has not changed. It stays null
     * until the constructor loads it.
     */
    private Map<String,String> userInfo = null;
    /**
     * Starts empty rather than null so equals() in updateAnalyticsAuthToken can be called on it
     * before any token has been seen.
     */
    private String authToken = "";
    /**
     * Dimensions taken from userInfo keys under the custom_analytics prefix. They are copied into
     * every event's dimensions first, so values in the event parameters override them.
     */
    private Map<String,String> userAnalyticsDimensions = new HashMap<>();

    /**
     * Tags set directly through setCustomTag. These are merged with the tags parsed from userInfo
     * on each rebuild, and the userInfo values win when keys collide.
     */
    private Map<String, List<String>> customTags = new HashMap<String, List<String>>();

    private boolean enabled;

    public AnalyticsDispatcher() {
        // The enabled state has to be read before anything else: setUserInfo and the token push
        // are both no-ops when tracking is disabled.
        this.enabled = new UserDefaults().boolForKeyWithDefault(ANALYTICS_TRACKING_ENABLED,
                App.getConfig().analyticsTrackingDefault);

        // No providers are registered yet at this point, so these two calls only record the
        // current userInfo and token. The fan-out to providers only happens after a later change.
        this.updateDimensionsFromUserInfoIfNeeded();
        this.updateAnalyticsAuthToken();

        // Broadcast callbacks may arrive off the main thread. Posting to the main looper runs the
        // updates on the main thread, one at a time and in order.
        final Handler handler = new Handler(Looper.getMainLooper());

        AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.AuthorisationUpdated, new IRunnableWith() {
            @Override
            public void run(Object arg) {
                Bundle data = (Bundle) arg;
                // Compared with == against the enum constants, so only a ChangeType value stored
                // in the bundle will match. A string with the same name will not.
                Object type = data.get("type");

                if(type == Authorisation.ChangeType.userinfo) {
                    handler.post(() -> updateDimensionsFromUserInfoIfNeeded());
                }

                if(type == Authorisation.ChangeType.login) {
                    handler.post(() -> updateAnalyticsAuthToken());
                }
            }
        });
    }

    /**
     * Replaces any previous list for the tag, then re-sends all user info to providers. This needs
     * userInfo to be non-null already; the constructor loads it, so it is set before any outside
     * call.
     */
    public void setCustomTag(String tag, List<String> customTag) {
        customTags.put(tag, customTag);
        // Passes the cached map, so a tag set here is merged with the userInfo seen last and does
        // not trigger a new fetch from auth.
        updateDimensionsFromUserInfo(userInfo);
    }

    private void updateDimensionsFromUserInfoIfNeeded() {
        Map<String, String> userInfo  = App.getAuth().userInfo();

        // Skips the rebuild and the provider push when the map is equal by content. Objects.equals
        // also handles a null on either side.
        if(Objects.equals(this.userInfo, userInfo)) {
            return;
        }

        this.userInfo = userInfo;
        updateDimensionsFromUserInfo(this.userInfo);
    }

    /**
     * Rebuilds userAnalyticsDimensions from scratch, so custom_analytics keys that disappear from
     * userInfo stop being sent. The userInfo argument must not be null.
     */
    private void updateDimensionsFromUserInfo(Map<String, String> userInfo) {
        userAnalyticsDimensions = new HashMap<>();
        Map<String, String> userData = new HashMap<>();
        // Works on a copy so that tags parsed from userInfo are never written back into
        // customTags. This means removing a key from userInfo also drops its tag list on the next
        // rebuild.
        Map<String, List<String>> customTagsUpdate = new HashMap<>(customTags);

        // Every key is checked against three prefixes; the first one that matches wins, and keys
        // matching none are ignored. For example, "custom_tags/segments" mapped to "a, b" becomes
        // ["a","b"].
        for(String key : userInfo.keySet()) {
            if(key.startsWith("http://schema.pugpig.com/custom_tags/")) {
                String commaSeparated = userInfo.get(key);
                // A null value is treated as "". Splitting "" gives [""], so the tag ends up with
                // a single empty segment rather than an empty list.
                if(commaSeparated == null) {
                    commaSeparated = "";
                }
                String[] splitString =  commaSeparated.split(",");

                // Make sure there's no whitespace before and after tag name
                String[] trimmedSplit = new String[splitString.length];
                for (int i=0; i< splitString.length; i++) {
                    trimmedSplit[i] = splitString[i].trim();
                }

                // Arrays.asList gives a fixed-size list backed by the array, so providers cannot
                // add to it or remove from it.
                List<String> segments = Arrays.asList(trimmedSplit);
                customTagsUpdate.put(key, segments);
                continue;
            }
            if(key.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                userAnalyticsDimensions.put(key, userInfo.get(key));
                continue;
            }
            if(key.startsWith("http://schema.pugpig.com/user/")) {
                userData.put(key, userInfo.get(key));
                continue;
            }
        }

        // Only keys under the user/ prefix go out as the plain user map. Aggregate providers are
        // reduced further in setUserInfo.
        setUserInfo(userData, customTagsUpdate);
    }

    /**
     * A null token never clears the stored one. The push only happens when a different non-null
     * token arrives.
     */
    public void updateAnalyticsAuthToken() {
        String authToken = App.getAuth().activeThirdPartyToken();
        if (authToken != null && !this.authToken.equals(authToken)) {
            this.authToken = authToken;
            setAnalyticsAuthToken();
        }
    }

    /**
     * Sends the stored token again to every provider that accepts tokens. When tracking is
     * disabled nothing is sent, and enabling it later does not re-send the token.
     */
    public void setAnalyticsAuthToken() {
        if (isEnabled()) {
            for (AnalyticsProvider provider : providers) {
                if (provider instanceof AnalyticsAuthToken)
                    ((AnalyticsAuthToken)provider).setAuthToken(authToken);
            }
        }
    }

    /**
     * The provider immediately takes on the current enabled state. It does not receive the current
     * user info or token until those next change.
     */
    public void addProvider(String name, AnalyticsProvider provider) {
        provider.setEnabled(enabled);
        providers.add(provider);
        if (!provider.isAggregate) {
            this.providerNames.put(name, provider);
        }
    }

    /**
     * Consent UI is only relevant when at least one provider is registered and the config enables
     * consent.
     */
    public boolean isBasicConsentEnabled() {
        return !providers.isEmpty() && App.getConfig().analyticsConsentEnabled;
    }

    /**
     * Matches against the provider class's canonical name, not the name given to addProvider. With
     * several providers of one class, the first registered is returned; null is returned when none
     * matches, and a null name throws.
     */
    public AnalyticsProvider getProviderByName(String name) {
        for (AnalyticsProvider provider : providers) {
            String providerName = provider.getClass().getCanonicalName();
            if (name.equals(providerName)) {
                return provider;
            }
        }
        return null;
    }

    public static String getAppVersion(Context context) {
        return String.format("%s (Android Bolt %s rev %s (%s))",
                context.getString(R.string.app_version_name),
                "4.13.4",
                "2dbdf8f9",
                context.getString(R.string.bitrise_build_number));
    }

    /**
     * Passes a null param name; sendEvent logs that as "(null)".
     */
    public void sendEvent(String eventName, String screenCategory, Map<String,String> eventDimensions) {
        sendEvent(eventName, screenCategory, null, eventDimensions);
    }

    /**
     * Does nothing at all, not even logging, while tracking is disabled. The eventDimensions map
     * must not be null, because it is printed with toString().
     */
    public void sendEvent(String eventName, String screenCategory, String paramName, Map<String,String> eventDimensions) {
        if (isEnabled()) {
            // Events listed in filteredAnalyticsEvents still reach aggregate providers. Only the
            // named, non-aggregate providers are skipped, and the log line marks the event
            // "(suppressed)".
            boolean suppressed = App.getConfig().filteredAnalyticsEvents.contains(eventName);
            for (AnalyticsProvider provider : providers) {
                if (suppressed && !provider.isAggregate) {
                    continue;
                }
                provider.sendEvent(eventName, screenCategory, paramName, eventDimensions);
            }

            App.getLog().i("Analytics event: %s%s %s %s %s", suppressed ? "(suppressed) " : "", eventName, screenCategory, paramName == null ? "(null)" : paramName, eventDimensions.toString());
        }
    }

    /**
     * A repeat of the same screen name is dropped entirely, with no provider call and no push
     * count. Changing the dimensions alone does not re-send the screen.
     */
    public void setScreen(Activity activity, String screenName, Map<String, String> eventDimensions) {
        if(!TextUtils.equals(currentScreen, screenName)) {
            currentScreen = screenName;
            // The screen is counted for the push prompt before the enabled check, so screens still
            // count toward the permission request while tracking is disabled.
            countScreenForPushRequest(activity);
            if (isEnabled()) {
                for (AnalyticsProvider provider : providers) {
                    provider.setScreen(activity, screenName, eventDimensions);
                }
                App.getLog().i("Analytics screen: %s %s", screenName, eventDimensions.toString());
            }
        }
    }

    /**
     * Counts distinct screen changes after onboarding is complete, and only for BaseActivity
     * screens. The permission request fires exactly when the stored count reaches 3: for example 2
     * + 1 = 3 requests it, while later counts of 4 or more do not.
     */
    private void countScreenForPushRequest(Activity activity) {
        if(pushDispatcher != null && activity instanceof BaseActivity) {
            UserDefaults userDefaults = new UserDefaults();
            if(userDefaults.boolForKey("BoltOnboardingCompleted")) {
                int i = userDefaults.intForKey("BOLT-6931") + 1;
                userDefaults.setInt(i, "BOLT-6931");
                // The increment is persisted at once so the count survives restarts and the
                // request is not repeated.
                userDefaults.synchronize();
                if(i == 3) {
                    pushDispatcher.requestPermission((BaseActivity)activity);
                }
            }
        }
    }

    /**
     * Named providers receive the full user map. Aggregate providers get a reduced map that holds
     * only the user id, and no entry at all when the id is empty. Both receive the same tag map.
     */
    public void setUserInfo(Map<String,String> customAnalytics, Map<String, List<String>> customTags) {
        if (isEnabled()) {

            Map<String, String> analytics = null;

            for (AnalyticsProvider provider : providers) {
                if (provider.isAggregate) {
                    // The reduced map is built once, on the first aggregate provider, and the same
                    // instance is shared by all aggregate providers.
                    if(analytics == null) {
                        analytics = new HashMap<>();
                        // For aggregators add the user id
                        String userId = customAnalytics.get("http://schema.pugpig.com/user/id");
                        if (!TextUtils.isEmpty(userId)) {
                            analytics.put("http://schema.pugpig.com/user/id", userId);
                        }
                    }
                    provider.setUserInfo(analytics, customTags);
                } else {
                    provider.setUserInfo(customAnalytics, customTags);
                }
            }

            App.getLog().i("Analytics custom analytics:%s, custom tags:%s", customAnalytics.toString(), customTags.toString());
        }
    }

    /**
     * Forwarded only to providers that implement scroll tracking. When tracking is disabled,
     * nothing is forwarded.
     */
    public void didScroll(Activity activity, Point contentOffset, Size contentSize) {
        if (isEnabled()) {
            for (AnalyticsProvider provider : providers) {
                if(provider instanceof AnalyticsScrollDepthTracking)
                    ((AnalyticsScrollDepthTracking)provider).didScroll(activity, contentOffset, contentSize);
            }
        }
    }

    /**
     * Deliberately not gated on the enabled flag. The first provider that accepts the URI stops
     * the search, so registration order decides who handles it.
     */
    public boolean openUri(Context context, Uri uri) {
        for (AnalyticsProvider provider : providers) {
            if(provider instanceof DeeplinkHandler) {
                if(((DeeplinkHandler)provider).openUri(context, uri)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * The provider is looked up by its registration name, so aggregate providers can never supply
     * a view. Returns null for an unknown name or a provider that cannot supply a view.
     */
    public ViewGroup requestProviderView(Context context, String provider, JSONObject params) {
        AnalyticsProvider analyticsProvider = this.providerNames.get(provider);
        if(analyticsProvider instanceof ThirdPartyViewHandler) {
            return ((ThirdPartyViewHandler)analyticsProvider).requestProviderView(context, params);
        }

        return null;
    }

    /**
     * The call is applied to each direct child of the view, not to the view itself. A view that is
     * not a ViewGroup is ignored.
     */
    public void hideProviderViewTitle(String provider, View providerView, boolean visible) {
        AnalyticsProvider analyticsProvider = this.providerNames.get(provider);
        if (analyticsProvider instanceof ThirdPartyViewHandler) {
            if (providerView instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) providerView;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    ((ThirdPartyViewHandler) analyticsProvider).hideProviderViewTitle(vg.getChildAt(i), visible);
                }
            }
        }
    }

    /**
     * Lists registration names of named providers that can run script actions. HashMap iteration
     * means the order is not defined.
     */
    public List<String> actionProviderNames() {
        ArrayList<String> names = new ArrayList<>();

        for (String key : this.providerNames.keySet()) {
            AnalyticsProvider provider = this.providerNames.get(key);
            if(provider instanceof ThirdPartyScriptActionHandler) {
                names.add(key);
            }
        }

        return names;
    }

    /**
     * Returns the provider's own result, or false when the name is unknown or the provider cannot
     * run actions.
     */
    public boolean runScriptAction(String provider, JSONObject action, WebView webView, String callbackName) {
        final AnalyticsProvider analyticsProvider = this.providerNames.get(provider);
        if(analyticsProvider instanceof ThirdPartyScriptActionHandler) {
            // Held weakly so a pending action does not keep the WebView alive after the screen
            // goes away.
            final WeakReference<WebView> reference = new WeakReference<>(webView);

            IRunnableWith completion = new IRunnableWith() {
                @Override
                public void run(Object arg) {
                    String result = (String)arg;

                    // A callback runs only when a name was given and the view still exists. The
                    // view is checked again on the main thread because it may be collected or
                    // detached in the meantime.
                    if(!TextUtils.isEmpty(callbackName) && reference.get() != null) {
                        // Return to UI thread
                        App.runOnMainThread(() -> {
                            WebView webView1 = reference.get();
                            if(webView1 != null) {
                                // A view with no parent is treated as detached and skipped.
                                if(webView1.getParent() != null) {
                                    // The result is inserted as raw script text. For example,
                                    // callback "cb" with result "{\"ok\":true}" runs
                                    // cb({"ok":true}), so the result must already be a valid JS
                                    // expression.
                                    webView1.evaluateJavascript(String.format("%s(%s)", callbackName, result), null);
                                }
                            }
                        });
                    }
                }
            };

            return ((ThirdPartyScriptActionHandler)analyticsProvider).runScriptAction(action, completion);
        }

        return false;
    }

    /**
     * Returns the first non-null view in registration order, or null when no provider supplies
     * one.
     */
    public View menuItemActionView(Context context, BoltConfig.CustomTab.ToolbarIcon.Type type, String provider) {
        for (AnalyticsProvider analyticsProvider : providers) {
           if(analyticsProvider instanceof ThirdPartyMenuItemActionViewProvider) {
               View menuItemView = ((ThirdPartyMenuItemActionViewProvider) analyticsProvider).menuItemActionView(context, type, provider);
               if(menuItemView != null) {
                   return menuItemView;
               }
           }
        }

        return null;
    }

    public void setScreen(Activity activity, String screenName) {
        setScreen(activity, screenName, eventDimensions(null, null, null, null));
    }

    public void setScreen(Activity activity, String screenName, Story story, Map<String, String> params) {
        setScreen(activity, screenName, eventDimensions(null, story, null, params));
    }

    public void setScreen(Activity activity, String screenName, String url, Map<String, String> params) {
        // The explicit params are added after the URL, so a pugpigURL key in params overrides the
        // url argument.
        Map<String, String> dimensions = AnalyticsParamsMap.of("pugpigURL", url);
        if (params != null) {
            dimensions.putAll(params);
        }
        setScreen(activity, screenName, eventDimensions(null, null, null, dimensions));
    }

    public void setScreen(Activity activity, String screenName, FeedReference feedReference, String sectionName, Story story, String tabGroup, String filterGroup) {
        setScreen(activity, screenName, eventDimensions(feedReference, sectionName, story,null, null, tabGroup, filterGroup));
    }

    
    
    /**
     * Track Analytics Tracking Toggled event (BoltTrackingToggled)
     */
    public void trackAnalyticsTrackingToggled(boolean enabled) {
        String eventName = "BoltTrackingToggled";

        String param = "pugpigToggleState";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, stringFromBoolean(enabled));

        // Reports the new state as "YES" or "NO". It is sent through sendEvent, so it only reaches
        // providers while tracking is still enabled.
        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }
    

    
    
    
    /**
     * Track screen scroll depth event for Article Views (BoltScroll)
     */
    public void trackScrollDepth(String scrollDepth, Story story) {
        String eventName = "BoltScroll";

        String category = "/ArticleView";

        String param = "pugpigScrollDepth";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, scrollDepth);

        sendEvent(eventName, category, param, eventDimensions(null, story, null, dimensions));
    }
    

    
    
    /**
     * Handle an analytics event sent from a timeline.
     * @param sourceScreenName the source screen name, replaced by /Latest for the latest story.
     * @param items a serialised JSON object expected in the form
     * { type: , story: { ... }, index: , param: , dimensions: { ... } }
     */
    public void trackSendTimelineAnalyticsEvent(String sourceScreenName, String items, String tabGroup, String filterGroup) {

        if (!TextUtils.isEmpty(items)) {
            // The parse result is used without a null check, so input that JSONUtils cannot parse
            // must still produce an object.
            JSONObject action = JSONUtils.parse(items);

            String eventName = action.optString("type");

            if (TextUtils.isEmpty(eventName)) {
                return;
            }

            JSONObject jsonStory = action.optJSONObject("story");

            String param = action.optString("param");

            Story story = null;
            Integer indexInTimeline = null;
            // Without a story, the index is ignored, and so is the latest-story flag that would
            // change the screen name.
            if (jsonStory != null) {
                story = new Story(jsonStory);
                boolean isLatest = jsonStory.optBoolean("isLatestStory", false);
                if (isLatest) {
                    sourceScreenName = "/Latest";
                }

                int index = action.optInt("index", -1);
                // An index of -1 or a missing index means none was given. In that case
                // eventDimensions falls back to the story's own indexInTimeline.
                indexInTimeline = (index == -1) ? null : index;
            }

            Map<String, String> dimensions = dimensionsFromJSONObject(action.optJSONObject("dimensions"));

            Map<String, String> eventDimensions = eventDimensions(null, null, story, indexInTimeline, dimensions, tabGroup, filterGroup);

            // The param is stored under the literal key "param", and the literal name "param" is
            // passed as paramName. The two must stay in step so providers find the value.
            if (!TextUtils.isEmpty(param)) {
                eventDimensions.put("param", param);
            }

            sendEvent(eventName, sourceScreenName, "param", eventDimensions);
        }
    }
    
    
    /**
     * Handle a JSON analytics event, expected to be in the form {"name":"ButtonTapped","category":"Onboarding","param":"SkipButton"}
     */
    public void trackSendJSONAnalyticsEvent(String json, Story story, String tabGroup, String filterGroup) {

        if (TextUtils.isEmpty(json)) {
            return;
        }

        JSONObject action = JSONUtils.parse(json);

        String eventName = action.optString("name");

        if (TextUtils.isEmpty(eventName)) {
            return;
        }

        // A missing category falls back to the current screen category.
        String category = action.optString("category");
        String param = action.optString("param");

        Map<String, String> dimensions = dimensionsFromJSONObject(action.optJSONObject("dimensions"));

        Map<String, String> eventDimensions = eventDimensions(null, null, story, null, dimensions, tabGroup, filterGroup);

        if (!TextUtils.isEmpty(param)) {
            eventDimensions.put("param", param);
        }

        if (TextUtils.isEmpty(category)) {
            category = screenCategory();
        }

        // As in the timeline handler, the param value sits under the literal "param" key.
        sendEvent(eventName, category, "param", eventDimensions);

    }
    

    
    
    /**
     * Track for any third-party analytics events not part of the Bolt reporting scheme
     *
     * @param eventName event name
     *
     * @param category event category
     *
     * @param paramName name of the main parameter
     *
     * @param params any additional params
     */
    public void trackThirdPartyEvent(String eventName, String category, String paramName, Map<String, String> params) {
        sendEvent(eventName, category, paramName, eventDimensions(null, null, null, params));
    }

    /**
     * Track an external URL has been opened via an in-app link.
     * @param url External Link clicked.
     */
    public void trackExternalLinkOpened(
            String url,
            String category,
            Story story,
            Integer indexInTimeline,
            String tabGroup,
            String filterGroup) {

        String eventName = "BoltExternalLinkOpened";

        String param = "pugpigDestinationURL";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, url);

        Map<String, String> eventDimensions = eventDimensions(null, null, story, indexInTimeline, dimensions, tabGroup, filterGroup);
        sendEvent(eventName, category, param, eventDimensions);
    }

    /**
     * Track an edition was automatically archived.
     * @param feedId the ID for the edition archived.
     */
    public void trackEditionAutoArchived(String feedId) {
        String category = "Internal";
        String eventName = "BoltEditionAutoArchived";

        // Uses the overload without a param name, so the event is logged with "(null)" as its
        // param.
        sendEvent(eventName, category, eventDimensions(feedId, null, null, null));
    }

    /**
     * Track a user deleting an edition.
     * @param feedId the ID of the edition being deleted.
     */
    public void trackEditionDeleted(String feedId) {
        String eventName = "BoltEditionDeleted";

        sendEvent(eventName, screenCategory(), eventDimensions(feedId, null, null, null));
    }

    /**
     * Track an edition download was started.
     * @param feedId the ID of the edition being downloaded.
     * @param trigger the type of automatic or manual trigger.
     * @param category the source category
     */
    public void trackDownloadStarted(String feedId, DownloadMethod trigger, String category) {
        String eventName = "BoltDownloadStarted";

        String param = "pugpigTriggerMethod";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, trigger.name());

        sendEvent(eventName, category, param, eventDimensions(feedId, null, null, dimensions));
    }

    /**
     * Track an edition download completed successfully.
     * @param feedId the ID of the edition being downloaded.
     * @param trigger the type of automatic or manual trigger.
     * @param size download size.
     * @param assetCount total number of assets.
     * @param downloadedCount how many files were downloaded.
     * @param notModifiedCount how many files were not modified.
     * @param category the source category
     */
    public void trackDownloadCompleted(
            String feedId,
            DownloadMethod trigger,
            long size,
            int assetCount,
            int downloadedCount,
            int notModifiedCount,
            String category) {
        String eventName = "BoltDownloadCompleted";

        String param = "pugpigTriggerMethod";

        Map<String, String> dimensions = AnalyticsParamsMap.of(
                param,                              trigger.name(),
                "pugpigDownloadSize", Long.toString(size),
                "pugpigDownloadAssetsCount", Integer.toString(assetCount),
                "pugpigDownloadAssetsDownloaded", Integer.toString(downloadedCount),
                "pugpigDownloadAssetsNotModified", Integer.toString(notModifiedCount));

        sendEvent(eventName, category, param, eventDimensions(feedId, null, null, dimensions));
    }

    /**
     * Track an edition download failed.
     * @param feedId the ID of the edition being downloaded.
     * @param trigger the type of automatic or manual trigger.
     * @param size download size.
     * @param assetCount total number of assets.
     * @param downloadedCount how many files were downloaded.
     * @param notModifiedCount how many files were not modified.
     * @param category the source category
     * @param error error description
     */
    public void trackDownloadFailed(
            String feedId,
            DownloadMethod trigger,
            long size,
            int assetCount,
            int downloadedCount,
            int notModifiedCount,
            String category,
            String error) {
        String eventName = "BoltDownloadFailed";
        String param = "pugpigTriggerMethod";

        Map<String, String> dimensions = AnalyticsParamsMap.of(
                param,                  trigger.name(),
                "pugpigDownloadSize", Long.toString(size),
                "pugpigDownloadAssetsCount", Integer.toString(assetCount),
                "pugpigDownloadAssetsDownloaded", Integer.toString(downloadedCount),
                "pugpigDownloadAssetsNotModified", Integer.toString(notModifiedCount),
                "pugpigError", error);

        sendEvent(eventName, category, param, eventDimensions(feedId, null, null, dimensions));
    }

    /**
     * Track an edition download cancelled.
     * @param feedId the ID of the edition being downloaded.
     */
    public void trackEditionDownloadCancelled(String feedId) {
        String eventName = "BoltEditionDownloadCancelled";

        sendEvent(eventName, screenCategory(), eventDimensions(feedId, null, null, null));
    }

    /**
     * Track a delete all downloads action.
     */
    public void trackDeleteAllEditions() {
        String eventName = "BoltDeleteAllEditions";

        sendEvent(eventName, screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * Track a share dialog was opened.
     * @param feedId the ID of the edition being shared.
     * @param story story being shared.
     * @param index story index.
     */
    public void trackShareOpened(String feedId, Story story, Integer index, String trigger) {
        String eventName = "BoltShareOpened";

        String param = "pugpigTriggerMethod";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, trigger);

        sendEvent(eventName, screenCategory(), param, eventDimensions(feedId, story, index, dimensions));
    }

    /**
     * Track a share action, include how it was shared.
     * @param feedId the ID of the edition being shared.
     * @param story story being shared.
     * @param index story index.
     * @param shareType how it was shared
     */
    public void trackShare(String feedId, Story story, Integer index, String shareType) {
        String eventName = "BoltShare";

        String category = screenCategory();

        String param = "pugpigShareType";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, shareType);

        sendEvent(eventName, category, param, eventDimensions(feedId, story, index, dimensions));
    }

    /**
     * Track an article was saved.
     * @param story a Story object corresponding to the saved article.
     * @param indexInTimeline story index.
     */
    public void trackSave(Story story, Integer indexInTimeline) {
        String eventName = "BoltSave";

        // Stories with no feed id are attributed to the saved-stories feed.
        String feedId = TextUtils.isEmpty(story.getFeedId()) ? StoryManager.getSavedFeedId() : story.getFeedId();

        sendEvent(eventName, screenCategory(), eventDimensions(feedId, story, indexInTimeline, null));
    }

    /**
     * Track an article was Unsaved.
     * @param story a Story object corresponding to the saved article.
     * @param indexInTimeline story index.
     */
    public void trackUnsave(Story story, Integer indexInTimeline) {
        String eventName = "BoltUnsave";

        String feedId = TextUtils.isEmpty(story.getFeedId()) ? StoryManager.getSavedFeedId() : story.getFeedId();

        sendEvent(eventName, screenCategory(), eventDimensions(feedId, story, indexInTimeline, null));
    }

    /**
     * Track a single purchase was tapped.
     * @param sku SKU identifier for single purchase.
     * @param story story being viewed
     */
    public void trackSinglePurchaseSelected(String sku, Story story) {
        String eventName = "BoltSinglePurchaseSelected";

        String param = "pugpigProductSKU";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, sku);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, story, null, dimensions));
    }

    /**
     * Track a single purchase was completed.
     * @param sku SKU identifier for the purchase.
     * @param priceCurrency Currency symbol.
     * @param priceAmount local currency cost of item.
     * @param transactionId transaction ID.
     * @param purchaseProvider purchasing service provider
     */
    public void trackSinglePurchase(
            String sku,
            String priceCurrency,
            double priceAmount,
            String transactionId,
            String purchaseProvider) {
        String eventName = "BoltSinglePurchase";

        String param = "pugpigProductSKU";
        Map<String, String> dimensions = AnalyticsParamsMap.of(
                param, sku,
                "internalStoreProvider", purchaseProvider,
                "internalPriceAmount", Double.toString(priceAmount),
                "internalPriceCurrency", priceCurrency,
                "internalTransactionId", transactionId);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track the current category subscription button was clicked.
     */
    public void trackSubscriptionClicked() {
        String eventName = "BoltSubscriptionClicked";

        sendEvent(eventName, screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * Track a subscription was successfully chosen.
     * @param sku SKU identifier for subscription.
     */
    public void trackSubscriptionChosen(String sku) {
        String eventName = "BoltSubscriptionChosen";

        String param = "pugpigSubscriptionID";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, sku);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track a subscription prompt was dismissed .
     */
    public void trackSubscriptionDismissed() {
        String eventName = "BoltSubscriptionDismissed";

        sendEvent(eventName, screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * Track a subscription purchase was completed.
     * @param sku SKU identifier for subscription.
     * @param priceCurrency Currency symbol.
     * @param priceAmount local currency cost of item.
     * @param transactionId transaction ID.
     * @param purchaseProvider purchasing service provider
     */
    public void trackSubscriptionPurchase(
            String sku,
            String priceCurrency,
            double priceAmount,
            String transactionId,
            String purchaseProvider) {
        String eventName = "BoltSubscriptionPurchase";

        String param = "pugpigSubscriptionID";

        Map<String, String> dimensions = AnalyticsParamsMap.of(
                param, sku,
                "internalStoreProvider", purchaseProvider,
                "internalPriceAmount", Double.toString(priceAmount),
                "internalPriceCurrency", priceCurrency,
                "internalTransactionId", transactionId);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track a subscription link was displayed.
     */
    public void trackSubscriptionLinkDisplayed() {
        String eventName = "BoltSubscriptionLinkDisplayed";

        String category = "/Account/AppStorePurchases";

        sendEvent(eventName, category, eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigScreenName", currentScreen)));
    }

    /**
     * Track a subscription link was tapped.
     * @param source string describing where the tap occurred
     */
    public void trackSubscriptionLinkTapped(String source) {
        String eventName = "BoltSubscriptionLinkTapped";

        String category = "/Account/AppStorePurchases";

        String param = "pugpigSubscriptionLinkSource";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, source, "pugpigScreenName", currentScreen);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track a subscription link was dismissed.
     */
    public void trackSubscriptionLinkDismissed() {
        String eventName = "BoltSubscriptionLinkDismissed";

        String category = "/Account/AppStorePurchases";

        sendEvent(eventName, category, eventDimensions(null, null, null, AnalyticsParamsMap.of("pugpigScreenName", currentScreen)));
    }

    /**
     * Track a receipt was linked on returning to the app.
     * @param error string describing result
     */
    public void trackSubscriptionLinked(String error) {
        String eventName = "BoltSubscriptionLinked";

        String category = "/Account/AppStorePurchases";

        String param = "pugpigError";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, error);

        // The overload called has no param name, although the error is still added as pugpigError.
        sendEvent(eventName, category, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track a paywall button was tapped.
     * @param story a Story the paywall is associated with.
     */
    public void trackPaywallActionTapped(Story story) {
        String eventName = "BoltPaywallActionTapped";

        sendEvent(eventName, screenCategory(), eventDimensions(null, story, null, null));
    }

    /**
     * Track a metered paywall was shown.
     * @param story a Story the paywall is associated with.
     * @param limit the metered using limit.
     */
    public void trackMeteredDisplayShown(Story story, int limit) {
        String eventName = "BoltMeterDisplayShown";

        String param = "pugpigLimitCount";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, String.valueOf(limit));

        // A null story gives a null index, and eventDimensions then skips the story fields.
        sendEvent(eventName, screenCategory(), param, eventDimensions(null, story, story != null ? story.indexInTimeline : null, dimensions));
    }

    /**
     * Track a metered paywall was tapped.
     * @param story a Story the paywall is associated with.
     */
    public void trackMeterDisplayTapped(Story story) {
        String eventName = "BoltMeterDisplayTapped";

        sendEvent(eventName, screenCategory(), eventDimensions(null, story, story != null ? story.indexInTimeline : null, null));
    }

    /**
     * Track a paywall was displayed.
     * @param story a Story the paywall is associated with.
     * @param tabGroup where tab placement allows for a story the tab group impression should be tracked
     */
    public void trackPaywallDisplayed(Story story, String tabGroup, String filterGroup) {
        String eventName = "BoltPaywallDisplayed";

        // This is the full overload, so the story is passed in the story slot with a null feed id.
        sendEvent(eventName, screenCategory(), eventDimensions(null, null, story, null, null, tabGroup, filterGroup));
    }

    /**
     * Track a paywall was dismissed.
     * @param story a Story the paywall is associated with.
     */
    public void trackPaywallDismissed(Story story) {
        String eventName = "BoltPaywallDismissed";

        sendEvent(eventName, screenCategory(), eventDimensions(null, story, null, null));
    }

    /**
     * Track a login action was selected.
     * @param story a Story the login action is associated with.
     * @param source string describing the source of the action
     */
    public void trackLoginSelected(Story story, String source) {
        String eventName = "BoltLoginSelected";

        String category = screenCategory();

        String param = "pugpigSource";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, source);

        sendEvent(eventName, category, param, eventDimensions(null, story, null, dimensions));
    }

    /**
     * Track a swipe forward event.
     * @param story current story
     */
    public void trackSwipeForward(Story story) {
        if (story != null) {
            trackSwipeForward(screenCategory(), story.getAbsoluteUrl(), story.getFeedId(), story, story.indexInTimeline);
        }
    }

    /**
     * Track a swipe forward event.
     * @param screenCategory current screen name
     * @param toURL URL of story of next page
     * @param feedId ID of edition
     */
    public void trackSwipeForward(String screenCategory, String toURL, String feedId, Story story, Integer indexInTimeline) {
        String eventName = "BoltSwipeForward";

        String param = "pugpigDestinationURL";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, toURL);

        sendEvent(eventName, screenCategory, param,
                eventDimensions(feedId, story, indexInTimeline, dimensions));
    }

    /**
     * Track a swipe backward event.
     * @param story current story
     */
    public void trackSwipeBackward(Story story) {
        if (story != null) {
            trackSwipeBackward(screenCategory(), story.getAbsoluteUrl(), story.getFeedId(), story, story.indexInTimeline);
        }
    }

    /**
     * Track a swipe backward event.
     * @param screenCategory current screen category
     * @param toURL URL of story of previous page
     * @param feedId ID of edition
     */
    public void trackSwipeBackward(String screenCategory, String toURL, String feedId, Story story, Integer indexInTimeline) {
        String eventName = "BoltSwipeBackward";

        String param = "pugpigDestinationURL";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, toURL);

        sendEvent(eventName, screenCategory, param,
                eventDimensions(feedId, story, indexInTimeline, dimensions));
    }

    /**
     * Track a PDF thumbnail was tapped.
     * @param story the current story.
     */
    public void trackAlternateButtonTapped(Story story) {
        String eventName = "BoltPDFThumbnailTapped";

        sendEvent(eventName, screenCategory(), eventDimensions(null, story, null, null));
    }

    /**
     * Track a login action was completed successfully.
     */
    public void trackLogin() {
        String eventName = "BoltLogin";

        sendEvent(eventName, screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * Track a login action was completed with failure.
     * @param error Auth error.
     */
    public void trackLoginFailed(AuthError error) {
        String eventName = "BoltLoginFailed";

        String param = "pugpigError";

        String errorName = null;
        // Only the codes listed here are named. Any other code leaves errorName null, which is
        // passed on as the pugpigError value.
        switch (error.code()) {
            case -4: {
                errorName = "KGAuthErrorSubscriptionExpired";
                break;
            }
            case -9: {
                errorName = "KGAuthErrorNoInternetConnection";
                break;
            }
            case -1: {
                errorName = "KGAuthErrorUnknown";
                break;
            }
            case -2: {
                errorName = "KGAuthErrorNetworkFailure";
                break;
            }
            case -7: {
                errorName = "KGAuthErrorSignIn";
                break;
            }
            default: {
                break;
            }
        }

        Map<String, String> params = eventDimensions(null, null, null, AnalyticsParamsMap.of(param, errorName));

        sendEvent(eventName, screenCategory(), params);

    }

    /**
     * Track a login prompt was dismissed.
     */
    public void trackLoginDismissed() {
        String eventName = "BoltLoginDismissed";

        sendEvent(eventName, screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * Track a log out was completed.
     */
    public void trackLogout() {
        String eventName = "BoltLogout";

        sendEvent(eventName, screenCategory(), eventDimensions(null, null, null, null));
    }

    /**
     * Track a scrubber opened event.
     * @param feedId an ID of edition
     */
    public void trackScrubberOpen(String feedId) {
        String eventName = "BoltScrubberOpen";

        String category = "Scrubber";

        sendEvent(eventName, category, eventDimensions(feedId, null, null, null));
    }

    /**
     * Track a scrubber closed event.
     * @param feedId an ID of edition
     */
    public void trackScrubberClose(String feedId) {
        String eventName = "BoltScrubberClose";

        String category = "Scrubber";

        sendEvent(eventName, category, eventDimensions(feedId, null, null, null));
    }

    /**
     * Track a scrubber item selected event.
     * @param story a Story object corresponding to a page number
     * @param pageNumber the index of the page.
     */
    public void trackScrubberItemSelected(Story story, int pageNumber) {
        String eventName = "BoltScrubberItemSelected";

        String category = "Scrubber";

        String param = "pugpigPageNumber";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, String.valueOf(pageNumber));

        // The page number is passed as the timeline index, so pugpigPageNumber is first set to
        // pageNumber and then overwritten with pageNumber + 1 because a story is present. For
        // example, 4 is reported as 5. With a null story, the raw value stays.
        sendEvent(eventName, category, param, eventDimensions(null, story, pageNumber, dimensions));
    }

    /**
     * Track a scrubber section selected event.
     * @param sectionName section name.
     * @param feedId ID of edition.
     */
    public void trackScrubberSectionSelected(String sectionName, String feedId) {
        String eventName = "BoltScrubberSectionSelected";

        String category = "Scrubber";

        String param = "pugpigSection";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, sectionName);

        sendEvent(eventName, category, param, eventDimensions(feedId, null, null, dimensions));
    }

    /**
     * Track an action was tapped during onboarding.
     * @param screenName onboarding screen name.
     */
    public void trackOnboardingActionTapped(String screenName) {
        String eventName = "BoltOnboardingActionTapped";

        String category = screenCategory();

        String param = "pugpigScreenName";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, screenName);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track onboarding was completed.
     * @param screenName onboarding screen name.
     */
    public void trackOnboardingCompleted(String screenName) {
        String eventName = "BoltOnboardingCompleted";

        String category = screenCategory();

        String param = "pugpigScreenName";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, screenName);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track onboarding was skipped.
     * @param screenName onboarding screen name.
     */
    public void trackOnboardingSkipped(String screenName) {
        String eventName = "BoltOnboardingSkipped";

        String category = screenCategory();

        String param = "pugpigScreenName";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, screenName);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track a splash screen was displayed.
     */
    public void trackSplashScreenDisplayed() {
        String eventName = "BoltSplashScreenDisplayed";

        String category = "App";

        sendEvent(eventName, category, eventDimensions(null, null, null, null));
    }

    /**
     * Track items in StorefrontGrid were filtered.
     * @param filterName filter name.
     * @param tabGroup tab name
     * @param filterGroup facet name
     */
    public void trackStorefrontFilterTapped(String filterName, String tabGroup, String filterGroup) {
        String eventName = "BoltStorefrontFilterTapped";

        String param = "pugpigFilter";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, filterName);
        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, null, dimensions, tabGroup, filterGroup));
    }

    /**
     * Track a tab is selected from the TabBar.
     * @param tabKey tab header name.
     */
    public void trackTabBarTapped(String tabKey) {
        String eventName = "BoltTabTapped";

        String param = "pugpigTabKey";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, tabKey);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track a timeline is selected from a Picker.
     * @param params timelinePicker timeline name
     * @param fromFeedID the ID of the selected edition switcher option at the time it was displayed
     * @param toSetGroup the timeline category group
     * @param toSetID the ID of the target collection set after user selection
     * @param tabGroup tab name
     * @param filterGroup facet name
     */
    public void trackTimelinePickerTapped(String params, String fromFeedID, String toSetGroup, String toSetID, String tabGroup, String filterGroup) {
        String eventName = "BoltTimelinePickerTapped";

        String param = "pugpigTimelineName";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, params);
        // The set chosen before the change goes in as the feed id, so the edition fields describe
        // the source. The second call then resolves the target id, and its values overwrite the
        // source edition fields.
        dimensions.putAll( eventDimensions(null, fromFeedID, null, null, null, tabGroup, filterGroup));
        // The category is the target set group, not the current screen.
        sendEvent(eventName, toSetGroup, param,
                eventDimensions(null, toSetID, null, null, dimensions, tabGroup, filterGroup));
    }

    /**
     * Track a settings item is selected.
     * @param itemSelected settings item selected
     * @param vcName view controller name
     */
    public void trackSettingsItemSelected(String itemSelected, String vcName) {
        String eventName = "BoltSettingsSelected";

        String param = "pugpigItemSelected";

        Map<String, String> params = AnalyticsParamsMap.of(param, itemSelected, "pugpigPageName", vcName);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, params));
    }

    /**
     * Track an audio track has been played.
     * @param track the audio item.
     * @param position track elapsed position in ms.
     * @param duration expected duration if audio had played unabated in ms.
     */
    public void trackAudioPlay(MediaItem track, long position, long duration) {
        String eventName = "BoltAudioPlay";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        sendEvent(eventName, category, param, mediaDimensions(track, position, duration));
    }

    /**
     * Track an audio track has started.
     * @param track the audio item.
     * @param position track elapsed position in ms.
     * @param duration expected duration if audio had played unabated in ms.
     */
    public void trackAudioStartedPlaying(MediaItem track, long position, long duration) {
        String eventName = "BoltAudioStartedPlaying";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        sendEvent(eventName, category, param, mediaDimensions(track, position, duration));
    }

    /**
     * Track an audio track has been paused.
     * @param track the audio item.
     * @param position track elapsed position in ms.
     * @param duration expected duration if audio had played unabated in ms.
     */
    public void trackAudioPause(MediaItem track, long position, long duration) {
        String eventName = "BoltAudioPause";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        sendEvent(eventName, category, param, mediaDimensions(track, position, duration));
    }

    /**
     * Track an audio item was skipped forward to next audio item in the queue.
     * @param track the audio item.
     * @param position track elapsed position in ms.
     * @param duration expected duration if audio had played unabated in ms.
     */
    public void trackAudioSkipForward(MediaItem track, long position, long duration) {
        String eventName = "BoltAudioSkipForward";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        sendEvent(eventName, category, param, mediaDimensions(track, position, duration));
    }

    /**
     * Track an audio item was skipped backward.
     * @param track the audio item.
     * @param position track elapsed position in ms.
     * @param duration expected duration if audio had played unabated in ms.
     */
    public void trackAudioSkipBack(MediaItem track, long position, long duration) {
        String eventName = "BoltAudioSkipBack";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        sendEvent(eventName, category, param, mediaDimensions(track, position, duration));
    }

    /**
     * Track an audio item was seeked forward by 15s.
     * @param track the audio item.
     * @param position track elapsed position in ms.
     */
    public void trackAudioSeekForward15(MediaItem track, long position) {
        String eventName = "BoltAudioSeekForward15";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        // A duration of 0 still adds pugpigAudioTotalSeconds. The media item's own duration is
        // used when it has one; otherwise 0 ms rounds to 0.
        sendEvent(eventName, category, param, mediaDimensions(track, position, 0L));
    }

    /**
     * Track an audio item was seeked back by 15s.
     * @param track the audio item.
     * @param position track elapsed position in ms.
     */
    public void trackAudioSeekBack15(MediaItem track, long position) {
        String eventName = "BoltAudioSeekBack15";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        sendEvent(eventName, category, param, mediaDimensions(track, position, 0L));
    }

    /**
     * Track the audio queue was cleared and audio player mini-player is dismissed.
     */
    public void trackAudioClear() {
        String eventName = "BoltAudioClear";

        String category = "AudioPlayer";

        sendEvent(eventName, category, eventDimensions(null, null, null, null));
    }

    /**
     * Track Audio Offline Toggle (BoltAudioOfflineToggle)
     */
    public void trackAudioOfflineToggle(boolean enabled) {
        String eventName = "BoltAudioOfflineToggle";

        String category = "AudioPlayer";

        String param = "pugpigToggleState";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, stringFromBoolean(enabled));

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track an audio track has completed.
     * @param audioItem the item that completed.
     * @param defaultDuration duration in ms, reported as both elapsed position and total duration.
     */
    public void trackAudioTrackComplete(MediaItem audioItem, long defaultDuration) {
        String eventName = "BoltAudioTrackComplete";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        // The same value is used as both elapsed and total, so a completed track reports elapsed
        // equal to total.
        sendEvent(eventName, category, param, mediaDimensions(audioItem, defaultDuration, defaultDuration));
    }

    /**
     * Track an audio player has appeared onscreen.
     * @param activity active activity
     */
    public void trackAudioPlayerAppear(Activity activity) {
        // Goes through setScreen, so showing the player again while already on /AudioPlayer sends
        // nothing.
        setScreen(activity, "/AudioPlayer", eventDimensions(null, null, null, null));
    }

    /**
     * Track the Add to Queue was tapped.
     * @param track the audio item.
     */
    public void trackAudioAddToQueue(MediaItem track) {
        String eventName = "BoltAudioAddToQueue";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";
        Map<String, String> dimensions = mediaDimensions(track);
        sendEvent(eventName, category, param, dimensions);
    }

    /**
     * Track the Go to Queue (switch to list view) button was tapped.
     * @param track the audio item.
     */
    public void trackAudioGoToQueue(MediaItem track) {
        String eventName = "BoltAudioGoToQueue";

        String category = "AudioPlayer";

        String param = "pugpigTrackName";

        Map<String, String> dimensions = mediaDimensions(track);

        sendEvent(eventName, category, param, dimensions);
    }

    /**
     * Track the audio speed was changed or reset by the listener.
     * @param newSpeed the new audio playback speed.
     * @param track currently playing audio.
     */
    public void trackAudioSpeedChanged(float newSpeed, MediaItem track) {
        String eventName = "BoltAudioSpeedChanged";

        String category = "AudioPlayer";

        String param = "pugpigAudioSpeed";

        // Without a track, only the common dimensions are sent, plus the speed.
        Map<String, String> dimensions = track == null ? eventDimensions(null, null, null, null) : mediaDimensions(track);
        dimensions.put(param, Float.toString(newSpeed));

        sendEvent(eventName, category, param, dimensions);
    }

    /**
     * Track a audio player was dismissed.
     */
    public void trackAudioDismiss(String method) {
        String eventName = "BoltAudioDismiss";

        String category = "AudioPlayer";

        String param = "pugpigDismissMethod";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, method);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track user refreshed a timeline.
     * @param reference Feed Reference object.
     * @param tabGroup tab name
     * @param filterGroup facet name
     */
    public void trackTimelinePullToRefresh(FeedReference reference, String tabGroup, String filterGroup) {
        String eventName = "BoltTimelinePullToRefresh";

        sendEvent(eventName, screenCategory(), eventDimensions(reference, null, null, null, null, tabGroup, filterGroup));
    }

    /**
     * Track toolbar icon tapped.
     * @param URL of the item selected.
     */
    public void trackToolbarIconTapped(String URL) {
        String eventName = "BoltToolbarIconTapped";

        String param = "pugpigURL";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, URL);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));

    }

    /**
     * Track if a user has changed notification settings.
     * @param status New status.
     */
    public void trackNotificationStatusChange(String status) {
        String eventName = "BoltNotificationStatusChange";

        String category = "PushNotification";

        String param = "pugpigNotificationStatus";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, status);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));

    }

    /**
     * Track opened notification.
     * @param campaign Campaign ID (if any).
     */
    public void trackNotificationOpen(String campaign) {
        String eventName = "BoltNotificationOpen";

        String category = "PushNotification";

        String param = "pugpigCampaign";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, campaign);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));

    }

    /**
     * Track app launch with URL.
     * @param URL of the item selected.
     */
    public void trackLaunchedWithURL(String URL) {
        String eventName = "BoltLaunchedWithURL";

        String category = "App";

        String param = "pugpigURL";

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, URL);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));

    }

    public void trackTimelineSetChosen(String collectionSet) {
        String eventName = "BoltTimelineSetChosen";

        Map<String, String> dimensions = eventDimensions(null, null, null, null);
        // Written after eventDimensions has set pugpigCollectionSet, so the chosen set replaces
        // the first timeline set.
        dimensions.put("pugpigCollectionSet", collectionSet);

        sendEvent(eventName, screenCategory(), dimensions);
    }

    /**
     * Track successful voucher redemption.
     * @param voucher Voucher code redeemed
     */
    public void trackVoucherRedemptionSuccess(String voucher) {
        String eventName = "BoltVoucherRedemptionSuccess";

        String param = "pugpigVoucherCode";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, voucher);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track failed voucher redemption.
     * @param voucher Voucher code redeemed
     */
    public void trackVoucherRedemptionFail(String voucher) {
        String eventName = "BoltVoucherRedemptionFail";

        String param = "pugpigVoucherCode";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, voucher);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track text resize in web view.
     * @param textSize new text size
     */
    public void trackTextResize(double textSize) {
        String eventName = "BoltTextResize";

        String param = "pugpigTextSize";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, Double.toString(textSize));

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track dark mode switching if available in web view.
     */
    public void trackDarkModeToggle() {
        String eventName = "BoltDarkModeToggle";

        String param = "pugpigAppearance";
        // No appearance value is passed in. pugpigAppearance comes from the current night-mode
        // setting that eventDimensions adds.
        Map<String, String> params = eventDimensions(null, null, null, null);

        sendEvent(eventName, screenCategory(), param, params);
    }

    /**
     * Track spread display mode changed if available in web view.
     */
    public void trackSpreadModeToggle(String mode) {
        String eventName = "BoltSpreadModeToggle";

        String param = "pugpigSpreadMode";
        Map<String, String> params = AnalyticsParamsMap.of(param, mode);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, params));
    }

    /**
     * Track a first app open.
     */
    public void trackAppFirstOpen() {
        String eventName = "BoltAppFirstOpen";

        String category = "App";

        sendEvent(eventName, category, eventDimensions(null, null, null, null));
    }

    /**
     * Track app version updated.
     */
    public void trackAppUpdated() {
        String eventName = "BoltAppUpdated";

        String category = "App";

        sendEvent(eventName, category, eventDimensions(null, null, null, null));
    }

    /**
     * Track subscription renew started.
     */
    public void trackRenewStarted() {
        String eventName = "BoltRenewStarted";
        String category = "Internal";

        sendEvent(eventName, category, eventDimensions(null, null, null, null));
    }

    /**
     * Track subscription renew completed.
     */
    public void trackRenewCompleted() {
        String eventName = "BoltRenewCompleted";
        String category = "Internal";

        sendEvent(eventName, category, eventDimensions(null, null, null, null));
    }

    /**
     * Track subscription renew failed.
     */
    public void trackRenewFailed(String errorName, String errorDescription) {
        String eventName = "BoltRenewFailed";

        String category = "Internal";

        String param = "pugpigError";

        // For example, "Net" and "timeout" produce "NetError: timeout".
        String errorMessage = String.format("%sError: %s", errorName, errorDescription);

        Map<String, String> dimensions = AnalyticsParamsMap.of(param, errorMessage);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    public void trackTooltipDisplayed(String tooltipId) {
        String eventName = "BoltTooltipDisplayed";
        String param = "pugpigTooltipID";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, tooltipId,
                "pugpigTooltipTitle",
                StringUtils.getNamedLocalisableString(String.format("%s%s%s", "tooltip_", tooltipId, "_title")),
                "pugpigScreenName", currentScreen);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    public void trackTooltipDismissed(String tooltipId, boolean tapToDismiss) {
        String eventName = "BoltTooltipDismissed";
        String param = "pugpigTooltipID";
        Map<String, String> dimensions = AnalyticsParamsMap.of(param, tooltipId,
                "pugpigTooltipTitle",
                StringUtils.getNamedLocalisableString(String.format("%s%s%s", "tooltip_", tooltipId, "_title")),
                "pugpigDismissMethod", tapToDismiss ? "tap_to_dismiss" : "tap_outside",
                "pugpigScreenName", currentScreen);

        sendEvent(eventName, screenCategory(), param, eventDimensions(null, null, null, dimensions));
    }

    public void trackToastDisplayed(String toastType) {
        String eventName = "BoltToastDisplayed";
        String category = "App";
        String param = "pugpigToastType";
        Map<String, String> dimensions = AnalyticsParamsMap.of("pugpigToastType", toastType,
                "pugpigScreenName", currentScreen);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    public void trackToastDismissed(String toastType, boolean tapToDismiss) {
        String eventName = "BoltToastDismissed";
        String category = "App";
        String param = "pugpigToastType";
        Map<String, String> dimensions = AnalyticsParamsMap.of("pugpigToastType", toastType,
                "pugpigDismissMethod", tapToDismiss ? "tap_to_dismiss" : "auto",
                "pugpigScreenName", currentScreen);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    public void trackToastInteracted(String toastType) {
        String eventName = "BoltToastInteracted";
        String category = "App";
        String param = "pugpigToastType";
        Map<String, String> dimensions = AnalyticsParamsMap.of("pugpigToastType", toastType,
                "pugpigScreenName", currentScreen);

        sendEvent(eventName, category, param, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Track BoltDiagnosticCacheEmpty.
     * @param totalSize the size of file cache.
     * @param fileCount the number of files.
     * @param folderCount the number of folders.
     */
    public void trackDiagnoticCacheEmpty(long totalSize, int fileCount, int folderCount) {
        String eventName = "BoltDiagnosticCacheEmpty";

        String category = "Internal";

        Map<String, String> dimensions = AnalyticsParamsMap.of(
                "pugpigCacheSize", String.valueOf(totalSize),
                "pugpigCacheFileCount", String.valueOf(fileCount),
                "pugpigCacheDirCount", String.valueOf(folderCount)
        );

        sendEvent(eventName, category, eventDimensions(null, null, null, dimensions));
    }

    /**
     * Collapses screen names into categories. Any name containing /ArticleView maps to
     * /ArticleView; the other cases are prefix checks, and the first match wins. For example,
     * "/Onboarding/2" gives "/Onboarding", and other names pass through unchanged.
     */
    public String screenCategory() {
        return currentScreen == null ? "" :
               currentScreen.contains("/ArticleView") ? "/ArticleView" :
               currentScreen.startsWith("/Onboarding") ? "/Onboarding" :
               currentScreen.startsWith("/Account/AppStorePurchases") ? "/Account/AppStorePurchases" :
               currentScreen.startsWith("/Account/Subscribe") ?  "/Account/Subscribe" :
               currentScreen;
    }

    /**
     * Keeps only keys whose values are non-empty when read as strings, so empty strings and
     * missing values are dropped. Nested values are kept in their string form. A null object gives
     * an empty map.
     */
    static Map<String, String> dimensionsFromJSONObject(JSONObject json) {
        Map<String, String> result = new HashMap<>();

        if (json == null) {
            return result;
        }

        Iterator<String> iterator = json.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = json.optString(key);
            if (!TextUtils.isEmpty(value)) {
                result.put(key, value);
            }
        }
        return result;
    }

    private Map<String, String> mediaDimensions(MediaItem media) {
        return mediaDimensions(media, null, null);
    }

    /**
     * A null elapsed or null duration leaves out that dimension completely. The media item's own
     * duration is used first; -1 means it has none, and the argument in milliseconds is rounded to
     * seconds, so 90500 becomes 91. Any other negative value is sent as "NaN".
     */
    private Map<String, String> mediaDimensions(MediaItem media, Long elapsed, Long duration) {

        Story story = MediaItemExtKt.getStory(media);

        // Copied into a new map, so callers can add entries without touching the map
        // eventDimensions built.
        Map<String, String> dimensions = new HashMap<>(eventDimensions(
                null,
                story,
                story != null ? story.indexInTimeline : null,
                null
        ));

        if (duration != null) {
            long roundedDuration = MediaItemExtKt.getDuration(media);

            if (roundedDuration == -1) {
                roundedDuration = Math.round(duration / 1000.0);
            }

            dimensions.put(
                    "pugpigAudioTotalSeconds",
                    roundedDuration >= 0 ? String.valueOf(roundedDuration) : "NaN"
            );
        }


        if (elapsed != null) {
            // An unset elapsed time is reported as 0; otherwise it is rounded from milliseconds to
            // the nearest second.
            long roundedElapsed = !TimeUtils.isUnset(elapsed) ? (Math.round(elapsed / 1000.0)) : 0;
            dimensions.put("pugpigAudioElapsedSeconds", String.valueOf(roundedElapsed));
        }

        dimensions.put("pugpigTrackName", MediaItemExtKt.getTitle(media));

        String audioSource = MediaItemExtKt.getAudioSource(media);
        if (audioSource != null) {
            dimensions.put("pugpigAudioSource", audioSource);
        }
        String audioType = MediaItemExtKt.getAudioType(media);
        if (audioType != null) {
            dimensions.put("pugpigAudioType", audioType);
        }

        return dimensions;
    }

    private Map<String, String> eventDimensions(String feedId, Story story, Integer indexInTimeline, Map<String, String> params) {
        return this.eventDimensions(null, feedId, story, indexInTimeline, params, null, null);
    }

    /**
     * The order sets precedence. The user dimensions go in first, then the params, then the fixed
     * device and auth fields, which override any param with the same key. The story fields come
     * last, so they override both.
     */
    private Map<String, String> eventDimensions(FeedReference reference, String feedId, Story story, Integer indexInTimeline, Map<String, String> params, String tabGroup, String filterGroup) {

        Map<String, String> dimensions = new HashMap<>(userAnalyticsDimensions);

        if (params != null) {
            dimensions.putAll(params);
        }

        // Only the first timeline set is reported, or "Default" when there are none.
        String collectionSet = App.getTimelineSets().stream().findFirst().orElse("Default");
        dimensions.put("pugpigCollectionSet", collectionSet);
        dimensions.put("pugpigOrientation", App.getDevice().getOrientationState().toString());
        dimensions.put("pugpigAppearance", stringFromNightMode(App.userDarkmodeSetting()));
        dimensions.put("pugpigConnectivity", App.getDevice().getConnectivityState().toString());
        dimensions.put("pugpigSubscriberStatus", App.getAuth().subscriberStatus().name());

        // Only the exact string "true" counts as having purchases; a missing key counts as false.
        String hasIssuePurchasesStringValue = App.getAuth().userInfo().get("http://schema.pugpig.com/googleplay_has_single_purchases");
        boolean hasSinglePurchases = "true".equals(hasIssuePurchasesStringValue);
        dimensions.put("pugpigHasSingleIssuePurchases", stringFromBoolean(hasSinglePurchases));

        dimensions.put("pugpigNotificationsAllowedStatus", App.getActiveNotificationState());

        // The feed id is resolved in this order: the explicit id, then the story's, then the
        // reference's. A reference is only looked up when none was given, and that lookup is
        // synchronous on the calling thread.
        if (feedId == null && story != null) {
            feedId = story.getFeedId();
        }

        if (feedId == null && reference != null) {
            feedId = reference.identifier;
        }

        if (reference == null && feedId != null) {
            reference = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
        }

        if (reference != null) {
            dimensions.put("pugpigEditionName", reference.title);
            dimensions.put("pugpigEditionCost", reference.cost);
            // With a reference present, the reported edition id is the resolved feed id, which may
            // be null.
            dimensions.put("pugpigEditionID", feedId);
            dimensions.put("pugpigCollectionType", reference.collectionType);
        } else if (!TextUtils.isEmpty(feedId)) {
            dimensions.put("pugpigEditionID", feedId);
        }

        if (!TextUtils.isEmpty(tabGroup)) {
            dimensions.put("pugpigTabGroup", tabGroup);
        }

        if (!TextUtils.isEmpty(filterGroup)) {
            dimensions.put("pugpigFilterGroup", filterGroup);
        }

        if (story != null) {
            dimensions.put("pugpigPageType", story.getType());

            Integer i = indexInTimeline == null ? story.indexInTimeline : indexInTimeline;
            if(i != null) {
                // The index is zero-based, so a stored 0 is reported as page 1.
                dimensions.put("pugpigPageNumber", String.valueOf(i + 1));
            }

            dimensions.put("pugpigPageName", safeString(story.getTitle()));
            dimensions.put("pugpigSection", safeString(story.getSection()));
            dimensions.put("pugpigAuthor", safeString(story.getAuthor()));
            dimensions.put("pugpigID", safeString(story.getId()));
            dimensions.put("pugpigURL", safeString(story.getAbsoluteUrl()));

            Analytics.Cost cost;

            // The cost is decided in this order: protected stories are Paid; otherwise a reference
            // whose cost is "sample", ignoring case, gives Sample; anything else is Free.
            if(story.isProtected()) {
                cost = Analytics.Cost.Paid;
            } else if (reference != null && reference.cost.equalsIgnoreCase("sample")) {
                cost = Analytics.Cost.Sample;
            } else {
                cost = Analytics.Cost.Free;
            }

            dimensions.put("pugpigStoryCost", cost.name());

            // Add custom analytics
            for(Category category: story.getCategories()) {
                // A story category under the custom_analytics prefix overrides a user dimension
                // with the same scheme key.
                if(category.scheme.startsWith("http://schema.pugpig.com/custom_analytics/")) {
                    dimensions.put(category.scheme, safeString(category.term));
                }
            }
        }

        return dimensions;
    }
    
    /**
     * Always returns a non-null string; null becomes "".
     */
    private static String safeString(Object obj) {
        if(obj instanceof String) {
            return (String)obj;
        } else if(obj != null) {
            return obj.toString();
        } else {
            return "";
        }
    }

    private static String stringFromNightMode(int nightMode) {
        switch (nightMode) {
            case AppCompatDelegate.MODE_NIGHT_YES:
                return "Dark";

            case AppCompatDelegate.MODE_NIGHT_NO:
                return "Light";

            case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                return "System-" + (AppUtils.isAppInDarkmode() ? "Dark" : "Light");

            // Any unrecognised mode is reported as Light.
            default:
                return "Light";
        }
    }

    private static String stringFromBoolean(boolean value) {
        return value ? "YES" : "NO";
    }

    /**
     * Providers are always updated, even when the value has not changed. The preference is only
     * written on a real change, so the stored default is not replaced by an explicit value until
     * the user actually toggles tracking.
     */
    public void setEnabled(boolean enabled) {
        boolean enabledChanged = this.enabled != enabled;
        this.enabled = enabled;

        for (AnalyticsProvider provider : providers) {
            provider.setEnabled(enabled);
        }
        if (enabledChanged) {
            UserDefaults defaults = new UserDefaults();
            defaults.setBool(enabled, ANALYTICS_TRACKING_ENABLED);
            defaults.synchronize();
        }
    }

    public boolean isEnabled() { return enabled; }
}
