/*
 * Optional analytics interface given the current scroll offset and the full content size, from
 * which scroll depth follows.
 */
package com.altero.pugpigbolt.net.analytics;

import android.app.Activity;
import android.graphics.Point;
import android.util.Size;

/**
 * Receives the scroll position of content for scroll-depth tracking.
 */
public interface AnalyticsScrollDepthTracking {
    void didScroll(Activity activity, Point contentOffset, Size contentSize);
}
