/*
 * Routes an incoming deep-link URI to a navigation action, an external launch or a command with
 * side effects, and adds two small NavController and Uri helpers. handleBoltDeepLink reads the
 * DeepLinkSource from the intent and hands off to handleDeepLinkInternal. That method tries a
 * fixed order: a force_external query, the analytics handler, the consent provider, and a rewrite
 * of proxy URLs to their remote form, which reruns the whole method. It then classifies the link
 * by whether it opens internally and by its path prefix. Each branch either returns at once or
 * sets navDirections or webIntent, which are acted on at the end.
 */
package com.altero.pugpigbolt.navigation

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import androidx.core.app.ActivityCompat
import androidx.navigation.NavController
import androidx.navigation.NavDirections

import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.App.DeepLinkSource
import com.altero.pugpigbolt.NavGraphDirections
import com.altero.pugpigbolt.R
import com.altero.pugpigbolt.domain.BoltConfig
import com.altero.pugpigbolt.net.analytics.DeeplinkHandler
import com.altero.pugpigbolt.net.noxy.WebServer
import com.altero.pugpigbolt.ui.BaseActivity
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragmentDirections
import com.altero.pugpigbolt.ui.fragment.FeedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.LogFragment
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment
import com.altero.pugpigbolt.ui.fragment.SettingsFragment
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment
import com.altero.pugpigbolt.ui.fragment.WebViewFragment
import com.altero.pugpigbolt.ui.tabs.MultiStackNavController
import com.altero.pugpigbolt.ui.webview.WebViewHelper
import com.altero.pugpigbolt.util.StringUtils
import com.altero.pugpigbolt.util.UriUtils

import java.util.Locale

/**
 * Intent extra key for a parcelable DeepLinkSource. When it is absent, handleBoltDeepLink falls
 * back to a source named "DeepLink".
 */
const val EXTRA_DEEP_LINK_SOURCE = "com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_SOURCE"
/**
 * Boolean intent extra that is read only for /d/id- paths and passed on as the carousel hint. It
 * defaults to false.
 */
const val EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL = "com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL"

/**
 * True when the action id resolves from the current destination or, failing that, from the graph's
 * own global actions. A null current destination skips straight to the graph check.
 */
fun NavController.canNavigate(navDirections: NavDirections): Boolean = (currentDestination?.getAction(navDirections.actionId) != null) || graph.getAction(navDirections.actionId) != null

/**
 * Proxy URLs are first mapped back to their source URL, so the check sees the remote path. The
 * path must match exactly: for command "search", /c/search returns true but /c/search/x returns
 * false.
 */
fun Uri.isCommandDeepLink(command: String): Boolean {
    val uri = if (WebServer.isProxyUrl(this) && App.getURLWriter() != null) {
        Uri.parse(App.getURLWriter().sourceURL(toString()))
    } else {
        this
    }
    return App.getConfig().shouldOpenInternally(uri) && uri.path == "/c/$command"
}

/**
 * Returns true when the link was consumed. A false result means no branch handled it.
 */
fun MultiStackNavController.handleBoltDeepLink(intent: Intent?) : Boolean {
    val deepLinkSource = intent?.getParcelableExtra<DeepLinkSource>(EXTRA_DEEP_LINK_SOURCE) ?: DeepLinkSource("DeepLink")
    return handleDeepLinkInternal(intent, deepLinkSource)
}

/**
 * Every exit returns directly or falls through to the final block, where navDirections is used
 * before webIntent.
 */
