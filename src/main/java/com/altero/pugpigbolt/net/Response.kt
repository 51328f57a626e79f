/*
 * Extensions the cache uses on OkHttp responses: a marker header for responses revalidated by a
 * 304, a test of what may be stored, an HTTP freshness check, and a reader that rebuilds a
 * response from a stored HTTP/1 message file. The reader sets both timestamps from the file, which
 * wasStaleAt then uses to age the stored response.
 */
package com.altero.pugpigbolt.net

import java.io.File
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption
import java.util.Date
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.asResponseBody
import okhttp3.internal.http.StatusLine
import okhttp3.internal.http1.HeadersReader
import okio.buffer
import okio.source

/** Marks a cached response that a 304 has just revalidated; it is never written to the cache. */
private const val IS_304_HEADER = "X-Pugpig-Is304"

/**
 * Only the presence of the marker counts; its value is never read.
 */
val Response.is304: Boolean
    get() = header(IS_304_HEADER) != null

/**
 * Returns the builder for chaining; false removes the marker rather than setting a false value.
 */
fun Response.Builder.setIs304(is304: Boolean): Response.Builder =
        if (is304) header(IS_304_HEADER, "true") else removeHeader(IS_304_HEADER)

/** Only complete 200 responses that do not forbid storing are cached. */
fun Response.getCacheable(): Boolean = code == 200 && !cacheControl.noStore

/**
 * HTTP freshness (max-age, then Expires, then 10% of the Last-Modified age) compared with the
 * response's age at the given date.
 */
fun Response.wasStaleAt(date: Date): Boolean {
    // no-cache counts as stale whatever the age.
    if (cacheControl.noCache) return true
    val servedMillis = headers.getDate("Date")?.time
    val expires = headers.getDate("Expires")
    val lastModified = headers.getDate("Last-Modified")
    val lifetime = when {
        // max-age=600 gives a lifetime of 600000 ms.
        cacheControl.maxAgeSeconds != -1 -> cacheControl.maxAgeSeconds * 1000L
        // Measured from the Date header, or from when the response arrived if Date is missing.
        expires != null -> expires.time - (servedMillis ?: receivedResponseAtMillis)
        // Last modified 10 days before Date gives a lifetime of 1 day; with no freshness
        // information the lifetime is 0.
        lastModified != null && servedMillis != null -> (servedMillis - lastModified.time) / 10
        else -> 0L
    }
    // Time between the server's Date and arrival, never negative.
    val apparentAge = servedMillis?.let { maxOf(0L, receivedResponseAtMillis - it) } ?: 0L
    // Age is in seconds; a missing or unparseable header counts as 0.
    val ageHeader = (header("Age")?.toLongOrNull() ?: 0L) * 1000
    // Example: Date equals arrival, no Age, request sent 1 s before arrival, checked 59 s after
    // arrival: age is 60000 ms, so max-age=60 is stale because of the >= below.
    val age = maxOf(apparentAge, ageHeader) + (receivedResponseAtMillis - sentRequestAtMillis) +
            (date.time - receivedResponseAtMillis)
    return age >= lifetime
}

/**
 * Reads an HTTP/1 message file written by Cache back into a response whose body streams from the
 * returned channel; closing the body closes the channel. The file's modification time stands for
 * the time the response was received.
 */
fun responseFromHTTPResponseFile(file: File, request: Request, writeAwaitable: Boolean): Result<Pair<Response, FileChannel>> {
    // Declared outside try so the catch can close it on failure.
    var channel: FileChannel? = null
    return try {
        channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)
        val source = Channels.newInputStream(channel).source().buffer()
        val headersReader = HeadersReader(source)
        val statusLine = StatusLine.parse(headersReader.readLine())
        val headers = headersReader.readHeaders()
        // The buffered source has read ahead, so the channel position minus the still-buffered
        // bytes is where the body starts: a 1000-byte file at position 512 with 312 bytes buffered
        // has 200 bytes of head and an 800-byte body.
        val bodyLength = file.length() - (channel.position() - source.buffer.size)
        // Used for both sent and received times, so the round-trip term in wasStaleAt is 0 for a
        // stored response.
        val received = file.lastModified()
        val response = Response.Builder()
                .request(request)
                .protocol(statusLine.protocol)
                .code(statusLine.code)
                .message(statusLine.message)
                .headers(headers)
                .body(source.asResponseBody(headers["Content-Type"]?.toMediaTypeOrNull(), bodyLength))
                .sentRequestAtMillis(received)
                .receivedResponseAtMillis(received)
                .build()
        // On success the caller owns the channel and closes it through the body.
        Result.success(response to channel)
    } catch (e: Exception) {
        channel?.close()
        Result.failure(e)
    }
}

/**
 * 1_500_000_000 ns gives 1.5.
 */
fun Long.getNsInSeconds(): Double = this / 1_000_000_000.0
