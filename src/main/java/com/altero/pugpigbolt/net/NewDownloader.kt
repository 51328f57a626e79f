package com.altero.pugpigbolt.net

import android.os.Handler
import android.os.HandlerThread
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.IRunnableWith2
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InterruptedIOException
import java.nio.channels.FileChannel
import java.util.Date
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.closeQuietly
import okhttp3.internal.headersContentLength
import okhttp3.internal.http.StatusLine

/**
 * Asynchronous downloader which wraps an {@link OkHttpClient} and provides two core
 * public methods for downloading responses from the network or a file cache.
 */

class NewDownloader(client: OkHttpClient, val cache: Cache, val additionalHeaders: Headers, val cookieHandler: DownloaderCookieManager) {
    private val LOG_TAG: String = "NewDownloader"
    private val fetchCacheExecutor: Executor = App.INSTANCE.backgroundExecutor
    private val client: OkHttpClient

    companion object {
        private val handlerThread: HandlerThread
        private val emptyHeaders: Headers
        init {
            // One timeout thread is shared by every instance and is started once, when the
            // companion is first used.
            handlerThread = HandlerThread("DownloaderTimeoutsHandlerThread")
            handlerThread.start()
            emptyHeaders = headersOf()
        }
    }

    /**
     * The constructor clones the given OkHttpClient. In particular, the cache on
     * the given client is removed.
     */
    init {
        // The client's own HTTP cache is disabled so responses are only cached through this
        // class's Cache. Connect and write time out after 10s, read after 30s.
        val builder = client.newBuilder().cache(null)
                .connectTimeout(10, TimeUnit.SECONDS)
                .writeTimeout(10, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)

        this.client = builder.build()
        // Raise the dispatcher's concurrency limits so up to 100 requests, all to one host if
        // needed, can run at once.
        this.client.dispatcher.maxRequestsPerHost = 100
        this.client.dispatcher.maxRequests = 100
    }

    /**
     * Fetch a resource from the network or a local Cache. Depending on the supplied
     * {@link CachePolicy}, the resource may be served from a fresh or stale cache entry.
     *
     * @param urlString               The URL to fetch
     * @param requestHeaders          Extra headers to send with the network request
     * @param cachePolicy             Policy to follow to ensure best value from the HTTP caching standard. Defaults to CachePolicy.HTTP_STANDARD
     * @param timeout                 Time after which the callback gets a time-out error while revalidating a cached response
     * @param callback                Callback to be invoked once the response has been fetched
     * @param asyncRevalidationCallback Callback for a network response that arrives after the callback has already been invoked
     */
    fun download(urlString: String, requestHeaders: Headers = emptyHeaders, cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD, timeout: Timeout = Timeout.distantFuture, callback: IRunnableWith2<Response?, Exception?>, asyncRevalidationCallback:IRunnableWith2<Response?, Exception?>? = null) {
        val url = urlString.toHttpUrlOrNull()
        if (url != null) {
            download(url, requestHeaders, cachePolicy, timeout, callback, asyncRevalidationCallback)
        } else {
            // An unparsable URL is reported synchronously on the caller's thread. Every other path
            // calls back from a background thread.
            callback.run(null, IllegalArgumentException("String failed to convert to HTTP URL"))
        }
    }

    fun download(urlString: String, callback: IRunnableWith2<Response?, Exception?>) {
        download(urlString, emptyHeaders, CachePolicy.HTTP_STANDARD, Timeout.distantFuture, callback)
    }

    fun download(urlString: String, requestHeaders:Headers, cachePolicy: CachePolicy, timeout: Timeout, callback: IRunnableWith2<Response?, Exception?>) {
        download(urlString, requestHeaders, cachePolicy, timeout, callback, null)
    }

    fun download(urlString: String, requestHeaders:Headers, cachePolicy: CachePolicy, callback: IRunnableWith2<Response?, Exception?>) {
        download(urlString, requestHeaders, cachePolicy, Timeout.distantFuture, callback)
    }

    fun download(urlString: String, requestHeaders:Headers, callback: IRunnableWith2<Response?, Exception?>) {
        download(urlString, requestHeaders, CachePolicy.HTTP_STANDARD, Timeout.distantFuture, callback)
    }

