/*
 * Completes a web login by taking the access token straight from the callback URL, with no code
 * exchange step.
 */
package com.altero.pugpig.net.auth;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.domain.BoltConfig;

/**
 * OAuth2 implicit flow: the callback URL carries the access token itself, in the configured
 * parameter. Expired tokens are renewed by the sign-in server (PugpigAuthorisation's renew page).
 */
public class ImplicitFlowWithRenewableAccessTokenWebLoginProvider extends WebLoginProvider {

    private final String callbackParamName;

    public ImplicitFlowWithRenewableAccessTokenWebLoginProvider(BoltConfig.WebAuthConfig config) {
        super(config);
        callbackParamName = config.callbackParamName;
    }

    @Override
    protected void continueWithCallbackUrl(String callbackUrl, LoginProvider.CompletionHandler completion) {
        Uri uri = Uri.parse(callbackUrl);
        // The query is tried first: with callbackParamName "access_token",
        // ".../cb?access_token=abc" yields "abc".
        String accessToken = uri.getQueryParameter(callbackParamName);
        // The implicit flow usually returns the token in the fragment rather than the query
        if (accessToken == null && uri.getEncodedFragment() != null) {
            // Prefixing "?" lets Uri read the fragment as a query, so "#access_token=abc&x=1" is
            // parsed like "?access_token=abc&x=1".
            accessToken = Uri.parse("?" + uri.getEncodedFragment()).getQueryParameter(callbackParamName);
        }

        // Missing and empty values both fail, so the handler gets either a token or an error,
        // never both.
        if (TextUtils.isEmpty(accessToken)) {
            completion.run(null, new Exception("No " + callbackParamName + " in the callback"));
        } else {
            completion.run(accessToken, null);
        }
    }
}
