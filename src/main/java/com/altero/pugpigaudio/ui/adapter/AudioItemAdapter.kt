/*
 * Splits the player's item list around currentIndex. Items before it become history rows and items
 * after it become queue rows, while the current item itself is replaced by the header row.
 * setMediaItems rebuilds everything, while moveQueueItem reorders only the local queue.
 */
package com.altero.pugpigaudio.ui.adapter

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.util.LruCache
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.media3.common.MediaItem
import androidx.recyclerview.widget.RecyclerView
import com.altero.pugpigbolt.databinding.ViewAudioHeaderQueueBinding
import com.altero.pugpigbolt.databinding.ViewAudioItemBinding

/**
 * The played tracks, then the "Up next" header, then the queue. The header stands where the
 * current track is in the player's list, so each row's position is its index in the player.
 */
class AudioItemAdapter(private val eventListener: EventListener) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface EventListener : QueueHeaderViewHolder.EventListener {
        fun onItemClicked(mediaItem: MediaItem)
    }

    /**
     * LruCache counts entries by default, so all rows share at most 20 artwork bitmaps.
     */
    private val bitmapCache = LruCache<String, Bitmap>(20)
    private var history: List<MediaItem> = emptyList()
    private var queue = ArrayList<MediaItem>()

    @SuppressLint("NotifyDataSetChanged")
    fun setMediaItems(mediaItems: List<MediaItem>, currentIndex: Int) {
        // Example: 5 items and currentIndex 2 give history items 0 and 1 and queue items 3 and 4.
        // An index of -1 gives no history and queues every item, and any index past the end queues
        // nothing.
        val current = currentIndex.coerceIn(-1, mediaItems.size)
        history = mediaItems.take(current.coerceAtLeast(0))
        queue = ArrayList(mediaItems.drop(current + 1))
        notifyDataSetChanged()
    }

    // Moves a queue row while it is dragged; the player is told when the drag ends.
    fun moveQueueItem(fromPosition: Int, toPosition: Int) {
        // Adapter positions map to queue indices by subtracting the history rows and the header;
        // with 2 history rows, position 4 is queue index 1.
        queue.add(toPosition - history.size - 1, queue.removeAt(fromPosition - history.size - 1))
        notifyItemMoved(fromPosition, toPosition)
    }

    /**
     * The header row is counted even when both lists are empty.
     */
    override fun getItemCount(): Int = history.size + 1 + queue.size

    override fun getItemViewType(position: Int): Int = when {
        position < history.size -> VIEW_TYPE_HISTORY
        position == history.size -> VIEW_TYPE_HEADER
        else -> VIEW_TYPE_QUEUE
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_HEADER) {
            QueueHeaderViewHolder(eventListener, ViewAudioHeaderQueueBinding.inflate(inflater, parent, false))
        } else {
            AudioItemViewHolder(ViewAudioItemBinding.inflate(inflater, parent, false)) { eventListener.onItemClicked(it) }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header holder receives the live queue list; item rows take their item from history
        // or, past the header, from the queue.
        when (holder) {
            is QueueHeaderViewHolder -> holder.onBind(queue)
            is AudioItemViewHolder -> holder.onBind(
                if (position < history.size) history[position] else queue[position - history.size - 1],
                bitmapCache
            )
        }
    }

    companion object {
        // 0 and 1 are the types AudioItemViewHolder binds as history and queue rows.
        const val VIEW_TYPE_HISTORY = 0
        const val VIEW_TYPE_QUEUE = 1
        const val VIEW_TYPE_HEADER = 2
    }
}
