/*
 * Counts bytes and 200 and 304 responses for one download run per identifier. startDownload puts a
 * fresh Trace in the map, replacing any under the same id; didDownload adds to the trace named by
 * the request's initiator header; endDownload removes, logs and returns it. Responses whose header
 * is missing or names no running trace are ignored.
 */
package com.altero.pugpigbolt.net

import com.altero.pugpigbolt.App
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Headers
import okhttp3.HttpUrl

/**
 * Per-edition download statistics for analytics. Responses are matched to an edition by the
 * initiator header that the Enqueuer puts on each request.
 */
object DownloadTrace {
    class Trace {
        internal var bytes: Long = 0
        internal var count200s = 0
        internal var count304s = 0

        fun bytes(): Long = bytes
        fun count200s(): Int = count200s
        fun count304s(): Int = count304s
    }

    private val traces = ConcurrentHashMap<String, Trace>()

    fun startDownload(identifier: String, downloadMethod: DownloadMethod?) {
        traces[identifier] = Trace()
    }

    fun didDownload(url: HttpUrl, requestHeaders: Headers, code: Int, contentLength: Long) {
        val trace = requestHeaders["x-pugpig-download-feed-initiator"]?.let { traces[it] } ?: return
        // The map only guards lookup; the trace itself is locked because several responses can
        // update it at once.
        synchronized(trace) {
            when (code) {
                // A negative content length, meaning unknown, adds no bytes but still counts the
                // 200.
                200 -> {
                    trace.count200s++
                    trace.bytes += contentLength.coerceAtLeast(0)
                }
                304 -> trace.count304s++
            }
        }
    }

    fun endDownload(identifier: String, downloadMethod: DownloadMethod?, assetCount: Int): Trace {
        // An unknown or already ended identifier still returns an empty Trace.
        val trace = traces.remove(identifier) ?: Trace()
        App.getLog().d("DownloadTrace '%s' (%s): %d assets, %d bytes, %d x 200, %d x 304", identifier,
                downloadMethod?.name, assetCount, trace.bytes, trace.count200s, trace.count304s)
        return trace
    }
}
