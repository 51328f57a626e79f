package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.AuthTesting.await;
import static com.altero.pugpigbolt.AuthTesting.find;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.TextView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.AuthTesting;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import stubs.SignInServer;

@RunWith(AppTestRunner.class)
public class PaywallTest {
    private ActivityController<TabContainerActivity> tabs;

    @Before
    public void start() {
        tabs = AuthTesting.tabs();
    }

    @After
    public void signOut() {
        AuthTesting.close(tabs);
    }

    @Test
    public void aLockedStoryShowsThePaywallUntilTheReaderSignsIn() throws Exception {
        TimelineFragment.TimelineBridge bridge = (TimelineFragment.TimelineBridge) AuthTesting.bridge(tabs.get());
        String story = story(bridge, "news-4");
        assertEquals("false", bridge.shouldViewWidget(story));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View paywall = find(tabs.get(), PaywallFragment.class).requireView();
        assertTrue(find(tabs.get(), PaywallFragment.class).getParentFragment() instanceof PaywallDialogFragment);
        assertEquals("Subscribe to read this story.", ((TextView) paywall.findViewById(R.id.paywall_introduction)).getText().toString());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.paywall_already_subscribed).getVisibility());
        // no store under Robolectric: nothing to buy or subscribe to
        assertEquals(View.GONE, paywall.findViewById(R.id.paywall_subscribe_button).getVisibility());
        assertEquals(View.GONE, paywall.findViewById(R.id.paywall_purchase_button).getVisibility());

        App.getAuth().login(new HashMap<>(Map.of("email", SignInServer.USER, "password", SignInServer.PASSWORD)));
        await(() -> find(tabs.get(), PaywallDialogFragment.class) == null);
        assertEquals("true", bridge.shouldViewWidget(story));
    }

    /** A story of the timeline as its page gets it from the bridge. */
    static String story(TimelineFragment.TimelineBridge bridge, String id) throws Exception {
        await(() -> bridge.stories().contains("\"" + id + "\""));
        JSONArray stories = new JSONObject(bridge.stories()).getJSONArray("stories");
        for (int i = 0; i < stories.length(); i++) {
            if (stories.optJSONObject(i).toString().contains("\"id\":\"" + id + "\"")) return stories.optJSONObject(i).toString();
        }
        throw new AssertionError("no story " + id);
    }
}
