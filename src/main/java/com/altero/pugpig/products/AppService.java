/*
 * Handles work items queued for the app. Each item's data URI is taken as a deep link, and the
 * push provider may first process the intent extras, possibly supplying a URI when the intent has
 * none. The URI is then routed to the app delegate, and the splash screen is shown whenever
 * nothing handled it. Receipt of a background push is recorded in analytics when the URI carries
 * the push flag.
 */
package com.altero.pugpig.products;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.PPSafeJobIntentService;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.pushnotification.KGPushNotificationProcess;
import com.altero.pugpig.util.PPLog;

public class AppService extends PPSafeJobIntentService {

    public static void enqueueWork(final Context context, final Intent work) {
        // Every enqueue uses the same constant job id for this service class.
        enqueueWork(context, AppService.class, 101, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Uri uri = intent.getData();
        PPLog.Log("AppService: onHandleWork: %s", uri);

        // A missing or unparsable query parameter yields false, and the null check runs first so a
        // URI-less intent never reaches the query lookup.
        boolean isDeeplinkFromPush = uri != null && uri.getBooleanQueryParameter("triggered_by_push", false);

        if (isDeeplinkFromPush) {
            KGAnalyticsManager.sharedInstance().trackBackgroundPushReceived();
        }

        AppDelegate appDelegate = (AppDelegate) Application.delegate();
        Boolean handled = false;
        if (appDelegate.pushProvider instanceof KGPushNotificationProcess && intent.getExtras() != null) {
            // Notification processing runs whenever extras exist, even if the intent already had a
            // URI; its returned URI is used only as a fallback.
            Uri newUri = ((KGPushNotificationProcess) appDelegate.pushProvider).processNotification(intent.getExtras());
            if (uri == null) uri = newUri;
        }

        if (uri != null) {
            handled = appDelegate.handleDeepLink(uri);
        }
        // Reached with handled still false when there was no URI at all or when the delegate
        // declined the deep link.
        if (!handled) {
            appDelegate.showSplashScreen();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        PPLog.Log("AppService: Service created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PPLog.Log("AppService: Service finished");
    }

}
