/*
 * Receives the system's memory callbacks and writes them to App's log: trim requests at info level
 * with their numeric level, low-memory at warning level. Configuration changes are ignored.
 */
package com.altero.pugpigbolt.android;

import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.altero.pugpigbolt.App;

/**
 * Logs the memory pressure the system reports to the application.
 */
public class AppComponentCallbacks implements ComponentCallbacks2 {

    @Override
    public void onTrimMemory(int level) {
        App.getLog().i("onTrimMemory level %d", level);
    }

    @Override
    public void onLowMemory() {
        App.getLog().w("onLowMemory");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
