package com.altero.pugpigbolt;

import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.segment.analytics.Analytics;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

/** Helpers of the push, work, analytics and log tests. */
public final class PushWorkTesting {
    /** Waits up to 30 s for work on other threads, running the main looper meanwhile. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(100)) {
            assertTrue(what, System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Starts the app again on this test's Application with Segment's process-wide client cleared, as a new process
     * would have it: an earlier test's start set that client, so this test's start could not make its own.
     */
    public static void freshStart() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(application).grantPermissions(Manifest.permission.INTERNET);  // granted at install
        Analytics segment = ReflectionHelpers.getStaticField(Analytics.class, "singleton");
        if (segment != null) {
            ReflectionHelpers.setStaticField(Analytics.class, "singleton", null);
            segment.shutdown();
        }
        AudioPlayerCache.INSTANCE.getCache().release();
        ReflectionHelpers.setField(App.INSTANCE, "applicationContext", null);
        App.INSTANCE.init(application, "com.valremex.scientificamerican.share");
    }
}