    fun download(url: HttpUrl, requestHeaders: Headers = emptyHeaders, cachePolicy: CachePolicy = CachePolicy.HTTP_STANDARD, timeout: Timeout = Timeout.distantFuture,
                 callback: IRunnableWith2<Response?, Exception?>, asyncRevalidationCallback: IRunnableWith2<Response?, Exception?>? = null) {
        // This callback runs on App.backgroundExecutor. A cache miss arrives here as a null
        // response with an error.
        fetchFromCache(url) { cacheResponse, err ->

            if (cacheResponse != null) {
                // Staleness is judged once against the current time, and the same instant is used
                // for both policy checks.
                val expires = Date() // now

                if (cachePolicy.canServe(cacheResponse.first.wasStaleAt(expires))) {
                    // Revalidate in the background
                    if (cachePolicy.shouldRevalidate(cacheResponse.first.wasStaleAt(expires))) {
                        // Background revalidation gets no timeout. If no revalidation callback is
                        // given, the late network response is closed so its body is not leaked.
                        fetchFromNetwork(url,
                                         requestHeaders,
                                Timeout.distantFuture,
                                 asyncRevalidationCallback ?: IRunnableWith2<Response?, Exception?> { resp, _ -> resp?.closeQuietly() },
                                cacheResponse,
                                null)
                    }
                    App.getLog().v("%s - Serving cached response for %s", LOG_TAG, url)
                    // The caller gets the cached response without waiting for revalidation and is
                    // responsible for closing it.
                    callback.run(cacheResponse.first, null)
                } else {
                    // The cache entry is too stale to serve directly, so the network is tried with
                    // the caller's timeout. The cached response is closed unless it is handed to
                    // the callback.
                    fetchFromNetwork(url, requestHeaders, timeout, { networkResponse, error ->
                        if (networkResponse != null) {
                            cacheResponse.first.closeQuietly()
                            callback.run(networkResponse, null)
                        } else if (cachePolicy.canServeIfError) {
                            callback.run(cacheResponse.first, null)
                        } else {
                            cacheResponse.first.closeQuietly()
                            callback.run(null, error!!)
                        }
                    }, cacheResponse, asyncRevalidationCallback)
                }
            } else {
                // Cache miss: plain network fetch with no conditional headers and no timeout.
                fetchFromNetwork(url, requestHeaders, Timeout.distantFuture, callback, null, null)
            }
        }
    }

    /**
     * Fetch and return a cached response only. Does not attempt to validate from the origin.
     */
    private fun fetchFromCache(url: HttpUrl, callback: IRunnableWith2<Pair<Response, FileChannel>?, Exception?>) {
        val requestBuilder = Request.Builder()
                .url(url)
                .cacheControl(CacheControl.FORCE_CACHE)

        var response: Pair<Response, FileChannel>?
        fetchCacheExecutor.execute {
            // The cached response comes paired with a FileChannel over its body, which
            // fetchFromNetwork copies when revalidating.
            response = cache.fetch(requestBuilder.build())
            if (response != null) {
                callback.run(response, null)
            } else {
                callback.run(null, IOException("not in cache"))
            }
        }
    }

