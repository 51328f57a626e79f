/*
 * Shows a web-view timeline for one feed and keeps its stories up to date. onCreate resolves the
 * FeedReference through a FeedResultViewModel, which is either its own or the parent fragment's,
 * and starts a fetch. Each StoriesFeed.fetch callback is posted to the main thread and handed to
 * handleResponse, which stores successful stories, refreshes the updateTimeInfo timestamps and
 * calls showTimeline once the first content arrives. The flags isContentFetching, isContentReady
 * and hasCreatedView are shared by the fetch, display, refresh and broadcast paths.
 * FeedTimelineBridge exposes updateTimeInfo to page script as JSON.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.Category;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.CachePolicy;
import com.altero.pugpigbolt.net.DownloadMethod;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.viewmodel.FeedResultViewModel;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class FeedTimelineFragment extends TimelineFragment {
    /**
     * Anchor id from the arguments; when non-empty, getSourceUrl appends it as a URL fragment.
     */
    protected String storyAnchorId = null;

    private FeedReference feedReference = null;

    private FeedResultViewModel viewModel = null;
    /**
     * Starts as EMPTY so getStories and getTimelineInfo never read null; handleResponse replaces
     * it only with successful responses.
     */
    private StoriesFeed.Response storyFeedResponse = StoriesFeed.Response.EMPTY;
    /**
     * Becomes true on the first successful fetch, or at once for a direct timeline; showTimeline
     * waits on it.
     */
    private boolean isContentReady = false;
    /**
     * Set while a StoriesFeed.fetch is outstanding; asyncDownload ignores new requests until it
     * clears.
     */
    private boolean isContentFetching = false;
    private DateFormat dateFormat;
    private final JSONObject updateTimeInfo = new JSONObject();

    /**
     * True only between onBindView and onUnbindView, so broadcast handlers don't reload a timeline
     * that has no view.
     */
    private boolean hasCreatedView = false;
    private View adView = null;
    /**
     * True when this fragment is not hosted by a TimelineGroupFragment; it then builds its own
     * view model and shows its own toolbar.
     */
    private boolean isDynamic = false;
    /**
     * Sum of absolute scroll movement, used only until the feed is marked viewed.
     */
    private int totalScrolledY = 0;

    //Creates navigation directions with required arguments for the supplied feed id
    public static NavDirections createBundleForFeedId(String feedId, String analyticsTabGroup, String analyticsFilterGroup, boolean retainCarouselState) {
        // Tab group defaults to "Dynamic" and is overridden only by a non-null argument; the
        // filter group stays unset when its argument is null.
        NavGraphDirections.ActionGlobalDynamicTimeline directions = NavGraphDirections.actionGlobalDynamicTimeline().setFeedId(feedId).setAnalyticsTabGroup("Dynamic").setRetainCarouselState(retainCarouselState);
        if (analyticsTabGroup != null) {
            directions.setAnalyticsTabGroup(analyticsTabGroup);
        }
        if (analyticsFilterGroup != null) {
            directions.setAnalyticsFilterGroup(analyticsFilterGroup);
        }
        return directions;
    }


    /**
     * Builds a standalone instance with only the feed id and anchor id set in its arguments
     * bundle.
     */
    public static Fragment create(String feedId, String storyAnchorId) {
        Fragment fragment = new FeedTimelineFragment();

        FeedTimelineFragmentArgs args = new FeedTimelineFragmentArgs.Builder()
                .setFeedId(feedId)
                .setStoryAnchorId(storyAnchorId)
                .build();
        fragment.setArguments(args.toBundle());

        return fragment;
    }


    public static NavDirections createDynamicBundle(String dynamicFeed, String analyticsTabGroup, String analyticsFilterGroup) {
        // Uses a dynamic feed value instead of a feed id and leaves the retain-carousel flag at
        // its default.
        NavGraphDirections.ActionGlobalDynamicTimeline directions = NavGraphDirections.actionGlobalDynamicTimeline().setDynamicFeed(dynamicFeed).setAnalyticsTabGroup("Dynamic");
        if (analyticsTabGroup != null) {
            directions.setAnalyticsTabGroup(analyticsTabGroup);
        }
        if (analyticsFilterGroup != null) {
            directions.setAnalyticsFilterGroup(analyticsFilterGroup);
        }
        return directions;
    }


    @Override
    FeedReference getFeedReference() {
        return feedReference;
    }


    @Override
    String getFeedId() {
        // Null until the feed reference resolves, which lets log calls and timelineDidScrollY run
        // before then.
        return (feedReference != null) ? feedReference.identifier : null;
    }


    @Override
    String getTitle() {
        if (feedReference != null) {
            // A draft feed titled "News" gives "[Draft] News"; with no feed reference the title is
            // empty.
            return (feedReference.isDraft) ? "[Draft] " + feedReference.title : feedReference.title;
        }
        return "";
    }


    @Override
    protected String getType() {
        return ScreenType.Timeline.name();
    }


    @Override
    protected String getAnalyticsScreenName() {
        // Uses the view model, so this needs onCreate to have run first.
        return viewModel.getAnalyticsScreenName(getFeedId());
    }


    @Override
    protected String getAnalyticsTabGroup() {
        return viewModel.getAnalyticsTabGroup();
    }


    @Override
    protected String getAnalyticsFilterGroup() {
        return viewModel.getAnalyticsFilterGroup();
    }


    @Override
    protected URLRewriter getUrlRewriter() {
        // Without a resolved feed, the app-wide rewriter is used.
        return (feedReference != null) ? feedReference.urlRewriter : App.getURLWriter();
    }


    @Override
    protected String getTimelineUrl() {
        // The direct URL is reached only when isDirectTimeline has confirmed both feedReference
        // and directUrl are non-null.
        return getUrlRewriter().noxyURL(isDirectTimeline() ? feedReference.directUrl.toString() : App.getBoltTimelineHtmlUrl());
    }


    @Override
    protected JSONArray getStories() {
        return storyFeedResponse.getStories();
    }


    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        // Keys are added only when their data exists, so the map may be empty.
        Map<String,JSONObject> ret = new HashMap<String,JSONObject>();
        if (feedReference!=null) {
            ret.put("feedReference",feedReference.rawEntry);
        }
        JSONObject metaData = storyFeedResponse.getMetadata();
        // Metadata is included only when it has at least one entry.
        if (metaData.length()>0){
            ret.put("metadata",metaData);
        }
        return ret;
    }

    @Override
    protected boolean getRetainCarouselState() {
        return viewModel.getRetainCarouselState();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        //Check to see if we have arguments.
        Bundle bundle;
        // Arguments may be missing, so an empty bundle keeps fromBundle working.
        if (getArguments() == null) {
            bundle = new Bundle();
        } else {
            bundle = getArguments();
        }

        //Adds in any saved instance state
        if (savedInstanceState != null) {
            // putAll lets saved-state entries overwrite argument entries that use the same key.
            bundle.putAll(savedInstanceState);
        }

      final FeedTimelineFragmentArgs args = FeedTimelineFragmentArgs.fromBundle(bundle);

        // Decides whether to build a view model here or to share the parent's.
        this.isDynamic = !(getParentFragment() instanceof TimelineGroupFragment);

//      Create the viewmodel and observe the category feed result.
        if (this.isDynamic) {
          // Missing groups fall back: the screen group to "", the tab group to the screen group,
          // and the filter group to "".
          final String analyticsScreenGroup = (args.getAnalyticsScreenGroup() != null) ? args.getAnalyticsScreenGroup() : "";
          final FeedResultViewModel.Factory factory = new FeedResultViewModel.Factory(
            null,
            args.getFeedId(),
            null,
            args.getDynamicFeed(),
            analyticsScreenGroup,
            (args.getAnalyticsTabGroup() != null) ? args.getAnalyticsTabGroup() : analyticsScreenGroup,
            (args.getAnalyticsFilterGroup() != null) ? args.getAnalyticsFilterGroup() : "",
            args.getRetainCarouselState()
          );
          viewModel = new ViewModelProvider(this, factory).get(FeedResultViewModel.class);
        } else {
            // Shares the parent's view model, so the feed result comes from the group that hosts
            // this timeline.
            viewModel = new ViewModelProvider(requireParentFragment()).get(FeedResultViewModel.class);
        }

        this.storyAnchorId = args.getStoryAnchorId();
        this.feedReference = viewModel.getFeedReference(args.getFeedId());
        // When the feed is not known yet, one observer waits for the next feed result, re-resolves
        // the reference, removes itself so it runs only once, and retries the download.
        if (feedReference == null) {
            final LiveData<FeedResult> result = viewModel.getFeedResult();
            result.observe(this, new Observer<FeedResult>() {
                @Override
                public void onChanged(FeedResult feedResult) {
                    feedReference = viewModel.getFeedReference(args.getFeedId());
                    result.removeObserver(this);
                    asyncDownload(true,null, "loading after OPDS");
                }
            });
        }
        App.getLog().d("Feed %stimeline %s (%s) created", this.isDynamic ? "dynamic " : "", args.getFeedId(), getFeedId());

        // With a null feedReference this call only logs; the observer above triggers the real
        // fetch later.
        asyncDownload(true,null, "loading");

        // Refetches on foreground, allowing stale data, but only while a view exists.
        broadcastReceiverActions.put(AppBroadcastReceiver.Action.ApplicationForegrounded, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle noParameter) {
                if (FeedTimelineFragment.this.hasCreatedView) {
                    asyncDownload(true, null, "foregrounded");
                }
            }
        });

        broadcastReceiverActions.put(AppBroadcastReceiver.Action.SessionExpired, new IRunnableWith<Bundle>() {
            @Override
            public void run(Bundle noParameter) {
                if (FeedTimelineFragment.this.hasCreatedView) {
                    reloadWebView();
                }
            }
        });

        // UTC timestamps exposed to the page through the updateTime bridge call
        this.dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Both fields start at the creation time so updateTime returns values before any fetch
        // completes.
        JSONUtils.put(this.updateTimeInfo, "dateTime", dateFormat.format(new Date()));
        JSONUtils.put(this.updateTimeInfo, "lastCheckedDateTime", dateFormat.format(new Date()));

        super.onCreate(savedInstanceState);
    }


    @Override
    public void onBindView(LayoutInflater inflater, ViewGroup container) {
        super.onBindView(inflater, container);

        if (this.isDynamic) {
            // Feed theme values win; otherwise the app theme's timeline-picker background and
            // toolbar tint are used.
            final FeedReference.FeedTheme feedTheme = (feedReference != null) ? feedReference.getTheme() : null;
            final int toolbarColour = (feedTheme != null) ? feedTheme.getToolbarBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour();
            final int tintColour = (feedTheme != null) ? feedTheme.getToolbarTintColour() : App.getTheme().getTimeline_toolbar_tintColour();
            final String imageUrl = (feedTheme != null && feedTheme.toolbarLogoImageUrl != null) ? feedTheme.toolbarLogoImageUrl.toExternalForm() : null;
            final String title = (feedReference != null) ? feedReference.title : "";

            binding.toolbarFrame.setVisibility(View.VISIBLE);
            MaterialToolbarExtKt.setTint(binding.toolbar, tintColour);
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, toolbarColour);
            MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));

            MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, requireContext());
            TimelineGroupFragment.setToolbarTitleLogo(getContext(), title, imageUrl, BoltTheme.ToolbarTitleMode.image, binding.toolbar, binding.toolbarCustomView);
        } else {
            // Embedded timelines show no toolbar of their own and only apply the status shim in
            // the picker colour.
            MaterialToolbarExtKt.applyStatusShimIfNeeded(binding.toolbar, binding.toolbarStatusShim, App.getTheme().getTimelinepicker_backgroundColour());
        }
        initAd();
        binding.swipeRefresh.setColorSchemeColors(App.getTheme().getTimeline_pull_to_refresh_icon_colour());
        binding.swipeRefresh.setProgressBackgroundColorSchemeColor(App.getTheme().getTimeline_pull_to_refresh_background_colour());
        binding.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                binding.swipeRefresh.setRefreshing(true);

                AppUtils.vibrate();
                App.getAnalytics().trackTimelinePullToRefresh(getFeedReference(), getAnalyticsTabGroup(), getAnalyticsFilterGroup());

                // A user refresh disallows stale fallback and waits with no real timeout; passing
                // DownloadMethod.User also triggers an edition prefetch on success.
                asyncDownload(false, DownloadMethod.User, "pull-to-refresh");
            }
        });
        // Set last, after the toolbar, ad and refresh listener exist.
        this.hasCreatedView = true;
    }


    @Override
    protected void onUnbindView() {
        // When binding is null the flag and ad view are left unchanged.
        if (binding!=null){
            binding.swipeRefresh.setOnRefreshListener(null);
            this.hasCreatedView = false;
            if (adView != null) {
                // The ad view is destroyed and the container emptied so a later onBindView can add
                // a fresh one through initAd.
                App.getAdProvider().destroyAdView(adView);
                binding.timelineAdvertContainer.removeAllViews();
                adView = null;
            }
        }

        super.onUnbindView();
    }


    @Override
    protected void onRetryButtonClicked() {
        // Retries allow stale fallback; the call is ignored if a fetch is still running.
        asyncDownload(true,null,"retry");
        super.onRetryButtonClicked();
    }


    @Override
    protected void timelineDidScrollY(int oldY, int newY) {
        String feedId = getFeedId();
        // Counting stops once the feed is viewed; with a screen major size of 2000, scrolling down
        // 600 and up 500 gives 1100, which passes the 1000 threshold and marks the feed viewed.
        if (!TextUtils.isEmpty(feedId) && !FeedReference.hasViewedFeed(feedId)) {
            totalScrolledY += Math.abs(oldY - newY);
            if (totalScrolledY > App.getDevice().getScreenMajorSize()/2) {
                FeedReference.setFeedViewed(feedId);
            }
        }
    }

    @Override
    protected void showTimeline() {
        // Direct timelines need no fetched stories; others wait for content and show an error only
        // when no fetch is pending, since a pending fetch will call this again from
        // handleResponse.
        if (this.isTimelineReady) {
            if (isDirectTimeline()) {
                this.isContentReady = true;
            } else if (!this.isContentReady) {
                if (!this.isContentFetching) {
                    App.getLog().d("Timeline %s failed - ready with no pending content", getFeedId());
                    showError();
                }
                return;
            }
            super.showTimeline();
            // The binding may be gone when this runs from a late response.
            if (binding!=null)
                binding.swipeRefresh.setEnabled(true);
        }
    }

    @Override
    protected String getSourceUrl(){
        String sourceUrl = super.getSourceUrl();
        if (!TextUtils.isEmpty(this.storyAnchorId)) {
            // For example, a source URL "page.html" with anchor "s42" becomes "page.html#s42".
            return String.format("%s#%s",sourceUrl,this.storyAnchorId);
        }
        return sourceUrl;
    }

    @Override
    protected boolean isDirectTimeline() {
        return feedReference!=null && feedReference.directUrl!=null;
    }

    private void asyncDownload(boolean allowStaleOnFail, final DownloadMethod method, String reason){
        App.getLog().d("Request timeline %s download: %s %s", getFeedId(), reason, this.isContentFetching ? "(ignore)" : "");
        // Only one fetch runs at a time, and none without a feed reference.
        if (feedReference!=null && !isContentFetching) {
            // Stale-allowed requests use a Timeout of 2 with the stale-fallback cache policy;
            // otherwise standard HTTP caching with a timeout that never fires.
            Timeout timeout = allowStaleOnFail ? new Timeout(2) : Timeout.distantFuture;
            CachePolicy cachePolicy = allowStaleOnFail ? CachePolicy.HTTP_STANDARD_STALE_FALLBACK : CachePolicy.HTTP_STANDARD;
            this.isContentFetching = true;
            StoriesFeed.fetch(this.feedReference,cachePolicy,timeout,new IRunnableWith<StoriesFeed.Response>(){
                @Override
                public void run(final StoriesFeed.Response response){
                    // The fetch callback may arrive on another thread, so handling is posted to
                    // the main looper, where views may be touched.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Cleared before handleResponse so that showTimeline, called from it,
                            // sees no pending fetch and can show an error on failure.
                            FeedTimelineFragment.this.isContentFetching = false;
                            handleResponse(response);
                            // Prefetch runs only for requests that gave a method, which here is
                            // only pull-to-refresh, and only on success.
                            if (method != null && response.isSuccessful()) {
                                App.getEditionLibrary().prefetch(FeedTimelineFragment.this.feedReference.identifier, method);
                            }
                        }
                    });
                }
            });
        }
    }

    private void handleResponse(StoriesFeed.Response storyFeedResponse){
        // A failed response keeps the previous stories, but its timestamp and the refresh state
        // are still applied.
        boolean response = storyFeedResponse.isSuccessful();
        App.getLog().i("Timeline updated: feedId:%s sent-%s changed-%s (%s)", this.getFeedId(), this.isContentReady, storyFeedResponse.hasChanged(), this.dateFormat.format(new Date(storyFeedResponse.getResponseTimestamp())));
        if (response) {
            this.storyFeedResponse = storyFeedResponse;
        }
        final Date timestamp = new Date(storyFeedResponse.getResponseTimestamp());
        JSONUtils.put(this.updateTimeInfo, "dateTime", this.dateFormat.format(timestamp));
        JSONUtils.put(this.updateTimeInfo, "lastCheckedDateTime", this.dateFormat.format(new Date()));

        // Read before clearing the spinner so updateTimeline can report "PullToRefresh" as the
        // cause.
        boolean isRefreshing = this.binding!=null && this.binding.swipeRefresh.isRefreshing();

        if (isRefreshing)
            this.binding.swipeRefresh.setRefreshing(false);

        // Tells the page to call updateTime again, but only once the page has loaded.
        if (this.binding!=null && this.isPageReady)
            this.binding.webview.evaluateJavascript(PugpigBridgeService.getUpdateScriptFor("updateTime"), null);

        this.updateTimeline(isRefreshing ? "PullToRefresh" : null);

        // Only the first response decides between showing the timeline and the error; later
        // responses just update it through updateTimeline.
        if (!isContentReady) {
            if (response) {
                this.isContentReady = true;
                showTimeline();
            } else {
                App.getLog().d("Timeline %s content fetch failed", getFeedId());
                showError();
            }
        }
    }

    private void initAd(){
        // Needs both a feed and an ad provider; otherwise no ad is added and adView stays null.
        if (this.feedReference!=null && App.getAdProvider()!=null) {
            String adUnitId = this.feedReference.dfpAdUnitId;
            if (TextUtils.isEmpty(adUnitId)) {
                // When the feed has no direct ad unit id, the term of the category with this
                // scheme is used.
                Category category = this.feedReference.categoryWithScheme("http://schema.pugpig.com/dfpadunitid");
                if (category!=null){
                    adUnitId = category.term;
                }
            }

            // Ads are skipped when the user info attribute equals the string "true".
            if (!TextUtils.isEmpty(adUnitId) && !"true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"))) {
                Map<String, String> adParams = new HashMap<>();
                adParams.put("platform", "app");
                adParams.put("site", "mobile");
                adParams.put("position", "bottom_leaderboard");
                Map<String, String[]> taxonomies = this.feedReference.taxonomy();
                // Each taxonomy value list is joined with commas, so ["a","b"] becomes "a,b"; a
                // taxonomy key equal to one of the fixed keys overwrites it.
                for (String key : taxonomies.keySet()) {
                    adParams.put(key, String.join(",", taxonomies.get(key)));
                }

                // The listener shows the container on load and hides it on failure, checking
                // binding because it may fire after the view is unbound.
                adView = App.getAdProvider().adViewForId(getActivity(), adUnitId, this.feedReference.dfpAdContentUrls, adParams, new AdProvider.AdListener() {
                    @Override
                    public void onAdLoaded() {
                        if (binding!=null)
                            binding.timelineAdvertContainer.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAdFailed() {
                        if (binding!=null)
                            binding.timelineAdvertContainer.setVisibility(View.GONE);
                    }
                });

                // The provider may return null, and the view may be unbound, so the ad is added
                // only when both exist.
                if (binding!=null && adView != null) {
                    binding.timelineAdvertContainer.addView(adView);
                    binding.timelineAdvertContainer.setBackgroundColor(App.getTheme().timeline_ad_background_colour);
                }
            }
        }
    }


    @Override
    protected TimelineBridge getTimelineBridge() {
        // Each call creates a new bridge instance.
        return new FeedTimelineBridge();
    }


    /**
     * Adds the updateTime call to the base timeline bridge so page script can read the last update
     * times.
     */
    class FeedTimelineBridge extends TimelineBridge {
        protected static final String SCRIPT_UPDATE_TIME = "updateTime";
        @JavascriptInterface
        public String updateTime() {
            // Returns a JSON string holding dateTime, the latest response time, and
            // lastCheckedDateTime, when the last response was handled, both as UTC strings.
            return FeedTimelineFragment.this.updateTimeInfo.toString();
        }
    }

}
