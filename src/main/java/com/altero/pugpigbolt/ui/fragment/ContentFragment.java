/*
 * Shows one article inside a tabbed pager: it builds a web or PDF content view from navigation
 * arguments (a story in JSON or an external URL), then overlays a paywall fragment, an optional
 * meter banner, a bottom advert and a floating provider view. onCreateView binds everything once
 * through onBind, and the content view's delegate later calls showContents, which fades the
 * content in and, for deep links, looks the story up. Auth changes re-run configurePaywall and
 * re-check whether the advert may show. While the parent exposes an app bar, its offset drives
 * spacer height and paywall padding. onResume starts a three-second read timer and tracks screens,
 * onPause cancels it, and onDestroy unregisters the auth listener and tears down the advert and
 * content view.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentContentBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.ContentView;
import com.altero.pugpigbolt.ui.views.ContentViewDelegate;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Listens to the parent ContentGroupFragment's app bar so the spacer, paywall and banner stay
 * clear of it as it collapses.
 */
public class ContentFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener {
    /**
     * Created once in onBind and kept across view recreation until onDestroy nulls it; most
     * methods return early while it is null.
     */
    private FragmentContentBinding binding;
    private LoadingMaskHelper loadingMaskHelper;
    /**
     * Guards showContents so the fade-in and deep-link lookup run at most once per bind.
     */
    private boolean hasShownContents = false;

    private ContentView contentView;
    private View advertView;
    private View floatingView;
    private String floatingViewProviderName;

    private Story story = null;
    /**
     * Null means "only the current story"; onBind sets it to both spread pages, and
     * trackScreenFromStory fills it with the single story on first use.
     */
    private Story[] visibleStories = null;
    private String feedId = null;
    /**
     * Starts as the argument URL; for stories it is replaced with the rewriter's source URL, so
     * showContents treats it as a deep link only when story is still null.
     */
    private String externalUrl = null;
    private String sourceScreen = null;
    /**
     * Keeps the paywall-displayed analytics event to one per fragment instance, however often the
     * fragment resumes.
     */
    private boolean hasTrackedPaywallDisplay;

    /**
     * Top system-bar inset from the insets listener, used to pad the meter banner once the app bar
     * no longer covers the status bar.
     */
    private int activeTopInset = 0;
    /**
     * -1 marks "no offset applied yet"; the insets listener and onDestroyView reset it so the next
     * offset callback re-applies paddings.
     */
    private int appBarLayoutVerticalOffset = -1;

    /**
     * These flags make the paywall and meter child fragments get replaced in only once, while
     * their containers are merely shown or hidden afterwards.
     */
    private boolean hasInflatedPaywall = false;
    private boolean hasInflatedMeter = false;

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // An unchanged offset is skipped, so repeated callbacks do no layout work.
        if (binding == null || contentView == null || appBarLayoutVerticalOffset == verticalOffset) {
            return;
        }

        contentView.onAppBarOffsetChanged(verticalOffset);

        // The spacer tracks the visible part of the app bar: a bar 168 pixels tall at offset -56
        // gives 112.
        int spaceHeight = appBarLayout.getHeight() + verticalOffset;
        setSpaceHeight(spaceHeight);

        // A hidden paywall keeps its old padding unless this is the first offset after a reset.
        if (binding.paywallContainer.getVisibility() == View.VISIBLE || appBarLayoutVerticalOffset == -1) {
            binding.paywallContainer.setPadding(0, 0, 0, spaceHeight);
        }
        // Only the part of the top inset the app bar no longer covers is padded: inset 24 with
        // space 10 gives 14, and with space 112 gives 0.
        binding.paywallBannerContainer.setPadding(0, spaceHeight > activeTopInset ? 0 : activeTopInset - spaceHeight, 0, 0);

        appBarLayoutVerticalOffset = verticalOffset;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding survives onDestroyView, so a returning view reuses the same inflated tree and
        // content view instead of reloading.
        if (binding == null) {
            onBind(inflater, container, savedInstanceState);
        }

        if (getParentFragment() instanceof ContentGroupFragment) {
            // Seeds the spacer from the parent before any offset callback arrives; the listener is
            // removed again in onDestroyView.
            setSpaceHeight(((ContentGroupFragment) getParentFragment()).getAppBarVerticalOffset());

            AppBarLayout appbarLayout = ((ContentGroupFragment) getParentFragment()).getAppbarLayout();
            if (appbarLayout != null) {
                appbarLayout.addOnOffsetChangedListener(this);
            }
        }

