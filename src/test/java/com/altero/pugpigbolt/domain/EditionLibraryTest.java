/*
 * Drives the edition library end to end, through the storefront bridge and through the library's
 * own API, against content served from localhost:8443. Each test first waits for the catalog. It
 * then downloads, cancels, deletes or garbage-collects editions and checks the outcome in three
 * places: the cache (via cached paths), the bridge's timeline JSON, and the library's set of
 * downloaded identifiers. The download helper listens for edition-update broadcasts filtered by id
 * and returns only after a final update reports downloading false, so callers can rely on the
 * edition's files being in place. The app singleton, its cache and its user defaults are shared by
 * every test.
 */
package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.DataTests.await;
import static com.altero.pugpigbolt.DataTests.awaitCatalog;
import static com.altero.pugpigbolt.DataTests.cached;
import static com.altero.pugpigbolt.DataTests.content;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.Bundle;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.TimeUtils;

import java.time.Duration;
import java.time.Instant;
import java.time.temporal.TemporalAmount;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class EditionLibraryTest {
    /**
     * The tests expect these two editions' files under editions/2024-01 and editions/2024-02 in
     * the cache.
     */
    private static final String JANUARY = "edition-2024-01", FEBRUARY = "edition-2024-02";
    /**
     * The bridge methods take JSON strings, as the page's JavaScript would pass them, so every
     * call goes through edition() below.
     */
    private final PugpigBridgeService storefront = new PugpigBridgeService();

    /**
     * Builds the bridge's argument: edition(JANUARY) gives {"editionId":"edition-2024-01"}. The id
     * is pasted in unescaped, so it must contain no quote.
     */
    private static String edition(String id) {
        return "{\"editionId\":\"" + id + "\"}";
    }

    /** Downloads through the storefront bridge and returns the progress updates it broadcast, the last one final. */
    private List<Bundle> download(String id) throws InterruptedException {
        // Updates are added on the receiver's thread while the test thread polls the list, hence a
        // copy-on-write list.
        List<Bundle> updates = new CopyOnWriteArrayList<>();
        // The receiver is registered before the download starts so the first, still-downloading
        // update is not missed. Updates for other editions fail the id check and are dropped.
        AppBroadcastReceiver receiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.EditionUpdate,
                update -> { if (id.equals(update.getString(EditionLibrary.IdentifierKey))) updates.add(update); });
        storefront.startEditionDownload(edition(id));
        // The wait needs at least two updates, and the last must have downloading false. A single
        // update does not end the wait, even if it is final.
        await(id + " downloaded", () -> updates.size() > 1 && !updates.get(updates.size() - 1).getBoolean(EditionLibrary.DownloadingKey));
        // Unregistered once the final update is in, so the receiver does not outlive this call.
        receiver.unregister();
        return updates;
    }

    /**
     * Parses the bridge's timeline reply. The tests read "progress" (0.0 for nothing, 1.0 for
     * complete) and "state" from it.
     */
    private JSONObject timeline(String id) throws Exception {
        return new JSONObject(storefront.timeline(edition(id)));
    }

    /** The storefront downloads an edition and follows its progress, downloads it again unchanged, then deletes it. */
    @Test
    public void storefrontDownloadsAndDeletesAnEdition() throws Exception {
        awaitCatalog();
        List<Bundle> updates = download(JANUARY);
        // The first broadcast must already report the download as running.
        assertTrue(updates.get(0).getBoolean(EditionLibrary.DownloadingKey));
        Bundle done = updates.get(updates.size() - 1);
        // The final update must report exactly 1.0, since the delta is 0, and carry no error.
        assertEquals(1.0, done.getDouble(EditionLibrary.ProgressKey), 0);
        assertNull(done.getString(EditionLibrary.DownloadErrorKey));
        // The edition's feed and page are checked, and so is a media file outside the edition's
        // folder that it also fetches.
        assertTrue(cached("editions/2024-01/feed.json") && cached("editions/2024-01/cover.html") && cached("media/page.pdf"));
        assertEquals(1.0, timeline(JANUARY).getDouble("progress"), 0);
        assertEquals("idle", timeline(JANUARY).getString("state"));

        download(JANUARY); // the feed answers 304 and every asset is cached: nothing to fetch, still complete
        assertEquals(1.0, timeline(JANUARY).getDouble("progress"), 0);

        // Deletion drops the identifier at once, but the files are removed later, which is why the
        // next check waits.
        storefront.deleteEdition(edition(JANUARY));
        assertFalse(App.getEditionLibrary().getDownloadedIdentifiers().contains(JANUARY));
        await("the edition's files collected", () -> !cached("editions/2024-01/cover.html"));
        assertEquals(0.0, timeline(JANUARY).getDouble("progress"), 0);
        // Only the edition's files go; the catalog file stays in the cache.
        assertTrue("the catalog is kept", cached("timelines.json"));
    }

    /** Opening an edition from the storefront downloads it and shows its timeline in the tabs. */
    @Test
    public void storefrontOpensAnEdition() throws Exception {
        awaitCatalog();
        // The activity is set up so it is running when the storefront starts the deep link from
        // it; its shadow records every started intent.
        ShadowActivity tabs = Shadows.shadowOf(Robolectric.buildActivity(TabContainerActivity.class).setup().get());
        storefront.openEdition(edition(JANUARY));
        // The open is handled on the main looper, so the looper must be idled before any started
        // activity appears.
        ShadowLooper.idleMainLooper();
        Intent opened;
        // Skips started intents that carry no data, such as any started during setup, until the
        // deep link is found. If none has data, opened ends up null and the next check fails.
        do opened = tabs.getNextStartedActivity(); while (opened != null && opened.getData() == null);
        // The deep link is /d/id- followed by the edition id, on the content host.
        assertEquals("https://localhost:8443/d/id-" + JANUARY, opened.getDataString());
        assertTrue(opened.getBooleanExtra("com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL", false));
        assertTrue(App.getEditionLibrary().getDownloadedIdentifiers().contains(JANUARY));
    }

    /** A download cancelled before its worker started fetches nothing. */
    @Test
    public void storefrontCancelsADownload() throws Exception {
        awaitCatalog();
        WorkManager work = WorkManager.getInstance(App.getContext());
        // Start and cancel run back to back on the test thread, before the main looper has run
        // anything.
        storefront.startEditionDownload(edition(FEBRUARY));
        storefront.cancelEditionDownload(edition(FEBRUARY));
        // The worker starts on the main thread, which is not run until the cancellation has been recorded.
        for (long end = System.currentTimeMillis() + 30_000; ; Thread.sleep(20)) {
            // Download work is unique per edition under "BoltDownload-" plus the id; get() blocks
            // until WorkManager answers.
            List<WorkInfo> infos = work.getWorkInfosForUniqueWork("BoltDownload-" + FEBRUARY).get();
            if (!infos.isEmpty() && infos.get(0).getState() == WorkInfo.State.CANCELLED) break;
            assertTrue("cancelled in time", System.currentTimeMillis() < end);
        }
        // The looper is idled, given half a second for any stray fetch to land, then idled again
        // before checking that nothing was cached.
        ShadowLooper.idleMainLooper();
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertFalse(cached("editions/2024-02/cover.html"));
        // After the cancel, the timeline is back to idle rather than showing a download in
        // progress.
        assertEquals("idle", timeline(FEBRUARY).getString("state"));
    }

    /** Two editions wait on one asset; cancelling the first, while that asset is still queued, leaves it to download for the second. */
    @Test
    public void cancellingOneEditionKeepsTheAssetAnotherStillWaitsOn() throws Exception {
        awaitCatalog();
        EditionLibrary library = App.getEditionLibrary();
        HttpUrl shared = content("media/page.pdf");
        // A LinkedHashSet keeps insertion order, so the shared asset is queued last, behind the
        // eight other URLs.
        Set<HttpUrl> january = new LinkedHashSet<>();
        for (String path : new String[] {"timelines.json", "news/feed.json", "news/news-1.html", "news/news-2.html", "news/news-3.html",
                "news/news-4.html", "media/clip.wav", "media/blank.pdf"}) january.add(content(path));
        january.add(shared);  // after the eight downloads the library runs at once
        // started counts the four blocking tasks as they take executor threads; release frees all
        // four at once.
        CountDownLatch started = new CountDownLatch(4), release = new CountDownLatch(1);
        for (int i = 0; i < 4; i++) App.INSTANCE.backgroundExecutor.execute(() -> {  // holds those eight in flight
            started.countDown();
            try { release.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
        });
        // Nothing is queued until all four blockers are running; otherwise the shared asset might
        // not still be waiting when January is cancelled.
        assertTrue(started.await(30, TimeUnit.SECONDS));
        List<String> february = new CopyOnWriteArrayList<>();

        // January's callback ignores results because this download is cancelled below.
        library.download(january, JANUARY, DownloadMethod.User, (url, error) -> {});
        // February records String.valueOf(error), so a success is recorded as "null".
        library.download(Collections.singleton(shared), FEBRUARY, DownloadMethod.User, (url, error) -> february.add(String.valueOf(error)));
        // The cancel comes while the blockers still hold the executor, so the shared asset is
        // still queued at this point.
        library.cancel(january, JANUARY);
        release.countDown();

        await("February's asset", () -> !february.isEmpty());
        // "null" means February's copy of the shared asset completed without error despite
        // January's cancel.
        assertEquals("null", february.get(0));
        assertTrue(cached("media/page.pdf"));
    }

    /** Collection keeps the downloaded editions and the catalog, and archives an edition unread for the chosen period. */
    @Test
    public void garbageCollectionKeepsEditionsAndArchivesUnreadOnes() throws Exception {
        awaitCatalog();
        EditionLibrary library = App.getEditionLibrary();
        download(JANUARY);
        download(FEBRUARY);
        // A file fetched outside any edition. The response is closed so its body is released and
        // the file is left in the cache.
        App.getDownloader().download(content("news/feed.json").toString(), (response, error) -> { if (response != null) response.close(); });
        await("the news feed cached", () -> cached("news/feed.json"));

        library.runGarbageCollection(); // as at every start; the default period is "never"
        // Collection removes cached files that belong to no downloaded edition and are not the
        // catalog.
        await("files not kept collected", () -> !cached("news/feed.json"));
        assertTrue(cached("editions/2024-01/cover.html") && cached("editions/2024-02/feature.html") && cached("timelines.json"));

        // Sets a one-week period, one of the choices the configuration offers, as
        // autoArchivePeriods shows.
        library.setAutoArchivePeriod(TimeUtils.temporalAmountFromString("P1W"));
        UserDefaults defaults = new UserDefaults();
        Dictionary lastRead = defaults.dictionaryForKey(EditionLibrary.LAST_READ_PREFERENCE_KEY);
        // Back-dates January's last read to eight days ago, stored as a millisecond string under
        // the edition id. The argument order is value first, then key.
        lastRead.setObject(Long.toString(System.currentTimeMillis() - Duration.ofDays(8).toMillis()), JANUARY);
        defaults.setObject(lastRead, EditionLibrary.LAST_READ_PREFERENCE_KEY);
        // Writes the defaults before collection reads them.
        defaults.synchronize();
        library.runGarbageCollection();
        // Eight days is more than the one-week period, so January is archived. February was not
        // back-dated and stays, with its files.
        await("January archived", () -> !cached("editions/2024-01/cover.html"));
        assertFalse(library.getDownloadedIdentifiers().contains(JANUARY));
        assertTrue(library.getDownloadedIdentifiers().contains(FEBRUARY));
        assertTrue(cached("editions/2024-02/feature.html") && cached("editions/2024-02/feed.json"));
    }

    /** The auto-archive periods: ISO-8601 forms, "never", a choice the configuration does not offer, elapsed time. */
    @Test
    public void autoArchivePeriods() throws Exception {
        awaitCatalog();
        EditionLibrary library = App.getEditionLibrary();
        TemporalAmount week = TimeUtils.temporalAmountFromString("P1W"), month = TimeUtils.temporalAmountFromString("P1M");
        // The default is the zero period P0D, which is not positive and so means never.
        assertEquals("P0D", library.getAutoArchivePeriod().toString());
        assertFalse(TimeUtils.isPositive(library.getAutoArchivePeriod()));
        library.setAutoArchivePeriod(month);
        // A period the configuration offers is stored and returned unchanged.
        assertEquals(month, library.getAutoArchivePeriod());
        library.setAutoArchivePeriod(TimeUtils.temporalAmountFromString("PT12H")); // not offered: the default applies
        assertEquals("P0D", library.getAutoArchivePeriod().toString());
        // The parser accepts combined date-time ISO-8601 forms and keeps them as given.
        assertEquals("P1DT2H", TimeUtils.temporalAmountFromString("P1DT2H").toString());
        assertEquals("PT12H", TimeUtils.temporalAmountFromString("PT12H").toString());
        // Free text that is not ISO-8601 yields null.
        assertNull(TimeUtils.temporalAmountFromString("1 week"));
        Instant eightDaysAgo = Instant.now().minus(Duration.ofDays(8));
        // Eight days exceeds P1W, which is seven days, but not P1M.
        assertTrue(TimeUtils.hasElapsedAmountSinceInstant(week, eightDaysAgo));
        assertFalse(TimeUtils.hasElapsedAmountSinceInstant(month, eightDaysAgo));
    }
}
