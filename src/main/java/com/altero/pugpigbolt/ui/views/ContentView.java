/*
 * Implemented by a story view that its host drives. The host sets the delegate and the content
 * (one URL and story, or a left and right pair for spreads), forwards visibility, auth, app-bar
 * offset and lifecycle events, and asks the view to save or restore its scroll position.
 */
package com.altero.pugpigbolt.ui.views;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;

/**
 * The view that shows one story's content (web or PDF) inside a ContentFragment.
 */
public interface ContentView {
    void setDelegate(ContentViewDelegate delegate);

    void setPaywallType(BoltConfig.Paywall.PaywallType paywallType);

    void setContentUrl(String url, boolean isResourceIntensive);

    void setSpreadContentUrls(String leftUrl, String rightUrl);

    void setStory(Story story);

    void setSpreadStories(Story leftStory, Story rightStory);

    void onAppBarOffsetChanged(int verticalOffset);

    void onVisibilityChanged(boolean visible);

    void onAuthChanged();

    void onResume();

    void onPause();

    void onDestroy();

    void restoreScrollState();

    void persistScrollState();
}