        return binding.getRoot();
    }

    private void onBind(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // When arguments exist, saved state is written into that same bundle, so saved values win
        // over arguments with the same keys.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null) {
            args.putAll(savedInstanceState);
        }

        ContentFragmentArgs contentFragmentArgs = ContentFragmentArgs.fromBundle(args);

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content, container, false);
        hasShownContents = false;
        story = null;
        binding.setTheme(App.getTheme());

        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, App.getTheme().getContent_backgroundColour());

        // Side and bottom insets pad the root, while the top inset is left to the spacer and
        // banner padding; resetting the offset forces the next app bar callback to recompute
        // paddings with the new inset.
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, insets) -> {
            Insets systemBars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() |
                            WindowInsetsCompat.Type.displayCutout()
            );

            binding.getRoot().setPadding(systemBars.left, 0, systemBars.right, TabContainerActivity.requiredBottomInset(getActivity(), systemBars.bottom));

            appBarLayoutVerticalOffset = -1;
            activeTopInset = systemBars.top;

            return insets;
        });

        String contentUrl = null;

        externalUrl = contentFragmentArgs.getUrl();
        sourceScreen = contentFragmentArgs.getSourceScreen();

        String adUnitId = null;
        // Deep-link path: the story stays null here and is looked up only after the content is
        // ready, so no advert unit id is known yet.
        if (!TextUtils.isEmpty(externalUrl)) {
            contentUrl = App.getURLWriter().noxyURL(externalUrl);
            sourceScreen = "/Deeplink";
        } else {
            String storyJSON = contentFragmentArgs.getStoryJson();
            story = storyJSON != null ? new Story(storyJSON) : null;
            feedId = contentFragmentArgs.getFeedId();

            if (story != null) {
                // The parent's feed reference is preferred; otherwise, for a feed other than the
                // saved-stories feed, it is fetched synchronously from the catalog on this thread.
                FeedReference feedRef = getParentFragment() instanceof ContentGroupFragment ?
                        ((ContentGroupFragment) getParentFragment()).feedReference : null;

                if (feedRef == null &&
                        feedId != null &&
                        !StoryManager.getSavedFeedId().equals(feedId)) {
                    feedRef = App.getCatalogFeed().getFeedByFeedIdSynchronously(feedId);
                }

                // Without a feed reference the app-wide rewriter is used; it yields both the URL
                // to load and the source URL kept for tracking and deep-link checks.
                URLRewriter urlRewriter = feedRef == null ? App.getURLWriter() :
                        feedRef.urlRewriter;
                if (urlRewriter != null) {
                    contentUrl = urlRewriter.noxyURL(story != null ? story.getAbsoluteUrl() : null);
                    externalUrl = urlRewriter.sourceURL(story.getAbsoluteUrl());
                }

                adUnitId = story.getAdUnitId();
            } else {
                App.getLog().w("No story for content JSON");
            }
        }

        showAdViewIfNeeded(adUnitId);

        // A story with a PDF URL loads that URL into the PDF layout instead of the rewritten web
        // URL.
        boolean isPdfContent = story != null && !TextUtils.isEmpty(story.getPdfUrl());
        int contentTemplateId = isPdfContent ? R.layout.fragment_content_pdf : R.layout.fragment_content_web;
        if (isPdfContent) {
            contentUrl = story.getPdfUrl();
        }

        // The stub is non-null only before its first inflation; afterwards getRoot returns the
        // inflated view, which both layouts must make a ContentView.
        ViewStub stub = binding.contentContainer.getViewStub();
        if (stub != null) {
            stub.setLayoutResource(contentTemplateId);
            stub.inflate();
        }
        contentView = (ContentView) binding.contentContainer.getRoot();
        ((View) contentView).setAlpha(0);
        contentView.setDelegate(new ContentViewDelegate() {
            @Override
            public void onContentReady() {
                showContents();
            }

            @Override
            public ContentGroupFragment contentGroupFragment() {
                return (ContentGroupFragment) getParentFragment();
            }

            @Override
            public ContentFragment contentFragment() {
                return ContentFragment.this;
            }

            @Override
            public void requestProviderView(String providerName, int horizontalGravity, int verticalGravity, JSONObject providerOptions) {
                // Hops to the main thread before touching views in the fragment's own
                // requestProviderView.
                App.runOnMainThread(() -> ContentFragment.this.requestProviderView(providerName, horizontalGravity, verticalGravity, providerOptions));
            }

            @Override
            public void showAppbar(boolean show) {
                ContentGroupFragment contentGroupFragment = contentGroupFragment();
                if (contentGroupFragment != null) {
                    contentGroupFragment.showToolbar(show);
                }
                if (floatingView != null) {
                    // When the app bar is hidden, the provider view's title is hidden too, keeping
                    // both in step.
                    App.getAnalytics().hideProviderViewTitle(floatingViewProviderName, floatingView, !show);
                }
            }
        });

        if (!TextUtils.isEmpty(contentUrl)) {
            if (isPdfContent) {
                String secondPdfUrl = null;
                boolean limitToSinglePage = true;
                Pair<Story, Story> spreadPages = null;
                if (getParentFragment() instanceof ContentGroupFragment) {
                    ContentGroupFragment contentGroupFragment = (ContentGroupFragment) getParentFragment();

                    // The parent decides which stories form the spread containing this PDF and
                    // whether spreads are allowed at all.
                    spreadPages = contentGroupFragment.getSpreadPagesContainingPdfUrl(contentUrl);
                    limitToSinglePage = !contentGroupFragment.allowSpreads();
                }

                if (spreadPages != null) {
                    Story.SpreadAffinity pageAffinity = spreadPages.first != null ? spreadPages.first.getSpreadAffinity() : Story.SpreadAffinity.none;

                    contentUrl = spreadPages.first != null ? spreadPages.first.getPdfUrl() : null;
                    secondPdfUrl = spreadPages.second != null ? spreadPages.second.getPdfUrl() : secondPdfUrl;
                    // Single page when spreads are disallowed, or when the first page exists but
                    // has no spread affinity; otherwise both pages load side by side, the second
                    // possibly null.
                    boolean showSinglePage = limitToSinglePage || (contentUrl != null && pageAffinity == Story.SpreadAffinity.none);
                    if (showSinglePage) {
                        contentView.setContentUrl(contentUrl, false);
                        contentView.setStory(story);
                    } else {
                        contentView.setSpreadContentUrls(contentUrl, secondPdfUrl);
                        contentView.setSpreadStories(spreadPages.first, spreadPages.second);
                        // Both spread pages become visible stories so each gets its own
                        // screen-tracking call.
                        visibleStories = new Story[]{spreadPages.first, spreadPages.second};
                    }
                }
            } else {
                // The story's resource-intensive flag is passed as the second argument; deep links
                // pass false.
                contentView.setContentUrl(contentUrl,
                        story != null && story.isResourceIntensive() ? true : false);
                contentView.setStory(story);
            }

            // Deep links have no story yet; their paywall is configured after the lookup in
            // showContents.
            if (story != null) {
                configurePaywall();
            }

            // Registered only when there is a URL to show, under the same hashCode key that
            // onDestroy removes.
            watchAuthChanges();
        } else {
            App.getLog().w("No URL for content link");
        }
    }

    /**
     * Three-second timer that marks the story read; it exists only between onResume and onPause.
     */
    private CountDownTimer setReadTimer;

    @Override
    public void onPause() {
        super.onPause();

        // Cancelling means leaving before three seconds never marks the story read, and each
        // resume restarts the full countdown.
        if (setReadTimer != null) {
            setReadTimer.cancel();
            setReadTimer = null;
        }

        if (contentView != null) {
            contentView.onPause();
            contentView.persistScrollState();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Mark the story as read once it has stayed on screen for three seconds
        if (story != null && !App.getPaywallManager().isLocked(story) && !StoryManager.hasReadStory(story)) {
            // Locked and already-read stories get no timer; ticks every second are ignored and
            // only onFinish acts.
            setReadTimer = new CountDownTimer(3000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    StoryManager.setStoryRead(story);
                }
            };
            setReadTimer.start();
        }

        // Runs on every resume, so returning to the tab re-reports the screen.
        trackScreenFromStory(story);

        if (contentView != null) {
            contentView.onResume();
            // Scroll position saved in onPause is restored here.
            contentView.restoreScrollState();
        }
    }

    @Override
    public void onDestroyView() {
        // Scroll state is saved while the content view still holds it, before the view hierarchy
        // goes away.
        if (contentView != null) {
            contentView.persistScrollState();
        }

        super.onDestroyView();

        if (getParentFragment() instanceof ContentGroupFragment) {
            AppBarLayout appbarLayout = ((ContentGroupFragment) getParentFragment()).getAppbarLayout();
            if (appbarLayout != null) {
                appbarLayout.removeOnOffsetChangedListener(this);
                // Resetting the sentinel makes the first offset after re-attaching re-apply
                // padding.
                appBarLayoutVerticalOffset = -1;
            }
        }
    }

    @Override
    public void onDestroy() {
        // Binding is cleared here rather than in onDestroyView, which is what lets onCreateView
        // reuse the old view.
        App.getAuth().removeOnAuthChanged(hashCode());

        removeAdViewIfNeeded();
        if (contentView != null) {
            contentView.onDestroy();
            contentView.setDelegate(null);
        }

        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }

        binding = null;
        super.onDestroy();
    }

    private void watchAuthChanges() {
        // Auth callbacks are moved to the UI thread through the activity and dropped when detached
        // or unbound; they refresh the paywall, then hide the advert if the user now has adverts
        // disabled, or show it if newly eligible.
        App.getAuth().addOnAuthChanged(hashCode(), o -> {
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    if (binding != null) {
                        configurePaywall();

                        String adUnitId = story != null ? story.getAdUnitId() : null;

                        boolean isAdShown = binding.advertContainer.getVisibility() == View.VISIBLE;
                        boolean shouldShowAd = !TextUtils.isEmpty(adUnitId) && App.getAdProvider() != null &&
                                !"true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"));

                        if (isAdShown && !shouldShowAd) {
                            setAdVisible(false);
                        } else if (!isAdShown && shouldShowAd) {
                            showAdViewIfNeeded(adUnitId);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets the spacer's height directly; ignored before binding or after destruction.
     */
    private void setSpaceHeight(int intValue) {
        if (binding != null) {
            ViewGroup.LayoutParams lp = binding.spacer.getLayoutParams();
            lp.height = intValue;
            binding.spacer.setLayoutParams(lp);
        }
    }

    /**
     * Forwards visibility from the parent pager to the content view.
     */
    public void onVisibilityChanged(boolean isVisible) {
        if (contentView != null) {
            contentView.onVisibilityChanged(isVisible);
        }
    }

    private void trackScreenFromStory(Story story) {
        if (story != null) {
            // The saved-stories feed is not marked as viewed; other feeds are.
            if (feedId != null && !StoryManager.getSavedFeedId().equals(feedId)) {
                FeedReference.updateStoryViewedInFeed(story);
            }

            if (visibleStories == null) {
                visibleStories = new Story[]{story};
            }

            for (Story visibleStory : visibleStories) {
                if (visibleStory != null) {
                    // For example, sourceScreen "/Home", feed "news" and id "42" give
                    // "/Home/ArticleView/news/42".
                    String screenName = String.format("%s/ArticleView/%s/%s", sourceScreen, visibleStory.getFeedId(), visibleStory.getId());
                    Map<String, String> extras = new HashMap<>();
                    // The currently visible paywall type, if any, is attached as an extra to every
                    // screen call.
                    BoltConfig.Paywall.PaywallType paywallType = this.visiblePaywallType();
                    if (paywallType != null) {
                        extras.put("pugpigPaywallDisplayed", paywallType.name());
                    }

                    App.getAnalytics().setScreen(getActivity(), screenName, visibleStory, extras);
                }
            }

            // Reported once per instance, and only while the story is locked.
            if (!hasTrackedPaywallDisplay && App.getPaywallManager().isLocked(story)) {
                App.getAnalytics().trackPaywallDisplayed(story, null, null);
                hasTrackedPaywallDisplay = true;
            }
        } else {
            // Without a story the screen name lacks ids, for example "/Deeplink/ArticleView", and
            // the external URL is reported instead.
            String screenName = String.format("%s/ArticleView", sourceScreen);
            Map<String, String> extras = new HashMap<>();
            BoltConfig.Paywall.PaywallType paywallType = this.visiblePaywallType();
            if (paywallType != null) {
                extras.put("pugpigPaywallDisplayed", paywallType.name());
            }

            App.getAnalytics().setScreen(getActivity(), screenName, externalUrl, extras);
        }
    }

    private void showContents() {
        // Requires the loading mask, so after onDestroy a late ready callback does nothing.
        if (!hasShownContents && contentView != null && loadingMaskHelper != null) {
            hasShownContents = true;

            if (externalUrl != null && story == null) {
                // The deep-link URL is resolved to a story; the result is applied on the main
                // looper, and only when the parent is a ContentGroupFragment and a story was
                // found.
                StoriesFeed.lookUp(externalUrl, (story1, response) -> {
                    Fragment fragment = getParentFragment();
                    if (fragment instanceof ContentGroupFragment && story1 != null) {
                        new Handler(Looper.getMainLooper()).post(() -> {
                            story = story1;
                            if (contentView != null) {
                                configurePaywall();
                                contentView.setStory(story);
                                feedId = story.getFeedId();

                                ((ContentGroupFragment) fragment).setStoryContext(story, response);
                            }
                            // Reset so tracking rebuilds the visible list from the looked-up story
                            // rather than from anything earlier.
                            visibleStories = null;
                            trackScreenFromStory(story);
                        });
                    }
                });
            }

            ((View) contentView).animate().alpha(1.f).start();
            // Content fades in while the mask hides, whether or not the deep-link lookup has
            // finished.
            loadingMaskHelper.hide();
        }
    }

    private void requestProviderView(String providerName, int horizontalGravity, int verticalGravity, JSONObject providerOptions) {
        // Only one floating view is ever attached; later requests are ignored.
        if (binding == null || floatingView != null) {
            return;
        }

        ViewGroup view = App.getAnalytics().requestProviderView(getContext(), providerName, providerOptions);
        if (view == null) {
            return;
        }

        ConstraintLayout contentParent = binding.contentParent;
        FrameLayout floatingContainer = binding.floatingContainer;
        FrameLayout adContainer = binding.advertContainer;

        floatingView = view;
        floatingViewProviderName = providerName;

        floatingContainer.addView(view);

        ConstraintLayout.LayoutParams lp = (ConstraintLayout.LayoutParams) floatingContainer.getLayoutParams();
        // Gravities other than the three handled leave that axis's constraints as the layout
        // defined them.
        if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
            lp.startToStart = contentParent.getId();
            lp.endToEnd = contentParent.getId();
        } else if (horizontalGravity == Gravity.START) {
            lp.startToStart = contentParent.getId();
            lp.endToEnd = ConstraintLayout.LayoutParams.UNSET;
        } else if (horizontalGravity == Gravity.END) {
            lp.startToStart = ConstraintLayout.LayoutParams.UNSET;
            lp.endToEnd = contentParent.getId();
        }

        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            lp.topToTop = contentParent.getId();
            // The bottom is anchored to the advert container's top, so a centred or bottom
            // floating view stays above the advert.
            lp.bottomToTop = adContainer.getId();
        } else if (verticalGravity == Gravity.TOP) {
            lp.topToTop = contentParent.getId();
            lp.bottomToTop = ConstraintLayout.LayoutParams.UNSET;
        } else if (verticalGravity == Gravity.BOTTOM) {
            lp.topToTop = ConstraintLayout.LayoutParams.UNSET;
            lp.bottomToTop = adContainer.getId();
        }

        floatingContainer.setLayoutParams(lp);
        BoltConfig.Paywall.PaywallType paywallType = visiblePaywallType();
        // A visible standard paywall hides the floating container; configurePaywall also hides the
        // floating view itself while locked.
        floatingContainer.setVisibility(paywallType == BoltConfig.Paywall.PaywallType.standard ? View.GONE : View.VISIBLE);
    }

    private void setAdVisible(boolean show){
        if (binding != null) {
            binding.advertContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void showAdViewIfNeeded(String adUnitId) {
        // An advert needs a unit id, an ad provider, and a user whose disable_adverts attribute is
        // not "true".
        if(!TextUtils.isEmpty(adUnitId) && App.getAdProvider() != null &&
            !"true".equals(App.getAuth().userInfo().get("http://schema.pugpig.com/attribute/disable_adverts"))){
            // An existing advert view is only made visible again, not requested anew.
            if(advertView != null && binding != null) {
                setAdVisible(true);
            } else {
                // Story taxonomy is added after the fixed keys and can override them; {"section":
                // ["a","b"]} becomes "section" → "a,b".
                Map<String, String> targets = new HashMap<>();
                targets.put("platform", "app");
                targets.put("site", "mobile");
                targets.put("position", "bottom_leaderboard");

                String[] keywords = null;
                if (story != null) {
                    Map<String, String[]> taxonomy = story.getTaxonomy();
                    for (String key : taxonomy.keySet()) {
                        targets.put(key, String.join(",", taxonomy.get(key)));
                    }

                    keywords = story.getAdContentUrls();
                }

                advertView = App.getAdProvider().adViewForId(getActivity(), adUnitId, keywords, targets, new AdProvider.AdListener() {
                    @Override
                    public void onAdLoaded() {
                    }

                    @Override
                    public void onAdFailed() {
                        // A failed load collapses the container so no empty advert space remains.
                        if (binding != null) {
                            setAdVisible(false);
                        }
                    }
                });

                // The view is attached only if the fragment is still bound and the provider
                // returned a view.
                if (binding != null && advertView != null) {
                    binding.advertContainer.addView(advertView);
                    binding.advertContainer.setBackgroundColor(App.getTheme().content_ad_background_colour);
                    setAdVisible(true);
                }
            }
        }
    }

    private void removeAdViewIfNeeded(){
        if(binding == null || advertView == null){
            return;
        }

        // The provider destroys the advert before it is detached, and clearing the field lets
        // showAdViewIfNeeded build a fresh one.
        App.getAdProvider().destroyAdView(advertView);
        binding.advertContainer.removeAllViews();
        advertView = null;
    }

    private void configurePaywall() {
        // Child fragment commits would throw after state is saved, so paywall setup is skipped
        // then and retried by the next auth change.
        if (binding == null || contentView == null || story == null || isStateSaved() || !isAdded()) {
            return;
        }

        PaywallManager paywallManager = App.getPaywallManager();
        // All paywall UI is updated inside the callback, which is tied to this fragment's
        // lifecycle.
        paywallManager.read(story, getLifecycle(), () -> {
            if (getParentFragment() instanceof ContentGroupFragment) {
                ((ContentGroupFragment) getParentFragment()).updateMenuItems();
            }

            if (!hasInflatedPaywall) {
                hasInflatedPaywall = true;
                getChildFragmentManager().beginTransaction().replace(R.id.paywall_container, paywallManager.getFragment(story)).commit();
            }

            boolean isLocked = paywallManager.isLocked(story);
            // A locked story shows the paywall and hides the floating view; blur and accessibility
            // follow in applyPaywallFeatures.
            binding.paywallContainer.setVisibility(isLocked ? View.VISIBLE : View.GONE);
            if (floatingView != null) {
                floatingView.setVisibility(isLocked ? View.GONE : View.VISIBLE);
            }
            applyPaywallFeatures(isLocked);

            boolean isPaywallUnlocked = paywallManager.isPaywallUnlocked(story);
            // The meter banner is added only when the paywall is unlocked and the manager supplies
            // a banner fragment.
            if (isPaywallUnlocked && !hasInflatedMeter) {
                Fragment meterFragment = App.getPaywallManager().getBannerFragment(story);
                if (meterFragment != null) {
                    getChildFragmentManager().beginTransaction().replace(R.id.paywall_banner_container, meterFragment).commit();
                    hasInflatedMeter = true;
                }
            }

            if (hasInflatedMeter) {
                binding.paywallBannerContainer.setVisibility(isPaywallUnlocked ? View.VISIBLE : View.GONE);
            }

            contentView.onAuthChanged();
            // This must run after the container visibilities above, since visiblePaywallType reads
            // them.
            contentView.setPaywallType(this.visiblePaywallType());
        });
    }

    private void applyPaywallFeatures(boolean isLocked) {
        View view = (View) contentView;
        if (view != null) {
            // Blur needs the regular blur theme and API level 31 or newer; older devices keep only
            // the accessibility change below.
            if ((App.getTheme().paywall_overlay_blur == BoltTheme.PaywallBlurType.regular) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                RenderEffect effect = !isLocked ? null : RenderEffect.createBlurEffect(30f, 30f, Shader.TileMode.CLAMP);
                view.setRenderEffect(effect);
            }
            // While locked, the content and its descendants are hidden from accessibility
            // services.
            view.setImportantForAccessibility(isLocked ? View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS : View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    /**
     * Standard wins when both containers are visible; null when neither is visible or the view is
     * unbound.
     */
    private BoltConfig.Paywall.PaywallType visiblePaywallType() {
        if (binding != null) {
            if (binding.paywallContainer.getVisibility() == View.VISIBLE) {
                return BoltConfig.Paywall.PaywallType.standard;
            } else if (binding.paywallBannerContainer.getVisibility() == View.VISIBLE) {
                return BoltConfig.Paywall.PaywallType.metered;
            }
        }

        return null;
    }

    /**
     * Returns null after onDestroy.
     */
    public LoadingMaskHelper getLoadingMaskHelper() {
        return loadingMaskHelper;
    }
}
