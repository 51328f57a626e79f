/*
 * Converts JSON audio payloads into Media3 MediaItems, reads fields back from them and shares
 * their links. initMediaItem accepts two payload shapes. One is flat and carries "url". The other
 * carries "id", "source_uri" and a nested "metadata" object, which is first reshaped into the flat
 * form. Most fields end up as strings in the metadata extras Bundle, and the extension properties
 * read them back from there. toPayload rebuilds a flat payload from an item.
 */
package com.altero.pugpigaudio.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata

import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigbolt.domain.Story
import com.altero.pugpigbolt.util.JSONUtils

import java.util.UUID

import org.json.JSONObject

const val NO_DURATION = -1L
const val METADATA_ID = "com.altero.pugpigaudio.domain.METADATA_ID"
const val METADATA_TITLE = "title"
const val METADATA_SUBTITLE = "subtitle"
const val METADATA_DURATION = "length"
const val METADATA_USER_DEFINED_URL = "url_source"
const val METADATA_AUDIO_SOURCE = "pugpig_audio_source"
const val METADATA_AUDIO_TYPE = "pugpig_audio_type"
const val METADATA_URL = "url"
const val METADATA_STORY = "story"
const val METADATA_IMAGE = "image"
const val METADATA_IMAGE_URI = "image_uri"

val MediaItem.title: String get() = mediaMetadata.title?.toString() ?: ""

val MediaItem.subtitle: String get() = mediaMetadata.subtitle?.toString() ?: ""

val MediaItem.duration: Long
    get() {
        // Duration is kept as a string in extras, so a missing key or unparseable text such as
        // "abc" both yield NO_DURATION.
        val length = mediaMetadata.extras?.getString(METADATA_DURATION) ?: return NO_DURATION
        return length.toLongOrNull() ?: NO_DURATION
    }

val MediaItem.userDefinedUrl: String? get() = mediaMetadata.extras?.getString(METADATA_USER_DEFINED_URL)

val MediaItem.audioSource: String? get() = mediaMetadata.extras?.getString(METADATA_AUDIO_SOURCE)

val MediaItem.audioType: String? get() = mediaMetadata.extras?.getString(METADATA_AUDIO_TYPE)

val MediaItem.artworkUri: Uri? get() = mediaMetadata.artworkUri

/**
 * An empty stored string is treated the same as no story.
 */
val MediaItem.story: Story? get() = mediaMetadata.extras?.getString(METADATA_STORY)?.let {
    if (it.isNotEmpty()) Story(it) else null
}

