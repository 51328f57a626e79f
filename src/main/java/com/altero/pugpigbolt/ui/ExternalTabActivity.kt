/*
 * Shows a single configured tab in its own activity, started with the intent built by
 * createIntent. onCreate resolves the tab named in the extras and finishes if there is none. It
 * then sets up the toolbar and builds arguments for the tab's type, wrapping them in a TabFragment
 * placed in the container. Some tab types restyle the toolbar through updateToolbarAppearance,
 * which also stores the tint later applied to the configured toolbar icons when the options menu
 * is built. applyDynamicActionBar lets hosted content swap the toolbar logo, and only the most
 * recently requested image is applied.
 */
package com.altero.pugpigbolt.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.View
import androidx.databinding.DataBindingUtil
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.databinding.ActivityExternalTabBinding
import com.altero.pugpigbolt.domain.BoltBundle
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.domain.BoltTheme
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.SettingsFragment
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment
import com.altero.pugpigbolt.ui.fragment.WebViewFragment
import com.altero.pugpigbolt.ui.tabs.TabFragment
import com.altero.pugpigbolt.ui.tabs.TabFragmentArgs
import com.altero.pugpigbolt.ui.util.ActionBarHelper
import com.altero.pugpigbolt.ui.util.MenuUtils
import com.altero.pugpigbolt.util.IRunnableWith
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.ThemeUtils

class ExternalTabActivity : BaseActivity(), ActionBarHelper.AppearanceUpdater {
    private lateinit var binding: ActivityExternalTabBinding
    /**
     * Filled from the tab config in onCreate and read by onCreateOptionsMenu; it stays empty if
     * the tab lookup fails.
     */
    private var icons : ArrayList<BoltConfig.CustomTab.ToolbarIcon> = ArrayList()
    /**
     * Stays 0 unless updateToolbarAppearance has run, and is used to tint menu icons.
     */
    private var toolbarTintColour: Int = 0
    /**
     * Holds the URL of the latest logo request so that slower, older image loads can be discarded.
     */
    private var logoUpdateId : String? = null

