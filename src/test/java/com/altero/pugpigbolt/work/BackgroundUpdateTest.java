/*
 * Tests of background content updates scheduled with WorkManager: one forced update and the
 * periodic schedule. The forced test edits a temporary copy of the content set, found through the
 * "stubs.content" system property; the After method clears that property so later tests see the
 * original set again. Progress is observed through work infos by tag, and results through the
 * downloader's cache.
 */
package com.altero.pugpigbolt.work;

import static com.altero.pugpigbolt.DataTests.await;
import static org.junit.Assert.*;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.domain.FeedReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import okhttp3.HttpUrl;

@RunWith(AppTestRunner.class)
public class BackgroundUpdateTest {
    private static boolean cached(String path) {
        // True when the path under the site is held in the downloader's cache.
        return App.getDownloader().getCache().isInCache(HttpUrl.get("https://localhost:8443/" + path));
    }

    /** Points the content stand-in at a copy of its content set, which the test changes. */
    private static Path servedContentCopy() throws Exception {
        // The copy's root does not exist yet. Files.walk yields each directory before its
        // contents, starting with the source itself, so directories are created before the files
        // copied into them.
        Path source = Paths.get("stubs/content"), copy = Files.createTempDirectory("content").resolve("content");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, copy.resolve(source.relativize(file).toString()));
            }
        }
        // The property is set only after the copy is complete.
        System.setProperty("stubs.content", copy.toString());
        return copy;
    }

    @After
    public void serveTheContentSetAgain() {
        System.clearProperty("stubs.content");
    }

    @Test
    public void forcedUpdateFetchesTheChangedFeedAndWhatItCanOfTheViewedEditionThenReports() throws Exception {
        Path content = servedContentCopy();
        Path feed = content.resolve("news/feed.json");
        // Adds a new first story by text replacement, so this relies on the feed containing
        // exactly "\"stories\": [". The story prefetches its own page.
        Files.write(feed, new String(Files.readAllBytes(feed), StandardCharsets.UTF_8).replace("\"stories\": [",
                "\"stories\": [{\"id\": \"news-5\", \"type\": \"article\", \"title\": \"Late news\", \"url\": \"news-5.html\", \"prefetch\": [\"news-5.html\"]},")
                .getBytes(StandardCharsets.UTF_8));
        Files.write(content.resolve("news/news-5.html"), "<p>Late news</p>".getBytes(StandardCharsets.UTF_8));
        Files.delete(content.resolve("editions/2024-01/feature.html"));  // a background fetch that is partly missing still succeeds
        // Marks the edition as viewed, so the update also fetches that edition's content.
        FeedReference.setFeedViewed("edition-2024-01");

        BoltWorker.forceBackgroundUpdate();

        WorkManager workManager = WorkManager.getInstance(App.getContext());
        // Waits until some work under the update tag carries the ReportWorker tag and has
        // succeeded; errors from get() fail the test.
        await("ReportWorker ran", () -> {
            try {
                return workManager.getWorkInfosByTag(BackgroundUpdate.BACKGROUND_UPDATE_TAG).get().stream().anyMatch(work ->
                        work.getTags().contains(BackgroundUpdate.ReportWorker.class.getName()) && work.getState() == WorkInfo.State.SUCCEEDED);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The new story and the viewed edition's remaining files are cached, while the deleted
        // file is not.
        assertTrue(cached("news/news-5.html"));
        assertTrue(cached("editions/2024-01/cover.html"));
        assertTrue(cached("media/page.pdf"));
        assertFalse(cached("editions/2024-01/feature.html"));
    }

    @Test
    public void periodicUpdateWaitsForAnUnmeteredNetwork() throws Exception {
        BoltWorker.startBackgroundUpdate();  // as at every start

        List<WorkInfo> periodic = WorkManager.getInstance(App.getContext())
                .getWorkInfosForUniqueWork(BoltWorker.UNIQUE_BACKGROUND_UPDATE_TAG).get();
        // Only the first unique work entry is checked: enqueued, every six hours, on an unmetered
        // network and with battery not low.
        assertEquals(WorkInfo.State.ENQUEUED, periodic.get(0).getState());
        assertEquals(TimeUnit.HOURS.toMillis(6), periodic.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
        assertEquals(NetworkType.UNMETERED, periodic.get(0).getConstraints().getRequiredNetworkType());
        assertTrue(periodic.get(0).getConstraints().requiresBatteryNotLow());
    }

    @Test
    public void forcedUpdateLeavesThePeriodicScheduleInPlace() throws Exception {
        BoltWorker.startBackgroundUpdate();  // as at every start
        WorkManager workManager = WorkManager.getInstance(App.getContext());
        // Keeps the id of the periodic work, so the same entry can be looked up after forcing.
        UUID periodic = workManager.getWorkInfosForUniqueWork(BoltWorker.UNIQUE_BACKGROUND_UPDATE_TAG).get().get(0).getId();

        BoltWorker.forceBackgroundUpdate();

        // The same periodic entry is still enqueued, so forcing an update runs alongside the
        // schedule instead of replacing it.
        WorkInfo after = workManager.getWorkInfoById(periodic).get();
        assertNotNull("the periodic schedule is kept", after);
        assertEquals(WorkInfo.State.ENQUEUED, after.getState());
    }
}
