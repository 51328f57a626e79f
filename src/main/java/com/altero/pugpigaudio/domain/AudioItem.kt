/*
 * Pairs an audio source Uri with a JSON metadata object, and reads title, subtitle, duration,
 * image and url from that JSON each time they are asked for. At construction, whichever of those
 * five keys are present are copied as strings into analyticDimensions. The map is filled only from
 * init, so it is not rebuilt if the metadata object changes later.
 */
package com.altero.pugpigaudio.domain

import android.net.Uri
import org.json.JSONObject
import java.util.HashMap
import java.util.UUID

class AudioItem(val id: String, val sourceUri: Uri, @JvmField val metadata: JSONObject) {

    constructor(audioUri: Uri, metadata: JSONObject) : this(UUID.randomUUID().toString(), audioUri, metadata)

    @JvmField
    val analyticDimensions: HashMap<String, String> = HashMap()

    init {
        updateAnalyticDimensionsFromMetadata()
    }

    private fun updateAnalyticDimensionsFromMetadata() {
        analyticDimensions.clear()
        val iterator = metadata.keys()
        while (iterator.hasNext()) {
            when(val key = iterator.next()) {
                METADATA_TITLE,
                METADATA_DURATION,
                METADATA_SUBTITLE,
                METADATA_USER_DEFINED_URL,
                METADATA_IMAGE_URI -> analyticDimensions[key] = metadata.optString(key)
            }
        }
    }

    /**
     * The source and the same metadata object are kept, but the secondary constructor gives the
     * copy a new random id.
     */
    fun copy(): AudioItem = AudioItem(sourceUri, metadata)

    val duration: Long
        get() {
            val duration = metadata.optString(METADATA_DURATION)
            // For example, "length" = "125" gives 125. A missing key gives an empty string from
            // optString, which does not parse, so the result is NO_DURATION (-1).
            return duration.toLongOrNull() ?: NO_DURATION
        }

    val imageUri: Uri?
        get() {
            val imageUri = metadata.optString(METADATA_IMAGE_URI)
            return if (imageUri.isNotEmpty()) Uri.parse(imageUri)
            else null
        }

    val subtitle: String
        get() = metadata.optString(METADATA_SUBTITLE)

    val title: String
        get() = metadata.optString(METADATA_TITLE)

    val userDefineUrl: String
        get() = metadata.optString(METADATA_USER_DEFINED_URL)

    companion object {

        const val NO_DURATION = -1L

        const val METADATA_DURATION = "length"
        const val METADATA_IMAGE_URI = "image_uri"
        const val METADATA_SUBTITLE = "subtitle"
        const val METADATA_TITLE = "title"
        const val METADATA_USER_DEFINED_URL = "url_source"
    }
}
