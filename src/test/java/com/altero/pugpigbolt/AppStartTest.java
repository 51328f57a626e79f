/*
 * Checks a cold start end to end: the Application is initialised before any test body runs, the
 * launcher hands over to the tab host, and start-up has loaded config, theme, analytics, auth, the
 * edition library and the catalog, written the timeline page, and scheduled background updates.
 * Both tests rely on the runner having started the content server and installed the manifest's
 * providers before the Application was created.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.*;

import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.domain.FeedSuccess;
import com.altero.pugpigbolt.modules.AnalyticsFirebase;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.work.BoltWorker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(AppTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheTabs() {
        // Initialisation has already happened in the Application's onCreate, before the test body
        // runs.
        assertTrue(App.isReady());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // Runs the work the launcher posted, which includes starting the next activity.
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
        // The tab host is built from the launcher's own intent, so it sees any extras or data the
        // launcher set.
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        BottomNavigationView bar = tabs.findViewById(R.id.navigationbar);
        // The bottom bar has one item per configured tab, so 3 follows from the shipped config.
        assertEquals(3, bar.getMenu().size());
    }

    @Test
    public void initSetsUpTheAppFromTheShippedBundle() throws Exception {
        assertTrue(App.isReady());
        assertEquals("news", App.getConfig().tabs.get(0).name);
        assertNotNull(App.getTheme());
        assertNotNull(App.getAnalytics().getProviderByName(AnalyticsFirebase.class.getCanonicalName()));
        assertTrue(App.getAuth().isThirdPartyAuthEnabled() && App.getAuth().isVouchersEnabled());
        assertNotNull(App.getEditionLibrary());
        // Returns only once the catalog has loaded from the content server, so a non-empty list
        // proves the network path worked.
        assertFalse(AppInitTest.awaitCatalog(FeedSuccess.class).getFeeds().isEmpty());
        // The timeline page is served from the app's local base URL, and it must match the shipped
        // stub file byte for byte.
        String page = new String(new URL(App.INSTANCE.localBaseUrl + App.BOLT_TIMELINE_PATH).openStream().readAllBytes());
        assertEquals(Files.readString(Paths.get("stubs/content/bolt_timeline.html")), page);
        // The future's get blocks until WorkManager answers; update.get(0) assumes start-up
        // enqueued exactly this unique work.
        List<WorkInfo> update = WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWork(BoltWorker.UNIQUE_BACKGROUND_UPDATE_TAG).get();
        assertEquals(WorkInfo.State.ENQUEUED, update.get(0).getState());
        // A 6 hour period is 21,600,000 ms.
        assertEquals(TimeUnit.HOURS.toMillis(6), update.get(0).getPeriodicityInfo().getRepeatIntervalMillis());
    }
}
