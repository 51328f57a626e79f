/*
 * Common base for analytics modules: it records whether the provider is aggregate and gives
 * setUserInfo an empty default.
 */
package com.altero.pugpigbolt.net.analytics;

import com.altero.pugpigbolt.domain.BoltConfig;

import java.util.List;
import java.util.Map;

/**
 * Base of every analytics module. Aggregate providers get reduced user info and unfiltered events
 * from the dispatcher.
 */
public abstract class AnalyticsProvider implements Analytics {
    public final boolean isAggregate;

    /**
     * The config is not stored by this class.
     */
    protected AnalyticsProvider(BoltConfig.ThirdPartyAnalyticsConfig config, boolean isAggregate) {
        this.isAggregate = isAggregate;
    }

    @Override
    public void setUserInfo(Map<String, String> userInfo, Map<String, List<String>> customTags) {
    }
}
