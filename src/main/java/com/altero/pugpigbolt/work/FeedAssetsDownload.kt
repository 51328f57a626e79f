/*
 * Runs one background job that downloads the assets of a single feed, publishes its progress to
 * the edition library and reports the outcome to the log and to analytics. startWork marks the
 * feed as downloading and asks the library for the asset URLs and a 304 flag. It then either
 * finishes at once as unchanged, or hands the URLs to the library's download with a per-URL
 * callback that counts down and completes the result future when the last URL reports. A final
 * callback on that future logs the outcome and sends analytics events. pendingError, originalCount
 * and hasTrackedStarted are shared between these stages, and Delegate is the contract the library
 * fulfils for them.
 */
package com.altero.pugpigbolt.work

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkerParameters
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.EditionLibrary
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.DownloadTrace
import com.altero.pugpigbolt.util.IRunnableWith2
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import okhttp3.HttpUrl

/**
 * WorkManager-friendly wrapper for the download of assets for a feed.
 */
class FeedAssetsDownload(val context: Context, workerParams: WorkerParameters) : ListenableWorker(context, workerParams) {
    private val LOG_TAG = "BoltWorker " + javaClass.simpleName
    /**
     * A missing ID throws a NullPointerException while the worker is being constructed, so work
     * requests should be built with inputData.
     */
    private val identifier = workerParams.inputData.getString(ID)!!
    /**
     * A missing or unknown name gives null instead of failing. The download still runs, but no
     * analytics events are sent.
     */
    private val downloadMethod = try { DownloadMethod.valueOf(workerParams.inputData.getString(DOWNLOAD_METHOD) ?: "") } catch (e: Exception) { null }
    private val analyticsCategory = workerParams.inputData.getString(ANALYTICS_CATEGORY) ?: ""
    /**
     * Set once the start event has been sent, so onFailure sends a start event only if none was
     * sent yet.
     */
    private var hasTrackedStarted = false

    companion object {
        private const val ANALYTICS_CATEGORY = "com.altero.pugpigbolt.work.FeedAssetsDownload.ANALYTICS_CATEGORY"
        private const val DOWNLOAD_METHOD = "com.altero.pugpigbolt.work.FeedAssetsDownload.DOWNLOAD_METHOD"
        private const val ID = "com.altero.pugpigbolt.work.FeedAssetsDownload.ID"

        /**
         * Heuristic and Push downloads get the "/Internal" category. Every other method takes the
         * current screen category, captured when the request is built.
         */
        fun inputData(identifier: String, downloadMethod: DownloadMethod): Data {
            return Data.Builder()
                .putString(ID, identifier)
                .putString(DOWNLOAD_METHOD, downloadMethod.name)
                .putString(ANALYTICS_CATEGORY, if (setOf(DownloadMethod.Heuristic, DownloadMethod.Push).contains(downloadMethod)) "/Internal" else App.getAnalytics().screenCategory())
                .build()
        }
    }

    override fun startWork(): ListenableFuture<Result> {
        // Marks the feed as downloading before any lookup, so progress shows at once.
        App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(isDownloading = true))
        App.getLog().v("$LOG_TAG started for '$identifier' from ${downloadMethod?.name ?: "unknown method"}.")

