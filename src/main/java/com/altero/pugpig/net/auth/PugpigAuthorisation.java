/*
 * Keeps one publisher sign-in session: a token, whether it grants a subscription, the issues it
 * allows, a server message and user categories. initWithName loads these from UserDefaults and
 * re-verifies them. Every sign-in path, whether form, login provider or renewal, stores a token
 * through setToken and then runs verifySubscription, whose answer replaces the state through
 * applyVerifiedSubscription. Every change is saved at once and announced with AuthorisationUpdated
 * broadcasts tagged with the name. All server calls go through request, which builds a GET URL or
 * POST body and hands parsed XML or an error to a callback.
 */
package com.altero.pugpig.net.auth;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import androidx.navigation.NavDirections;

import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.IRunnableWith2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;

/**
 * Third-party (publisher account) authorisation against a Pugpig sign-in server. Signing in
 * (with form fields, or through a LoginProvider) gives a token; verify_subscription tells what
 * the token grants: <subscription state="active|inactive|suspended|stale" message="..."> with
 * optional <issues><issue/></issues> and <userinfo><category scheme term/></userinfo>. A "stale"
 * token is renewed once and verified again. The token and the last verified state are kept in
 * UserDefaults under the authorisation's name. Answers arrive, and completions run, on the main
 * thread.
 */
public class PugpigAuthorisation implements Authorisation {

    public enum AuthSessionType { signIn, register, requiredAuth }

    public interface PugpigAuthorisationLoginCompletionHandler {
        void run(AuthError error);
    }

    private static final String KGPPToken = "KGPPToken";
    private static final String KGPPSubscriptionActive = "KGPPSubscriptionActive";
    private static final String KGPPAllowedIssues = "KGPPAllowedIssues";
    private static final String KGPPSubscriptionMessage = "KGPPSubscriptionMessage";
    private static final String KGPPUserInfo = "KGPPUserInfo";
    /**
     * Exactly the keys that hold per-name state, and the only ones migration moves.
     */
    private static final String[] storedKeys = {KGPPToken, KGPPSubscriptionActive, KGPPAllowedIssues, KGPPSubscriptionMessage, KGPPUserInfo};

    /**
     * Also the storage key suffix and the broadcast provider; null until initWithName, which is
     * what isEnabled checks.
     */
    public String name;
    public LoginProvider loginProvider;
    public String registerReceiptEndpoint;

    private String subsPageFormat;
    private String renewPageFormat;
    private String verifyPageFormat;
    private String extraParams;
    /**
     * Empty by default so concatenation adds nothing; it is appended raw, so any separator has to
     * be part of the value itself.
     */
    private String defaultParams = "";

    private String token;
    private boolean subscriptionActive;
    /**
     * Null means no issues list, so the subscription decides; an empty list means no issue is
     * allowed.
     */
    private ArrayList<String> allowedIssues;
    private String subscriptionMessage;
    private Dictionary userInfo;

    /**
     * Apps before per-name storage kept one authorisation under the bare keys; they are moved
     * under this name unless it already has its own.
     */
    public static void migratePublishAuthorisation(String name) {
        SharedPreferences settings = UserDefaults.settings;
        Map<String, ?> stored = settings.getAll();
        SharedPreferences.Editor editor = settings.edit();
        for (String key : storedKeys) {
            Object value = stored.get(key);
            // Skips keys with no bare value and keys this name already has, so a second run
            // changes nothing and newer state is never overwritten; in the second case the bare
            // key stays.
            if (value == null || settings.contains(key + name)) continue;

            // Booleans keep their type, while any other value is rewritten as its toString.
            if (value instanceof Boolean) {
                editor.putBoolean(key + name, (Boolean) value);
            } else {
                editor.putString(key + name, value.toString());
            }
            editor.remove(key);
        }
        // apply writes to disk in the background, but the in-memory preferences show the moves at
        // once.
        editor.apply();
    }

    public void setDefaultParams(String defaultParams) {
        this.defaultParams = defaultParams;
    }

