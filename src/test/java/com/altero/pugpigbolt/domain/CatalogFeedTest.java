/*
 * Tests the catalog feed against the content server. The first test checks the catalog loaded at
 * start, then edits a temporary copy of the served files to check that a failed refresh keeps the
 * loaded state, that a changed catalog is published, and that a revalidated unchanged one is not.
 * The second test saves feed preferences and adds new feeds, then checks the order of the enabled
 * feeds. Each test puts back the shipped content in a finally block.
 */
package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.DataTests.await;
import static com.altero.pugpigbolt.DataTests.awaitCatalog;
import static org.junit.Assert.*;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.DataTests;
import com.altero.pugpigbolt.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class CatalogFeedTest {
    /**
     * The feed count on success and -1 on failure, so one number shows both outcomes.
     */
    private static int feeds(FeedResult result) {
        return result.fold(List::size, failure -> -1);
    }

    /** The catalog loads at start, a refresh that fails keeps it, a later one loads the change, and an unchanged catalog is revalidated without a new state. */
    @Test
    public void catalogRefreshFailsRetriesAndRevalidates() throws Exception {
        awaitCatalog();
        CatalogFeed catalog = App.getCatalogFeed();
        FeedReference january = catalog.getFeedByFeedIdSynchronously("edition-2024-01");
        assertEquals("January 2024", january.title);
        assertEquals("https://localhost:8443/editions/2024-01/feed.json", january.url.toString());
        assertEquals("https://localhost:8443/media/cover-2024-01.png", january.imageURL.toString());
        assertEquals(3, feeds(catalog.getSynchronousState()));
        List<FeedResult> states = new CopyOnWriteArrayList<>();
        // observeForever delivers the current state at once, so the list starts with one entry. It
        // is a copy-on-write list because the awaits read it while the looper adds to it.
        catalog.getState().observeForever(states::add);

        Path content = DataTests.serveContentCopy();
        try {
            Path timelines = content.resolve("timelines.json");
            String shipped = new String(Files.readAllBytes(timelines), StandardCharsets.UTF_8);
            // With the file gone the refresh request fails, which is the failure case below.
            Files.delete(timelines);
            AtomicBoolean answered = new AtomicBoolean();
            // The idle callback fires when OkHttp has no calls running, which marks the end of the
            // failed request.
            App.okHttpClient.dispatcher().setIdleCallback(() -> answered.set(true));
            catalog.update();
            await("the failed refresh", answered::get);
            // Delivers anything the failure posted, so the size check also sees a state that
            // should not have been sent.
            ShadowLooper.idleMainLooper();
            assertEquals("a failed refresh keeps the loaded catalog", 1, states.size());

            // Removes the first object that starts with {"id": "news", together with its comma, so
            // the catalog goes from 3 feeds to 2.
            String fewer = shipped.replaceFirst("\\{\"id\": \"news\"[^}]*\\},", "");
            Files.write(timelines, fewer.getBytes(StandardCharsets.UTF_8));
            catalog.update(); // a later refresh
            await("the catalog again", () -> states.size() == 2);
            assertEquals(2, feeds(states.get(1)));

            File cached = App.getDownloader().getCache().cacheFileFor(DataTests.content("timelines.json"));
            // The cache file's modification time changes when a 304 revalidates it, which is how
            // the next wait knows the refresh happened.
            long stored = cached.lastModified();
            catalog.update(); // unchanged: the cached copy is revalidated with a 304
            await("the revalidation", () -> cached.lastModified() != stored);
            Files.write(timelines, shipped.getBytes(StandardCharsets.UTF_8));
            catalog.update();
            await("the changed catalog", () -> feeds(states.get(states.size() - 1)) == 3);
            // The states are the initial 3, then 2, then 3 again; none was added for the
            // revalidation.
            assertEquals("no state for the unchanged catalog", 3, states.size());
        } finally {
            App.okHttpClient.dispatcher().setIdleCallback(null);
            DataTests.serveShippedContent();
        }
    }

    @Test
    public void newFirstFeedKeepsTheSavedFeedsEnabledOrDisabled() throws Exception {
        awaitCatalog();
        UserDefaults prefs = new UserDefaults();
        // Preference keys take the group name as a suffix; saved order is news then world, with
        // world disabled ("N").
        prefs.setObject(new ArrayList<>(List.of("news", "world")), App.getContext().getString(R.string.preference_key_feeds_ids) + "news");
        prefs.setObject(new ArrayList<>(List.of("Y", "N")), App.getContext().getString(R.string.preference_key_feeds_enabled) + "news");
        prefs.synchronize();

        Path content = DataTests.serveContentCopy();
        try {
            Path timelines = content.resolve("timelines.json");
            String shipped = new String(Files.readAllBytes(timelines), StandardCharsets.UTF_8);
            // Puts the two new feeds at the front of the list, so the served catalog grows from 3
            // to 5.
            Files.write(timelines, shipped.replace("\"timelines\": [", "\"timelines\": ["
                    + "{\"id\": \"space\", \"title\": \"Space\", \"feed\": \"news/feed.json\", \"timeline_groups\": [\"news\"]},"
                    + "{\"id\": \"world\", \"title\": \"World\", \"feed\": \"news/feed.json\", \"timeline_groups\": [\"news\"]},").getBytes(StandardCharsets.UTF_8));
            App.getCatalogFeed().update();
            await("the catalog with the new feeds", () -> feeds(App.getCatalogFeed().getSynchronousState()) == 5);
            // The new space feed comes first and news keeps its place, while world stays out
            // because it was saved as disabled.
            assertEquals(List.of("space", "news"), FeedReference.orderedFeedIdsFromSettings("news"));
        } finally {
            DataTests.serveShippedContent();
        }
    }
}
