/*
 * Builds the tab host through Robolectric and keeps its controller in a static field, so deliver
 * works only after open or start has run. Waiting is done by polling: idle and waitFor both
 * alternate idling the main looper with short sleeps, which lets work on other threads post its
 * results back. Screen queries all go through the current nav host fragment of the multi-stack
 * controller. Bridge calls reach the page's JavaScript interface by reflection.
 */
package com.altero.pugpigbolt.ui.tabs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/** Shared steps of the tabs, timeline, storefront and navigation tests: the tab host as the launcher opens it
 *  once the first run is behind the user, waiting on the app, and the bridge of the page on screen. */
public final class TabsTesting {
    public static final String SITE = "https://localhost:8443";

    /**
     * A null link gives an intent with no data, so the host opens on its own default tab;
     * otherwise the link is appended to SITE.
     */
    public static TabContainerActivity start(String link) {
        passFirstRun();
        return open(new Intent(Intent.ACTION_VIEW, link == null ? null : Uri.parse(SITE + link), App.getContext(), TabContainerActivity.class));
    }

    /** As after a first run: onboarding and the analytics consent screen were seen. */
    public static void passFirstRun() {
        UserDefaults defaults = new UserDefaults();
        defaults.setBool(true, "BoltShownOnboarding");
        defaults.setBool(true, "HAS_SHOWN_TRACKING_SCREEN");
        defaults.setBool(true, "BoltOnboardingCompleted");
        // The flags are written before any activity is built, so the host already reads them when
        // it starts.
        defaults.synchronize();
    }

    /**
     * Holds the last host opened; each open replaces it.
     */
    private static ActivityController<TabContainerActivity> host;

    public static TabContainerActivity open(Intent intent) {
        // setup takes the activity through create, start and resume; idling then lets posted
        // navigation run.
        host = Robolectric.buildActivity(TabContainerActivity.class, intent).setup();
        idle();
        return host.get();
    }

    /** An intent for the open tab host (launch mode singleTask) arrives as a new intent. */
    public static void deliver(Intent intent) {
        // Throws if no host has been opened yet, since host would still be null.
        host.newIntent(intent);
        idle();
    }

    public static void waitFor(BooleanSupplier done) {
        // Gives up after 15 seconds, checking the condition after each idle and sleeping 30 ms
        // between tries. A condition that first holds on the third try returns after about 60 ms
        // of sleep.
        for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; pause()) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    public static void idle() {
        // A fixed five rounds, about 150 ms, whether or not anything is pending.
        for (int i = 0; i < 5; i++, pause()) ShadowLooper.idleMainLooper();
    }

    private static void pause() {
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            // An interrupt fails the test instead of silently ending the wait.
            throw new AssertionError(e);
        }
    }

    public static NavController nav(TabContainerActivity activity) {
        return NavHostFragment.findNavController(activity.getMultiStackNavController().getCurrentNavHostFragment());
    }

    public static int screen(TabContainerActivity activity) {
        return nav(activity).getCurrentDestination().getId();
    }

    public static String tab(TabContainerActivity activity) {
        // The tab name is the tag of the current nav host fragment.
        return activity.getMultiStackNavController().getCurrentNavHostFragment().getTag();
    }

    /** The web page on screen in the current tab, once there is one. */
    public static BoltWebView page(TabContainerActivity activity) {
        // A one-element array lets the lambda hand back what it found.
        BoltWebView[] found = new BoltWebView[1];
        // The view tree is searched again on each poll, since the page may appear only later.
        waitFor(() -> (found[0] = shown(activity.getMultiStackNavController().getCurrentNavHostFragment().getView())) != null);
        return found[0];
    }

    private static BoltWebView shown(View view) {
        // Depth-first in child order; views that are not shown are skipped, so a page on a hidden
        // pager item is not returned.
        if (view instanceof BoltWebView && view.isShown()) return (BoltWebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            BoltWebView found = shown(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Calls the page bridge as the page's script does. */
    public static String bridge(BoltWebView page, String method, String... args) {
        Object bridge = shadowOf(page).getJavascriptInterface("pugpigBridgeService");
        // Matches by name and argument count only and takes the first such public method; every
        // argument is passed as a String.
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                try {
                    // Needed because a public method on a non-public class still cannot be invoked
                    // without it.
                    m.setAccessible(true);
                    Object result = m.invoke(bridge, (Object[]) args);
                    return result == null ? null : result.toString();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        throw new AssertionError("no bridge method " + method);
    }
}