    /**
     * The page formats take the form-encoded sign-in fields, or the token; the default params
     * and the extra params are appended to every request.
     */
    public void initWithName(String name, String subsPageFormat, String renewPageFormat, String verifyPageFormat, String extraParams) {
        this.name = name;
        this.subsPageFormat = subsPageFormat;
        this.renewPageFormat = renewPageFormat;
        this.verifyPageFormat = verifyPageFormat;
        this.extraParams = extraParams;

        UserDefaults userDefaults = new UserDefaults();
        // Keys are the constant followed by the name, so name "main" reads "KGPPTokenmain".
        token = userDefaults.stringForKey(KGPPToken + name);
        subscriptionActive = userDefaults.boolForKey(KGPPSubscriptionActive + name);
        allowedIssues = userDefaults.stringsForKey(KGPPAllowedIssues + name);
        subscriptionMessage = userDefaults.stringForKey(KGPPSubscriptionMessage + name);
        userInfo = userDefaults.dictionaryForKey(KGPPUserInfo + name);

        // The stored state is only what was last verified, so it is checked again
        verifySubscription();
    }

    /** Asks the sign-in server again what the token grants; signed out, there is nothing to ask. */
    public void verifySubscription() {
        if (hasLoggedIn()) {
            // No completion is passed, so results show only through saved state and broadcasts,
            // and renewal is allowed.
            verifySubscription(null, true);
        }
    }

    public boolean isEnabled() {
        return name != null;
    }

    public BoltConfig.AuthConfig getAuthConfig() {
        return App.getConfig().getAuthConfigForKey(name);
    }

    public boolean isRedirectUrl(Uri uri) {
        // Only web providers recognise redirects; any other provider, or none, answers false.
        return loginProvider instanceof WebLoginProvider && ((WebLoginProvider) loginProvider).isRedirectUrl(uri);
    }

    public boolean hasLoggedIn() {
        // Null and empty tokens both count as signed out.
        return !TextUtils.isEmpty(token);
    }

    public String activeToken() {
        return token;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        return subscriptionActive;
    }

    public boolean hasIssueGrants() {
        return allowedIssues != null;
    }

    /**
     * Without an issues list the subscription decides. An entry ending in "*" matches as a prefix.
     */
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // With no list, the subscription decides even for a null identifier; with a list, a null
        // identifier never matches.
        if (allowedIssues == null) return subscriptionActive;
        if (productIdentifier == null) return false;

