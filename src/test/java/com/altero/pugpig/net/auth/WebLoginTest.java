/*
 * Robolectric tests of web sign-in. The fetched config is edited so the account provider uses a
 * browser page with a code exchange, and a browser is registered with the package manager. Each
 * test follows the started intents from the tab host to the sign-in activity, out to the page, and
 * back through UrlActivity with the redirect. The first test lets the local server redirect with a
 * real code and expects an active status. The second closes the page, then returns a code the
 * server never issued, and expects two auth messages and an inactive state.
 */
package com.altero.pugpig.net.auth;

import static com.altero.pugpigbolt.AuthTesting.authorisationStatus;
import static com.altero.pugpigbolt.AuthTesting.await;
import static com.altero.pugpigbolt.AuthTesting.open;
import static org.junit.Assert.*;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.AuthTesting;
import com.altero.pugpigbolt.ui.UrlActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPackageManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import stubs.SignInServer;

/** Launched with a config whose account provider is OAuth2 PKCE. */
@RunWith(AppTestRunner.class)
@Config(application = WebLoginTest.Launch.class)
public class WebLoginTest {
    public static class Launch extends AuthTesting.FetchedConfig {
        @Override
        protected void edit(JSONObject config) throws JSONException {
            // The encoded redirect URI names the same callback as callback_scheme, callback_host
            // and callback_path below.
            String callback = "redirect_uri=https%3A%2F%2Flocalhost%2Foauth%2Fcallback";
            // Replaces the config's first auth provider with a PKCE provider named account.
            config.getJSONArray("auth").put(0, new JSONObject().put("name", "account").put("type", "PKCE").put("base_url", "https://localhost:8443/auth/")
                    .put("params", new JSONObject().put("sign_in_url", "https://localhost:8443/auth/authorize?client_id=reader&" + callback)
                            .put("register_url", "https://localhost:8443/auth/register?client_id=reader&" + callback)
                            .put("callback_scheme", "https").put("callback_host", "localhost").put("callback_path", "/oauth/callback")
                            .put("token_exchange_url", "https://localhost:8443/auth/token")
                            .put("token_exchange_post_params", new JSONObject().put("client_id", "reader"))));
        }
    }

    private ActivityController<TabContainerActivity> tabs;

    @Before
    public void start() {
        // the device has a browser
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // The filter matches https and http view intents, so the sign-in page resolves to this
        // browser activity.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        web.addDataScheme("http");
        ShadowPackageManager packages = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);
        tabs = AuthTesting.tabs();
    }

    @Test
    public void signingInOnThePublishersPageCompletesOnTheRedirect() throws Exception {
        // The reader and a web session are set up first, so browse gets a 302 from the authorize
        // page.
        AuthTesting.addReader(Map.of());
        SignInServer.signInOnWeb(AuthTesting.EMAIL);
        // Opening this path makes the tab host start the web login activity, which signInPage
        // takes next from the started-activity queue.
        open(tabs, "https://localhost/c/signin");
        ActivityController<WebLoginProviderManagementActivity> web = signInPage();
        // started() pops one intent, so the order matters: signInPage has already taken the
        // activity intent, and this one is the page for the browser.
        Uri page = started().getData();
        assertEquals("/auth/authorize", page.getPath());
        assertEquals("reader", page.getQueryParameter("client_id"));
        // 43 characters is the unpadded base64url length of a 32-byte value, which fits an S256
        // code challenge.
        assertEquals(43, page.getQueryParameter("code_challenge").length());

        // browse returns the redirect location carrying the code, and redirect feeds it back
        // through the app.
        redirect(web, browse(page));
        // The code exchange completes off the test thread, so the test waits for access.
        await(() -> App.getAuth().hasAccess());
        JSONObject status = authorisationStatus(tabs.get());
        assertEquals("active", status.getString("state"));
        assertTrue(status.getString("token").startsWith("account-"));
        // The waiting activity finishes once the redirect is handled.
        assertTrue(web.get().isFinishing());
    }

    @Test
    public void aClosedPageOrACodeTheServerDidNotIssueLeavesTheReaderSignedOut() throws Exception {
        List<String> messages = new ArrayList<>();
        // Collects each auth-change message under listener key 0; the finally block removes the
        // listener so it cannot outlive the test.
        App.getAuth().addOnAuthChanged(0, messages::add);
        try {
            open(tabs, "https://localhost/c/register");
            ActivityController<WebLoginProviderManagementActivity> web = signInPage();
            assertEquals("/auth/register", started().getData().getPath());
            // Pausing and resuming with no redirect stands for closing the browser tab; the
            // activity then finishes and one message arrives.
            web.pause().resume();
            assertTrue(web.get().isFinishing());
            assertEquals(1, messages.size());

            open(tabs, "https://localhost/c/signin");
            web = signInPage();
            started();
            // The callback carries a code the server never issued, so the exchange fails and the
            // second message reports the error.
            redirect(web, "https://localhost/oauth/callback?code=forged");
            await(() -> messages.size() == 2);
            assertTrue(messages.get(1), messages.get(1).startsWith("Something went wrong"));
            assertFalse(App.getAuth().isLoggedIn());
            assertEquals("inactive", authorisationStatus(tabs.get()).getString("state"));
        } finally {
            App.getAuth().removeOnAuthChanged(0);
        }
    }

    /**
     * Pops the next intent the app started; each call consumes one, so calls must follow the order
     * in which the app starts activities.
     */
    private static Intent started() {
        return Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The activity the web sign-in starts; it opens the page in a browser tab and waits under it. */
    private static ActivityController<WebLoginProviderManagementActivity> signInPage() {
        Intent intent = started();
        assertEquals(WebLoginProviderManagementActivity.class.getName(), intent.getComponent().getClassName());
        // setup followed by pause leaves the activity in the background, as when the browser tab
        // covers it.
        return Robolectric.buildActivity(WebLoginProviderManagementActivity.class, intent).setup().pause();
    }

    /** The browser on the sign-in page: the reader is signed in there and the page redirects. */
    private static String browse(Uri page) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(page.toString()).openConnection();
        // Redirects are not followed, so the Location header with the code is read directly
        // instead of fetching the callback.
        connection.setInstanceFollowRedirects(false);
        // A 302 shows that the page accepted the web session without showing a form.
        assertEquals(302, connection.getResponseCode());
        return connection.getHeaderField("Location");
    }

    /** The browser opens the redirect: UrlActivity hands it to the running tab host, which hands it to the waiting activity. */
    private void redirect(ActivityController<WebLoginProviderManagementActivity> web, String location) {
        ActivityController<UrlActivity> url = Robolectric.buildActivity(UrlActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(location)));
        // Marked as not the task root, as when the link opens over an app that is already running.
        Shadows.shadowOf(url.get()).setIsTaskRoot(false);
        url.setup();
        // The intent UrlActivity starts is delivered to the tab host as a new intent. The one the
        // tab host starts in turn goes to the waiting activity, which resumes to handle it.
        tabs.newIntent(started());
        web.newIntent(started()).resume();
    }
}
