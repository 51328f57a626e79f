/*
 * Covers reading in the tab activity: timeline stories opening into the ContentGroupFragment
 * carousel, swiping, locked stories and stories missing from their feed. It also covers PDF
 * edition pages rendered through ReadingTesting.ShadowPdfProcessor, the saved timeline, sharing,
 * the review prompt, the search command and external links. The helpers read the carousel's
 * webview and toolbar and open an edition from the storefront through a bridge call. Pages and
 * their menus are created asynchronously, so tests wait with await before reading views.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.ReadingTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ReadingTesting;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(AppTestRunner.class)
@Config(shadows = ReadingTesting.ShadowPdfProcessor.class)
public class ContentTest {
    /**
     * Webview of the carousel page at position; waits for that page fragment first.
     */
    static WebView webPage(ContentGroupFragment group, int position) {
        return await(() -> page(group, position)).getView().findViewById(R.id.webview);
    }

    static Toolbar toolbar(ContentGroupFragment group) {
        return group.getView().findViewById(R.id.toolbar);
    }

    /**
     * Selects the second bottom-bar item, then calls openEdition on the storefront webview with
     * skipTimeline true and autoDownload false, and waits for the first carousel page.
     */
    static ContentGroupFragment openEdition(TabContainerActivity tabs) {
        BottomNavigationView bar = tabs.findViewById(R.id.navigationbar);
        bar.setSelectedItemId(bar.getMenu().getItem(1).getItemId());
        View storefront = find(tabs, StorefrontFragment.class).getView().findViewById(R.id.storefront_webview);
        call((WebView) storefront, "openEdition", "{\"editionId\":\"edition-2024-01\",\"skipTimeline\":true,\"autoDownload\":false}");
        ContentGroupFragment group = find(tabs, ContentGroupFragment.class);
        await(() -> page(group, 0));
        return group;
    }

    @Test
    public void aTimelineStoryOpensInTheCarouselAndASwipeMovesOn() throws Exception {
        TabContainerActivity tabs = tabs(null);
        ContentGroupFragment group = openStory(tabs, stories(tabs).getString(0));
        ViewPager2 pager = group.getView().findViewById(R.id.viewpager);
        // The news feed holds four stories, and the carousel fills to four items once it has
        // loaded.
        await(() -> pager.getAdapter().getItemCount() == 4);
        WebView article = webPage(group, 0);
        String url = shadowOf(article).getLastLoadedUrl();
        // Any port is accepted: the webview loads the story over local http rather than from the
        // https content URL.
        assertTrue(url, url.matches("http://localhost:\\d+/news/news-1\\.html"));
        // Fetching that URL shows the local server really serves the story's HTML.
        try (Scanner page = new Scanner(new URL(url).openStream(), StandardCharsets.UTF_8)) {
            assertTrue(page.useDelimiter("\\A").next().contains("<h1>Comet seen from the city</h1>"));
        }
        // baseUrl gives the page its https content URL, JSON-encoded with escaped slashes.
        assertEquals("\"https:\\/\\/localhost:8443\\/news\\/news-1.html\"", call(article, "baseUrl"));
        // The load is finished by hand; only then does the page's container reach full alpha.
        shadowOf(article).getWebViewClient().onPageFinished(article, url);
        await(() -> ((View) article.getParent()).getAlpha() == 1f);

        pager.beginFakeDrag();
        // A negative drag of 0.6 of the width goes past halfway to the left, so the pager settles
        // on the next item.
        pager.fakeDragBy(-pager.getWidth() * 0.6f);
        pager.endFakeDrag();
        await(() -> pager.getCurrentItem() == 1);
        assertTrue(shadowOf(webPage(group, 1)).getLastLoadedUrl().endsWith("/news/news-2.html"));
    }

    @Test
    public void lockedStoriesAndStoriesMissingFromTheirFeed() throws Exception {
        TabContainerActivity tabs = tabs(null);
        JSONObject locked = stories(tabs).getJSONObject(3);
        // Without a url the locked story shows the paywall dialog and no carousel opens.
        locked.getJSONObject("entry").remove("url");
        call(timelinePage(tabs), "viewArticle", locked.toString());
        assertNotNull(find(tabs, PaywallDialogFragment.class));
        assertNull(find(tabs.getSupportFragmentManager(), ContentGroupFragment.class));
        tabs.getOnBackPressedDispatcher().onBackPressed();

        JSONObject gone = new JSONObject(stories(tabs).getString(0));
        // news-9 is not in the feed, so the carousel holds just that one page.
        gone.getJSONObject("entry").put("id", "news-9").put("url", "news-9.html");
        ContentGroupFragment group = openStory(tabs, gone.toString());
        long end = System.currentTimeMillis() + 2000;
        // Two seconds of wall time pass so that any feed load which could add pages runs before
        // the count is checked.
        await(() -> System.currentTimeMillis() > end);
        ViewPager2 pager = group.getView().findViewById(R.id.viewpager);
        assertEquals(1, pager.getAdapter().getItemCount());
        assertTrue(shadowOf(webPage(group, 0)).getLastLoadedUrl().endsWith("/news/news-9.html"));
    }

    @Test
    public void aPdfEditionShowsItsPageAndTheAlternateAndScrubberMoveThroughIt() throws Exception {
        TabContainerActivity tabs = tabs(null);
        // Render count taken before opening, so the later assertion shows this edition caused new
        // renders.
        int renders = ShadowPdfProcessor.renders;
        ContentGroupFragment group = openEdition(tabs);
        ImageView image = page(group, 0).getView().findViewById(R.id.imageview);
        await(() -> image.getDrawable());
        assertNotNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        // The rendered page keeps the 300 by 400 aspect ratio, within 0.01.
        assertEquals(300f / 400f, (float) image.getDrawable().getIntrinsicWidth() / image.getDrawable().getIntrinsicHeight(), 0.01f);
        assertTrue(ShadowPdfProcessor.renders > renders);

        ViewPager2 pager = group.getView().findViewById(R.id.viewpager);
        View alternate = group.getView().findViewById(R.id.alternate_button);
        await(() -> alternate.getVisibility() == View.VISIBLE);
        alternate.performClick();
        // The alternate button moves the pager to page 1 and is then made invisible.
        await(() -> pager.getCurrentItem() == 1 && alternate.getVisibility() == View.INVISIBLE);

        // performIdentifierAction returns true when the scrubber item was handled.
        assertTrue(toolbar(group).getMenu().performIdentifierAction(R.id.scrubber_navigator, 0));
        RecyclerView list = find(tabs, ScrubberFragment.class).getView().findViewById(R.id.page_recyclerview);
        // The edition has two pages; tapping the first returns the pager to 0.
        assertEquals(2, list.getAdapter().getItemCount());
        await(() -> list.findViewHolderForAdapterPosition(0)).itemView.performClick();
        await(() -> pager.getCurrentItem() == 0);
    }

    @Test
    public void aPdfWithoutThePageShowsAnEmptyPage() throws Exception {
        TabContainerActivity tabs = tabs(null);
        JSONObject story = new JSONObject(stories(tabs).getString(2));
        // The relative pdf_url points at blank.pdf, so the page has no bitmap yet no error view is
        // shown.
        story.getJSONObject("entry").put("id", "blank").put("url", "blank.html").put("pdf_url", "../media/blank.pdf");
        ContentGroupFragment group = openStory(tabs, story.toString());
        ImageView image = page(group, 0).getView().findViewById(R.id.imageview);
        // Full alpha on the image's parent marks the page as shown.
        await(() -> ((View) image.getParent()).getAlpha() == 1f);
        assertNull(((BitmapDrawable) image.getDrawable()).getBitmap());
        assertEquals(View.GONE, page(group, 0).getView().findViewById(R.id.content_pdf_error).getVisibility());
    }

    @Test
    public void savingPutsTheStoryIntoTheSavedTimeline() throws Exception {
        TabContainerActivity tabs = tabs(null);
        ContentGroupFragment group = openStory(tabs, stories(tabs).getString(0));
        // Menu items appear after the page loads, so the save item is awaited.
        await(() -> toolbar(group).getMenu().findItem(R.id.menu_save));
        assertTrue(toolbar(group).getMenu().performIdentifierAction(R.id.menu_save, 0));
        // After saving, the save item is replaced by saved.
        assertNotNull(toolbar(group).getMenu().findItem(R.id.menu_saved));
        // The snackbar's action opens the saved timeline.
        await(() -> (View) tabs.findViewById(com.google.android.material.R.id.snackbar_action)).performClick();

        WebView saved = find(tabs, SavedTimelineFragment.class).getView().findViewById(R.id.webview);
        // The stories call returns JSON text holding the saved stories array.
        JSONArray savedStories = new JSONObject((String) call(saved, "stories")).getJSONArray("stories");
        assertEquals(1, savedStories.length());
        assertEquals("news-1", savedStories.getJSONObject(0).getJSONObject("entry").getString("id"));

        call(saved, "viewArticle", savedStories.getString(0));
        // Polls until the content group found differs from the first one, which may still be found
        // in the meantime.
        ContentGroupFragment fromSaved = await(() -> find(tabs.getSupportFragmentManager(), ContentGroupFragment.class) != group
                ? find(tabs.getSupportFragmentManager(), ContentGroupFragment.class) : null);
        await(() -> toolbar(fromSaved).getMenu().findItem(R.id.menu_saved));
        assertTrue(toolbar(fromSaved).getMenu().performIdentifierAction(R.id.menu_saved, 0));
        // Tapping saved in the new carousel empties the list the page reads.
        assertEquals("{\"savedStories\": []}", call(saved, "savedStories"));
    }

    @Test
    public void sharingAStoryOffersItsLinkAndOnlyWhenItHasOne() throws Exception {
        TabContainerActivity tabs = tabs(null);
        ContentGroupFragment group = openStory(tabs, stories(tabs).getString(0));
        await(() -> toolbar(group).getMenu().findItem(R.id.menu_share));
        assertTrue(toolbar(group).getMenu().performIdentifierAction(R.id.menu_share, 0));
        // The chooser is read from the application's shadow, as it is started through the
        // application.
        Intent chooser = shadowOf(tabs.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://localhost:8443/news/news-1.html", send.getStringExtra(Intent.EXTRA_TEXT));

        ViewPager2 pager = group.getView().findViewById(R.id.viewpager);
        pager.setCurrentItem(2, false);
        // The page at position 2 has no link, so sharing is disabled there.
        await(() -> !toolbar(group).getMenu().findItem(R.id.menu_share).isEnabled());
    }

    /** Play answers from the Play Store app, which Robolectric lacks: the library logs the request and refuses. */
    @Test
    public void longReadingAfterDaysSinceInstallAsksPlayForAReview() throws Exception {
        TabContainerActivity tabs = tabs(null);
        // Reading time is set to ten minutes (10 times 60000 ms); without an old enough install
        // date, closing the story logs nothing under PlayCore.
        UserDefaults.settings.edit().putLong("com.altero.bolt.reviewinteractiontime", 10 * 60_000L).commit();
        openStory(tabs, stories(tabs).getString(0));
        tabs.getOnBackPressedDispatcher().onBackPressed();
        await(() -> find(tabs.getSupportFragmentManager(), ContentGroupFragment.class) == null);
        assertTrue(ShadowLog.getLogsForTag("PlayCore").isEmpty());

        UserDefaults.settings.edit()
                .putLong("com.altero.bolt.versioninstalldate." + App.getVersionCode(), System.currentTimeMillis() - 4 * 24 * 3600_000L).commit();
        openStory(tabs, stories(tabs).getString(0));
        tabs.getOnBackPressedDispatcher().onBackPressed();
        await(() -> !ShadowLog.getLogsForTag("PlayCore").isEmpty());
    }

    @Test
    public void theSearchCommandOpensTheSearchPageInApp() throws Exception {
        // The search command with q=comet loads bolt_search.html with the same query inside a
        // WebContentFragment.
        TabContainerActivity tabs = tabs(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:8443/c/search?q=comet")));
        WebView search = find(tabs, WebContentFragment.class).getView().findViewById(R.id.webview);
        assertEquals("https://localhost:8443/bolt_search.html?q=comet", shadowOf(search).getLastLoadedUrl());
    }

    @Test
    public void externalLinksOpenInACustomTabOrTheBrowser() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        // Registers a browser activity for browsable https views, so an external link resolves to
        // it.
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_BROWSABLE);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        var packages = shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        packages.addIntentFilterForActivity(browser, web);

        TabContainerActivity tabs = tabs(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/elsewhere")));
        // With no custom tabs service yet, the link opens as a plain ACTION_VIEW without the
        // session extra.
        Intent view = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/elsewhere", view.getDataString());
        assertFalse(view.hasExtra("android.support.customtabs.extra.SESSION"));

        ComponentName tabService = new ComponentName("org.example.browser", "org.example.browser.Tabs");
        // Once a CustomTabsService exists, external links open as a custom tab bound to that
        // package and carrying the session extra.
        packages.addServiceIfNotPresent(tabService);
        packages.addIntentFilterForService(tabService, new IntentFilter("android.support.customtabs.action.CustomTabsService"));
        // force_external=1 sends even a content-server link outside the app.
        tabs.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://localhost:8443/news/news-1.html?force_external=1")));
        Intent customTab = shadowOf(tabs).getNextStartedActivity();
        assertEquals("org.example.browser", customTab.getPackage());
        assertTrue(customTab.hasExtra("android.support.customtabs.extra.SESSION"));
        assertTrue(customTab.getDataString().startsWith("https://localhost:8443/news/news-1.html?force_external=1"));
    }
}
