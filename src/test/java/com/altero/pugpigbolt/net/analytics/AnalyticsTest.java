/*
 * Checks that app events reach Firebase, Mixpanel and Segment by reading what each library queued.
 * Firebase is read through a measurement event listener registered before every test, Mixpanel
 * from the events table of its SQLite database, and Segment from the files in its disk queue
 * directory. Events are triggered by a launch from a notification, a settings deep link, the page
 * bridge's trackAnalyticsEvent, and the first app start. Every check uses a labelled await,
 * because the libraries write on their own threads after the triggering call has returned.
 */
package com.altero.pugpigbolt.net.analytics;

import static com.altero.pugpigbolt.DataTests.await;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.android.gms.measurement.api.AppMeasurementSdk;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Each provider is the real library; what reached it is read from its own queue (nothing is sent). */
@RunWith(AppTestRunner.class)
public class AnalyticsTest {
    /**
     * Written from the listener's thread and read by the await polls, hence a
     * CopyOnWriteArrayList; each entry is the event name, a space, then the params bundle's string
     * form, so checks match a name prefix and a key=value substring.
     */
    private final List<String> firebaseEvents = new CopyOnWriteArrayList<>();

    @Before
    public void startAndListenToFirebase() throws Exception {
        AppMeasurementSdk.getInstance(App.getContext()).registerOnMeasurementEventListener(
                (origin, name, params, timestamp) -> firebaseEvents.add(name + " " + params));
    }

    /** Mixpanel's event queue (its SQLite store). */
    private static String mixpanelQueue() {
        Context context = App.getContext();
        // Opened read-only on each poll; try-with-resources closes the cursor and the database
        // before the next poll opens them again.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("mixpanel").getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor rows = db.rawQuery("SELECT data FROM events", null)) {
            StringBuilder all = new StringBuilder();
            while (rows.moveToNext()) all.append(rows.getString(0)).append('\n');
            return all.toString();
        }
    }

    /** Segment's on-disk upload queue. */
    private static String segmentQueue() {
        StringBuilder all = new StringBuilder();
        // getDir creates the directory when it is missing, so listFiles runs on an existing
        // directory and yields an empty array before anything is queued.
        for (File file : App.getContext().getDir("segment-disk-queue", Context.MODE_PRIVATE).listFiles()) {
            try {
                // ISO_8859_1 maps every byte to one char, so any file decodes without error, and
                // the ASCII JSON keys being searched read the same as in UTF-8.
                all.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
            } catch (java.io.IOException e) {
                // Rethrown unchecked so the helper can be called inside the await lambdas.
                throw new AssertionError(e);
            }
        }
        return all.toString();
    }

    @Test
    public void notificationOpenFromTheLauncherReachesEveryProvider() throws Exception {
        // The two extras make the launcher report a notification open; campaign spring appears in
        // the Firebase params as KGCampaign=spring.
        Intent open = new Intent(App.getContext(), LauncherActivity.class)
                .putExtra(LauncherActivity.FROM_NOTIFICATION, true).putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, "spring");
        Robolectric.buildActivity(LauncherActivity.class, open).setup();

        await("Firebase event", () -> firebaseEvents.stream().anyMatch(e -> e.startsWith("BoltNotificationOpen") && e.contains("KGCampaign=spring")));
        await("Mixpanel event", () -> mixpanelQueue().contains("\"event\":\"BoltNotificationOpen\""));
        await("Segment event", () -> segmentQueue().contains("\"event\":\"BoltNotificationOpen\""));
    }

    /** Firebase follows the activities of the Application it was first started with, for the whole process; the
     *  activities of this test's Application are in the background to it, so it drops their screens: two providers here. */
    @Test
    public void screenOfTheSettingsTabReachesMixpanelAndSegment() throws Exception {
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent(App.getContext(), TabContainerActivity.class)).setup().get();
        App.handleDeepLink(tabs, Uri.parse("https://localhost:8443/t/settings"));
        ShadowLooper.idleMainLooper();

        // Mixpanel stores the screen name with JSON-escaped slashes while Segment's queue holds
        // them plain, so the two checks spell /t/settings differently.
        await("Mixpanel setScreen", () -> mixpanelQueue().contains("\"pugpigScreenName\":\"\\/t\\/settings\""));
        await("Segment screen", () -> segmentQueue().contains("\"type\":\"screen\"") && segmentQueue().contains("\"name\":\"/t/settings\""));
    }

    @Test
    public void pageEventReachesEveryProviderWithItsCategory() throws Exception {
        // A bridge with no WebView is enough to send the event; the JSON gives its name and
        // category, which Firebase records as category=quiz.
        new PugpigBridgeService().trackAnalyticsEvent("{\"name\":\"PageQuizAnswered\",\"category\":\"quiz\"}");

        await("Firebase event", () -> firebaseEvents.stream().anyMatch(e -> e.startsWith("PageQuizAnswered") && e.contains("category=quiz")));
        await("Mixpanel event", () -> mixpanelQueue().contains("\"event\":\"PageQuizAnswered\""));
        await("Segment event", () -> segmentQueue().contains("\"event\":\"PageQuizAnswered\""));
    }

    @Test
    public void firstStartRecordsTheInstalledVersionAndReportsTheFirstOpen() throws Exception {
        // The first start stores the installed version name under this preferences key and also
        // reports BoltAppFirstOpen to Mixpanel.
        assertEquals(App.getContext().getString(R.string.app_version_name),
                App.getSharedPreferences().getString("com.altero.bolt.lastknowninstalledversion", null));
        await("Mixpanel first open", () -> mixpanelQueue().contains("\"event\":\"BoltAppFirstOpen\""));
    }
}
