/*
 * Downloads a catalog feed, parses it into feed references and publishes the result as a
 * FeedResult, both through LiveData and through a snapshot field. Construction starts a
 * stale-while-revalidate download at once. A failure caused by an unknown host waits briefly for a
 * validated network and then retries through update(). Download callbacks call handleUpdate or
 * setState while holding updateLock, and setState hands each result to the main looper, so
 * observers and the snapshot change on the UI thread. Lookup methods either read the snapshot
 * directly or attach a one-shot observer that removes itself after its first delivery.
 */
package com.altero.pugpigbolt.domain

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.altero.pugpig.util.URLUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.net.CachePolicy
import com.altero.pugpigbolt.net.NewDownloader
import com.altero.pugpigbolt.util.HttpUtils
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.JSONUtils
import java.net.URL
import java.net.UnknownHostException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Response
import org.json.JSONObject

class CatalogFeed(val feedUrl: HttpUrl, private val downloader: NewDownloader) {
    private val _state = MutableLiveData<FeedResult>()
    val state: LiveData<FeedResult> get() = _state

    /**
     * Written only inside setState's main-thread post, but read from download callback threads to
     * decide whether a failure may replace an existing success.
     */
    var synchronousState: FeedResult? = null
    private val updateLock = ReentrantLock()
    /**
     * Hash of the last body that was parsed; it stays zero until one is parsed and is compared
     * only while the snapshot holds a FeedSuccess.
     */
    private var responseHash: Int = 0

    /**
     * toHttpUrlOrNull returns null for non-http(s) URLs, so such a URL makes this constructor
     * throw through the !! operator.
     */
    constructor(feedUrl: URL, downloader: NewDownloader) : this(feedUrl.toHttpUrlOrNull()!!, downloader)

