/*
 * Moves URLs between two bases: noxyURL goes from the source base to the local base and sourceURL
 * goes back, both through rebase. rebase resolves the URL against fromBase plus path and swaps the
 * prefix only when the resolved URL sits on fromBase.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpig.util.URLUtils;

import java.net.URL;

/**
 * Maps URLs between the content server and the local ("noxy") server that serves its pages.
 * Relative URLs are resolved against the base plus the path given (the feed's path, or "/").
 * URLs on any other host are returned resolved but otherwise unchanged.
 */
public class URLRewriter {
    private final String sourceBaseUrl;
    private final String localBaseUrl;
    private final String path;

    public URLRewriter(String sourceBaseUrl, String localBaseUrl, String path) {
        this.sourceBaseUrl = sourceBaseUrl;
        this.localBaseUrl = localBaseUrl;
        this.path = path;
    }

    public String noxyURL(String sourceUrl) {
        return rebase(sourceUrl, sourceBaseUrl, localBaseUrl);
    }

    public String sourceURL(String noxyUrl) {
        return rebase(noxyUrl, localBaseUrl, sourceBaseUrl);
    }

    private String rebase(String url, String fromBase, String toBase) {
        // Null stays null, and a URL that cannot be resolved comes back exactly as given.
        if (url == null) return null;
        URL absolute = URLUtils.URLWithString(url, URLUtils.URLWithString(fromBase + path));
        if (absolute == null) return url;
        String result = absolute.toString();
        // Only the base itself or a URL below it ("/", "?" or "#" next) is moved to the other base.
        boolean onBase = result.startsWith(fromBase) &&
                (result.length() == fromBase.length() || "/?#".indexOf(result.charAt(fromBase.length())) >= 0);
        // The boundary check stops a base ending ".../a" from capturing ".../ab/x", since 'b'
        // follows the base; ".../a/x" and ".../a?q" are moved.
        return onBase ? toBase + result.substring(fromBase.length()) : result;
    }
}
