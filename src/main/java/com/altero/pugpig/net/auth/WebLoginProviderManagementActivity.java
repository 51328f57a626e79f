/*
 * Hosts the browser step of web sign-in. createStartIntent carries the page URI as an extra, while
 * createResponseHandlingIntent carries the redirect as intent data. onNewIntent installs the
 * second, so onResume can tell them apart by getData(). authStarted is saved across recreation so
 * the page opens only once.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.altero.pugpigbolt.util.UriUtils;

/**
 * Opens a web login page in a browser tab and receives the redirect that ends it. On the first
 * resume it opens the page; when it resumes again it hands the redirect, or none when the user
 * closed the page, to WebLoginProvider and finishes.
 */
public class WebLoginProviderManagementActivity extends Activity {

    private static final String EXTRA_AUTH_URI = "authUri";
    private static final String STATE_AUTH_STARTED = "authStarted";

    private boolean authStarted;

    static Intent createStartIntent(Context context, Uri authUri) {
        Intent intent = new Intent(context, WebLoginProviderManagementActivity.class).putExtra(EXTRA_AUTH_URI, authUri);
        // Starting an activity from a non-activity context needs the new-task flag.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    /**
     * The redirect goes back to the waiting instance, closing the browser tab above it.
     */
    public static Intent createResponseHandlingIntent(Context context, Uri responseUri) {
        return new Intent(context, WebLoginProviderManagementActivity.class)
                .setData(responseUri)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored after recreation, so a resume after the tab closes ends the login rather than
        // opening the page again.
        authStarted = savedInstanceState != null && savedInstanceState.getBoolean(STATE_AUTH_STARTED);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without setIntent, getIntent would keep returning the start intent with no data, and a
        // redirect would be read as a cancellation.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Uri responseUri = getIntent().getData();
        // A redirect delivered to a fresh instance carries data, so it goes straight to
        // continuePendingLogin.
        if (responseUri == null && !authStarted) {
            authStarted = true;
            UriUtils.launchCustomTabActivityUri(this, getIntent().getParcelableExtra(EXTRA_AUTH_URI));
            return;
        }

        WebLoginProvider.continuePendingLogin(responseUri);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(STATE_AUTH_STARTED, authStarted);
    }
}
