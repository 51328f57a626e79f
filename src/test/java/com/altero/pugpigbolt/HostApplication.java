/*
 * The Application used in every test. It makes each test start like a fresh device process.
 * attachBaseContext runs before the manifest's providers and ends the previous test's process-wide
 * state. onCreate grants permissions, reports an online network and names the main process before
 * the normal start runs. After the start it creates the audio service and links it to bind
 * requests, and onTerminate destroys that service at the end of the test.
 */
package com.altero.pugpigbolt;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.media3.session.MediaSessionService;
import androidx.startup.AppInitializer;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.service.AudioPlayerService;
import com.google.firebase.FirebaseApp;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** The app's own Application as Robolectric hosts it (robolectric.properties), plus what a device does and
 *  Robolectric does not: each test's Application is a new process (App and the libraries' process-wide state
 *  start afresh), the install-time permissions are granted, the network is online, work runs in the main
 *  process, and a bindService to the app's audio service reaches that service. */
public class HostApplication extends BoltApplication {
    /**
     * Created in onCreate and destroyed in onTerminate, so each test's Application owns exactly
     * one service.
     */
    private ServiceController<AudioPlayerService> audioService;

    /** Before the manifest's providers start the libraries again: the previous test's "process" ends. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // On the JVM's first test there is no earlier context and nothing to end.
        if (App.getContext() != null) {
            AudioPlayerCache.INSTANCE.getCache().release(); // its audio cache lets go of its folder
            // Earlier work is cancelled while the old WorkManager is still reachable; the static
            // fields that point to it are cleared further down.
            WorkManager.getInstance(App.getContext()).cancelAllWork();
            ReflectionHelpers.setField(App.INSTANCE, "applicationContext", null);
            ReflectionHelpers.setField(App.INSTANCE, "adProvider", null); // App loads these only once
            App.INSTANCE.consentProvider = null;
            // The singleton field is cleared before shutdown, so a new Analytics can be built even
            // if shutdown fails partway.
            com.segment.analytics.Analytics segment = ReflectionHelpers.getStaticField(com.segment.analytics.Analytics.class, "singleton");
            if (segment != null) {
                ReflectionHelpers.setStaticField(com.segment.analytics.Analytics.class, "singleton", null);
                segment.shutdown();
            }
            // Clearing these static singletons lets the providers and the app build new ones bound
            // to this Application instead of reusing the last test's.
            ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
            ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
            ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
            FirebaseApp.clearInstancesForTest();
        }
    }

    @Override
    public void onCreate() {
        // Permissions a device grants at install time; without them network and wake-lock calls
        // fail here.
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.WAKE_LOCK);
        // Setting the process name to the package name makes this the main process, which is what
        // WorkManager checks before it runs work.
        getApplicationInfo().processName = getPackageName();
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class); // a device online
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The active network gets internet and validated capabilities, so code that checks
        // connectivity sees a device that is online.
        Shadows.shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // The parent's start runs only after permissions and network are in place, so App's init
        // sees them.
        super.onCreate();
        // The intent uses the media session action and names the class, so a bind from the app
        // matches it exactly.
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(this, AudioPlayerService.class.getName());
        audioService = Robolectric.buildService(AudioPlayerService.class, bind).create();
        // Each later bindService with an equal intent receives this created service's binder.
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(this, AudioPlayerService.class), audioService.get().onBind(bind));
    }

    /** Robolectric ends each test's application here: the service goes with it. */
    @Override
    public void onTerminate() {
        // Destroyed before the parent ends the application, so the service does not outlive its
        // test.
        audioService.destroy();
        super.onTerminate();
    }
}
