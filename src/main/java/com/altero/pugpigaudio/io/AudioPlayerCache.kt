/*
 * Owns the SimpleCache and its database provider. initialise must run once, before
 * AudioDownloadManager or AudioPlayerService use them, because media3 allows one SimpleCache per
 * folder at a time.
 */
package com.altero.pugpigaudio.io

import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.altero.pugpigbolt.App

/**
 * Disk cache that holds the downloaded audio, plus the "available offline" setting.
 */
object AudioPlayerCache {

    private const val KEY_AVAILABLE_OFFLINE = "com.altero.pugpigaudio.io.AudioPlayerCache.AVAILABLE_OFFLINE"

    lateinit var databaseProvider: StandaloneDatabaseProvider
        private set

    lateinit var cache: SimpleCache
        private set

    /**
     * Read fresh on every access, so a change is seen by the next item added.
     */
    val availableOfflineEnabled: Boolean
        get() = App.getSharedPreferences().getBoolean(KEY_AVAILABLE_OFFLINE, false)

    fun writeAvailableOffline(enabled: Boolean) {
        App.getSharedPreferences().edit().putBoolean(KEY_AVAILABLE_OFFLINE, enabled).apply()
    }

    /**
     * Downloads must stay until they are removed, so nothing is ever evicted.
     */
    @JvmStatic
    fun initialise() {
        databaseProvider = StandaloneDatabaseProvider(App.getContext())
        // Stored in the internal files folder "audio".
        cache = SimpleCache(App.getInternalFilesDir("audio"), NoOpCacheEvictor(), databaseProvider)
    }
}
