/*
 * Checks a metered paywall, where a fixed number of locked stories open before the paywall shows.
 * Launch rewrites the fetched config before the app starts so that the meter allows exactly one
 * story. The test asks the timeline bridge about locked stories in turn. It then checks that the
 * banner counts down, that a story already granted stays open, and that the next locked story
 * brings up the paywall.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.AuthTesting.find;
import static org.junit.Assert.*;

import android.widget.TextView;

import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.AuthTesting;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Launched with a config whose paywall is metered. */
@RunWith(AppTestRunner.class)
@Config(application = MeteredPaywallTest.Launch.class)
public class MeteredPaywallTest {
    /**
     * Runs while the app starts, editing the fetched config before anything reads it.
     */
    public static class Launch extends AuthTesting.FetchedConfig {
        @Override
        protected void edit(JSONObject config) throws JSONException {
            // A total of 1 lets exactly one locked story through before the meter is spent.
            config.put("paywall", new JSONObject("{\"type\": \"metered\", \"parameters\": {\"meter\": {\"total\": 1}}}"));
        }
    }

    @Test
    public void theMeterOpensOneLockedStoryWithABannerThenThePaywall() throws Exception {
        ActivityController<TabContainerActivity> tabs = AuthTesting.tabs();
        TimelineFragment.TimelineBridge bridge = (TimelineFragment.TimelineBridge) AuthTesting.bridge(tabs.get());
        String story = PaywallTest.story(bridge, "news-4");
        // The bridge answers with the strings "true" and "false" as the page's script reads them,
        // not with booleans.
        assertEquals("true", bridge.shouldViewWidget(story));
        // Advances the main looper one second so the banner posted after the answer is attached
        // before it is looked up.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        MeteredPaywallManager.BannerFragment banner = find(tabs.get(), MeteredPaywallManager.BannerFragment.class);
        // The only free story has been used, so the count reads zero of one.
        assertEquals("0 of 1 free stories left", ((TextView) banner.requireView().findViewById(R.id.description)).getText().toString());
        assertNull(find(tabs.get(), PaywallDialogFragment.class));

        // the page asks again for the same story: it stays open; another locked story is not
        assertEquals("true", bridge.shouldViewWidget(story));
        // Swaps only the id in the same story JSON; with the meter spent, this second locked story
        // is refused.
        assertEquals("false", bridge.shouldViewWidget(story.replace("\"news-4\"", "\"news-5\"")));
        // The paywall is shown on a later main-thread step, so the looper runs again before the
        // lookup.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertNotNull(find(tabs.get(), PaywallFragment.class));
    }
}
