/*
 * Seeds what a previous run might leave behind: stored scroll positions, files of an older install
 * and an activated config bundle. It then simulates a new process and checks that the launch
 * cleans or uses them. newProcess clears SandboxReset's singleton by reflection, so the reset
 * check runs again. The After method restores version 0 so later tests start from the shipped
 * bundle.
 */
package com.altero.pugpigbolt;

import static com.altero.pugpigbolt.DataTests.await;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;

import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.viewmodel.ScrollPosition;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** What the app does at start with what an earlier install or run left behind. */
@RunWith(AppTestRunner.class)
public class AppLaunchStateTest {
    /**
     * Two scroll position keys for different pages: one gets an expiry in the past, the other one
     * 29 days ahead.
     */
    private static final String EXPIRED = ScrollPosition.getUserDefaultsKeyPrefix() + "https://localhost:8443/news/news-1.html";
    private static final String KEPT = ScrollPosition.getUserDefaultsKeyPrefix() + "https://localhost:8443/news/news-2.html";
    private final Context app = RuntimeEnvironment.getApplication();
    private final File files = app.getFilesDir();
    private final SharedPreferences userDefaults = app.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);

    /** A launch is a new process, where the sandbox check has not run yet. */
    private static void newProcess() throws Exception {
        Field instance = SandboxReset.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        // A static field, so the target object is null.
        instance.set(null, null);
        DataTests.relaunch();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    @After
    public void launchOnTheShippedBundle() throws Exception {
        App.setActiveConfigurationVersion(0);
        DataTests.relaunch();
    }

    /** The start drops expired scroll positions, and resets the sandbox of an older install over two launches. */
    @Test
    public void startCleansWhatTheLastRunLeft() throws Exception {
        DataTests.awaitCatalog();
        userDefaults.edit()
                .putString(EXPIRED, new ScrollPosition(0, 300, Instant.now().minusSeconds(60)).getJsonString())
                .putString(KEPT, new ScrollPosition(0, 600, Instant.now().plus(Duration.ofDays(29))).getJsonString())
                .commit();
        // Deleting the done marker makes the files look like those of an install that was never
        // reset.
        new File(files, "PugpigBoltSandboxReset.done").delete();
        // A database under issues is what the reset handles; the log is written too, so the test
        // can show it survives.
        write(new File(files, "issues/1.db"), new byte[10]);
        write(new File(files, "PugpigBolt.log"), new byte[10]);
        newProcess();
        // Purging happens after launch, so the test waits instead of asserting at once.
        await("expired scroll positions purged", () -> !userDefaults.contains(EXPIRED));
        assertTrue(userDefaults.contains(KEPT));

        // The first launch only prepares: it leaves issues.PugpigBoltSandboxReset and the started
        // marker, but no done marker.
        File marked = new File(files, "issues.PugpigBoltSandboxReset");
        assertTrue(marked.exists() && new File(files, "PugpigBoltSandboxReset.started").exists());
        // The second launch completes the reset: the marked folder and the started marker are
        // removed, done is written and the log is kept.
        newProcess();
        await("the sandbox reset", () -> new File(files, "PugpigBoltSandboxReset.done").exists());
        assertFalse(marked.exists() || new File(files, "PugpigBoltSandboxReset.started").exists());
        assertTrue(new File(files, "PugpigBolt.log").exists());
    }

    /** A config bundle fetched and activated by an earlier run is the configuration of the next launch. */
    @Test
    public void startUsesTheActivatedBundle() throws Exception {
        DataTests.awaitCatalog();
        // configBundle(2) maps relative paths to contents, which are written under version 2's
        // container.
        for (Map.Entry<String, byte[]> file : DataTests.configBundle(2).entrySet()) {
            write(new File(BoltBundle.getLocalBundleContainerPathForVersion(2), file.getKey()), file.getValue());
        }
        App.setActiveConfigurationVersion(2);
        DataTests.relaunch();
        assertEquals(2, BoltBundle.activeBundle.version);
        assertEquals(2, App.getConfig().version);
        assertEquals("localhost:8443", App.getLiveDomain());
    }
}
