/*
 * Shows a compact audio player bar whose content is driven by the AudioServiceConnection.Delegate
 * callbacks this fragment implements. The connection is created in onCreate and opened and closed
 * in onStart and onStop. On connect the fragment either disconnects at once or wires its buttons
 * to the MediaController. Track changes fill in the title and artwork and show the bar, which
 * starts a 100 ms progress poll on the main looper. Playback states swap the play/pause and
 * buffering views, with buffering held back for a short window after a skip-back. A tap opens the
 * full player, while horizontal drags that start on a button are passed to the MotionLayout root
 * so the swipe that reveals dismiss still works.
 */
package com.altero.pugpigaudio.ui.fragment

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.databinding.DataBindingUtil
import androidx.fragment.app.Fragment
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.session.MediaBrowser
import androidx.media3.session.MediaController
import androidx.navigation.fragment.findNavController
import com.altero.pugpigaudio.domain.artworkUri
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.service.AudioServiceConnection
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentMiniAudioPlayerBinding
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.StringUtils
import java.lang.ref.WeakReference
import kotlin.math.abs

class MiniAudioPlayerFragment : Fragment(), AudioServiceConnection.Delegate  {

    /**
     * Default artwork from the theme. When it is null there is no fallback image, so the image
     * view is set to GONE if loading fails or the item has no artwork.
     */
    private val miniplayerDefaultImage by lazy {
        App.getTheme().miniplayer_default_image
    }

