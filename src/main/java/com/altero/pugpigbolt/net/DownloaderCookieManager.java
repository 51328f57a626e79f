package com.altero.pugpigbolt.net;

import android.webkit.CookieManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cookie manager proxy to use WebView's cookie management.
 */
public class DownloaderCookieManager extends CookieHandler {
    /**
     * Cookies are read and stored only for this exact host; subdomains and other hosts get
     * nothing.
     */
    private final String allowedHost;
    private final CookieManager webviewCookieManager;

    public DownloaderCookieManager(String allowedHost) {
        this.allowedHost = allowedHost;
        // Shares the WebView's process-wide cookie store, so downloads and web pages see the same
        // cookies.
        this.webviewCookieManager = CookieManager.getInstance();
        this.webviewCookieManager.setAcceptCookie(true);
    }

    public String getCookie(URI uri)
    {
        return getCookie(uri.toString());
    }

    public String getCookie(String uri)
    {
        return webviewCookieManager.getCookie(uri);
    }

    @Override
    public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {

        Map<String, List<String>> map = new HashMap<>();
        // Exact, case-sensitive host match; a URI with no host throws here.
        if (uri.getHost().equals(allowedHost)) {
            String cookie = getCookie(uri);
            if (cookie != null) {
                List<String> list = Collections.singletonList(cookie);
                // WebView returns all cookies as one string, so a single Cookie header carries
                // them all.
                map.put("Cookie", list);
            }
        }
        // An empty map means no cookies are added to the request.
        return map;
    }

    @Override
    public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {

        // Check if headers are available
        if (responseHeaders == null) return;

        // Only accept cookies for the allowed host, and only if a cookies header is available
        if (!uri.getHost().equals(allowedHost)) return;
        final List<String> cookieList = responseHeaders.get("Set-Cookie");
        if (cookieList == null) return;

        // Set relevant cookies in WebView's cookie manager
        for (String s : cookieList) {
            // Each Set-Cookie value is stored against the full request URL, so the WebView applies
            // its own domain and path rules.
            webviewCookieManager.setCookie(uri.toString(), s);
        }
        // Flush WebView's CookieManager to make sure cookies are saved
        webviewCookieManager.flush();
    }
}
