package com.altero.pugpigbolt.net

import android.content.Context
import android.os.storage.StorageManager
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.lastAccessed
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.channels.FileChannel
import java.nio.file.Files
import java.nio.file.attribute.BasicFileAttributeView
import java.nio.file.attribute.FileTime
import java.time.Instant
import java.util.UUID
import java.util.concurrent.locks.ReentrantReadWriteLock
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import okhttp3.Response
import okhttp3.internal.http.StatusLine
import okhttp3.internal.http1.HeadersReader
import okio.buffer
import okio.sink
import okio.source
import org.json.JSONObject

/**
 * A very simple on-disk file cache for responses:
 *
 *   - Individual responses are serialized to temporary files as HTTP1 messages.
 *   - Once the status line, headers and body have been written and the temporary file can be
 *     read back as a response, the response is considered ready.
 *   - The response is then moved into the cache as a file named like an ordinary file URL
 *     `example.com/this/is/a/path.aspx` -> `$baseDir/example.com/this/is/a/path.aspx`.
 *   - A cache item is considered present when the file exists.
 *
 * @param baseDir base directory to use for caching
 * @param metricsFile file holding the last known size, file count and directory count
 */
class Cache(private val baseDir: File, private val metricsFile: File) {

    init {
        /** check if Android cleared the cache since the last run */
        val canaryFile = File(baseDir, "../canary")

        // A metrics file without the canary means the canary sibling of baseDir was removed since
        // the last run while the metrics survived, taken as the OS clearing the cache.
        if (metricsFile.exists() && !canaryFile.exists()) {
            val metrics = metricsFile.readText()
            // An empty metrics file is treated as all-zero metrics rather than a parse error.
            val metricsJson = if (metrics.isEmpty()) JSONObject() else JSONUtils.parse(metrics)
            val totalSize: Long = JSONUtils.longinteger(metricsJson, "totalSize", 0)
            val totalFiles: Int = JSONUtils.integer(metricsJson, "totalFiles", 0)
            val totalDirs: Int = JSONUtils.integer(metricsJson, "totalDirectories", 0)

            val msg = "OS Cache clearing detected, last known size was $totalSize bytes, $totalFiles files and $totalDirs dirs"
            App.getLog().w(msg)

            App.trackNonFatalException(Exception(msg))
            App.getAnalytics().trackDiagnoticCacheEmpty(totalSize, totalFiles, totalDirs)
        }

        // Recreate the canary every start so the next run can detect another clear.
        canaryFile.writeText("tweet!")
    }

    /**
     * This lock controls access to the cache for moves, renames, overwrites and removals.
     * This applies to whole cache, regardless of folder, subfolder or file.
     *
     * Stores and updates take a read lock. Purges take a write lock. It is permitted to take a read
     * lock on a thread that already has read lock on the same object.
     */
    private val rwLock = ReentrantReadWriteLock()

    /**
     * Return a file reference to the possible location of an item in the cache. The item is not
     * checked to determine if it is expired or even exists.
     */
    fun cacheFileFor(url: HttpUrl): File {
        // A separator decoded within a segment stays encoded, so each segment is one file name
        // below baseDir.
        val restOfPath = url.pathSegments.joinToString(prefix = File.separator, separator = File.separator) {
            it.replace(File.separator, "%2F")
        }
        return File(baseDir, url.host + restOfPath)
    }

    /**
     * Inverse of cacheFileFor, always assuming https; returns null when the relative path does not
     * form a valid URL.
     */
    private fun remoteURLForCacheFile(cacheFile: File): HttpUrl? =
            ("https://" + baseDir.toURI().relativize(cacheFile.toURI()).rawPath).toHttpUrlOrNull()

    /**
     * Checks if a file exists in the cache for the given URL.
     *
     * @param remoteUrl URL that might match a file in the cache.
     * @return true if the cache file exists.
     */
    fun isInCache(remoteUrl: HttpUrl) = cacheFileFor(remoteUrl).exists()

    /**
     * Returns bare or partial response from the cache and an open `FileChannel` from which
     * the message body can be read. The `FileChannel` is the caller's responsibility to close.
     *
     * @param request requested URL
     * @return an OkHTTP response or null if a suitable response cannot be generated.
     */
    fun fetch(request: Request): Pair<Response, FileChannel>? {
        val cacheFile = cacheFileFor(request.url)
        try {
            // Refreshing the access time is what the LRU purge sorts by, so reads keep files
            // alive.
            Files.getFileAttributeView(cacheFile.toPath(), BasicFileAttributeView::class.java)
                    ?.setTimes(null, FileTime.from(Instant.now()), null)
        } catch (any: Exception) {
            // just be sure not to abort response if the access time cannot be updated
            if (any is IOException) {
                // disk failures are ignored here as well
            } else {
                // the default exception is not fatal
            }
        }
        // writeAwaitable is true for cached reads but false when re-reading a fresh temp file in
        // store.
        return responseFromHTTPResponseFile(cacheFile, request, true).getOrElse { null }
    }

