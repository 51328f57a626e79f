/*
 * Runs an OAuth2 authorization-code login with PKCE on top of the inherited web login flow, and
 * renews access tokens with a stored refresh token. A login call creates a random verifier, writes
 * its SHA-256 challenge into the chosen auth URI and then hands control to the superclass; when
 * the callback URL is handled, the returned code is posted with that verifier to the token
 * endpoint. The codeVerifier field is the state shared between these two steps, so the callback
 * must follow a login call on the same instance. Code exchange and renewal both post form bodies
 * that start from the configured default fields, read access_token from the JSON reply, and save
 * any refresh_token in the store that renewal later reads from.
 */
package com.altero.pugpig.net.auth;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;

import androidx.navigation.NavDirections;
import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.altero.pugpig.net.AsynchronousDownloadCompletionHandler;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.net.URLResponse;
import com.altero.pugpig.util.DataUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.JSONUtils;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class KGOAuth2PKCELoginProvider extends WebLoginProvider implements RenewProvider {

    /**
     * Holds the verifier from the latest login call; each login overwrites it, so only the most
     * recent challenge can be matched at the token exchange.
     */
    private String codeVerifier = null;
    private final URL tokenExchangeURL;
    /**
     * Configured form fields that open the body of every token request, before the grant-specific
     * fields.
     */
    private final Map<String, String> tokenExchangeQueryParams;
    private final SecureRandom secureRandom;
    /**
     * Created lazily and then cached by getSharedPreferences; always read through that method.
     */
    private SharedPreferences _sharedPreferences;

    public KGOAuth2PKCELoginProvider(final BoltConfig.PKCEAuthConfig pkceAuthConfig) {
        super(pkceAuthConfig);
        tokenExchangeURL = pkceAuthConfig.tokenExchangeEndpoint;
        tokenExchangeQueryParams = pkceAuthConfig.tokenExchangePostParams;
        secureRandom = new SecureRandom();
    }

    // Encrypted store for the refresh token; migrates any plaintext token and falls back to the plain store on failure
    private SharedPreferences getSharedPreferences() {
        if (_sharedPreferences == null){
            try {
                String alias = MasterKeys.getOrCreate(
                        MasterKeys.AES256_GCM_SPEC);
                _sharedPreferences = EncryptedSharedPreferences.create(
                        "oidc_store",
                        alias,
                        App.getContext(),
                        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                );
                final String refreshTokenEncrypted = _sharedPreferences.getString("refresh_token", null);
                // The plaintext token is copied only when the encrypted store has none, so an
                // existing encrypted token wins over an older plaintext one.
                if (refreshTokenEncrypted == null) {
                    final String refreshTokenPlaintext = App.getSharedPreferences().getString("refresh_token", null);
                    if (refreshTokenPlaintext != null) {
                        _sharedPreferences.edit().putString("refresh_token", refreshTokenPlaintext).commit();
                    }
                }
                // The plaintext copy is removed whether or not it was migrated, leaving the
                // encrypted store as the only holder.
                App.getSharedPreferences().edit().remove("refresh_token").commit();
            } catch (GeneralSecurityException | IOException exception) {
                App.trackNonFatalException(exception);
                // After this fallback the field is non-null, so later calls keep using the plain
                // store and do not try the encrypted one again.
                _sharedPreferences = App.getSharedPreferences();
            }
        }
        return _sharedPreferences;
    }


    @Override
    public NavDirections loginWithCompletionHandler(PugpigAuthorisation.AuthSessionType authSessionType, final LoginProvider.CompletionHandler completion) {
        // A second login while one is in progress fails at once, without touching the verifier or
        // any URI.
        if (isBusy()) {
            completion.run(null, new Exception("busy"));
            return null;
        }

        // 32 random bytes encode as 43 URL-safe Base64 characters without padding or line breaks.
        byte[] bytes = new byte[32];
        secureRandom.nextBytes(bytes);
        codeVerifier = Base64.encodeToString(bytes, Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);

        // The challenge is the URL-safe, unpadded Base64 of the SHA-256 of the verifier's
        // characters; the 32-byte digest also encodes to 43 characters.
        String encoded = Base64.encodeToString(
          DataUtils.SHA256Digest(codeVerifier.getBytes()), Base64.NO_WRAP | Base64.NO_PADDING | Base64.URL_SAFE);

        // requiredAuth and register use their own URI only when it is non-null and non-empty,
        // otherwise signInUri gets the challenge; a session type with no case here leaves every
        // URI unchanged.
        switch (authSessionType) {
            case requiredAuth:
                if (this.requiredAuthUri != null && !TextUtils.isEmpty(this.requiredAuthUri.toString()))
                    this.requiredAuthUri = appendCodeChallenge(this.requiredAuthUri, encoded);
                else
                    this.signInUri = appendCodeChallenge(this.signInUri, encoded);
                break;
            case register:
                if (this.registerUri != null && !TextUtils.isEmpty(this.registerUri.toString()))
                    this.registerUri = appendCodeChallenge(this.registerUri, encoded);
                else
                    this.signInUri = appendCodeChallenge(this.signInUri, encoded);
                break;
            case signIn:
                this.signInUri = appendCodeChallenge(this.signInUri, encoded);
                break;
        }
        return super.loginWithCompletionHandler(authSessionType, completion);
    }

    /**
     * Rebuilds the query so a repeated login replaces the old challenge instead of adding a second
     * one, e.g. "?client_id=x&code_challenge=old" becomes "?client_id=x&code_challenge=new". Only
     * the first value of each name is kept, so "a=1&a=2" becomes "a=1".
     */
    private Uri appendCodeChallenge(Uri uri, String codeChallenge) {
        final Uri.Builder builder = uri.buildUpon();
        builder.clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            if (!name.equals("code_challenge"))
                builder.appendQueryParameter(name, uri.getQueryParameter(name));
        }
        builder.appendQueryParameter("code_challenge", codeChallenge);
        return builder.build();
    }


    @Override
    protected void continueWithCallbackUrl(final String callbackUrl,
                                           final LoginProvider.CompletionHandler completion) {
        final Uri loginUri = Uri.parse(callbackUrl);
        final String code = loginUri.getQueryParameter("code");

        final URLRequest tokenRequest = new URLRequest(this.tokenExchangeURL);
        tokenRequest.setHTTPMethod("POST");

        // Default fields come first, then the grant type, the code from the callback and the
        // verifier that produced the challenge.
        final Uri.Builder builder = formBuilderWithDefaults();
        builder.appendQueryParameter("grant_type", "authorization_code");
        builder.appendQueryParameter("code", code);
        builder.appendQueryParameter("code_verifier", codeVerifier);

        // The encoded query has the form "k1=v1&k2=v2", which is sent as the UTF-8 POST body.
        final String str = builder.build().getEncodedQuery();
        final byte[] bytes = StringUtils.stringDataUsingEncoding(str, "UTF-8");
        tokenRequest.setHTTPBody(bytes);

        new AsynchronousDownloader(tokenRequest, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception e) {
                // Failures are reported in order: transport error, then missing body, then
                // malformed JSON or a missing access_token; each ends the handler with a null
                // token.
                if (e != null) {
                    App.getLog().d("PKCE login error: %s", e.getLocalizedMessage());
                    completion.run(null, e);
                    return;
                }
                if (data == null) {
                    App.getLog().d("PKCE login error: empty response");
                    completion.run(null, new Exception("No data"));
                    return;
                }
                final String accessToken;
                try {
                    final JSONObject json = new JSONObject(new String(data));
                    // getString throws when access_token is absent, which is reported through the
                    // catch below; refresh_token is optional.
                    accessToken = json.getString("access_token");
                    String refreshToken = JSONUtils.string(json, "refresh_token");
                    if (refreshToken != null) {
                        getSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                    }
                } catch (JSONException jsonException) {
                    completion.run(null, jsonException);
                    return;
                }
                // Runs outside the try, so an exception thrown by the completion is not reported
                // again as a JSON error.
                completion.run(accessToken, null);
            }
        });
    }

    @Override
    public void renewTokenWithCompletionHandler(String expiredToken, final RenewProvider.CompletionHandler completion) {
        // Without a stored refresh token no request is made; the failure is reported as a message
        // in the second argument.
        String refreshToken = getSharedPreferences().getString("refresh_token", null);
        if (TextUtils.isEmpty(refreshToken)) {
            completion.run(null, "No refresh_token", null);
            return;
        }
        final URLRequest tokenRequest = new URLRequest(this.tokenExchangeURL);
        tokenRequest.setHTTPMethod("POST");

        final Uri.Builder builder = formBuilderWithDefaults();
        builder.appendQueryParameter("grant_type", "refresh_token");
        builder.appendQueryParameter("refresh_token", refreshToken);

        final String str = builder.build().getEncodedQuery();
        final byte[] bytes = StringUtils.stringDataUsingEncoding(str, "UTF-8");
        tokenRequest.setHTTPBody(bytes);

        new AsynchronousDownloader(tokenRequest, new AsynchronousDownloadCompletionHandler() {
            @Override
            public void run(URLResponse response, byte[] data, Exception e) {
                if (e != null) {
                    App.getLog().d("PKCE renew error: %s", e.getLocalizedMessage());
                    completion.run(null, null, e);
                    return;
                }
                if (data == null) {
                    App.getLog().d("PKCE renew error: empty response");
                    completion.run(null, null, new Exception("No data"));
                    return;
                }
                final String accessToken;
                try {
                    final JSONObject json = new JSONObject(new String(data));
                    accessToken = json.getString("access_token");
                    String refreshToken = JSONUtils.string(json, "refresh_token");
                    // An empty or missing refresh_token leaves the stored one in place, so the
                    // stored token changes only when the server sends a new value.
                    if (!TextUtils.isEmpty(refreshToken)) {
                        getSharedPreferences().edit().putString("refresh_token", refreshToken).commit();
                    }
                } catch (JSONException jsonException) {
                    completion.run(null, null, jsonException);
                    return;
                }
                completion.run(accessToken, null, null);
            }
        });
    }

    /**
     * Returns a new builder seeded with the configured fields, so each request starts from the
     * same defaults.
     */
    private Uri.Builder formBuilderWithDefaults() {
        final Uri.Builder builder = new Uri.Builder();
        for (Map.Entry<String, String> param : this.tokenExchangeQueryParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        return builder;
    }

}