        // Written by the download callback and read by the final callbacks; it keeps only the
        // first error.
        var pendingError: Throwable? = null
        // Set once the URLs are known. If the lookup fails it stays 0, so failure analytics report
        // 0 assets.
        var originalCount = 0
        DownloadTrace.startDownload(identifier, downloadMethod)
        val firstFuture = App.getEditionLibrary().assetsAnd304For(identifier)
        // Runs on the delegate executor. It returns either an immediate result or a future that
        // the download callback completes.
        val thenFuture = Futures.transformAsync(firstFuture, { input ->
            val urls = input!!.first
            originalCount = urls.size
            val is304 = input.second
            // Skips downloading when there are no URLs, or when the feed answered 304 and every
            // URL is already cached. Example: a 304 with one uncached URL still downloads the
            // whole set.
            if (urls.isEmpty() || (is304 && !urls.any { !App.getEditionLibrary().downloader.cache.isInCache(it) })) {
                // Nothing to download
                Handler(Looper.getMainLooper()).post {
                    // MainThread
                    App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(false, if (is304) 1 else 0, 1))
                }
                DownloadTrace.endDownload(identifier, downloadMethod, originalCount)
                // The isUnchanged flag makes onSuccess skip analytics and endDownload, since the
                // trace was already ended just above.
                Futures.immediateFuture(Result.success(Data.Builder().putBoolean("isUnchanged", true).build()))
            } else {
                if (downloadMethod != null) {
                    hasTrackedStarted = true
                    App.getAnalytics().trackDownloadStarted(identifier, downloadMethod, analyticsCategory)
                    }
                // The URL set is non-empty here, so total reaches 0 after one callback per URL and
                // the future is then completed.
                CallbackToFutureAdapter.getFuture { completer ->
                    val origTotal = urls.size
                    var total = urls.size
                    var totalErrors = 0
                    var nextUpdate: Long = 0
                    App.getEditionLibrary().download(urls, identifier, downloadMethod, IRunnableWith2 { url, error ->
                        var progress: EditionLibrary.DownloadProgress? = null
                        // Callbacks may arrive on several threads, so the counters are updated
                        // under a lock on the worker instance.
                        synchronized(this) {
                            total--
                            var now = false
                            if (error != null) {
                                if (pendingError == null) {
                                    pendingError = error
                                    now = true // first error is shown immediately
                                }
                                // Failed URLs are counted so they are left out of the completed
                                // count.
                                totalErrors++
                            }
                            // The last callback completes the future, with a result from
                            // downloadWorkResult.
                            if (total == 0) {
                                // Finished last download
                                completer.set(downloadWorkResult(pendingError))
                                now = true // save immediately
                            }
                            val currentTime = System.currentTimeMillis()
                            // Throttles progress to about once per 100 ms, unless it is the first
                            // error or the last URL. Example: callbacks at 0, 50 and 150 ms after
                            // the previous update publish at 0 and 150 only.
                            if (currentTime - nextUpdate > 100) { // .1s
                                nextUpdate = currentTime
                                now = true
                            }
                            if (now) {
                                val ongoing = !isStopped && total > 0
                                // Example: 10 URLs with 3 still pending and 1 error gives 6 of 10
                                // done. Cancellation errors show no message.
                                progress = EditionLibrary.DownloadProgress(ongoing, origTotal - total - totalErrors, origTotal, if (pendingError is CancellationException) null else pendingError?.localizedMessage)
                            }
                        }
                        // The progress is built under the lock but posted outside it, so the main
                        // thread is never kept waiting on the lock.
                        progress?.let {
                            // Progress is published on the main thread
                            Handler(Looper.getMainLooper()).post {
                                App.getEditionLibrary().updateProgress(identifier, it)
                            }
                        }
                    })

                    // When the future is cancelled, the outstanding URLs are cancelled and the
                    // progress is reset to its default.
                    completer.addCancellationListener({
                        App.getEditionLibrary().cancel(urls, identifier)
                        Handler(Looper.getMainLooper()).post {
                            App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress())
                        }
                    }, App.getEditionLibrary().getDelegateExecutor())
                }
            }
        }, App.getEditionLibrary().getDelegateExecutor())

        Futures.addCallback(thenFuture, object : FutureCallback<Result> {
            override fun onSuccess(result: Result) {
                val failed = result is Result.Failure
                // stopReason is only read on API 31 and above. When the work was stopped, the
                // reason is appended to the logged and tracked message.
                val reason = if ((Build.VERSION.SDK_INT >= 31) && (stopReason != WorkInfo.STOP_REASON_NOT_STOPPED)) " (stopped $stopReason)" else ""

                // Unchanged results are only logged. Their trace was ended in the transform step,
                // and they get no analytics.
                if (downloadMethod != null && result.outputData.getBoolean("isUnchanged", false) == false) {
                    if (failed) {
                        App.getLog().w("$LOG_TAG failed for '$identifier' from ${downloadMethod?.name}: %s.", pendingError?.localizedMessage?.plus(reason))
                        val trace = DownloadTrace.endDownload(identifier, downloadMethod, originalCount)
                        App.getAnalytics().trackDownloadFailed(identifier, downloadMethod, trace.bytes(), originalCount, trace.count200s(), trace.count304s(), analyticsCategory, pendingError?.localizedMessage?.plus(reason))
                    } else {
                        App.getLog().v("$LOG_TAG completed for '$identifier' from ${downloadMethod?.name}.")
                        val trace = DownloadTrace.endDownload(identifier, downloadMethod, originalCount)
                        App.getAnalytics().trackDownloadCompleted(identifier, downloadMethod, trace.bytes(), originalCount, trace.count200s(), trace.count304s(), analyticsCategory)
                    }
                } else {
                    // No analytics for downloads without a method or for unchanged downloads
                    App.getLog().v("$LOG_TAG ${if (failed) "failed" else "completed"} for '$identifier' from ${downloadMethod?.name ?: "unknown method"}.")
                }
            }

            // Reached when the URL lookup or the transform fails, or when the future is cancelled.
            override fun onFailure(t: Throwable) {
                // A cancelled worker is also reported as a failed download, without an error message.
                App.getEditionLibrary().updateProgress(identifier, EditionLibrary.DownloadProgress(false, 0, 1, if (t !is CancellationException) t.localizedMessage else null))
                val reason = if ((Build.VERSION.SDK_INT >= 31) && (stopReason != WorkInfo.STOP_REASON_NOT_STOPPED)) " (stopped $stopReason)" else ""
                App.getLog().w("$LOG_TAG failed for '$identifier' from ${downloadMethod?.name ?: "unknown method"}: %s.", t.localizedMessage?.plus(reason))

                if (downloadMethod != null) {
                    // A failure before the download began means no start event has been sent, so
                    // one is sent first to pair with the failure event.
                    if (!hasTrackedStarted) App.getAnalytics().trackDownloadStarted(identifier, downloadMethod, analyticsCategory)
                    val trace = DownloadTrace.endDownload(identifier, downloadMethod, originalCount)
                    App.getAnalytics().trackDownloadFailed(identifier, downloadMethod, trace.bytes(), originalCount, trace.count200s(), trace.count304s(), analyticsCategory, t.localizedMessage?.plus(reason))
                }
            }
        }, App.getEditionLibrary().getDelegateExecutor())

        return thenFuture
    }

    private fun downloadWorkResult(error: Throwable?): Result {
        // Heuristic downloads report success to WorkManager even when some URLs failed.
        return if (error == null || downloadMethod == DownloadMethod.Heuristic) Result.success() else Result.failure()
    }

    /**
     * download must call the delegate exactly once per URL, with a null or an error, because the
     * countdown in startWork only completes after that many calls.
     */
    interface Delegate {
        fun cancel(urls: Set<HttpUrl>, identifier: String)
        fun download(urls: Set<HttpUrl>, identifier: String, downloadMethod: DownloadMethod?, delegate: IRunnableWith2</* url */ HttpUrl, /* error? */ Throwable?>)
        /**
         * Runs the transform step, the cancellation listener and the final callback.
         */
        fun getDelegateExecutor(): Executor
    }
}
