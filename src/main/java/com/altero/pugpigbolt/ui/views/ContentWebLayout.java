/*
 * Hosts a single BoltWebView that shows one story's web content, gives pages on bridge-safe URLs a
 * JavaScript bridge, and turns page scrolling into app bar changes and analytics. onFinishInflate
 * finds the web view, sets its client and listens for keystore writes. setDelegate must come
 * before setContentUrl, which configures the view, attaches the bridge and either loads at once
 * or, for resource-intensive content, leaves loading to onResume and blanking to onPause. The
 * first page event runs showContent, which installs the scroll listeners and calls onContentReady.
 * Scroll extents gathered along the way are reported as a scroll-depth bucket in onDestroy.
 */
package com.altero.pugpigbolt.ui.views;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Size;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.util.AudioUtil;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragment;
import com.altero.pugpigbolt.ui.fragment.ImageGalleryFragment;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.webview.BoltWebView;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.UriUtils;
import com.altero.pugpigbolt.viewmodel.ScrollPosition;

import java.time.Instant;

import org.json.JSONObject;

/**
 * Single web view with scroll depth tracking
 */
public class ContentWebLayout extends ConstraintLayout implements ContentView {

    /**
     * Supplies the host fragments. setContentUrl, getAppbarHeight and showContent dereference it
     * without a null check, so it has to be set before content is loaded.
     */
    private ContentViewDelegate delegate;
    /**
     * Null until onFinishInflate finds it in the inflated layout.
     */
    private BoltWebView webView;
    /**
     * Passed to analytics, the image gallery, audio playback and deep-link sources; it may be
     * null.
     */
    private Story story;
    /**
     * Content URL from setContentUrl; it is also the base of the scroll-position key and of
     * rawBaseUrl.
     */
    private String url;

    /**
     * When true the page loads only in onResume and is swapped for about:blank in onPause; when
     * false it loads once in setContentUrl.
     */
    private boolean isResourceIntensive;
    /**
     * Set by the first showContent call so that listener setup and onContentReady happen once.
     */
    private boolean hasShownContents;
    /**
     * Becomes true on the first scroll callback; until then onAppBarOffsetChanged leaves the
     * height alone.
     */
    private boolean hasScrolled = false;

    /**
     * Largest viewport-bottom position seen so far; the numerator of the scroll-depth percentage.
     */
    private float maxScrollOffset = 0.0f;
    /**
     * Density-scaled content height from the latest scroll. If nothing ever scrolled, both values
     * are 0, 0/0 gives NaN, every bucket comparison is false and no depth is tracked.
     */
    private float lastContentHeight = 0.0f;

    //////////////////////////////////////////////////////////////////////////
    //region Constructor

    public ContentWebLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    //endregion

