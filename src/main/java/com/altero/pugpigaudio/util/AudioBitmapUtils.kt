/*
 * Loads a bitmap for a uri, first from an optional LruCache and otherwise from the active
 * BoltBundle, and binds it to an ImageView. applyBitmapToImageView tags the view with the uri,
 * runs or posts the load, and its callback writes to the view only if the tag still matches.
 */
package com.altero.pugpigaudio.util

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.util.Size
import android.widget.ImageView
import com.altero.pugpigbolt.domain.BoltBundle
import com.altero.pugpigbolt.util.IRunnableWith

object AudioBitmapUtils {

    fun retrieveBitmap(uri: String, size: Size? = null,
                       lruCache: LruCache<String, Bitmap>?,
                       onCompletion: IRunnableWith<Bitmap?>) {
        val cached = lruCache?.get(uri)
        
        // A cache hit completes synchronously, without reaching the bundle.
        if (cached != null) {
            onCompletion.run(cached)
            
            return
        }
        
        BoltBundle.activeBundle.getBitmapDrawable(uri, size) { drawable ->
            val bitmap = drawable?.bitmap
            
            // Only non-null bitmaps are cached, so a failed load is tried again on the next call.
            if (lruCache != null && bitmap != null) lruCache.put(uri, bitmap)
            
            onCompletion.run(bitmap)
        }
    }
    

    fun applyBitmapToImageView(uri: String, imageView: ImageView,
                               fallbackDrawable: Drawable? = null, size: Size? = null,
                               lruCache: LruCache<String, Bitmap>?,
                               onCompletion: IRunnableWith<Boolean>?) {
        // Rebinding the view to another uri replaces this tag, which the callback below checks.
        imageView.tag = uri
        
        val runnable = Runnable {
            retrieveBitmap(uri, size
                    ?: Size(imageView.width, imageView.height), lruCache, IRunnableWith { bitmap ->
                // Ignore results for a view that has since been bound to another uri
                if (uri == imageView.tag) {
                    when {
                        bitmap != null -> imageView.setImageBitmap(bitmap)
                        // With no bitmap and no fallback, the view keeps its current image, and
                        // onCompletion still receives false.
                        fallbackDrawable != null -> imageView.setImageDrawable(fallbackDrawable)
                    }
                    
                    onCompletion?.run(bitmap != null)
                }
            })
        }
        
        // Before layout the width and height can be 0, so the load is posted rather than run at
        // once.
        if (imageView.isLaidOut) {
            runnable.run()
        } else {
            imageView.post(runnable)
        }
    }
}
