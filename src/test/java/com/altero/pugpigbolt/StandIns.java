/*
 * Starts the stub content server once per JVM on the port the app's config domain names. A first
 * HTTPS request is made straight away, before Robolectric changes the JVM's security providers.
 */
package com.altero.pugpigbolt;

import java.net.BindException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import stubs.ContentServer;

/** Starts the stand-ins of stubs/server once per test JVM, on the port that config_domain names. */
final class StandIns {
    /**
     * Must match the port in config_domain; DataTests builds content URLs from this constant.
     */
    static final int CONTENT_PORT = 8443;
    private static boolean started;

    static synchronized void start() {
        // synchronized with this flag makes start run once, even though every test class's runner
        // calls it.
        if (started) return;
        // The flag is set before the server starts, so a failed start is not tried again; the
        // exception below still ends that runner.
        started = true;
        try {
            ContentServer.start(CONTENT_PORT);
            // one handshake now, before Robolectric puts Conscrypt first among the JVM's security providers
            ((HttpsURLConnection) new URL("https://localhost:" + CONTENT_PORT + "/bolt_properties.json").openConnection()).getResponseCode();
        } catch (BindException alreadyRunning) {
            // a stand-in started by hand (README) serves the same content
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
