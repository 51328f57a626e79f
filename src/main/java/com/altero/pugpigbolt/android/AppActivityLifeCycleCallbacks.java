/*
 * Reports foreground entry and exit to the callback given at construction, and records which
 * activity is resumed and which is topmost in App's static references. A count of started
 * activities decides the foreground state. Resume sets both references. Pause and destroy clear
 * only the one that still points at that activity.
 */
package com.altero.pugpigbolt.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.util.IRunnableWith;

/**
 * Counts started activities to report when the app enters (true) or leaves (false) the
 * foreground, and keeps App's foreground (resumed) and topmost activities up to date.
 */
public class AppActivityLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private final IRunnableWith<Boolean> onForegroundChanged;
    /**
     * Number of activities between onActivityStarted and onActivityStopped; 0 means nothing is
     * visible.
     */
    private int startedActivities = 0;

    public AppActivityLifeCycleCallbacks(IRunnableWith<Boolean> onForegroundChanged) {
        this.onForegroundChanged = onForegroundChanged;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the old value, so only the 0→1 step fires true; a second
        // activity starting moves the count 1→2 and fires nothing.
        if (startedActivities++ == 0) {
            onForegroundChanged.run(true);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        App.setForegroundActivity(activity);
        App.setTopmostActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Clears only if the pausing activity is still the recorded one, so a late pause cannot
        // wipe a newer activity that has already resumed.
        if (App.foregroundActivity() == activity) {
            App.setForegroundActivity(null);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The pre-decrement fires false only on the 1→0 step. When the next activity starts before
        // the previous one stops, the count never touches 0, so no background event is sent.
        if (--startedActivities == 0) {
            onForegroundChanged.run(false);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The topmost reference survives pause and stop, and is dropped only when that same
        // activity is destroyed.
        if (App.topmostActivity() == activity) {
            App.setTopmostActivity(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
