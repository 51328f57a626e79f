/*
 * Holds a scroll offset with an expiry and round-trips it through JSON text. Missing fields read
 * as 0, so unparseable text yields a position expiring at the epoch.
 */
package com.altero.pugpigbolt.viewmodel

import com.altero.pugpigbolt.util.JSONUtils
import java.time.Instant
import org.json.JSONObject

/**
 * A web page scroll position, kept as JSON in the user defaults until it expires. A position read
 * from "{}" has expired.
 */
class ScrollPosition(private val x: Int, val y: Int, private val expiry: Instant) {
    constructor(json: String) : this(JSONUtils.parse(json))

    private constructor(json: JSONObject) : this(json.optInt("x"), json.optInt("y"), Instant.ofEpochMilli(json.optLong("expiry")))

    /**
     * An expiry equal to now counts as expired.
     */
    val hasExpired: Boolean
        get() = !expiry.isAfter(Instant.now())

    val jsonString: String
        get() = JSONObject().put("x", x).put("y", y).put("expiry", expiry.toEpochMilli()).toString()

    companion object {
        @JvmStatic
        val userDefaultsKeyPrefix = "com.altero.pugpigbolt.viewmodel.ScrollPosition."
    }
}
