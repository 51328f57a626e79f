/*
 * Decides when to show the Play in-app review prompt, keeping its state in UserDefaults.settings.
 * trackLaunch records the first launch time of each version code and resets the accumulated
 * interaction time. addTimeInteracted adds to a running total kept both in a static field and in
 * settings. Once that total passes a threshold, the version has been installed long enough and
 * this version has not been prompted yet, it asks Play for a review flow. The flow's completion
 * marks the current version as prompted, so each version code prompts at most once.
 */
package com.altero.pugpigbolt.android;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;

import java.util.Date;

public class ReviewManager {
    private static final String reviewInteractionTimeKey = "com.altero.bolt.reviewinteractiontime";
    /**
     * In-memory copy of the stored total; 0 means it has not been loaded from settings yet.
     */
    private static long reviewInteractionTime = 0;
    /**
     * The version code is appended to this key, so every app version gets its own install time.
     */
    private static final String versionInstallDateKey = "com.altero.bolt.versioninstalldate.";
    private static final String hasRequestedReviewOnVersionKey = "com.altero.bolt.reviewrequestedonversion.";

    public static void trackLaunch() {
        String key = versionInstallDateKey + App.getVersionCode();
        long storedValue = UserDefaults.settings.getLong(key, 0);
        // Only the first launch of a version stores its time and resets the interaction total, so
        // the counters start over after each update.
        if (storedValue == 0) {
            long currentTime = new Date().getTime();
            UserDefaults.settings.edit().putLong(key, currentTime).apply();
            resetTimeInteracted();
        }
    }

    public static void resetTimeInteracted() {
        UserDefaults.settings.edit().remove(reviewInteractionTimeKey).apply();
        reviewInteractionTime = 0;
    }

    public static void addTimeInteracted(long interactionTime) {

        // Loads the persisted total lazily; if the stored total is itself 0 it is simply read
        // again next time, which is harmless.
        if (reviewInteractionTime == 0) {
            reviewInteractionTime = UserDefaults.settings.getLong(reviewInteractionTimeKey, 0);
        }

        reviewInteractionTime+=interactionTime;
        UserDefaults.settings.edit().putLong(reviewInteractionTimeKey, reviewInteractionTime).apply();

        // Thresholds in milliseconds: 600000 for interaction and 259200000 for time since install.
        long minInteractionTime = 1000 * 60 * 10L; // 10 minutes
        long minTimeSinceInstall = 1000 * 60 * 60 * 24 * 3L; // 3 days

        // Debug builds shorten both thresholds so the prompt can be reached during testing.
        if (AppUtils.isDebugMode()) {
            minInteractionTime = 1000 * 30L; // 30 seconds
            minTimeSinceInstall = 1000 * 60L; // 60 seconds
        }

        // The total must strictly exceed the threshold, e.g. exactly 600000 ms still returns
        // without prompting.
        if (reviewInteractionTime <= minInteractionTime) {
            return;
        }

        long timeSinceLastInstall = timeSinceLastInstall();
        if (timeSinceLastInstall <= minTimeSinceInstall) {
            return;
        }

        if (canPromptForReview()) {
            requestReview();
        }
    }

    private static long timeSinceLastInstall() {
        String key = versionInstallDateKey + App.getVersionCode();
        // A version with no recorded install time yields -1, which falls below any threshold and
        // blocks the prompt.
        long storedValue = UserDefaults.settings.getLong(key, -1L);
        if (storedValue < 0) {
            return -1;
        }
        long currentTime = new Date().getTime();
        return currentTime - storedValue;
    }


    private static boolean canPromptForReview() {
        String key = hasRequestedReviewOnVersionKey + App.getVersionCode();
        boolean wasPrompted = UserDefaults.settings.getBoolean(key, false);
        return !wasPrompted;
    }

    private static com.google.android.play.core.review.ReviewManager reviewManager = null;
    private static void requestReview() {

        App.getLog().d("Review requested");
        if (reviewManager == null) {
            // Created lazily once and reused for every later request.
            reviewManager = ReviewManagerFactory.create(App.getContext());

        }
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Activity foregroundActivity = App.foregroundActivity();
                // With no foreground activity nothing is launched and the version is not marked,
                // so a later call can try again.
                if (foregroundActivity != null) {
                    App.getLog().d("Launching review flow");
                    Task<Void> flow = reviewManager.launchReviewFlow(foregroundActivity, reviewInfo);
                    flow.addOnCompleteListener(task2 -> {
                        // Mark this version as prompted, whatever the outcome of the flow
                        App.getLog().d("Review flow completed");
                        String key = hasRequestedReviewOnVersionKey + App.getVersionCode();
                        UserDefaults.settings.edit().putBoolean(key, true).apply();

                    });
                }
            }
        });
    }
}
