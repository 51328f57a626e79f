/*
 * Keeps a session id and watches the app's activity lifecycle to tell when the app enters the
 * foreground or the background. A return after more than 30 minutes in the background starts a new
 * session and broadcasts SessionExpired. On the first foreground, and on any return more than 15
 * seconds after the last check, it schedules a properties update and verifies subscriptions.
 */
package com.altero.pugpigbolt.domain;

import android.app.Application;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppActivityLifeCycleCallbacks;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppComponentCallbacks;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Date;

public class Session {

    /**
     * 30 minutes in milliseconds: 30 × 60 × 1000 = 1,800,000.
     */
    private final static long SESSION_TIMEOUT = 30 * 60 * 1000;
    /**
     * Minimum gap of 15 seconds between foreground state checks.
     */
    private final static long STATECHECK_TIMEOUT = 15000;

    /**
     * Forces the state checks on the first foreground even though epochLastStateCheck was just
     * set.
     */
    private boolean isFirstForeground = true;
    private long epochAppWentToBackground = new Date().getTime();
    private long epochLastStateCheck = new Date().getTime();
    /**
     * The first session id is the construction time; reset replaces it with the current time.
     */
    private long sessionId = epochAppWentToBackground;

    private final LocalBroadcastManager localBroadcastManager;

    public Session(Context context, LocalBroadcastManager localBroadcastManager) {
        this.localBroadcastManager = localBroadcastManager;
        // track when the app comes to the foreground or goes into the background
        Application application = (Application) context.getApplicationContext();
        application.registerComponentCallbacks(new AppComponentCallbacks());
        application.registerActivityLifecycleCallbacks(new AppActivityLifeCycleCallbacks(new IRunnableWith<Boolean>() {
            @Override
            public void run(Boolean entered) {
                if (entered) {
                    AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.ApplicationForegrounded, null);
                    long now = new Date().getTime();
                    boolean sessionExpired = false;
                    if ((now - epochAppWentToBackground) > SESSION_TIMEOUT) {
                        sessionExpired = true;
                        reset();
                    }
                    if (isFirstForeground || (now - epochLastStateCheck) > STATECHECK_TIMEOUT) {
                        epochLastStateCheck = now;
                        // Skips the catalog update on the first foreground, and when reset has
                        // just done one, so each path issues at most one catalog update.
                        if (!isFirstForeground && !sessionExpired) {
                            App.getCatalogFeed().update();
                        }
                        UpgradeCheck.schedulePropertiesUpdate();
                        App.getAuth().verifySubscriptions();
                    }
                    isFirstForeground = false;
                } else {
                    // application backgrounded
                    epochAppWentToBackground = new Date().getTime();
                }
            }
        }));

    }

    private void reset() {
        sessionId = new Date().getTime();
        App.getCatalogFeed().update();

        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.SessionExpired, null);
    }

    public long getSessionId() {
        return sessionId;
    }

    /**
     * A caller that stored an earlier id learns here whether a reset has happened since.
     */
    public boolean isExpired(long sessionId) {
        return this.sessionId != sessionId;
    }

}