    //////////////////////////////////////////////////////////////////////////
    //region View Lifecycle

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain a BoltWebView with id webview.
        webView = findViewById(R.id.webview);
        // The client routes page start and finish into showContent and handles main-frame
        // navigation and load errors.
        webView.setWebViewClient(new ContentWebViewClient());
        // Forwards each written keystore key to the page through the bridge; the receiver is
        // unregistered in onDestroy.
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.KeyStoreWritten, (Bundle context) -> {
            PugpigBridgeService.postKeystoreUpdate(webView, ((Bundle)context).getString("Key"));
        });
    }
    //endregion

    //////////////////////////////////////////////////////////////////////////
    //region ContentView interface

    @Override
    public void setDelegate(ContentViewDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * Null means no paywall, which the bridge reports as "none".
     */
    private BoltConfig.Paywall.PaywallType paywallState = null;
    @Override
    public void setPaywallType(BoltConfig.Paywall.PaywallType paywallType){
        // Only a real change notifies the page, so repeated calls with the same type post nothing.
        if(paywallState != paywallType){
            paywallState = paywallType;
            PugpigBridgeService.postUpdate(webView, "paywallState");
        }
    }


    /**
     * Stores the URL, configures the web view, attaches the bridge for allowed URLs, then loads
     * unless loading is deferred to onResume.
     */
    @Override
    public void setContentUrl(String url, boolean isResourceIntensive) {

        this.url = url;
        this.isResourceIntensive = isResourceIntensive;

        // Needs delegate.contentGroupFragment(), so the delegate must already be set.
        WebViewHelper.configureWebView(delegate.contentGroupFragment(), webView, "Content", false, false);
        // Pages whose URL WebViewHelper rejects get no pugpigBridgeService object at all.
        if(WebViewHelper.isBridgeSafeUrl(url)) {
            // Methods marked @JavascriptInterface are called from page script on the WebView's
            // bridge thread, not the main thread, so view and UI work below is posted to the main
            // thread.
            webView.addJavascriptInterface(new PugpigBridgeService() {

                @Override
                @JavascriptInterface
                public void showToolTip(String tip) {
                    if(tip != null && webView != null && delegate.contentGroupFragment() != null) {
                        // The tooltip manager gets a supplier that reads paywallState when it is
                        // evaluated, not its value now.
                        App.runOnMainThread(() -> App.INSTANCE.tooltipManager.scheduleTip(tip, () -> paywallState == null, delegate.contentGroupFragment(), webView));
                    }
                }

                @Override
                @JavascriptInterface
                public void fireToast(String message) {
                    if(message != null && webView != null) {
                        App.runOnMainThread(() -> App.INSTANCE.toastManager.showToastFromJson(message));
                    }
                }

                @JavascriptInterface
                public String paywallState() {
                    // For example, metered gives {"paywall":"metered"}; a null or unlisted type
                    // gives "none".
                    JSONObject json = new JSONObject();
                    if (paywallState == BoltConfig.Paywall.PaywallType.metered) {
                        JSONUtils.put(json, "paywall", "metered");
                    } else if (paywallState == BoltConfig.Paywall.PaywallType.standard) {
                        JSONUtils.put(json, "paywall", "standard");
                    } else {
                        JSONUtils.put(json, "paywall", "none");
                    }
                    return json.toString();
                }

                @JavascriptInterface
                public void clearForwardTouchesWithin() {
                    // webView is checked inside the posted lambda because it runs later than the
                    // call.
                    App.runOnMainThread(() -> {
                        if (webView != null) {
                            webView.clearStealTouchAreas();
                        }
                    });
                }

                @JavascriptInterface
                public void forwardTouchesWithin(String argumentJsonString) {
                    App.runOnMainThread(() -> {
                        if (webView != null) {
                            // The JSON argument is handed over unparsed; the web view parses it.
                            webView.addStealTouchAreasFromJson(argumentJsonString);
                        }
                    });
                }

                @Override
                @JavascriptInterface
                public void openImageGallery(String json) {
                    // Does nothing if the group fragment or its activity is gone.
                    Fragment fragment = delegate.contentGroupFragment();
                    if(fragment != null) {
                        Activity activity = fragment.getActivity();
                        if (activity != null) {
                            activity.runOnUiThread(()-> ImageGalleryFragment.start(activity, json, story));
                        }
                    }
                }

                @Override
                @JavascriptInterface
                public void trackAnalyticsEvent(String argumentJSONString) {
                    // Runs directly on the bridge thread and is not posted to the main thread.
                    App.getAnalytics().trackSendJSONAnalyticsEvent(argumentJSONString, story, null, null);
                }

                @Override
                @JavascriptInterface
                public void playAudio(String json) {
                    if(delegate != null && !TextUtils.isEmpty(json) && delegate.contentFragment() != null && delegate.contentFragment().getActivity() != null) {

                        FragmentActivity activity = delegate.contentFragment().getActivity();
                        if (activity != null) {
                            // A new Story is built from the augmented JSON, so the audio code gets
                            // its own instance rather than this layout's.
                            Story copyStory = story != null ? new Story(story.getAugmentedStoryJsonObject()) : null;
                            AudioUtil.handleAudioPayload(activity, copyStory, JSONUtils.parse(json));
                        }
                    }
                }

                @JavascriptInterface
                @Override
                public void openAudioPlayer() {
                    // Navigation has to happen on the main looper, so it is posted there.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(() -> FragmentKt.findNavController(delegate.contentFragment()).navigate(NavGraphDirections.actionGlobalAudioPlayer()));
                }

                // Without @JavascriptInterface, page script cannot call this; it maps the content
                // URL back to its source URL through the URL writer.
                @Override
                public String rawBaseUrl() {
                    return App.getURLWriter().sourceURL(url);
                }

                @Override
                @JavascriptInterface
                public boolean providerAction(String identifier) {
                    // Passes this layout's web view to the inherited two-argument providerAction.
                    return providerAction(webView, identifier);
                }

                @JavascriptInterface
                public void requestProviderView(String argumentJSONString) {
                    if (delegate == null) {
                        return;
                    }

                    // optString yields "" for missing keys, so an absent gravity matches no case
                    // and stays 0.
                    JSONObject result = JSONUtils.parse(argumentJSONString);
                    String viewName = result.optString("providerName");
                    String vgravity = result.optString("vgravity");
                    String hgravity = result.optString("hgravity");
                    JSONObject params = result.optJSONObject("parameters");


                    // For example, vgravity "bottom" and hgravity "trailing" give Gravity.BOTTOM
                    // and Gravity.END; unknown strings give 0.
                    int verticalGravity = 0;
                    switch (vgravity) {
                        case "top":
                            verticalGravity = Gravity.TOP;
                            break;
                        case "center":
                            verticalGravity = Gravity.CENTER_VERTICAL;
                            break;
                        case "bottom":
                            verticalGravity = Gravity.BOTTOM;
                            break;
                    }

                    int horizontalGravity = 0;
                    switch (hgravity) {
                        case "leading":
                            horizontalGravity = Gravity.START;
                            break;
                        case "trailing":
                            horizontalGravity = Gravity.END;
                            break;
                        case "center":
                            horizontalGravity = Gravity.CENTER_HORIZONTAL;
                            break;
                    }
                    // params is null when "parameters" is missing or not an object, because
                    // optJSONObject returns null.
                    delegate.requestProviderView(viewName, horizontalGravity, verticalGravity, params);
                }
            }, "pugpigBridgeService");
        }
        // Resource-intensive content waits for onResume to load.
        if(!isResourceIntensive) {
            loadUrl();
        }
    }

    /**
     * Web content supports only single pages, so the spread setters always throw.
     */
    @Override
    public void setSpreadContentUrls(String url1, String url2) {
        throw new IllegalArgumentException("Spreads not supported for web content");
    }

    @Override
    public void setStory(Story story) {
        this.story = story;
    }

    @Override
    public void setSpreadStories(Story leftStory, Story rightStory) {
        throw new IllegalArgumentException("Spreads not supported for web content");
    }

    @Override
    public void onAppBarOffsetChanged(int offset) {
        // Once scrolled, collapse the view when the appbar is fully hidden
        // and restore full height when the appbar is fully shown
        if (hasScrolled) {
            // With no group fragment or app bar the height is 0 and nothing changes.
            int appbarHeight = getAppbarHeight();
            if (appbarHeight > 0) {
                // For example, with a 168-pixel app bar an offset of -168 means fully collapsed
                // and the height drops to 0; an offset of 0 restores MATCH_PARENT.
                if(offset == -appbarHeight) {
                    getLayoutParams().height = 0;
                }
                else if(offset == 0) {
                    getLayoutParams().height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                }
            }
        }
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if(!isResourceIntensive) {
            // Applies only once content has been shown and the view is becoming hidden; it pauses
            // and immediately resumes the web view.
            if (hasShownContents && !visible) {
                webView.onPause();
                webView.onResume();
            }
        }
    }

    @Override
    public void onAuthChanged() {
        if(webView != null) {
            // Asks the page to refresh both authorisation values; no result callback is used.
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            webView.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
        }
    }

    @Override
    public void onResume() {
        if(isResourceIntensive) {
            // Reloads on every resume, because onPause replaced the page with about:blank.
            loadUrl();
        }
    }

    @Override
    public void onPause() {
        if(isResourceIntensive) {
            if (delegate != null) {
                // contentFragment() is assumed non-null here; the mask stays shown while the page
                // is blanked.
                LoadingMaskHelper loadingMaskHelper = delegate.contentFragment().getLoadingMaskHelper();
                if (loadingMaskHelper != null) {
                    loadingMaskHelper.show();
                }
            }
            // Drops the page; onResume loads it again.
            webView.loadUrl("about:blank");
        } else {
            webView.onPause();
            webView.onResume();
        }
    }

    /**
     * Checked by the delayed gallery setup in showContent so it skips a destroyed web view.
     */
    private boolean destroyed = false;
    @Override
    public void onDestroy() {

        // Reported first, while the scroll extents are still held.
        trackScrollDepthEvent();

        // unregister broadcastReceiver
        if(broadcastReceiver != null) {
            broadcastReceiver.unregister();
            broadcastReceiver = null;
        }

        if (webView != null) {
            // The listener is cleared and the view detached from its parent before destroy() is
            // called.
            webView.setOnOverScrolledListener(null);
            ViewParent parent = webView.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(webView);
            }
            webView.destroy();
        }
        destroyed = true;
    }

    @Nullable
    private String scrollPositionUserDefaultsKey() {
        // Without a URL there is no key, so persist and restore do nothing.
        if (url == null) { return null; }
        // The key is the prefix plus the full URL, so layouts showing the same URL share one
        // stored position.
        return ScrollPosition.getUserDefaultsKeyPrefix() + url;
    }

    @Override
    public void restoreScrollState() {
        String key = scrollPositionUserDefaultsKey();
        if (key == null) { return; }
        // Reads an empty JSON object when nothing is stored for the key.
        ScrollPosition position = new ScrollPosition(UserDefaults.settings.getString(key, "{}"));

        if (!position.getHasExpired()) {
            // Only the vertical offset is restored, although the horizontal offset is stored too.
            webView.setScrollY(position.getY());
        }
    }

    @Override
    public void persistScrollState() {
        String key = scrollPositionUserDefaultsKey();
        if (key == null) { return; }
        // The expiry is now plus 2,592,000 seconds (60 × 60 × 24 × 30).
        ScrollPosition position = new ScrollPosition(webView.getScrollX(),
                webView.getScrollY(), Instant.now().plusSeconds(60 * 60 * 24 * 30));

        // The position expires after 30 days. If a view is reused, its position overrides the previous one.
        SharedPreferences.Editor edit = UserDefaults.settings.edit();
        edit.putString(key, position.getJsonString());
        // apply() writes to storage asynchronously.
        edit.apply();
        // NOTE: These can pile up in storage. We could at some point actively remove any that have expired.
    }

    /**
     * Turns page lifecycle events into showContent and font-size injection, and decides which
     * main-frame navigations leave the web view.
     */
    private class ContentWebViewClient extends WebViewHelperClient {
        /**
         * Target of the latest main-frame redirect; load errors for it are handled like errors for
         * the current URL.
         */
        private String currentlyRedirectTargetUrl;
        /**
         * URL of the last handled load error. The next main-frame request for exactly this URL is
         * not intercepted, so the web view loads it itself.
         */
        private String currentlyFailingUrl;
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Both start and finish call showContent; only the first call has an effect.
            showContent();
        }
        @Override
        public void onPageFinished(WebView view, String url){
            super.onPageFinished(view, url);
            WebViewHelper.injectFontSize(view, url);
            showContent();
        }
        @Override
        public void onPageCommitVisible(WebView view, String url){
            // we override this to get the url to inject the font-size
            WebViewHelper.injectFontSize(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request){
            // false lets the web view load the request itself.
            boolean returnVal = false;

            // Sub-frame requests are never intercepted.
            if(request.isForMainFrame()){
                if(request.isRedirect()){
                    currentlyRedirectTargetUrl = request.getUrl().toString();
                    // A redirect leaves the web view only when its target is an internal
                    // non-content app URL, launched as a deep link sourced from "ArticleView".
                    if (delegate != null && App.isInternalNonContent(Uri.parse(currentlyRedirectTargetUrl))) {
                        FragmentActivity activity = delegate.contentGroupFragment().getActivity();
                        if (activity != null) {
                            returnVal = launchUrl(activity, view, currentlyRedirectTargetUrl, new App.DeepLinkSource("ArticleView", story));
                        }
                    }
                } else {
                    // A normal navigation clears any redirect target from an earlier request.
                    currentlyRedirectTargetUrl = null;
                    String urlString = request.getUrl().toString();
                    // The URL is offered first to the group fragment's navigateToUrl and then to
                    // launchUrl. Neither is tried for the last failing URL.
                    if (delegate != null && !urlString.equals(currentlyFailingUrl)) {
                        returnVal = delegate.contentGroupFragment().navigateToUrl(urlString);
                        if (!returnVal) {
                            FragmentActivity activity = delegate.contentGroupFragment().getActivity();
                            if (activity != null) {
                                returnVal = launchUrl(activity, view, urlString, new App.DeepLinkSource("ArticleView", story));
                            }
                        }
                    }
                }

                // Cleared after any main-frame request, so the failing-URL exception applies to
                // one request only.
                currentlyFailingUrl = null;
            }

            return returnVal;
        }

        @Override
        public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            super.onWebViewReceivedError(view, errorCode, description, failingUrl);
            App.getLog().i("Content load error %d %s / %s", errorCode, description, failingUrl);
            String viewUrl = view.getUrl();
            // && binds tighter than ||, so this handles errors for either the view's current URL
            // or the redirect target.
            if (viewUrl != null && viewUrl.equals(failingUrl) || currentlyRedirectTargetUrl != null && currentlyRedirectTargetUrl.equals(failingUrl)) {
                // we should handle this
                currentlyFailingUrl = failingUrl;
                // Falls back from this layout's URL to the original URL and then to the current
                // URL.
                String localUrl = url != null ? url : view.getOriginalUrl();
                if (localUrl == null) {
                    localUrl = viewUrl;
                }

                // Integer division maps 404 to 4 and 503 to 5, so only codes of 400 and above
                // match; negative WebView error codes such as -2 give 0.
                if(errorCode / 100 >= 4) {
                    Uri uri = Uri.parse(localUrl);

                    String domain = uri.getHost();
                    // The host checked comes from localUrl, not failingUrl. For an alias domain
                    // the screen is popped and the URL opens in a custom tab.
                    if(App.getConfig().aliasDomains.contains(domain)) {
                        // An alias domain failed to load - leave and open it in a custom tab
                        Context context = delegate.contentGroupFragment().getContext();
                        if (context != null) {
                            FragmentKt.findNavController(delegate.contentGroupFragment()).popBackStack();
                            UriUtils.launchCustomTabActivityUri(context, uri);
                        }
                    }
                }

            }
        }
    }
    //endregion

    //////////////////////////////////////////////////////////////////////////
    //region Helpers

    private void showContent() {
        // Everything below runs for the first shown page only.
        if(!hasShownContents) {
            hasShownContents = true;

            // Shortly after the first content is displayed, enable image viewing for the web view
            postDelayed(() -> {
                if (!destroyed) {
                    ImageGalleryFragment.enableImageViewingForWebView(webView);
                }
            }, 1000);

            // If the page is overscrolled at the top show the appbar, at the bottom hide it
            webView.setOnOverScrolledListener(new BoltWebView.OnOverScrolledListener() {
                // Remembers the last edge state so a held overscroll at one edge acts once, not on
                // every callback.
                private boolean previouslyOverScrolledTop = false;
                private boolean previouslyOverScrolledBottom = false;

                @Override
                public void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
                    if(delegate != null) {
                        // A vertical clamp at scrollY 0 is an overscroll past the top.
                        boolean overScrolledTop = clampedY && scrollY == 0;
                        if(!overScrolledTop || !previouslyOverScrolledTop) {
                            previouslyOverScrolledTop = overScrolledTop;
                            if (overScrolledTop) {
                                delegate.showAppbar(true);
                                // Pushes eventTimestamp idleDelay (500 ms) ahead, so the scroll
                                // listener skips velocity checks for that long.
                                eventTimestamp = System.currentTimeMillis() + idleDelay;
                            } else {
                                // A vertical clamp with scrollY above 0 is an overscroll past the
                                // bottom.
                                boolean overScrolledBottom = clampedY && scrollY > 0;
                                if (!overScrolledBottom || !previouslyOverScrolledBottom) {
                                    previouslyOverScrolledBottom = overScrolledBottom;
                                    if (overScrolledBottom) {
                                        // Recorded so the scroll listener waits until the user
                                        // scrolls back up by at least the app bar height from
                                        // here.
                                        overScrollY = scrollY;
                                        // The app bar hides only when the bottom position is
                                        // beyond its height.
                                        if (overScrollY > getAppbarHeight()) {
                                            eventTimestamp = System.currentTimeMillis() + idleDelay;
                                            delegate.showAppbar(false);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            });

            // Track scroll progress
            webView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> {
                if(!hasScrolled) {
                    hasScrolled = true;
                }

                if(delegate != null) {
                    // The web view can trigger rapid and excessive scroll events. To avoid interrupting flings/swipes
                    // we ignore them for a while
                    long timestamp = System.currentTimeMillis();

                    // NOTE: WebView scroll positions are in screen coordinates so need correcting for device density
                    float density = App.getDevice().density();
                    Point scrollPosition = new Point(scrollX, scrollY);
                    // Both dimensions are multiplied by the device density before being used for
                    // depth and analytics.
                    Size scrollBounds = new Size((int) (webView.getWidth() * density), (int) (webView.getContentHeight() * density));

                    updateLastScrollPercentageBucket(scrollPosition, scrollBounds);

                    // Track scroll events in analytics
                    FragmentActivity activity = delegate.contentGroupFragment().getActivity();
                    if (activity != null) {
                        App.getAnalytics().didScroll(activity, scrollPosition, scrollBounds);
                    }

                    // Velocity checks run only once the suppression window set by an earlier
                    // change has passed.
                    if(timestamp >= eventTimestamp) {
                        int height = getAppbarHeight();
                        // Changes happen only after scrolling past the app bar height.
                        if(scrollY > height) {
                            // If the user has over-scrolled the content down, wait for position to be scrolled up to shown the content
                            if (overScrollY == -1 || overScrollY - scrollY >= height) {
                                // Measures the time since the last checkpoint and moves the
                                // checkpoint to now; a delay of 0 becomes 1 to avoid dividing by
                                // zero.
                                long delay = timestamp - eventTimestamp;
                                eventTimestamp = timestamp;
                                if(delay == 0) {
                                    delay = 1;
                                }
                                // For example, a converted delta of -60 over 20 ms gives -3, which
                                // shows the app bar; above 3 hides it; values in between change
                                // nothing and set no idle delay.
                                double velocity = (float) Display.dpToPixels(scrollY - oldScrollY) / (float) delay;
                                if (velocity < -1.0) {
                                    delegate.showAppbar(true);
                                    eventTimestamp = timestamp + idleDelay;
                                } else if (velocity > 3.0) {
                                    delegate.showAppbar(false);
                                    eventTimestamp = timestamp + idleDelay;
                                }
                            }
                        }
                    }
                }
            });
            // The delegate hears once that content is ready.
            delegate.onContentReady();
        }
    }

    private void updateLastScrollPercentageBucket(Point scrollPosition, Size scrollBounds) {
        // For example, scrollY 1000 with a view height of 800 gives 1815, including a 15-pixel
        // allowance.
        float bottom = scrollPosition.y + webView.getHeight() + 15;
        maxScrollOffset = Math.max(maxScrollOffset, bottom);
        // The maximum offset is kept, but the height is replaced on every scroll.
        lastContentHeight = scrollBounds.getHeight();
    }

    /**
     * Notify of the largest bucket we passed.
     */
    private void trackScrollDepthEvent() {
        // With no configured buckets nothing is reported.
        if (!App.getConfig().scrollDepthBuckets.isEmpty()) {
            // Find the largest bucket we passed.
            final float percentage = (maxScrollOffset / lastContentHeight) * 100.0f;

            BoltConfig.ScrollDepthBucket largest = null;
            for (BoltConfig.ScrollDepthBucket b : App.getConfig().scrollDepthBuckets) {
                // Picks the highest bucket strictly below the reached percentage, whatever the
                // list order. Buckets 25, 50, 75 and 100 at 90.75 give 75; buckets at 0 or below
                // are never chosen.
                if (percentage > b.percentage && b.percentage > (largest == null ? 0.0 : largest.percentage)) {
                    largest = b;
                }
            }

            if (largest != null) {
                // Only the chosen bucket's label is sent, together with the story.
                App.getAnalytics().trackScrollDepth(largest.label, story);
            }
        }
    }

    /**
     * Scroll-velocity checks are skipped until the current time reaches this; it starts at 0, so
     * the first qualifying scroll is checked.
     */
    private long eventTimestamp;
    /**
     * Length in milliseconds of each suppression window after an app bar change.
     */
    private final long idleDelay = 500;

    private AppBroadcastReceiver broadcastReceiver;

    // Used for detecting over-scroll
    private int overScrollY = -1;
    /**
     * Returns 0 when there is no group fragment or app bar layout; the delegate itself must be
     * set.
     */
    private int getAppbarHeight() {
        ContentGroupFragment parent = delegate.contentGroupFragment();
        if(parent != null) {
            AppBarLayout appBarLayout = parent.getAppbarLayout();
            if(appBarLayout != null) {
                return appBarLayout.getHeight();
            }
        }
        return 0;
    }

    private void loadUrl() {
        String loadUrl = url;
        if (loadUrl != null) {
            // Internal content URLs load unchanged; other URLs first get config query parameters
            // and then have redirects applied, in that order.
            if (!App.getConfig().isInternalContentUrl(url)) {
                loadUrl = WebViewHelper.injectConfigQueryParamsForUrl(url);
                loadUrl = App.getConfig().applyRedirects(loadUrl);
            }
            // A null URL loads nothing.
            webView.loadBoltUrl(loadUrl);
        }
    }

    //endregion

}
