/*
 * Drives the editions tab through its storefront web page, calling the page's JavaScript bridge as
 * the page's script would and checking what native code answers or does. Each test switches the
 * bottom bar to the editions tab, then lists editions by the page's filter, downloads, cancels and
 * deletes them, or opens one as a timeline or straight as an article.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.ui.tabs.TabsTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.util.JSONUtils;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class StorefrontTest {

    /**
     * Selecting the bar item is what switches tabs; idle() lets the switch run before the tab name
     * is checked, and the page returned is the editions tab's web view.
     */
    private static BoltWebView editions(TabContainerActivity tabs) {
        BottomNavigationView bar = tabs.findViewById(R.id.navigationbar);
        bar.setSelectedItemId(App.getConfig().tab("editions").id);
        idle();
        assertEquals("editions", tab(tabs));
        return page(tabs);
    }

    /** The editions a storefront page lists: it asks the bridge for its filter, then for the timelines of it. */
    private static String listed(BoltWebView page) throws Exception {
        // The filter is whatever the selected filter tab gave the page, so the result changes when
        // another filter tab is selected.
        JSONObject filter = new JSONObject(bridge(page, "timelinesInfo")).getJSONObject("filter");
        JSONArray timelines = new JSONArray(bridge(page, "timelines", filter.toString()));
        StringBuilder ids = new StringBuilder();
        // Ids are joined with spaces in bridge order, so timelines with ids a and b give "a b".
        for (int i = 0; i < timelines.length(); i++) ids.append(timelines.getJSONObject(i).getString("id")).append(' ');
        return ids.toString().trim();
    }

    /**
     * Reads one edition's download state and progress; progress reaches 1 once downloaded and is 0
     * after a delete, as the tests below check.
     */
    private static JSONObject progress(BoltWebView page, String edition) {
        return JSONUtils.parse(bridge(page, "timeline", "{\"editionId\":\"" + edition + "\"}"));
    }

    @Test
    public void filterTabsSplitTheEditionsByCost() throws Exception {
        TabContainerActivity tabs = start(null);
        BoltWebView free = editions(tabs);
        assertEquals(App.INSTANCE.localBaseUrl + "/bolt_storefront.html", shadowOf(free).getLastLoadedUrl());
        TabLayout filters = tabs.getMultiStackNavController().getCurrentNavHostFragment().getView().findViewById(R.id.tabbar);
        // The storefront has two filter tabs: the first lists only edition-2024-01, the second
        // only edition-2024-02.
        assertEquals(2, filters.getTabCount());
        assertEquals("edition-2024-01", listed(free));
        filters.getTabAt(1).select();
        idle();
        assertEquals("edition-2024-02", listed(page(tabs)));
    }

    @Test
    public void editionsDownloadCancelAndDeleteFromThePage() {
        BoltWebView page = editions(start(null));
        bridge(page, "startEditionDownload", "{\"editionId\":\"edition-2024-01\"}");
        // waitFor polls until the download completes, after which the state is back to idle.
        waitFor(() -> progress(page, "edition-2024-01").optDouble("progress") == 1);
        assertEquals("idle", progress(page, "edition-2024-01").optString("state"));
        bridge(page, "deleteEdition", "{\"editionId\":\"edition-2024-01\"}");
        assertEquals(0, progress(page, "edition-2024-01").optDouble("progress"), 0);
        // left alone, this one is downloaded in well under a second
        bridge(page, "startEditionDownload", "{\"editionId\":\"edition-2024-02\"}");
        // Cancelling straight after starting stops the download short of 1, and the ten idles give
        // the cancel time to settle.
        bridge(page, "cancelEditionDownload", "{\"editionId\":\"edition-2024-02\"}");
        for (int i = 0; i < 10; i++) idle();
        assertEquals("idle", progress(page, "edition-2024-02").optString("state"));
        assertTrue(progress(page, "edition-2024-02").optDouble("progress") < 1);
    }

    @Test
    public void openingAnEditionShowsItsTimelineOrGoesStraightToItsArticle() {
        TabContainerActivity tabs = start(null);
        BoltWebView page = editions(tabs);
        // With autoDownload off, opening the edition starts a deep link activity; delivering that
        // link is what pushes the feed timeline.
        bridge(page, "openEdition", "{\"editionId\":\"edition-2024-01\",\"autoDownload\":false}");
        idle();
        Intent link = shadowOf(tabs).getNextStartedActivity();
        assertEquals("/d/id-edition-2024-01", link.getData().getPath());
        deliver(link);
        assertEquals(R.id.feed_timeline_fragment, screen(tabs));
        nav(tabs).popBackStack();
        // skipTimeline lands on the article view for the edition, whose feedId argument names it;
        // it is polled with waitFor rather than checked after one idle.
        bridge(page, "openEdition", "{\"editionId\":\"edition-2024-02\",\"autoDownload\":false,\"skipTimeline\":true}");
        waitFor(() -> screen(tabs) == R.id.content_group_fragment);
        assertEquals("edition-2024-02", nav(tabs).getCurrentBackStackEntry().getArguments().getString("feedId"));
    }
}
