/*
 * Checks that the app's share provider serves the exported log under its own authority, and that
 * it does not serve another of the app's files through a path that was never handed out.
 */
package com.altero.pugpigbolt.android;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(AppTestRunner.class)
public class ShareProviderTest {
    @Test
    public void servesTheExportedLogAndNothingElse() throws Exception {
        // a device has an app that opens shared files; Robolectric's package manager knows only this one
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The viewer only needs to exist in the package manager; its names do not have to be real.
        ComponentName viewer = new ComponentName("com.example.files", "com.example.files.Viewer");
        packages.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        packages.addIntentFilterForActivity(viewer, filter);

        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The export URI comes from the app's log, so its authority shows which provider serves
        // it.
        Uri log = App.getLog().getExportUri();
        assertEquals("com.valremex.scientificamerican.share", log.getAuthority());
        try (InputStream in = resolver.openInputStream(log)) {
            // "App initialised" is written during start-up, so reading it back proves the content
            // is the current log and not an empty file.
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("App initialised"));
        }
        // the app's files that were not handed out are not served: here the log file itself
        assertNull(resolver.openInputStream(log.buildUpon().path("PugpigBolt.log").build()));
    }
}
