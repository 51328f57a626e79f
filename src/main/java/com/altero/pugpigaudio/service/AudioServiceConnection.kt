/*
 * Keeps a media3 MediaBrowser connected to AudioPlayerService and exposes its queue, position and
 * editing operations to app code. onStart marks the instance active, starts an asynchronous
 * connection and registers a broadcast receiver. When the browser future completes,
 * setMediaBrowser sends the initial state to the Delegate and attaches a Player listener that
 * forwards later changes. onStop releases the browser and unregisters the receiver. The queue
 * views leave out the last timeline window, and the companion helpers open short-lived connections
 * that add items and close once playback starts.
 */
package com.altero.pugpigaudio.service

import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaBrowser
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionResult
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.altero.pugpigaudio.android.AudioActionBroadcastReceiver
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.util.IRunnableWith

/**
 * AudioServiceConnection
 * - Connects to the AudioPlayerService
 */
class AudioServiceConnection(
    val context: Context,
    val delegate: Delegate?,
    val hints: Bundle = bundleOf()
) {
    companion object {
        /**
         * Connection-hint key that both companion helpers set to true on the connections they
         * create.
         */
        const val ADD_MEDIA_ITEMS_HINT =
            "com.altero.pugpigaudio.service.AudioServiceConnection.ADD_MEDIA_ITEMS_HINT"

        /**
         * Slot 0 holds the connection made by addMediaItems, slot 1 the one made by addMediaItem.
         * Each is kept alive until playback starts, then stops itself and clears its slot; a
         * second call before that replaces the slot, and each connection still stops its own.
         */
        val connectionRef = arrayOfNulls<AudioServiceConnection>(2)
        /**
         * The add runs in onAudioServiceConnected, so it waits until the browser is ready. The
         * connection then stays in slot 1 until isPlaying becomes true, and stays open if nothing
         * ever plays.
         */
        fun addMediaItem(context: Context, mediaItem: MediaItem, addToFront: Boolean, shouldPlay: Boolean){
            val connection = AudioServiceConnection(
                context,
                object : SimpleDelegate() {
                // Cleared before onStop runs, so repeated isPlaying callbacks stop the connection
                // only once. setMediaBrowser reports the current state right after the add, so an
                // already playing player closes it at once.
                private var ownConnection: AudioServiceConnection? = null
                override fun onAudioServiceConnected(
                    connection: AudioServiceConnection,
                    mediaBrowser: MediaBrowser
                ) {
                    ownConnection = connection
                    connection.addMediaItem(mediaItem, addToFront, shouldPlay)
                }
                override fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean) {
                    if (isPlaying) {
                        ownConnection?.let { own ->
                            ownConnection = null
                            own.onStop()
                            // Clears the slot only if it still holds this connection, since a
                            // later call may have put a newer one there.
                            if (connectionRef[1] === own) {
                                connectionRef[1] = null
                            }
                        }
                    }
                }
            },
                bundleOf(
                    ADD_MEDIA_ITEMS_HINT to true
                )
            )
            // Stored before onStart so the slot holds the connection for the whole wait for the
            // service.
            connectionRef[1] = connection
            connection.onStart()
        }
        /**
         * Same one-shot pattern for a list, kept in slot 0. The instance addMediaItems always
         * calls play, so this connection normally closes on the first isPlaying true.
         */
        fun addMediaItems(context: Context, mediaItems: List<MediaItem>){
            val connection = AudioServiceConnection(context, object : SimpleDelegate() {
                private var ownConnection: AudioServiceConnection? = null
                override fun onAudioServiceConnected(
                    connection: AudioServiceConnection,
                    mediaBrowser: MediaBrowser
                ) {
                    ownConnection = connection
                    connection.addMediaItems(mediaItems)
                }
                override fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean) {
                    if (isPlaying) {
                        ownConnection?.let { own ->
                            ownConnection = null
                            own.onStop()
                            if (connectionRef[0] === own) {
                                connectionRef[0] = null
                            }
                        }
                    }
                }
            }, bundleOf(
                ADD_MEDIA_ITEMS_HINT to true
            ))
            connectionRef[0] = connection
            connection.onStart()
        }

        /**
         * No-op Delegate, so anonymous delegates override only the callbacks they use.
         */
        open class SimpleDelegate: Delegate{
            override fun onAudioServiceConnected(
                connection: AudioServiceConnection,
                mediaBrowser: MediaBrowser
            ) {}
            override fun onAudioServiceDisconnected() {}
            override fun onCurrentTrackChanged(mediaItem: MediaItem?) {}
            override fun onMediaItemsChanged(mediaItems: List<MediaItem>) {}
            override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {}
            override fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean) {}
        }
    }

    /**
     * Every call comes from setMediaBrowser, disconnectFromService or Listener.
     * onPlaybackStateChanged carries both the state and isPlaying together.
     */
    interface Delegate{
        fun onAudioServiceConnected(connection: AudioServiceConnection, mediaBrowser: MediaBrowser)
        fun onAudioServiceDisconnected()
        fun onCurrentTrackChanged(mediaItem: MediaItem?)
        fun onMediaItemsChanged(mediaItems: List<MediaItem>)
        fun onAvailableCommandsChanged(availableCommands: Player.Commands)
        fun onPlaybackStateChanged(playbackState: Int, isPlaying: Boolean)
    }

    /**
     * Read by connectToService, so no connection is started while stopped.
     */
    private var isActive: Boolean = false
    /**
     * Non-null from connectToService until disconnectFromService; the broadcast receiver
     * reconnects only while this is null.
     */
    private var mediaBrowserFuture: ListenableFuture<MediaBrowser>? = null
    /**
     * Set only when the future completes successfully; while it is null the read-only properties
     * return null, -1 or empty.
     */
    private var mediaBrowser: MediaBrowser? = null
    val currentDuration: Long?
        get() = mediaBrowser?.duration

    val currentPosition: Long?
        get() = mediaBrowser?.currentPosition

    /**
     * For windowCount 3, indices 0 and 1 return their item and index 2, the last window, returns
     * null.
     */
    val currentMediaItem: MediaItem?
        get() = mediaBrowser?.run {
            if (currentMediaItemIndex < currentTimeline.windowCount - 1) {
                mediaBrowser?.currentMediaItem
            } else {
                null
            }
        }

    /**
     * Lists windows 0 through windowCount - 2. windowCount 3 gives two items; windowCount 1 or 0
     * gives an empty list.
     */
    val mediaItems: List<MediaItem>
        get() = mediaBrowser?.let {
            mutableListOf<MediaItem>().apply {
                for (i in 0..<it.currentTimeline.windowCount - 1) {
                    add(it.getMediaItemAt(i))
                }
            }
        } ?: emptyList()

    /**
     * This is the raw browser index, which also counts the last window, so it can equal
     * mediaItems.size.
     */
    val currentMediaItemIndex: Int
        get() = mediaBrowser?.currentMediaItemIndex ?: -1

    /**
     * True when disconnected or with at most one window, matching an empty mediaItems.
     */
    val isEmpty: Boolean
        get() = (mediaBrowser?.currentTimeline?.windowCount ?: 0) <= 1

    /**
     * isActive must be set first, because connectToService returns early while it is false.
     */
    fun onStart() {
        isActive = true
        connectToService()
        ContextCompat.registerReceiver(
            context,
            audioActionBroadcastReceiver,
            audioActionBroadcastReceiver.intentFilter,
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    /**
     * Must follow onStart, because unregisterReceiver throws IllegalArgumentException for a
     * receiver that isn't registered.
     */
    fun onStop() {
        isActive = false
        disconnectFromService()
        context.unregisterReceiver(audioActionBroadcastReceiver)
    }

    /**
     * After disconnectFromService drops the future while the instance is still active, a
     * MediaItemsAdded broadcast rebuilds the connection. With a future present, the broadcast is
     * ignored.
     */
    private val audioActionBroadcastReceiver = AudioActionBroadcastReceiver(IRunnableWith { action ->
        if (mediaBrowserFuture == null && action == AudioActionBroadcastReceiver.Action.MediaItemsAdded) {
            connectToService()
        }
    })

    private fun connectToService() {
        if (!isActive) {
            return
        }
        val sessionToken = SessionToken(context,
            ComponentName(context, AudioPlayerService::class.java)
        )
        val future = MediaBrowser.Builder(context, sessionToken)
            .setConnectionHints(hints)
            .buildAsync()
            .apply {
                mediaBrowserFuture = this
            }
        // Reads the field rather than the local future, so a future released by
        // disconnectFromService before completing finds the field null and sets nothing.
        future.addListener(
            {
                // An existing browser is never replaced, so onAudioServiceConnected fires once per
                // connection.
                if (mediaBrowser == null) {
                    try {
                        mediaBrowserFuture?.takeIf {
                            it.isDone && !it.isCancelled
                        }?.let { browserFuture ->
                            setMediaBrowser(browserFuture.get())
                        }
                    } catch (e: Exception) {
                        // A failed get, such as a refused connection, is logged and leaves
                        // mediaBrowser null.
                        App.getLog().w("AudioServiceConnection: unable to get media browser: %s", e.toString())
                    }
                }
            },
            MoreExecutors.directExecutor(),
        )
    }

    /**
     * Does nothing when no future exists, so onAudioServiceDisconnected fires once per connection.
     * isActive is left true, so a later broadcast can reconnect.
     */
    fun disconnectFromService() {
        mediaBrowserFuture?.let { mediaBrowserFuture ->
            MediaBrowser.releaseFuture(mediaBrowserFuture)
            this.mediaBrowserFuture = null
            mediaBrowser = null
            delegate?.onAudioServiceDisconnected()
        }
    }

    /**
     * Sends onAudioServiceConnected first so the delegate holds the connection before any state
     * arrives. The Listener is attached only when a delegate exists.
     */
    private fun setMediaBrowser(mediaBrowser: MediaBrowser) {
        this.mediaBrowser = mediaBrowser
        delegate?.let { delegate ->
            delegate.onAudioServiceConnected(this@AudioServiceConnection, mediaBrowser)
            delegate.onCurrentTrackChanged(currentMediaItem)
            delegate.onMediaItemsChanged(mediaItems)
            delegate.onAvailableCommandsChanged(mediaBrowser.availableCommands)
            delegate.onPlaybackStateChanged(mediaBrowser.playbackState, mediaBrowser.isPlaying)
            mediaBrowser.addListener(Listener(mediaBrowser))
        }
    }

    /**
     * While disconnected this does nothing and never calls completion. Completion runs on the
     * thread that completes the future and is true only for RESULT_SUCCESS.
     */
    fun sendCustomCommand(
        sessionCommand: SessionCommand,
        args: Bundle,
        completion: ((Boolean) -> Unit)? = null
    ) {
        mediaBrowser?.let { mediaBrowser ->
            val customCommandFuture = mediaBrowser.sendCustomCommand(sessionCommand, args)
            if (completion != null){
                Futures.addCallback(
                    customCommandFuture,
                    object : FutureCallback<SessionResult> {
                        override fun onSuccess(result: SessionResult) {
                            completion(result.resultCode == SessionResult.RESULT_SUCCESS)
                        }

                        override fun onFailure(t: Throwable) {
                            completion(false)
                        }
                    },
                    MoreExecutors.directExecutor()
                )
            }
        }
    }

    /**
     * Indices here count the last window too. The call is skipped while disconnected, and an
     * invalid index is logged instead of thrown.
     */
    fun moveMediaItem(fromIndex: Int, toIndex: Int) {
        try {
            mediaBrowser?.moveMediaItem(fromIndex, toIndex)
        } catch (e: Exception) {
            App.getLog().w("AudioServiceConnection: unable to move media item: %s", e.toString())

        }
    }

    fun removeMediaItem(removeIndex: Int) {
        try {
            mediaBrowser?.removeMediaItem(removeIndex)
        } catch (e: Exception) {
            App.getLog().w("AudioServiceConnection: unable to remove media item: %s", e.toString())

        }
    }

    /**
     * toIndex is exclusive, as in Player.removeMediaItems.
     */
    fun removeMediaItems(fromIndex: Int, toIndex: Int) {
        try {
            mediaBrowser?.removeMediaItems(fromIndex, toIndex)
        } catch (e: Exception) {
            App.getLog().w("AudioServiceConnection: unable to remove media items: %s", e.toString())

        }
    }

    /**
     * Take 4 items, three listed plus the last window, with the current index at 1. addToFront
     * without play inserts at 2 and does not seek. addToFront with play inserts at 1, seeks there
     * and plays. Without addToFront the item goes to 3, ahead of the last window.
     */
    fun addMediaItem(mediaItem: MediaItem, addToFront: Boolean, play: Boolean) {
        try {
            mediaBrowser?.run {
                val currentIndex = currentMediaItemIndex
                val endIndex = mediaItemCount - 1
                val isPlayingLastItem = (currentIndex == endIndex)
                // mediaBrowser here is the outer property, the same browser as the receiver.
                val isAddingToEmptyQueue = (mediaBrowser?.mediaItemCount ?: 0) <= 1
                // addToFront is just that the item is added not at the end but move up the line.
                // If the queue is empty it is just added.
                // If play is true then it will seek to and will play it
                val playIndex = when {
                    addToFront && !isEmpty -> {
                        // Insert at the current position when playing now or on the last item,
                        // otherwise right after the current item
                        currentIndex + if (play || isPlayingLastItem) 0 else 1
                    }
                    else -> {
                        // Inserting at endIndex puts the item before the last window, at the end
                        // of the visible list.
                        endIndex
                    }
                }
                addMediaItem(playIndex, mediaItem)
                // With a count of 1 and the current index at 0, the player is on the last window,
                // so playIndex is 0. With addToFront set, the code then seeks to index 0 and
                // plays.
                val shouldSeek = play || (addToFront && (isAddingToEmptyQueue || isPlayingLastItem))
                // On the last window the new item is cued even when not played, and
                // setPlayWhenReady(false) leaves it paused.
                if (shouldSeek || isPlayingLastItem) {
                    seekTo(playIndex, 0L)
                    setPlayWhenReady(shouldSeek)
                    if (shouldSeek) {
                        play()
                    }
                }
                // Recorded only when the add returns without throwing.
                val analytics = App.getAnalytics()
                analytics.trackAudioAddToQueue(mediaItem)
            }
        } catch (e: Exception) {
            App.getLog().w("AudioServiceConnection: unable to add media item: %s", e.toString())

        }
    }

    /**
     * The items are inserted as one block, then seeked to and played.
     */
    fun addMediaItems(inputMediaItems: List<MediaItem>) {
        if (inputMediaItems.isNotEmpty()) {
            try {
                mediaBrowser?.run {
                    // Is the current item the last one in the queue?
                    val endIndex = mediaItemCount - 1
                    // With a count of 4 and the current index at 1, playIndex is 2. With the
                    // current index at 3, items go to 3, before the last window. With an empty
                    // queue and index 0, endIndex -1 is coerced to 0, so playIndex is 0.
                    val playIndex = if (endIndex.coerceAtLeast(0) != currentMediaItemIndex) {
                        // No it is still playing an item
                        (currentMediaItemIndex + 1).coerceAtMost(mediaItemCount)
                    } else {
                        // Yes, prepare to play next.
                        currentMediaItemIndex
                    }
                    addMediaItems(playIndex, inputMediaItems)
                    seekTo(playIndex, 0L)
                    setPlayWhenReady(true)
                    play()
                    // Each item is tracked separately, and only after play was called without an
                    // exception.
                    inputMediaItems.forEach { mediaItem ->
                        val analytics = App.getAnalytics()
                        analytics.trackAudioAddToQueue(
                            mediaItem
                        )
                    }
                }

            } catch (e: Exception) {
                App.getLog().w("AudioServiceConnection: unable to add media items: %s", e.toString())

            }
        }
    }

    /**
     * setMediaBrowser registers this on the browser it holds, and it turns player events into
     * Delegate calls.
     */
    private inner class Listener(private val mediaBrowser: MediaBrowser): Player.Listener{
        /**
         * Recomputes currentMediaItem instead of passing the event's item, so moving onto the last
         * window reports null.
         */
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            delegate?.onCurrentTrackChanged(currentMediaItem)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            delegate?.onPlaybackStateChanged(playbackState, mediaBrowser.isPlaying)
        }

        /**
         * Sends the recomputed list, which leaves out the last window.
         */
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            super.onTimelineChanged(timeline, reason)
            delegate?.onMediaItemsChanged(mediaItems)
        }

        /**
         * Both state and isPlaying changes reach the same delegate callback, so one transition can
         * give two identical calls; the companion connections close on these calls.
         */
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            delegate?.onPlaybackStateChanged(mediaBrowser.playbackState, mediaBrowser.isPlaying)
        }

        override fun onAvailableCommandsChanged(availableCommands: Player.Commands) {
            delegate?.onAvailableCommandsChanged(availableCommands)
        }
    }
}
