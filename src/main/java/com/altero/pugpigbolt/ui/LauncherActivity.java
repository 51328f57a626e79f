/*
 * Installs the splash screen and keeps it up while App is not ready. It then starts
 * TabContainerActivity once, either at once or when the AppIsReady broadcast arrives, and finishes
 * itself. The launching intent's data is passed on to the tabs, and an open from a notification is
 * reported with its campaign.
 */
package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.splashscreen.SplashScreen;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

/**
 * Launcher and notification entry: keeps the splash up until the app is ready, then opens the
 * tabs with the launching link (the tabs run the first-run onboarding and consent).
 */
public class LauncherActivity extends BaseActivity {
    public static final String FROM_NOTIFICATION = "FROM_NOTIFICATION";
    public static final String NOTIFICATION_CAMPAIGN = "NOTIFICATION_CAMPAIGN";

    // Set once a splash has been shown in this process (UrlActivity shows its own).
    public static boolean hasShownActivity = false;

    private AppBroadcastReceiver localBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // installSplashScreen has to run before super.onCreate.
        SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
        splashScreen.setKeepOnScreenCondition(() -> !App.isReady());
        super.onCreate(savedInstanceState);

        if (App.isReady()) {
            startTabs();
        } else {
            // Kept so onDestroy can unregister it if the activity goes away before the broadcast
            // arrives.
            localBroadcastReceiver = AppBroadcastReceiver.register(this, AppBroadcastReceiver.Action.AppIsReady, params -> startTabs());
        }
    }

    private void startTabs() {
        // The flag is static, so the splash event is tracked at most once per process, not once
        // per launch.
        if (!hasShownActivity) {
            hasShownActivity = true;
            App.getAnalytics().trackSplashScreenDisplayed();
        }
        Intent intent = getIntent();
        if (intent.getBooleanExtra(FROM_NOTIFICATION, false)) {
            App.getAnalytics().trackNotificationOpen(intent.getStringExtra(NOTIFICATION_CAMPAIGN));
        }

        startActivity(new Intent(Intent.ACTION_VIEW, intent.getData(), this, TabContainerActivity.class));
        // Finishing takes the launcher off the back stack once the tabs are started.
        finish();
    }

    @Override
    protected void onDestroy() {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }
        super.onDestroy();
    }
}
