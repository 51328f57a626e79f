/*
 * Checks how init behaves when the configuration bundle picked at launch is invalid or points at
 * an unreachable content server. launchWithDownloadedBundle relaunches once, copies the shipped
 * assets under the next version's folder with a replaced config.json, marks that version active
 * and relaunches again. Each relaunch waits until the catalog feed has any result. The assertions
 * then read App's static state, which carries over across these calls.
 */
package com.altero.pugpigbolt;

import static org.junit.Assert.*;

import android.content.res.AssetManager;

import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedResult;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Init's error paths, met the way the app meets them: a config bundle downloaded earlier, read at the next launch. */
@RunWith(AppTestRunner.class)
public class AppInitTest {
    @Test
    public void bundleMissingARequiredFieldFallsBackToTheShippedOne() throws Exception {
        JSONObject config = new JSONObject(shippedConfig());
        // Without live_domain the bundle is invalid, so init is expected to fall back to version
        // 0.
        config.remove("live_domain");
        launchWithDownloadedBundle(config.toString());

        assertTrue(App.isReady());
        // Version 0 is the shipped bundle, whose live domain is localhost:8443.
        assertEquals(0, App.activeConfigurationVersion());
        assertEquals("localhost:8443", App.getLiveDomain());
    }

    @Test
    public void contentServerUnreachable() throws Exception {
        int closedPort;
        // Port 0 lets the OS pick a free port; closing the socket leaves that port with nothing
        // listening.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Replaces every occurrence of the host in the config text, so the content server resolves
        // to the closed port.
        launchWithDownloadedBundle(shippedConfig().replace("localhost:8443", "127.0.0.1:" + closedPort));

        assertTrue(App.isReady());
        assertEquals("127.0.0.1:" + closedPort, App.getLiveDomain());
        // The feed fetch cannot connect, so the catalog settles on RESPONSE_FAILED.
        assertEquals(FeedFailure.Type.RESPONSE_FAILED, awaitCatalog(FeedFailure.class).getType());
        HttpURLConnection page = (HttpURLConnection) new URL(App.INSTANCE.localBaseUrl + App.BOLT_TIMELINE_PATH).openConnection();
        // The local server still answers the timeline path, with 502, the HTTP status for a failed
        // upstream.
        assertEquals(502, page.getResponseCode());
    }

    /** The catalog's state once it is of this kind (its changes reach the main thread as posts). */
    static <T extends FeedResult> T awaitCatalog(Class<T> kind) throws InterruptedException {
        // Polls every 50 ms for up to 10 s, idling the main looper each time so that posted state
        // changes land.
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            ShadowLooper.idleMainLooper();
            if (kind.isInstance(App.getCatalogFeed().getSynchronousState())) return kind.cast(App.getCatalogFeed().getSynchronousState());
        }
        // The failure message carries the last state seen.
        throw new AssertionError("catalog: " + App.getCatalogFeed().getSynchronousState());
    }

    private static String shippedConfig() {
        return new BoltBundle(0).getFileAsString("config.json");
    }

    /** As a config update leaves it (UpgradeCheck): the whole bundle in its folder and marked active; then the app starts again. */
    private static void launchWithDownloadedBundle(String configJson) throws Exception {
        relaunch();
        // The version after the app's version code, so the written bundle is distinct from the
        // shipped one.
        int version = App.getVersionCode() + 1;
        File bundle = new File(BoltBundle.getLocalBundleContainerPathForVersion(version), "bundle");
        // Copies the whole asset tree so the bundle has every file; only config.json is then
        // overwritten.
        copyAssets("bundle", bundle);
        Files.write(new File(bundle, "config.json").toPath(), configJson.getBytes(StandardCharsets.UTF_8));
        App.setActiveConfigurationVersion(version);
        relaunch();
    }

    private static void copyAssets(String path, File to) throws Exception {
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        String[] children = assets.list(path);
        // An asset path with no children is copied as a file; paths with children recurse below.
        if (children.length == 0) {
            to.getParentFile().mkdirs();
            try (InputStream in = assets.open(path)) {
                Files.copy(in, to.toPath());
            }
        }
        for (String child : children) copyAssets(path + "/" + child, new File(to, child));
    }

    /** A new start of the app's process, and its catalog settles. */
    private static void relaunch() throws Exception {
        DataTests.relaunch();
        awaitCatalog(FeedResult.class);
    }
}
