/*
 * Writes each event, screen and user-info call to the app log instead of sending it anywhere, so
 * the analytics stream is visible while debugging. A null category, label or dimension map is
 * printed as a placeholder text.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.List;
import java.util.Map;

/// Analytics provider that writes analytics events to the app log for debugging.
public class AnalyticsLog extends AnalyticsProvider implements AnalyticsUserInfo {
    /**
     * Unlike the other providers, this one calls the two-argument base constructor, passing false.
     */
    public AnalyticsLog(BoltConfig.EmptyConfig config){super(config, false);}

    /// Debug the analytics event with logger.
    @Override
    public void sendEvent(String action, String category, String label, Map<String, String> dimensions)
    {
        // Dimensions are printed with Map.toString, so every key and value appears unescaped in
        // the log.
        App.getLog().i("Analytics event: %s %s %s %s",
                action,
                category != null ? category : "(null)",
                label != null ? label : "(null)",
                dimensions != null ? dimensions.toString() : "(empty)");
    }

    @Override
    public void setEnabled(boolean isOn)
    {
    }

    @Override
    public void setScreen(Activity activity, String screenName, Map<String, String> dimensions) {
        App.getLog().i("Analytics screen: %s %s", screenName, dimensions != null ? dimensions.toString() : "(empty)");
    }

    @Override
    public void setUserInfo(Map<String, String> customAnalytics, Map<String, List<String>> customTags) {
        // Both maps must be non-null here, because toString on a null map throws
        // NullPointerException.
        App.getLog().i("Analytics custom analytics:%s, custom tags:%s", customAnalytics.toString(), customTags.toString());
    }
}
