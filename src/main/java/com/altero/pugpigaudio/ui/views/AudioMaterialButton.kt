/*
 * A MaterialButton whose alpha follows setEnabled: 1 when enabled, AudioImageButton.DISABLED_ALPHA
 * (0.4) when disabled.
 */
package com.altero.pugpigaudio.ui.views

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton

/**
 * Text button of the audio controls (playback rate); dimmed while disabled like AudioImageButton.
 */
class AudioMaterialButton(context: Context, attrs: AttributeSet?) : MaterialButton(context, attrs) {

    override fun setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)
        alpha = if (enabled) 1f else AudioImageButton.DISABLED_ALPHA
    }
}
