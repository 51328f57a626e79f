/*
 * Keeps string key/value pairs in an in-memory JSON object that is loaded from a file on a
 * background executor and written back after changes. Each entry is stored as an object holding
 * the value and a last-access time in milliseconds. Every public call first blocks until the
 * initial load opens the condition variable, then works under the lock and schedules a single
 * delayed write. set and removeWhere also broadcast each changed key locally on the main thread.
 */
package com.altero.pugpigbolt.util

import android.os.Bundle
import android.os.ConditionVariable
import android.os.Handler
import android.os.Looper

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.android.AppBroadcastReceiver

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import kotlin.io.readBytes
import kotlin.text.Charsets

import org.json.JSONObject

class PersistentKVStore(val path: File) {
    /**
     * Replaced by the parsed file contents when loading finishes.
     */
    private var jsonStore: JSONObject = JSONObject()
    /**
     * Write-backs are queued; only one write is scheduled at a time, so a burst of changes
     * is written to disk once.
     */
    private val isWriteScheduled = AtomicBoolean(false)

    /**
     * Opened once the initial load completes, so no call reads or changes the empty placeholder
     * store before the file contents are in place.
     */
    private val isStoreReady = ConditionVariable()
    private val lock = ReentrantLock()

    companion object {
        const val KeyKey = "Key"
        const val KeyValue = "Value"
    }

    fun get(key: String): String? {
        isStoreReady.block()
        return lock.withLock {
            val entry = jsonStore.optJSONObject(key) ?: return null
            // Reading refreshes the access time, so even a lookup schedules a write to disk.
            entry.put("lastAccessedEpoch", System.currentTimeMillis())
            jsonStore.put(key, entry)
            schedulePersist()
            return entry.getString("value")
        }
    }

    fun set(key: String, value: String?) {
        isStoreReady.block()
        lock.withLock {
            if (value == null) {
                jsonStore.remove(key)
            } else {
                val entry = JSONObject()
                entry.put("value", value)
                entry.put("lastAccessedEpoch", System.currentTimeMillis())
                jsonStore.put(key, entry)
            }
            schedulePersist()
        }
        // Posted after the lock is released; a null value tells receivers the key was removed.
        App.runOnMainThread {
            val data = Bundle()
            data.putString(KeyKey, key)
            data.putString(KeyValue, value)
            AppBroadcastReceiver.sendBroadcast(
                LocalBroadcastManager.getInstance(App.getContext()),
                AppBroadcastReceiver.Action.KeyStoreWritten, data
            )
        }
    }

    fun removeWhere(shouldBeRemoved: (String) -> Boolean) {
        isStoreReady.block()
        val keysRemoved = lock.withLock {
            // Matching keys are collected into a set first, so the key iterator is not walked
            // while entries are being removed.
            val keys = jsonStore.keys().asSequence().filter(shouldBeRemoved).toSet()
            for (key in keys) {
                jsonStore.remove(key)
            }
            schedulePersist()
            return@withLock keys
        }
        App.runOnMainThread {
            for (key in keysRemoved) {
                val data = Bundle()
                data.putString(KeyKey, key)
                data.putString(KeyValue, null)
                AppBroadcastReceiver.sendBroadcast(
                    LocalBroadcastManager.getInstance(App.getContext()),
                    AppBroadcastReceiver.Action.KeyStoreWritten, data
                )
            }
        }
    }
    private fun schedulePersist() {
        // For example, ten changes within three seconds: the first wins the compare-and-set and
        // posts the write, the other nine see true and post nothing.
        if (isWriteScheduled.compareAndSet(false, true)) {
            Handler(Looper.getMainLooper()).postDelayed({
                // Cleared before the write is handed off, so a change made while the snapshot is
                // taken schedules another write.
                isWriteScheduled.set(false)
                App.INSTANCE.backgroundExecutor.execute {
                    // The snapshot is taken under the lock, while the disk write happens outside
                    // it so callers are not held up by file I/O.
                    val bytesToWrite = lock.withLock {
                        jsonStore.toString().encodeToByteArray()
                    }
                    writeAtomically(path, bytesToWrite)
                }
            }, 3_000)
        }
    }

    init {
        // Attempt to load the keystore from disk
        App.INSTANCE.backgroundExecutor.execute {
            // A missing file starts the store empty.
            val storeContent = try {
                FileInputStream(path).readBytes().toString(Charsets.UTF_8)
            } catch (e: FileNotFoundException) {
                "{}"
            }
            jsonStore = JSONUtils.parse(storeContent)
            isStoreReady.open()
        }
    }
}
