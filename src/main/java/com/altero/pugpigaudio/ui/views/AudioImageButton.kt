/*
 * Fades an image button to DISABLED_ALPHA whenever it is disabled and back to full opacity when it
 * is enabled, on every setEnabled call.
 */
package com.altero.pugpigaudio.ui.views

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageButton

/**
 * Image button of the audio controls; it is dimmed while disabled.
 */
open class AudioImageButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageButton(context, attrs, defStyleAttr) {

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else DISABLED_ALPHA
    }

    companion object {
        /**
         * Shared with AudioMaterialButton so that both kinds of control dim alike.
         */
        const val DISABLED_ALPHA = 0.4f
    }
}
