/*
 * Runs a worker thread that downloads queued URLs, with at most capacity downloads in flight.
 * addToQueue records URLs and initiator details under the lock and wakes the thread. The thread
 * takes one URL into inflightTasks and starts its download. The download's callback clears that
 * entry, frees the slot and notifies the delegate. The thread must be started before anything
 * downloads.
 */
package com.altero.pugpigbolt.domain

import com.altero.pugpig.util.ConditionLock
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import java.util.concurrent.Semaphore
import kotlin.concurrent.withLock
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.internal.closeQuietly

class Enqueuer(capacity: Int, private val downloader: NewDownloader, private val delegate: Delegate) : Thread("com.altero.editionlibrary.enqueuer") {
    interface Delegate {
        fun didDownload(url: HttpUrl, error: Throwable?)
    }

    private val semaphore = Semaphore(capacity)
    private val conditionVariable: ConditionLock = ConditionLock()
    private val queue: MutableSet<HttpUrl> = mutableSetOf()
    private val initiators: MutableMap<HttpUrl, Pair<String, DownloadMethod?>> = mutableMapOf()
    private val inflightTasks: MutableSet<HttpUrl> = mutableSetOf()

    override fun run() {
        while (true) {
            // Taking the permit before the lock lets addToQueue and cancel proceed while every
            // slot is busy.
            semaphore.acquire()
            conditionVariable.withLock {
                // Re-checks after each wake, since the queue may still be empty.
                while (queue.isEmpty()) {
                    conditionVariable.await()
                }
                val url = queue.first()
                queue.remove(url)
                inflightTasks.add(url)
                val headers = Headers.Builder()
                // Removing the entry means an initiator is sent with one download only, and
                // putIfAbsent keeps the first identifier given.
                initiators.remove(url)?.let {
                    headers.set("x-pugpig-download-feed-initiator", it.first)
                    it.second?.let{ method -> headers.set("x-pugpig-download-initiator", method.name)}
                }
                downloader.download(url, headers.build(), callback = { response, exception ->
                    response?.closeQuietly()
                    conditionVariable.withLock {
                        inflightTasks.remove(url)
                    }
                    // Ensure we allow another download once we exit the block
                    semaphore.release()
                    delegate.didDownload(url, exception)
                })
            }
        }
    }

    fun addToQueue(urls: Set<HttpUrl>, identifier: String, downloadMethod: DownloadMethod?) {
        conditionVariable.withLock {
            for (url in urls) {
                // URLs already downloading are not queued again, but their initiator is still
                // recorded.
                if (inflightTasks.contains(url).not()) queue.add(url)
                initiators.putIfAbsent(url, identifier to downloadMethod)
            }
            conditionVariable.signal()
        }
    }

    /**
     * Only pending URLs are dropped; downloads already started still finish and report.
     */
    fun cancel(urls: Set<HttpUrl>) {
        conditionVariable.withLock {
            urls.forEach { 
                queue.remove(it)
                initiators.remove(it)
            }
        }
    }
}