    /**
     * Suppose logo A is requested and then logo B. If A's drawable arrives after B was requested,
     * A no longer equals logoUpdateId and is dropped. A null URL falls back to the theme's
     * timeline toolbar image. With no theme image either, the logo is cleared and the plain title
     * is shown.
     */
    override fun applyDynamicActionBar(title: String, toolbarLogoImageUrl: String?) {
        logoUpdateId = toolbarLogoImageUrl
        if (toolbarLogoImageUrl != null) {
            BoltBundle.activeBundle.getBitmapDrawable(toolbarLogoImageUrl, IRunnableWith<BitmapDrawable> { drawable ->
                // Check latest requested
                if (toolbarLogoImageUrl == logoUpdateId) {
                    ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, drawable)
                }
            })
        } else if (App.getTheme().timeline_toolbarImage != null) {
            // If we've got a default image set it
            ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, App.getTheme().timeline_toolbarImage)
        }
        // Otherwise if we've got no default revert to use static title
        else if (App.getTheme().timeline_toolbarImage == null) {
            ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, null)
            // Relies on setSupportActionBar having run in onCreate, otherwise the non-null
            // assertion throws.
            supportActionBar!!.setDisplayShowTitleEnabled(true)
            supportActionBar!!.title = title
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // binding must be assigned before anything else touches it, including logo callbacks and
        // updateToolbarAppearance.
        binding = DataBindingUtil.setContentView(this, R.layout.activity_external_tab)

        // Find which tab
        val tab = if(intent.extras != null) {
            // Missing extras or a name that does not match a configured tab both leave tab null.
            App.getConfig().tab(intent.extras!!.getString(TAB_NAME))
        } else {
            null
        }
        if(tab == null) {
            // Returning after finish stops the rest of setup, so no fragment is added.
            finish()
            return
        }

        // Set up the action bar
        setSupportActionBar(binding.toolbar)
        // Build icons
        icons = tab.toolbarIcons

        // Hide or show the toolbar
        if(tab.toolbarHidden) {
            // The toolbar is hidden, but its icons are still kept for the options menu.
            binding.toolbar.visibility = View.GONE
            supportActionBar?.hide()
        } else {
            binding.toolbar.visibility = View.VISIBLE
            // Shows the up arrow next to the title.
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.show()
        }

        // Build the fragment
        val tabArgs: Bundle? = when (tab.type) {
            BoltConfig.TabType.timeline -> {
                TimelineGroupFragment.direction(tab, intent.extras?.getString(FEED_ID), intent.extras?.getString(STORY_ID), null, null, true).arguments
            }
            BoltConfig.TabType.saved_timeline -> {
                // Only the second element of the pair from create is used, as the argument bundle.
                SavedTimelineFragment.create(tab).second.also {
                    updateToolbarAppearance(StringUtils.getLocalisableString(R.string.screen_title_saved),
                        App.getTheme().saved_toolbar_titleFont,
                        App.getTheme().saved_toolbar_tintColour,
                        App.getTheme().saved_toolbar_backgroundColour)
                }
            }
            BoltConfig.TabType.webview -> {
                // The URL is found by a name built from the tab, so a tab called news looks up
                // custom_tab_news_url.
                val url = BoltBundle.activeBundle.getNamedLocalisableUrl("custom_tab_${tab.name}_url")
                // The extra query is only read when a base URL exists.
                val query = if (url != null && intent.extras != null) {
                    intent.extras!!.getString(WEB_ENCODED_QUERY)
                } else {
                    null
                }
                val filtered = if(!TextUtils.isEmpty(query)) {
                    // encodedQuery replaces any query already on the URL. A configured URL ending
                    // in ?a=1 with the query b=2 ends up with only ?b=2.
                    Uri.parse(url).buildUpon().encodedQuery(query).toString()
                } else {
                    url
                }
                // Without a configured URL the web tab cannot load anything, so the activity
                // closes.
                if (filtered == null) {
                    finish()
                    return
                }
                // Disable scrolling param
                val disableScrolling = tab.parameters.optBoolean("disable_scrolling", true)
                WebViewFragment.direction(tab, Uri.parse(filtered), true).arguments.also {
                    // The title is looked up by a key built from the tab name, screen_title_
                    // followed by the name.
                    updateToolbarAppearance(StringUtils.getNamedLocalisableString("screen_title_${tab.name}"),
                        App.getTheme().custom_web_toolbar_titleFont,
                        App.getTheme().custom_web_toolbar_tintColour,
                        App.getTheme().custom_web_toolbar_backgroundColour)
                }
            }
            BoltConfig.TabType.settings -> {
                SettingsFragment.create(tab).second.also {
                    updateToolbarAppearance(StringUtils.getLocalisableString(R.string.screen_title_settings),
                        App.getTheme().settings_toolbar_titleFont,
                        App.getTheme().settings_toolbar_tintColour,
                        App.getTheme().settings_toolbar_backgroundColour)
                }
            }
            BoltConfig.TabType.storefront -> {
                // Storefront tabs use only the feed id; the story id and query extras are ignored.
                StorefrontGroupFragment.direction(tab, intent.extras?.getString(FEED_ID), true).arguments
            }
            else -> {
                null
            }
        }
        if(tabArgs != null) {
            // The inner tab's arguments are nested inside the TabFragment's own arguments,
            // together with the tab name.
            val fragment = TabFragment().apply { arguments = TabFragmentArgs.Builder(tab.name).setTabArgs(tabArgs).build().toBundle() }
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(binding.container.id, fragment)
            transaction.commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val theme = App.getTheme()
        for(icon in icons) {
            // The item id is the hash of the icon name. The tint comes from toolbarTintColour, so
            // icons are tinted with whatever value it holds when the menu is created.
            val item = MenuUtils.addMenuItem(menu,
                icon.name.hashCode(),
                StringUtils.getNamedLocalisableString(String.format("toolbar_button_%s_title", icon.name)),
                BoltTheme.getTintedDrawable(theme.getIcon(theme.toolbar_buttonIcons[icon.name]), toolbarTintColour)
            )
            // Only icons of type url get a click handler here.
            if(icon.type == BoltConfig.CustomTab.ToolbarIcon.Type.url) {
                val url : String = StringUtils.getNamedLocalisableString(String.format("toolbar_button_%s_action_url", icon.name))

                // An empty localised action URL leaves the item with no click handler.
                val uri: Uri? = if (!TextUtils.isEmpty(url)) {
                    Uri.parse(url)
                } else {
                    null
                }

                if (uri != null) {
                    item.setOnMenuItemClickListener {
                        // The click is routed through the app's deep link handling and then
                        // recorded in analytics. Returning true marks the click as handled.
                        App.handleDeepLink(this, uri, null, false)
                        App.getAnalytics().trackToolbarIconTapped(uri.toString())
                        true
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * A non-null title shows the styled text title and hides the custom logo view. A null title
     * hides the text title and shows the logo view instead. The status bar and toolbar background
     * take backgroundColour, and the title text and navigation icon take tintColour.
     */
    override fun updateToolbarAppearance(title: String?, font: Typeface?, tintColour: Int, backgroundColour: Int) {
        ThemeUtils.themeStatusBar(window, backgroundColour)
        supportActionBar?.title = BoltTheme.styledStringWithFont(title, font)
        supportActionBar?.setDisplayShowTitleEnabled(title != null)
        binding.toolbarCustomView.visibility = if (title != null) View.GONE else View.VISIBLE
        binding.toolbar.setTitleTextColor(tintColour)
        binding.toolbar.navigationIcon = BoltTheme.getTintedDrawable(binding.toolbar.navigationIcon, tintColour)
        binding.toolbar.setBackgroundColor(backgroundColour)
        // Saved so icons added later in onCreateOptionsMenu match the toolbar tint.
        toolbarTintColour = tintColour
    }

    companion object{
        /**
         * These keys are private, so callers must build the intent through createIntent.
         */
        private const val TAB_NAME = "com.altero.pugpigbolt.ui.TabActivity.TAB_NAME"
        private const val FEED_ID = "com.altero.pugpigbolt.ui.TabActivity.FEED_ID"
        private const val STORY_ID = "com.altero.pugpigbolt.ui.TabActivity.STORY_ID"
        private const val WEB_ENCODED_QUERY = "com.altero.pugpigbolt.ui.TabActivity.WEB_ENCODED_QUERY"
        /**
         * Any argument may be null. The activity finishes on start if the tab name does not
         * resolve to a configured tab.
         */
        fun createIntent(context: Context, tabName: String?, feedId: String?, storyId: String?, query : String?) : Intent {
            val intent = Intent(context, ExternalTabActivity::class.java)
            intent.putExtra(TAB_NAME, tabName)
            intent.putExtra(FEED_ID, feedId)
            intent.putExtra(STORY_ID, storyId)
            intent.putExtra(WEB_ENCODED_QUERY, query)
            return intent
        }
    }
}
