/*
 * Shows a timeline web page in a WebView, with a loading mask over it until the page's script
 * reports readiness through a JavaScript bridge, and an error view if that report doesn't arrive
 * within ten seconds of the page finishing. Subclasses supply the feed identity, URLs, stories and
 * analytics groups through abstract methods, and the inner bridge serves these to the page and
 * routes its requests (open article, paywall checks, audio, toasts, analytics) back into the app.
 * Broadcast actions registered in onCreate push read, saved, text-size and keystore updates into
 * the page as evaluated scripts. The flags isPageReady and isTimelineReady are cleared by every
 * reload and set by the page-finished callback and the bridge's ready call. A main-looper watchdog
 * turns a missing ready report into the error view.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavDirections;

import com.altero.pugpigaudio.util.AudioUtil;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.databinding.FragmentTimelineBinding;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.ui.webview.WebViewHelperClient;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class TimelineFragment extends Fragment {

    /**
     * Null before the view is first built and again after onUnbindView, so broadcasts and bridge
     * callbacks that arrive late check it before touching the WebView.
     */
    protected FragmentTimelineBinding binding;

    private LoadingErrorViewHelper errorViewHelper = null;
    private LoadingMaskHelper loadingMaskHelper;
    private AppBroadcastReceiver broadcastReceiver;

    /**
     * Milliseconds, as passed to postDelayed: the page gets 10000 ms (10 s) after its first
     * onPageFinished to call timelineIsReady before the error view is shown.
     */
    private static final int timelineGuardTimeout = 10000;
    /**
     * Runs on the main looper so posted tasks may touch views; removeCallbacksAndMessages(null) in
     * reloadWebView and onUnbindView drops every pending task, including the watchdog.
     */
    protected Handler watchDogHandler = new Handler(Looper.getMainLooper());

    abstract String getFeedId();
    abstract FeedReference getFeedReference();
    protected abstract String getType();
    abstract protected String getTimelineUrl();
    abstract protected Map<String, JSONObject> getTimelineInfo();
    protected abstract URLRewriter getUrlRewriter();
    protected abstract JSONArray getStories();
    protected abstract String getAnalyticsScreenName();
    protected abstract boolean getRetainCarouselState();
    abstract String getTitle();
    protected abstract String getAnalyticsTabGroup();
    protected abstract String getAnalyticsFilterGroup();

    /**
     * Set by the first onPageFinished after a reload, so that the watchdog is armed only once per
     * load; reset by reloadWebView.
     */
    protected boolean isPageReady = false;
    /**
     * Set by the bridge's timelineIsReady, or straight after page finish for direct timelines;
     * while false, load errors and the watchdog may replace the page with the error view.
     */
    protected boolean isTimelineReady = false;
    /**
     * When a subclass returns true, a finished page counts as a ready timeline and no bridge ready
     * call or watchdog is used.
     */
    protected boolean isDirectTimeline() {
        return false;
    }
    /**
     * Maps each broadcast action to its handler; filled in onCreate and passed to
     * AppBroadcastReceiver.register there.
     */
    protected HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastReceiverActions = new HashMap<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {

        broadcastReceiverActions.put(AppBroadcastReceiver.Action.StoryMarkedRead, bundle -> { updateTimelineReadStories(); });
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SavedTimelineUpdated, bundle -> { updateTimelineSavedStories(); });
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.TextSizeChanged, bundle -> {
            // Font size is injected only once the timeline is ready; before that, the
            // page-finished and commit-visible callbacks inject it themselves.
            if (isTimelineReady) {
                if (binding != null) {
                    WebViewHelper.injectFontSize(binding.webview, binding.webview.getUrl());
                }
            }
        });
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.KeyStoreWritten, bundle -> {
            if (binding != null) {
                // Forwards the written key from the broadcast bundle to the page so it can refresh
                // that keystore entry.
                PugpigBridgeService.postKeystoreUpdate(binding.webview, bundle.getString("Key"));
            }
        });
        // The receiver lives from onCreate to onDestroy, longer than the view, which is why each
        // handler checks binding.
        broadcastReceiver = AppBroadcastReceiver.register(App.getContext(), broadcastReceiverActions);

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The binding is built only once per fragment instance, so a recreated view reuses the
        // same WebView and loaded page instead of reloading; onBindView assigns binding itself.
        if (binding == null) {
            binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timeline, container, false);
            onBindView(inflater, container);
        }

        // Pads the container by the left and right system-bar and cutout insets, leaves the top at
        // zero and asks TabContainerActivity for the bottom padding; the insets are returned
        // unconsumed so child views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            binding.timelineLayoutContainer.setPadding(insets.left, 0, insets.right,
                    TabContainerActivity.requiredBottomInset(getActivity(), insets.bottom));
            return windowInsets;
        });

        return binding.getRoot();
    }

    /**
     * Builds the view state in order: refresh disabled, error helper wired to retry, mask shown,
     * then initTimeline starts the load behind the mask, and finally the auth listener is added.
     */
    protected void onBindView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timeline, container, false);
        binding.swipeRefresh.setEnabled(false);

        errorViewHelper = new LoadingErrorViewHelper(
                binding.timelineError,
                StringUtils.getLocalisableString(R.string.timeline_loading_error_title),
                StringUtils.getLocalisableString(R.string.timeline_loading_error_retry));
        errorViewHelper.retryButton.setOnClickListener(v -> onRetryButtonClicked());

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, App.getTheme().getTimeline_backgroundColour());
        loadingMaskHelper.show();

        initTimeline();

        // Keyed by this.hashCode() so onUnbindView can remove the same listener; on any auth
        // change the page re-reads both authorisation statuses and a shown paywall banner gets to
        // hide itself.
        App.getAuth().addOnAuthChanged(this.hashCode(), authChange -> {
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("authorisationStatus"), null);
            binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("issueAuthorisationStatus"), null);
            if (onAuthChangePaywallBanner != null) onAuthChangePaywallBanner.run();
        });
    }

    /**
     * Tears down what onBindView built: the mask, the WebView (detached from its parent before
     * being destroyed), pending watchdog tasks and the auth listener; nulling binding makes every
     * later callback a no-op.
     */
    protected void onUnbindView() {
        if (this.loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }
        if (binding != null) {
            ViewParent parent = binding.webview.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup)parent).removeView(binding.webview);
            }
            binding.webview.destroy();
        }
        watchDogHandler.removeCallbacksAndMessages(null);
        App.getAuth().removeOnAuthChanged(this.hashCode());
        errorViewHelper = null;
        binding = null;
    }

    @Override
    public void onPause() {
        super.onPause();

        // pause the webview and resume it straight away
        if (isTimelineReady && binding != null) {
            binding.webview.onPause();
            binding.webview.onResume();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // send a tap just off screen to the webview
        if (binding != null) simulateTapEvents(binding.webview, -50, -50);

        // Reported on every resume, so returning to this fragment re-marks it as the current
        // analytics screen with its feed and groups.
        App.getAnalytics().setScreen(getActivity(), getAnalyticsScreenName(), this.getFeedReference(), this.getFeedId(),
                null, this.getAnalyticsTabGroup(), this.getAnalyticsFilterGroup());
    }

    @Override
    public void onDestroy() {
        // The view is torn down before the receiver is unregistered, and both happen before
        // super.onDestroy.
        onUnbindView();
        if (broadcastReceiver != null) {
            broadcastReceiver.unregister();
            broadcastReceiver = null;
        }
        super.onDestroy();
    }

    /**
     * Example: feed id "news" gives getUrlRewriter().sourceURL("/t/news"); a null or empty id
     * gives "", which timelineInfo passes to the page as sourceURL.
     */
    protected String getSourceUrl() {
        String feedId = getFeedId();
        if (!TextUtils.isEmpty(feedId)) {
            return getUrlRewriter().sourceURL(String.format("/t/%s", feedId));
        }
        return "";
    }

    /**
     * Example: type "saved" gives "/saved"; used as the screen name for opened content and
     * timeline analytics events.
     */
    private String getScreenName() {
        return "/" + getType();
    }

    public void scrollToTop() {
        if (binding != null) {
            binding.webview.scrollTo(0, 0);
        }
    }

    /**
     * Returns -1 when there is no view, which can't be a real WebView scroll offset.
     */
    public int getScrollYPosition() {
        return binding != null ? binding.webview.getScrollY() : -1;
    }

    /**
     * Clears both flags and cancels the previous watchdog first, so a timeout from an earlier load
     * can't put the error view over the new one; does nothing without a view.
     */
    protected void reloadWebView() {
        if (binding != null) {
            isPageReady = false;
            isTimelineReady = false;
            watchDogHandler.removeCallbacksAndMessages(null);

            if (errorViewHelper != null) errorViewHelper.hide();
            if (loadingMaskHelper != null) loadingMaskHelper.show();

            binding.webview.loadBoltUrl(getTimelineUrl());
        }
    }

    private void initTimeline() {

        if (binding == null) return;

        // The WebView is configured before the bridge and client are attached, and the client is
        // set before reloadWebView starts the first load.
        WebViewHelper.configureWebView(this, binding.webview, getTitle(), false, false);

        TimelineBridge bridgeService = this.getTimelineBridge();
        // The page reaches the bridge under the global name "pugpigBridgeService";
        // getTimelineBridge lets subclasses supply a bridge with more methods.
        binding.webview.addJavascriptInterface(bridgeService, "pugpigBridgeService");

        // Every scroll change is passed to timelineDidScrollY, which does nothing unless a
        // subclass overrides it.
        binding.webview.setOnScrollChangeListener((v, scrollX, scrollY, oldScrollX, oldScrollY) -> timelineDidScrollY(scrollY, oldScrollY));
        binding.webview.setAttachedSwipeRefreshLayout(binding.swipeRefresh);

        binding.webview.setWebViewClient(new WebViewHelperClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                WebViewHelper.injectFontSize(view, url);

                // onPageFinished can fire more than once for one load; this guard arms the
                // watchdog only the first time, and because showError's about:blank load also
                // finishes, it doesn't arm a second watchdog.
                if (!isPageReady) {
                    isPageReady = true;
                    if (!isTimelineReady) {
                        if (isDirectTimeline()) {
                            isTimelineReady = true;
                            showTimeline();
                        }
                        else {
                            // if the timeline has not reported ready via the javascript bridge in time, show the error view
                            watchDogHandler.postDelayed(() -> {
                                // Example: page finished at t; if timelineIsReady hasn't set the
                                // flag by t + 10 s, the error view replaces the page.
                                if (!isTimelineReady) {
                                    App.getLog().d("Timeline %s failed to load content (watchdog) - should reset timelines?", getFeedId());
                                    showError();
                                }
                            }, timelineGuardTimeout);
                        }
                    }
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                WebViewHelper.injectFontSize(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Link taps are tagged with this timeline's type and analytics groups before being
                // passed to the client's standard handling, whose result decides whether the
                // WebView loads the URL itself.
                String groupName = getAnalyticsTabGroup();
                String filterName = getAnalyticsFilterGroup();
                App.DeepLinkSource deepLinkSource = new App.DeepLinkSource(getType(), null, groupName, filterName);
                return standardShouldOverrideUrlLoading(getActivity(), view, request, deepLinkSource);
            }

            @Override
            public void onWebViewReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onWebViewReceivedError(view, errorCode, description, failingUrl);

                App.getLog().i("Timeline load error %d %s / %s", errorCode, description, failingUrl);

                // only show the error view when the page itself failed to load
                String webViewUrl = view.getUrl();
                // Only a failure of the main document, whose URL equals the WebView's current URL,
                // shows the error view; failing sub-resources and errors after the timeline is
                // ready leave the page in place.
                if (!isTimelineReady && webViewUrl != null && webViewUrl.equals(failingUrl)) {
                    showError();
                }
            }
        });

        reloadWebView();
    }

    /**
     * stopLoading runs before the reload so that a still-running load, possibly the blank page
     * from showError, isn't left running after the flags are reset.
     */
    protected void onRetryButtonClicked() {
        if (binding != null) {
            binding.webview.stopLoading();
            reloadWebView();
        }
    }

    /**
     * A null action sends the plain stories update; otherwise the action goes as a payload, e.g.
     * "refresh" becomes { 'updateAction': "refresh" }, with JSONObject.quote adding quotes and
     * escapes.
     */
    protected void updateTimeline(String updateAction) {
        if (binding != null) {
            String script = (updateAction == null) ? PugpigBridgeService.getUpdateScriptFor(TimelineBridge.SCRIPT_STORIES)
                    : PugpigBridgeService.getUpdateScriptFor(TimelineBridge.SCRIPT_STORIES, "{ 'updateAction': " + JSONObject.quote(updateAction) + " }");
            binding.webview.evaluateJavascript(script, null);
        }
    }

    private void updateTimelineReadStories() {
        if (binding != null) {
            String script = PugpigBridgeService.getUpdateScriptFor("readStories");
            binding.webview.evaluateJavascript(script, null);
        }
    }

    private void updateTimelineSavedStories() {
        if (binding != null) {
            String script = PugpigBridgeService.getUpdateScriptFor("savedStories");
            binding.webview.evaluateJavascript(script, null);
        }
    }

    protected void showTimeline() {
        if (this.loadingMaskHelper != null) loadingMaskHelper.hide();
    }

    /**
     * Runs only while the error view is hidden, so the watchdog and a load error can't both
     * display it; the message depends on whether the device reports a connection.
     */
    protected void showError() {
        if (binding != null && errorViewHelper != null && !errorViewHelper.isVisible()) {

            if (this.loadingMaskHelper != null) this.loadingMaskHelper.hide();
            String errorMessage = StringUtils.getLocalisableString(App.getDevice().isConnected()? R.string.timeline_loading_error_readytimeout : R.string.not_online_message);
            errorViewHelper.displayError(errorMessage, true);

            binding.webview.stopLoading();
            // Replaces the half-loaded timeline with a blank page; isTimelineReady stays false
            // until the retry button reloads.
            binding.webview.loadUrl("about:blank");
        }
    }

    private String localizeURLForTimeline(URL url) {
        // Each theme CSS URL is converted through the rewriter's noxyURL before it is sent to the
        // page.
        return getUrlRewriter().noxyURL(url.toExternalForm());
    }

    /**
     * Factory hook so subclasses can expose extra bridge methods under the same JavaScript name.
     */
    protected TimelineBridge getTimelineBridge() {
        return new TimelineBridge();
    }

    protected class TimelineBridge extends PugpigBridgeService {

        protected static final String SCRIPT_STORIES = "stories";

        @Override
        public String rawBaseUrl() {
            return App.getBoltTimelineHtmlUrl();
        }

        @Override
        @JavascriptInterface
        public boolean providerAction(String toastJson) {
            // Returns false when there is no view to act on.
            return binding != null && providerAction(binding.webview, toastJson);
        }

        @JavascriptInterface
        public void viewArticle(String contentJson) {

            // A locked story with no URL can't be opened, so the paywall dialog is shown instead;
            // otherwise the raw JSON is handed to the content screen. Calls with null JSON or no
            // activity are ignored.
            if (contentJson != null) {
                Story story = new Story(contentJson);
                Activity activity = getActivity();
                if (activity != null) {
                    if(App.getPaywallManager().isLocked(story) && TextUtils.isEmpty(story.getUrl())) {
                        activity.runOnUiThread(() -> PaywallDialogFragment.start(activity, story, getAnalyticsTabGroup(), getAnalyticsFilterGroup()));
                    } else {
                        activity.runOnUiThread(() -> ContentGroupFragment.start(activity, getScreenName(),
                                getFeedId(), getFeedReference(), contentJson, getRetainCarouselState()));
                    }
                }
            }
        }

        @JavascriptInterface
        public void timelineIsReady(String bootJson) {
            if (bootJson != null) {
                // The flag is set on the UI thread, where the watchdog also reads it, so a
                // watchdog that runs later sees it and does nothing.
                if (getActivity() != null) getActivity().runOnUiThread(() -> {
                    JSONObject infoObj = JSONUtils.parse(bootJson);
                    // Only the page's reported "version" field is read from the boot JSON, and
                    // only for the log line.
                    App.getLog().d("Timeline %s successfully loaded content (v %s)", getFeedId(), infoObj.optString("version"));
                    isTimelineReady = true;
                    showTimeline();
                });
            }
        }

        @JavascriptInterface
        public void clearForwardTouchesWithin() {
            // Removes every touch area the page registered; forwardTouchesWithin adds areas
            // described by the page's JSON.
            App.runOnMainThread(() -> { if (binding != null) binding.webview.clearStealTouchAreas(); });
        }

        @JavascriptInterface
        public void forwardTouchesWithin(String jsonString) {
            App.runOnMainThread(() -> { if (binding != null) binding.webview.addStealTouchAreasFromJson(jsonString); });
        }

        @JavascriptInterface
        public String stories() {
            // Wraps the subclass array as {"stories": [...]}; a null array would be rendered as
            // {"stories": null} by string concatenation.
            JSONArray stories = getStories();
            String jsonString = "{\"stories\": " + stories + "}";
            return jsonString;
        }

        @JavascriptInterface
        public String timelineInfo() {
            // Builds the themeURL array by hand: two CSS URLs give ["u1","u2"], none gives [].
            StringBuilder urlsString = new StringBuilder("[");
            boolean urlsStringJoin = false;
            for (URL url : App.getConfig().timelineCSSURLs) {
                if (urlsStringJoin) urlsString.append(',');
                urlsString.append('"');
                urlsString.append(localizeURLForTimeline(url));
                urlsString.append('"');
                urlsStringJoin = true;
            }
            urlsString.append(']');
            String infoJsonString = "{\"themeURL\": " + urlsString + ", \"sourceURL\": \"" + getSourceUrl() +
                "\",\"timelineType\": \"" + getType() +
                "\",\"debugLogs\": " + (AppUtils.isDebugMode() || App.getLog().getUserLogLevel().atLeast(Log.LogLevel.DEBUG)) + "}";

            JSONObject infoJSON = JSONUtils.parse(infoJsonString);
            // Subclass entries from getTimelineInfo are added to the base object after it is
            // parsed, one per key.
            for (Map.Entry<String, JSONObject> pair : getTimelineInfo().entrySet()) {
                JSONUtils.put(infoJSON, pair.getKey(), pair.getValue());
            }
            return infoJSON.toString();
        }

        @Override
        @JavascriptInterface
        public void showToolTip(String toastJson) {
            if (toastJson != null && binding != null) {
                App.runOnMainThread(() -> {
                    // Rechecked on the main thread because the view may be destroyed between the
                    // bridge call and the posted task.
                    if (binding != null)
                        App.INSTANCE.tooltipManager.scheduleTip(toastJson, TimelineFragment.this, binding.webview);
                });
            }
        }

        @Override
        @JavascriptInterface
        public void fireToast(String toastJson) {
            if (toastJson != null && binding != null && binding.webview != null) {
                App.runOnMainThread(() -> App.INSTANCE.toastManager.showToastFromJson(toastJson));
            }
        }

        @Override
        @JavascriptInterface
        public void trackAnalyticsEvent(String eventJson) {
            if (!TextUtils.isEmpty(eventJson)) {
                JSONObject json = JSONUtils.parse(eventJson);
                // Events carrying a "story" key are tracked as timeline events with this screen
                // name; any other event goes through the generic JSON tracker.
                if (json.has("story")) {
                    App.getAnalytics().trackSendTimelineAnalyticsEvent(getScreenName(), eventJson, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                } else {
                    App.getAnalytics().trackSendJSONAnalyticsEvent(eventJson, null, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
                }
            }
        }

        @Override
        @JavascriptInterface
        public void playAudio(String payload) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                // playAudio expects a single JSON object; queueAudio below expects a JSON array,
                // and input that fails to parse there is logged and dropped.
                AudioUtil.handleAudioPayload(activity, JSONUtils.parse(payload));
            }
        }

        @Override
        @JavascriptInterface
        public void queueAudio(String bridgeSubmission) {

            FragmentActivity activity = getActivity();
            if (activity == null) return;

            try {
                JSONArray playlistArray = new JSONArray(bridgeSubmission);
                AudioUtil.handleAudioPayload(activity, playlistArray);
            } catch (JSONException e) {
                App.getLog().w("Invalid Bridge Submission for 'queueAudio': %s", e.toString());
            }
        }

        @Override
        @JavascriptInterface
        public void openAudioPlayer() {
            Activity activity = getActivity();
            // Only a TabContainerActivity can navigate to the audio player; in any other activity
            // the call does nothing.
            if (activity instanceof  TabContainerActivity) {
                activity.runOnUiThread(()-> {
                    TabContainerActivity tabContainerActivity = (TabContainerActivity) activity;

                    // Navigate to the global action that opens the audio player
                    NavDirections navigation = NavGraphDirections.actionGlobalAudioPlayer();
                    tabContainerActivity.navigate(navigation);
                });
            }
        }

        @JavascriptInterface
        public String shouldViewWidget(String widgetJson) {
			              // Returns the strings "true" or "false" to the page: "true" only when
			              // the story has an id and isn't locked after the paywall read; null JSON
			              // or an empty id give "false" with no dialog.
			              if (widgetJson != null) {
			                  Story story = new Story(widgetJson);

			                  if(!TextUtils.isEmpty(story.getId())) {

			                      PaywallManager paywallManager = App.getPaywallManager();

			                      // wait for the paywall read to complete
			                      CountDownLatch readSignal = new CountDownLatch(1);
			                      // The bridge thread blocks on the latch until the paywall read's
			                      // callback counts it down, so isLocked below sees the result of
			                      // that read; an interrupt ends the wait early.
			                      paywallManager.read(story, null, () -> {
			                          readSignal.countDown();
			                      });
			                      try {
			                          readSignal.await();
			                      } catch (InterruptedException e) {}

			                      if (!paywallManager.isLocked(story)) {

			                          if (paywallManager.isPaywallUnlocked(story)) {
										   final String feedId = story.getFeedId();
    									   // Skips the banner when one is already shown for this
    									   // feed; the check is repeated on the main thread
    									   // because another call may set paywallBannerId before
    									   // the posted task runs.
    									   if (!feedId.equals(paywallBannerId)) {

										          // display timeline banner widget
										          new Handler(Looper.getMainLooper()).post(() -> {
	  										          if (!feedId.equals(paywallBannerId) && binding != null) {
												          Fragment paywallBanner = App.getPaywallManager().getBannerFragment(story);
   												          if (paywallBanner != null) {
   													          // Recording the feed id first makes later widget
   													          // checks for the same feed skip the banner.
   													          paywallBannerId = feedId;
   													          binding.paywallBannerContainer.setVisibility(View.VISIBLE);
				                                              getChildFragmentManager().beginTransaction()
												                                        .replace(R.id.paywall_banner_container, paywallBanner, PAYWALL_BANNER_TAG)
												                                        .commit();

													          // Run by the auth listener from onBindView: once the
													          // user is authorised for the banner's feed, the
													          // container is hidden and both fields are cleared,
													          // so a later widget may show a banner again.
													          onAuthChangePaywallBanner = () -> {
														          if (App.getAuth().isAuthorisedForFeed(paywallBannerId)) {
			                      									      binding.paywallBannerContainer.setVisibility(View.GONE);
				                      										  onAuthChangePaywallBanner = null;
														   				      paywallBannerId = null;
													              	}
												                  };
    										         }
												  }
									          });
									      }
								      }

			                          return "true";
			                      }
			                      else {
								      // A locked story returns "false" to the page and, if an
								      // activity is still attached, the paywall dialog opens on
								      // the main thread.
								      new Handler(Looper.getMainLooper()).post(() -> {
	                                      FragmentActivity activity = getActivity();
										  if (activity != null) {
											   PaywallDialogFragment.start(activity, story, getAnalyticsTabGroup(), getAnalyticsFilterGroup());
										  }
								      });
							      }
			                  }
			              }
                        return "false";
        }
    }

	/**
	 * Set when a paywall banner is shown, run on each auth change, and cleared when that feed
	 * becomes authorised.
	 */
	Runnable onAuthChangePaywallBanner = null;
    /**
     * Tag for the banner child fragment, replaced in R.id.paywall_banner_container each time a
     * banner is shown.
     */
    final String PAYWALL_BANNER_TAG = "com.altero.pugpigbolt.ui.fragment.TimelineFragment.PAYWALL_BANNER_TAG";
	/**
	 * Feed id of the banner currently shown, or null when there is none.
	 */
	private String paywallBannerId = null;
	
    /**
     * Sends a DOWN then an UP event at the same point with the current uptime; skipped if the view
     * isn't attached. onResume uses (-50, -50), outside the view's bounds.
     */
    private static void simulateTapEvents(View view, float x, float y) {
        if (!view.isAttachedToWindow()) return;

        // tap DOWN event
        MotionEvent downEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_DOWN,
                x, y,
                0
        );
        view.dispatchTouchEvent(downEvent);
        // Each event comes from MotionEvent's pool and is recycled straight after dispatch.
        downEvent.recycle();

        // tap UP event
        MotionEvent upEvent = MotionEvent.obtain(
                SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(),
                MotionEvent.ACTION_UP,
                x, y,
                0
        );
        view.dispatchTouchEvent(upEvent);
        upEvent.recycle();
    }

    // override to react to webview on scroll
    protected void timelineDidScrollY(int scrollY, int oldY) {}

}
