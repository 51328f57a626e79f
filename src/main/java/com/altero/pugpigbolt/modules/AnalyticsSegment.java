package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.analytics.Analytics.UserDimension;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;
import com.segment.analytics.Traits;

import java.util.List;
import java.util.Map;

/**
 * Segment-backed provider; the constructor installs the process-wide Segment singleton, which can
 * only be set once, so a second instance in the same process would fail at setup.
 */
public class AnalyticsSegment extends AnalyticsProvider {
    public AnalyticsSegment(BoltConfig.SegmentConfig c, boolean enabled) {
        super(c, enabled);

        // Set up global Analytics singleton with a log level and app lifecycle support
        Analytics.setSingletonInstance(new Analytics.Builder(App.getContext(), c.apiKey)
                .logLevel(AppUtils.isDebugMode() ? Analytics.LogLevel.VERBOSE : Analytics.LogLevel.INFO)
                .trackApplicationLifecycleEvents()
                .build()
        );
    }

    @Override
    public void sendEvent(String eventName, String category, String action, Map<String, String> params) {
        // track() is the approach for user-triggered events
        Properties properties = new Properties();
        // Params are copied as-is into Segment properties; category and action are not sent to
        // Segment at all.
        properties.putAll(params);
        Analytics.with(App.getContext()).track(eventName, properties);
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> params) {
        // screen() is the approach for screen views
        Properties properties = new Properties();
        properties.putAll(params);
        // Screen views go through Segment's screen() rather than track(), and the activity
        // argument is not used.
        Analytics.with(App.getContext()).screen(screenName, properties);
    }

    /**
     * Opting out is Segment's own switch, so disabling here stops all later track, screen and
     * identify calls.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Perform action to enable/disable tracking
        Analytics.with(App.getContext()).optOut(!enabled);
    }

    @Override
    public void setUserInfo( Map<String, String> dimensions, Map<String, List<String>> customTags) {

        // We must have an user ID in order to identify a user
        String userID = UserDimension.stringValue(UserDimension.ID, dimensions);
        // Without a user ID nothing is sent, so name and email alone never identify anyone.
        if (TextUtils.isEmpty(userID)) return;

        // Set the user ID and any known traits to identify the user
        Traits traits = new Traits();
        // Empty or missing name and email are left out rather than sent as blank traits.
        String name = UserDimension.stringValue(UserDimension.name, dimensions);
        if (!TextUtils.isEmpty(name)) {
            traits.putName(name);
        }
        String email = UserDimension.stringValue(UserDimension.email, dimensions);
        if (!TextUtils.isEmpty(email)) {
            traits.putEmail(email);
        }
        // Options are passed as null, so Segment's defaults apply.
        Analytics.with(App.getContext()).identify(userID, traits, null);
    }
}
