package com.altero.pugpigaudio.ui.views

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.appcompat.content.res.AppCompatResources
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.util.StringUtils

/**
 * This button ([AudioImageButton]) swaps its drawable and tint dynamically
 * depending on whether it is in pause or playing state.
 * It supports a variety of play/pause icons and tints and takes care of contentDescription automatically
 * to describe the button depending on either state.
 * Null drawables (defaults) are not supported.
 *
 */
class AudioPlayPauseButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AudioImageButton(context, attrs, defStyleAttr) {

    /**
     * The click listener installed in init dispatches to one of these by the current isPlaying
     * value, so either may be reassigned at any time without re-registering.
     */
    var pauseOnClickListener: View.OnClickListener? = null
    var playOnClickListener: View.OnClickListener? = null
    private var pauseDrawable: Drawable?
    private var playDrawable: Drawable?

    var isPlaying = false
        set(value) {
            // The backing field is written before refreshing so updateButtonState reads the new
            // state.
            field = value

            updateButtonState()
        }

    /**
     * No tint is applied until a set*Icon call supplies a colour; that value is then applied as
     * imageTintList on every refresh.
     */
    private var pauseTintColor = 0x00000000
    private var playTintColor = 0x00000000
    private var pauseTintSet = false
    private var playTintSet = false

    private val contentDescriptionPlay: String
    private val contentDescriptionPause: String

    init {
        playDrawable = AppCompatResources.getDrawable(context, R.drawable.play_circle)
        pauseDrawable = AppCompatResources.getDrawable(context, R.drawable.pause_circle)

        contentDescriptionPlay = StringUtils.getLocalisableString(R.string.audioplayer_description_control_play)
        contentDescriptionPause = StringUtils.getLocalisableString(R.string.audioplayer_description_control_pause)

        scaleType = ScaleType.FIT_CENTER
        background = null
        // A null listener for the current state makes the tap a no-op.
        setOnClickListener {
            if (isPlaying) pauseOnClickListener?.onClick(it)
            else playOnClickListener?.onClick(it)
        }

        // The setter of isPlaying does not run for its initial value, so the first drawable, tint
        // and description are applied here.
        updateButtonState()
    }
    
    
    /**
     * Configures an alternative drawable and color for the play icon, shown while not playing.
     */
    fun setPlayIcon(drawable: Drawable, tintColor: Int) {
        // The stored values change and the visible icon is refreshed at once.
        drawable.setTint(tintColor)
        playTintColor = tintColor
        playTintSet = true
        playDrawable = drawable
        updateButtonState()
    }

    /**
     * Configures an alternative drawable and color for the pause icon, shown while playing.
     */
    fun setPauseIcon(drawable: Drawable, tintColor: Int) {
        drawable.setTint(tintColor)
        pauseTintColor = tintColor
        pauseTintSet = true
        pauseDrawable = drawable
        updateButtonState()
    }

    private fun updateButtonState() {
        // Playing shows the pause icon, and not playing shows the play icon.
        setImageDrawable(if (isPlaying) pauseDrawable else playDrawable)
        
        contentDescription = if (isPlaying) contentDescriptionPause else contentDescriptionPlay
        val tintSet = if (isPlaying) pauseTintSet else playTintSet
        imageTintList = if (tintSet) ColorStateList.valueOf(if (isPlaying) pauseTintColor else playTintColor) else null
    }
}
