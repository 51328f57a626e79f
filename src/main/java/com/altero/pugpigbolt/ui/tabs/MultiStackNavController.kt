/*
 * Drives a bottom navigation bar in which every tab owns a separate TabFragment that holds its own
 * navigation stack, found in the activity's fragment manager by a tag equal to the tab name.
 * onCreate must run first: it builds the menu and menuTabs, wires the listeners and back callback,
 * and selects the starting tab. Switching tabs detaches the old fragment and attaches or creates
 * the new one, keeping each tab's stack alive while hidden. historyStack records earlier tabs for
 * back presses. canPerformLosslessCommit, set by the lifecycle hooks, decides whether transactions
 * may still be committed normally.
 */
package com.altero.pugpigbolt.ui.tabs

import android.content.res.ColorStateList
import android.graphics.Rect
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.activity.OnBackPressedCallback
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.navigation.FloatingWindow
import androidx.navigation.NavController
import androidx.navigation.NavDestination
import androidx.navigation.NavDirections
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig.CustomTab
import com.altero.pugpigbolt.domain.BoltConfig.TabType
import com.altero.pugpigbolt.navigation.canNavigate
import com.altero.pugpigbolt.ui.util.MenuUtils
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils

/**
 * Controller which manages multiple navigation stacks. Each stack lives in its own "TabFragment".
 */
