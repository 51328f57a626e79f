/*
 * Decides from a URL's scheme, compared case-insensitively, whether it may be shared; null or
 * scheme-less input gives false.
 */
package com.altero.pugpigaudio.util

import android.net.Uri

object AudioUriUtils {

    /**
     * Only a web address can be shared with other apps, so the URL must be http or https.
     */
    fun isShareable(url: String?): Boolean {
        val scheme = url?.let { Uri.parse(it).scheme?.lowercase() }
        return scheme == "http" || scheme == "https"
    }
}
