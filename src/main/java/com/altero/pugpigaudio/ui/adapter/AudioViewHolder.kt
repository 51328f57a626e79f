/*
 * Fills one track list row from an AudioItem, with behaviour chosen by view type. Title, image,
 * duration and subtitle are always bound first. History rows then hide the download controls and
 * drag handle. Queue rows tint their icons, send download and remove taps to AudioDownloadManager,
 * and ask it asynchronously which download icon to show. A tap on the row passes the current item
 * to the adapter's event listener.
 */
package com.altero.pugpigaudio.ui.adapter

import android.graphics.drawable.AnimationDrawable
import android.util.LruCache
import android.graphics.Bitmap
import android.view.View
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.BlendModeColorFilterCompat
import androidx.core.graphics.BlendModeCompat
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.AudioItem
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ViewAudioItemBinding
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

class AudioViewHolder(private val binding: ViewAudioItemBinding, private val eventListener: AudioItemAdapter.EventListener) : RecyclerView.ViewHolder(binding.root), View.OnClickListener {

    /**
     * Null until the first onBind. The click handlers and the download-state callback read it at
     * the time they run.
     */
    private var audioItem: AudioItem? = null

    init {
        itemView.setOnClickListener(this)
        // The cast throws unless the downloading image holds an AnimationDrawable. The animation
        // starts once per holder and keeps running across rebinds, whether or not the icon is
        // visible.
        val animationDrawable = binding.downloading.drawable as AnimationDrawable
        animationDrawable.callback = binding.downloading
        animationDrawable.setVisible(true, true)
        animationDrawable.start()
    }

    private fun onBindHistory() {
        hideDownloadIcons()
        binding.handleSpace.visibility = View.GONE
        binding.handle.visibility = View.GONE
        itemView.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_history)

    }

    private fun onBindQueue() {
        val theme = App.getTheme()
        itemView.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_up_next)
        binding.download.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_download_icon)
        binding.downloading.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_tracklist_cell_downloading_icon)
        binding.download.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
        binding.downloading.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_downloadbutton_tintcolor, BlendModeCompat.SRC_ATOP)
        binding.handle.colorFilter = BlendModeColorFilterCompat.createBlendModeColorFilterCompat(theme.audioplayer_tracklist_cell_dragbutton_tintcolor, BlendModeCompat.SRC_ATOP)
        // These listeners read audioItem when tapped, so they act on the most recently bound item.
        binding.download.setOnClickListener {
            AudioDownloadManager.download(audioItem)
        }
        binding.downloading.setOnClickListener {
            audioItem?.let {
                AudioDownloadManager.remove(it)
            }
        }
        audioItem?.let { audioItem ->
            val itemId = this.audioItem?.id
            AudioDownloadManager.stateForAudioItem(audioItem) { downloadState ->
                // Ignore the result if the holder has been rebound to another item meanwhile
                if (this.audioItem?.id == itemId) {
                    // Traced: state 0 or 2 shows the downloading icon, 3 hides both icons, and -1,
                    // 1 or any other value shows the download button.
                    when {
                        downloadState < 0 -> showDownloadIcon()
                        downloadState == 0 || downloadState == 2 -> showDownloadingIcon()
                        downloadState == 3 -> hideDownloadIcons()
                        else -> showDownloadIcon()
                    }
                }
            }
        }
    }

    private fun onBindViewHolder(bitmapCache: LruCache<String, Bitmap>) {
        binding.theme = App.getTheme()

        // Comes from the metadata title, so it may be an empty string rather than null.
        binding.title.text = audioItem?.title

        // A missing or empty image uri becomes an empty string, so it takes the default image
        // branch instead of going to applyBitmapToImageView.
        audioItem?.imageUri?.toString().orEmpty().let { uri ->
            if (uri.isNotEmpty()) {
                binding.image.also {
                    // The uri string is passed with the shared cache, so rows with the same image
                    // uri can reuse the same bitmap.
                    AudioBitmapUtils.applyBitmapToImageView(uri, it, bitmapCache = bitmapCache)
                }
            } else {
                binding.image.apply {
                    // The theme's default image is used when set; otherwise the bundled
                    // audio_waves drawable is used.
                    setImageDrawable(App.getTheme().audioplayer_tracklist_cell_default_image ?: ResourcesCompat.getDrawable(binding.image.context.resources, R.drawable.audio_waves, binding.image.context.theme))
                }
            }
        }

        // duration is a non-null Long, so this branch runs for every bound item, including
        // NO_DURATION. The GONE branch runs only when audioItem is null. Values are formatted as
        // seconds.
        audioItem?.duration?.let {
            binding.duration.text = TimeUtils.getReadableAbbreviatedTime(it, TimeUnit.SECONDS)
            binding.duration.contentDescription = TimeUtils.getReadableLongTime(it, TimeUnit.SECONDS)
            binding.duration.visibility = View.VISIBLE
        } ?: run {
            binding.duration.visibility = View.GONE
        }
        // A null item or an empty subtitle both hide the subtitle.
        audioItem?.subtitle.let {
            if (it.isNullOrEmpty()) {
                binding.subtitle.visibility = View.GONE
            } else {
                binding.subtitle.text = it
                binding.subtitle.visibility = View.VISIBLE
            }
        }
        // This depends on the duration and subtitle visibility set just above, so it must stay
        // after them. The separator shows only when both are visible.
        binding.separator.visibility = if (binding.duration.visibility == View.VISIBLE && binding.subtitle.visibility == View.VISIBLE) View.VISIBLE else View.GONE
    }

    fun hideDownloadIcons() {
        binding.downloadFrame.visibility = View.GONE
        binding.download.visibility = View.GONE
        binding.downloading.visibility = View.GONE
    }

    /**
     * The item is stored before any binding so that every helper reads the new item. View types
     * other than 0 and 1 get only the common fields.
     */
    fun onBind(audioItem: AudioItem, bitmapCache: LruCache<String, Bitmap>) {
        this.audioItem = audioItem
        onBindViewHolder(bitmapCache)
        // View type 0 is the history list, 1 the up-next queue
        when (itemViewType) {
            0 -> {
                onBindHistory()
            }
            1 -> {
                onBindQueue()
            }
        }
    }

    /**
     * A tap is ignored when no item has been bound.
     */
    override fun onClick(view: View) {
        audioItem?.let {
            eventListener.onItemClicked(it)
        }
    }

    /**
     * The download and downloading icons share downloadFrame, and exactly one of them is visible
     * while the frame is shown.
     */
    fun showDownloadIcon() {
        binding.downloadFrame.visibility = View.VISIBLE
        binding.download.visibility = View.VISIBLE
        binding.downloading.visibility = View.GONE
    }

    fun showDownloadingIcon() {
        binding.downloadFrame.visibility = View.VISIBLE
        binding.download.visibility = View.GONE
        binding.downloading.visibility = View.VISIBLE
    }
}
