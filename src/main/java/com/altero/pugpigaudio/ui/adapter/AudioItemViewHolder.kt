/*
 * Binds a MediaItem into one row of an audio track list, showing title, artwork, duration and
 * subtitle, and building a spoken accessibility description. onBind stores the item, fills the
 * shared fields, then branches on the row's view type. Type 0 is a history row, which has no
 * download or drag controls. Type 1 is a queue row, which tints its icons, wires the download and
 * cancel buttons, and asks AudioDownloadManager for the download state. That state arrives through
 * a callback, so the stored mediaItem is checked again to drop results for a row that has since
 * been rebound.
 */
package com.altero.pugpigaudio.ui.adapter

import android.graphics.Bitmap
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.Drawable
import android.util.LruCache
import android.view.View
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.offline.Download
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.artworkUri
import com.altero.pugpigaudio.domain.duration
import com.altero.pugpigaudio.domain.subtitle
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioItemBinding
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

class AudioItemViewHolder(
    private val binding: ViewAudioItemBinding,
    private val onClickMediaItem: (MediaItem) -> Unit
) : RecyclerView.ViewHolder(binding.root), View.OnClickListener
{
    // Null until the first onBind. The click handlers and the async download-state callback read
    // it when they run, so they always see the item currently bound.
    private var mediaItem: MediaItem? = null

    // Resolved from the theme once per holder, on first use.
    private val fallbackImage: Drawable by lazy {
        App.getTheme().audioplayer_tracklist_cell_default_image
    }

    init
    {
        itemView.setOnClickListener(this)

        // The cast requires the downloading view's drawable to be an AnimationDrawable. The
        // animation is started once here and keeps running for the holder's lifetime, and later
        // binds only toggle the view's visibility.
        val downloadingDrawable = binding.downloading.drawable as AnimationDrawable
        downloadingDrawable.setCallback(binding.downloading)
        downloadingDrawable.setVisible(true, true)
        downloadingDrawable.start()
    }

    override fun onClick(view: View)
    {
        // Clicks before the first bind do nothing.
        mediaItem?.let { mediaItem ->
            onClickMediaItem(mediaItem)
        }
    }

    fun onBind(mediaItem: MediaItem, bitmapCache: LruCache<String, Bitmap>)
    {
        this.mediaItem = mediaItem

        onBindViewHolder(bitmapCache)

        // Any view type other than 0 or 1 gets only the shared fields from onBindViewHolder.
        when (itemViewType) {
            0 -> onBindHistory()
            1 -> onBindQueue()
        }
    }

    private fun onBindViewHolder(bitmapLruCache: LruCache<String, Bitmap>)
    {
        binding.setTheme(App.getTheme())
        binding.title.text = mediaItem?.title
        // A non-empty artwork string goes to AudioBitmapUtils together with the shared cache and
        // the fallback. An empty one sets the fallback image directly.
        mediaItem?.artworkUri.toString()
            .takeIf { it.isNotEmpty() }
            ?.let { uri ->
                AudioBitmapUtils.applyBitmapToImageView(
                    uri = uri,
                    imageView = binding.image,
                    fallbackDrawable = fallbackImage,
                    lruCache = bitmapLruCache,
                    onCompletion = null)
            }
            ?: binding.image.setImageDrawable(fallbackImage)

        mediaItem?.duration?.let {
            // The duration is treated as seconds. A null duration hides the view, so a recycled
            // row never shows a stale value.
            binding.duration.text = TimeUtils.getReadableAbbreviatedTime(it, TimeUnit.SECONDS)
            binding.duration.visibility = View.VISIBLE
        }
            ?: run { binding.duration.visibility = View.GONE }

        mediaItem?.subtitle
            ?.takeIf { it.isNotEmpty() }
            ?.let { text ->
                binding.subtitle.text = text
                binding.subtitle.visibility = View.VISIBLE
        }
            ?: run { binding.subtitle.visibility = View.GONE }

        // Depends on both visibilities set just above in this call. The separator appears only
        // when both duration and subtitle are shown.
        binding.separator.visibility = if (binding.duration.visibility == View.VISIBLE && binding.subtitle.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    private fun onBindQueue()
    {
        val theme = App.getTheme()

        itemView.contentDescription = contentDescription(R.string.audioplayer_description_tracklist_cell_up_next)
        binding.download.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_download_icon)
        binding.downloading.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_downloading_icon)

        // SRC_ATOP paints the theme colour only over the icon's opaque pixels, which keeps its
        // shape.
        binding.download.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
        binding.downloading.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
        binding.handle.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_dragbutton_tintcolor, BlendModeCompat.SRC_ATOP)

        // Both listeners are replaced on every bind and read mediaItem only when clicked.
        binding.download.setOnClickListener { AudioDownloadManager.download(mediaItem) }
        binding.downloading.setOnClickListener { mediaItem?.let { AudioDownloadManager.remove(it) } }

        mediaItem?.let { mediaItem ->
            val currentMediaId = mediaItem.mediaId

            AudioDownloadManager.stateForMediaItem(mediaItem, IRunnableWith<Int> { downloadState ->
                // ignore results that arrive after this holder was bound to another item
                if (currentMediaId != this@AudioItemViewHolder.mediaItem?.mediaId ?: true)
                {
                    // The elvis is evaluated before !=. If the holder now has no item, the id is
                    // compared with true, never matches, and the result is dropped as well.
                    return@IRunnableWith
                }

                when
                {
                    downloadState < 0 -> {
                        // currently not downloaded and not downloading
                        showDownloadIcon()
                    }
                    downloadState == Download.STATE_DOWNLOADING || downloadState == Download.STATE_QUEUED -> {
                        // currently downloading
                        showDownloadingIcon()
                    }
                    downloadState == Download.STATE_COMPLETED -> {
                        // currently downloaded
                        hideDownloadIcons()
                    }
                    else -> {
                        // Any other state, such as STATE_FAILED or STATE_STOPPED, shows the
                        // download button again.
                        showDownloadIcon()
                    }
                }
            })
        }
    }

    private fun onBindHistory()
    {
        // History rows hide the download frame and the drag handle, along with the space reserved
        // for it.
        hideDownloadIcons()

        binding.handleSpace.visibility = View.GONE
        binding.handle.visibility = View.GONE

        itemView.contentDescription = contentDescription(R.string.audioplayer_description_tracklist_cell_history)
    }

    fun showDownloadingIcon()
    {
        // Each of these three methods sets the frame and both icons together, so at most one icon
        // is ever visible.
        binding.downloadFrame.visibility = View.VISIBLE
        binding.download.visibility = View.GONE
        binding.downloading.visibility = View.VISIBLE
    }

    fun showDownloadIcon()
    {
        binding.downloadFrame.visibility = View.VISIBLE
        binding.download.visibility = View.VISIBLE
        binding.downloading.visibility = View.GONE
    }

    fun hideDownloadIcons()
    {
        binding.downloadFrame.visibility = View.GONE
        binding.download.visibility = View.GONE
        binding.downloading.visibility = View.GONE
    }

    private fun contentDescription(actionStringId: Int): String
    {
        // title, duration, subtitle and action combined into a single accessibility description
        val duration = mediaItem?.duration
        val displayTitle = mediaItem?.title
        val durationText = duration?.let { ", " + TimeUtils.getReadableLongTime(it, TimeUnit.SECONDS) } ?: ""
        val subtitle = mediaItem?.subtitle?.takeIf { it.isNotEmpty() }?.let { ", " + mediaItem?.subtitle } ?: ""
        // For example, with title "Episode", a duration and subtitle "Part 1", this gives
        // "Episode, <long duration>, Part 1, <action>". If duration or subtitle is missing, that
        // part is left out together with its comma.
        return "${displayTitle}${durationText}${subtitle}, ${StringUtils.getLocalisableString(actionStringId)}"
    }
}
