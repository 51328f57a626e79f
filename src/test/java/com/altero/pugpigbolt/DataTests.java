/*
 * Shared helpers for the data tests. await runs the main looper, where the app posts its results,
 * until a condition holds, and awaitCatalog builds on it. relaunch runs App's init again in the
 * same sandbox, as a new process would. serveContentCopy and serveShippedContent switch the
 * content server between a temporary copy a test can edit and the shipped files through a system
 * property, and must be paired, usually in a finally block. configBundle builds a downloadable
 * bundle from the shipped assets.
 */
package com.altero.pugpigbolt;

import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigbolt.domain.FeedSuccess;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import okhttp3.HttpUrl;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the data tests share: waiting on the app's threads, the app's cache, and a changeable copy of the content set. */
public final class DataTests {
    private static final String CONTENT = "stubs/content";

    private DataTests() {}

    /** Runs the main looper, where the app posts its results, until the condition holds (30 s at most). */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before the deadline, so a condition that already holds returns
        // without running the looper; after that there is one looper run and a 20 ms sleep per
        // round.
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            ShadowLooper.idleMainLooper();
        }
    }

    /** A new start of the app's process on this test's Application (App's init runs once a process; the sandbox keeps App). */
    public static void relaunch() throws Exception {
        // The audio cache is released first, so the new init can take over its folder.
        AudioPlayerCache.INSTANCE.getCache().release(); // as the old process's exit would
        Field context = App.class.getDeclaredField("applicationContext");
        context.setAccessible(true);
        // Clears the context App keeps, as HostApplication does between tests, and then init is
        // called again on the same Application.
        context.set(App.INSTANCE, null);
        App.INSTANCE.init(RuntimeEnvironment.getApplication(), "com.valremex.scientificamerican.share");
    }

    /** The app has started and loaded its catalog from the content stand-in. */
    public static void awaitCatalog() throws InterruptedException {
        // isReady is checked first, and the short-circuit keeps getCatalogFeed from being called
        // before start-up.
        await("the catalog", () -> App.isReady() && App.getCatalogFeed().getSynchronousState() instanceof FeedSuccess);
    }

    public static HttpUrl content(String path) {
        return HttpUrl.get("https://localhost:" + StandIns.CONTENT_PORT + "/" + path);
    }

    public static boolean cached(String path) {
        return App.getDownloader().getCache().isInCache(content(path));
    }

    /** The stand-in serves a copy of the content set from now on, which the test may change. */
    public static Path serveContentCopy() throws IOException {
        Path copy = Files.createTempDirectory("content");
        try (Stream<Path> files = Files.walk(Paths.get(CONTENT))) {
            // Files.walk lists the root first; it relativizes to an empty path, which resolves to
            // the copy itself, and createDirectories accepts a folder that already exists.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = copy.resolve(Paths.get(CONTENT).relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(target); else Files.copy(file, target);
            }
        }
        // The stub server runs in the same JVM, outside the sandbox, so it reads this property,
        // and the change applies to the very next request.
        System.setProperty("stubs.content", copy.toString());
        return copy;
    }

    public static void serveShippedContent() {
        // Every test that calls serveContentCopy must call this afterwards, or later tests get the
        // edited files.
        System.clearProperty("stubs.content");
    }

    /** The shipped config bundle's files (paths from "bundle/") as a downloaded bundle of the given version. */
    public static Map<String, byte[]> configBundle(int version) throws IOException {
        // A TreeMap keeps the entries sorted by path, so the bundle's file order is the same on
        // every run.
        Map<String, byte[]> files = new TreeMap<>();
        Path assets = Paths.get("src/main/assets");
        try (Stream<Path> paths = Files.walk(assets.resolve("bundle"))) {
            for (Path file : (Iterable<Path>) paths.filter(Files::isRegularFile)::iterator) {
                // Names are relative to the assets folder, so they start with "bundle/", for
                // example "bundle/config.json".
                String name = assets.relativize(file).toString();
                byte[] bytes = Files.readAllBytes(file);
                if (name.equals("bundle/config.json")) {
                    // Only the exact text "version": 1, is replaced; for version 7 it becomes
                    // "version": 7,. If the shipped file is formatted any other way, it is left
                    // unchanged.
                    bytes = new String(bytes, StandardCharsets.UTF_8).replaceFirst("\"version\": 1,", "\"version\": " + version + ",").getBytes(StandardCharsets.UTF_8);
                }
                files.put(name, bytes);
            }
        }
        return files;
    }
}
