/*
 * Shows the current track, its transport controls and the track list, and drives playback through
 * a MediaController that AudioServiceConnection hands over once its service connects. Service
 * callbacks for the current track, media items, available commands and playback state update the
 * views, while button clicks go back to the player through control(). Progress is polled every 500
 * ms between onStart and onStop. Download state comes from AudioDownloadManager's listener plus an
 * asynchronous query per item. serviceConnection must exist from onCreate and binding from
 * onCreateView, before any callback or poll touches them.
 */
package com.altero.pugpigaudio.ui.fragment

import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.domain.artworkUri
import com.altero.pugpigaudio.domain.shareMediaItem
import com.altero.pugpigaudio.domain.subtitle
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.domain.userDefinedUrl
import com.altero.pugpigaudio.service.AudioServiceConnection
import com.altero.pugpigaudio.ui.adapter.AudioItemAdapter
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentAudioPlayerBinding
import com.altero.pugpigbolt.ui.views.setBackgroundColour
import com.altero.pugpigbolt.ui.views.setTint
import com.altero.pugpigbolt.ui.views.setTitle
import com.altero.pugpigbolt.ui.views.setUpWithNavController
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.StringUtils
import com.google.android.material.slider.RangeSlider
import java.text.DecimalFormat
import java.util.concurrent.TimeUnit

/**
 * The full audio player: the current track with its controls, then the played tracks and the
 * queue, which can be reordered by dragging and shortened by swiping.
 */
class AudioPlayerFragment : Fragment(), AudioServiceConnection.Delegate, AudioItemAdapter.EventListener {

