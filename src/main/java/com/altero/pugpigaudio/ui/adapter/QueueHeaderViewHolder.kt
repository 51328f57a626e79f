/*
 * Binds the header row above an audio queue: it sums the queued items' durations, styles the
 * title, subtitle, clear-all button and two download icons from the app theme, and wires two click
 * handlers. The download toggle flips the offline flag held by AudioPlayerCache and re-derives
 * which icon shows. It then either queues a download for every item or stops active downloads, and
 * reports the new state to the EventListener. Clear-all reaches the listener only while the queue
 * has items. Both handlers capture the list from the latest onBind call.
 */
package com.altero.pugpigaudio.ui.adapter

import android.util.TypedValue
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.duration
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

class QueueHeaderViewHolder(private val eventListener: EventListener, val binding: ViewAudioHeaderQueueBinding) : RecyclerView.ViewHolder(binding.root)  {

    /**
     * Callbacks to the owner of this holder. onDownloadToggled receives the offline state as it
     * stands after the toggle.
     */
    interface EventListener {
        fun onClearQueueSelected()
        fun onDownloadToggled(checked: Boolean)
    }

    /**
     * Rebinds every view and replaces both click listeners on each call. For durations of 120,
     * null, -1 and 60 seconds, the total is 180.
     */
    fun onBind(mediaItems: ArrayList<MediaItem>) {
        val theme: BoltTheme = App.getTheme()

        // Only positive durations count towards the total
        var totalLengthSeconds: Long = mediaItems.map { it -> it.duration }.map { it?.takeIf { duration -> duration > 0 } ?: 0L }.sum()

        itemView.setBackgroundColor(theme.audioplayer_tracklist_header_backgroundcolor)
        // The spoken description uses the long time format, while the visible subtitle uses the
        // abbreviated one. For an empty queue, the subtitle part is empty, so the description ends
        // in ", ".
        itemView.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_up_next) + ", " + getQueuedHeaderSubtitle(mediaItems.size, TimeUtils.getReadableLongTime(totalLengthSeconds, TimeUnit.SECONDS))

        binding.separator.setBackgroundColor(theme.audioplayer_headerview_separatorcolor)

        binding.title.setTextColor(theme.audioplayer_tracklist_header_title_textcolor)
        binding.title.typeface = theme.audioplayer_tracklist_header_title_font
        binding.title.text = theme.audioplayer_tracklist_header_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.audioplayer_header_title_up_next))
        theme.audioplayer_tracklist_header_title_fontstyle.apply(binding.title, 12)

        binding.subtitle.setTextColor(theme.audioplayer_tracklist_header_subtitle_textcolor)
        binding.subtitle.typeface = theme.audioplayer_tracklist_header_subtitle_font
        binding.subtitle.text = theme.audioplayer_tracklist_header_title_fontstyle.transform(StringUtils.getLocalisableString(R.string.audioplayer_header_title_up_next))
        binding.subtitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.audioplayer_tracklist_header_subtitle_fontsize)

        binding.clearAllButton.text = StringUtils.getLocalisableString(R.string.audioplayer_clear_all_label)
        binding.clearAllButton.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_clear_all_button)
        binding.clearAllButton.setTextColor(theme.audioplayer_headerview_controls_clearallbutton_textcolor)
        binding.clearAllButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.audioplayer_headerview_controls_clearallbutton_fontsize)
        binding.clearAllButton.typeface = theme.audioplayer_headerview_controls_clearallbutton_font

        binding.downloadIcon.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_downloadbutton)
        // SRC_ATOP paints the theme colour only over the drawable's opaque pixels, so the icon's
        // shape is kept.
        binding.downloadIcon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_header_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
        // When the theme supplies no image, the view keeps the drawable it already has.
        theme.audioplayer_tracklist_header_downloadbutton_image?.let {
            binding.downloadIcon.setImageDrawable(it)
        }

        binding.checkIcon.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_header_downloadbutton_on)
        binding.checkIcon.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_header_downloadbutton_ontintcolor, BlendModeCompat.SRC_ATOP)
        theme.audioplayer_tracklist_header_downloadbutton_onimage?.let {
            binding.checkIcon.setImageDrawable(it)
        }

        // This final subtitle text replaces whatever was set earlier in this method.
        binding.subtitle.text = getQueuedHeaderSubtitle(mediaItems.size, TimeUtils.getReadableAbbreviatedTime(totalLengthSeconds, TimeUnit.SECONDS))
        // INVISIBLE rather than GONE keeps the subtitle's space in the layout when the queue is
        // empty.
        binding.subtitle.visibility = if (binding.subtitle.text.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE

        updateDownloadButton()

        binding.downloadToggle.setOnClickListener {
            val availableOfflineEnabled = AudioPlayerCache.availableOfflineEnabled
            AudioPlayerCache.writeAvailableOffline(!availableOfflineEnabled)
            updateDownloadButton()

            // The check icon was just made visible or hidden from the cache flag, so this reads
            // back the newly written offline state.
            val enabled = binding.checkIcon.visibility == View.VISIBLE
            App.getAnalytics().trackAudioOfflineToggle(enabled)
            if (enabled) {
                // Each item is handed to AudioDownloadManager in queue order.
                for (media in mediaItems) {
                    AudioDownloadManager.download(media)
                }
            } else {
                AudioDownloadManager.stopActiveDownloads()
            }
            eventListener.onDownloadToggled(enabled)
        }

        // For an empty queue, the listener is cleared as well as disabled, so a recycled holder
        // cannot fire a callback meant for an earlier queue.
        if (mediaItems.isNotEmpty()) {
            binding.clearAllButton.isEnabled = true
            binding.clearAllButton.setOnClickListener {
                eventListener.onClearQueueSelected()
            }
        } else {
            binding.clearAllButton.isEnabled = false
            binding.clearAllButton.setOnClickListener(null)
        }
    }

    /**
     * Returns an empty string for zero or negative sizes. Otherwise it fills the localised
     * template with a plural track count and the given duration text, for example a count of 3 and
     * the abbreviated time.
     */
    private fun getQueuedHeaderSubtitle(queueSize: Int, totalDuration: String): String {
        return when {
            queueSize < 1 -> ""
            else -> String.format(StringUtils.getLocalisableString(R.string.audioplayer_header_subtitle_up_next), StringUtils.getLocalisableQuantityString(R.string.audioplayer_number_of_tracks, queueSize), totalDuration)
        }
    }

    /**
     * Exactly one of the two icons is visible. GONE lets the visible icon take the shared space
     * inside the toggle.
     */
    private fun updateDownloadButton() {
        if (AudioPlayerCache.availableOfflineEnabled) {
            binding.downloadIcon.visibility = View.GONE
            binding.checkIcon.visibility = View.VISIBLE
        } else {
            binding.downloadIcon.visibility = View.VISIBLE
            binding.checkIcon.visibility = View.GONE
        }
    }

    /**
     * Gives callers the clickable frame that wraps both download icons.
     */
    fun getDownloadToggle() : FrameLayout {
        return binding.downloadToggle as FrameLayout
    } 

    /**
     * Gives callers the clear-all button, whose listener onBind sets.
     */
    fun getClearButton() : Button {
        return binding.clearAllButton as Button
    }

}