    private lateinit var serviceConnection: AudioServiceConnection
    private var onDismiss: Runnable = Runnable {}
    /**
     * Held weakly and compared by identity in onCurrentTrackChanged to skip redrawing the same
     * item. The reference does not keep the item from being collected.
     */
    private var currentItem: WeakReference<MediaItem>? = null
    /**
     * Kept apart from progressHandler so that removeCallbacksAndMessages(null) in setIsSeeking
     * drops only pending seek resets and never the progress poll.
     */
    private val setSeekHandler = Handler(Looper.getMainLooper())
    private val progressHandler = Handler(Looper.getMainLooper())
    /**
     * Guards against posting progressChecker twice, which would double the polling rate.
     */
    private var progressCheckerRunning = false
    private var canShowBuffer = true
    private var pendingInterfaceUpdate: Runnable? = null
    private lateinit var binding: FragmentMiniAudioPlayerBinding
    /**
     * Reposts itself every 100 ms until onAudioServiceDisconnected removes it.
     */
    private val progressChecker: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            progressHandler.postDelayed(this, 100)
        }
    }

    /**
     * A single tap anywhere on the root navigates to the full audio player through the global
     * navigation action.
     */
    private val gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onSingleTapUp(e: MotionEvent): Boolean {
            findNavController().navigate(NavGraphDirections.actionGlobalAudioPlayer())
            return true
        }
    })

    /**
     * Used only on the button views, to decide whether the current gesture is mainly horizontal.
     */
    private val horizontalScrollGestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        override fun onScroll(
            downEvent: MotionEvent?,
            currentEvent: MotionEvent,
            distanceX: Float,
            distanceY: Float,
        ): Boolean {
            return handleScroll(downEvent, currentEvent)
        }

        override fun onFling(
            downEvent: MotionEvent?,
            currentEvent: MotionEvent,
            velocityX: Float,
            velocityY: Float,
        ): Boolean {
            return handleScroll(downEvent, currentEvent)
        }

        private fun handleScroll(
            downEvent: MotionEvent?,
            currentEvent: MotionEvent,
        ): Boolean {
            // The decision is made only while the flag is false. Once a gesture counts as
            // horizontal it stays so until ACTION_UP. For example, dx 30 and dy 10 is horizontal,
            // and equal distances count as horizontal. With dy 40 and dx 5 the check runs again on
            // the next scroll event.
            if (downEvent != null && !isScrollingHorizontallyOnButton) {
                val dx = abs(currentEvent.x - downEvent.x)
                val dy = abs(currentEvent.y - downEvent.y)
                isScrollingHorizontallyOnButton = dy <= dx
            }
            return true
        }
    })

    private var isScrollingHorizontallyOnButton = false

    /**
     * Always returns false, so the button still receives the event and can register clicks. Once
     * the gesture is judged horizontal, the same events also go to the root MotionLayout so the
     * swipe drives the transition. The root sees only the events that arrive after that decision.
     */
    private fun onButtonTouchEvent(event: MotionEvent): Boolean {
        horizontalScrollGestureDetector.onTouchEvent(event)
        if (isScrollingHorizontallyOnButton) {
            binding.root.onTouchEvent(event)
        }
        // Resetting on ACTION_UP makes each new gesture start undecided.
        if (isScrollingHorizontallyOnButton && event.action == MotionEvent.ACTION_UP) {
            isScrollingHorizontallyOnButton = false
        }
        return false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Needs a Context and this fragment as its delegate, so it is built here rather than at
        // property initialisation.
        serviceConnection = AudioServiceConnection(requireContext(), this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_mini_audio_player, container, false)
        binding.theme = App.getTheme()

        binding.root.setOnTouchListener { _, event -> gestureDetector.onTouchEvent(event) }

        binding.skipBehind.setOnTouchListener { _, event ->
            onButtonTouchEvent(event)
        }

        binding.playPause.setOnTouchListener { _, event ->
            onButtonTouchEvent(event)
        }

        binding.buffering.setOnTouchListener { _, event ->
            onButtonTouchEvent(event) }

        // Before a controller connects, onDismiss is an empty Runnable and nothing stops. Turning
        // the preference off makes later connections disconnect straight away in
        // onAudioServiceConnected.
        binding.dismiss.setOnClickListener {
            onDismiss.run()
            binding.playPause.callOnClick()
            App.getAudioPreferences().setShowMiniPlayer(false)
            // Reset the transition progress
            binding.root.progress = 0F
            App.getAnalytics().trackAudioDismiss("mini_player_swipe")
        }

        binding.skipBehind.contentDescription =
            StringUtils.getLocalisableString(R.string.audioplayer_description_control_skip_behind)

        binding.dismissPadding.setBackgroundColor(App.getTheme().miniplayer_dismiss_background_colour)
        binding.dismiss.contentDescription = StringUtils.getLocalisableString(R.string.audioplayer_description_floater_action_dismiss)
        // Dismiss starts hidden from accessibility and not clickable. Only onTransitionCompleted
        // reaching R.id.end enables it.
        binding.dismiss.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        binding.dismiss.setImageDrawable(
            BoltTheme.getTintedDrawable(
                App.getTheme().miniplayer_dismiss_icon,
                App.getTheme().miniplayer_dismiss_icon_tint_colour
            )
        )
        binding.dismiss.setBackgroundColor(App.getTheme().miniplayer_dismiss_background_colour)
        binding.dismiss.setClickable(false)
        binding.dismiss.setFocusable(false)

        // Disable playback controls until we know we can use them.
        binding.skipBehind.isEnabled = false
        binding.playPause.setPlayIcon(App.getTheme().miniplayer_play_icon, App.getTheme().miniplayer_iconColor)
        binding.playPause.setPauseIcon(App.getTheme().miniplayer_pause_icon, App.getTheme().miniplayer_iconColor)

        binding.playPause.isEnabled = false

        binding.root.setTransitionListener(object : MotionLayout.TransitionListener{
            override fun onTransitionStarted(motionLayout: MotionLayout?, startId: Int, endId: Int) {
            }

            override fun onTransitionChange(
                motionLayout: MotionLayout?,
                startId: Int,
                endId: Int,
                progress: Float
            ) {
            }

            override fun onTransitionCompleted(motionLayout: MotionLayout?, currentId: Int) {
                // Only the end state exposes the dismiss control. Returning to the start state
                // disables it again.
                val dismissVisible = currentId == R.id.end
                binding.dismiss.isClickable = dismissVisible
                binding.dismiss.isFocusable = dismissVisible
                binding.dismiss.importantForAccessibility = if (dismissVisible) {
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                } else {
                    View.IMPORTANT_FOR_ACCESSIBILITY_NO
                }
            }

            override fun onTransitionTrigger(
                motionLayout: MotionLayout?,
                triggerId: Int,
                positive: Boolean,
                progress: Float
            ) {
            }
        })


        // Pads the bar by the left and right system or cutout insets. It then widens pocket and
        // dismissPadding in the end constraint set by the right inset. For example, a 48 px
        // dismiss with a 24 px inset gives 72 px. The insets are returned unchanged so child views
        // still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout() or WindowInsetsCompat.Type.systemBars())
            binding.miniPlayer.setPadding(insets.left, 0, insets.right, 0)

            val dismissState = binding.root.getConstraintSet(R.id.end)
            dismissState.constrainWidth(binding.pocket.id, binding.dismiss.width + insets.right)
            dismissState.constrainWidth(binding.dismissPadding.id, binding.dismiss.width + insets.right)
            binding.root.updateState(R.id.end, dismissState)
            windowInsets
        }
        return binding.root
    }

    override fun onStart() {
        super.onStart()
        serviceConnection.onStart()
    }

    override fun onStop() {
        super.onStop()
        serviceConnection.onStop()
    }

    override fun onMediaItemsChanged(mediaItems: List<MediaItem>) {
    }

    /**
     * Clearing the weak reference makes get() return null, so the next onCurrentTrackChanged
     * redraws even if it passes the same item.
     */
    override fun onAudioServiceDisconnected() {
        if (progressCheckerRunning) {
            progressHandler.removeCallbacks(progressChecker)
            progressCheckerRunning = false
        }
        currentItem?.clear()
    }

    private fun disconnectFromService(animate: Boolean) {
        // Hides the bar first, and then disconnects.
        hide(animate)
        serviceConnection.disconnectFromService()
    }

    override fun onAudioServiceConnected(
        connection: AudioServiceConnection,
        mediaBrowser: MediaBrowser
    ) {
        // The bar stays away if the user dismissed it or the service reports nothing to play.
        // MediaBrowser is a subclass of MediaController, so the cast always holds.
        if (!App.getAudioPreferences().showMiniPlayer() || serviceConnection.isEmpty) {
            disconnectFromService(false)
        } else {
            onMediaControllerConnected(
                mediaBrowser as MediaController
            )
        }
    }

    override fun onCurrentTrackChanged(mediaItem: MediaItem?) {
        // A null item means nothing is current, so the bar is hidden without animation.
        if (mediaItem == null) {
            currentItem = null
            hide(false)
            return
        }
        // Identity rather than equality: an equal but distinct MediaItem instance is drawn again.
        if (currentItem?.get() === mediaItem) {
            // Same item as the one already displayed. Nothing changes.
            return
        }
        currentItem = WeakReference(mediaItem)
        // Being selected is what lets a TextView ellipsized as a marquee scroll.
        binding.title.isSelected = true
        binding.title.text = mediaItem.title
        // A non-empty artwork URI is loaded at a square size of the root's minHeight. The callback
        // shows the image if loading succeeded or a default exists. With no URI, the default
        // drawable is applied directly.
        mediaItem.artworkUri?.toString()?.takeIf { it.isNotEmpty() }
            ?.let { uri ->
                AudioBitmapUtils.applyBitmapToImageView(
                    uri,
                    binding.image,
                    miniplayerDefaultImage,
                    Size(
                        binding.root.minHeight,
                        binding.root.minHeight
                    ),
                    null,
                    IRunnableWith { loaded: Boolean ->
                        binding.image.visibility =
                            if (loaded || miniplayerDefaultImage != null) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                    }
                )
            } ?:  run {
                binding.image.setImageDrawable(miniplayerDefaultImage)
                binding.image.visibility =
                    if (miniplayerDefaultImage != null) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }
            }
        // Called for every new item, so a hidden bar reappears when a track starts.
        show()
    }

    /**
     * Each button is enabled only while the player offers the matching command.
     */
    override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
        binding.skipBehind.isEnabled = availableCommands.contains(Player.COMMAND_SEEK_BACK)
        binding.playPause.isEnabled = availableCommands.contains(Player.COMMAND_PLAY_PAUSE)
    }

    override fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean) {
        // Drops any deferred buffering display from an older state. For example, a seek-back that
        // reports buffering within the hold window stores it. If READY then arrives, this line
        // clears it and the pause button shows directly.
        pendingInterfaceUpdate = null
        val showBuffer = {
            if (canShowBuffer) {
                showBuffering()
            } else {
                pendingInterfaceUpdate = Runnable {
                    showBuffering()
                }
            }
        }

        when(playbackState) {
            Player.STATE_BUFFERING -> {
                showBuffer()
            }
            Player.STATE_ENDED -> {
                showPlayButton()
            }
            Player.STATE_IDLE -> showPlayButton()
            Player.STATE_READY -> {
                if (isPlaying) {
                    showPauseButton()
                } else {
                    showPlayButton()
                }
            }
        }
    }

    private fun onMediaControllerConnected(
        mediaController: MediaController
    ) {
        // setIsSeeking(true) holds back the buffering view. setIsSeeking(false) schedules its
        // release 500 ms later, and repeated taps cancel any earlier scheduled release.
        binding.skipBehind.setOnClickListener {
            setIsSeeking(true)
            mediaController.seekBack()
            updateProgress()
            setIsSeeking(false)
        }
        binding.buffering.setOnClickListener {
            mediaController.pause()
        }
        binding.playPause.pauseOnClickListener = View.OnClickListener {
            mediaController.pause()
        }
        binding.playPause.playOnClickListener = View.OnClickListener {
            mediaController.play()
        }
        // Replaces the empty dismiss action. Stopping playback and disconnecting with animation
        // now slides the bar away.
        onDismiss = Runnable {
            mediaController.stop()
            disconnectFromService(true)
        }
    }

    private fun show() {
        // On the first show ever, the bar plays the dismiss reveal once. The stored flag keeps it
        // from repeating on later shows.
        if (!App.getAudioPreferences().hasShownMiniPlayer()) {
            App.getAudioPreferences().setHasShownMiniPlayer(true)
            onFirstShow()
        }

        // Resets the translationY left behind by collapse before making the root visible again.
        if (!isVisible) {
            binding.root.translationY = 0F
            binding.root.visibility = View.VISIBLE
        }
        if (!progressCheckerRunning) {
            progressChecker.run()
            progressCheckerRunning = true
        }
    }

    private fun onFirstShow() {
        // Runs the transition to the end and then back to the start. The fired flag makes the
        // completion act only once.
        binding.root.transitionToEnd(object : Runnable {
            var fired = false
            override fun run() {
                if (!fired) {
                    fired = true
                    binding.root.transitionToStart()
                }
            }
        })
    }

    private fun hide(animate: Boolean) {
        // Acts only when the fragment is visible. The animated path sets the root to GONE only
        // after the slide ends.
        if (isVisible) {
            if (animate) {
                collapse(Runnable { binding.root.visibility = View.GONE })
            } else {
                binding.root.visibility = View.GONE
            }
        }
    }

    private fun collapse(completion: Runnable) {
        // Slides the root down by its own height over 200 ms, then runs the completion.
        val slide = ObjectAnimator.ofFloat(binding.root, "translationY", binding.root.height.toFloat())
        slide.duration = 200
        val animatorSet = AnimatorSet()
        animatorSet.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                completion.run()
            }
        })
        animatorSet.play(slide)
        animatorSet.start()
    }

    /**
     * While seeking, any queued release is cancelled and buffering is deferred. Ending a seek runs
     * the deferred update, if any, after 500 ms and then allows buffering again.
     */
    private fun setIsSeeking(isSeeking: Boolean) {
        if (isSeeking) {
            setSeekHandler.removeCallbacksAndMessages(null)
            canShowBuffer = false
        } else {
            setSeekHandler.postDelayed({
                pendingInterfaceUpdate?.let { it.run() }
                pendingInterfaceUpdate = null
                canShowBuffer = true
            }, 500)
        }
    }

    private fun updateProgress() {
        // Progress is a percentage of the duration. For example, position 30000 of 120000 gives
        // 25. A null or non-positive duration, or a null position, leaves the bar unchanged.
        serviceConnection.currentDuration?.let { duration ->
            if (duration > 0) {
                serviceConnection.currentPosition?.let { position ->
                    val progress = (100 * position / duration).toInt()
                    binding.progress.setProgress(progress, true)
                }
            }
        }
    }

    /**
     * Switches the control to its pause icon and hides the buffering view.
     */
    private fun showPauseButton() {
        binding.playPause.isPlaying = true
        binding.playPause.visibility = View.VISIBLE
        binding.buffering.visibility = View.GONE
    }

    /**
     * Switches the control to its play icon and hides the buffering view.
     */
    private fun showPlayButton() {
        binding.playPause.isPlaying = false
        binding.playPause.visibility = View.VISIBLE
        binding.buffering.visibility = View.GONE
    }

    /**
     * Replaces the play/pause control with the buffering view. Taps on it pause playback once a
     * controller is connected.
     */
    private fun showBuffering() {
        binding.playPause.visibility = View.GONE
        binding.buffering.visibility = View.VISIBLE
    }
}
