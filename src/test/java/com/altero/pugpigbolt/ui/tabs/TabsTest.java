/*
 * Robolectric tests of how links reach the tab host and how the host moves between tabs and
 * screens. LauncherActivity and UrlActivity only start further activities, so the tests take the
 * started intent and open it with TabsTesting.open. Inside the host, tap and back change the
 * selection or press back and then idle the looper so navigation settles. Assertions read the
 * current tab from the nav host fragment's tag and the screen from the current destination id.
 * First-run state matters: without passFirstRun, onboarding covers the tabs.
 */
package com.altero.pugpigbolt.ui.tabs;

import static com.altero.pugpigbolt.ui.tabs.TabsTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.UrlActivity;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

@RunWith(AppTestRunner.class)
public class TabsTest {

    /**
     * Selects the item id that the app config gives the named tab, the same path a user tap takes,
     * then idles so the fragment transactions finish.
     */
    private static void tap(TabContainerActivity tabs, String tab) {
        ((BottomNavigationView) tabs.findViewById(R.id.navigationbar)).setSelectedItemId(App.getConfig().tab(tab).id);
        idle();
    }

    /**
     * Goes through the dispatcher so that registered back callbacks run, as they would for a
     * system back.
     */
    private static void back(TabContainerActivity tabs) {
        tabs.getOnBackPressedDispatcher().onBackPressed();
        idle();
    }

    @Test
    public void launcherOpensTheTabsOnItsLinkAndTheFirstRunScreensOverThem() {
        Intent notification = new Intent(App.getContext(), LauncherActivity.class).setData(Uri.parse(SITE + "/t/editions"))
                .putExtra(LauncherActivity.FROM_NOTIFICATION, true).putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, "spring");
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, notification).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
        // The launcher hands the link on and finishes, so it does not stay behind the tabs.
        assertTrue(launcher.isFinishing());
        TabContainerActivity tabs = open(next);
        assertEquals("editions", tab(tabs));
        // The link chose the editions tab, but with first run not passed, onboarding is the screen
        // shown.
        assertEquals(R.id.onboarding_group_fragment, screen(tabs));
    }

    @Test
    public void httpsLinksGoThroughTheLauncherWhenColdAndStraightToTheTabsWhenWarm() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/news/news-2.html"));
        // A freshly built activity counts as task root, which stands for a cold start, so the link
        // goes to the launcher with its data kept.
        UrlActivity cold = Robolectric.buildActivity(UrlActivity.class, link).setup().get();
        Intent next = shadowOf(cold).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(link.getData(), next.getData());
        ActivityController<UrlActivity> warm = Robolectric.buildActivity(UrlActivity.class, link);
        // Set before setup so that UrlActivity sees the app already running and skips the
        // launcher.
        shadowOf(warm.get()).setIsTaskRoot(false);
        next = shadowOf(warm.setup().get()).getNextStartedActivity();
        assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
        // Set before opening, so the content screen is shown instead of onboarding.
        passFirstRun();
        TabContainerActivity tabs = open(next);
        assertEquals(R.id.content_group_fragment, screen(tabs));
        // The link itself travels to the content screen as its "url" argument.
        assertEquals(SITE + "/news/news-2.html", nav(tabs).getCurrentBackStackEntry().getArguments().getString("url"));
    }

    @Test
    public void eachTabKeepsItsStackAndBackReturnsToTheTabLeft() {
        TabContainerActivity tabs = start("/news/news-1.html");
        assertEquals(R.id.content_group_fragment, screen(tabs));
        tap(tabs, "editions");
        assertEquals(R.id.storefront_group_fragment, screen(tabs));
        // The first back returns to the tab left, with its content screen still on its stack; the
        // second back pops that screen to the tab's timeline root.
        back(tabs);
        assertEquals("news", tab(tabs));
        assertEquals(R.id.content_group_fragment, screen(tabs));
        back(tabs);
        assertEquals(R.id.timeline_group_fragment, screen(tabs));
    }

    @Test
    public void reselectingATabScrollsToTheTopThenGoesToTheFirstPage() {
        TabContainerActivity tabs = start(null);
        tap(tabs, "editions");
        TabLayout filters = tabs.getMultiStackNavController().getCurrentNavHostFragment().getView().findViewById(R.id.tabbar);
        ViewPager2 pages = tabs.getMultiStackNavController().getCurrentNavHostFragment().getView().findViewById(R.id.viewpager);
        // Moves the pager off its first page so that the second reselect has something to undo.
        filters.getTabAt(1).select();
        idle();
        BoltWebView page = page(tabs);
        page.scrollTo(0, 300);
        // The first reselect only scrolls the page to the top and keeps page 1; the next one goes
        // to page 0.
        tap(tabs, "editions");
        assertEquals(0, page.getScrollY());
        assertEquals(1, pages.getCurrentItem());
        tap(tabs, "editions");
        assertEquals(0, pages.getCurrentItem());
    }

    @Test
    public void toolbarIconOpensItsConfiguredLink() {
        TabContainerActivity tabs = start(null);
        Toolbar toolbar = tabs.getMultiStackNavController().getCurrentNavHostFragment().getView().findViewById(R.id.toolbar);
        // The toolbar item's id is the hash code of its name, so it is triggered here by
        // "search".hashCode().
        assertTrue(toolbar.getMenu().performIdentifierAction("search".hashCode(), 0));
        idle();
        assertEquals(R.id.web_content_fragment, screen(tabs));
        assertEquals(App.INSTANCE.sourceBaseUrl + "/bolt_search.html", nav(tabs).getCurrentBackStackEntry().getArguments().getString("targetUri"));
    }

    @Test
    public void webTabShowsItsPageWithTheLinksQuery() {
        // The help tab hides the navigation bar and loads its configured page with the link's
        // query appended; startsWith allows more to follow.
        TabContainerActivity tabs = start("/t/help?q=stars");
        assertEquals(R.id.web_view_fragment, screen(tabs));
        assertFalse(tabs.getMultiStackNavController().getNavBarVisibility());
        assertTrue(shadowOf(page(tabs)).getLastLoadedUrl(), shadowOf(page(tabs)).getLastLoadedUrl().startsWith(SITE + "/news/news-1.html?q=stars"));
    }

    @Test
    public void routerSendsOutsideLinksOutAndRefusesUnknownCommands() throws Exception {
        TabContainerActivity tabs = start(null);
        // Registers an activity that handles https views, so an outside link has somewhere to
        // resolve to.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(browser, web);
        // An outside link is handled by starting that activity with the same URL.
        assertTrue(tabs.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/page"))));
        assertEquals("https://example.org/page", shadowOf(tabs).getNextStartedActivity().getDataString());
        // An unknown command, an empty command and an unknown tab are each refused; the screen
        // stays on the timeline and nothing is started.
        assertFalse(tabs.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/c/unknown"))));
        assertFalse(tabs.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/c/"))));
        assertFalse(tabs.handleDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse(SITE + "/t/nosuchtab"))));
        assertEquals(R.id.timeline_group_fragment, screen(tabs));
        assertNull(shadowOf(tabs).getNextStartedActivity());
    }
}
