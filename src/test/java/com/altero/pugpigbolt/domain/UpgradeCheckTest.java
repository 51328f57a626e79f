/*
 * Tests the foreground configuration check. It publishes bolt_properties.json and a zipped
 * configuration bundle into a served copy of the content, then advances the main looper's clock
 * until an update dialog or a newly activated bundle appears. A properties file whose bundle
 * version the app already has must only raise the minimum-build dialog. A newer version must be
 * fetched, extracted and made active, while the running configuration stays as it is. A separate
 * test pins down how build versions compare.
 */
package com.altero.pugpigbolt.domain;

import static com.altero.pugpigbolt.DataTests.awaitCatalog;
import static org.junit.Assert.*;

import android.app.Dialog;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.DataTests;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class UpgradeCheckTest {
    /**
     * Writes a properties file whose active and latest versions both equal version, with the given
     * minimum build. It then writes the bundle zip at bolt/config/<version>/android/bundle.zip.
     */
    private static void publish(Path content, int version, String minBuild) throws Exception {
        Files.write(content.resolve("bolt_properties.json"), ("{\"active_version\": " + version + ", \"latest_version\": " + version
                + ", \"min_supported_build_versions\": {\"min_build_version_googleplay\": \"" + minBuild + "\"}}").getBytes(StandardCharsets.UTF_8));
        Path zip = content.resolve("bolt/config/" + version + "/android/bundle.zip");
        Files.createDirectories(zip.getParent());
        // Closing the zip stream finishes the archive before the file is closed, so the bundle is
        // complete on disk.
        try (OutputStream file = Files.newOutputStream(zip); ZipOutputStream out = new ZipOutputStream(file)) {
            for (Map.Entry<String, byte[]> entry : DataTests.configBundle(version).entrySet()) {
                out.putNextEntry(new ZipEntry(entry.getKey()));
                out.write(entry.getValue());
            }
        }
    }

    /**
     * Returns "" when no dialog or no message view exists yet, so callers can poll before any
     * dialog appears.
     */
    private static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null ? null : dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    /** Lets the app's timers run, a second at a time, until the condition holds. */
    private static void runClockUntil(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round moves the main looper's clock one second forward, polling every 20 ms of real
        // time for up to 30 s.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        }
    }

    /** On coming to the foreground the app reads bolt_properties.json. With the bundle version it has, its configuration stays
     *  (a newer minimum build asks to update); with a newer one it fetches, checks and activates that bundle for the next launch. */
    @Test
    public void propertiesCheckOnForeground() throws Exception {
        awaitCatalog();
        Field checking = UpgradeCheck.class.getDeclaredField("isChecking"); // per process: an earlier test's check never ran
        checking.setAccessible(true);
        checking.set(null, false);
        File bundles = new File(App.getContext().getFilesDir(), "bundles");
        // The content is served from a writable copy so the test can publish files; the finally
        // block serves the shipped content again for later tests.
        Path content = DataTests.serveContentCopy();
        try {
            publish(content, 1, "1.0.1");
            // Bringing up the activity puts the app in the foreground, which starts the properties
            // check.
            Robolectric.buildActivity(TabContainerActivity.class).setup();
            runClockUntil("the request to update to 1.0.1", () -> latestDialogMessage().contains("1.0.1"));
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            Thread.sleep(500); // a bundle fetch started by mistake would have landed
            // Version 1 is the configuration the app already runs, so no bundle is fetched: the
            // active version stays 0 and no bundles folder is created.
            assertEquals(0, App.activeConfigurationVersion());
            assertFalse(bundles.exists());

            // Version 2 is newer and its minimum build no longer asks for an update.
            publish(content, 2, "1.0.0");
            UpgradeCheck.schedulePropertiesUpdate(); // as the next foreground does
            runClockUntil("the new bundle", () -> App.activeConfigurationVersion() == 2);
            // The new bundle is extracted under bundles/2/bundle.
            assertTrue(new File(bundles, "2/bundle/config.json").exists());
            // The running configuration is still version 1; the new bundle takes effect only at
            // the next launch.
            assertEquals(1, App.getConfig().version);
        } finally {
            DataTests.serveShippedContent();
        }
    }

    /** Build versions compare by number, part by part; a missing part or a suffix counts as 0. */
    @Test
    public void buildVersionsCompareByNumber() {
        assertTrue(StringUtils.versionCompare("1.0.0", "1.0.1") < 0);
        // Compared as numbers, 10 is more than 9, though as text "1.10" would sort before "1.9".
        assertTrue(StringUtils.versionCompare("1.10.0", "1.9.3") > 0);
        assertEquals(0, StringUtils.versionCompare("1.2", "1.2.0"));
        assertEquals(0, StringUtils.versionCompare("2.0.0-beta", "2.0.0"));
    }
}