    init {
        App.getLog().d("CatalogFeed starting")
        // The same 2000 ms wait is used for both the startup path and the revalidation retry path.
        val retryIntervalMs = 2000L
        downloader.download(feedUrl, cachePolicy = CachePolicy.STALE_WHILE_REVALIDATE, callback = { response, e ->
            if (response == null && e is UnknownHostException) {
                App.getLog().w("CatalogFeed: nothing available on startup and no network; awaiting connection for ${retryIntervalMs}ms")
                awaitValidatedConnection(retryIntervalMs) { connected ->
                    if (connected) {
                        App.getLog().d("CatalogFeed: retrying...")
                        update()
                    } else {
                        App.getLog().w("CatalogFeed: unavailable; can't connect to network")
                        // Posting under the lock keeps this failure ordered with the posts made by
                        // handleUpdate from other callbacks.
                        updateLock.withLock {
                            setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED, responseMessage = e.localizedMessage))
                        }
                    }
                }
            } else {
                updateLock.withLock {
                    // App.awaitReady runs while updateLock is held, so handling in any other
                    // callback waits until it returns.
                    App.awaitReady()
                    if (response != null)
                        handleUpdate(response)
                    else
                        setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED, responseMessage = e?.localizedMessage))
                }
            }
        }, asyncRevalidationCallback = { response, e ->
            updateLock.withLock {
                App.awaitReady()
                if (response != null)
                    handleUpdate(response)
            }
            e?.let {
                if (it is UnknownHostException) {
                    App.getLog().w("CatalogFeed: Asynch update awaiting connection for ${retryIntervalMs}ms")
                    awaitValidatedConnection(retryIntervalMs) { connected ->
                        if (connected) {
                            App.getLog().d("CatalogFeed: Async update retrying...")
                            update()
                        } else {
                            App.getLog().w("CatalogFeed: Async uppdate unavailable; can't connect to network")
                        }
                    }
                } else
                    App.getLog().w("CatalogFeed: Async update failed %s", it.localizedMessage)
            }
        })
    }

    /**
     * Uses the downloader's default cache policy. A failure replaces the state only when there is
     * no current success, so an earlier good catalog stays published. If both response and e are
     * null, nothing happens.
     */
    fun update() {
        downloader.download(feedUrl, callback = { response, e ->
            updateLock.withLock {
                App.awaitReady()
                if (response != null)
                    handleUpdate(response)
                else
                    e?.let {
                        App.getLog().w("CatalogFeed: Failed to update %s", it.localizedMessage)
                        if (synchronousState !is FeedSuccess)
                            setState(FeedFailure(FeedFailure.Type.RESPONSE_FAILED, responseMessage = it.localizedMessage))
                    }
            }
            // We might have called back on a different thread - handleUpdate() will call back on the UI thread
        })
    }

    private fun handleUpdate(response: Response) {
        // A 304 leaves the published state untouched; closing here releases the connection.
        if (response.code == 304) {
            App.getLog().d("CatalogFeed got 304")
            response.close()
            return
        }

        if (!response.isSuccessful) {
            // The reason phrase can be empty (HTTP/2 sends none), so the text is derived from the
            // status code; a 503 with an empty phrase uses HttpUtils' text for 503.
            val message = if (response.message.isNotEmpty()) response.message else HttpUtils.httpStatusFromCode(
                response.code
            )
            if (synchronousState !is FeedSuccess)
                setState(FeedFailure(
                    FeedFailure.Type.RESPONSE_UNSUCCESSFUL, response.code, message
                ))
            response.close()
            return
        }

        // The body is read fully into a string before close, because it cannot be read after the
        // response is closed.
        val responseBody = response.body?.string()
        response.close()

        // When the same JSON arrives twice, both copies give the same hashCode, so the method
        // returns early and observers and the setState side effects are not triggered again.
        if (synchronousState is FeedSuccess && responseBody != null && responseBody.hashCode() == responseHash) {
            App.getLog().d("CatalogFeed unchanged")
            return
        }

        val newState = responseBody?.let {
            // Cache the hashcode of the response body
            responseHash = it.hashCode()
            val json = JSONUtils.parse(it)
            // response.request is the final request, after any redirects, so its URL is the one
            // passed to feedsFromJSON.
            val feeds = FeedReference.feedsFromJSON(URLUtils.URLWithString(response.request.url.toString()), json)
            // A missing metadata object becomes an empty JSONObject, so FeedSuccess always
            // receives a non-null object.
            val metadata = json.optJSONObject("metadata") ?: JSONObject()
            if (!feeds.isNullOrEmpty())
                FeedSuccess(feeds, metadata)
            else
                FeedFailure(FeedFailure.Type.NO_FEEDS)
        } ?: run {
            // A null body is treated like a body with no feeds.
            FeedFailure(FeedFailure.Type.NO_FEEDS)
        }

        setState(newState)
    }

    private fun setState(state: FeedResult) {
        // LiveData.value may only be set on the main thread, so the snapshot, the LiveData value
        // and the refresh side effects all run together in one main-looper post.
        Handler(Looper.getMainLooper()).post {
            synchronousState = state
            _state.value = state
            App.getAuth().storeRefreshProducts()
            FeedReference.refreshSettingsFeedOrder()
            App.getLog().d("CatalogFeed set has changed to %s", synchronousState.toString())
        }
    }

    fun forceRefresh() {
        // Posts the current value again so observers and the auth and feed-order refreshes run
        // once more; it does nothing before the first state is set.
        _state.value?.let {
            setState(it)
        }
    }

    fun getFeedByFeedId(feedId: String?, onCompletion: IRunnableWith<FeedReference?>) {
        // A null id completes at once with null, without waiting for any state.
        if (feedId == null) {
            onCompletion.run(null)
            return
        }

        val observer = object : Observer<FeedResult> {
            override fun onChanged(feedResult: FeedResult) {
                // observeForever delivers an existing value immediately; otherwise this waits for
                // the first setState. With duplicate identifiers, the first match wins.
                feedResult
                    .fold(onFailure = { _ ->
                        onCompletion.run(null)
                        state.removeObserver(this)
                    }, onSuccess = { feedReferences ->
                        val matchingFeeds = feedReferences.filter {
                            it.identifier == feedId
                        }
                        if (matchingFeeds.isNotEmpty()) {
                            onCompletion.run(matchingFeeds[0])
                        } else {
                            onCompletion.run(null)
                        }
                        state.removeObserver(this)
                    })
            }
        }

        // observeForever must be called on the main thread, so callers on other threads have the
        // registration posted there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // post on main thread.
            Handler(Looper.getMainLooper()).post {
                state.observeForever(observer)
            }
        }
        else {
            state.observeForever(observer)
        }
    }

    /**
     * Reads the snapshot without waiting; it returns null before any state exists, on failure or
     * when no feed matches.
     */
    fun getFeedByFeedIdSynchronously(feedId: String): FeedReference? {
        synchronousState?.filteredById(feedId)?.let {
            return it.fold(onFailure = {
                null
            }, onSuccess = {
                if (it.isNotEmpty()) it[0] else null
            })
        }
        return null
    }

    private fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?, onCompletion: IRunnableWith<List<FeedReference>>) {

        // A null group and a failed result both complete with an empty list, never with null.
        if (groupName == null) {
            onCompletion.run(emptyList())
            return
        }

        val observer = object : Observer<FeedResult> {
            override fun onChanged(feedResult: FeedResult) {
                feedResult.filteredByAuthorisedOrderedFeedsForGroup(groupName)
                    .fold(onFailure = { _ ->
                        onCompletion.run(emptyList())
                        state.removeObserver(this)
                    }, onSuccess = { feedReferences ->
                        onCompletion.run(feedReferences)
                        state.removeObserver(this)
                    })
            }
        }

        if (Looper.myLooper() != Looper.getMainLooper()) {
            // post on main thread.
            Handler(Looper.getMainLooper()).post {
                state.observeForever(observer)
            }
        }
        else {
            state.observeForever(observer)
        }
    }

    /**
     * The observer removes itself after its first delivery, so resume is called once; the
     * coroutine stays suspended until some state has been published.
     */
    suspend fun getFilteredAuthorisedOrderedFeedsForGroup(groupName: String?): List<FeedReference> =
        suspendCoroutine { cont ->
            getFilteredAuthorisedOrderedFeedsForGroup(groupName, IRunnableWith<List<FeedReference>> { feedReferences ->
                cont.resume(feedReferences)
            })
        }

    private fun awaitValidatedConnection(timeoutMs: Long, onResult: (Boolean) -> Unit) {
        // onResult runs on the caller's thread in the fast path, on the ConnectivityManager
        // callback thread when validation arrives later, and on the background executor after the
        // timeout.
        val cm = App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // Fast path: already validated
        val caps = cm.getNetworkCapabilities(cm.activeNetwork)
        if (caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true) {
            onResult(true)
            return
        }

        // Not validated yet — watch for it
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        // lateinit is needed because timeoutRunnable refers to callback before it is assigned; the
        // runnable only runs after registration.
        lateinit var callback: ConnectivityManager.NetworkCallback
        val handler = Handler(Looper.getMainLooper())

        val timeoutRunnable = Runnable {
            cm.unregisterNetworkCallback(callback)
            // A false result is sent to the background executor, because its handler in init takes
            // updateLock and would otherwise block the main looper.
            App.INSTANCE.backgroundExecutor.execute { onResult(false) }
        }

        callback = object : ConnectivityManager.NetworkCallback() {
            override fun onCapabilitiesChanged(network: Network, caps: NetworkCapabilities) {
                // The request only requires INTERNET, so this check is what holds the wait open
                // until the network is actually validated.
                if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                    handler.removeCallbacks(timeoutRunnable)
                    cm.unregisterNetworkCallback(this)
                    onResult(true)
                }
            }
        }

        cm.registerNetworkCallback(request, callback)
        // The timeout is scheduled only after the callback is registered, so the unregister call
        // in timeoutRunnable always has a registered callback to remove.
        handler.postDelayed(timeoutRunnable, timeoutMs)
    }
}
