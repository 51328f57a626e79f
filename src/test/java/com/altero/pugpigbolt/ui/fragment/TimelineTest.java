/*
 * Exercises the tabs' timeline web pages: the stories the bridge hands the page, the loading mask
 * and the 10 s watchdog, retry, feed links, paywall routing and pull to refresh. Tests call the
 * page's JavaScript bridge from Java, then read back what native code did through Robolectric
 * shadows and the navigation back stack. Helpers poll with waitFor where stories or screens arrive
 * only after asynchronous work.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.ui.tabs.TabsTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(AppTestRunner.class)
public class TimelineTest {

    private static List<String> storyIds(BoltWebView page) throws Exception {
        // The bridge is polled until its JSON holds an id before it is parsed; ids come from each
        // story's entry, in bridge order.
        waitFor(() -> bridge(page, "stories").contains("\"id\""));
        JSONArray stories = new JSONObject(bridge(page, "stories")).getJSONArray("stories");
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < stories.length(); i++) ids.add(stories.getJSONObject(i).getJSONObject("entry").getString("id"));
        return ids;
    }

    private static String feed(BoltWebView page) {
        // Returns the feed URL inside the timeline's feedReference, which for the following tab
        // carries the stored topics.
        return JSONUtils.parse(bridge(page, "timelineInfo")).optJSONObject("feedReference").optString("feed");
    }

    private static View near(View view, int id) {
        while (view.findViewById(id) == null) view = (View) view.getParent();
        return view.findViewById(id);
    }

    /** The page finished loading but never says it is ready: after the watchdog's 10 s the error shows. */
    private static TextView watchdogError(TabContainerActivity tabs, BoltWebView page) {
        // onPageFinished is invoked directly, since no real page loads under Robolectric; 11 s of
        // looper time then passes the 10 s watchdog.
        shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        View error = near(page, R.id.timeline_error);
        assertEquals(View.VISIBLE, error.getVisibility());
        return error.findViewById(R.id.loading_error_description);
    }

    @Test
    public void firstTabShowsTheTimelinePageWithTheStandInsStories() throws Exception {
        TabContainerActivity tabs = start(null);
        assertEquals("news", tab(tabs));
        BoltWebView page = page(tabs);
        assertEquals(App.INSTANCE.localBaseUrl + App.BOLT_TIMELINE_PATH, shadowOf(page).getLastLoadedUrl());
        assertEquals(Arrays.asList("news-1", "news-2", "news-3", "news-4"), storyIds(page));
        // The mask stays up until the page reports it is ready through timelineIsReady.
        assertEquals(View.VISIBLE, near(page, R.id.loading_mask).getVisibility());
        bridge(page, "timelineIsReady", "{\"version\":\"1\"}");
        idle();
        assertEquals(View.GONE, near(page, R.id.loading_mask).getVisibility());
    }

    @Test
    public void followingTabFollowsWhatThePageStores() throws Exception {
        TabContainerActivity tabs = start("/following/following");
        assertEquals(R.id.timeline_group_fragment, screen(tabs));
        BoltWebView page = page(tabs);
        // Before anything is stored the feed has its default topics segment; storing /my/topics
        // rebuilds the feed with the value, here space, in that place.
        assertEquals(SITE + "/search/my/topics/e30K/-ALL_POSTS_THAT_MATCH.json", feed(page));
        bridge(page, "storeSet", "{\"key\":\"/my/topics\",\"value\":\"space\"}");
        waitFor(() -> feed(page(tabs)).equals(SITE + "/search/my/topics/space/-ALL_POSTS_THAT_MATCH.json"));
    }

    @Test
    public void retryLoadsTheTimelineAgain() {
        TabContainerActivity tabs = start(null);
        BoltWebView page = page(tabs);
        watchdogError(tabs, page);
        // When the watchdog fires the page is blanked, so retry must load the timeline URL again
        // and hide the error.
        assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());
        near(page, R.id.loading_error_retry).performClick();
        idle();
        assertEquals(App.INSTANCE.localBaseUrl + App.BOLT_TIMELINE_PATH, shadowOf(page).getLastLoadedUrl());
        assertEquals(View.GONE, near(page, R.id.timeline_error).getVisibility());
    }

    @Test
    public void watchdogSaysWhetherTheDeviceIsOffline() {
        TabContainerActivity tabs = start(null);
        BoltWebView page = page(tabs);
        // With no active network the watchdog shows the offline message instead of the general
        // one.
        shadowOf((ConnectivityManager) tabs.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(StringUtils.getLocalisableString(R.string.not_online_message), watchdogError(tabs, page).getText().toString());
    }

    @Test
    public void feedLinksPushATimelineOfThatFeed() throws Exception {
        TabContainerActivity tabs = start("/d/id-edition-2024-01");
        assertEquals(R.id.feed_timeline_fragment, screen(tabs));
        assertEquals(Arrays.asList("2024-01-cover", "2024-01-feature"), storyIds(page(tabs)));
        String entry = "{\"id\":\"dyn\",\"title\":\"Dynamic\",\"feed\":\"editions/2024-02/feed.json\"}";
        // The link carries a Base64 entry whose feed field names the feed to open, and it pushes a
        // second feed timeline on top of the first.
        tabs.handleDeepLink(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse(SITE + "/d/" + Base64.encodeToString(entry.getBytes(), Base64.NO_WRAP))));
        idle();
        // Counting feed timeline entries in the back stack shows the new one was pushed rather
        // than replacing the first.
        assertEquals(2, nav(tabs).getCurrentBackStack().getValue().stream().filter(e -> e.getDestination().getId() == R.id.feed_timeline_fragment).count());
        assertEquals(Arrays.asList("2024-02-cover", "2024-02-feature"), storyIds(page(tabs)));
    }

    @Test
    public void storiesOpenTheArticleOrThePaywall() throws Exception {
        TabContainerActivity tabs = start(null);
        BoltWebView page = page(tabs);
        storyIds(page);
        JSONArray stories = new JSONObject(bridge(page, "stories")).getJSONArray("stories");
        // The fourth story is the one the paywall applies to.
        String locked = stories.getJSONObject(3).toString();
        AtomicReference<String> answer = new AtomicReference<>();
        // The bridge call runs on its own thread and the test waits for it to end; its answer of
        // false tells the page not to show the story, and the paywall dialog then becomes the
        // current screen.
        Thread script = new Thread(() -> answer.set(bridge(page, "shouldViewWidget", locked)));
        script.start();
        waitFor(() -> !script.isAlive());
        assertEquals("false", answer.get());
        idle();
        assertEquals(R.id.paywall_dialog_fragment, screen(tabs));
        nav(tabs).popBackStack();
        bridge(page, "viewArticle", stories.getJSONObject(0).toString());
        idle();
        assertEquals(R.id.content_group_fragment, screen(tabs));
    }

    @Test
    public void pullingDownRefreshesTheTimeline() throws Exception {
        TabContainerActivity tabs = start(null);
        BoltWebView page = page(tabs);
        storyIdsQuietly(page);
        bridge(page, "timelineIsReady", "{}");
        idle();
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) near(page, R.id.swipe_refresh);
        assertTrue(refresh.isEnabled());
        long t = SystemClock.uptimeMillis();
        float x = refresh.getWidth() / 2f;
        // A drag from y 10 down to 800 in 20 px steps, then a release, goes past the layout's
        // trigger distance and leaves it refreshing.
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 800; y += 20) refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        refresh.dispatchTouchEvent(MotionEvent.obtain(t, t + 900, MotionEvent.ACTION_UP, x, 800, 0));
        assertTrue(refresh.isRefreshing());
        // the layout calls its listener when the spinner's animation ends; Robolectric draws no frames
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        // Reflection on the private mListener field lets the test run the app's refresh listener
        // directly.
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        // The listener asks the page to refresh through script that mentions PullToRefresh, and
        // turns the spinner off.
        waitFor(() -> String.valueOf(shadowOf(page).getLastEvaluatedJavascript()).contains("PullToRefresh"));
        assertFalse(refresh.isRefreshing());
    }

    private static void storyIdsQuietly(BoltWebView page) {
        // Polls the bridge until stories with ids are present, without parsing them.
        waitFor(() -> bridge(page, "stories").contains("\"id\""));
    }
}
