/*
 * Each constant holds a no-argument lambda that navigates to a global destination of the nav
 * graph, and calling action runs it.
 */
package com.altero.pugpigbolt.ui.toast

import androidx.navigation.NavDirections
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity

/**
 * Actions a toast from a web page can offer, by the page's "action" name.
 */
enum class ToastAction(val action: () -> Unit) {
    GOTOSAVED({ navigate(NavGraphDirections.actionGlobalSavedTimeline()) }),
    OPENAUDIOQUEUE({ navigate(NavGraphDirections.actionGlobalAudioPlayer()) });
}

/**
 * Does nothing when the topmost activity is missing or isn't a TabContainerActivity.
 */
private fun navigate(directions: NavDirections) {
    (App.topmostActivity() as? TabContainerActivity)?.navigate(directions)
}
