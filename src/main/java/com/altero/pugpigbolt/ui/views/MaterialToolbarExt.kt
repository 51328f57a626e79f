/*
 * Extension functions that fit a Material toolbar (and a parent with id toolbar_frame, when there
 * is one) around the system bars and cutouts, colour it and the status bar, build its menu from a
 * custom tab's icon list, and place a logo. setCustomTab sets visibility and adds one menu item
 * per toolbar icon, using the hash of the icon name as the item id. scheduleTips later finds those
 * items by the same hash, so it must run after setCustomTab, and only once the menu views have
 * been laid out. setTint stores a navigation icon tint that setMenuIcons and
 * setUpWithNavController later read, so calling it first affects the icons they create. All the
 * setUpWithNavController overloads funnel into the four-parameter version.
 */
package com.altero.pugpigbolt.ui.views

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.util.TypedValue
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.ActionMenuView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children
import androidx.core.view.iterator
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.navigation.NavController
import com.google.android.material.appbar.MaterialToolbar
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.ui.util.Display
import com.altero.pugpigbolt.ui.util.MenuUtils
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils
import java.lang.ref.WeakReference
import kotlin.math.max

fun com.google.android.material.appbar.MaterialToolbar.applyEdgeToEdgePadding(context: Context) {

    //use the toolbar_frame parent when there is one, otherwise the toolbar itself.
    var viewRef = (this.parent as? ViewGroup)?.takeIf { it.id == R.id.toolbar_frame } ?: this
    // The listener holds the context only weakly; if the context has gone, the view is left as it
    // is but the insets are still consumed.
    val contextRef = WeakReference(context)

    ViewCompat.setOnApplyWindowInsetsListener(viewRef) { view, insets ->
        contextRef.get()?.let { context ->
            val tv = TypedValue()
            // The third argument resolves references, so the theme attribute gives a dimension
            // value in pixels.
            context.theme.resolveAttribute(R.attr.actionBarSize, tv, true)
            val actionBarHeight =
                tv.getDimension(context.resources.displayMetrics).toInt()

            // Asking for several types at once gives the largest inset on each side. For example,
            // a 24dp status bar and a 32dp top cutout give a top inset of 32dp.
            val tb = insets.getInsets(
                WindowInsetsCompat.Type.displayCutout() or
                        WindowInsetsCompat.Type.statusBars() or
                        WindowInsetsCompat.Type.navigationBars()
            )

            // Grow the view by the top inset and pad it clear of the system bars.
            view.layoutParams = view.layoutParams.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                // With a 56dp action bar and a 24dp top inset, the view becomes 80dp tall, and the
                // 24dp of top padding leaves 56dp for the toolbar content.
                height = actionBarHeight + tb.top
            }
            // The bottom padding is kept; only the left, top and right sides take the insets.
            view.setPadding(tb.left, tb.top, tb.right, view.paddingBottom)
        }
        WindowInsetsCompat.CONSUMED
    }

}
// Shows a coloured shim behind the status bar when the toolbar is hidden.
fun com.google.android.material.appbar.MaterialToolbar.applyStatusShimIfNeeded(
    shimView: View,
    colour: Int) {

    // Nothing is changed while the toolbar is visible, so the shim keeps whatever state it had
    // before.
    if (visibility == View.VISIBLE) return
    shimView.visibility = View.VISIBLE
    shimView.setBackgroundColor(colour)

    if(context is Activity) {
        ThemeUtils.themeStatusBar((context as Activity).window, colour)
    }
    // Inside the lambda, visibility is the toolbar's, read each time insets are dispatched. The
    // shim collapses to 0 if the toolbar has become visible, and otherwise is as tall as the top
    // inset.
    ViewCompat.setOnApplyWindowInsetsListener(shimView) { view, insets ->
        val sb = insets.getInsets(
            WindowInsetsCompat.Type.displayCutout() or
                    WindowInsetsCompat.Type.statusBars() or
                    WindowInsetsCompat.Type.navigationBars()
        )
        view.layoutParams = view.layoutParams.apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = if (visibility == View.VISIBLE) 0 else sb.top
        }
        WindowInsetsCompat.CONSUMED
    }
    // Asks for a new insets dispatch so the listener just installed runs straight away.
    requestApplyInsets()
}

/**
 * A null typeface falls back to Typeface.DEFAULT, and the title is passed through unchanged to
 * BoltTheme.styledStringWithFont.
 */
fun com.google.android.material.appbar.MaterialToolbar.setTitle(title: String?, typeface: Typeface?) {
    this.setTitle(BoltTheme.styledStringWithFont(title, typeface ?: Typeface.DEFAULT))
}

/**
 * Only menu items that already exist are tinted. Items added later are tinted through
 * navigationIconTint in setMenuIcons.
 */
fun com.google.android.material.appbar.MaterialToolbar.setTint(colour: Int) {
    setTitleTextColor(colour)
    setNavigationIconTint(colour)
    menu.iterator().forEachRemaining {
        item -> item.iconTintList = ColorStateList.valueOf(colour)
    }
}

