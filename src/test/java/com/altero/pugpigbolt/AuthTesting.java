/*
 * Helpers for the sign-in, subscription and paywall tests. Tests add the reader to the sign-in
 * server, build the tab host, send it links, and then wait on the main looper while the servers
 * answer on other threads. Fragments and the bridged WebView are found by depth-first searches of
 * the fragment tree and the view tree. FetchedConfig is an Application subclass that writes an
 * edited bundle and the preference naming it before the normal start runs, so the app starts as if
 * the bundle had been fetched on an earlier launch.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.SignInServer;

/** For the sign-in, subscription and paywall tests: the tab host, links as the system hands them to it, the page
 *  bridge, waiting for the stand-ins' answers, and launches after the app has fetched a changed config bundle. */
public final class AuthTesting {
    /** The reader's account and a voucher code: the sign-in stand-in knows none until a test adds them ({@link #addReader}). */
    public static final String EMAIL = "reader@example.com", PASSWORD = "correct-horse", VOUCHER = "READ-FREE-2024";

    private AuthTesting() {
    }

    /** Adds the reader's account (active, with these user attributes) and the voucher code to the sign-in stand-in. */
    public static void addReader(Map<String, String> attributes) {
        // SignInServer lives in the stubs package, so the account stays for every later test in
        // the same JVM.
        SignInServer.addAccount(EMAIL, PASSWORD, attributes);
        SignInServer.addVoucher(VOUCHER);
    }

    /** The tab host on the first tab. */
    public static ActivityController<TabContainerActivity> tabs() {
        // setup drives the activity to resumed; open then delivers the first tab's link as a new
        // intent.
        ActivityController<TabContainerActivity> tabs = Robolectric.buildActivity(TabContainerActivity.class).setup();
        open(tabs, "https://localhost/t/news");
        return tabs;
    }

    /** A link to the live domain, as UrlActivity passes it to the running tab host. */
    public static void open(ActivityController<? extends Activity> tabs, String url) {
        // newIntent reaches the already running activity through onNewIntent, the way a link
        // arrives at a running task, and idling runs whatever it posted.
        tabs.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper until the condition holds (the stand-ins answer on other threads). */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // There is a 15 s deadline; fail throws an AssertionError, so a condition that never holds
        // ends the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper();
            // The sleep gives the server threads time to answer before the looper is run again.
            Thread.sleep(20);
        }
    }

    public static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        return find(activity.getSupportFragmentManager(), type);
    }

    /**
     * Searches depth-first in the manager's order and returns the first fragment of the type,
     * including nested child fragments; returns null when none matches.
     */
    private static <T extends Fragment> T find(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment)) return type.cast(fragment);
            T child = find(fragment.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }

    /** The bridge of the first page shown (the timeline), as its JavaScript reaches it. */
    public static PugpigBridgeService bridge(Activity activity) {
        // The first WebView in depth-first order that has the bridge registered is used, and the
        // bridge object is read from Robolectric's record of JavaScript interfaces.
        return (PugpigBridgeService) Shadows.shadowOf(webView(activity.getWindow().getDecorView())).getJavascriptInterface("pugpigBridgeService");
    }

    private static WebView webView(View view) {
        // A WebView without the bridge is not a match, so pages that don't use the bridge are
        // passed over.
        if (view instanceof WebView && Shadows.shadowOf((WebView) view).getJavascriptInterface("pugpigBridgeService") != null) return (WebView) view;
        // The instanceof test is part of the loop condition, so a plain View ends the search of
        // that branch at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    public static JSONObject authorisationStatus(Activity activity) throws JSONException {
        // The bridge returns the status as a JSON string; it is parsed so tests can read its
        // fields.
        return new JSONObject(bridge(activity).authorisationStatus());
    }

    /** The app launched with a config bundle that an earlier launch fetched (App's active configuration version):
     *  the shipped bundle with config.json changed by {@link #edit}. */
    public abstract static class FetchedConfig extends HostApplication {
        /**
         * Receives the shipped config.json, already parsed, and changes it in place; the result is
         * written back before the app starts.
         */
        protected abstract void edit(JSONObject config) throws JSONException;

        @Override
        public void onCreate() {
            try {
                // The version code names the bundle folder and is also stored as the active
                // version below, so the app looks for the bundle in this folder.
                int version = getResources().getInteger(R.integer.app_version_code);
                File bundle = new File(getFilesDir(), "bundles/" + version + "/bundle");
                // Copies the whole shipped "bundle" asset tree first, so every other file in the
                // bundle is the same as the shipped one.
                copy(getAssets(), "bundle", bundle);
                JSONObject config = new JSONObject(Files.readString(new File(bundle, "config.json").toPath()));
                edit(config);
                Files.writeString(new File(bundle, "config.json").toPath(), config.toString());
                new File(getFilesDir(), "PugpigBoltSandboxReset.done").createNewFile(); // left by the earlier launch
                // commit writes synchronously, so the preference is stored before super.onCreate
                // reads it.
                getSharedPreferences("BoltUserDefaults", MODE_PRIVATE).edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", version).commit();
            } catch (Exception e) {
                // Any failure stops the start, so a test never runs on a half-written bundle.
                throw new IllegalStateException(e);
            }
            // Runs after the files and the preference are in place, so App's init finds them.
            super.onCreate();
        }

        private static void copy(AssetManager assets, String path, File to) throws Exception {
            String[] children = assets.list(path);
            // AssetManager.list gives no children for a file, so this branch copies a single file,
            // creating its parent folders first.
            if (children == null || children.length == 0) {
                to.getParentFile().mkdirs();
                try (InputStream in = assets.open(path)) {
                    Files.write(to.toPath(), in.readAllBytes());
                }
                return;
            }
            // Recurses into each child, and the asset path and the target File grow one segment at
            // a time.
            for (String child : children) copy(assets, path + "/" + child, new File(to, child));
        }
    }
}