    /**
     * Store a Response in the cache from a request. The original response body is consumed
     * and closed.
     *
     * @param response response to store
     * @return the full `Response` object with populated body if it was cached, or the original
     *    response unmodified if it was not
     */
    fun store(response: Response, request: Request): Result<Response> {
        rwLock.readLock().lock()
        try {
            if (!response.getCacheable()) {
                return Result.success(response)
            }
            return try {
                // The temp file lives in baseDir so the later renameTo stays on one file system
                // and is atomic.
                val tempFile = createTempFile()
                // write a new temp file
                tempFile.sink().buffer().use { sink ->
                    // write headers
                    with(response.headers) {
                        // The file is written as an HTTP/1 message (status line, CRLF headers,
                        // blank line, body) so it can be parsed back by HeadersReader.
                        sink.writeUtf8(StatusLine.get(response).toString()).writeUtf8("\r\n")
                        for (i in 0 until size) {
                            sink.writeUtf8(name(i))
                                    .writeUtf8(": ")
                                    .writeUtf8(value(i))
                                    .writeUtf8("\r\n")
                        }
                        sink.writeUtf8("\r\n")
                    }
                    // write the body and explicitly close the original
                    response.body?.use {
                        it.source().readAll(sink)
                    }
                }
                // now re-read the temp response as a fresh response
                val storedResponse = responseFromHTTPResponseFile(tempFile, request, writeAwaitable = false).getOrThrow().first

                // move the temp file into place and return the rebuilt response with full body
                if (!prepareDestinationAndStoreAtomically(tempFile, cacheFileFor(response.request.url)))
                    throw IOException("failed to prepare or store atomically")

                // The stored network response is stripped of body and chained responses so the
                // returned response holds no open streams except the cached file.
                val cleanNetworkResponse = response.newBuilder()
                        .body(null)
                        .networkResponse(null)
                        .cacheResponse(null)
                        .priorResponse(null).build()
                Result.success(storedResponse.newBuilder().networkResponse(cleanNetworkResponse).build())
            } catch (ioe: IOException) {
                Result.failure(ioe)
            }
        } finally {
            rwLock.readLock().unlock()
        }
    }

    /**
     * Update a stale cached response with a 304 NOT MODIFIED revalidation response.
     *
     * @param staleResponseStatus status line of the stale cached response.
     * @param staleResponseHeaders headers of the stale cached response.
     * @param staleResponseBody stream of the stale cache file, starting at its status line.
     * @param notModifiedResponse The 304 NOT MODIFIED response. Body will be ignored and the
     *     response will be closed.
     * @param request request URL
     * @return the original requested `Response` object, but with `is304=true`
     */
    fun update(staleResponseStatus: StatusLine,
               staleResponseHeaders: Headers,
               staleResponseBody: FileInputStream,
               notModifiedResponse: Response,
               request: Request): Result<Response> {
        rwLock.readLock().lock()
        try {
            return try {
                val response = notModifiedResponse.use {
                    // a temporary file to hold the merged contents
                    val tempFile = createTempFile()
                    // write a new temp file by replacing `tempFile`s contents with the 304 NOT MODIFIED
                    // response headers and the existing `fileInputStream`'s body
                    tempFile.sink().buffer().use { sink ->
                        // update headers: those the 304 carries replace the stale ones of the same
                        // name, but the stored body keeps its own length
                        val notModifiedHeaders = notModifiedResponse.headers.newBuilder().removeAll("Content-Length").build()
                        val mergedHeaders = staleResponseHeaders.newBuilder()
                                .apply { notModifiedHeaders.names().forEach { removeAll(it) } }
                                .addAll(notModifiedHeaders)
                                .build()
                        sink.writeUtf8(staleResponseStatus.toString()).writeUtf8("\r\n")
                        for (i in 0 until mergedHeaders.size) {
                            sink.writeUtf8(mergedHeaders.name(i)).writeUtf8(": ").writeUtf8(mergedHeaders.value(i)).writeUtf8("\r\n")
                        }
                        sink.writeUtf8("\r\n")
                        // skip the stale status line and headers, then copy the old body
                        val source = staleResponseBody.source().buffer()
                        val headersReader = HeadersReader(source)
                        // Reading the status line and headers advances the stream to the start of
                        // the stale body.
                        StatusLine.parse(headersReader.readLine())
                        headersReader.readHeaders()
                        source.readAll(sink)
                    }
                    // now re-read the temp response as a fresh response with the merged headers
                    // and the original request
                    val rebuiltResponse = responseFromHTTPResponseFile(tempFile, request, writeAwaitable = true).getOrThrow().first
                    // move the temp file into place and return the rebuilt response with full-body
                    if (!prepareDestinationAndStoreAtomically(tempFile, cacheFileFor(request.url)))
                        throw IOException("failed to prepare or store atomically")

                    val cleanNetworkResponse = notModifiedResponse.newBuilder()
                            .body(null)
                            .networkResponse(null)
                            .cacheResponse(null)
                            .priorResponse(null).build()
                    val updatedResponse = rebuiltResponse.newBuilder().networkResponse(cleanNetworkResponse)
                    updatedResponse.setIs304(true).build()
                }
                Result.success(response)
            } catch (ioe: IOException) {
                // stale response could not be read, merged or stored
                Result.failure(ioe)
            }
        } finally {
            rwLock.readLock().unlock()
        }
    }

