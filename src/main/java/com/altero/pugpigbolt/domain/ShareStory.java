/*
 * Sends stories to the share and calendar services reached through App. Sharing also records an
 * analytics event. Calendar export first waits on an asynchronous feed lookup, so that the story
 * URL can be rewritten by that feed's rewriter.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;

public class ShareStory {
    public void shareItem(Story story) {
        // Defaults the sharing mode that is reported to analytics.
        shareItem(story, "icon_tap");
    }
    public void shareItem(Story story, String sharingMode) {
        if (story.isShareable()) {
            App.getShare().sendShareIntent(story);
            String analyticsPageId = null;
            App.getAnalytics().trackShareOpened(analyticsPageId, story, story.indexInTimeline, sharingMode);
        }
    }

    public void addToCalendar(final Story story) {
        boolean supportCalendar = story.isCalendarEvent();
        if (supportCalendar) {
            App.getCatalogFeed().getFeedByFeedId(story.getFeedId(), (feedReference) -> {
                // If the feed id does not resolve, the calendar request is dropped and the caller
                // gets no callback.
                if (feedReference != null) {
                    App.getShare().sendCalendarIntent(story.getTitle(),
                            story.getLocation(),
                            story.getDescription(),
                            feedReference.urlRewriter.sourceURL(story.getUrl()),
                            story.isAllDay(),
                            story.getStartDate(),
                            story.getEndDate());
                }
            });
        }
    }

}
