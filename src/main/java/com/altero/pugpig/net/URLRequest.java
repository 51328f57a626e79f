/*
 * Holds what AsynchronousDownloader reads when it opens a connection: URL, caching, timeout,
 * method, headers and an optional body.
 */
package com.altero.pugpig.net;

import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A mutable HTTP request for AsynchronousDownloader. A GET by default.
 */
public class URLRequest {
    final URL url;
    final boolean useCache;
    final int timeoutSeconds;
    /**
     * Insertion-ordered, so headers go out in the order they were set, and setting a name again
     * replaces its value without moving it.
     */
    final Map<String, String> headers = new LinkedHashMap<>();
    String method = "GET";
    byte[] body = null;

    public URLRequest(URL url) {
        this(url, true, 60);
    }

    public URLRequest(URL url, boolean useCache, int timeoutSeconds) {
        this.url = url;
        this.useCache = useCache;
        this.timeoutSeconds = timeoutSeconds;
    }

    public void setHTTPMethod(String method) {
        this.method = method;
    }

    public void setHTTPHeaderField(String name, String value) {
        headers.put(name, value);
    }

    /**
     * A non-null body makes the downloader write it, but the method is left alone, so callers set
     * POST themselves.
     */
    public void setHTTPBody(byte[] body) {
        this.body = body;
    }
}