    @Throws(IOException::class)
    private fun createTempFile(): File {
        return try {
            File.createTempFile("bolt_cache_response", null, baseDir)
        } catch (exception: IOException) {
            // A first failure may mean baseDir was deleted, for instance by the OS clearing the
            // cache; recreate it once and retry, letting a second failure propagate.
            baseDir.mkdirs()
            File.createTempFile("bolt_cache_response", null, baseDir)
        }
    }

    private fun createDirectoriesWithIntermediatesAndFileReplacement(file: File): Boolean {
        val paths: MutableList<File> = mutableListOf<File>(file)
        // get parents
        while (paths.last().parentFile != null) {
            paths += paths.last().parentFile!!
        }
        // attempt to create the directories
        for (path in paths.reversed()) {
            // attempt to create directory atomically
            if (!path.mkdir()) {
                // cannot be created, determine why
                if (path.isFile) {
                    // read lock already held, enter write lock.
                    rwLock.readLock().unlock()
                    rwLock.writeLock().lock()
                    try {
                        // read finished, re-check while acquiring our write lock
                        if (path.isDirectory) {
                            // it worked on another thread
                            continue
                        } else {
                            // we have the only thread with a writeLock on other threads that might
                            // be waiting on a shared (no blocking) readLock.
                            // unlinking & mkdir this location should be safe
                            if (path.delete() && path.mkdir()) {
                                continue
                            }
                        }
                    } finally {
                        // Re-take the read lock before releasing the write lock (a permitted
                        // downgrade), so the caller's read lock is held again when this returns
                        // and its own unlock in `finally` stays balanced.
                        rwLock.readLock().lock()
                        rwLock.writeLock().unlock()
                    }
                    // Reached when the stray file could not be deleted or replaced by a directory;
                    // the caller then still tries the rename, which fails and reports the error.
                    return false
                }
            }
        }
        return true
    }

    private fun prepareDestinationAndStoreAtomically(item: File, destination: File): Boolean {
        // the destination is always below $baseDir, so it has a parent
        val parent: File = destination.parentFile!!
        createDirectoriesWithIntermediatesAndFileReplacement(parent)
        // renameTo replaces an existing cache file atomically, so readers see either the old or
        // the new response, never a partial one.
        return item.renameTo(destination)
    }

