/*
 * Builds one ExoPlayer and a media library session in onCreate and hands the same session to every
 * controller. Playback reads AudioPlayerCache through the shared data source chain.
 * SessionCallback turns added items into downloads when offline mode is on, and AnalyticsListener
 * reports starts and completions. onDestroy releases the player and then the session.
 */
package com.altero.pugpigaudio.service

import android.content.Intent
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.SilenceMediaSource
import androidx.media3.session.MediaLibraryService
import androidx.media3.session.MediaSession
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver
import com.altero.pugpigaudio.domain.AudioDownloadManager
import com.altero.pugpigaudio.io.AudioPlayerCache
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.ui.AudioPlayerActivity
import com.google.common.util.concurrent.ListenableFuture

/**
 * Plays the audio queue for every AudioServiceConnection and for the system media controls.
 * The playlist always ends with a short silence that is not part of the queue: a finished queue
 * rests on it, and new items are inserted before it.
 */
class AudioPlayerService : MediaLibraryService() {

    /**
     * Null before onCreate and after onDestroy.
     */
    private var mediaLibrarySession: MediaLibrarySession? = null

    override fun onCreate() {
        super.onCreate()
        // Reads downloaded audio from the cache and streams the rest without caching it.
        val dataSourceFactory = CacheDataSource.Factory()
            .setCache(AudioPlayerCache.cache)
            .setUpstreamDataSourceFactory(ConfigQueryParamInjectionDataSource.Factory(DefaultDataSource.Factory(this)))
            .setCacheWriteDataSinkFactory(null)
        // Passing true lets the player take and give up audio focus itself.
        // setHandleAudioBecomingNoisy pauses when headphones disconnect, and the network wake mode
        // keeps streaming alive with the screen off.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .setAudioAttributes(AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_SPEECH).build(), true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setSeekBackIncrementMs(SEEK_INCREMENT_MS)
            .setSeekForwardIncrementMs(SEEK_INCREMENT_MS)
            .build()
        // Added to the empty player, which puts it last; TRAILING_SILENCE_US is in microseconds,
        // so 100_000 is a tenth of a second.
        player.addMediaSource(SilenceMediaSource(TRAILING_SILENCE_US))
        player.addListener(AnalyticsListener(player))
        // The session activity is the screen opened from the media notification.
        mediaLibrarySession = MediaLibrarySession.Builder(this, player, SessionCallback())
            .setSessionActivity(AudioPlayerActivity.getPendingIntent())
            .setBitmapLoader(AudioBitmapLoader())
            .build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaLibrarySession? = mediaLibrarySession

    override fun onTaskRemoved(rootIntent: Intent?) {
        // Keeps playing in the background, but nothing is kept alive for a paused player.
        if (mediaLibrarySession?.player?.playWhenReady != true) {
            stopSelf()
        }
    }

    override fun onDestroy() {
        mediaLibrarySession?.run {
            // Releasing the session does not release its player, so both are released.
            player.release()
            release()
        }
        mediaLibrarySession = null
        super.onDestroy()
    }

    private inner class SessionCallback : MediaLibrarySession.Callback {
        override fun onAddMediaItems(
            mediaSession: MediaSession,
            controller: MediaSession.ControllerInfo,
            mediaItems: List<MediaItem>
        ): ListenableFuture<List<MediaItem>> {
            // Items added from a page bring the mini player back, and connections that gave up on
            // an empty queue are told to reconnect.
            if (controller.connectionHints.getBoolean(AudioServiceConnection.ADD_MEDIA_ITEMS_HINT)) {
                App.getAudioPreferences().setShowMiniPlayer(true)
                // setPackage keeps the broadcast inside this app.
                sendBroadcast(AudioActionBroadcastReceiver.buildIntent(AudioActionBroadcastReceiver.Action.MediaItemsAdded).setPackage(packageName))
            }
            // Only items with a local configuration are queued; AudioDownloadManager ignores the
            // rest.
            if (AudioPlayerCache.availableOfflineEnabled) {
                mediaItems.forEach { AudioDownloadManager.download(it) }
            }
            return super.onAddMediaItems(mediaSession, controller, mediaItems)
        }
    }

    private class AnalyticsListener(private val player: Player) : Player.Listener {
        /**
         * The last mediaId reported, so pausing and resuming the same track sends nothing new.
         */
        private var startedMediaId: String? = null

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            val mediaItem = player.currentMediaItem
            // Reported once per track, and never for the trailing silence.
            if (isPlaying && mediaItem != null && mediaItem.mediaId != startedMediaId && player.currentMediaItemIndex < player.mediaItemCount - 1) {
                // For example, with two tracks and the silence, mediaItemCount is 3 and index 2,
                // the silence, is skipped; playing A, then B, then A again reports A twice.
                startedMediaId = mediaItem.mediaId
                App.getAnalytics().trackAudioStartedPlaying(mediaItem, player.currentPosition, player.duration)
            }
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            // Moving to the next track while playing leaves isPlaying unchanged, so no
            // onIsPlayingChanged fires; this recheck reports the new track.
            onIsPlayingChanged(player.isPlaying)
        }

        override fun onPositionDiscontinuity(oldPosition: Player.PositionInfo, newPosition: Player.PositionInfo, reason: Int) {
            // An automatic transition means the old item played to its end, including the last
            // track giving way to the silence; oldPosition still holds that item and its end
            // position.
            if (reason == Player.DISCONTINUITY_REASON_AUTO_TRANSITION) {
                oldPosition.mediaItem?.let { App.getAnalytics().trackAudioTrackComplete(it, oldPosition.positionMs) }
            }
        }
    }

    companion object {
        /**
         * 15_000 ms is 15 seconds per seek step.
         */
        private const val SEEK_INCREMENT_MS = 15_000L
        private const val TRAILING_SILENCE_US = 100_000L
    }
}
