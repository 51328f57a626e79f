/*
 * Prints, rather than asserts, how the app comes up: init state, configured tabs, the local
 * server's first line for the timeline, the scheduled background update, the launcher's next
 * activity, the bottom tabs and the first tab's destination. It then polls the first tab's web
 * view bridge for stories, tries opening the first paywall-locked story, and sends a sign-in and a
 * voucher code. The answers the auth listener receives are printed. Every step shares one
 * TabContainerActivity and App's static state, and each step relies on the ones before it.
 */
package com.altero.pugpigbolt;

import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.work.BoltWorker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** The README's start command (not run by `mvn test`): the app as its manifest starts it, and what its first screen shows. */
@RunWith(AppTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        System.out.println("init finished: " + App.isReady() + "; content server " + App.INSTANCE.sourceBaseUrl);
        List<String> tabs = new ArrayList<>();
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) tabs.add(tab.name + " (" + tab.type + ")");
        System.out.println("config v" + App.getConfig().version + " loaded, theme loaded: " + (App.getTheme() != null) + "; tabs " + tabs);
        // Requests the local server's timeline page; only its first line is printed.
        HttpURLConnection page = (HttpURLConnection) new URL(App.INSTANCE.localBaseUrl + App.BOLT_TIMELINE_PATH).openConnection();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(page.getInputStream()))) {
            System.out.println("local server " + page.getURL() + ": " + page.getResponseCode() + " " + in.readLine());
        }
        // get() blocks until the unique work's info list is ready. The interval is printed in
        // whole hours, e.g. 21600000 ms gives 6.
        for (WorkInfo work : WorkManager.getInstance(App.getContext()).getWorkInfosForUniqueWork(BoltWorker.UNIQUE_BACKGROUND_UPDATE_TAG).get())
            System.out.println("background update: " + work.getState() + " every " + work.getPeriodicityInfo().getRepeatIntervalMillis() / 3600000 + " h");

        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // setup runs the launcher's lifecycle, and the intent it starts is reused to build the tab
        // host.
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        System.out.println("launcher opens " + next.getComponent().getShortClassName());
        TabContainerActivity host = Robolectric.buildActivity(TabContainerActivity.class, next).setup().get();
        Menu menu = ((BottomNavigationView) host.findViewById(R.id.navigationbar)).getMenu();
        List<String> titles = new ArrayList<>();
        // Marks the checked item with (selected).
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle() + (menu.getItem(i).isChecked() ? " (selected)" : ""));
        System.out.println("bottom tabs: " + titles);
        // Drains posted work so the first tab's fragment is attached before it is looked up by its
        // name tag.
        ShadowLooper.idleMainLooper();
        Fragment firstTab = host.getSupportFragmentManager().findFragmentByTag(App.getConfig().tabs.get(0).name);
        int shown = NavHostFragment.findNavController(firstTab).getCurrentDestination().getId();
        // The destination id is printed as its resource entry name.
        System.out.println("on screen in the first tab: " + host.getResources().getResourceEntryName(shown));

        // the first tab's timeline page, and the stories it asks the bridge for once the feed has loaded
        BoltWebView webView = null;
        String stories = null;
        // Polls every 100 ms for up to 20 s and stops once stories is non-null. webView keeps the
        // last one found, for the prints after the loop.
        for (long end = System.currentTimeMillis() + 20000; stories == null && System.currentTimeMillis() < end; Thread.sleep(100)) {
            ShadowLooper.idleMainLooper();
            webView = find(host.getWindow().getDecorView(), BoltWebView.class);
            Object bridge = webView == null ? null : Shadows.shadowOf(webView).getJavascriptInterface("pugpigBridgeService");
            try {
                // An exception thrown by stories arrives as InvocationTargetException, a
                // ReflectiveOperationException, so it is retried too; other exceptions escape the
                // loop.
                if (bridge != null) stories = (String) bridge.getClass().getMethod("stories").invoke(bridge);
            } catch (ReflectiveOperationException feedNotLoadedYet) {
                // asked again
            }
        }
        System.out.println("first tab's page: " + (webView == null ? null : Shadows.shadowOf(webView).getLastLoadedUrl()));
        // An empty array when nothing arrived, so the loops below print and try nothing.
        JSONArray list = stories == null ? new JSONArray() : new JSONObject(stories).getJSONArray("stories");
        if (stories == null) System.out.println("  no stories from the bridge after 20 s");
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.getJSONObject(i).getJSONObject("entry");
            System.out.println("  story: " + entry.getString("title") + (entry.optBoolean("paywall_locked") ? " (subscribers)" : ""));
        }

        // a locked story as its page opens it, then a sign-in and a voucher code: the sign-in stand-in knows none
        for (int i = 0; i < list.length(); i++) {
            // A missing paywall_locked counts as unlocked, since optBoolean returns false.
            if (!list.getJSONObject(i).getJSONObject("entry").optBoolean("paywall_locked")) continue;
            // webView is non-null here, because the list has entries only when a bridge answered.
            Object bridge = Shadows.shadowOf(webView).getJavascriptInterface("pugpigBridgeService");
            Object open = bridge.getClass().getMethod("shouldViewWidget", String.class).invoke(bridge, list.getJSONObject(i).toString());
            // Advances the main looper 1 s, so the paywall can be added before find looks for it.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            System.out.println("locked story opens: " + open + "; paywall shown: " + (AuthTesting.find(host, PaywallFragment.class) != null));
            // Only the first locked story is tried.
            break;
        }
        // A CopyOnWriteArrayList, so answers appended off the test thread are seen by the polling.
        List<String> answers = new CopyOnWriteArrayList<>();
        App.getAuth().addOnAuthChanged(0, answers::add);
        App.getAuth().login(new HashMap<>(Map.of("email", "someone@example.com", "password", "a-password")));
        // Each request is awaited before the next is sent, so index 0 holds the sign-in answer and
        // index 1 the voucher answer.
        AuthTesting.await(() -> answers.size() == 1);
        App.getAuth().submitVoucherCodeRequest(new HashMap<>(Map.of("code", "A-CODE")), redeemed -> { });
        AuthTesting.await(() -> answers.size() == 2);
        System.out.println("sign-in with an email and password: " + answers.get(0) + "; voucher code: " + answers.get(1));
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first view of the type, the root itself included.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }
}
