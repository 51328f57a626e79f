package com.altero.pugpig.net;

/**
 * Handed to an AsynchronousDownloadCompletionHandler for a request that got a successful answer.
 */
public class URLResponse {
}
