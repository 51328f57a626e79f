/*
 * Describes why a feed load failed and turns that reason into a user-facing localised message. The
 * type selects the text, while responseCode and responseMessage fill the unsuccessful-response
 * string. The message is rebuilt on each read, so it reflects current connectivity and
 * subscription state.
 */
package com.altero.pugpigbolt.domain

import android.text.TextUtils

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils

data class FeedFailure(val type: Type, val responseCode: Int? = null, val responseMessage: String? = null) : FeedResult() {
    enum class Type {
        RESPONSE_FAILED, RESPONSE_UNSUCCESSFUL, NO_FEEDS, NO_AUTHORISED_FEEDS
    }

    val message: String
        get() {
            return when(type) {
                // A failed response reads as a timeout when the device is online, otherwise as an
                // offline notice.
                Type.RESPONSE_FAILED -> StringUtils.getLocalisableString(
                        if (App.getDevice().isConnected) R.string.timeline_loading_error_readytimeout else R.string.not_online_message)
                Type.RESPONSE_UNSUCCESSFUL -> StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_response,
                        responseCode, responseMessage ?: "")
                Type.NO_FEEDS -> StringUtils.getLocalisableString(R.string.timeline_loading_error_notimelines)
                // A null or empty subscription message falls back to the generic
                // no-authorised-feeds text.
                Type.NO_AUTHORISED_FEEDS -> App.getAuth().subscriptionMessage()
                        ?.takeUnless(TextUtils::isEmpty)
                        ?: StringUtils.getLocalisableString(R.string.timeline_loading_error_noauthorisedtimelines)
            }

        }

    override fun toString(): String {
        return "Failure($type)"
    }
}
