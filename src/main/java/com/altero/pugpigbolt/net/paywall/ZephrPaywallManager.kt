/*
 * Gates locked stories by posting a JSON access request to the configured endpoint and remembering
 * which stories came back allowed. read launches a coroutine that builds the body from the feature
 * slug, an optional session user id and an optional external article id, waits at most one second
 * for a reply, updates the in-memory unlocked set, then runs the callback. isLocked consults that
 * set, so it only reflects read calls that have finished.
 */
package com.altero.pugpigbolt.net.paywall

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.coroutineScope
import com.altero.pugpig.net.EphemeralDownloader
import com.altero.pugpigbolt.App
import com.altero.pugpigbolt.domain.Story
import com.altero.pugpigbolt.domain.ZephrPaywallParameters
import com.altero.pugpigbolt.net.analytics.Analytics
import com.altero.pugpigbolt.ui.fragment.PaywallFragment
import com.altero.pugpigbolt.util.JSONUtils
import kotlin.text.Charsets
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ZephrPaywallManager(val parameters: ZephrPaywallParameters): PaywallManager {
    companion object {
        val jsonMediaType = "application/json".toMediaType()
    }

    /**
     * Story ids allowed by the latest finished read for each story, held in memory for this
     * manager's lifetime.
     */
    private val unlockedPages = mutableSetOf<String>()

    internal val downloader = EphemeralDownloader(App.okHttpClient)

    override fun read(story: Story, lifecycle: Lifecycle?, callback: Runnable) {
        // With no lifecycle the work runs in a fresh main scope that nothing cancels.
        val scope = lifecycle?.coroutineScope ?: MainScope()
        scope.launch {
            val json = JSONObject()
            json.put("sdkFeatureSlug", parameters.sdkFeatureSlug)
            Analytics.UserDimension.userID(App.getAuth().userInfo())?.let {
                json.put("session", it)
            }
            // contentId is sent only when a category has this scheme; the first match wins.
            story.categories.firstOrNull { it.scheme == "http://schema.pugpig.com/custom_analytics/ExternalArticleId" }?.term?.let {
                json.put("contentId", it)
            }
            val request = Request.Builder()
                .url(parameters.endpoint)
                .method("POST", json.toString().toRequestBody(jsonMediaType))

            // A missing or late response leaves the story locked
            val response = withTimeoutOrNull(1000L) {
                downloader.asyncDownload(request.build())
            }

            val res = JSONUtils.parse(response?.body?.toString(Charsets.UTF_8))

            if (res?.optString("outputValue") == "allow") {
                unlockedPages.add(story.id)
            } else {
                unlockedPages.remove(story.id)
            }
            // Runs on every path, after the set changes, so callers can recheck isLocked.
            callback.run()
        }
    }

    override fun isLocked(story: Story): Boolean {
        // A story not flagged locked is never locked, whatever the set holds.
        return story.isLocked && !unlockedPages.contains(story.id)
    }

    override fun getFragment(story: Story): Fragment = PaywallFragment(story)

    override fun getBannerFragment(story: Story): Fragment? = null

    override fun isPaywallUnlocked(story: Story): Boolean = false
}
