/*
 * Tests the downloader's cache policies against an HTTPS server on localhost port 8443, through
 * the shared app downloader. `download` turns its callbacks into futures. `body` and `is304` wait
 * up to 20 seconds for a response, read it and close it. One test runs the steps in order: the
 * first fetch fills the cache, and each later step relies on that stored copy.
 */
package com.altero.pugpigbolt.net;

import static com.altero.pugpigbolt.DataTests.cached;
import static org.junit.Assert.*;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.DataTests;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class NewDownloaderTest {
    private static final String FEED = "https://localhost:8443/news/feed.json";
    /** Nothing listens there; the cache keys files by host and path, so this URL has the same cached copy. */
    private static final String UNREACHABLE = "https://localhost:1/news/feed.json";

    /**
     * The first callback completes `result` with the response or fails it with the error. A second
     * callback is passed only when `revalidated` is given, and it completes that future with the
     * later response, ignoring any error.
     */
    private static CompletableFuture<Response> download(String url, CachePolicy policy, CompletableFuture<Response> revalidated) {
        CompletableFuture<Response> result = new CompletableFuture<>();
        App.getDownloader().download(url, Headers.of(), policy, Timeout.distantFuture, (response, error) -> {
            if (response != null) result.complete(response); else result.completeExceptionally(error);
        }, revalidated == null ? null : (response, error) -> revalidated.complete(response));
        return result;
    }

    private static String body(CompletableFuture<Response> download) throws Exception {
        try (Response response = download.get(20, TimeUnit.SECONDS)) {
            return response.body().string();
        }
    }

    private static boolean is304(CompletableFuture<Response> download) throws Exception {
        try (Response response = download.get(20, TimeUnit.SECONDS)) {
            return ResponseKt.is304(response);
        }
    }

    /** The cache policies: a stale copy is revalidated (304), served first and revalidated after, or served when the network fails. */
    @Test
    public void cachePoliciesAndRevalidation() throws Exception {
        DataTests.awaitCatalog();
        // The first fetch stores the feed, which every later step reads.
        String feed = body(download(FEED, CachePolicy.HTTP_STANDARD, null));
        assertTrue(feed.contains("\"news-1\""));
        assertTrue(cached("news/feed.json"));

        // With a copy now stored, a standard fetch revalidates it and comes back as a 304.
        CompletableFuture<Response> revalidated = download(FEED, CachePolicy.HTTP_STANDARD, null);
        assertTrue(is304(revalidated));
        assertEquals(feed, body(download(FEED, CachePolicy.HTTP_STANDARD, null)));

        CompletableFuture<Response> late = new CompletableFuture<>();
        // Under stale-while-revalidate, the first callback gets the stored copy rather than a 304.
        // The second callback gets the 304 from the revalidation that follows.
        assertFalse("served from the cache at once", is304(download(FEED, CachePolicy.STALE_WHILE_REVALIDATE, late)));
        assertTrue("then revalidated", is304(late));
        // ISO-8859-1 maps each byte to one char, so the stored header text stays searchable
        // whatever the body bytes are.
        String stored = new String(Files.readAllBytes(App.getDownloader().getCache().cacheFileFor(HttpUrl.get(FEED)).toPath()), StandardCharsets.ISO_8859_1);
        // Lowercasing makes the match ignore header case, and the -1 limit keeps empty trailing
        // pieces. The count is pieces minus one: one etag line gives 2 pieces, so 1, while a
        // second appended etag would give 3, so 2.
        assertEquals("each 304 replaces the stored validator", 1, stored.toLowerCase(Locale.ROOT).split("\r\netag:", -1).length - 1);

        try {
            // Nothing answers on port 1, so under the plain policy the future fails with an
            // IOException wrapped in an ExecutionException.
            download(UNREACHABLE, CachePolicy.HTTP_STANDARD, null).get(20, TimeUnit.SECONDS);
            fail("a stale copy is not served when the network fails");
        } catch (ExecutionException expected) {
            assertTrue(expected.getCause() instanceof IOException);
        }
        assertEquals(feed, body(download(UNREACHABLE, CachePolicy.HTTP_STANDARD_STALE_FALLBACK, null)));
        // The response is closed unread; the test only checks afterwards that nothing was stored
        // for that path.
        download("https://localhost:8443/news/missing.json", CachePolicy.HTTP_STANDARD, null).get(20, TimeUnit.SECONDS).close();
        assertFalse("an error response is not cached", cached("news/missing.json"));
    }
}
