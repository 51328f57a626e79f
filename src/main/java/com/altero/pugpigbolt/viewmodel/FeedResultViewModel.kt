/*
 * Gives a screen one FeedResult, with the source chosen once at construction. A dynamic string or
 * a taxonomy list is turned directly into feed references. Otherwise the app's catalog feed state
 * is mirrored by registering this view model as a forever observer, and onCleared removes that
 * registration. Callers read feedResult, pick a feed by identifier with getFeedReference, and
 * build analytics screen names. The nested Factory passes its constructor arguments through
 * unchanged.
 */
package com.altero.pugpigbolt.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.FeedFailure
import com.altero.pugpigbolt.domain.FeedReference
import com.altero.pugpigbolt.domain.FeedResult
import com.altero.pugpigbolt.domain.FeedSuccess

class FeedResultViewModel(val group: String?, val feedId: String?, val taxonomies: Array<String>?, val dynamicString: String?,
                          private val analyticsScreenGroup: String, val analyticsTabGroup: String, val analyticsFilterGroup: String,
                          val retainCarouselState: Boolean) : ViewModel(), Observer<FeedResult> {

    /**
     * Only this class writes the backing field: setValue in init and onChanged, postValue in
     * updateTaxonomies.
     */
    private val _feedResult: MutableLiveData<FeedResult> = MutableLiveData()
    val feedResult: LiveData<FeedResult> = _feedResult

    init {
        // Without a dynamic string or taxonomies, follow the catalog feed
        if (dynamicString != null) {
            // dynamicString is checked first, so taxonomies are ignored when both are given. An
            // empty list is reported as a NO_FEEDS failure rather than an empty success.
            val feeds = FeedReference.feedFromString(App.getConfig().timeLinesURL, dynamicString)
            _feedResult.value = if (feeds.isNotEmpty()) { FeedSuccess(feeds) } else { FeedFailure(FeedFailure.Type.NO_FEEDS) }
        } else if (taxonomies != null) {
            val feeds = FeedReference.feedsFromTaxonomies(taxonomies)
            _feedResult.value = if (feeds.isNotEmpty()) { FeedSuccess(feeds) } else { FeedFailure(FeedFailure.Type.NO_FEEDS) }
        } else {
            // observeForever has no lifecycle owner, so this subscription lasts until onCleared
            // removes it.
            App.getCatalogFeed().state.observeForever(this)
        }
    }

    fun updateTaxonomies() {
        taxonomies?.let {
            val feeds = FeedReference.feedsFromTaxonomies(it)
            // postValue allows calls off the main thread. Nothing happens when taxonomies is null.
            _feedResult.postValue(if (feeds.isNotEmpty()) { FeedSuccess(feeds) } else { FeedFailure(FeedFailure.Type.NO_FEEDS) })
        }
    }

    fun getAnalyticsScreenName(feedId: String?): String {
        val screenName = if (analyticsScreenGroup.isEmpty()) { "UNKNOWN" } else { analyticsScreenGroup }
        // With taxonomies, feedId "my.news" and screen group "home", the result is
        // "/following/home/news", and an id without the "my." prefix becomes UNKNOWN. Without
        // taxonomies, "news" gives "/t/home/news".
        val feedIdfragment = if (taxonomies != null) {
            val feedIdSanitized = if (feedId != null && feedId.startsWith("my.")) {
                feedId.substring(3)
            } else {
                "UNKNOWN"
            }
            "/following/" + screenName + "/" + feedIdSanitized
        } else {
            val feedIdSanitized = if (!feedId.isNullOrEmpty()) {
                feedId
            } else {
                "UNKNOWN"
            }
            "/t/" + screenName + "/" + feedIdSanitized
        }

        return feedIdfragment
    }

    /**
     * Returns null when no result is set yet, on failure, or when no feed has the given
     * identifier. With a null or empty feedId, it returns the first feed.
     */
    fun getFeedReference(feedId: String? = null): FeedReference? {
        val reference = feedResult.value?.fold(
            onSuccess = {
                if (!feedId.isNullOrEmpty()) {
                    it.find { feed -> feed.identifier == feedId }
                } else {
                    it.first()
                }
            },
            onFailure = {
                null
            }
        )
        return reference
    }


    /**
     * LiveData delivers forever-observer callbacks on the main thread, so setValue is allowed
     * here.
     */
    override fun onChanged(value: FeedResult) {
        _feedResult.value = value
    }

    override fun onCleared() {
        App.getCatalogFeed().state.removeObserver(this)
        super.onCleared()
    }


    class Factory(private val group: String?, private val feedId: String?, private val taxonomies: Array<String>?,
                  private val dynamicString: String?, private val analyticsScreenGroup: String,
                  private val analyticsTabGroup: String, private val analyticsFilterGroup: String,
                  private val retainCarouselState: Boolean) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // The unchecked cast returns this view model type, whatever modelClass is requested.
            return (FeedResultViewModel(group, feedId, taxonomies, dynamicString, analyticsScreenGroup,
                analyticsTabGroup, analyticsFilterGroup, retainCarouselState) as T)
        }
    }

}
