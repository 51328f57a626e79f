/*
 * Runs a browser sign-in in two halves joined by static fields. loginWithCompletionHandler records
 * the provider and completion, then starts WebLoginProviderManagementActivity. That activity later
 * calls continuePendingLogin with the redirect URI or null. continuePendingLogin clears both
 * fields, then either reports a CancelledException or passes the URL string to the subclass's
 * continueWithCallbackUrl, which must run the completion. A second login started before the first
 * ends overwrites the stored pair.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.navigation.NavDirections;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;

import java.net.URL;

/**
 * Signs in on the publisher's web page, opened by WebLoginProviderManagementActivity. The page
 * ends on the configured callback URL, which is handed back here through that activity.
 * Subclasses turn the callback URL into an access token.
 */
public abstract class WebLoginProvider implements LoginProvider {

    /** The user left the sign-in page without completing it. */
    public static class CancelledException extends Exception {
        public CancelledException() {
            super("Sign in cancelled");
        }
    }

    // Only one web login can be under way at a time, whichever provider started it
    private static WebLoginProvider pendingProvider;
    private static LoginProvider.CompletionHandler pendingCompletion;

    protected Uri requiredAuthUri;
    protected Uri signInUri;
    protected Uri registerUri;
    private final String callbackScheme;
    private final String callbackHost;
    private final String callbackPath;

    public WebLoginProvider(BoltConfig.WebAuthConfig config) {
        // A URL absent from the config leaves the matching Uri null, and the required-auth and
        // register pages then give way to signInUri.
        requiredAuthUri = uriFromURL(config.requiredAuthURL);
        signInUri = uriFromURL(config.signInURL);
        registerUri = uriFromURL(config.registerURL);
        callbackScheme = config.callbackScheme;
        callbackHost = config.callbackHost;
        callbackPath = config.callbackPath;
    }

    private static Uri uriFromURL(URL url) {
        return url != null ? Uri.parse(url.toExternalForm()) : null;
    }

    /**
     * True from the start of any provider's login until its response is handled, because the field
     * is static and shared by every instance.
     */
    public boolean isBusy() {
        return pendingProvider != null;
    }

    /**
     * Opens the page for the session type (required-auth and register pages fall back to the
     * sign-in page). Nothing is navigated to in the app, so this returns null.
     */
    @Override
    public NavDirections loginWithCompletionHandler(PugpigAuthorisation.AuthSessionType authSessionType, LoginProvider.CompletionHandler completion) {
        Uri uri = signInUri;
        if (authSessionType == PugpigAuthorisation.AuthSessionType.requiredAuth && requiredAuthUri != null) {
            uri = requiredAuthUri;
        } else if (authSessionType == PugpigAuthorisation.AuthSessionType.register && registerUri != null) {
            uri = registerUri;
        }

        // Stored before the activity starts, because the activity's later resume reads them back
        // through continuePendingLogin.
        pendingProvider = this;
        pendingCompletion = completion;

        Activity activity = App.foregroundActivity();
        // An application context cannot start an activity in an existing task, so
        // createStartIntent adds the new-task flag when this is not an Activity.
        Context context = activity != null ? activity : App.getContext();
        context.startActivity(WebLoginProviderManagementActivity.createStartIntent(context, uri));
        return null;
    }

    /** The callback scheme must match; host and path only when they are configured. */
    boolean isRedirectUrl(Uri uri) {
        return uri != null && callbackScheme.equalsIgnoreCase(uri.getScheme())
                && (TextUtils.isEmpty(callbackHost) || callbackHost.equalsIgnoreCase(uri.getHost()))
                && (TextUtils.isEmpty(callbackPath) || callbackPath.equals(uri.getPath()));
    }

    /**
     * Ends the pending login with the callback URL, or as cancelled when there is none.
     */
    static void continuePendingLogin(Uri callbackUri) {
        // Both fields are cleared before the completion runs. A completion that starts a new login
        // therefore keeps its own pending state, and a repeated response finds nothing pending.
        WebLoginProvider provider = pendingProvider;
        LoginProvider.CompletionHandler completion = pendingCompletion;
        pendingProvider = null;
        pendingCompletion = null;
        if (provider == null) {
            App.getLog().w("Web login response with no login under way");
        } else if (callbackUri == null) {
            completion.run(null, new CancelledException());
        } else {
            provider.continueWithCallbackUrl(callbackUri.toString(), completion);
        }
    }

    protected abstract void continueWithCallbackUrl(String callbackUrl, LoginProvider.CompletionHandler completion);
}
