/*
 * Maps a fixed set of in-app audio actions to broadcast intent action strings and back.
 * buildIntent adds the shared prefix to an Action name, and intentFilter registers the prefixed
 * name of every Action. onReceive strips the prefix, resolves the enum and passes it to the
 * callback.
 */
package com.altero.pugpigaudio.android

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.altero.pugpigbolt.util.IRunnableWith

class AudioActionBroadcastReceiver(val onAction: IRunnableWith<Action>) : BroadcastReceiver() {

    val intentFilter: IntentFilter
        get() {
            val filter = IntentFilter()
            for (action in Action.values()) {
                filter.addAction(ACTION_PREFIX + action.name)
            }
            return filter
        }

    override fun onReceive(context: Context, intent: Intent) {
        // A null action is ignored, and an action without the prefix keeps its full string. In
        // that case valueOf throws and runCatching drops the intent without calling onAction.
        intent.action?.removePrefix(ACTION_PREFIX)?.let { name->
            runCatching {
                Action.valueOf(name)
            }.onSuccess { action ->
                onAction.run(action)
            }
        }
    }

    enum class Action {
        AudioNotificationPosted,
        MediaItemsAdded
    }

    companion object {

        private const val ACTION_PREFIX = "com.altero.pugpigaudio.android."

        fun buildIntent(action: Action): Intent {
            return Intent(ACTION_PREFIX + action.name)
        }

    }
}
