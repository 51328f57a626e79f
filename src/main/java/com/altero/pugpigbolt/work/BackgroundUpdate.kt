/*
 * Decides which edition feeds should be downloaded in the background and queues them as one
 * sequential WorkManager chain. Editions already on the device that no storefront tab still
 * authorises are marked for garbage collection. Feeds from viewed stories and the first timeline
 * feed are queued unless already downloaded, and the saved-stories feed is always queued. A
 * ReportWorker closes the chain and logs completion. Any earlier chain is cancelled first through
 * the shared BACKGROUND_UPDATE_TAG, so each run replaces the previous plan rather than adding to
 * it.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkContinuation
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.BoltConfig.TabType
import com.altero.pugpigbolt.domain.FeedReference
import com.altero.pugpigbolt.domain.StoryManager
import com.altero.pugpigbolt.net.DownloadMethod
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.coroutineScope

class BackgroundUpdate(
    context: Context,
    workerParams: WorkerParameters,
) : BoltCoroutineWorker(context, workerParams) {
    override val context: Context = context

    override suspend fun doWork(): Result = coroutineScope {
        App.getLog().d("$LOG_TAG scheduling in progress.")
        val wm = WorkManager.getInstance(context)
        // Drops downloads still queued from an earlier run; every request built below carries this
        // tag, so it is removed by the next run in the same way.
        wm.cancelAllWorkByTag(BACKGROUND_UPDATE_TAG)
        val workRequests = mutableListOf<OneTimeWorkRequest>()
        val feed = App.getCatalogFeed()

        val accessibleEditionIds = mutableSetOf<String>()
        val distinctStorefrontTabs = App.getConfig().tabs.filter { it.type == TabType.storefront }
        distinctStorefrontTabs.forEach { tab ->
            val tabFeed = feed.getFilteredAuthorisedOrderedFeedsForGroup(tab.name)
            accessibleEditionIds.addAll(tabFeed.map { it.identifier })
        }

        App.getLog().d("Checking for unreachable editions: %s", App.getEditionLibrary().downloadedIdentifiers)
        App.getLog().d("Allowed %d edition(s)", accessibleEditionIds.size )
        App.getLog().i("Allowed editions: %s", accessibleEditionIds)

        // Set difference: with downloaded {a, b, c} and accessible {b}, editions a and c are
        // marked collectable.
        val unavailableEditions = App.getEditionLibrary().downloadedIdentifiers - accessibleEditionIds
        if (unavailableEditions.isNotEmpty()) {
            App.getEditionLibrary().markAllowForGarbageCollection(unavailableEditions)
            App.getLog().d("Marking unreachable editions as GC-able: %s", unavailableEditions)
        }

        // Fetch feeds from viewed stories
        val uniqueIdentifiers = mutableSetOf<String>()
        uniqueIdentifiers.addAll(FeedReference.getViewedFeedIds())

        // Add feed IDs from top stories
        val tabConfig = App.getConfig().tabs.firstOrNull { it.type == TabType.timeline }
        tabConfig?.let { tab ->
            val topFeeds = feed.getFilteredAuthorisedOrderedFeedsForGroup(tab.name)
            if (topFeeds.isNotEmpty()) uniqueIdentifiers.add(topFeeds[0].identifier)
        }

        // Holds the monitor of the downloaded-identifier collection while it is read, so that only
        // feeds not yet on the device get a request.
        synchronized(App.getEditionLibrary().downloadedIdentifiers) {
            uniqueIdentifiers.removeAll(App.getEditionLibrary().downloadedIdentifiers)
        }

        if (uniqueIdentifiers.isNotEmpty()) {
            workRequests.addAll(uniqueIdentifiers.map { feedId -> feedAssetsDownloadWorkRequest(feedId) })
        }

        if (workRequests.isNotEmpty()) {
            App.getLog().d("$LOG_TAG background update scheduled [%s]", uniqueIdentifiers.joinToString(","))
        }

        App.getLog().d("$LOG_TAG scheduled saved assets.")
        // The saved-stories feed is queued on every run, even when nothing else is.
        val savedWorkRequest = StoryManager.getSavedFeedId().let { feedId -> feedAssetsDownloadWorkRequest(feedId) }
        workRequests.add(savedWorkRequest)

        // Schedule completion task
        workRequests.add(reportWorkRequest)

        // Execute scheduled downloads
        var workContinuation: WorkContinuation? = null
        workRequests.forEach {
            // The first request starts the chain through beginWith and each later one is appended
            // with then. The downloads therefore run one after another in list order, with the
            // report last; in a WorkManager chain, a failed request also fails everything after
            // it.
            workContinuation = workContinuation?.then(it)
            if (workContinuation == null) workContinuation = wm.beginWith(it)
        }
        workContinuation?.enqueue()
        App.getLog().d("$LOG_TAG completed scheduling.")
        Result.success()
    }

    private fun feedAssetsDownloadWorkRequest(identifier: String): OneTimeWorkRequest {
        App.getLog().v("$LOG_TAG scheduled feed '$identifier'.")
        return OneTimeWorkRequestBuilder<FeedAssetsDownload>()
            .addTag(BACKGROUND_UPDATE_TAG)
            .setInputData(FeedAssetsDownload.inputData(identifier, DownloadMethod.Heuristic))
            .setBackoffCriteria(BackoffPolicy.LINEAR, 10_000, TimeUnit.MILLISECONDS)
            .build()
    }

    /**
     * Built once per worker instance; the input carries the log tag that ReportWorker reads back.
     */
    private val reportWorkRequest: OneTimeWorkRequest = OneTimeWorkRequestBuilder<ReportWorker>()
        .addTag(BACKGROUND_UPDATE_TAG)
        .setInputData(Data.Builder().putString(ReportWorker.TAG, LOG_TAG).build())
        .build()


    class ReportWorker(
        val context: Context,
        workerParams: WorkerParameters
    ) : Worker(context, workerParams) {
        // Throws if the key is absent, so this worker must be enqueued with input like
        // reportWorkRequest's.
        val tag = workerParams.inputData.getString(TAG)!!
        override fun doWork(): Result {
            App.getLog().v("$tag completed all downloads.")
            return Result.success()
        }
        companion object {
            const val TAG = "identifier"
        }
    }
    companion object {
        const val BACKGROUND_UPDATE_TAG = "com.altero.pugpigbolt.work.BackgroundUpdate.BACKGROUND_UPDATE_TAG"
        const val IS_DEBUG = "com.altero.pugpigbolt.work.BackgroundUpdate.Companion.IS_DEBUG"
    }
    /**
     * Gives "(DEBUG)" for runs enqueued by forceBackgroundUpdate, which adds IS_DEBUG, and
     * "(PERIODIC)" otherwise.
     */
    override val tag: String
        get() = (tags.contains(IS_DEBUG)).let {
            "(${if (it) "DEBUG" else "PERIODIC"})"
        }


}