    private fun fetchFromNetwork(url: HttpUrl, requestHeaders:Headers, timeout: Timeout, callback: IRunnableWith2<Response?, Exception?>,
            cacheResponse: Pair<Response, FileChannel>?,
            asyncRevalidationCallback: IRunnableWith2<Response?, Exception?>? = null) {

        val staleResponse = cacheResponse?.first
        val cacheResponseBody = cacheResponse?.second

        // Copy the stale body to a temp file; it is deleted in the callback

        val cacheResponseBodyTempFile = File.createTempFile("stale_body", null)
        // The stale body is copied out before the request is sent, because a 304 rewrites the
        // cache entry and needs the old body as a stream. transferTo with Long.MAX_VALUE copies up
        // to the end of the channel.
        cacheResponseBody?.let {
            FileOutputStream(cacheResponseBodyTempFile).use {
                cacheResponseBody.transferTo(0, Long.MAX_VALUE, it.channel)
            }
        }

        // Set once the callback has been invoked, either by the timeout or by the network response
        var hasInvoked = false
        // The timeout only applies when a stale response exists to fall back on. With no cache
        // entry, the callback waits for the network however long it takes.
        val timeoutHandler: Handler? = if (timeout != Timeout.distantFuture && staleResponse != null) {
            Handler(handlerThread.looper)
        } else {
            null
        }

        timeoutHandler?.postDelayed({
            synchronized(timeoutHandler) {
                // Both this runnable and the network callback check and set hasInvoked under the
                // same handler lock, so the callback runs at most once.
                if (hasInvoked) return@postDelayed
                hasInvoked = true
            }
            // At the call site at 122, this error goes through the same branch as a network
            // failure. If canServeIfError is set, the stale cached response is served instead.
            callback.run(null, IOException("timed-out"))
        }, timeout.millis)

        val requestBuilder = Request.Builder().url(url)

        val etag = staleResponse?.headers?.get("Etag")
        val lastModified = staleResponse?.headers?.get("Last-Modified")

        // Only one validator is sent. The ETag wins over Last-Modified when both exist.
        if (!etag.isNullOrEmpty()) {
            requestBuilder.header("If-None-Match", etag)
        } else if (!lastModified.isNullOrEmpty()) {
            requestBuilder.header("If-Modified-Since", lastModified)
        }

        val cookie = cookieHandler.getCookie(url.toString())
        if (!cookie.isNullOrEmpty()) {
            requestBuilder.header("Cookie", cookie)
        }

        enqueueCall(requestBuilder.build(), requestHeaders, callback = { response, error ->
            val result: Result<Response>? = if (response != null) {

                DownloadTrace.didDownload(url, requestHeaders, response.code, response.headersContentLength())

                // If this is a 304 response, update the cache with the stale response and the new response
                if (response.code == 304 && staleResponse != null) {
                    FileInputStream(cacheResponseBodyTempFile).use {
                        App.getLog().v("%s - Response not modified for %s. Updating cache with stale response.", LOG_TAG, url)
                        cache.update(StatusLine.get(staleResponse),
                                staleResponse.headers,
                                it,
                                response,
                                response.request)
                    }
                } else {
                    App.getLog().v("%s - Fresh response for %s - storing response in cache.", LOG_TAG, url)

                    // Cookies are recorded only for full responses, never for 304s.
                    processHeadersFromResponse(response)

                    cache.store(response, response.request)
                }
            } else {
                null
            }

            // Exception from the network call
            val optErr: Exception? = error

            // Clean up any timeout
            timeoutHandler?.removeCallbacksAndMessages(null)

            // Callback with result if we haven't already
            val hasPreviouslyInvoked = synchronized(timeoutHandler ?: this) {
                // apply returns the old flag and then sets it to true. Whichever of the timeout
                // and the network response reaches this lock first sees false and invokes the
                // callback; the other sees true.
                hasInvoked.apply {
                    hasInvoked = true
                }
            }

            if (!hasPreviouslyInvoked) {
                // On success the caller owns the response and must close it.
                callback.run(result?.getOrNull(), optErr ?: result?.exceptionOrNull() as? Exception)
            } else {
                if (asyncRevalidationCallback != null) {
                    // Whether the response is an error or not, return it to the revalidation callback
                    asyncRevalidationCallback.run(result?.getOrNull(), optErr ?: result?.exceptionOrNull() as? Exception)
                } else {
                    // If the callback has already previously been invoked,
                    // release the network-downloaded content
                    result?.getOrNull()?.closeQuietly()
                }
            }

            // Delete temp file used for stale byte stream
            cacheResponseBodyTempFile.delete()
        })
    }

    private fun enqueueCall(request: Request, requestHeaders:Headers, callback: IRunnableWith2<Response?, Exception?>?) {
        App.getLog().v("%s - Enqueuing request %s", LOG_TAG, request.url)

        // Headers are appended in this order: the request's own, then additionalHeaders, then
        // requestHeaders. addAll appends rather than replaces, so a name present in more than one
        // set is sent more than once.
        val newRequest : Request =
                request.newBuilder().headers(
                        request.headers.newBuilder().addAll(additionalHeaders).addAll(requestHeaders).build()).build()

        client.newCall(newRequest).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                App.getLog().v("%s - Response successful for %s", LOG_TAG, request.url)

                callback?.run(response, null)
            }

            override fun onFailure(call: Call, e: IOException) {
                App.getLog().v("%s - Response failed for %s %s", LOG_TAG, request.url, e.localizedMessage)

                // OkHttp reports its own timeouts as an IOException with the message "timeout".
                // These are turned into an InterruptedIOException with a readable message, and
                // other failures pass through unchanged.
                val err = if ("timeout" == e.localizedMessage)
                    InterruptedIOException("The request timed out.")
                else
                    e

                callback?.run(null, err)
            }
        })
    }

    private fun processHeadersFromResponse(response: Response) {
        cookieHandler.put(response.request.url.toUri(), response.headers.toMultimap())
    }
}