fun initMediaItem(mediaItemPayload: JSONObject, story: Story? = null): MediaItem {
    var payload = JSONUtils.parse(mediaItemPayload.toString())

    if (payload.length() == 0) {
        return MediaItem.EMPTY
    }

    // Without "url", the payload must have both "id" and "source_uri", or the result is
    // MediaItem.EMPTY.
    if (payload.optString(METADATA_URL).isEmpty()) {
        val contentId = payload.optString("id")
        val sourceUri = payload.optString("source_uri")

        if (contentId.isNullOrEmpty()) {
            return MediaItem.EMPTY
        }

        if (sourceUri.isNullOrEmpty()) {
            return MediaItem.EMPTY
        }

        // Inside apply, payload still refers to the outer object, because the reassignment happens
        // only after apply returns. That is why the title comes from the outer level, while the
        // story and image_uri are read from the nested metadata.
        payload = JSONUtils.getJSONObject(payload, "metadata").apply {
            JSONUtils.put(this, METADATA_ID, contentId)
            JSONUtils.put(this, METADATA_URL, sourceUri)

            val title = payload.optString("title")
            if (!title.isNullOrEmpty()) {
                JSONUtils.put(this, METADATA_TITLE, title)
            }

            val story = this.optString("com.altero.pugpigbolt.util.AudioUtil.AUDIO_STORY")
            if (!story.isNullOrEmpty()) {
                JSONUtils.put(this, METADATA_STORY, story)
            }

            val imageUri = this.optString(METADATA_IMAGE_URI)
            if (!imageUri.isNullOrEmpty()) {
                // The image URI is wrapped as {"url": ...} so the METADATA_IMAGE branch below can
                // read it.
                val image = JSONObject()
                JSONUtils.put(image, METADATA_URL, imageUri)
                JSONUtils.put(this, METADATA_IMAGE, image)
            }
        }
    }

    // When no id is present, a random UUID is used. That value also serves as tag and cache key,
    // so each such call produces an item with a distinct cache key.
    val mediaId = payload.optString(METADATA_ID, UUID.randomUUID().toString())
    val uri = payload.optString(METADATA_URL)
    val mediaItem = MediaItem.Builder()
        .setMediaId(mediaId)
        .setUri(uri)
        .setTag(mediaId)
        .setCustomCacheKey(mediaId)

    var title: String? = null
    var subtitle: String? = null
    var imageUri: String? = null

    val extras = Bundle()
    // An explicit story argument overrides any story string in the payload.
    val currentStory = story ?: payload.optString(METADATA_STORY).let {
        if (it.isNotEmpty()) Story(it) else null
    }
    currentStory?.let {
        extras.apply {
            putString("pugpigEditionName", currentStory.feedId)
            putString(METADATA_STORY, currentStory.toString())
        }
    }

    for (key in payload.keys()) {
        when (key) {
            METADATA_TITLE -> {
                title = payload.optString(key)
            }
            METADATA_SUBTITLE -> {
                subtitle = payload.optString(key)
            }
            METADATA_IMAGE -> {
                imageUri = payload.optJSONObject(key)?.optString(METADATA_URL)
            }
            // These keys are either already consumed above or deliberately left out of extras.
            METADATA_URL,
            METADATA_STORY,
            "index",
            "action" -> { }
            METADATA_USER_DEFINED_URL -> {
                // A relative link is resolved against the story. If resolution returns an empty
                // string, the original value is kept. With no story, it is stored as given.
                var userDefinedUrl = payload.optString(key)
                if (!userDefinedUrl.isNullOrEmpty()) {
                    currentStory?.let {
                        val url = it.resolveRelativeUrl(userDefinedUrl)
                        if (url.isNotEmpty()) {
                            userDefinedUrl = url
                        }
                    }
                    extras.putString(METADATA_USER_DEFINED_URL, userDefinedUrl)
                }
            }
            METADATA_AUDIO_SOURCE -> {
                extras.putString(METADATA_AUDIO_SOURCE, payload.optString(key))
            }
            METADATA_AUDIO_TYPE -> {
                extras.putString(METADATA_AUDIO_TYPE, payload.optString(key))
            }
            else -> {
                // Any unrecognised key is copied into extras as a string, so nested objects are
                // stored in their optString text form.
                extras.putString(key, payload.optString(key))
            }
        }
    }

    // Title and subtitle are mirrored into extras as well, with an empty string when absent. The
    // subtitle is also used as the artist.
    val metadata = MediaMetadata.Builder()
        .setTitle(title ?: "").apply {
            extras.putString(METADATA_TITLE, title ?: "")
        }
        .setArtist(subtitle ?: "")
        .setSubtitle(subtitle ?: "").apply {
            extras.putString(METADATA_SUBTITLE, subtitle ?: "")
        }

    val artworkUri = if (!imageUri.isNullOrEmpty()) Uri.parse(imageUri) else Uri.EMPTY
    // With no image, Uri.EMPTY is stored, so the extra holds its string form rather than being
    // absent.
    extras.putString(METADATA_IMAGE_URI, artworkUri.toString())

    metadata
        .setArtworkData(byteArrayOf(), 6)
        .setArtworkUri(artworkUri)
        .setExtras(extras)
    mediaItem.setMediaMetadata(metadata.build())

    return mediaItem.build()
}

/**
 * Extras are written last, so any extras key that matches an earlier key overwrites it in the
 * payload.
 */
fun MediaItem.toPayload(): JSONObject {
    val payload = JSONObject()
    JSONUtils.put(payload, METADATA_ID, mediaId)
    payload.put(METADATA_URL, localConfiguration?.uri.toString())
    story?.let { JSONUtils.put(payload, METADATA_STORY, it.toString()) }
    val image = JSONObject()
    JSONUtils.put(image, METADATA_URL, artworkUri)
    JSONUtils.put(payload, METADATA_IMAGE, image)
    mediaMetadata.extras?.keySet()?.forEach { key ->
        JSONUtils.put(payload, key, mediaMetadata.extras?.getString(key))
    }

    return payload
}

fun MediaItem.shareMediaItem(context: Context) {
    val url = userDefinedUrl
    // Nothing happens when AudioUriUtils.isShareable rejects the URL. Otherwise a plain-text send
    // intent with the title as subject goes through a chooser with no title.
    if (AudioUriUtils.isShareable(url)) {
        Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, this@shareMediaItem.title)
            putExtra(Intent.EXTRA_TEXT, url)
        }.also {
            val shareIntent = Intent.createChooser(it, null)
            context.startActivity(shareIntent)
        }
    }
}
