/*
 * Runs a loopback-only HTTP server that answers each request by fetching sourceBaseUrl plus the
 * request path through the app's downloader. It writes back the upstream status line, the
 * Content-Type and the body. startServer binds the socket, stores the bound port in the static
 * activePort, then hands accepting to a daemon thread. Each accepted connection gets its own
 * daemon thread running serve, which blocks in fetch until the downloader's callback completes a
 * future. Every answer carries Connection: close, and the socket is closed after one request.
 */
package com.altero.pugpigbolt.net.noxy;

import android.net.Uri;
import android.text.TextUtils;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.net.CachePolicy;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;

import okhttp3.Headers;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.Okio;

/**
 * The app's local web server ("noxy"). Bolt pages and everything they load are served under
 * http://localhost:port; each request is answered with the content server's response for the
 * same path (sourceBaseUrl + path), fetched through the app's downloader and so from its cache
 * when offline.
 */
public class WebServer {
    /**
     * Used to build the base URL and to recognise proxy URLs; the socket itself is bound to the
     * loopback address, not to this name.
     */
    private static final String LOCAL_HOST = "localhost";
    /** Port of the running server, which isProxyUrl compares against. */
    private static int activePort;

    /**
     * Holds the requested port until startServer runs, then the port actually bound.
     */
    public int port;
    private final String sourceBaseUrl;
    /**
     * Null until startServer binds it; acceptConnections keeps calling accept on it.
     */
    private ServerSocket serverSocket;

    public WebServer(int port, String sourceBaseUrl) {
        this.port = port;
        this.sourceBaseUrl = sourceBaseUrl;
    }

    /**
     * Binds the port on the loopback interface, or a free port when that one cannot be bound, and
     * starts accepting connections. port then holds the bound port.
     */
    public WebServer startServer() {
        // Tries the requested port first, then 0, which asks the system for any free port. The
        // first bind that succeeds ends the loop; for example, with 8080 taken, the first try logs
        // a warning and the second binds a free port.
        for (int bindPort : new int[] {port, 0}) {
            try {
                // A backlog of 50 pending connections; binding to the loopback address keeps other
                // hosts from reaching the server.
                serverSocket = new ServerSocket(bindPort, 50, InetAddress.getLoopbackAddress());
                break;
            } catch (IOException e) {
                App.getLog().w("WebServer: cannot bind port %d: %s", bindPort, e);
            }
        }
        // The port is read back from the socket because with bindPort 0 the real number is only
        // known after binding. activePort is set at the same time so isProxyUrl matches this
        // server; with several instances it holds the last one started.
        port = activePort = serverSocket.getLocalPort();
        runInBackground(this::acceptConnections);
        App.getLog().d("WebServer: serving %s at %s", sourceBaseUrl, getLocalBaseURL());
        return this;
    }

    public String getLocalBaseURL() {
        return "http://" + LOCAL_HOST + ":" + port;
    }

    public static boolean isProxyUrl(String url) {
        return isProxyUrl(Uri.parse(url));
    }

    public static boolean isProxyUrl(Uri uri) {
        return LOCAL_HOST.equals(uri.getHost()) && uri.getPort() == activePort;
    }

    private void acceptConnections() {
        try {
            // Each connection is handed off at once, so one slow request does not hold up the next
            // accept. The loop ends only when accept throws.
            while (true) {
                Socket socket = serverSocket.accept();
                runInBackground(() -> serve(socket));
            }
        } catch (IOException e) {
            App.getLog().w("WebServer: stopped: %s", e);
        }
    }

    /**
     * Answers one request and closes the connection. The request headers are not passed on: the
     * downloader sends the app's own.
     */
    private void serve(Socket socket) {
        // try-with-resources closes the socket however serve exits; the client sees the end of the
        // body when the socket closes.
        try (Socket s = socket) {
            // ISO-8859-1 maps every byte to one char, so reading the request cannot fail on bytes
            // that are not valid UTF-8.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            // Reads up to the blank line that ends the headers, or to the end of the stream. Any
            // request body is left unread.
            while (!TextUtils.isEmpty(in.readLine())) {
                // skip the request headers
            }
            // "GET /a/b.html?x=1 HTTP/1.1" splits into method, path and version. The path keeps
            // its query and is appended unchanged to sourceBaseUrl.
            String[] request = requestLine.split(" ");
            Response response = fetch(sourceBaseUrl + request[1]);
            OutputStream out = s.getOutputStream();
            if (response == null) {
                out.write("HTTP/1.1 502 Bad Gateway\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return;
            }
            try (ResponseBody body = response.body()) {
                String contentType = response.header("Content-Type");
                // Only the status and Content-Type are copied from upstream; length and caching
                // headers are dropped, so the client relies on the close to find the end of the
                // body.
                String head = "HTTP/1.1 " + response.code() + " " + response.message() + "\r\n"
                        + (contentType != null ? "Content-Type: " + contentType + "\r\n" : "")
                        + "Connection: close\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                if (body != null && !"HEAD".equals(request[0])) {
                    BufferedSink sink = Okio.buffer(Okio.sink(out));
                    // Streams the body through okio instead of loading it whole. The flush is
                    // needed because the buffered sink is never closed here.
                    sink.writeAll(body.source());
                    sink.flush();
                }
            }
        } catch (IOException e) {
            App.getLog().w("WebServer: request failed: %s", e);
        }
    }

    /**
     * Waits for the downloader: a fresh or revalidated response, or the cached one when the
     * network fails; null when neither is there.
     */
    private static Response fetch(String url) {
        // The downloader answers through a callback, so the future turns the call into a blocking
        // one on the connection's thread.
        CompletableFuture<Response> result = new CompletableFuture<>();
        App.getDownloader().download(url, Headers.of(), CachePolicy.HTTP_STANDARD_STALE_FALLBACK, (response, error) -> {
            if (response == null) {
                App.getLog().w("WebServer: %s not available: %s", url, error);
            }
            result.complete(response);
        });
        return result.join();
    }

    private static void runInBackground(Runnable runnable) {
        // Daemon threads never keep the process from exiting.
        Thread thread = new Thread(runnable, "com.altero.bolt.noxy");
        thread.setDaemon(true);
        thread.start();
    }
}
