/*
 * Builds a compat media description for an audio item from its id, source and image URIs, title
 * and subtitle, plus an optional bitmap and the duration the player currently reports. The result
 * is the description of a playable MediaBrowserCompat item wrapping it.
 */
package com.altero.pugpigaudio.util

import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat

import androidx.media3.common.Player
import com.altero.pugpigaudio.domain.AudioItem

object MediaUtils {
    fun buildItemDescription(item: AudioItem, bitmap: Bitmap?, player: Player): MediaDescriptionCompat {
        val extras: Bundle = Bundle()
        // Duration is read from the player, not the item, so it reflects whatever media the player
        // holds; zero or negative (unknown) is stored as -1.
        extras.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, if (player.duration > 0) player.duration else -1)

        // Wrap the description in a playable media item and return that item's description.
        val compatDesc: MediaDescriptionCompat = MediaDescriptionCompat.Builder()
                .setMediaId(item.id)
                .setMediaUri(item.sourceUri)
                .setIconUri(item.imageUri)
                .setIconBitmap(bitmap)
                .setTitle(item.title)
                .setSubtitle(item.subtitle)
                .setExtras(extras)
                .build()
        val compatItem: MediaBrowserCompat.MediaItem = MediaBrowserCompat.MediaItem(compatDesc, MediaBrowserCompat.MediaItem.FLAG_PLAYABLE)
        return compatItem.description
    }
}
