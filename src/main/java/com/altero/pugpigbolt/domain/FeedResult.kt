package com.altero.pugpigbolt.domain

import com.altero.pugpigbolt.App
import org.json.JSONObject

sealed class FeedResult {
    fun <T> fold(onSuccess: (List<FeedReference>) -> T, onFailure: (FeedFailure) -> T): T = when (this) {
        is FeedSuccess -> {
            // Assumes the app's timeline sets are loaded; a null here throws. Feeds with no
            // timeline sets always pass the filter.
            val timelineSets = App.getTimelineSets()!!
            if (timelineSets.isNotEmpty()) {
                val filteredFeeds = this.feeds.filter {
                    if (it.timelineSets.isNotEmpty()) {
                        it.timelineSets.any { feedSet -> timelineSets.contains(feedSet) }
                    } else {
                        true
                    }
                }
                onSuccess(filteredFeeds)
            } else {
                onSuccess(this.feeds)
            }
        }
        is FeedFailure -> onFailure(this)
    }

    fun map(transform: (List<FeedReference>) -> List<FeedReference>): FeedResult = when (this) {
        is FeedSuccess -> FeedSuccess(transform(this.feeds), this.metadata)
        is FeedFailure -> this
    }

    fun filteredByAuthorisedFeeds(): FeedResult = when (this) {
        is FeedFailure -> this
        else -> {
            val filtered = map { it.filter { feed -> feed.isVisibleForAuthorisationState() } }
            // A success that filters down to an empty list becomes a failure, so callers never get
            // an empty success from this method.
            when (filtered.fold({ feeds -> feeds.isNotEmpty() }, { false })) {
                // Got some results - return onSuccess and filter we generated
                true -> filtered
                // Got no results because user is not authorised for any feeds - return failure
                else -> FeedFailure(FeedFailure.Type.NO_AUTHORISED_FEEDS)
            }
        }
    }

    /**
     * Unlike the other filters, an empty match stays a success with an empty list.
     */
    fun filteredById(id: String): FeedResult = map { it.filter { feed -> feed.identifier == id } }

    private fun filteredByGroup(group: String): FeedResult = when (this) {
        is FeedFailure -> this
        else -> {
            val filtered = map { it.filter { feed -> feed.timelineGroups.contains(group) } }
            when(filtered.fold({ feeds -> feeds.isNotEmpty() }, { false })) {
                // Got some results - return onSuccess and filter we generated
                true -> filtered
                // Got no results because there were no feeds matching the group- return failure
                else -> FeedFailure(FeedFailure.Type.NO_FEEDS)
            }
        }
    }

    fun filteredByAuthorisedFeedsForGroup(group: String): FeedResult = filteredByAuthorisedFeeds().filteredByGroup(group)

    // Apply ordering to list of filtered feeds (if enabled)
    fun filteredByAuthorisedOrderedFeedsForGroup(group: String?): FeedResult {
        when {
            // Checking for ordering only has meaning if group id is defined
            group.isNullOrEmpty() -> return FeedFailure(FeedFailure.Type.NO_FEEDS)

            // Ordering is not enabled, nothing to do just return the filtered feeds
            else -> {
                // With no ordering configured for the group, the unordered authorised feeds are
                // returned. With ordering, feeds missing from the configured ids are dropped and
                // the rest follow that order, e.g. ids [b, a] turn feeds [a, b, c] into [b, a].
                val ids = FeedReference.orderedFeedIdsFromSettings(group) ?: return filteredByAuthorisedFeedsForGroup(group)
                val indexMap = ids.withIndex().associate { indexedValue -> indexedValue.value to indexedValue.index }
                return filteredByGroup(group).filteredByAuthorisedFeeds().map {
                    it.filter { feed -> indexMap.containsKey(feed.identifier) }.sortedBy { feed -> indexMap[feed.identifier] }
                }
            }
        }
    }

    fun metadata(): JSONObject = when (this) {
        is FeedSuccess -> this.metadata
        is FeedFailure -> JSONObject()
    }
}