class MultiStackNavController(
   internal val activity: TabContainerActivity,
   private val defaultTab: String?,
   private val tabs: List<CustomTab>,
   private val fragmentContainer: FrameLayout,
   private val bottomNavigationView: BottomNavigationView
) {
   /**
    * Null until the first selectTab call. Equality with the incoming tab decides whether selectTab
    * does any work.
    */
   private var activeTab: CustomTab? = null
   /**
    * Earlier active tabs, most recent last, each at most once. For example, with [A, B] and C
    * active, selecting A leaves [B, C].
    */
   private val historyStack = mutableListOf<CustomTab>()
   /**
    * Same order as the bottom bar's menu items; selectTab relies on this by pairing menu item i
    * with menuTabs[i].
    */
   val menuTabs: ArrayList<CustomTab> = arrayListOf()
   /**
    * Filled by onCreate with tabs flagged hidden or beyond the bar's maxItemCount. Tabs of unknown
    * or null type are in neither list.
    */
   private val hiddenTabs: ArrayList<CustomTab> = arrayListOf()

   /**
    * False between onSaveInstanceState and the next onPostResume, when a plain commit() would
    * throw IllegalStateException.
    */
   private var canPerformLosslessCommit = false

   // Goes back to the previously selected tab, or to the first menu tab when there is no history.
   private val onBackPressedCallback = object : OnBackPressedCallback(true) {
      // Passing false stops the tab being left from going back onto the history, so repeated
      // presses walk the history down.
      override fun handleOnBackPressed() {
         ((historyStack.removeLastOrNull())?.let {
            selectTab(it, false)
         } ?: run {
            selectTab(menuTabs.first(), false)
         })
      }
   }

   /**
    * Null before any tab is active, or when the newly added fragment's transaction has not
    * executed yet, since commit() is asynchronous.
    */
   val currentNavHostFragment: TabFragment?
      get() = activity.supportFragmentManager.findFragmentByTag(activeTab?.name) as? TabFragment

   private val currentNavController: NavController?
      get() = currentNavHostFragment?.findNavController()

   val currentDestination: NavDestination?
      get() = currentNavController?.currentDestination

   /**
    * menuTabs must end up non-empty, because both the default selection and back handling call
    * first(), which throws on an empty list.
    */
   fun onCreate() {
      canPerformLosslessCommit = true
      onBackPressedCallback.isEnabled = false
      val theme = App.getTheme()

      // A null tint list keeps the icon drawables' own colours, while titles take the checked and
      // unchecked colours.
      bottomNavigationView.itemActiveIndicatorColor = null
      bottomNavigationView.setBackgroundColor(theme.timeline_tabbar_backgroundColour)
      ThemeUtils.themeNavigationBar(activity.window, theme.timeline_tabbar_backgroundColour, true)

      val selectedTint = theme.timeline_tabbar_selectedTintColour
      val tint = theme.timeline_tabbar_tintColour
      // The empty state set matches every state, so the checked entry must come first or the
      // selected colour would never apply.
      val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
      val stateList = intArrayOf(selectedTint, tint)
      bottomNavigationView.itemTextColor = ColorStateList(states, stateList)
      bottomNavigationView.itemIconTintList = null
      val menu = bottomNavigationView.menu
      menu.clear()

      // Tabs that do not fit into the bottom bar end up in hiddenTabs
      val maxItemCount = bottomNavigationView.maxItemCount

      for (tab in tabs) {
         // A tab gets a slot only while the menu has room and it is not hidden. Skipped
         // unknown-type tabs use no slot, so later tabs can still fit.
         if ((bottomNavigationView.menu.size() < maxItemCount) && !tab.hidden) {
            when (tab.type) {
               TabType.timeline -> {
                  MenuUtils.addMenuItem(menu, tab.id, StringUtils.getNamedLocalisableString("menu_" + tab.name), theme.getIcon(theme.menu_iconImages[tab.name]), ColorStateList(states, stateList))
                  menuTabs.add(tab)
               }

               TabType.saved_timeline -> {
                  MenuUtils.addMenuItem(menu, tab.id, StringUtils.getNamedLocalisableString("menu_" + tab.name), theme.getIcon(theme.menu_iconImages[tab.name]), ColorStateList(states, stateList))
                  menuTabs.add(tab)
               }

               TabType.webview -> {
                  MenuUtils.addMenuItem(menu, tab.id, StringUtils.getNamedLocalisableString("menu_" + tab.name), theme.getIcon(theme.menu_iconImages[tab.name]), ColorStateList(states, stateList))
                  menuTabs.add(tab)
               }

               TabType.unmanaged_webview -> {
                  MenuUtils.addMenuItem(menu, tab.id, StringUtils.getNamedLocalisableString("menu_" + tab.name), theme.getIcon(theme.menu_iconImages[tab.name]), ColorStateList(states, stateList))
                  menuTabs.add(tab)
               }

               TabType.settings -> {
                  MenuUtils.addMenuItem(menu, tab.id, StringUtils.getNamedLocalisableString("menu_" + tab.name), theme.getIcon(theme.menu_iconImages[tab.name]), ColorStateList(states, stateList))
                  menuTabs.add(tab)
               }

               TabType.storefront -> {
                  MenuUtils.addMenuItem(menu, tab.id, StringUtils.getNamedLocalisableString("menu_" + tab.name), theme.getIcon(theme.menu_iconImages[tab.name]), ColorStateList(states, stateList))
                  menuTabs.add(tab)
               }

               TabType.following -> {
                  MenuUtils.addMenuItem(menu, tab.id, StringUtils.getNamedLocalisableString("menu_" + tab.name), theme.getIcon(theme.menu_iconImages[tab.name]), ColorStateList(states, stateList))
                  menuTabs.add(tab)
               }

               TabType.unknown -> continue
               null -> continue
            }
         } else {
            hiddenTabs.add(tab)
         }
      }

      bottomNavigationView.setOnItemSelectedListener(::onNavigationItemSelected)
      bottomNavigationView.setOnItemReselectedListener { onNavigationItemReselected(it) }
      activity.onBackPressedDispatcher.addCallback(activity, onBackPressedCallback)

      // Falls back to the first menu tab when defaultTab is null or names no menu tab.
      menuTabs.find { it.name == defaultTab }?.let {
         selectTab(it)
      } ?: run {
         selectTab(menuTabs.first())
      }

      revalidateBottomNavVisibility()
   }

   fun onPostResume() {
      canPerformLosslessCommit = true
   }

   fun onSaveInstanceState() {
      canPerformLosslessCommit = false
   }

   /**
    * The back callback is revalidated for any controller. Bar visibility changes only for the
    * active tab's controller, so navigation in a detached tab cannot hide the bar.
    */
   fun onDestinationChanged(controller: NavController) {
      revalidateOnBackPressedDispatcher()
      if (controller == currentNavController) {
         revalidateBottomNavVisibility()
      }
   }

   private fun revalidateOnBackPressedDispatcher() {
      // Enabled only at the root of the current tab, with history left, and when the first menu
      // tab is not active. Otherwise the dispatcher passes the back press to the next handler.
      onBackPressedCallback.isEnabled = isInStartDestination()
         && historyStack.isNotEmpty()
         && menuTabs.first() != activeTab
   }

   private fun revalidateBottomNavVisibility() {
      val navController = currentNavController
      // While a dialog-like destination is shown, the bar keeps its state. It is hidden when
      // pushed past the root with hidesBottomBarWhenPushed set, and shown again only back at the
      // root.
      if ((navController != null) && (navController.currentDestination !is FloatingWindow)) {
         val shouldHide = !isInStartDestination() && App.getConfig().hidesBottomBarWhenPushed
         if ((bottomNavigationView.visibility == View.VISIBLE) && shouldHide) {
            setNavBarVisibility(false)
         } else if ((bottomNavigationView.visibility == View.GONE) && isInStartDestination()) {
            setNavBarVisibility(true)
         }
      }
   }

   /**
    * Also true when no tab fragment or controller exists, because the null chain compares equal to
    * null.
    */
   private fun isInStartDestination(): Boolean {
      return currentNavController?.previousBackStackEntry == null
   }

   /**
    * Always returns true so the bar marks the tapped item as selected. Ids not matching a menu tab
    * are ignored.
    */
   private fun onNavigationItemSelected(item: MenuItem): Boolean {
      menuTabs.firstOrNull { it.id == item.itemId }?.let {
         App.getAnalytics().trackTabBarTapped(it.name)
         selectTab(it, true)
      }
      return true
   }

   private fun onNavigationItemReselected(item: MenuItem) {
      activeTab?.takeIf { it.id == item.itemId }?.let {
         val currentTabFragment = activity.supportFragmentManager.findFragmentByTag(it.name) as? Fragment
         // A primary child fragment implementing BottomNavDelegate handles the reselect itself.
         // Otherwise one entry is popped, unless already at the root.
         val navDelegate = currentTabFragment?.childFragmentManager?.primaryNavigationFragment as? BottomNavDelegate
         if (navDelegate != null) {
            navDelegate.onReselected()
         } else if (!isInStartDestination()) {
            currentNavController?.popBackStack()
         }
      }
   }

   /**
    * True only when the active tab is showing the content group destination. With no destination
    * it is false.
    */
   fun isViewingContent(): Boolean {
      currentDestination?.let<NavDestination, Boolean> {
         return it.id == R.id.content_group_fragment
      }
      return false
   }

   /**
    * Does nothing when no tab fragment is found or the extension canNavigate rejects the
    * directions.
    */
   fun navigate(navDirections: NavDirections, navOptions: NavOptions? = null) {
      currentNavController?.let {
         if (it.canNavigate(navDirections)) {
            it.navigate(navDirections, navOptions)
         }
      }
   }

   /**
    * Tabs are matched to menuTabs by name, so hidden or overflowing tabs are ignored. Passing args
    * forces a rebuild even when the tab is already active.
    */
   fun selectTab(tab: CustomTab, rememberPrevTab: Boolean = true, args: Bundle? = null) {
      if (menuTabs.find { it.name == tab.name } == null) {
         return
      }

      if (activeTab != tab || args != null) {
         // originalTab is the active tab at the time this function was called
         val originalTab = activeTab
         activeTab = tab
         val fragmentTransaction = activity.supportFragmentManager.beginTransaction()
         // Detaching rather than removing keeps the fragment and its back stack in the fragment
         // manager, so attaching it later restores the tab where it was left.
         val originalFrag = activity.supportFragmentManager.findFragmentByTag(originalTab?.name)
         if (originalFrag != null) {
            fragmentTransaction.detach(originalFrag)
         }
         // Removing both entries before re-adding originalTab keeps each tab at most once and
         // excludes the tab now being shown.
         if (rememberPrevTab) {
            historyStack.remove(tab)
            originalTab?.let {
               historyStack.remove(it)
               historyStack.add(it)
            }
         }

         if (args == null) {
            // A tab seen before has a fragment under its name; the first visit creates and adds
            // one tagged with the name, so later lookups find it.
            val newTabFragment = activity.supportFragmentManager.findFragmentByTag(tab.name)?.also {
               fragmentTransaction.attach(it)
            } ?: TabFragment().apply {
               arguments = TabFragmentArgs.Builder(tab.name).build().toBundle()
               fragmentTransaction.add(fragmentContainer.id, this, tab.name)
            }
            // Making it the primary navigation fragment is what lets the reselect handler find the
            // tab's current child fragment.
            fragmentTransaction.setPrimaryNavigationFragment(newTabFragment)
         } else {
            // Tab arguments always get a fresh fragment
            val newTabFragment = TabFragment().apply {
               arguments = TabFragmentArgs.Builder(tab.name).setTabArgs(args).build().toBundle()
            }
            fragmentTransaction.replace(fragmentContainer.id, newTabFragment, tab.name)
            fragmentTransaction.setPrimaryNavigationFragment(newTabFragment)
         }

         // After onSaveInstanceState a state-losing commit is used, so switching tabs then still
         // works and does not throw.
         if (canPerformLosslessCommit) {
            fragmentTransaction.commit()
         }
         else {
            fragmentTransaction.commitAllowingStateLoss()
         }

         // Ensure that the on back callback is revalidated.
         revalidateOnBackPressedDispatcher()

         // Update Icons and tints
         val menu: Menu = bottomNavigationView.menu
         // Titles are recoloured for every item, because the selected colour must also move off
         // the previously active item.
         for (i in 0 until menu.size()) {
            val menuItem: MenuItem = menu.getItem(i)
            val tabAtItem: CustomTab = menuTabs[i]
            val isActiveTab: Boolean = menuItem.itemId == activeTab?.id
            if (isActiveTab) {
               menuItem.setChecked(true)
            }
            val colour = if (isActiveTab) App.getTheme().timeline_tabbar_selectedTintColour else App.getTheme().timeline_tabbar_tintColour

            if (menuItem.title != null) {
               menuItem.setTitle(StringUtils.colouredString(menuItem.title.toString(), colour))
            }

            // Icons are swapped only when selected icons are configured. The active tab falls back
            // to its default icon when no selected one resolves; the others always use the
            // default.
            App.getTheme().selected_menu_iconImages.takeIf { it.isNotEmpty() }?.let {
               App.getTheme().menu_iconImages.let { defaultImageLookup ->
                  val drawable = (if (isActiveTab) App.getTheme().getIcon(it[tabAtItem.name]) else null)
                     ?: App.getTheme().getIcon(defaultImageLookup[tabAtItem.name])
                  menuItem.setIcon(drawable)
               }
            }
         }
      }
   }

   /**
    * Posted so the change runs on the bar's message queue after pending work. The navigation bar
    * is re-themed only when the bar becomes visible.
    */
   fun setNavBarVisibility(visible: Boolean) {
      bottomNavigationView.post {
         bottomNavigationView.visibility = if (visible) View.VISIBLE else View.GONE
         if (visible) ThemeUtils.themeNavigationBar(activity.window, App.getTheme().timeline_tabbar_backgroundColour, true)
      }
   }

   val navBarVisibility: Boolean
      get() = bottomNavigationView.visibility == View.VISIBLE

   /**
    * Maps a tab to its item view by counting non-hidden tabs before it. For example, with [A, B
    * hidden, C], C maps to child index 1.
    */
   fun rectForTab(tab: CustomTab): Rect {
      // Do not just pull out the tab.index, since tabs may be hidden.
      var index = 0
      for (t in tabs) {
         if (t.id == tab.id) {
            (bottomNavigationView.children.first() as? ViewGroup)?.let {
               // The bar's first child holds the item views. The bounds use the view's x and y, so
               // they are relative to that parent.
               if (index < it.childCount) {
                  (it.children.elementAt(index) as? View)?.let { v ->
                     return Rect(
                        v.x.toInt(), v.y.toInt(),
                        (v.x + v.measuredWidth).toInt(),
                        (v.y + v.measuredHeight).toInt()
                     )
                  }
               }
            }
         }
         if (!t.hidden) {
            index += 1
         }
      }
      // An empty Rect means the tab is unknown, or its view index is out of range.
      return Rect()
   }
}
