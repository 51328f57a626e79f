package com.altero.pugpigaudio.service

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.LruCache
import android.util.Size
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.media3.common.MediaMetadata
import androidx.media3.common.util.BitmapLoader
import com.google.common.util.concurrent.ListenableFuture
import com.altero.pugpigaudio.util.AudioBitmapUtils

/**
 * Implementation of [androidx.media3.common.util.BitmapLoader] for loading the corresponding
 * bitmap for an audio player list item.
 *
 * @property [size] Optional target size of the image, in pixels.
 */
class AudioBitmapLoader(val size: Size? = null) : BitmapLoader {
    /**
     * Holds at most five bitmaps keyed by the URI string, so repeated loads of recent artwork skip
     * retrieval; older entries are evicted first.
     */
    private val bitmapCache = LruCache<String, Bitmap>(5)

    /** @suppress */
    override fun supportsMimeType(mimeType: String): Boolean {
        // Every MIME type is accepted; an undecodable image yields a null bitmap instead of a
        // rejection.
        return true
    }

    /**
     * Decode a bitmap from a byte array.
     *
     * @param [data] The byte array to decode.
     * @return A [ListenableFuture] containing a [Bitmap] if decoding succeeded, null if decoding failed.
     */
    override fun decodeBitmap(data: ByteArray): ListenableFuture<Bitmap> {
        return CallbackToFutureAdapter.getFuture { completer ->
            completer.set(BitmapFactory.decodeByteArray(data, 0, data.size))
        }
    }

    /**
     * Fetch a bitmap from a URI.
     *
     * If the image is not already cached, the [ListenableFuture] is completed with null, and a
     * retrieval is started that populates the bitmap LRU cache with the bitmap corresponding to
     * the given [uri].
     *
     * @param [uri] The URI of the image to load.
     * @return A [ListenableFuture] containing the [Bitmap], or null if the bitmap has not been loaded.
     */
    override fun loadBitmap(uri: Uri): ListenableFuture<Bitmap> {
        return CallbackToFutureAdapter.getFuture { completer ->
            val value = bitmapCache.get(uri.toString())

            // A cache miss never blocks the caller: the future resolves at once and the next load
            // for the same URI string can hit the cache.
            if (value == null) {
                // Complete with null straight away; the retrieval below fills the cache.
                completer.set(null)

                AudioBitmapUtils.retrieveBitmap(
                    uri = uri.toString(),
                    size = size,
                    lruCache = bitmapCache,
                    onCompletion = {
                        it?.let {
                            // The future was already completed with null above, so under the
                            // CallbackToFutureAdapter contract this later set has no effect on the
                            // result; the retrieved bitmap only reaches callers through the cache
                            // on a later load.
                            completer.set(it)
                        }
                    }
                )
            } else {
                // We already have the value in the cache so just set this
                completer.set(value)
            }
        }
    }

    /**
     * Fetch a bitmap from a [MediaMetadata].
     *
     * @param [metadata] The [MediaMetadata] to load a bitmap for.
     * @return A [ListenableFuture] containing the [Bitmap], or null if no artwork is available.
     * @see [loadBitmap]
     */
    override fun loadBitmapFromMetadata(metadata: MediaMetadata): ListenableFuture<Bitmap> {
        // Embedded artwork bytes take priority over the URI; an empty array counts as absent, and
        // with neither present the future completes with null.
        return metadata.artworkData?.takeIf { it.isNotEmpty() }?.let { data ->
            decodeBitmap(data)
        } ?: metadata.artworkUri?.let { uri ->
            loadBitmap(uri)
        } ?: CallbackToFutureAdapter.getFuture { completer ->
            completer.set(null)
        }
    }
}
