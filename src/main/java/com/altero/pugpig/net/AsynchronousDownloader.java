/*
 * Runs one HTTP request per instance. The constructor hands the work to the app's background
 * executor. download configures the connection from the URLRequest, sends any body, and reads the
 * reply through body. It then posts the result back to the main thread.
 */
package com.altero.pugpig.net;

import com.altero.pugpigbolt.App;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Map;

import okio.Okio;

/**
 * Starts the request at once on a background thread and runs the completion once, on the main
 * thread. Any HTTP status hands over the body (null when there is none); only a failed connection
 * is an error.
 */
public class AsynchronousDownloader {

    public AsynchronousDownloader(URLRequest request, AsynchronousDownloadCompletionHandler completion) {
        App.INSTANCE.backgroundExecutor.execute(() -> download(request, completion));
    }

    private static void download(URLRequest request, AsynchronousDownloadCompletionHandler completion) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) request.url.openConnection();
            connection.setUseCaches(request.useCache);
            // Both timeouts come from the same setting converted to milliseconds, so the default
            // of 60 seconds gives 60000.
            connection.setConnectTimeout(request.timeoutSeconds * 1000);
            connection.setReadTimeout(request.timeoutSeconds * 1000);
            connection.setRequestMethod(request.method);
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // A body switches the connection to output mode and is fully written, and its stream
            // closed, before the response is read.
            if (request.body != null) {
                connection.setDoOutput(true);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(request.body);
                }
            }
            byte[] data = body(connection);
            // Success is reported for every HTTP status, 4xx and 5xx included, because body reads
            // the error stream for those.
            App.runOnMainThread(() -> completion.run(new URLResponse(), data, null));
        } catch (IOException e) {
            // Failures while opening, writing or reading all end here, so the handler gets no
            // response and no data, only the exception.
            App.runOnMainThread(() -> completion.run(null, null, e));
        } finally {
            // The connection is released on both paths, and by then the body bytes are already in
            // memory.
            if (connection != null) connection.disconnect();
        }
    }

    private static byte[] body(HttpURLConnection connection) throws IOException {
        // Status 400 and above switches to the error stream, which can be null when the server
        // sent no body, giving null data.
        try (InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            return in != null ? Okio.buffer(Okio.source(in)).readByteArray() : null;
        }
    }
}