/**
 * The status bar is themed only when the toolbar's context is an Activity, and the parent only
 * when it is the toolbar_frame.
 */
fun com.google.android.material.appbar.MaterialToolbar.setBackgroundColour(colour: Int) {
    setBackgroundColor(colour)

    if(context is Activity) {
        ThemeUtils.themeStatusBar((context as Activity).window, colour)
    }

    (parent as? ViewGroup)?.apply {
        if (id == R.id.toolbar_frame) {
            setBackgroundColor(colour)
        }
    }
}

/**
 * Menu items are appended, not replaced. Each title comes from the localisable string
 * "toolbar_button_<name>_title", and each item id is name.hashCode(), which scheduleTips relies
 * on.
 */
private fun com.google.android.material.appbar.MaterialToolbar.setMenuIcons(icons: List<BoltConfig.CustomTab.ToolbarIcon>) {
    for(pair in icons) {
        val hashedName = pair.name.hashCode()
        val title_name = "toolbar_button_${pair.name}_title"
        val title = StringUtils.getNamedLocalisableString(title_name)
        when(pair.type) {
            BoltConfig.CustomTab.ToolbarIcon.Type.viafoura_notification_bell -> {
                val item = menu.add(Menu.NONE, hashedName, Menu.NONE, title)
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                // The item's view comes from the analytics object, given the icon type and name.
                item.actionView = App.getAnalytics().menuItemActionView(context, pair.type, pair.name)
            }
            BoltConfig.CustomTab.ToolbarIcon.Type.url -> {
                val name = App.getTheme().toolbar_buttonIcons[pair.name]
                var drawable = App.getTheme().getIcon(name)
                // If a navigation icon tint is set (for example by setTint), the icon is tinted to
                // match.
                navigationIconTint?.let { drawable = BoltTheme.getTintedDrawable(drawable, it) }
                val item = MenuUtils.addMenuItem(menu, hashedName, title, drawable)
                val url_name = "toolbar_button_${pair.name}_action_url"
                val url = StringUtils.getNamedLocalisableString(url_name)

                // When the action URL string is empty, the item is still shown but tapping it does
                // nothing.
                if(url.isNotEmpty()) {
                    item.setOnMenuItemClickListener {
                        App.handleDeepLink(context, Uri.parse(url))
                        App.getAnalytics().trackToolbarIconTapped(url)

                        true
                    }
                }
            }
        }
    }
    // Runs after all items are added so the new item views get the fixed width.
    adjustButtonSpacing()
}

/**
 * Widens every ActionMenuItemView inside the toolbar's ActionMenuView to the
 * toolbar_button_bolt_width dimension. Other kinds of children are left at their own width.
 */
fun com.google.android.material.appbar.MaterialToolbar.adjustButtonSpacing() {
    val boltButtonWidth = resources.getDimensionPixelSize(R.dimen.toolbar_button_bolt_width)
    for(child in children) {
        if(child is ActionMenuView) {
            for(grandchild in child.children) {
                (grandchild as? ActionMenuItemView)?.let { menuItemView ->
                    menuItemView.layoutParams = menuItemView.layoutParams.apply {
                        width = boltButtonWidth
                    }
                }
            }
            child.invalidate()
        }
    }
}

/**
 * Finds the ActionMenuItemView whose view id equals the item id and hands its bounds to
 * Display.convert along with the menu view and the toolbar. It returns null when no such view
 * exists. Before layout the bounds are all zero.
 */
fun com.google.android.material.appbar.MaterialToolbar.rectForMenuItem(menuItem: MenuItem): Rect? {

    for(child in children) {
        if(child is ActionMenuView) {
            for(grandchild in child.children) {
                (grandchild as? ActionMenuItemView)?.takeIf {
                    it.id == menuItem.itemId
                }?.let { menuItemView ->
                    return Display.convert(Rect(menuItemView.left, menuItemView.top, menuItemView.right, menuItemView.bottom), child, this)
                }
            }
        }
    }

    return null
}

fun com.google.android.material.appbar.MaterialToolbar.setCustomTab(customTab: BoltConfig.CustomTab) {
    // The frame parent, if present, is given the same visibility as the toolbar, so hiding the
    // toolbar also hides its frame.
    visibility = if (customTab.toolbarHidden) View.GONE else View.VISIBLE

    (parent as? ViewGroup)?.apply {
        if (id == R.id.toolbar_frame) {
            visibility = this@setCustomTab.visibility
        }
    }
    //Menu
    setMenuIcons(customTab.toolbarIcons)
}

/**
 * Icons with an empty tooltip are skipped, as are icons whose item or item view can't be found, so
 * no tip is scheduled for them.
 */