    /**
     * Set in onCreateView; updateProgress and the service callbacks all read it, so none of them
     * may run before the view exists.
     */
    private lateinit var binding: FragmentAudioPlayerBinding
    private lateinit var serviceConnection: AudioServiceConnection
    private lateinit var adapter: AudioItemAdapter
    /**
     * Null until onAudioServiceConnected and again after onAudioServiceDisconnected; every use
     * checks for null, so clicks do nothing and polls show zeros while it is unset.
     */
    private var mediaController: MediaController? = null
    /**
     * True while a finger is on the slider, so the 500 ms poll does not pull the thumb back under
     * the user's touch.
     */
    private var isTrackingSlider = false
    /**
     * Bound to the main looper so each poll updates the views on the UI thread.
     */
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Runs updateProgress and then reposts itself 500 ms later; onStart starts the loop by calling
     * run directly and onStop ends it with removeCallbacks, so it lives only while the fragment is
     * started.
     */
    private val progressChecker: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            progressHandler.postDelayed(this, 500)
        }
    }

    /**
     * Any change to or removal of any download redraws the whole list and the current track's
     * download controls; it is registered only between onStart and onStop.
     */
    private val downloadListener = object : DownloadManager.Listener {
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, finalException: Exception?) {
            onDownloadsChanged()
        }

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            onDownloadsChanged()
        }
    }

    // Only queue rows move or swipe; a drag is sent to the player once, when it ends.
    private val itemTouchHelper = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.START or ItemTouchHelper.END
    ) {
        // Adapter positions of the drag's first source row and its latest target; NO_POSITION in
        // both means no drag is in progress.
        private var dragFrom = RecyclerView.NO_POSITION
        private var dragTo = RecyclerView.NO_POSITION

        // super.getMovementFlags supplies the UP/DOWN and START/END flags given to the
        // constructor; returning 0 leaves a row fixed in place.
        override fun getMovementFlags(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder): Int =
            if (viewHolder.itemViewType == AudioItemAdapter.VIEW_TYPE_QUEUE) super.getMovementFlags(recyclerView, viewHolder) else 0

        override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
            // Refusing a non-queue target keeps a dragged row from being dropped among the headers
            // or played tracks.
            if (target.itemViewType != AudioItemAdapter.VIEW_TYPE_QUEUE) {
                return false
            }
            // Only the first onMove of a gesture records the start, because later calls report the
            // row's intermediate positions; dragging from 4 past 5 to 6 keeps dragFrom at 4 and
            // ends with dragTo at 6.
            if (dragFrom == RecyclerView.NO_POSITION) {
                dragFrom = viewHolder.bindingAdapterPosition
            }
            dragTo = target.bindingAdapterPosition
            // Each step moves the row only in the adapter, so the list follows the finger without
            // rebuilding the player's queue on every step.
            adapter.moveQueueItem(viewHolder.bindingAdapterPosition, dragTo)
            return true
        }

        override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
            // A swipe is sent straight to the service as a removal at the row's adapter position;
            // the adapter itself is not changed here.
            serviceConnection.removeMediaItem(viewHolder.bindingAdapterPosition)
        }

        override fun clearView(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder) {
            super.clearView(recyclerView, viewHolder)
            // With dragFrom 4 and dragTo 6 the player gets moveMediaItem(4, 6); a row dragged back
            // to 4, or a swipe, which leaves both at NO_POSITION, sends nothing.
            if (dragFrom != dragTo) {
                serviceConnection.moveMediaItem(dragFrom, dragTo)
            }
            // Resetting both lets the next gesture record a fresh dragFrom in onMove.
            dragFrom = RecyclerView.NO_POSITION
            dragTo = RecyclerView.NO_POSITION
        }
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Created once per fragment instance, so it outlives recreated views; it is only started
        // and stopped in onStart and onStop.
        serviceConnection = AudioServiceConnection(requireContext(), this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_audio_player, container, false)
        val theme = App.getTheme()
        // The theme is set on the root binding and on the included controls and now-playing
        // bindings separately, since each of them has its own theme variable.
        binding.theme = theme
        binding.controls.theme = theme
        binding.playingNow.theme = theme

        binding.toolbar.setTitle(StringUtils.getLocalisableString(R.string.screen_title_audio_player), theme.audioplayer_toolbar_titleFont)
        binding.toolbar.setBackgroundColour(theme.audioplayer_toolbar_backgroundColour)
        // The legacy AudioPlayerActivity has a toolbar of its own and no navigation.
        (parentFragment as? NavHostFragment)?.let { binding.toolbar.setUpWithNavController(it.navController) }
            ?: run { binding.toolbar.visibility = View.GONE }
        binding.toolbar.setTint(theme.audioplayer_toolbar_tintColour)

        // The adapter gets this fragment as its listener, which is how row clicks, the clear-queue
        // action and download toggles reach onItemClicked, onClearQueueSelected and
        // onDownloadToggled.
        adapter = AudioItemAdapter(this)
        binding.mediaItemList.layoutManager = LinearLayoutManager(requireContext())
        binding.mediaItemList.adapter = adapter
        // Attaching the helper turns on the drag and swipe rules defined in itemTouchHelper for
        // this list.
        itemTouchHelper.attachToRecyclerView(binding.mediaItemList)

        with(binding.playingNow) {
            heading.text = StringUtils.getLocalisableString(R.string.audioplayer_header_title_now_playing)
            playingNothingMessage.text = StringUtils.getLocalisableString(R.string.audioplayer_playing_nothing_message)
            url.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_parent)
            url.setOnClickListener {
                // Uses the item that is current when the click happens, not the one shown when the
                // view was built; with no item or no URL the click does nothing.
                serviceConnection.currentMediaItem?.userDefinedUrl?.let { App.handleDeepLink(context, Uri.parse(it)) }
            }
        }

        with(binding.controls) {
            // The theme's images are optional; without them the button keeps its own.
            theme.audioplayer_control_playbutton_image?.let { playPause.setPlayIcon(it, theme.audioplayer_control_playbutton_tintcolor) }
            // The tint for the pause image is also applied only together with a theme image;
            // setIcon below differs and applies tint and description even when its image is null.
            theme.audioplayer_control_pausebutton_image?.let { playPause.setPauseIcon(it, theme.audioplayer_control_pausebutton_tintcolor) }
            setIcon(skipBehind, theme.audioplayer_control_skipbehindbutton_image, theme.audioplayer_control_skipbehindbutton_tintcolor, R.string.audioplayer_description_control_skip_behind)
            setIcon(skipAhead, theme.audioplayer_control_skipaheadbutton_image, theme.audioplayer_control_skipaheadbutton_tintcolor, R.string.audioplayer_description_control_skip_ahead)
            setIcon(previousTrack, theme.audioplayer_control_previoustrack_image, theme.audioplayer_control_previoustrack_tintcolor, R.string.audioplayer_description_control_previous_track)
            setIcon(nextTrack, theme.audioplayer_control_nexttrackbutton_image, theme.audioplayer_control_nexttrackbutton_tintcolor, R.string.audioplayer_description_control_next_track)
            setIcon(share, theme.audioplayer_control_sharebutton_image, theme.audioplayer_control_sharebutton_tintcolor, R.string.audioplayer_description_control_share)
            setIcon(download, theme.audioplayer_control_downloadbutton_image, theme.audioplayer_control_downloadbutton_tintcolor, R.string.audioplayer_description_control_download)
            setIcon(downloadedIndicator, theme.audioplayer_control_check_image, theme.audioplayer_control_check_tintcolor, R.string.audioplayer_description_tracklist_header_downloadbutton_on)
            playbackRate.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_control_playback_rate)

            val analytics = App.getAnalytics()
            playPause.playOnClickListener = control { controller, item ->
                controller.play()
                analytics.trackAudioPlay(item, controller.currentPosition, controller.duration)
            }
            // One listener serves both the pause button and the buffering indicator, so tapping
            // the buffering spinner pauses playback.
            val pause = control { controller, item ->
                controller.pause()
                analytics.trackAudioPause(item, controller.currentPosition, controller.duration)
            }
            playPause.pauseOnClickListener = pause
            buffering.setOnClickListener(pause)
            // The skip and track events are tracked before the seek, so analytics receive the
            // position the user left from.
            skipBehind.setOnClickListener(control { controller, item ->
                analytics.trackAudioSeekBack15(item, controller.currentPosition)
                controller.seekBack()
            })
            skipAhead.setOnClickListener(control { controller, item ->
                analytics.trackAudioSeekForward15(item, controller.currentPosition)
                controller.seekForward()
            })
            previousTrack.setOnClickListener(control { controller, item ->
                analytics.trackAudioSkipBack(item, controller.currentPosition, controller.duration)
                controller.seekToPreviousMediaItem()
            })
            nextTrack.setOnClickListener(control { controller, item ->
                analytics.trackAudioSkipForward(item, controller.currentPosition, controller.duration)
                controller.seekToNextMediaItem()
            })
            playbackRate.setOnClickListener(control { controller, item ->
                val speeds = PLAYBACK_SPEEDS
                // Steps through PLAYBACK_SPEEDS in a cycle: at 1.25x indexOf gives 1, so the next
                // speed is 1.5x; at 0.75x (index 4), (4 + 1) % 5 wraps to 1x; a speed not in the
                // list, such as 1.1x, gives index -1 and so also 1x. The match needs exact Float
                // equality.
                val speed = speeds[(speeds.indexOf(controller.playbackParameters.speed) + 1) % speeds.size]
                controller.setPlaybackSpeed(speed)
                // The label is set from the chosen value right away rather than waiting for the
                // player to report it.
                showPlaybackSpeed(speed)
                analytics.trackAudioSpeedChanged(speed, item)
            })
            share.setOnClickListener(control { _, item -> item.shareMediaItem(requireContext()) })
            download.setOnClickListener(control { _, item -> AudioDownloadManager.download(item) })
            // The thumb is read only on release, so a drag seeks once; values[0] is the single
            // thumb that updateProgress sets.
            slider.addOnSliderTouchListener(object : RangeSlider.OnSliderTouchListener {
                override fun onStartTrackingTouch(slider: RangeSlider) {
                    isTrackingSlider = true
                }

                override fun onStopTrackingTouch(slider: RangeSlider) {
                    isTrackingSlider = false
                    mediaController?.seekTo(slider.values[0].toLong())
                }
            })
        }

        // Starts in the empty state with every control disabled, until the service connection
        // reports a track and its commands.
        showCurrentItem(null)
        onAvailableCommandsChanged(Player.Commands.EMPTY)
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        serviceConnection.onStart()
        AudioDownloadManager.downloadManager.addListener(downloadListener)
        // Calling run directly draws the progress at once and schedules the next poll 500 ms
        // later.
        progressChecker.run()
    }

    override fun onResume() {
        super.onResume()
        // Tracked on every resume, so returning from another screen counts as another appearance.
        App.getAnalytics().trackAudioPlayerAppear(requireActivity())
    }

    override fun onStop() {
        super.onStop()
        // Teardown runs in the reverse order of onStart, so no poll runs after the connection has
        // been stopped.
        progressHandler.removeCallbacks(progressChecker)
        AudioDownloadManager.downloadManager.removeListener(downloadListener)
        serviceConnection.onStop()
    }

    override fun onAudioServiceConnected(connection: AudioServiceConnection, mediaBrowser: MediaBrowser) {
        // MediaBrowser is a MediaController, so the browser itself serves as the controller; the
        // speed label is refreshed because the player may already be running at a speed other than
        // 1x.
        mediaController = mediaBrowser
        showPlaybackSpeed(mediaBrowser.playbackParameters.speed)
    }

    override fun onAudioServiceDisconnected() {
        mediaController = null
    }

    override fun onCurrentTrackChanged(mediaItem: MediaItem?) {
        // The list is rebuilt too, since adapter.setMediaItems takes the current index alongside
        // the items.
        showCurrentItem(mediaItem)
        onMediaItemsChanged(serviceConnection.mediaItems)
    }

    override fun onMediaItemsChanged(mediaItems: List<MediaItem>) {
        adapter.setMediaItems(mediaItems, serviceConnection.currentMediaItemIndex)
    }

    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
        with(binding.controls) {
            // Each control is enabled only while the player offers its matching command, so the
            // Commands.EMPTY passed from onCreateView disables all of them.
            playPause.isEnabled = availableCommands.contains(Player.COMMAND_PLAY_PAUSE)
            skipBehind.isEnabled = availableCommands.contains(Player.COMMAND_SEEK_BACK)
            skipAhead.isEnabled = availableCommands.contains(Player.COMMAND_SEEK_FORWARD)
            previousTrack.isEnabled = availableCommands.contains(Player.COMMAND_SEEK_TO_PREVIOUS_MEDIA_ITEM)
            nextTrack.isEnabled = availableCommands.contains(Player.COMMAND_SEEK_TO_NEXT_MEDIA_ITEM)
            playbackRate.isEnabled = availableCommands.contains(Player.COMMAND_SET_SPEED_AND_PITCH)
            slider.isEnabled = availableCommands.contains(Player.COMMAND_SEEK_IN_CURRENT_MEDIA_ITEM)
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean) {
        // While buffering, the buffering indicator takes the place of the play/pause button;
        // isPlaying is still passed on so the button is right when it reappears.
        val isBuffering = playbackState == Player.STATE_BUFFERING
        binding.controls.buffering.visibility = if (isBuffering) View.VISIBLE else View.GONE
        binding.controls.playPause.visibility = if (isBuffering) View.GONE else View.VISIBLE
        binding.controls.playPause.isPlaying = isPlaying
    }

    override fun onItemClicked(mediaItem: MediaItem) {
        // indexOf compares by MediaItem.equals; an item no longer in the list gives -1 and the
        // click is ignored. Otherwise playback jumps to the start of that item and plays.
        val index = serviceConnection.mediaItems.indexOf(mediaItem)
        if (index >= 0) {
            mediaController?.run {
                seekTo(index, 0L)
                play()
            }
        }
    }

    // Clears the tracks up next; the current track keeps playing.
    override fun onClearQueueSelected() {
        // With the current item at index 2 of 5 items, this asks for removeMediaItems(3, 5), the
        // span after the current item up to the list size.
        serviceConnection.removeMediaItems(serviceConnection.currentMediaItemIndex + 1, serviceConnection.mediaItems.size)
        App.getAnalytics().trackAudioClear()
    }

    override fun onDownloadToggled(checked: Boolean) {
        onDownloadsChanged()
    }

    @SuppressLint("NotifyDataSetChanged")
    private fun onDownloadsChanged() {
        // Any download may belong to any row, so the whole list is rebound and the current track's
        // download controls are queried again.
        adapter.notifyDataSetChanged()
        showDownloadState(serviceConnection.currentMediaItem)
    }

    // Clicks do nothing until the service is connected and a track is current.
    private fun control(action: (MediaController, MediaItem) -> Unit) = View.OnClickListener {
        // The controller is read when the click happens, so a listener built before the service
        // connects starts working once it does.
        val controller = mediaController ?: return@OnClickListener
        serviceConnection.currentMediaItem?.let { action(controller, it) }
    }

    /**
     * Unlike the play and pause icons, tint and content description are set even when the theme
     * has no image, so the button's own image still gets the theme tint.
     */
    private fun setIcon(view: ImageView, drawable: Drawable?, tintColour: Int, descriptionId: Int) {
        drawable?.let { view.setImageDrawable(it) }
        view.imageTintList = ColorStateList.valueOf(tintColour)
        view.contentDescription = StringUtils.getLocalisableString(descriptionId)
    }

    private fun showPlaybackSpeed(speed: Float) {
        // DecimalFormat("0.##") drops trailing zeros: 1f shows as 1x, 1.25f as 1.25x and 1.5f as
        // 1.5x.
        binding.controls.playbackRate.text = DecimalFormat("0.##").format(speed) + "x"
    }

    private fun showCurrentItem(mediaItem: MediaItem?) {
        // hasItem holds a visibility value, not a Boolean; the title container, image frame and
        // download area share it.
        val hasItem = if (mediaItem != null) View.VISIBLE else View.GONE
        with(binding.playingNow) {
            playingNothingMessage.visibility = if (mediaItem == null) View.VISIBLE else View.GONE
            titleContainer.visibility = hasItem
            imageFrame.visibility = hasItem
            title.text = mediaItem?.title
            subtitle.text = mediaItem?.subtitle
            // Empty subtitles and URLs hide their rows as well as null ones.
            subtitleContainer.visibility = if (mediaItem?.subtitle.isNullOrEmpty()) View.GONE else View.VISIBLE
            urlContainer.visibility = if (mediaItem?.userDefinedUrl.isNullOrEmpty()) View.GONE else View.VISIBLE
            val defaultImage = App.getTheme().audioplayer_headerview_nowplaying_default_image
            // A null or empty artwork URI shows the theme's default image at once; otherwise
            // AudioBitmapUtils loads the artwork, with the default image passed along.
            mediaItem?.artworkUri?.toString()?.takeIf { it.isNotEmpty() }
                ?.let { AudioBitmapUtils.applyBitmapToImageView(it, image, defaultImage, null, null, null) }
                ?: image.setImageDrawable(defaultImage)
        }
        // Share shows only for an http or https URL, so it is also hidden when there is no item.
        binding.controls.share.visibility = if (AudioUriUtils.isShareable(mediaItem?.userDefinedUrl)) View.VISIBLE else View.GONE
        binding.controls.downloadContainer.visibility = hasItem
        showDownloadState(mediaItem)
        // Progress is redrawn at once rather than waiting up to 500 ms for the next poll.
        updateProgress()
    }

    private fun showDownloadState(mediaItem: MediaItem?) {
        // With no item the indicators keep their last state; downloadContainer has already been
        // hidden by showCurrentItem.
        mediaItem ?: return
        AudioDownloadManager.stateForMediaItem(mediaItem, IRunnableWith { state ->
            // A late answer for a track that is no longer current is dropped.
            if (mediaItem.mediaId != serviceConnection.currentMediaItem?.mediaId) {
                return@IRunnableWith
            }
            // A queued download counts as in progress; any other state, such as failed or removed,
            // shows the download button again.
            val isDownloading = state == Download.STATE_DOWNLOADING || state == Download.STATE_QUEUED
            val isDownloaded = state == Download.STATE_COMPLETED
            with(binding.controls) {
                downloadingIndicator.visibility = if (isDownloading) View.VISIBLE else View.GONE
                downloadedIndicator.visibility = if (isDownloaded) View.VISIBLE else View.GONE
                download.visibility = if (isDownloading || isDownloaded) View.GONE else View.VISIBLE
            }
        })
    }

    private fun updateProgress() {
        val controller = mediaController
        // Without a controller both times fall back to 0, so the labels show 00:00 and the slider
        // is left as it was.
        val position = controller?.currentPosition ?: 0L
        val duration = controller?.duration ?: 0L
        with(binding.controls) {
            // formatElapsedTime takes whole seconds: 65,400 ms becomes 65 s and shows as 01:05.
            timeElapsed.text = DateUtils.formatElapsedTime(position / 1000)
            timeElapsed.contentDescription = TimeUtils.getReadableLongTime(position, TimeUnit.MILLISECONDS)
            // A negative (unset) duration leaves the length label blank, and its content
            // description is empty too, since readableTime returns an empty string for it.
            trackLength.text = if (TimeUtils.isUnset(duration)) "" else DateUtils.formatElapsedTime(duration / 1000)
            trackLength.contentDescription = TimeUtils.getReadableLongTime(duration, TimeUnit.MILLISECONDS)
            // valueTo is set before values so the new position is never outside the slider's
            // range; coerceIn holds a position past the end, such as 185,000 ms against 180,000
            // ms, at 180,000.
            if (duration > 0 && !isTrackingSlider) {
                slider.valueTo = duration.toFloat()
                slider.values = listOf(position.coerceIn(0L, duration).toFloat())
            }
        }
    }

    companion object {
        /**
         * The order sets the cycle of the playback rate button: 1x, 1.25x, 1.5x, 2x, then 0.75x
         * and back to 1x.
         */
        private val PLAYBACK_SPEEDS = listOf(1f, 1.25f, 1.5f, 2f, 0.75f)
    }
}
