/*
 * Reads and writes two booleans in a private SharedPreferences file named after the class: whether
 * the mini player should show, true by default, and whether it has been shown, false by default.
 * Writes use apply, so they reach memory at once and disk in the background.
 */
package com.altero.pugpigaudio.util

import android.content.Context

/**
 * Audio UI flags, kept in their own preferences file.
 */
class AudioPreferences(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // The mini player shows until the user dismisses it; adding audio shows it again.
    fun showMiniPlayer(): Boolean = preferences.getBoolean(KEY_SHOW_MINI_PLAYER, true)

    fun setShowMiniPlayer(show: Boolean) {
        preferences.edit().putBoolean(KEY_SHOW_MINI_PLAYER, show).apply()
    }

    /**
     * Stays false until something calls setHasShownMiniPlayer(true); nothing in this class resets
     * it.
     */
    fun hasShownMiniPlayer(): Boolean = preferences.getBoolean(KEY_HAS_SHOWN_MINI_PLAYER, false)

    fun setHasShownMiniPlayer(shown: Boolean) {
        preferences.edit().putBoolean(KEY_HAS_SHOWN_MINI_PLAYER, shown).apply()
    }

    companion object {
        private const val PREFERENCES_NAME = "com.altero.pugpigaudio.util.AudioPreferences"
        private const val KEY_SHOW_MINI_PLAYER = "show_mini_player"
        private const val KEY_HAS_SHOWN_MINI_PLAYER = "has_shown_mini_player"
    }
}
