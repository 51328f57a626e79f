/*
 * Sends the app's analytics events and screen views to Mixpanel as tracked events, and keeps
 * Mixpanel people properties in step with the signed-in user. Each event carries a fixed set of
 * app and configuration properties plus the caller's params, keyed by short dimension names.
 * setUserInfo must run with a non-empty user id before the three subscriber-related params are
 * also written as people properties. The server URL is set again before each call that sends data.
 * Queued events are flushed whenever an activity is destroyed.
 */
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsMixPanel extends AnalyticsProvider implements Application.ActivityLifecycleCallbacks {
    private final MixpanelAPI mixpanel;
    private final String server;

    public AnalyticsMixPanel(BoltConfig.MixPanelConfig config, boolean isAggregate) {
        super(config, isAggregate);

        MPLog.setLevel(AppUtils.isDebugMode() ? 2 : 5);
        // When the configuration has no server, the default Mixpanel API host is used.
        MixpanelAPI mixpanel = this.mixpanel = MixpanelAPI.getInstance(App.getContext(), config.token, true, null, null, false);
        this.server = TextUtils.isEmpty(config.server) ? "https://api.mixpanel.com" : config.server;
        mixpanel.setServerURL(this.server);
        // Both the event identity and the people profile are tied to the current distinct id, so
        // people properties set before login attach to the anonymous id.
        mixpanel.identify(mixpanel.getDistinctId());
        mixpanel.getPeople().identify(mixpanel.getDistinctId());

        // Lifecycle callbacks are registered only when the app context is an Application.
        // Otherwise onActivityDestroyed never fires.
        if (App.getContext() instanceof Application) {
            ((Application) App.getContext()).registerActivityLifecycleCallbacks(this);
        }
        App.getLog().i("Mixpanel Identity %s", this.mixpanel.getDistinctId());
    }

    @Override
    public void sendEvent(String name, String category, String labelKey, Map<String, String> params) {
        mixpanel.setServerURL(server);
        final JSONObject propertiesJSON = props(category, params);
        mixpanel.track(name, propertiesJSON);

        // Reset happens after the logout event is tracked, so that event is still attributed to
        // the user who logged out.
        if ("BoltLogout".equals(name)) {
            mixpanel.reset();
        }
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> params) {
        // The caller's params map is changed in place, so it must be mutable. The screen view is
        // then sent as a "setScreen" event with an empty category, which adds no category
        // property.
        params.put("pugpigScreenName", screenName);
        sendEvent("setScreen", "", null, params);
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mixpanel != null) {
            mixpanel.setServerURL(server);
            // Queued events are flushed before the opt-in state changes.
            mixpanel.flush();
            if (enabled) {
                mixpanel.optInTracking();
            } else {
                mixpanel.optOutTracking();
            }
        }
    }

    private JSONObject props(String category, Map<String, String> params) {
        JSONObject properties = new JSONObject();
        JSONUtils.put(properties, "pugpigBoltVersion", "4.13.4");
        JSONUtils.put(properties, "pugpigConfigurationVersion", Integer.toString(App.getConfig().version));
        JSONUtils.put(properties, "pugpigTimelineVersion", App.getMemoizedBoltTimelineOrStorefrontVersion());

        if (!TextUtils.isEmpty(category)) {
            JSONUtils.put(properties, "category", category);
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (key != null && value != null) {
                // People properties are written only after setUserInfo has succeeded. Before that,
                // the three subscriber keys are sent only as event properties.
                if (canSetUserDimensions)
                {
                    switch (key) {
                        case "pugpigSubscriberStatus":
                            // The cached value stops the same people property from being set on
                            // every event. A changed value is written again.
                            if (!value.equals(cachedSubscriberStatus)) {
                                cachedSubscriberStatus = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
                            }
                            break;
                        case "pugpigNotificationsAllowedStatus":
                            if (!value.equals(cachedNotificationStatus)) {
                                cachedNotificationStatus = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
                            }
                            break;
                        case "pugpigHasSingleIssuePurchases":
                            if (!value.equals(cachedHasSingleIssuePurchases)) {
                                cachedHasSingleIssuePurchases = value;
                                mixpanel.getPeople().set(Analytics.Dimension.shortDimensionFor(key), entry.getValue());
                            }
                            break;
                    }
                }

                // Each param is stored under its short dimension name. A null key or value is
                // skipped.
                JSONUtils.put(properties, Analytics.Dimension.shortDimensionFor(key), value);
            }
        }

        // App and publication identifiers are added after the params on every event.
        BoltConfig.AppIdentifiersConfig appIdentifiers = App.getConfig().appIdentifiers;
        JSONUtils.put(properties, "pugpigAppName", appIdentifiers.app_name);
        JSONUtils.put(properties, "pugpigAccountName", appIdentifiers.account_name);
        JSONUtils.put(properties, "pugpigAccountCode", appIdentifiers.account_code);
        JSONUtils.put(properties, "pugpigAccountExternalID", appIdentifiers.account_external_id);
        JSONUtils.put(properties, "pugpigPublicationName", appIdentifiers.publication_name);
        JSONUtils.put(properties, "pugpigPublicationCode", appIdentifiers.publication_code);
        JSONUtils.put(properties, "pugpigPublicationExternalID", appIdentifiers.publication_external_id);

        return properties;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override
    public void onActivityStarted(Activity activity) {}
    @Override
    public void onActivityResumed(Activity activity) {}
    @Override
    public void onActivityPaused(Activity activity) {}
    @Override
    public void onActivityStopped(Activity activity) {}
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override
    public void onActivityDestroyed(Activity activity) {
        // Flushing on every activity destroy sends queued events before the app may be closed.
        mixpanel.flush();
    }

    /**
     * These caches belong to this instance and are separate from the Firebase provider's caches.
     */
    private String cachedHasSingleIssuePurchases;
    private String cachedNotificationStatus;
    private String cachedSubscriberStatus;
    private boolean canSetUserDimensions = false;

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> userCustomTags) {
        String userID = Analytics.UserDimension.userID(userInfo);
        // A missing or empty user id leaves identity and people properties unchanged.
        // canSetUserDimensions then stays false.
        if (TextUtils.isEmpty(userID)) {
            return;
        }

        BoltConfig.AppIdentifiersConfig appIdentifiers = App.getConfig().appIdentifiers;
        if (isAggregate) {
            // In aggregate mode the id is scoped by publication; for example, publication code
            // "abc" and user "42" give "abc.42".
            userID = appIdentifiers.publication_code + "." + userID;
        }
        canSetUserDimensions = true;
        mixpanel.setServerURL(server);
        final MixpanelAPI.People peopleMP = mixpanel.getPeople();

        // identify is called only when the id changes, which avoids re-identifying on every call.
        if (!TextUtils.equals(userID, mixpanel.getDistinctId())) {
            mixpanel.identify(userID);
            peopleMP.set("User ID", userID);
            App.getLog().d("Mixpanel explicit identity: %s", userID);
        }

        for (String name : userInfo.keySet()) {
            // The user id is skipped here because it was already applied through identify.
            if (!name.equals("http://schema.pugpig.com/user/id")) {
                String value = Analytics.UserDimension.stringValue(name, userInfo);
                peopleMP.set(Analytics.UserDimension.shortDimensionFor(name), value);
            }
        }

        for (String name : userCustomTags.keySet()) {
            String shortTagName = Analytics.shortCustomTagNameFor(name);
            List<String> tags = userCustomTags.get(name);

            // First remove previous set, then add ours.
            peopleMP.unset(shortTagName);
            final JSONArray tagValues = new JSONArray();
            for (String tag : tags) {
                tagValues.put(tag);
            }
            peopleMP.union(shortTagName, tagValues);
        }

        peopleMP.set("Pugpig App Name", appIdentifiers.app_name);
        peopleMP.set("Pugpig Account Name", appIdentifiers.account_name);
        peopleMP.set("Pugpig Account Code", appIdentifiers.account_code);
        peopleMP.set("Pugpig Account External ID", appIdentifiers.account_external_id);
        peopleMP.set("Pugpig Publication Name", appIdentifiers.publication_name);
        peopleMP.set("Pugpig Publication Code", appIdentifiers.publication_code);
        peopleMP.set("Pugpig Publication External ID", appIdentifiers.publication_external_id);
    }
}
