/*
 * On each process start, before any activity is created, hands App.INSTANCE.init the application
 * and a fixed string.
 */
package com.altero.pugpigbolt;

import android.app.Application;

/**
 * Sets up App synchronously, so the startup lock is held before any activity checks isReady.
 */
public class BoltApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        App.INSTANCE.init(this, "com.valremex.scientificamerican.share");
    }
}
