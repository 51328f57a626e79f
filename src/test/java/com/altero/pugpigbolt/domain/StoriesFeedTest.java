/*
 * Checks three things: how a stories feed is parsed, how URLs are rewritten between the content
 * server and the app's local server, and how saved and read stories are recorded through the
 * bridge. The fetch helper turns the callback-based StoriesFeed.fetch into a blocking call by
 * polling an AtomicReference until the response arrives. The saved-stories test then fetches the
 * saved feed by its id, so that feed is checked as built from the stored story JSON and not from a
 * server feed. Every test waits for the catalog first.
 */
package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.DataTests.await;
import static com.altero.pugpigbolt.DataTests.awaitCatalog;
import static org.junit.Assert.*;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StoriesFeedTest {
    /**
     * The content server's origin; the local origin comes from App.INSTANCE.localBaseUrl.
     */
    private static final String SOURCE = "https://localhost:8443";

    private static StoriesFeed.Response fetch(String feedId) throws InterruptedException {
        // The callback may run on another thread; the AtomicReference publishes the response to
        // the polling test thread.
        AtomicReference<StoriesFeed.Response> response = new AtomicReference<>();
        StoriesFeed.fetch(feedId, response::set);
        await("feed " + feedId, () -> response.get() != null);
        return response.get();
    }

    /** A timeline's stories come from its feed, their links resolved against the feed's URL. */
    @Test
    public void newsFeedGivesItsStories() throws Exception {
        awaitCatalog();
        StoriesFeed.Response feed = fetch("news");
        assertTrue(feed.isSuccessful());
        assertEquals("Latest", feed.getMetadata().getString("title"));
        List<Story> stories = feed.getArticles();
        // The served news feed holds four stories.
        assertEquals(4, stories.size());
        Story comet = stories.get(0);
        assertEquals("news-1", comet.getId());
        assertEquals("Comet seen from the city", comet.getTitle());
        assertEquals("Space", comet.getSection());
        assertEquals("A. Writer", comet.getAuthor());
        assertEquals("news", comet.getFeedId());
        // Relative links in the feed are resolved against the feed's source URL, not against the
        // local server.
        assertEquals(SOURCE + "/news/news-1.html", comet.getAbsoluteUrl());
        assertEquals(SOURCE + "/media/cover-2024-01.png", comet.getThumbnailUrl());
        // The augmented JSON carries the feed's local URL as baseURL, unlike getAbsoluteUrl, which
        // gives the source URL.
        assertEquals(App.INSTANCE.localBaseUrl + "/news/feed.json", comet.jsonAugmentedStory.getString("baseURL"));
        assertTrue(comet.isShareable());
        assertFalse(comet.isProtected());
        // The third story carries a PDF link and the fourth is protected.
        assertEquals(SOURCE + "/media/page.pdf", stories.get(2).getPdfUrl());
        assertTrue(stories.get(3).isProtected());
    }

    /** Pages are served by the app's local server: links go to it and come back to the content server unchanged. */
    @Test
    public void urlRewritingBothWays() throws Exception {
        awaitCatalog();
        URLRewriter app = App.getURLWriter();
        String local = App.INSTANCE.localBaseUrl;
        // Only the origin is swapped; path and query stay, in both directions.
        assertEquals(local + "/news/news-1.html?x=1", app.noxyURL(SOURCE + "/news/news-1.html?x=1"));
        assertEquals(SOURCE + "/news/news-1.html?x=1", app.sourceURL(local + "/news/news-1.html?x=1"));
        // A root-relative path is resolved against the source origin.
        assertEquals(SOURCE + "/t/news", app.sourceURL("/t/news"));
        // A bare origin maps to the bare local base, with no trailing slash added.
        assertEquals(local, app.noxyURL(SOURCE));
        // Links to other hosts are left unchanged.
        assertEquals("https://example.com/a.html", app.noxyURL("https://example.com/a.html"));
        assertEquals(SOURCE + "0/a.html", app.noxyURL(SOURCE + "0/a.html")); // another port is another server
        // Each feed has its own rewriter that resolves relative paths against that feed's folder.
        // For example, "../../media/page.pdf" from editions/2024-01/ resolves to /media/page.pdf.
        URLRewriter feed = App.getCatalogFeed().getFeedByFeedIdSynchronously("edition-2024-01").urlRewriter;
        assertEquals(SOURCE + "/media/page.pdf", feed.sourceURL("../../media/page.pdf"));
        assertEquals(local + "/editions/2024-01/cover.html", feed.noxyURL("cover.html"));
    }

    /** The page saves and unsaves a story, the saved timeline is built from what was stored, read marks are kept. */
    @Test
    public void savedStoriesAndReadMarks() throws Exception {
        awaitCatalog();
        PugpigBridgeService page = new PugpigBridgeService();
        Story story = fetch("news").getArticles().get(1);
        String json = story.jsonAugmentedStory.toString();
        page.setSaved("{\"saved\": true, \"story\": " + json + "}");
        // Saving the same story twice leaves one entry, as the next check shows.
        page.setSaved("{\"saved\": true, \"story\": " + json + "}");
        assertEquals("[\"news-2\"]", new JSONObject(page.savedStories()).getJSONArray("savedStories").toString());
        // The saved feed keeps each story's original feed id, URL and title.
        List<Story> saved = fetch(StoryManager.getSavedFeedId()).getArticles();
        assertEquals(1, saved.size());
        assertEquals("news", saved.get(0).getFeedId());
        assertEquals(SOURCE + "/news/news-2.html", saved.get(0).getAbsoluteUrl());
        assertEquals(story.getTitle(), saved.get(0).getTitle());
        page.setSaved("{\"saved\": false, \"story\": " + json + "}");
        assertEquals("[]", new JSONObject(page.savedStories()).getJSONArray("savedStories").toString());

        assertFalse(StoryManager.hasReadStory(story));
        StoryManager.setStoryRead(story); // as the article screen does after three seconds
        // Marking a story read again is harmless: readStories still lists news-2 once.
        StoryManager.setStoryRead(story);
        // A freshly fetched Story object is used, so the read mark must be found through the
        // story's data and not through the object seen before.
        assertTrue(StoryManager.hasReadStory(fetch("news").getArticles().get(1)));
        assertEquals("[\"news-2\"]", new JSONObject(page.readStories()).getJSONArray("readStories").toString());
    }
}
