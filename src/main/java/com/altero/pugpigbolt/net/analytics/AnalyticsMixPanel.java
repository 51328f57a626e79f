/*
 * Sends app analytics to Mixpanel. The constructor sets Mixpanel's log level and gets the Mixpanel
 * instance. It optionally points that instance at a custom server and identifies the event stream
 * and the people profile with the current distinct id. It also registers for activity lifecycle
 * callbacks so queued events are flushed when an activity is destroyed. sendEvent and setScreen
 * both build their properties through props, which adds version fields, the label as category, the
 * dimensions and the app identifiers. setUserInfo moves the identity to the signed-in user and
 * copies user details onto the people profile, and a "BoltLogout" event resets Mixpanel after it
 * is tracked.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.JSONUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.mixpanel.android.util.MPLog;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AnalyticsMixPanel extends AnalyticsProvider implements Application.ActivityLifecycleCallbacks, AnalyticsUserInfo {

    private final MixpanelAPI mixpanel;

    @SuppressWarnings("ConstantConditions")
    public AnalyticsMixPanel(BoltConfig.MixPanelConfig config) {
        super(config);
        MPLog.setLevel(AppUtils.isDebugMode() ? MPLog.VERBOSE : MPLog.WARN);
        this.mixpanel = MixpanelAPI.getInstance(App.getContext(), config.token, false);
        // A null or empty server leaves Mixpanel on its default endpoint.
        if (!TextUtils.isEmpty(config.server)) {
            this.mixpanel.setServerURL(config.server);
        }
        // Identifying the people profile with the same distinct id lets profile updates from props
        // and setUserInfo land on the current, possibly anonymous, identity.
        this.mixpanel.identify(this.mixpanel.getDistinctId());
        this.mixpanel.getPeople().identify(this.mixpanel.getDistinctId());
        // Registration happens only when the context is an Application; otherwise
        // onActivityDestroyed is never called and nothing flushes on exit.
        if (App.getContext() instanceof Application) {
            ((Application) App.getContext()).registerActivityLifecycleCallbacks(this);
        }
        App.getLog().i("Mixpanel Identity %s" , this.mixpanel.getDistinctId());
    }

    /**
     * These hold the last subscriber and notification status written to the people profile,
     * starting null, so the first non-null value is always written and repeats are skipped.
     */
    private String cachedSubscriberStatus;
    private String cachedNotificationStatus;

    @NonNull
    private JSONObject props(String action, @NonNull Map<String, String> dimensions) {
        JSONObject props = new JSONObject();
        JSONUtils.put(props, "pugpigBoltVersion", "3.18.1");
        JSONUtils.put(props, "pugpigConfigurationVersion", Integer.toString(App.getConfig().version));
        JSONUtils.put(props, "pugpigTimelineVersion", App.getBoltWebVersion());

        // A null or empty action adds no "category" key; setScreen relies on this by passing an
        // empty label.
        if (!TextUtils.isEmpty(action)) {
            JSONUtils.put(props, "category", action);
        }

        for(Map.Entry<String, String> entry : dimensions.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // For example, if "pugpigSubscriberStatus#4" arrives as "active" twice, only the first
            // call writes the profile, and the key never appears in the event properties; a null
            // status falls through to the else branch instead.
            if (value != null && "pugpigSubscriberStatus#4".equals(key)) {
                if (!value.equals(this.cachedSubscriberStatus)) {
                    this.cachedSubscriberStatus = value;
                    this.mixpanel.getPeople().set(Dimension.shortDimensionFor(key), entry.getValue());
                }
            } else if (value != null && "pugpigNotificationsAllowedStatus".equals(key)) {
                if (!value.equals(this.cachedNotificationStatus)) {
                    this.cachedNotificationStatus = value;
                    this.mixpanel.getPeople().set(Dimension.shortDimensionFor(key), entry.getValue());
                }
            } else {
                JSONUtils.put(props, Dimension.shortDimensionFor(key), value);
            }
        }

        BoltConfig.AppIdentifiersConfig appIdentifiersConfig = App.getConfig().appIdentifiers;
        JSONUtils.put(props, "Pugpig App Name", appIdentifiersConfig.app_name);
        JSONUtils.put(props, "Pugpig Account Name", appIdentifiersConfig.account_name);
        JSONUtils.put(props, "Pugpig Account Code", appIdentifiersConfig.account_code);
        JSONUtils.put(props, "Pugpig Account External ID", appIdentifiersConfig.account_external_id);
        JSONUtils.put(props, "Pugpig Publication Name", appIdentifiersConfig.publication_name);
        JSONUtils.put(props, "Pugpig Publication Code", appIdentifiersConfig.publication_code);
        JSONUtils.put(props, "Pugpig Publication External ID", appIdentifiersConfig.publication_external_id);

        return props;
    }

    @Override
    public void sendEvent(String action, String label, String value, @NonNull Map<String, String> dimensions) {
        // The label, not the action, becomes the category; the action is the Mixpanel event name.
        JSONObject props = props(label, dimensions);
        mixpanel.track(action, props);
        // Reset runs after track so the logout event is still recorded under the logged-in
        // identity, and later events start from a fresh one.
        if ("BoltLogout".equals(action)) {
            mixpanel.reset();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (mixpanel != null) {
            // Queued events are flushed before the opt-in state changes, so events recorded under
            // the old setting are sent first.
            mixpanel.flush();
            if (enabled) {
                mixpanel.optInTracking();
            } else {
                mixpanel.optOutTracking();
            }
        }
    }

    @Override
    public void setScreen(Activity activity, String screenPath, @NonNull Map<String, String> dimensions) {
        // This writes into the caller's map, so the map passed in must be mutable; the screen is
        // then sent as an ordinary event named "setScreen".
        dimensions.put("pugpigScreenName", screenPath);
        sendEvent("setScreen", "", null, dimensions);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }

    @Override
    public void onActivityStarted(Activity activity) { }

    @Override
    public void onActivityResumed(Activity activity) { }

    @Override
    public void onActivityPaused(Activity activity) { }

    @Override
    public void onActivityStopped(Activity activity) { }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Flush queued events on exit
        mixpanel.flush();
    }

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> userCategories) {
        // A null or empty user ID leaves identity and profile untouched.
        String userID = UserDimension.userID(userInfo);
        if (TextUtils.isEmpty(userID)) {
            return;
        }

        MixpanelAPI.People people = this.mixpanel.getPeople();

        // Identify is called only when the user ID differs from the current distinct id, so
        // repeated calls for the same user do not re-identify.
        if (!TextUtils.equals(userID, mixpanel.getDistinctId())) {
            this.mixpanel.identify(userID);
            people.set("User ID", userID);
            App.getLog().d("Mixpanel explicit identity: %s", userID);
        }

        for (String key : userInfo.keySet()) {
            if (!key.equals(UserDimension.ID)) {
                people.set(UserDimension.shortDimensionFor(key), UserDimension.stringValue(key, userInfo));
            }
        }

        BoltConfig.AppIdentifiersConfig appIdentifiersConfig = App.getConfig().appIdentifiers;
        people.set("Pugpig App Name", appIdentifiersConfig.app_name);
        people.set("Pugpig Account Name", appIdentifiersConfig.account_name);
        people.set("Pugpig Account Code", appIdentifiersConfig.account_code);
        people.set("Pugpig Account External ID", appIdentifiersConfig.account_external_id);
        people.set("Pugpig Publication Name", appIdentifiersConfig.publication_name);
        people.set("Pugpig Publication Code", appIdentifiersConfig.publication_code);
        people.set("Pugpig Publication External ID", appIdentifiersConfig.publication_external_id);
    }
}
