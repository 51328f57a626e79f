/*
 * Contract for the push provider: it asks for notification permission, receives tokens and
 * messages, and reads identifiers, payload values, deep links and campaign names from messages or
 * bundles.
 */
package com.altero.pugpigbolt.net.analytics;

import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.ui.BaseActivity;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Push-notification provider; the messaging service hands tokens and messages on to it.
 */
public interface Push {
    void requestPermission(BaseActivity activity);

    void onNewToken(String token);

    void onMessageReceived(RemoteMessage remoteMessage);

    String retrieveValueFromPayload(RemoteMessage remoteMessage, String key);

    String getPushIdentifier();

    String getPushUserIdentifier();

    Uri getDeeplinkfromBundle(Bundle bundle);

    String getCampaignFromBundle(Bundle bundle);
}