private fun MultiStackNavController.handleDeepLinkInternal(intent: Intent?, deepLinkSource: DeepLinkSource) : Boolean {
    // With no intent or no data there is nothing to handle, so the result is false.
    var uri = intent?.data ?: return false

    try {
        // The presence of force_external, whatever its value, sends the link to a custom tab and
        // bypasses every other check.
        if (uri.getQueryParameter("force_external") != null) {
            UriUtils.launchCustomTabActivityUri(activity, uri)
            return true
        }
    } catch (e: UnsupportedOperationException) {
        // Mailto does not support getQueryParameter()
    }

    // Analytics gets the first chance to claim the link. If it does, nothing else runs.
    if (App.getAnalytics().openUri(activity, uri)) {
        return true
    }

    // The consent provider is consulted only when it also implements DeeplinkHandler.
    if (App.INSTANCE.consentProvider is DeeplinkHandler && (App.INSTANCE.consentProvider as DeeplinkHandler).openUri(activity, uri)) {
        return true
    }

    // The intent's data is replaced and the method reruns, so the remote URL passes through every
    // earlier check again. A null or empty rewrite leaves the local URI to continue below.
    if (WebServer.isProxyUrl(uri) && App.getURLWriter() != null) {
        val remoteUrl = App.getURLWriter().sourceURL(uri.toString())
        if (!remoteUrl.isNullOrEmpty()) {
            intent.data = Uri.parse(remoteUrl)
            App.getLog().i("handling deeplink: rewrote local > remote %s", uri)
            return handleDeepLinkInternal(intent, deepLinkSource)
        }
    }

    App.getLog().i("handling deeplink %s", uri)

    // A forced-external URL takes the external branch even if the config would otherwise open it
    // internally.
    val forcedExternal = App.getConfig().isForcedExternalUrl(uri.toString())

    val path = uri.path ?: ""

    var navDirections: NavDirections? = null
    var webIntent: Intent? = null

    if (forcedExternal || !App.getConfig().shouldOpenInternally(uri)) {
        if ("mailto".equals(uri.scheme, ignoreCase = true)) {
            UriUtils.launchUri(activity, uri, true)
            return true
        }

        // If is local reader url, exit
        if (uri.toString().lowercase(Locale.ROOT).startsWith(App.getNoxyBaseUrl().lowercase(Locale.ROOT))) {
            return false
        }

        // Open external url
        webIntent = UriUtils.getLaunchUriIntent(uri, forcedExternal, false)
        // A null intent is only logged. With navDirections also null, the method then ends with
        // false.
        if (webIntent != null) {
            App.getAnalytics().trackExternalLinkOpened(uri.toString(), deepLinkSource.name, deepLinkSource.story,null, null, null)
            App.getLog().i("opening deeplink externally %s", uri)
        } else {
            App.getLog().i("opening deeplink externally aborted (self opening) %s", uri)
        }
    } else if (path == "" || path == "/" || path == "/index.html" || path == "/bolt_timeline.html" || path == "/bolt_storefront.html") {
        // Open app home
        App.getLog().i("non-content internal app open deeplink %s", uri)
    } else if (path == "/t" || path.startsWith("/t/") || path == "/following" || path.startsWith("/following/")) {
        // For /t/news/top the parts are "", "t", "news" and "top": index 2 is the tab command and
        // index 3 the optional top item. Trailing empty segments from a final slash are dropped,
        // and a bare /t yields a null command.
        val commandParts = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }
        val command = commandParts.getOrNull(2)
        // An unknown command gives a null tab and takes the unrecognised branch.
        val tab = App.getConfig().tab(command)
        if (command != null && tab != null) {
            val buffer = ArrayList<NavDirections>()
            // A tab already in menuTabs is switched to with selectTab. Any other tab is pushed as
            // a destination with the nav bar hidden.
            val singleTab = tab in menuTabs
            navDirections = when (tab.type) {
                BoltConfig.TabType.timeline, BoltConfig.TabType.following -> {
                    val topItem = commandParts.getOrNull(3)
                    // Following tabs prefix the top item with "my.", so /following/x/foo passes
                    // "my.foo".
                    val rawTab = if (tab.type == BoltConfig.TabType.timeline) topItem else "my.$topItem"
                    TimelineGroupFragment.direction(tab, rawTab, uri.encodedFragment, deepLinkSource.tabGroup, deepLinkSource.filterGroup, singleTab)
                }
                BoltConfig.TabType.storefront -> {
                    StorefrontGroupFragment.direction(tab, commandParts.getOrNull(3), singleTab)
                }
                BoltConfig.TabType.saved_timeline -> {
                    SavedTimelineFragment.direction(tab, singleTab)
                }
                BoltConfig.TabType.settings -> {
                    // A settings slug yields a second destination. It is buffered and opened on
                    // top of the settings tab.
                    commandParts.getOrNull(3)?.let { slug -> SettingsFragment.navDirection(tab, slug, uri) }?.let { buffer.add(it) }
                    SettingsFragment.direction(tab, singleTab)
                }
                BoltConfig.TabType.webview, BoltConfig.TabType.unmanaged_webview -> {
                    WebViewFragment.direction(tab, uri, singleTab)
                }
                else -> null
            }

            navDirections?.let {
                if (singleTab) {
                    selectTab(tab, true, it.arguments)
                } else {
                    setNavBarVisibility(false)
                    navigate(it)
                }
                if (buffer.isNotEmpty()) {
                    // The buffered destinations are posted to the main looper, so they run after
                    // the tab selection or navigation above has been issued.
                    Handler(Looper.getMainLooper()).post {
                        for (item in buffer) {
                            navigate(item)
                        }
                    }
                }
            }
            App.getLog().i("timeline group deeplink %s", uri)
            // Any recognised tab returns true, including tab types that map to no direction.
            return true
        } else {
            // Falls through to the end, where the result is false because nothing was set.
            App.getLog().i("unrecognised timeline group deeplink %s", uri)
        }
    } else if (path.startsWith("/d/id-")) {
        // Open feed by feed id.
        val index = path.substring("/d/id-".length)
        // The /d/id- prefix is checked before the broader /d/ branch, which would also match it.
        // /d/id-42 gives index "42", and an empty index returns false.
        if (index.isNotEmpty()) {
            val carouselHint = intent.getBooleanExtra(EXTRA_DEEP_LINK_EDITION_RETAIN_CAROUSEL, false)
            navDirections = FeedTimelineFragment.createBundleForFeedId(
                index,
                deepLinkSource.tabGroup,
                deepLinkSource.filterGroup,
                carouselHint
            )
        } else {
            return false
        }
    } else if (path.startsWith("/d/")) {
        // Open feed using url segment as index.
        val index = path.substring("/d/".length)
        // /d/latest gives "latest" as the feed index.
        if (index.isNotEmpty()) {
            navDirections = FeedTimelineFragment.createDynamicBundle(
                index,
                deepLinkSource.tabGroup,
                deepLinkSource.filterGroup
            )
        } else {
            return false
        }
    } else if (path.startsWith("/c/")) {
        // Commands
        val commandParts = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        val command = commandParts.getOrNull(2) ?: return false
        when (command) {
            "search" -> {
                // Any original query is carried over to the search page: ?q=x is appended as-is,
                // and no query appends nothing.
                val query = uri.encodedQuery.let { if (it == null) "" else "?$it" }
                navDirections = NavGraphDirections.actionGlobalWebContent(
                    App.INSTANCE.sourceBaseUrl + "/bolt_search.html$query", "Search")
                    .setTitle(StringUtils.getLocalisableString(R.string.screen_title_search))
                    .setAnalyticsScreenName("/search")
                    .setBackgroundColour(App.getTheme().search_backgroundColour)
                    .setToolbarTintColour(App.getTheme().search_toolbar_tintColour)
                    .setToolbarBackgroundColour(App.getTheme().search_toolbar_backgroundColour)
                    .setToolbarFont("search_toolbar_titleFont")
            }
            "verify" -> {
                App.getAuth().verifySubscriptions()
                return true
            }
            "buy" -> {
                App.buyFeedId(commandParts.getOrNull(3), true)
                return true
            }
            "pushpermissions" -> {
                val pushDispatcher = App.getAnalytics().pushDispatcher
                val activity = App.foregroundActivity()
                // A request is attempted when the first-request preference is still true (the
                // default) or the system says a rationale should be shown.
                val shouldRequest = App.getSharedPreferences().getBoolean("first_notification_permission_request", true) || ActivityCompat.shouldShowRequestPermissionRationale(activity, android.Manifest.permission.POST_NOTIFICATIONS)
                if (pushDispatcher != null && activity is BaseActivity) {
                    // If permission is denied and a request is allowed, the system prompt is
                    // shown. Otherwise the app's settings page opens.
                    if (ActivityCompat.checkSelfPermission(activity, android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_DENIED && shouldRequest) {
                        pushDispatcher.requestPermission(activity)
                    } else {
                        val intentSettings = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                            data = Uri.parse("package:" + activity.packageName)
                        }
                        activity.startActivity(intentSettings)
                    }
                    return true
                }
                // Without a push dispatcher or a BaseActivity in the foreground, the command is
                // not handled.
                return false
            }
            "voucher" -> {
                navDirections = App.getAuth().getVoucherCodeNavDirections(commandParts.getOrNull(3))
            }
            "timelineset" -> {
                val setName = commandParts.getOrNull(3)
                if (setName != null && setName.isNotEmpty()) {
                    navDirections = NavGraphDirections.actionGlobalTimelineSet(setName)
                } else {
                    return false
                }
            }
            "signin" -> {
                if (!App.getAuth().isAuthorisedByThirdParty) {
                    App.getAnalytics().trackLoginSelected(deepLinkSource.story, deepLinkSource.name)
                    navDirections = App.getAuth().loginNavDirections
                } else {
                    return false
                }
            }
            "register" -> {
                navDirections = App.getAuth().getAuthRegisterNavDirections(activity)
            }
            "subscribe" -> {
                // An explicit "el" or "iap" segment is honoured, and anything else is discarded.
                // The kind is then chosen by eligibility, with the external link checked first.
                var kind = commandParts.getOrNull(3)
                if (kind != "el" && kind != "iap") {
                    kind = null
                }
                kind = kind ?: when {
                    App.getAuth().allowExternalPurchaseLink() -> "el"
                    App.getAuth().isEligibleForStoreSubscriptionPurchase() -> "iap"
                    else -> null
                }
                if (kind == "el") {
                    // The external purchase URL is opened with config query parameters injected.
                    // Because navDirections stays null, this intent is what gets launched at the
                    // end.
                    webIntent = UriUtils.getLaunchUriIntent(WebViewHelper.injectConfigQueryParamsForUri(App.getConfig().externalLinkPurchaseURL), false, false)
                } else if (kind == "iap") {
                    navDirections = NavGraphDirections.actionGlobalSubscribe()
                } else {
                    return false
                }
            }
            "analyticstracking" -> {
                navDirections = NavGraphDirections.actionGlobalAnalyticsConsent()
            }
            "audioplayer" -> {
                // If the audio player is already the current destination, false is returned
                // instead of pushing it again.
                if (currentDestination?.id == R.id.audio_player_fragment) {
                    return false
                } else {
                    navDirections = NavGraphDirections.actionGlobalAudioPlayer()
                }
            }
            "logs" -> {
                // The action runs after 500 ms on the main looper. The method reports success
                // straight away, without waiting for it.
                Handler(Looper.getMainLooper()).postDelayed({
                    val commandFurther = commandParts.getOrNull(3)
                    if (commandFurther != null && commandFurther.equals("send",true)) {
                        LogFragment.sendLogsInfo(activity, true)
                    } else {
                        val navigation = NavGraphDirections.actionGlobalLog()
                        navigate(navigation)
                    }
                }, 500)
                return true
            }
            "onboarding" -> {
                navDirections = NavGraphDirections.actionGlobalOnboarding().setSlideIn(true)
            }
            else -> {
                return false
            }
        }
    } else {
        // Open as content
        App.getLog().i("opening deeplink content %s", uri)
        // Any other internal path opens as content using the full URI string.
        navDirections = ContentGroupFragmentDirections.actionGlobalContentGroup()
            .setUrl(uri.toString())
            .setSourceScreen("/Deeplink")
    }

    // Navigation takes precedence over a web intent, although the shown branches set at most one
    // of the two.
    navDirections?.let {
        navigate(it)
        return true
    }

    webIntent?.let {
        activity.startActivity(it)
        return true
    }

    // Reached by internal home paths, unrecognised tab links and external links whose launch
    // intent could not be built.
    return false
}
