/*
 * Callback that AsynchronousDownloader runs once per request, always on the main thread.
 */
package com.altero.pugpig.net;

/**
 * Gets either a response with its body, or an error.
 */
public interface AsynchronousDownloadCompletionHandler {
    void run(URLResponse response, byte[] data, Exception error);
}
