/*
 * Renews an expired access token asynchronously, then passes either the new token or an error
 * message and exception to a completion callback.
 */
package com.altero.pugpig.net.auth;

/**
 * A login provider that can renew an expired access token itself.
 */
public interface RenewProvider {

    interface CompletionHandler {
        void run(String accessToken, String errorMessage, Exception error);
    }

    void renewTokenWithCompletionHandler(String expiredToken, CompletionHandler completion);
}
