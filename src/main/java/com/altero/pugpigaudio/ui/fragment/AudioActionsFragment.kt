/*
 * Shows a bottom-sheet menu of actions for one audio item, built from a JSON payload passed in the
 * navigation arguments. onCreateView merges saved state over the arguments and parses the payload
 * into a media item. It then fills the header with the item's title, artwork, subtitle and
 * duration, and wires buttons that hand the item to AudioServiceConnection, follow its link, share
 * it or open the player. onViewCreated tints the sheet's container with the theme colour, and
 * onStart opens the sheet fully expanded. Each action closes the sheet by popping the back stack.
 */
package com.altero.pugpigaudio.ui.fragment

import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.util.Size
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.databinding.DataBindingUtil
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.altero.pugpigaudio.domain.artworkUri
import com.altero.pugpigaudio.domain.duration
import com.altero.pugpigaudio.domain.initMediaItem
import com.altero.pugpigaudio.domain.shareMediaItem
import com.altero.pugpigaudio.domain.subtitle
import com.altero.pugpigaudio.domain.title
import com.altero.pugpigaudio.domain.userDefinedUrl
import com.altero.pugpigaudio.service.AudioServiceConnection
import com.altero.pugpigaudio.util.AudioBitmapUtils
import com.altero.pugpigaudio.util.AudioUriUtils
import com.altero.pugpigaudio.util.TimeUtils
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.FragmentAudioActionsBinding
import com.altero.pugpigbolt.util.JSONUtils
import com.altero.pugpigbolt.util.StringUtils
import java.util.concurrent.TimeUnit

class AudioActionsFragment : BottomSheetDialogFragment() {

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val binding = DataBindingUtil.inflate<FragmentAudioActionsBinding>(
                inflater, R.layout.fragment_audio_actions, container, false)

        val intent = arguments ?: Bundle()
        // Saved-state keys overwrite argument keys of the same name, so a recreated sheet reads
        // the saved payload.
        savedInstanceState?.let { intent.putAll(savedInstanceState) }
        val args = AudioActionsFragmentArgs.fromBundle(intent)
        val payload = JSONUtils.parse(args.payload);
        // The payload must parse to a non-null value, or the !! throws before any view is filled.
        val mediaItem = initMediaItem(payload!!)

        binding.theme = App.getTheme()
        binding.playNow.text = StringUtils.getLocalisableString(R.string.audioplayer_play_article_now)
        binding.playNext.text = StringUtils.getLocalisableString(R.string.audioplayer_play_article_next)
        binding.addToQueue.text = StringUtils.getLocalisableString(R.string.audioplayer_add_article_to_queue)
        binding.goToParent.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_parent)

        binding.goToQueue.text = StringUtils.getLocalisableString(R.string.audioplayer_go_to_queue)
        binding.share.text = StringUtils.getLocalisableString(R.string.audioplayer_share_url)

        // Header

        binding.headerContainer.visibility = View.VISIBLE
        binding.headerTitle.text = mediaItem.title
        // Non-empty artwork loads as a 48x48 bitmap, with the theme icon also passed in. An empty
        // or null artwork URI shows the theme icon directly.
        mediaItem.artworkUri?.toString()?.let { artworkUri ->
            if (artworkUri.isNotEmpty()) {
                AudioBitmapUtils.applyBitmapToImageView(artworkUri, binding.headerIcon, App.getTheme().audioplayer_actions_header_icon,
                    Size(48,48), null, null)
            } else {
                binding.headerIcon.setImageDrawable(App.getTheme().audioplayer_actions_header_icon)
            }
        } ?: run {
            binding.headerIcon.setImageDrawable(App.getTheme().audioplayer_actions_header_icon)
        }

        // An empty subtitle hides its view instead of leaving a blank row.
        if (mediaItem.subtitle.isEmpty()) {
            binding.headerSubtitle.visibility = View.GONE
        } else {
            binding.headerSubtitle.text = mediaItem.subtitle
        }
        // Duration is read as seconds. The short form is shown, and the long form below becomes
        // the text a screen reader announces.
        binding.headerDuration.text = TimeUtils.getReadableAbbreviatedTime(
            mediaItem.duration,
            TimeUnit.SECONDS
        )

        binding.headerDuration.contentDescription = TimeUtils.getReadableLongTime(
            mediaItem.duration,
            TimeUnit.SECONDS
        )

        // Tools

        mediaItem.userDefinedUrl?.takeIf { it.isNotEmpty() }?.let {
            // Go-to-parent appears only for a non-empty userDefinedUrl. Share also needs
            // AudioUriUtils.isShareable to accept it. Otherwise both keep their layout visibility.
            binding.goToParent.visibility = View.VISIBLE
            binding.goToParent.setOnClickListener {
                val userDefinedUrl = mediaItem.userDefinedUrl;
                App.handleDeepLink(context, Uri.parse(userDefinedUrl!!))
                findNavController().popBackStack()
            }

            if (AudioUriUtils.isShareable(mediaItem.userDefinedUrl)) {
                binding.share.visibility = View.VISIBLE
                binding.share.setOnClickListener {
                    context?.let { mediaItem.shareMediaItem(it) }
                    findNavController().popBackStack()
                }
            }
        }

        // The context is taken once while the fragment is attached, and the click handlers below
        // reuse it.
        val ctx = requireContext()

        binding.playNow.setOnClickListener {
            // The two flags are the only difference between play now (true, true), play next
            // (true, false) and add to queue (false, false).
            AudioServiceConnection.addMediaItem(ctx, mediaItem, true, true)
            findNavController().popBackStack()
        }

        binding.playNext.setOnClickListener {
            AudioServiceConnection.addMediaItem(ctx, mediaItem, true, false)
            // The controller is captured before the sheet is popped, so the toast's callback can
            // still open the player afterwards.
            val ctr = findNavController()
            App.INSTANCE.toastManager.showToast("audio_playnext") {
                ctr.navigate(NavGraphDirections.actionGlobalAudioPlayer())
            }
            findNavController().popBackStack()
        }

        binding.addToQueue.setOnClickListener {
            AudioServiceConnection.addMediaItem(ctx, mediaItem, false, false)
            val ctr = findNavController()
            // Unlike play next, this toast passes an extra true flag to showToast.
            App.INSTANCE.toastManager.showToast("audio_queued", true) {
                ctr.navigate(NavGraphDirections.actionGlobalAudioPlayer())
            }
            findNavController().popBackStack()
        }

        binding.goToQueue.setOnClickListener {
            // The sheet is popped before navigating, so the player replaces it on the back stack
            // rather than opening above it.
            findNavController().popBackStack()
            findNavController().navigate(NavGraphDirections.actionGlobalAudioPlayer())
            App.getAnalytics().trackAudioGoToQueue(mediaItem)
        }

        return binding.root;
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires the view's parent to be a FrameLayout. The tint goes on that hosting
        // container, not on the inflated view.
        val parent = view.parent as FrameLayout
        parent.backgroundTintList = ColorStateList.valueOf(App.getTheme().audioplayer_actions_backgroundcolor)
    }

    override fun onStart() {
        super.onStart();
        (view as ViewGroup?)?.let {
            val parent = it.parent as View
            val behaviour = BottomSheetBehavior.from(parent)
            behaviour.setState(BottomSheetBehavior.STATE_EXPANDED)
        }
    }
}
