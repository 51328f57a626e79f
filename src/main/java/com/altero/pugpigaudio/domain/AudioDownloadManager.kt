/*
 * Wraps a media3 DownloadManager that writes into AudioPlayerCache, so AudioPlayerCache.initialise
 * must run before initialise here. Each download's id is the item's mediaId, which remove and
 * stateForMediaItem look up.
 */
package com.altero.pugpigaudio.domain

import androidx.media3.common.MediaItem
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigaudio.service.ConfigQueryParamInjectionDataSource
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.IRunnableWith

/**
 * Offline audio: downloads are keyed by media id and stored in the AudioPlayerCache under the
 * item's custom cache key, where the player finds them.
 */
object AudioDownloadManager {

    /**
     * In media3 any non-zero stop reason keeps a download stopped; zero means none.
     */
    private const val STOP_REASON_STOPPED = 1

    lateinit var downloadManager: DownloadManager
        private set

    @JvmStatic
    fun initialise() {
        // The same upstream chain the player service streams through.
        val upstreamFactory = ConfigQueryParamInjectionDataSource.Factory(DefaultDataSource.Factory(App.getContext()))
        // The last argument is an executor that runs each task on the thread that submits it.
        downloadManager = DownloadManager(
            App.getContext(),
            AudioPlayerCache.databaseProvider,
            AudioPlayerCache.cache,
            upstreamFactory,
            { runnable -> runnable.run() }
        )
        // A new DownloadManager starts paused; this lets downloads restored from its index
        // continue, except ones stopped with a reason.
        downloadManager.resumeDownloads()
    }

    // An item without a uri cannot be downloaded and is ignored.
    fun download(mediaItem: MediaItem?) {
        val localConfiguration = mediaItem?.localConfiguration ?: return
        // The custom cache key decides where the bytes land in the cache; the player finds them
        // only when its item uses the same key.
        val request = DownloadRequest.Builder(mediaItem.mediaId, localConfiguration.uri)
            .setCustomCacheKey(localConfiguration.customCacheKey)
            .build()
        downloadManager.addDownload(request)
    }

    fun remove(mediaItem: MediaItem) {
        downloadManager.removeDownload(mediaItem.mediaId)
    }

    /**
     * Queued and running downloads are stopped, not removed; downloading the item again restarts
     * them.
     */
    fun stopActiveDownloads() {
        downloadManager.currentDownloads
            .filter { it.state == Download.STATE_DOWNLOADING || it.state == Download.STATE_QUEUED }
            .forEach { downloadManager.setStopReason(it.request.id, STOP_REASON_STOPPED) }
    }

    /**
     * Reads the download index off the main thread and answers on the main thread with a
     * Download.STATE_* value, or -1 when the item has no download.
     */
    fun stateForMediaItem(mediaItem: MediaItem, callback: IRunnableWith<Int>) {
        App.INSTANCE.backgroundExecutor.execute {
            // Any error reading the index is treated like a missing download and gives -1.
            val state = runCatching { downloadManager.downloadIndex.getDownload(mediaItem.mediaId)?.state }.getOrNull() ?: -1
            App.runOnMainThread { callback.run(state) }
        }
    }
}
