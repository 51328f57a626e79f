package com.altero.pugpig.net.pushnotification;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.analytics.Push;

public class KGFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        App.getLog().d("KGFirebaseInstanceIDService: Refreshed token: %s", refreshedToken);

        Push pushProvider = App.getAnalytics().pushDispatcher;
        // Only a configured push provider is told about the new token; with none it is skipped
        // silently.
        if (pushProvider != null) {
            pushProvider.onNewToken(refreshedToken);
        }
    }
}
