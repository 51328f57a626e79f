/*
 * Starts the default Firebase app and reports whether any Firebase app exists.
 */
package com.altero.pugpigbolt.net.firebase;

import com.altero.pugpigbolt.App;
import com.google.firebase.FirebaseApp;

/**
 * Sets up Firebase (analytics, messaging and Crashlytics) from the google-services values in the
 * resources. Callers check isFirebaseAvailable before they use any Firebase service.
 */
public class AppFirebase {
    public static void initialise() {
        // initializeApp returns null when the resources hold no Firebase options; the app then
        // runs without Firebase.
        if (FirebaseApp.initializeApp(App.getContext()) == null) {
            App.getLog().w("Firebase is not configured");
        }
    }

    public static boolean isFirebaseAvailable() {
        // True once any Firebase app has been set up in this process.
        return !FirebaseApp.getApps(App.getContext()).isEmpty();
    }
}
