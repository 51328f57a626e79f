/*
 * Checks the paywall for locked stories through the timeline bridge's shouldViewWidget, which the
 * page's script calls. A signed-out reader is refused and sees the paywall in a dialog. Signing in
 * closes it. A verify link that finds the subscription lapsed locks the story again. Another test
 * follows the paywall's sign-in link. A third starts a local HTTP decision endpoint through
 * ZephrLaunch and checks that its answer decides access. story fetches one story's JSON the way
 * the page gets it, and the other tests share it.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.AuthTesting.await;
import static com.altero.pugpigbolt.AuthTesting.find;
import static org.junit.Assert.*;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.AuthTesting;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.auth.LoginFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import stubs.SignInServer;

@RunWith(AppTestRunner.class)
public class PaywallTest {
    /**
     * A fresh activity controller for each test, set by start before the test runs.
     */
    private ActivityController<TabContainerActivity> tabs;

    @Before
    public void start() {
        tabs = AuthTesting.tabs();
    }

    @Test
    public void aLockedStoryShowsThePaywallUntilTheReaderSignsInAndAgainOnceTheSubscriptionLapses() throws Exception {
        // Registers a reader on the sign-in server; the empty map adds nothing beyond the
        // defaults.
        AuthTesting.addReader(Map.of());
        TimelineFragment.TimelineBridge bridge = (TimelineFragment.TimelineBridge) AuthTesting.bridge(tabs.get());
        String story = story(bridge, "news-4");
        AuthTesting.open(tabs, "https://localhost/c/verify"); // signed out: nothing to verify
        // Still signed out, so the locked story is refused.
        assertEquals("false", bridge.shouldViewWidget(story));
        // The paywall is added on a later main-thread step, so the looper runs a second before the
        // lookup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View paywall = find(tabs.get(), PaywallFragment.class).requireView();
        // The paywall sits inside a PaywallDialogFragment, which is what the sign-in step below
        // waits to see closed.
        assertTrue(find(tabs.get(), PaywallFragment.class).getParentFragment() instanceof PaywallDialogFragment);
        assertEquals("Subscribe to read this story.", ((TextView) paywall.findViewById(R.id.paywall_introduction)).getText().toString());
        // The sign-in link shows even when nothing can be bought.
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.paywall_already_subscribed).getVisibility());
        // no store under Robolectric: nothing to buy or subscribe to
        assertEquals(View.GONE, paywall.findViewById(R.id.paywall_subscribe_button).getVisibility());
        assertEquals(View.GONE, paywall.findViewById(R.id.paywall_purchase_button).getVisibility());

        // A HashMap copy hands login a mutable map, where Map.of would be immutable.
        App.getAuth().login(new HashMap<>(Map.of("email", AuthTesting.EMAIL, "password", AuthTesting.PASSWORD)));
        // Sign-in granting access closes the paywall dialog.
        await(() -> find(tabs.get(), PaywallDialogFragment.class) == null);
        assertEquals("true", bridge.shouldViewWidget(story));

        // the verify link asks the sign-in server again, which now holds the subscription lapsed
        SignInServer.setActive(AuthTesting.EMAIL, false);
        AuthTesting.open(tabs, "https://localhost/c/verify");
        // Losing access follows the verify request asynchronously, so this polls before asking
        // again.
        await(() -> !App.getAuth().hasAccess());
        assertEquals("false", bridge.shouldViewWidget(story));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(find(tabs.get(), PaywallFragment.class));
    }

    /** The paywall's "already a subscriber" link opens the sign-in screen; its cancel button is labelled. */
    @Test
    public void thePaywallLinksToSignIn() throws Exception {
        // No reader is added in this test, so the bridge refuses and the paywall opens.
        TimelineFragment.TimelineBridge bridge = (TimelineFragment.TimelineBridge) AuthTesting.bridge(tabs.get());
        bridge.shouldViewWidget(story(bridge, "news-4"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View paywall = find(tabs.get(), PaywallFragment.class).requireView();
        assertEquals("Cancel", ((TextView) paywall.findViewById(R.id.paywall_cancel_button)).getText().toString());
        TextView signIn = paywall.findViewById(R.id.paywall_already_subscribed);
        assertEquals("Already a subscriber? Sign in", signIn.getText().toString());
        ((Spanned) signIn.getText()).getSpans(0, signIn.length(), ClickableSpan.class)[0].onClick(signIn);
        await(() -> find(tabs.get(), LoginFragment.class) != null);
    }

    /** With a Zephr paywall the page waits for the decision service: "allow" opens a locked story, anything else keeps it locked. */
    @Test
    @Config(application = ZephrLaunch.class)
    public void aZephrPaywallOpensALockedStoryOnlyWhenTheDecisionAllows() throws Exception {
        TimelineFragment.TimelineBridge bridge = (TimelineFragment.TimelineBridge) AuthTesting.bridge(tabs.get());
        String story = story(bridge, "news-4");
        // The handler reads this volatile field on each request, so setting it before asking
        // decides the next answer.
        ZephrLaunch.decision = "allow";
        assertEquals("true", shouldView(bridge, story));
        // The request body carries the feature slug set in the config.
        assertTrue(ZephrLaunch.asked.contains("\"sdkFeatureSlug\":\"article\""));
        ZephrLaunch.decision = "deny";
        // Any answer other than "allow" keeps the story locked.
        assertEquals("false", shouldView(bridge, story));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(find(tabs.get(), PaywallFragment.class));
    }

    /** As the page's script calls the bridge: off the main thread, which the decision's answer needs. */
    private static String shouldView(TimelineFragment.TimelineBridge bridge, String story) throws Exception {
        // Carries the worker thread's answer back to the test thread.
        AtomicReference<String> answer = new AtomicReference<>();
        Thread page = new Thread(() -> answer.set(bridge.shouldViewWidget(story)));
        page.start();
        // Polls until the worker has finished, after which answer holds what the bridge returned.
        await(() -> !page.isAlive());
        return answer.get();
    }

    /** Launched with a Zephr paywall whose decision endpoint is this test's: it answers what the test sets. */
    public static class ZephrLaunch extends AuthTesting.FetchedConfig {
        /**
         * decision is sent in the next response and asked records the last request body; both are
         * volatile because the server's handler thread and the test thread share them.
         */
        static volatile String decision, asked;
        private static HttpServer server;

        @Override
        protected void edit(JSONObject config) throws JSONException {
            try {
                // Port 0 lets the system pick a free port, bound to loopback only; backlog 0 takes
                // the system default.
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/decision", exchange -> {
                // Keeps the whole request body for the test to inspect.
                asked = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                // Answers {"outputValue": "<decision>"} with whatever the test last set.
                byte[] body = ("{\"outputValue\": \"" + decision + "\"}").getBytes(StandardCharsets.UTF_8);
                // The declared content length must match the body's byte count.
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // The endpoint uses the port the server actually got.
            config.put("paywall", new JSONObject().put("type", "zephr").put("parameters", new JSONObject()
                    .put("endpoint", "http://localhost:" + server.getAddress().getPort() + "/decision").put("sdkFeatureSlug", "article")));
        }

        @Override
        public void onTerminate() {
            // Stopping with no delay frees the port when the app terminates, before the next
            // test's server starts.
            server.stop(0);
            super.onTerminate();
        }
    }

    /** A story of the timeline as its page gets it from the bridge. */
    static String story(TimelineFragment.TimelineBridge bridge, String id) throws Exception {
        // Waits until the bridge's stories JSON mentions the id, since the timeline loads
        // asynchronously.
        await(() -> bridge.stories().contains("\"" + id + "\""));
        JSONArray stories = new JSONObject(bridge.stories()).getJSONArray("stories");
        for (int i = 0; i < stories.length(); i++) {
            // org.json writes objects without spaces, so the "id":"…" substring matches, and the
            // story is returned as JSON text, the form the bridge takes.
            if (stories.optJSONObject(i).toString().contains("\"id\":\"" + id + "\"")) return stories.optJSONObject(i).toString();
        }
        // Reached only if the id appeared in the text but no story object carries it.
        throw new AssertionError("no story " + id);
    }
}
