/*
 * Passes FCM tokens and messages on to the push dispatcher when one is set. The latest token is
 * kept in a static field for other code to read, and getFCMToken can ask for it at any time once
 * Firebase is available.
 */
package com.altero.pugpigbolt.net.firebase;

import androidx.annotation.NonNull;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.Push;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives FCM tokens and messages and hands them on to the configured push provider.
 */
public class AppFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Null until a token arrives; written both from the task listener and from the service
     * callback.
     */
    public static String activeFCMToken;

    /**
     * Asks FCM for the current token; activeFCMToken holds it once it arrives.
     */
    public static void getFCMToken() {
        // FirebaseMessaging.getInstance needs an initialised default app, so nothing is requested
        // without one.
        if (!AppFirebase.isFirebaseAvailable()) {
            return;
        }
        // The listener runs later, so activeFCMToken may still hold the old value when this method
        // returns.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                activeFCMToken = task.getResult();
            } else {
                App.getLog().w("FCM token unavailable: %s", task.getException());
            }
        });
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // Stored before forwarding, so the token is kept even when there is no push dispatcher.
        activeFCMToken = token;
        Push push = App.getAnalytics().pushDispatcher;
        if (push != null) {
            push.onNewToken(token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Messages are dropped when no dispatcher is set.
        Push push = App.getAnalytics().pushDispatcher;
        if (push != null) {
            push.onMessageReceived(remoteMessage);
        }
    }
}
