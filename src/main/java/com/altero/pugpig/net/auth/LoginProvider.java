/*
 * Lets PugpigAuthorisation delegate sign-in to another mechanism, which reports a token or an
 * error through the handler.
 */
package com.altero.pugpig.net.auth;

import androidx.navigation.NavDirections;

/**
 * Pluggable login for a PugpigAuthorisation. The result is an access token or an error.
 */
public interface LoginProvider {

    interface CompletionHandler {
        void run(String accessToken, Exception error);
    }

    NavDirections loginWithCompletionHandler(PugpigAuthorisation.AuthSessionType authSessionType, CompletionHandler completion);
}
