package com.altero.pugpigbolt;

import android.content.ComponentName;
import android.content.Intent;

import androidx.media3.session.MediaSessionService;

import com.altero.pugpigaudio.service.AudioPlayerService;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;

/** The app's own Application as Robolectric hosts it (robolectric.properties), plus what a device does and
 *  Robolectric does not: a bindService to the app's audio service reaches that service. */
public class HostApplication extends BoltApplication {
    private ServiceController<AudioPlayerService> audioService;

    @Override
    public void onCreate() {
        super.onCreate();
        Intent bind = new Intent(MediaSessionService.SERVICE_INTERFACE).setClassName(this, AudioPlayerService.class.getName());
        audioService = Robolectric.buildService(AudioPlayerService.class, bind).create();
        Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(
                bind, new ComponentName(this, AudioPlayerService.class), audioService.get().onBind(bind));
    }

    /** Robolectric ends each test's application here: the service goes with it, as with its process. */
    @Override
    public void onTerminate() {
        audioService.destroy();
        super.onTerminate();
    }
}
