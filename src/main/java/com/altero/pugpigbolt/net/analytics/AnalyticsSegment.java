/*
 * Sends app analytics to Segment through the library's process-wide singleton. The constructor
 * installs that singleton with the API key, a log level chosen by debug mode, and automatic
 * lifecycle events. Every other method reaches it through Analytics.with. Events and screens carry
 * the dimensions map as their properties, the opt state is the inverse of enabled, and setUserInfo
 * identifies the user by ID with name and email traits.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.util.List;
import java.util.Map;

public class AnalyticsSegment extends AnalyticsProvider implements AnalyticsUserInfo {

    @SuppressWarnings("ConstantConditions")
    public AnalyticsSegment(BoltConfig.SegmentConfig config) {
        super(config);

        // Segment allows the singleton to be set only once per process, so this constructor must
        // run once and before any Analytics.with call made here.
        com.segment.analytics.Analytics.setSingletonInstance(new com.segment.analytics.Analytics.Builder(App.getContext(), config.apiKey)
                .logLevel(AppUtils.isDebugMode() ? com.segment.analytics.Analytics.LogLevel.VERBOSE : com.segment.analytics.Analytics.LogLevel.INFO)
                .trackApplicationLifecycleEvents()
                .build());
    }

    @Override
    public void sendEvent(String action, String label, String value, @NonNull Map<String, String> dimensions) {
        Properties properties = new Properties();
        // Only the dimensions become properties; the label is not added here.
        properties.putAll(dimensions);
        com.segment.analytics.Analytics.with(App.getContext()).track(action, properties);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Segment's switch is an opt-out flag, so enabled true becomes optOut(false).
        com.segment.analytics.Analytics.with(App.getContext()).optOut(!enabled);
    }

    @Override
    public void setScreen(Activity activity, String screenPath, @NonNull Map<String, String> dimensions) {
        Properties properties = new Properties();
        properties.putAll(dimensions);
        com.segment.analytics.Analytics.with(App.getContext()).screen(screenPath, properties);
    }

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> userCategories) {
        // A null or empty user ID returns without identifying anyone.
        String userID = UserDimension.stringValue(UserDimension.ID, userInfo);
        if (TextUtils.isEmpty(userID)) {
            return;
        }

        Traits traits = new Traits();
        String name = UserDimension.stringValue(UserDimension.name, userInfo);
        // A missing or empty name or email is left out of the traits rather than sent as an empty
        // value.
        if (!TextUtils.isEmpty(name)) {
            traits.putName(name);
        }
        String email = UserDimension.stringValue(UserDimension.email, userInfo);
        if (!TextUtils.isEmpty(email)) {
            traits.putEmail(email);
        }

        com.segment.analytics.Analytics.with(App.getContext()).identify(userID, traits, null);
    }
}
