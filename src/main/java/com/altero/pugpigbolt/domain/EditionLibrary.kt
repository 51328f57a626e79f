package com.altero.pugpigbolt.domain

import android.os.Bundle

import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.MoreExecutors
import com.altero.pugpig.util.Dictionary
import com.altero.pugpig.util.StringUtils
import com.altero.pugpig.util.UserDefaults
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver
import com.altero.pugpigbolt.net.DownloadMethod
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.IRunnableWith2
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.TimeUtils
import com.altero.pugpigbolt.util.writeAtomically
import com.altero.pugpigbolt.work.FeedAssetsDownload

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.time.temporal.TemporalAmount
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONArray
import org.json.JSONObject

class EditionLibrary constructor(
    private val db: File,
    private val editionUserStateDB: File,
    val downloader: NewDownloader
) : Enqueuer.Delegate, FeedAssetsDownload.Delegate {
    companion object {
        const val AUTO_ARCHIVE_PREFERENCE_KEY =
            "com.altero.pugpigbolt.domain.EditionLibrary.AUTO_ARCHIVE_PREFERENCE_KEY"
        const val LAST_READ_PREFERENCE_KEY =
            "com.altero.pugpigbolt.domain.EditionLibrary.LAST_READ_PREFERENCE_KEY"

        const val IdentifierKey = "editionId"
        const val DownloadingKey = "downloading"
        const val ProgressKey = "progress"
        const val DownloadErrorKey = "downloadError"
    }

    data class EditionUserState(val map: Map<String, Any?>) {
        val storyURL: String? by map
        val partition: String? by map
    }

    /**
     * Loaded on first use; a missing file gives an empty map, and entries lacking a storyURL are
     * dropped.
     */
    private val _editionUserState : MutableMap<String,EditionUserState> by lazy {
        val map = mutableMapOf<String, EditionUserState>()
        val json = try {
            FileInputStream(editionUserStateDB).readBytes().toString(Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            "{}"
        }
        JSONUtils.parse(json)?.run {
            for (k in keys()) {
                val jsonEl = optJSONObject(k) ?: continue
                val storyURL = jsonEl.optString("storyURL")
                if (storyURL.isNotEmpty()) {
                    map[k] = EditionUserState(
                        mapOf(
                            "storyURL" to storyURL,
                            "partition" to jsonEl.optString("partition"),
                        )
                    )
                }
            }
        }
        map
    }

    /**
     * A missing file gives an empty set; the synchronized wrapper still needs manual locking to
     * iterate.
     */
    val downloadedIdentifiers: MutableSet<String> = JSONUtils.parseArray(
        try {
            FileInputStream(db).readBytes().toString(Charsets.UTF_8)
        } catch (e: FileNotFoundException) {
            "[]"
        }
    ).run {
        val mutableSet = mutableSetOf<String>()
        for (i in 0 until length()) {
            optString(i)?.let { mutableSet.add(it) }
        }
        Collections.synchronizedSet(mutableSet)
    }
    private val downloadingIdentifiers = Collections.synchronizedSet(mutableSetOf<String>())
    private val cachedProgress = Collections.synchronizedMap(mutableMapOf<String, DownloadProgress>())
    private val delegateExecutor: Executor
    override fun getDelegateExecutor(): Executor = delegateExecutor
    private val assetsToEdition = ConcurrentHashMap<HttpUrl, List<Pair<String, IRunnableWith2<HttpUrl, Throwable?>>>>()
    private val enqueuer = Enqueuer(8, downloader, this)

    data class DownloadProgress constructor(
        val isDownloading: Boolean = false,
        val assetsDownloaded: Int = 0,
        val assetsToDownload: Int = 1,
        val downloadError: String? = null
    ) {
        val progress: Double
            get() = assetsDownloaded.toDouble() / assetsToDownload.toDouble()

        fun toBundle(identifier: String): Bundle {
            return Bundle().apply {
                putString(IdentifierKey, identifier)
                putBoolean(DownloadingKey, isDownloading)
                putDouble(ProgressKey, progress)
                putString(DownloadErrorKey, downloadError)
            }
        }
    }

    var autoArchivePeriod: TemporalAmount
        get() {
            TimeUtils.temporalAmountFromString(
                UserDefaults().stringForKey(AUTO_ARCHIVE_PREFERENCE_KEY)
            )?.let {
                // A stored period outside the configured options, or one that does not parse,
                // falls back to the default.
                if (App.getConfig().autoArchive!!.options.contains(it)) {
                    return it
                }
            }
            return App.getConfig().autoArchive!!.defaultOption
        }
        set(value) {
            UserDefaults().apply {
                setObject(value.toString(), AUTO_ARCHIVE_PREFERENCE_KEY)
                synchronize()
            }
        }

    private var lastRead: Dictionary
        get() {
            val dictionary = UserDefaults().dictionaryForKey(LAST_READ_PREFERENCE_KEY)
            return dictionary ?: Dictionary()
        }
        set(value) {
            UserDefaults().apply {
                setObject(value, LAST_READ_PREFERENCE_KEY)
                synchronize()
            }
        }

    val editionUserState : Map<String,EditionUserState> get() = _editionUserState

    fun setEditionUserState(editionId: String, storyURL: String, partition: String) {
        _editionUserState[editionId] = EditionUserState(
            mapOf(
                "storyURL" to storyURL,
                "partition" to partition,
            )
        )
        writeUserStatetoDisk()
    }

    private fun writeUserStatetoDisk() {
        val json = JSONObject()
        for ((k,u) in _editionUserState) {
            json.put(k, JSONObject(u.map))
        }
        editionUserStateDB.writeAtomically(json.toString().encodeToByteArray())
    }

    private fun getLastReadDate(editionId: String): Date? {
        // An entry is read as a list and its first element used; a stored value of any other type
        // makes this cast throw.
        val dates = lastRead.objectForKey(editionId) as ArrayList<String>?
        if (dates?.isNotEmpty() == true) {
            // A stored value that is missing or not a number parses to 0 and is treated as no
            // date, so that edition never expires.
            val time = StringUtils.longFromString(dates[0], 0)
            if (time != 0L) {
                return Date(time)
            }
        }
        return null
    }

    fun updateLastReadDate(editionId: String) {
        lastRead = lastRead.apply {
            setObject(Date().time.toString(), editionId)
        }
    }

    private fun removeLastReadDate(editionId: String) {
        lastRead = lastRead.apply {
            removeObjectForKey(editionId)
        }
    }

    fun download(identifier: String, downloadMethod: DownloadMethod) {
        // The last-read date is set only on the first download, so downloading again does not push
        // back auto-archive.
        if (!lastRead.allKeys().contains(identifier)) {
            updateLastReadDate(identifier)
        }
        downloadedIdentifiers.add(identifier)
        writeToDisk()
        prefetch(identifier, downloadMethod)
    }

    override fun download(
        urls: Set<HttpUrl>,
        identifier: String,
        downloadMethod: DownloadMethod?,
        delegate: IRunnableWith2<HttpUrl, Throwable?>
    ) {
        for (url in urls) {
            val list = listOf(identifier to delegate)
            // merge appends to any existing list, so several editions waiting on one url are all
            // notified once it finishes.
            assetsToEdition.merge(url, list) { a ,b -> a+b }
        }
        enqueuer.addToQueue(urls, identifier, downloadMethod)
    }

    override fun didDownload(url: HttpUrl, error: Throwable?) {
        // remove hands back the list and clears the key in one step, so each delegate runs at most
        // once per download even if the callback arrives twice.
        assetsToEdition.remove(url)?.let { list ->
            for ((_, delegate) in list) {
                delegate.run(url, error)
            }
        }
    }

    // Cancels only the delegates registered for this identifier; other editions sharing an asset keep it queued.
    override fun cancel(urls: Set<HttpUrl>, identifier: String) {
        val reallyRemoved = mutableSetOf<HttpUrl>()
        for (url in urls) {
            // Inside compute the map holds this url's entry fixed, so filtering the list and
            // deciding whether to drop the key happen as one step against concurrent merge or
            // remove calls.
            assetsToEdition.compute(url) { _, value ->
                if(value != null) {
                    val otherItems = value.filter { (otherIdentifier, delegate) ->
                        return@filter if (otherIdentifier == identifier) {
                            delegate.run(url, CancellationException())
                            reallyRemoved.add(url)
                            false
                        } else {
                            true
                        }
                    }
                    // When other editions still reference the url the key keeps only their
                    // entries; returning null below removes the key, which also covers an absent
                    // key and a list held by this identifier alone.
                    if(otherItems.isNotEmpty()) {
                        reallyRemoved.remove(url)
                        return@compute value.filter { (otherIdentifier, _) -> otherIdentifier != identifier }
                    }
                }
                null
            }
        }
        // Only urls that had a delegate for this identifier and none for another edition are
        // passed on, so urls still wanted elsewhere are left to whoever queued them.
        enqueuer.cancel(reallyRemoved)
    }

    fun prefetch(identifier: String, downloadMethod: DownloadMethod) {
        // The check and return share the lock with other synchronized users of the set; the work
        // enqueued after it has its own unique name.
        synchronized(downloadingIdentifiers) {
            if (downloadingIdentifiers.contains(identifier)) {
                return
            }
        }
        val feedAssetsDownloadRequest =
            OneTimeWorkRequest.Builder(FeedAssetsDownload::class.java)
                .setInputData(
                    FeedAssetsDownload.inputData(identifier, downloadMethod)
                )
                .build()
        WorkManager.getInstance(App.getContext())
            .enqueueUniqueWork(
                "BoltDownload-" + identifier,
                ExistingWorkPolicy.KEEP,
                feedAssetsDownloadRequest
            )
    }

    fun cancelEditionDownload(identifier: String) {
        App.getLog().i("Cancelling edition download '%s'.", identifier)
        App.getAnalytics().trackEditionDownloadCancelled(identifier)
        cancelDownload(identifier)
    }

    fun cancelDownload(identifier: String) {
        removeLastReadDate(identifier)
        // Cancelling the unique work stops the whole edition job; the last-read date is cleared
        // first so a cancelled edition is not auto-archived later.
        WorkManager.getInstance(App.getContext()).cancelUniqueWork("BoltDownload-" + identifier)
    }

    fun progress(identifier: String): DownloadProgress {
        val isDownloading = downloadingIdentifiers.contains(identifier)
        // A cached value is returned as is, so after a download it shows the latest updateProgress
        // figures without rechecking the cache.
        var progress = cachedProgress[identifier]
        if (progress == null) {
            try {
                if (isDownloading || downloadedIdentifiers.contains(identifier)) {
                    // This blocks until the feed is fetched, so calling it on the main thread may
                    // stall.
                    val assets = assetsFor(identifier).get()
                    // For example, 30 of 40 assets already in the cache gives progress 0.75; an
                    // empty asset set gives 0 of 1.
                    progress = if (assets != null && assets.isNotEmpty()) {
                        var downloaded = 0
                        for (asset in assets) {
                            if (downloader.cache.isInCache(asset)) {
                                downloaded += 1
                            }
                        }
                        DownloadProgress(
                            isDownloading = isDownloading,
                            assetsDownloaded = downloaded,
                            assetsToDownload = assets.size
                        )
                    } else DownloadProgress(isDownloading)
                    // Only values worked out from the cache are kept; fallback values are rebuilt
                    // on every call.
                    cachedProgress[identifier] = progress
                } else {
                    progress = DownloadProgress(isDownloading)
                }
            } catch (e: Throwable) {
                // A failed or empty feed yields zero progress rather than an error.
                progress = DownloadProgress(isDownloading)
            }
        }
        progress.isDownloading
        return progress
    }

    internal fun updateProgress(identifier: String, progress: DownloadProgress) {
        cachedProgress[identifier] = progress
        // downloadingIdentifiers follows the last reported state, which is what prefetch and
        // progress consult.
        if (progress.isDownloading) {
            downloadingIdentifiers.add(identifier)
        } else {
            downloadingIdentifiers.remove(identifier)
        }
        AppBroadcastReceiver.sendBroadcast(
            LocalBroadcastManager.getInstance(App.getContext()),
            AppBroadcastReceiver.Action.EditionUpdate,
            progress.toBundle(identifier)
        )
    }

    fun assetsFor(identifier: String): ListenableFuture<Set<HttpUrl>> {
        return Futures.transform<Pair<Set<HttpUrl>, Boolean>, Set<HttpUrl>>(
            assetsAnd304For(identifier),
            com.google.common.base.Function{ it.first },
            MoreExecutors.directExecutor()
        )
    }

    fun assetsAnd304For(identifier: String): ListenableFuture<Pair<Set<HttpUrl>, Boolean>> {
        return CallbackToFutureAdapter.getFuture<Pair<Set<HttpUrl>, Boolean>> { completer ->
            StoriesFeed.fetch(identifier, IRunnableWith { storiesFeedResponse ->
                if (storiesFeedResponse.error != null) {
                    completer.setException(storiesFeedResponse.error)
                    return@IRunnableWith
                }
                if (storiesFeedResponse == StoriesFeed.Response.EMPTY) {
                    completer.setException(Exception("no feed found"))
                    return@IRunnableWith
                }
                if (!storiesFeedResponse.isSuccessful) {
                    completer.setException(Exception("storiesFeedResponse not successful"))
                    return@IRunnableWith
                }
                val assets = mutableSetOf<HttpUrl>()
                // The feed's own url is kept with its prefetch urls, so garbage collection spares
                // the feed file too.
                storiesFeedResponse.url?.let(assets::add)
                storiesFeedResponse.storyList.forEach { story ->
                    story.prefetchURLs.forEach {
                        // Prefetch urls are mapped back to their source form; any that do not
                        // parse as HTTP urls are skipped.
                        storiesFeedResponse.urlRewriter.sourceURL(it).toHttpUrlOrNull()?.let(assets::add)
                    }
                }
                // The flag is true when the feed has not changed since it was last fetched.
                completer.set(assets to !storiesFeedResponse.hasChanged())
            })
        }
    }

    fun markAllowForGarbageCollection(identifiers: Collection<String>) {
        downloadedIdentifiers.removeAll(identifiers)
        writeToDisk()
        for (id in identifiers) {
            _editionUserState.remove(id)
        }
        writeUserStatetoDisk()
    }

    fun undownload(identifier: String) {
        App.getLog().i("Removing edition '%s'.", identifier)
        App.getAnalytics().trackEditionDeleted(identifier)
        cancelDownload(identifier)
        downloadedIdentifiers.remove(identifier)
        writeToDisk()
        _editionUserState.remove(identifier)
        writeUserStatetoDisk()
        deleteAtom(identifier)
        // Sends a not-downloading state so listeners reset, and clears the cached progress.
        updateProgress(identifier, DownloadProgress())
        runGarbageCollection()
    }

    fun undownloadAll() {
        App.getLog().i("Removing all editions.")
        App.getAnalytics().trackDeleteAllEditions()
        // Cancel runs while the lock is held; cancelDownload does not touch this set.
        synchronized(downloadingIdentifiers) {
            for (id in downloadingIdentifiers) {
                cancelDownload(id)
            }
        }
        synchronized(downloadedIdentifiers) {
            for (id in downloadedIdentifiers) {
                deleteAtom(id)
                updateProgress(id, DownloadProgress())
            }
        }
        downloadedIdentifiers.clear()
        writeToDisk()
        _editionUserState.clear()
        writeUserStatetoDisk()
        runGarbageCollection()
    }

    private fun deleteAtom(identifier: String) {
        App.getCatalogFeed().getFeedByFeedIdSynchronously(identifier)?.url?.let { it ->
            it.toHttpUrlOrNull()?.let {
                try {
                    // Only the catalog entry's cached file is removed here; its assets go when
                    // garbage collection runs.
                    App.getDownloader().cache.cacheFileFor(it).delete()
                } catch (e: IOException) {
                } catch (e: SecurityException) {
                }
            }
        }
    }

    private fun writeToDisk() {
        val json = JSONArray()
        synchronized(downloadedIdentifiers) {
            for (entry in downloadedIdentifiers) {
                json.put(entry)
            }
        }
        db.writeAtomically(json.toString().encodeToByteArray())
    }

    fun runGarbageCollection() {
        App.INSTANCE.backgroundExecutor.execute {
            var writeState = false

            // Auto-archive is skipped for a zero or negative period, so a "never" choice never
            // removes editions.
            if (TimeUtils.isPositive(autoArchivePeriod)) {
                // Only editions with a last-read entry can expire; download() writes one before
                // prefetching, so every downloaded edition gets a start time.
                for (identifier in lastRead.map.keys) {
                    val then = getLastReadDate(identifier)
                    if (then != null) {
                        if (TimeUtils.hasElapsedAmountSinceInstant(
                                autoArchivePeriod,
                                then.toInstant()
                            )
                        ) {
                            App.getLog().i("Edition '%s' hasn't been opened for %s; scheduling deletion.", identifier, autoArchivePeriod.toString())
                            cancelDownload(identifier)
                            downloadedIdentifiers.remove(identifier)
                            // Each expired edition is saved to disk at once, while the user-state
                            // file is written once after the loop.
                            writeToDisk()
                            _editionUserState.remove(identifier)
                            updateProgress(identifier, DownloadProgress())
                            App.getAnalytics().trackEditionAutoArchived(identifier)
                            writeState = true
                        }
                    }
                }
                if (writeState) {
                    writeUserStatetoDisk()
                }
            }

            // A copy is taken under the set's lock so the loop below runs while other threads add
            // or remove identifiers.
            val localDownloadedIdentifiers: List<String> = synchronized(downloadedIdentifiers) {
                downloadedIdentifiers.toList()
            }
            val futures = ArrayList<ListenableFuture<Set<HttpUrl>>>(10)
            for (identifier in localDownloadedIdentifiers) {
                futures.add(assetsFor(identifier))
            }
            // successfulAsList yields null for an edition whose feed lookup failed, so that
            // edition's assets are left out and the cache may collect them.
            val allAssets = Futures.transformAsync(
                Futures.successfulAsList(futures),
                AsyncFunction { assets ->
                    val allAssets = mutableSetOf<HttpUrl>()
                    // forceKeepList is read when the futures complete, so its value at that moment
                    // survives collection even with no edition listing it.
                    allAssets.addAll(forceKeepList)
                    for ((index, eachEditionsAssets) in assets.withIndex()) {
                        if (eachEditionsAssets != null) {
                            allAssets.addAll(eachEditionsAssets)
                        } else {
                            App.getLog().i("GC will clear not found %s", localDownloadedIdentifiers[index])
                        }
                    }
                    Futures.immediateFuture(allAssets)
                },
                MoreExecutors.directExecutor()
            )
            Futures.addCallback(
                allAssets,
                object : FutureCallback<Set<HttpUrl>> {
                    override fun onSuccess(result: Set<HttpUrl>?) {
                        // Nothing is collected unless the keep set was built; onFailure leaves the
                        // cache untouched.
                        if (result != null) {
                            downloader.cache.reduceCacheSizeByRemovingOldestItems(0, result)
                        }
                    }

                    override fun onFailure(t: Throwable) {
                    }
                },
                App.INSTANCE.backgroundExecutor
            )
        }
    }

    var forceKeepList: Set<HttpUrl> = setOf()

    init {
        enqueuer.start()
        // A sequential executor makes delegate callbacks run one at a time, in order, even on the
        // shared background pool.
        delegateExecutor =
            MoreExecutors.newSequentialExecutor(App.INSTANCE.backgroundExecutor)
    }
}