fun com.google.android.material.appbar.MaterialToolbar.scheduleTips(customTab: BoltConfig.CustomTab, containerFragment: Fragment) {
    for(pair in customTab.toolbarIcons) {
        val tip = pair.tooltip
        if(tip.isNotEmpty()) {
            menu.findItem(pair.name.hashCode())?.let { item ->
                rectForMenuItem(item)?.let { rect ->
                    App.INSTANCE.tooltipManager.scheduleTip(pair.tooltip, null, null, containerFragment, this, rect)
                }
            }
        }
    }
}

fun com.google.android.material.appbar.MaterialToolbar.setUpWithNavController(navController: NavController) {
    // A null argument matches the OnClickListener? overload, which passes isAllowedNavigation as
    // true.
    setUpWithNavController(navController, null)
}

fun com.google.android.material.appbar.MaterialToolbar.setUpWithNavController(
        navController: NavController,
        isAllowedNavigation: Boolean
) {
    setUpWithNavController(navController, isAllowedNavigation, onClickLister = null)
}

fun com.google.android.material.appbar.MaterialToolbar.setUpWithNavController(
        navController: NavController,
        onClickLister: View.OnClickListener?
) {
    setUpWithNavController(navController, true, onClickLister = onClickLister)
}

//with option to also hide the back button
fun com.google.android.material.appbar.MaterialToolbar.setUpWithNavController(
        navController: NavController,
        isAllowedNavigation: Boolean = true,
        isDialog: Boolean = false,
        onClickLister: View.OnClickListener? = null
){
    // A back or close icon appears only when navigation is allowed and there is an entry to go
    // back to.
    if(isAllowedNavigation && (navController.previousBackStackEntry != null)) {
        //this can navigate back
        val resourceId = if (isDialog)
            // Dialogs get a close icon instead of a back arrow.
            R.drawable.abc_ic_clear_material
        else
            R.drawable.abc_ic_ab_back_material

        val drawable = ResourcesCompat.getDrawable(resources, resourceId, null)
        navigationIconTint?.let {
            // SRC_ATOP recolours the icon's opaque pixels with the tint and leaves its transparent
            // areas unchanged.
            drawable?.colorFilter = PorterDuffColorFilter(it, PorterDuff.Mode.SRC_ATOP)
        }

        navigationIcon = drawable
        navigationContentDescription = resources.getString(R.string.abc_action_bar_up_description)

        // With no listener given, tapping the icon pops the nav back stack.
        val onClickListener = onClickLister ?: View.OnClickListener {
            navController.popBackStack()
        }
        setNavigationOnClickListener(onClickListener)
    }
    else {
        navigationIcon = null
        navigationContentDescription = null
        setOnClickListener(null)
    }
}

/**
 * Clears the container, then adds the logo centred between side margins that leave room for the
 * menu items. Passing null leaves the container empty.
 */
fun com.google.android.material.appbar.MaterialToolbar.setLogoForToolbarCustomView(logoContainerView: ViewGroup, drawable1: Drawable?){
    logoContainerView.removeAllViews()
    if(drawable1 != null) {
        val di = menu
        // At least one icon's width is reserved, even when the menu is empty.
        val menuSize = max(1, di.size())
        val bigHands = context.resources?.configuration?.smallestScreenWidthDp?.let { screenWidth ->
            screenWidth > 320
        } ?: false
        val extraMarginDp = if (bigHands) 4 else 2
        val iconWidthDp = if (bigHands) 48 else 24
        // With 2 menu items on a 360dp-wide screen, each margin is 2*48+4 = 100dp.
        val marginDp = (menuSize * iconWidthDp) + extraMarginDp

        val layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER
        ).apply {
            setMargins(Display.dpToPixels(marginDp), 0, Display.dpToPixels(marginDp), 0)
        }
        // This check also prevents dividing by zero below.
        if (drawable1.intrinsicWidth != 0) {
            // Continuing the example, the logo gets 360-200 = 160dp. A 400x100 logo then scales to
            // 40dp tall; if that is under a third of the toolbar height, no logo is added. Before
            // layout the height is 0, so this check never skips the logo.
            val scaledWidth = Display.dpToPixels(context.resources.configuration.smallestScreenWidthDp - (marginDp * 2))
            val scaledHeight = scaledWidth * drawable1.intrinsicHeight / drawable1.intrinsicWidth
            if (scaledHeight < height / 3){
                return
            }
        }
        val image = ImageView(context, null)
        image.scaleType = ImageView.ScaleType.CENTER
        image.setImageDrawable(drawable1)
        image.adjustViewBounds = true
        logoContainerView.addView(image, layoutParams)
    }

}

/**
 * Nothing is removed first, so each call adds another logo view to the toolbar.
 */
fun com.google.android.material.appbar.MaterialToolbar.setCenteredLogo(drawable1: Drawable){
    val image = ImageView(context, null)
    image.scaleType = ImageView.ScaleType.CENTER
    image.setImageDrawable(drawable1)
    image.adjustViewBounds = true
    val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.CENTER
    )
    this.addView(image, layoutParams)
}
