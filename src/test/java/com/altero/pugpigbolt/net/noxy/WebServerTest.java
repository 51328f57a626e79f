/*
 * Checks two ways the app tells links to its local server apart from links to the content server.
 * A command link built on localBaseUrl is recognised as a command deep link. BoltWebView skips the
 * WebView cache only for pages from the local server. Both views load the same timeline path, so
 * the base URL is the only difference.
 */
package com.altero.pugpigbolt.net.noxy;

import static org.junit.Assert.*;

import android.net.Uri;
import android.webkit.WebSettings;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.navigation.NavigationExtKt;
import com.altero.pugpigbolt.ui.webview.BoltWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class WebServerTest {
    @Test
    public void onlyLinksToTheLocalServerAreProxyLinks() {
        // a command link in a page served by the local server is read as the content server's link
        assertTrue(NavigationExtKt.isCommandDeepLink(Uri.parse(App.INSTANCE.localBaseUrl + "/c/logs"), "logs"));
        // pages from the local server are loaded past the WebView's own cache, the content server's are not
        BoltWebView local = new BoltWebView(RuntimeEnvironment.getApplication());
        BoltWebView remote = new BoltWebView(RuntimeEnvironment.getApplication());
        local.loadBoltUrl(App.INSTANCE.localBaseUrl + App.BOLT_TIMELINE_PATH);
        remote.loadBoltUrl(App.INSTANCE.sourceBaseUrl + App.BOLT_TIMELINE_PATH);
        // loadBoltUrl sets the cache mode, so it is read after loading.
        assertEquals(WebSettings.LOAD_NO_CACHE, local.getSettings().getCacheMode());
        assertNotEquals(WebSettings.LOAD_NO_CACHE, remote.getSettings().getCacheMode());
    }
}
