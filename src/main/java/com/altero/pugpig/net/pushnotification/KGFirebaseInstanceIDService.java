package com.altero.pugpig.net.pushnotification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.altero.pugpig.app.Application;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.util.PPLog;

public class KGFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        PPLog.Log("KGFirebaseInstanceIDService: Refreshed token: %s", refreshedToken);

        // Assumes the application delegate is an AppDelegate; any other delegate type throws
        // ClassCastException here.
        KGPushProvider pushProvider = ((AppDelegate) Application.delegate()).pushProvider;
        // Only Firebase-aware providers are told about the new token; a null or different provider
        // skips it silently.
        if (pushProvider instanceof KGFirebaseEvents) {
            ((KGFirebaseEvents)pushProvider).onTokenRefresh(refreshedToken);
        }
    }
}
