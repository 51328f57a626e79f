/*
 * Hosts one tab's navigation stack: when attached, it reads the tab name from its arguments, finds
 * that tab in the app config, and builds the navigation graph with a start destination chosen by
 * the tab's type. It forwards every destination change to the hosting TabContainerActivity's
 * multi-stack controller.
 */
package com.altero.pugpigbolt.ui.tabs

import android.content.Context
import android.os.Bundle

import androidx.core.util.component1
import androidx.core.util.component2
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.fragment.NavHostFragment

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig.TabType
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.SettingsFragment
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment
import com.altero.pugpigbolt.ui.fragment.WebViewFragment

class TabFragment : NavHostFragment(), NavController.OnDestinationChangedListener {
    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Missing fragment arguments are read from an empty Bundle rather than failing on null.
        val args = TabFragmentArgs.fromBundle(arguments ?: Bundle())
        val tab = App.getConfig().tab(args.tabName)
        val tabArgs = args.tabArgs
        // The listener is registered before setGraph, so the start destination reached by setGraph
        // is also reported. It is registered even when the tab type turns out to be unknown.
        navController.addOnDestinationChangedListener(this)

        // Select initial destination based on Tab type.

        val (destinationId, destinationArgs) = when(tab.type) {
            // For an unknown or null tab type, onAttach returns here, so no graph is set by this
            // fragment.
            TabType.unknown, null -> return
            TabType.settings -> SettingsFragment.create(tab)
            TabType.timeline, TabType.following -> TimelineGroupFragment.create(tab)
            TabType.storefront -> StorefrontGroupFragment.create(tab)
            TabType.saved_timeline -> SavedTimelineFragment.create(tab)
            TabType.webview, TabType.unmanaged_webview -> WebViewFragment.create(tab)
        }

        // Apply destination to NavGraph.

        val currentNavGraph = navController.navInflater.inflate(R.navigation.nav_graph).apply {
            label = tab.name
            setStartDestination(destinationId)
        }

        // Non-null tabArgs from the fragment arguments take precedence over the arguments built by
        // the destination's create call; the two are never merged.
        navController.setGraph(currentNavGraph, tabArgs ?: destinationArgs)
    }

    override fun onDestinationChanged(
        controller: NavController,
        destination: NavDestination,
        arguments: Bundle?
    ) {
        // Changes are forwarded only when hosted by TabContainerActivity, and only if its
        // multiStackNavController is non-null.
        if(activity is TabContainerActivity) {
            val activity = (activity as TabContainerActivity)
            activity.multiStackNavController?.onDestinationChanged(controller)
        }
    }
}
