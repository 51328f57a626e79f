/*
 * Tests the disk cache against real files in a fresh temporary folder: `put` creates files of a
 * chosen size and age, and each test then checks what a purge keeps, where a URL maps on disk, or
 * that a zero-size purge empties the running app's cache. The purge test also reads back the
 * metrics file the purge writes.
 */
package com.altero.pugpigbolt.net;

import static com.altero.pugpigbolt.DataTests.cached;
import static com.altero.pugpigbolt.DataTests.content;
import static org.junit.Assert.*;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.DataTests;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class CacheTest {
    /**
     * Creates the cache file for the URL with `size` zero bytes and backdates its last access time
     * by `hoursAgo` hours, so the files in a test get distinct ages; the long literal keeps the
     * millisecond product from overflowing an int.
     */
    private static File put(Cache cache, String path, int size, int hoursAgo) throws Exception {
        File file = cache.cacheFileFor(content(path));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        Files.setAttribute(file.toPath(), "lastAccessTime", FileTime.fromMillis(System.currentTimeMillis() - hoursAgo * 3_600_000L));
        return file;
    }

    /** The purge keeps the most recently used files that fit the target size and every preserved URL, whatever its port or query. */
    @Test
    public void purgeKeepsRecentFilesWithinTargetAndPreservedOnes() throws Exception {
        File dir = Files.createTempDirectory("cache").toFile(), base = new File(dir, "bolt_cache");
        base.mkdirs();
        Cache cache = new Cache(base, new File(dir, "metrics.json"));
        File preserved = put(cache, "feeds/feed.json?v=2", 10, 4);
        File old = put(cache, "feeds/old.html", 40, 3);
        File recent = put(cache, "pages/recent.html", 50, 2);
        File newest = put(cache, "newest.png", 30, 1);
        // Sizes total 130 bytes against a target of 100. Keeping the newest 30, the recent 50 and
        // the preserved 10 gives 90. Adding the 40-byte old file would bring it back to 130, so
        // only that file is removed.
        cache.reduceCacheSizeByRemovingOldestItems(100, Collections.singleton(content("feeds/feed.json?v=2")));
        assertTrue(preserved.exists() && recent.exists() && newest.exists());
        assertFalse(old.exists());
        // The metrics file is read after the purge and must report only the three files it kept
        // and their 90 bytes.
        JSONObject metrics = new JSONObject(new String(Files.readAllBytes(new File(dir, "metrics.json").toPath())));
        assertEquals(90, metrics.getLong("totalSize"));
        assertEquals(3, metrics.getInt("totalFiles"));
    }

    /** A path segment holding encoded separators names one file below its folder of the cache, not a way out of it. */
    @Test
    public void encodedSeparatorsStayInsideTheCache() throws Exception {
        File base = new File(Files.createTempDirectory("cache").toFile(), "bolt_cache");
        base.mkdirs();
        // The `%2F` sequences are percent-encoded slashes, so the whole segment must stay one file
        // name. Its canonical parent must therefore be `localhost/news` under the cache base and
        // not a folder above it.
        File file = new Cache(base, new File(base.getParentFile(), "metrics.json")).cacheFileFor(content("news/..%2F..%2F..%2Fescape.json"));
        assertEquals(new File(base, "localhost/news").getCanonicalFile(), file.getCanonicalFile().getParentFile());
    }

    /** "Clear cache" in the custom settings empties the app's cache. */
    @Test
    public void clearCacheEmptiesTheCache() throws Exception {
        DataTests.awaitCatalog();
        assertTrue(cached("timelines.json"));
        // A target of 0 with no preserved URLs leaves nothing to keep, which is how the test
        // clears the cache.
        App.getDownloader().getCache().reduceCacheSizeByRemovingOldestItems(0, Collections.emptySet());
        assertFalse(cached("timelines.json"));
    }
}
