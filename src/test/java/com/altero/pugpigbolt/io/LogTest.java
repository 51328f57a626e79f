/*
 * Checks the app log. Lines from the page arrive through the bridge, are written with level
 * markers such as "(i)" and "(w)", and are filtered by the user's log level. A send-logs deep link
 * shares the log through a content provider. A format string that does not fit its arguments is
 * recorded as a non-fatal event in Crashlytics' files rather than thrown. The log is app-wide, so
 * a test that changes the level restores it. logHas reads the whole log as a string on each poll.
 */
package com.altero.pugpigbolt.io;

import static com.altero.pugpigbolt.DataTests.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.stream.Stream;

@RunWith(AppTestRunner.class)
public class LogTest {
    private static boolean logHas(String line) {
        String log = App.getLog().getAsString();
        // A null log is treated as not containing the line.
        return log != null && log.contains(line);
    }

    @Test
    public void logFileHoldsThePagesLinesDownToTheUsersLevel() throws Exception {
        // The level is saved so the finally block can restore it for other tests.
        Log.LogLevel level = App.getLog().getUserLogLevel();
        try {
            new PugpigBridgeService().logInfo("page: timeline loaded");
            await("info line", () -> logHas("(i) page: timeline loaded"));

            // At WARN, info lines are dropped and warnings are still written.
            App.getLog().setUserLogLevel(Log.LogLevel.WARN);
            new PugpigBridgeService().logInfo("page: scrolled");
            App.getLog().w("page: offline");
            await("warning line", () -> logHas("(w) page: offline"));
            // Checked only after the later warning is in the log, so a dropped info line is not
            // mistaken for one still pending.
            assertFalse(logHas("page: scrolled"));
        } finally {
            App.getLog().setUserLogLevel(level);
        }
    }

    @Test
    public void sendLogsLinkSharesTheLogThroughTheShareProvider() throws Exception {
        App.getLog().w("before sending");
        // the share provider hands out only what some app on the device can open: a text viewer
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.TextActivity");
        shadowOf(App.getContext().getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(App.getContext().getPackageManager()).addIntentFilterForActivity(viewer, new IntentFilter(Intent.ACTION_VIEW, "text/plain"));
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class,
                new Intent(App.getContext(), TabContainerActivity.class)).setup().get();
        // This deep link path triggers the log export and share.
        App.handleDeepLink(tabs, Uri.parse("https://localhost:8443/c/logs/send"));
        // Gives the main looper half a second so the share can be started.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The started activity wraps the actual send intent in EXTRA_INTENT, and the log file is
        // attached as EXTRA_STREAM.
        Intent send = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        ArrayList<Uri> attachments = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals("com.valremex.scientificamerican.share", attachments.get(0).getAuthority());
        // Reading through the content resolver checks that the provider really serves the
        // attachment, not just that a URI was built.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(attachments.get(0))) {
            String export = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The export begins with a "Bolt: " header, then holds the log lines, including the
            // warning written above.
            assertTrue(export, export.startsWith("Bolt: "));
            assertTrue(export, export.contains("(w) before sending"));
        }
    }

    @Test
    public void malformedLogLineIsReportedAsNonFatal() throws Exception {
        // %d with a String argument makes Java's formatter throw; the log must report this rather
        // than crash.
        App.getLog().w("edition %d ready", "2024-01");
        File crashlytics = new File(App.getContext().getFilesDir(), ".crashlytics.v3");
        await("non-fatal event in Crashlytics' store", () -> {
            // The walk can fail while the folder does not exist yet, with an IOException, or an
            // UncheckedIOException during traversal. Both count as not yet found, and polling goes
            // on.
            try (Stream<Path> files = Files.walk(crashlytics.toPath())) {
                return files.filter(Files::isRegularFile).anyMatch(file -> {
                    try {
                        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).contains("Malformed log format string edition %d ready");
                    } catch (java.io.IOException e) {
                        return false;
                    }
                });
            } catch (java.io.IOException | java.io.UncheckedIOException e) {
                return false;
            }
        });
    }
}