        for (String issue : allowedIssues) {
            // Entry "mag-*" matches "mag-12", entry "mag-12" matches only itself, and a lone "*"
            // matches every identifier.
            if (issue.endsWith("*") ? productIdentifier.startsWith(issue.substring(0, issue.length() - 1)) : issue.equals(productIdentifier)) {
                return true;
            }
        }
        return false;
    }

    public String subscriptionMessage() {
        return subscriptionMessage;
    }

    @Override
    public Dictionary userInfo() {
        return userInfo;
    }

    /**
     * Without a login provider the app's own sign-in form is shown. A web login provider opens
     * its page itself and gives no direction.
     */
    public NavDirections loginNavDirection(AuthSessionType sessionType, PugpigAuthorisationLoginCompletionHandler completion) {
        if (loginProvider == null) {
            return NavGraphDirections.actionGlobalLogin();
        }

        return loginProvider.loginWithCompletionHandler(sessionType, (accessToken, error) -> {
            // An empty token fails with -1, keeping the provider's error as the cause even when
            // that error is null.
            if (TextUtils.isEmpty(accessToken)) {
                complete(completion, new AuthError(-1, error, null));
            } else {
                // The token is saved and announced before verification, so the account shows as
                // signed in even if verification then fails.
                setToken(accessToken);
                verifySubscription(completion, true);
            }
        });
    }

    /**
     * Sends the form fields to the sign-in page, which answers <token>...</token>, or an element
     * with a message attribute when it refuses.
     */
    public void loginWithSubscriberData(Dictionary subscriberData, PugpigAuthorisationLoginCompletionHandler completion) {
        // Checked before anything is built, so offline attempts fail at once with -9 and send no
        // request.
        if (!App.getDevice().isConnected()) {
            complete(completion, new AuthError(-9));
            return;
        }

        Uri.Builder form = new Uri.Builder();
        // Each field becomes an encoded query pair, so a field user with value "a b" is sent as
        // user=a%20b.
        Dictionary.toStringMap(subscriberData).forEach(form::appendQueryParameter);
        // With no fields the encoded query is null, and "" is used instead so the format still
        // fills.
        String query = form.build().getEncodedQuery();

        // Sent as a GET, so request appends the default and extra params to the formatted URL.
        request(String.format(subsPageFormat, query == null ? "" : query), null, (parser, error) -> {
            String newToken = parser != null ? parser.stringFromQuery("/token") : null;
            if (!TextUtils.isEmpty(newToken)) {
                setToken(newToken);
                verifySubscription(completion, true);
            } else if (parser != null) {
                complete(completion, new AuthError(-7, null, parser.stringFromQuery("/*/@message")));
            } else {
                complete(completion, new AuthError(-2, error, null));
            }
        });
    }

    /**
     * Posts the store receipt (Base64, as "receipt") with the token to the receipt endpoint, then
     * verifies again, as the account may have gained the store subscription. A server refusal
     * comes as <error message="..."/>.
     */
    public void linkTokenAndReceiptWithServer(String receipt, IRunnableWith<Exception> completion) {
        // The token and the Base64 receipt are form-encoded together, and NO_WRAP keeps the Base64
        // on one line, so no newlines end up encoded in it.
        String body = new Uri.Builder()
                .appendQueryParameter("token", token)
                .appendQueryParameter("receipt", Base64.encodeToString(StringUtils.stringDataUsingEncoding(receipt, "UTF-8"), Base64.NO_WRAP))
                .build().getEncodedQuery();

        // The params go into the POST body here, because request appends them to the URL only for
        // GETs.
        request(registerReceiptEndpoint, StringUtils.stringDataUsingEncoding(body + defaultParams + extraParams, "UTF-8"), (parser, error) -> {
            String refusal = parser != null ? parser.stringFromQuery("/error/@message") : null;
            // A refusal element wins over any transport error, and with neither the link counts as
            // done.
            Exception result = refusal != null ? new Exception(refusal) : error;
            if (result == null) {
                // Verification runs without a completion, so the caller hears only about the link,
                // before verification has answered.
                verifySubscription(null, true);
            }
            completion.run(result);
        });
    }

    public void logout() {
        token = null;
        subscriptionActive = false;
        allowedIssues = null;
        subscriptionMessage = null;
        userInfo = null;
        // Saved before broadcasting, so receivers that read storage already see the signed-out
        // state.
        save();

        // Sent as three broadcasts, one for each kind of change, since a broadcast carries a
        // single type.
        broadcastAuthorisationUpdated(ChangeType.login);
        broadcastAuthorisationUpdated(ChangeType.subscribe);
        broadcastAuthorisationUpdated(ChangeType.userinfo);
    }

    private void setToken(String newToken) {
        token = newToken;
        save();
        // Only login is announced, because the subscription state changes only once verification
        // answers.
        broadcastAuthorisationUpdated(ChangeType.login);
    }

    /**
     * A known state replaces the stored one; a login then ends with -4 when the subscription is
     * not active. A stale token is renewed when mayRenew is set. Failures keep the stored state.
     */
    private void verifySubscription(PugpigAuthorisationLoginCompletionHandler completion, boolean mayRenew) {
        // The token is URL-encoded into the verify page, and request appends the default and extra
        // params.
        request(String.format(verifyPageFormat, DeprecatedUtils.urlEncode(token)), null, (parser, error) -> {
            String state = parser != null ? parser.stringFromQuery("/subscription/@state") : null;
            // A stale token on the first pass is renewed. After a renewal mayRenew is false, so a
            // still-stale answer falls to the failure branch instead of renewing again.
            if ("stale".equals(state) && mayRenew) {
                renewToken(completion);
            } else if ("active".equals(state) || "inactive".equals(state) || "suspended".equals(state)) {
                applyVerifiedSubscription(parser, "active".equals(state));
                // active ends without an error; inactive and suspended end with -4 and the
                // server's message.
                complete(completion, subscriptionActive ? null : new AuthError(-4, null, subscriptionMessage));
            } else {
                App.getLog().d("%s - verify subscription failed: %s", name, state != null ? state : error);
                // An unknown or missing state in a parsed answer gives -1, and no answer gives -2;
                // either way the stored state is kept.
                complete(completion, parser != null ? new AuthError(-1) : new AuthError(-2, error, null));
            }
        });
    }

    private void applyVerifiedSubscription(XMLDOMParser parser, boolean active) {
        // A missing <issues> means subscription-only access; an empty one denies every issue
        ArrayList<String> issues = null;
        if (parser.stringFromQuery("/subscription/issues") != null) {
            issues = parser.stringsFromXPath("/subscription/issues/issue");
            // A present element with no issue children may give null here, so it becomes an empty
            // list to keep the meaning that every issue is denied.
            if (issues == null) issues = new ArrayList<>();
        }

        subscriptionActive = active;
        allowedIssues = issues;
        subscriptionMessage = parser.stringFromQuery("/subscription/@message");
        // Uses the same presence test, so a missing userinfo clears userInfo to null rather than
        // to an empty dictionary.
        userInfo = parser.stringFromQuery("/subscription/userinfo") != null ? parser.categoriesFromQuery("/subscription/userinfo/category") : null;
        // The whole verified state replaces the old one and is saved before the broadcasts go out.
        save();

        broadcastAuthorisationUpdated(ChangeType.subscribe);
        broadcastAuthorisationUpdated(ChangeType.userinfo);
    }

    /**
     * A login provider that can renew does it; otherwise the renew page answers with a new
     * <token>. A refused renewal signs out, as the expired token grants nothing any more.
     */
    private void renewToken(PugpigAuthorisationLoginCompletionHandler completion) {
        App.getAnalytics().trackRenewStarted();

        // Shared by both renewal paths, so a provider renewal and a renew page answer finish the
        // same way.
        RenewProvider.CompletionHandler renewed = (newToken, errorMessage, error) -> {
            if (!TextUtils.isEmpty(newToken)) {
                App.getAnalytics().trackRenewCompleted();
                setToken(newToken);
                // The new token is verified with renewal switched off, which stops a
                // renew-and-verify loop when the server keeps answering stale.
                verifySubscription(completion, false);
                return;
            }

            // A network error is tracked as "Network" with its message; otherwise as "Token" with
            // the server's message.
            App.getAnalytics().trackRenewFailed(error != null ? "Network" : "Token", error != null ? error.getLocalizedMessage() : errorMessage);
            // Only a refusal signs out, so a network failure keeps the token for a later attempt.
            if (error == null) {
                logout();
            }
            // Network failures give -2; refusals give -4 with the server's message, after the
            // sign-out above.
            complete(completion, new AuthError(error != null ? -2 : -4, error, errorMessage));
        };

        if (loginProvider instanceof RenewProvider) {
            ((RenewProvider) loginProvider).renewTokenWithCompletionHandler(token, renewed);
        } else {
            // The renew page answers <token> on success, or an element with a message attribute
            // when it refuses.
            request(String.format(renewPageFormat, DeprecatedUtils.urlEncode(token)), null, (parser, error) ->
                    renewed.run(parser != null ? parser.stringFromQuery("/token") : null, parser != null ? parser.stringFromQuery("/*/@message") : null, error));
        }
    }

    /**
     * GET, or POST when there is a body. The handler gets the parsed answer, or the error.
     */
    private void request(String url, byte[] body, IRunnableWith2<XMLDOMParser, Exception> handler) {
        // GETs get the default and extra params on the URL, while POSTs take the URL as it is, so
        // their callers put the params in the body.
        URLRequest request = new URLRequest(URLUtils.URLWithString(body == null ? url + defaultParams + extraParams : url));
        if (body != null) {
            request.setHTTPMethod("POST");
            request.setHTTPBody(body);
        }

        new AsynchronousDownloader(request, (response, data, error) -> {
            // A success with no body is turned into an error, so the handler always gets exactly
            // one of parser or error.
            if (error == null && data == null) error = new IOException("No data");
            // Any HTTP status with a body reaches the parser, so refusals are read from the XML
            // rather than from the status code.
            handler.run(error == null ? new XMLDOMParser(data) : null, error);
        });
    }

    /**
     * Writes all five fields every time, then synchronizes, so storage always mirrors the fields
     * as a whole.
     */
    private void save() {
        UserDefaults userDefaults = new UserDefaults();
        userDefaults.setObject(token, KGPPToken + name);
        userDefaults.setBool(subscriptionActive, KGPPSubscriptionActive + name);
        userDefaults.setObject(allowedIssues, KGPPAllowedIssues + name);
        userDefaults.setObject(subscriptionMessage, KGPPSubscriptionMessage + name);
        userDefaults.setObject(userInfo, KGPPUserInfo + name);
        userDefaults.synchronize();
    }

    private void complete(PugpigAuthorisationLoginCompletionHandler completion, AuthError error) {
        // Background verifications pass null and so finish silently.
        if (completion != null) {
            completion.run(error);
        }
    }

    private void broadcastAuthorisationUpdated(ChangeType changeType) {
        Bundle bundle = new Bundle();
        // The provider is this authorisation's name, which tells receivers which account changed;
        // no identifier is added.
        bundle.putString("provider", name);
        bundle.putSerializable("type", changeType);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);
    }
}
