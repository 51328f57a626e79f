/*
 * The success case of FeedResult: feed references plus metadata, which defaults to an empty JSON
 * object.
 */
package com.altero.pugpigbolt.domain

import org.json.JSONObject

data class FeedSuccess(val feeds: List<FeedReference>, val metadata: JSONObject = JSONObject()) : FeedResult()