    /**
     * Deletes the least recently accessed cache files, keeping the most recently accessed ones
     * whose total size fits within `targetSize`. Takes the write lock, so it waits for stores and
     * updates in progress.
     *
     * @param targetSize size in bytes of the most recently accessed eligible files to keep
     * @param preservingRemoteURLs URLs whose cache files are never deleted
     */
    fun reduceCacheSizeByRemovingOldestItems(targetSize: Long, preservingRemoteURLs: Set<HttpUrl>) {
        val nsQueued = System.nanoTime()
        // Stores and updates hold read locks, so deletion waits until none are mid-write and no
        // new ones start until the sweep ends.
        rwLock.writeLock().lock()
        val nsReadLock = System.nanoTime()
        var dirs: Int = 0
        var files: Int = 0
        var totalSize: Long = 0
        var nsMark: Long = 0
        var nsSort: Long = 0
        try {
            val oldestItems: MutableList<FileRecord> = mutableListOf<FileRecord>()
            // Compared as files: a cache file's path keeps neither the URL's port nor its query.
            val preservedFiles = preservingRemoteURLs.mapTo(HashSet(), ::cacheFileFor)
            baseDir.walkBottomUp().forEach {
                if (it.isFile) {
                    files++
                    totalSize += it.length()
                } else {
                    dirs++
                }
                val url = remoteURLForCacheFile(it)
                // Directories and unparsable or preserved URLs are counted above but never
                // deleted.
                if (url != null && !preservedFiles.contains(it) && it.isFile) {
                    // TODO: optimise further by tracking if files are fresh - `expires` is not
                    //       really representative
                    val rec = FileRecord(it, it.lastAccessed, it.length())
                    // binarySearch returns -(insertion point) - 1 when absent, so this keeps
                    // oldestItems sorted oldest first; ties on lastAccessed land at the found
                    // index in no fixed order.
                    val idx = oldestItems.binarySearch(rec).let { if (it < 0) -it - 1 else it }
                    oldestItems.add(idx, rec)
                }
            }
            nsMark = System.nanoTime()
            // skip the newest files as they're something we'll be using
            val totalFetchable = oldestItems.size
            var cacheSize: Long = 0
            // Walk from the newest end, taking files off the delete list while their running total
            // stays within targetSize. E.g. target 100 with newest sizes 40, 50, 30: 40 and 50 are
            // kept (90), 130 would exceed, so the rest are deleted.
            for (i in oldestItems.size - 1 downTo 0) {
                val newSize = cacheSize + oldestItems[i].length
                // keep the most recently used files as long as they fit within the target size
                if (newSize > targetSize) {
                    // Stops at the first file that does not fit, even if an older, smaller file
                    // would still fit.
                    break
                }
                cacheSize = newSize
                oldestItems.removeAt(oldestItems.lastIndex)
            }
            var fileSizeLimit: Long = 0
            try {
                val storageManager: StorageManager = App.getContext().getSystemService(Context.STORAGE_SERVICE) as StorageManager
                // getUuidForPath and getCacheQuotaBytes may throw, for example on older API
                // levels; quota is only logged, so failures are ignored.
                val uuid: UUID = storageManager.getUuidForPath(baseDir)
                fileSizeLimit = storageManager.getCacheQuotaBytes(uuid)

                if (totalSize > fileSizeLimit) {
                    App.getLog().w("*** Warning! Cache quota exceeded: $totalSize bytes > $fileSizeLimit bytes")
                }
            } catch (e: Exception) {
                App.getLog().d("Cache quota: ??? %s", e.getLocalizedMessage())
            }
            App.getLog().i("GC Mark selected ${oldestItems.size} out of $totalFetchable elligible, " +
                    "total in cache $totalSize bytes (quota $fileSizeLimit bytes), $files files, $dirs dirs")
            nsSort = System.nanoTime()
            if (!oldestItems.isEmpty()) {
                var i = 0
                for (fi in oldestItems) {
                    val file = fi.file
                    // Size is re-read here because a file could be rewritten between marking and
                    // sweeping.
                    val size = file.length()
                    if (!file.delete()) {
                        App.getLog().w("Failed to delete %s from cache", file.getAbsolutePath())
                    } else {
                        files--
                        totalSize -= size
                    }
                    i++
                }
                App.getLog().i("Cleared %d files, cache now %d bytes (target %d bytes)", i, cacheSize, targetSize)
            } else {
                App.getLog().i("Cache is %d bytes (less than target %d bytes), nothing to delete", cacheSize, targetSize)
            }
        } finally {
            rwLock.writeLock().unlock()
        }
        val nsComplete = System.nanoTime()
        // Runs after the write lock is released; dirs still counts directories as found, since
        // emptied directories are not removed.
        updateMetrics(totalSize = totalSize, totalFiles = files, totalDirs = dirs)
        App.getLog().i("GC for cache at %s queued for %fs, finished in %fs (mark %fs sort %fs sweep %fs)",
                baseDir.getPath(),
                (nsReadLock - nsQueued).getNsInSeconds(),
                (nsComplete - nsReadLock).getNsInSeconds(),
                (nsMark - nsReadLock).getNsInSeconds(),
                (nsSort - nsMark).getNsInSeconds(),
                (nsComplete - nsSort).getNsInSeconds())
    }

    /** save diagnostic json */
    fun updateMetrics(totalSize: Long, totalFiles: Int, totalDirs: Int) {
        val metricsJson = JSONObject()
        metricsJson.put("totalSize", totalSize)
        metricsJson.put("totalFiles", totalFiles)
        metricsJson.put("totalDirectories", totalDirs)
        val str = metricsJson.toString(0)

        metricsFile.writeText(str)
    }


    data class FileRecord(val file: File, val lastAccessed: Long, val length: Long) : Comparable<FileRecord> {
        /**
         * Ordering only by lastAccessed; equals still compares all fields as a data class.
         */
        override fun compareTo(other: FileRecord): Int = lastAccessed.compareTo(other.lastAccessed)
    }
}
