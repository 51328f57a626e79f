/*
 * Shows the stories of one feed in a swipeable pager and keeps one current story in step with the
 * toolbar, the menu, the alternate-page button, the scrubber dialog and the saved-article state.
 * onCreate merges arguments with saved state, and onCreateView uses them to pick one of three
 * paths: a serialized story shown at once before its feed loads, an external URL, or a feed id.
 * Feed data arrives in asynchronous callbacks that set storiesFeedResponse. loadFeed then filters
 * the articles to the starting story's partition into pagedStories and either installs a pager
 * adapter or updates the existing one. setStory is where the current story changes, and it
 * refreshes all of the chrome; taps, swipes, scrubber picks and back presses reach it through
 * onStorySelected or the page callback. The binding is null whenever there is no view, so deferred
 * callbacks check it before touching views.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Pair;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.appbar.AppBarLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.databinding.FragmentContentGroupBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.ShareStory;
import com.altero.pugpigbolt.domain.StoriesFeed;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.net.Timeout;
import com.altero.pugpigbolt.ui.adapter.ArticleContentPagerAdapter;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kotlin.Unit;

/**
 * Records how far the app bar has collapsed through the offset callback, and receives scrubber
 * events so it can jump to the chosen story and report opening and closing.
 */
public class ContentGroupFragment extends Fragment implements AppBarLayout.OnOffsetChangedListener, ScrubberFragment.EventListener {

    /**
     * Tag used to find the scrubber dialog among the child fragments, so that a dialog restored
     * with them is reused and wired up rather than a second one being created.
     */
    private static final String SCRUBBER_TAG = "com.altero.pugpigbolt.ui.fragment.ContentGroupFragment.SCRUBBER_TAG";

    /**
     * Non-null only between onCreateView and onDestroyView; methods that can run without a view
     * test it first.
     */
    private FragmentContentGroupBinding binding = null;
    private ShareStory shareHelper = new ShareStory();

    private Story story = null;
    public FeedReference feedReference = null;
    /**
     * Starts as the EMPTY response rather than null, so lookups such as storyFromUrl can call
     * isSuccessful before any feed has loaded.
     */
    private StoriesFeed.Response storiesFeedResponse = StoriesFeed.Response.EMPTY;
    /**
     * The stories the pager shows: either the single initial story, before the feed arrives, or
     * the feed's articles in the current partition that are visible for the auth state.
     */
    private List<Story> pagedStories = null;
    /**
     * Copied from the adapter each time one is created or updated. When true,
     * onConfigurationChanged forces a repage so the adapter builds its spreads again.
     */
    private boolean pagesContainSpreads = false;

    /**
     * Serialized form of the current story. setStory rewrites it, so onSaveInstanceState and a
     * recreated view reopen on the story the reader last had, not the one first passed in.
     */
    private String json = null;
    private String sourceScreen = null;
    private boolean retainCarouselState = false;
    private String url = null;
    private String feedId = null;

    /**
     * Milliseconds since the epoch at the last resume. Zero means the fragment has not been
     * resumed yet, and onPause then adds nothing.
     */
    private long resumeTimestamp = 0;

    /**
     * Keeps up to 10 alternate-page thumbnails keyed by URL, so moving back and forth between
     * stories does not request them from the bundle again.
     */
    private final LruCache<String, Drawable> cachedAltThumbnailDrawables = new LruCache<>(10);

    /**
     * Last offset reported by the AppBarLayout: 0 when fully expanded and negative as it
     * collapses.
     */
    private int appBarVerticalOffset;
    /**
     * showToolbar compares against this value, so setExpanded is only called when the requested
     * state differs from the last one requested.
     */
    private boolean targetToolbarVisibility = true; //we should always start with it on
    /**
     * Guards the one-time edge-to-edge toolbar padding in updateHeaderStyle. onCreateView resets
     * it because each new view hierarchy needs the padding applied again.
     */
    private boolean toolbarPaddingApplied = false;

    private LoadingErrorViewHelper errorViewHelper;

    /**
     * Navigates only when hosted by TabContainerActivity; from any other activity the call does
     * nothing. The feed reference travels as its bundle string and onCreate turns it back into an
     * object.
     */
    public static void start(Activity context, String sourceScreen, String feedId, FeedReference feed, String json, boolean retainCarouselState) {
        if (context instanceof TabContainerActivity) {
            ((TabContainerActivity) context).navigate(NavGraphDirections.actionGlobalContentGroup()
                    .setSourceScreen(sourceScreen)
                    .setFeedId(feedId)
                    .setFeedReference(feed != null ? feed.toBundleString() : null)
                    .setJson(json)
                    .setRetainCarouselState(retainCarouselState));
        }
    }

    /**
     * Reads the fragment's parameters from the navigation arguments, overlaid with any saved
     * state, using the generated args parser for both.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Merge arguments with any instance state (will be null for a new fragment)
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null) {
            // Saved values overwrite arguments of the same name, so after recreation the json last
            // written by setStory takes the place of the story originally passed.
            args.putAll(savedInstanceState);
        }

        ContentGroupFragmentArgs parsedArgs = ContentGroupFragmentArgs.fromBundle(args);
        // Each field is taken from the bundle only if it is still null, so a value already set on
        // the instance, such as the public feedReference, is kept.
        if (json == null) {
            json = parsedArgs.getJson();
        }

        if (sourceScreen == null) {
            sourceScreen = parsedArgs.getSourceScreen();
        }

        if (url == null) {
            url = parsedArgs.getUrl();
        }

        if (feedId == null) {
            feedId = parsedArgs.getFeedId();
        }

        if (feedReference == null) {
            feedReference = FeedReference.feedFromBundleString(parsedArgs.getFeedReference());
        }

        // Unlike the fields above, this flag is always overwritten from the merged bundle.
        retainCarouselState = parsedArgs.getRetainCarouselState();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_content_group, container, false);
        binding.setTheme(App.getTheme());
        
        // Reset the InsetsListener flag as appropriate
        toolbarPaddingApplied = false;

        // Branch order sets precedence: a serialized story wins over a URL, which wins over a bare
        // feed id.
        if (json != null) { //intra-app modal
            Story deserializedStory = new Story(json);
            if (feedId == null) {
                feedId = deserializedStory.getFeedId();
            }

            // The story is shown alone first through loadInitialStory; the rest of its feed is
            // paged in when it loads. If no feed id was given, the story's own feed id is used.
            presentFeedWithStory(feedId, deserializedStory);
        } else if (!TextUtils.isEmpty(url)) { //external link modal
            presentUrl(url);
        } else if (feedId != null) { //handoff(normal)
            presentFeed(feedId);
        } else {
            // With no json, URL or feed id there is nothing to show, so the fragment removes
            // itself from the back stack.
            App.getLog().d("Loaded story with no target");
            FragmentKt.findNavController(this).popBackStack();
        }

        // Before any story is set, the header falls back to the theme's toolbar colours and an
        // empty title.
        updateHeaderStyle();
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getContent_toolbar_backgroundColour());

        // The toolbar's navigation click goes through onBackPressed, so it gets the same
        // return-to-partition behaviour as the system back button.
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), view -> onBackPressed());
        // Removed again in onDestroyView, before the binding is dropped.
        binding.appbarLayout.addOnOffsetChangedListener(this);
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getContent_toolbar_tintColour()));
        // swipeListener is how swiping changes the current story; it is unregistered in
        // onDestroyView.
        binding.viewpager.registerOnPageChangeCallback(swipeListener);

        Drawable logoImage = App.getTheme().getContent_toolbarImage();
        if (logoImage != null) {
            MaterialToolbarExtKt.setCenteredLogo(binding.toolbar, logoImage);
        }

        binding.alternateButton.setContentDescription(StringUtils.getLocalisableString(R.string.alternate_navigation_button_title));

        int altButtonWidth, altButtonHeight;
        Configuration configuration = this.getResources().getConfiguration();

        // The button's height is a quarter of the shorter screen side in dp, capped at 150, and
        // its width is 75% of that height. For example, a 360x640 dp screen gives 90 dp high and
        // 67 dp wide (67.5 truncated), while a 1024x768 screen gives 192, capped to 150, and 112
        // wide.
        altButtonHeight = Math.min(configuration.screenWidthDp, configuration.screenHeightDp) / 4;
        if (altButtonHeight > 150) altButtonHeight = 150;
        altButtonWidth = (int) (altButtonHeight * 0.75f);

        ViewGroup.LayoutParams altButtonParams  = binding.alternateButton.getLayoutParams();
        altButtonParams.width = Display.dpToPixels(altButtonWidth);
        altButtonParams.height = Display.dpToPixels(altButtonHeight);
        binding.alternateButton.setLayoutParams(altButtonParams);
        binding.alternateButton.invalidate();

        // A tap jumps to the feed story whose absolute URL equals the current story's alternate
        // URL. If no such story is in the loaded feed, only the analytics event is sent.
        binding.alternateButton.setOnClickListener(view -> {
            if (story != null) {
                App.getAnalytics().trackAlternateButtonTapped(story);

                storyFromUrl(story.getAlternateUrl()).ifPresent(alternateStory -> onStorySelected(alternateStory));
            }
        });

        errorViewHelper = new LoadingErrorViewHelper(binding.contentError, "", StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        // Retry runs the feed-id path again and hides the error at once; a new failure shows it
        // again from fetchStoriesFeed.
        errorViewHelper.retryButton.setOnClickListener(v -> {
            presentFeed(feedId);
            errorViewHelper.hide();
        });

        // Keyed by this fragment's hash code so onDestroyView can remove the same listener. On an
        // auth change the menu is rebuilt, because lock state feeds its enabled flags, and the
        // current story is force-reloaded so the auth-dependent filtering in loadPagedStories runs
        // again.
        App.getAuth().addOnAuthChanged(this.hashCode(), account -> {
            updateMenuItems();
            
            // Reload the current story
            App.runDelayedOnMainThread(() -> {
                // Forced reload: repages around the current story and builds a new adapter, even
                // if the story is already in the pager.
                onStorySelected(story, true);
            }, 0);
        });

        // Tied to the view lifecycle owner, so the callback goes away with the view. It is enabled
        // from the start, so back presses reach onBackPressed while the view is alive.
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed();
            }
        });

        // Register as a listener to the scrubber, if one is currently displayed
        Fragment scrubberFragment = getChildFragmentManager().findFragmentByTag(SCRUBBER_TAG);
        // Points a scrubber dialog restored with the child fragments at this instance, so its
        // selection and open and close events arrive here.
        if (scrubberFragment instanceof ScrubberFragment) {
            ((ScrubberFragment)scrubberFragment).setEventListener(this);
        }

        // Set up Keyline Insets
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, windowInsets) -> {
            // System-bar and display-cutout insets together. For example, a 24 px inset on the
            // right gives a right margin of 32 dp in pixels plus 24. The status shim's height is
            // set to the top inset so it fills the area behind the status bar.
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());

            // Apply correct margins to the alternate button
            ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)binding.alternateButton.getLayoutParams();
            int margin = Display.dpToPixels(32);
            layoutParams.rightMargin = margin + insets.right;
            layoutParams.bottomMargin = margin + insets.bottom;
            binding.alternateButton.setLayoutParams(layoutParams);

            // And set the size of the status shim
            ViewGroup.LayoutParams shimParams = binding.toolbarStatusShim.getLayoutParams();
            shimParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            shimParams.height = insets.top;
            binding.toolbarStatusShim.setLayoutParams(shimParams);

            return windowInsets;
        });

        return binding.getRoot();
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        // Only stored; read back through getAppBarVerticalOffset.
        appBarVerticalOffset = verticalOffset;
    }

    /**
     * Back first tries to leave a partition other than the one the reader started in. It looks for
     * the story at the current alternate URL, then for a story whose alternate URL points at the
     * current one. Only when neither is found, or the reader is in the top partition, or no top
     * partition was recorded, does it pop the fragment. For example, a reader who started in
     * partition A and moved to B goes back to the matching story in A.
     */
    private void onBackPressed() {
        if (story != null && topPartition != null && !topPartition.equals(activePartition)) {
            Optional<Story> alternateStory = storyFromUrl(story.getAlternateUrl());
            if (alternateStory.isEmpty()) {
                //still not found. Try matching the current url against the stories' alternate urls
                alternateStory = storyFromAlternateUrl(story.getAbsoluteUrl());
            }
            if (alternateStory.isPresent()) {
                onStorySelected(alternateStory.get());
                return;
            }
        }
        FragmentKt.findNavController(this).popBackStack();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The screen-capture callback is registered only while the fragment is started and removed
        // in onStop.
        registerScreenshotObserver();
    }

    @Override
    public void onStop() {
        super.onStop();
        unregisterScreenshotObserver();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wall-clock milliseconds, paired with onPause to measure time on screen.
        resumeTimestamp = (new Date()).getTime();
        scheduleTipsIfRequired();
    }

    @Override
    public void onPause() {
        // Credits the time since the last resume to the review tracker. For example, resuming at
        // 10 000 ms and pausing at 25 000 ms adds 15 000 ms.
        if (resumeTimestamp > 0) {
            ReviewManager.addTimeInteracted((new Date()).getTime() - resumeTimestamp);
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Clearing the story makes setStory treat the story from a recreated view as a change. The
        // feed reference is kept only for feed ids that start with "my."; other feeds are looked
        // up again by id when the view returns.
        story = null;
        if (feedId == null || !feedId.startsWith("my.")) {
            feedReference = null;
        }

        // Uses the same hash-code key as the registration in onCreateView.
        App.getAuth().removeOnAuthChanged(this.hashCode());

        // The listeners are removed before the binding is dropped, while the views are still
        // reachable.
        if (binding != null) {
            binding.viewpager.unregisterOnPageChangeCallback(swipeListener);
            binding.appbarLayout.removeOnOffsetChangedListener(this);
            binding = null;
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Current field values are written in the navigation-args format, so onCreate can parse
        // arguments and saved state with one parser. json holds the last story set, so recreation
        // reopens at that story.
        ContentGroupFragmentArgs.Builder argsBuilder = new ContentGroupFragmentArgs.Builder();
        argsBuilder.setJson(json);
        argsBuilder.setSourceScreen(sourceScreen);
        argsBuilder.setRetainCarouselState(retainCarouselState);
        argsBuilder.setUrl(url);
        argsBuilder.setFeedId(feedId);
        argsBuilder.setFeedReference(feedReference != null ? feedReference.toBundleString() : null);
        outState.putAll(argsBuilder.build().toBundle());

        ArticleContentPagerAdapter adapter = getBoundAdapter();
        if (adapter != null) {
            // Prevent the viewpager from trying to save its state
            adapter.suppressSavedState();
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only pagers that contain spreads are rebuilt, by forcing onStorySelected to repage
        // around the current story and create a new adapter.
        if (pagesContainSpreads) {
            onStorySelected(story, true);
        }
    }

    /**
     * ScrubberFragment.EventListener methods
     */

    @Override
    public void onScrubberItemSelected(Story story, int index) {
        // A null pick is ignored. Otherwise the pager jumps to the story before the selection is
        // reported with its scrubber index.
        if (story != null) {
            onStorySelected(story);
            App.getAnalytics().trackScrubberItemSelected(story, index);
        }
    }

    @Override
    public void onScrubberOpen() {
        App.getAnalytics().trackScrubberOpen(feedId);
    }

    @Override
    public void onScrubberClose() {
        App.getAnalytics().trackScrubberClose(feedId);
    }

    /**
     * Null when there is no view. The cast holds because the only adapters installed here come
     * from loadAdapter and presentUrl, and both are article pager adapters.
     */
    private ArticleContentPagerAdapter getBoundAdapter() {
        return binding != null ? (ArticleContentPagerAdapter) binding.viewpager.getAdapter() : null;
    }

    /**
     * Spread handling
     */

    public boolean allowSpreads() {
        // False with no view or no adapter.
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        return adapter != null && adapter.allowSpreads;
    }

    public Pair<Story, Story> getSpreadPagesContainingPdfUrl(String pdfUrl) {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        return adapter != null ? adapter.getSpreadPagesContainingPdfUrl(pdfUrl) : null;
    }

    private Pair<Story, Story> getFullSpreadPagesFromStory(Story story) {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        return adapter != null ? adapter.getFullSpreadPagesFromStory(story) : null;
    }

    private int getVisiblePagerStoryIndex() {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        // Turns the pager's current spread position into an index in the story list, using the
        // adapter; 0 when there is no adapter.
        return adapter != null ? adapter.spreadIndexToStoryIndex(binding.viewpager.getCurrentItem()) : 0;
    }

    private int getPagerIndexFromStory(Story story) {
        ArticleContentPagerAdapter adapter = getBoundAdapter();
        // 0 when there is no adapter.
        return adapter != null ? adapter.getStoryIndex(story) : 0;
    }

    /**
     * Story / Page Finding
     */

    private Optional<Story> storyFromUrl(String url) {
        // Matches absolute URLs exactly across the whole feed, not only pagedStories, and the
        // first match wins. Returns empty when the feed has not loaded successfully or the URL is
        // empty.
        return (storiesFeedResponse.isSuccessful() && !TextUtils.isEmpty(url)) ? storiesFeedResponse.getArticles().stream().filter((story) -> story.getAbsoluteUrl().equals(url)).findFirst() : Optional.empty();
    }

    private Optional<Story> storyFromAlternateUrl(String url) {
        // The reverse lookup: finds a story whose alternate URL is the given URL, under the same
        // guards as storyFromUrl.
        return (storiesFeedResponse.isSuccessful() && !TextUtils.isEmpty(url)) ? storiesFeedResponse.getArticles().stream().filter((story) -> story.getAlternateUrl().equals(url)).findFirst() : Optional.empty();
    }

    /**
     * Loading Stories
     */

    public void setStoryContext(Story story, StoriesFeed.Response response) {
        // Replaces the current story, and its feed if the response succeeded. It is ignored until
        // the pager has an adapter.
        if (binding == null || binding.viewpager.getAdapter() == null) {
            return;
        }

        // True only when the story gains a PDF URL it lacked before, because the old story is null
        // or had none and the new one has one. The flag is passed through loadFeed to the
        // adapter's setItems.
        boolean pdfUrlAdded = (this.story == null || this.story.getPdfUrl() == null) && story.getPdfUrl() != null;

        setStory(story);
        feedId = story.getFeedId();

        // An unsuccessful response keeps the previous feed, though the story and feed id above are
        // already updated. On success the feed reference is looked up by id before repaging, so
        // the menu's navigator item matches the new feed.
        if (response.isSuccessful()) {
            storiesFeedResponse = response;
            App.getCatalogFeed().getFeedByFeedId(feedId, feed -> {
                setFeedReference(feed);
                loadFeed(pdfUrlAdded);
            });
        }
    }

    private void setFeedReference(FeedReference feedReference) {
        this.feedReference = feedReference;
        updateMenuItems();
    }

    private void setStory(Story newStory) {
        // Bail out if there is no change
        Story oldStory = story;
        // The same id means no change, so a swipe that lands on the same story does not repeat the
        // chrome updates below.
        if (oldStory != null && newStory != null && oldStory.getId().equals(newStory.getId())) {
            return;
        }

        // Set the currently-active story
        story = newStory;
        activePartition = null;
        json = story != null ? story.toString() : null;

        // If we have a new story, use the partition information to modify certain features
        if (story != null) {
            // The saved timeline has no partitions, so activePartition stays null there.
            // topPartition keeps the first non-null partition seen and this method never clears
            // it; it anchors onBackPressed.
            activePartition = (isSavedTimeline() ? null : story.getPartition());
            if (topPartition == null) {
                topPartition = activePartition;
            }
        }

        // Apply header style and update menu/alt buttons accordingly
        updateHeaderStyle();
        updateMenuItems();
        updateAlternateButton();
        // Called on every story change, so the stored carousel position follows each swipe.
        storeCarouselPositionIfPossible();

        // Ensure toolbar is not hidden by an overly-scrolled story
        showToolbar(true);
    }

    public void showToolbar(boolean show) {
        // Skipped with no view, or when the requested state equals the last one requested; the
        // expansion is animated.
        if (binding != null && show != targetToolbarVisibility) {
            targetToolbarVisibility = show;
            binding.appbarLayout.setExpanded(show, true);
        }
    }

    /**
     * Maps the link back to a source URL with the current feed's rewriter (the feed reference's if
     * known, otherwise the response's) and looks it up in the feed. Returns true only when a story
     * is found and selected, and false otherwise, including when no rewriter is available.
     */
    public boolean navigateToUrl(String url) {
        boolean success = false;

        if (url != null) {
            // Use the rewriter appropriate to the current feed
            URLRewriter rewriter = (feedReference != null) ? feedReference.urlRewriter :
                ((storiesFeedResponse.isSuccessful()) ? storiesFeedResponse.urlRewriter : null);

            if (rewriter != null) {
                Optional<Story> story = storyFromUrl(rewriter.sourceURL(url));
                if (story.isPresent()) {
                    success = true;
                    onStorySelected(story.get());
                }
            }
        }

        return success;
    }

    private void presentFeed(String feedId) {
        presentFeedWithStory(feedId, null);
    }

    /**
     * The initial story, if any, goes on screen before any feed request. The feed then comes from
     * one of three sources: the locally built saved timeline, the held feed reference when its
     * identifier matches, or a lookup by id first.
     */
    private void presentFeedWithStory(String feedId, Story initialStory) {

        if (initialStory != null) {
            loadInitialStory(initialStory);
        }

        // Requires a non-null feedId, since it is dereferenced here.
        if (feedId.equals(StoryManager.getSavedFeedId())) {
            //The saved timeline is a special case. It doesn't come from the same catalog/feed system so it use is own response type that is seeded with saved articles
            storiesFeedResponse = StoriesFeed.Response.saved();
            loadFeed(false);
        } else if (feedReference != null && feedId.equals(feedReference.identifier)) {
            fetchStoriesFeed();
        } else {
            fetchStoriesFeed(feedId);
        }
    }

    /**
     * Looks up the feed reference by id, which also rebuilds the menu through setFeedReference,
     * and then fetches that feed's stories.
     */
    private void fetchStoriesFeed(String feedIdentifier) {
        App.getCatalogFeed().getFeedByFeedId(feedIdentifier, feed -> {
            setFeedReference(feed);
            fetchStoriesFeed();
        });
    }

    private void fetchStoriesFeed() {

        // Fetches with no practical timeout. A successful response is applied on the main looper,
        // because it replaces shared state and drives views.
        StoriesFeed.fetch(feedReference, Timeout.distantFuture, response -> {
            if (response.isSuccessful()) {
                new Handler(Looper.getMainLooper()).post(() -> {
                    storiesFeedResponse = response;
                    loadFeed(false);
                });
            } else if (response.error != null) {
                // An error is shown only while no adapter is installed, that is, when nothing is
                // on screen yet. With a story already displayed the failure shows nothing. The
                // message is the error's own text when the device is online, and the offline
                // string when it is not.
                if (binding != null && binding.viewpager.getAdapter() == null) {
                    new Handler(Looper.getMainLooper()).post(() -> {
                        String errorMessage = App.getDevice().isConnected() ? response.error.getMessage() : StringUtils.getLocalisableString(R.string.not_online_message);
                        errorViewHelper.displayError(errorMessage, true);
                    });
                }

            }
        });
    }

    private void loadInitialStory(Story story) {
        // Runs only when the pager is still empty. The single-story list is shown at once, and
        // loadFeed later swaps in the full list through setItems rather than a new adapter.
        if (binding == null || binding.viewpager.getAdapter() != null) {
            return;
        }

        pagedStories = List.of(story);

        loadAdapter();
        setStory(story);
    }

    private void loadFeed(boolean pdfUrlAdded) {
        // Starts from the current story, or from the feed's first article when there is none.
        Story initialStory = story != null ? story : storiesFeedResponse.getFirstArticle();

        List<Story> paged = loadPagedStories(initialStory);

        // Matches by absolute URL, because the object from the new feed differs from the one held.
        Story existingStory = story != null ? paged.stream().filter((story -> story.getAbsoluteUrl().equals(this.story.getAbsoluteUrl()))).findFirst().orElse(null) : null;

        //If we can't restore the user to the exact story they were reading any more (e.g. paywall now restricting access to it)
        //then don't attempt to navigate to the vacated page
        if (story != null && existingStory == null) {
            return;
        }

        pagedStories = paged;
        // The current story's position in the new list, or -1 when there was no current story.
        int initialPage = existingStory != null ? paged.indexOf(existingStory) : -1;

        // With an adapter already in place, the items are updated in place, posted to the pager's
        // queue. The binding is checked again inside, because the view may be destroyed before the
        // post runs.
        if (binding != null && binding.viewpager.getAdapter() != null) {
            // Update and reload the views, posted to the viewpager's queue
            binding.viewpager.post(() -> {
                if (binding != null) {
                    ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter)binding.viewpager.getAdapter();

                    adapter.setItems(pagedStories, initialPage, binding.viewpager.getCurrentItem(), pdfUrlAdded);

                    // Update the spread state of the contents
                    pagesContainSpreads = adapter.hasSpreads;

                    // Update scrubber with new page data, if appropriate
                    binding.viewpager.post(() -> updateScrubber());
                }
            });
        } else {
            loadAdapter();
        }

        // When a story was already current this is the same id and setStory returns early.
        // Otherwise the feed's first article becomes current.
        setStory(initialStory);
    }

    private void onStorySelected(Story newStory) {
        onStorySelected(newStory, false);
    }

    /**
     * A null story falls back to the feed's first article, and nothing happens without an adapter
     * or any story. A story already in the pager is reached by a plain scroll. A forced refresh,
     * or a story outside the pager, repages around the story's partition, builds a new adapter and
     * jumps to the story without animation.
     */
    private void onStorySelected(Story newStory, boolean forceRefresh) {
        ArticleContentPagerAdapter adapter = (binding != null) ? (ArticleContentPagerAdapter)binding.viewpager.getAdapter() : null;
        Story storyToLoad = newStory != null ? newStory : storiesFeedResponse.getFirstArticle();

        if (adapter != null && storyToLoad != null) {
            int index = adapter.getSpreadIndexOf(storyToLoad);
            if (forceRefresh || index == -1) {
                // Re-page based on the incoming story, then reload the adapter
                pagedStories = loadPagedStories(storyToLoad);
                ArticleContentPagerAdapter newAdapter = loadAdapter();
                if (newAdapter != null) {
                    binding.viewpager.setCurrentItem(newAdapter.getSpreadIndexOf(storyToLoad, 0), false);
                }
            } else {
                // Navigate to the pre-existing spread, without reloading the adapter content.
                binding.viewpager.setCurrentItem(index);
            }

            setStory(storyToLoad);
        }
    }

    /**
     * The active page is only ever allowed to change within a partition of the timeline.
     */

    String activePartition = null;
    /**
     * The first non-null partition recorded since the fragment was created; onBackPressed returns
     * toward it.
     */
    String topPartition = null;

    /**
     * Keeps, in feed order, the articles that share the starting story's partition and are visible
     * for the current auth state. Any partition is accepted when the starting story is null or the
     * feed is the saved timeline. For example, a feed [A1(p1), B1(p2), A2(p1)] started from A2
     * gives [A1, A2].
     */
    private List<Story> loadPagedStories(Story startingStory) {
        //The saved timeline is a special case. It doesn't need paging or filtering since it is already shaped to the user's needs
        String partition = (isSavedTimeline() || startingStory == null) ? null : startingStory.getPartition();

        return storiesFeedResponse.getArticles().stream().filter(story -> (partition == null || partition.equals(story.getPartition())) && story.isVisibleForAuthorisationState()).collect(Collectors.toList());
    }

    /**
     * Replaces any existing adapter with a new one over pagedStories and refreshes
     * pagesContainSpreads from it. Returns null with no view.
     */
    private ArticleContentPagerAdapter loadAdapter() {
        if (binding == null) {
            return null;
        }

        ArticleContentPagerAdapter adapter = new ArticleContentPagerAdapter(this, sourceScreen, feedId, pagedStories);
        binding.viewpager.setAdapter(adapter);
        pagesContainSpreads = adapter.hasSpreads;

        return adapter;
    }

    private void presentUrl(String url) {
        if (binding != null) {
            // This path loads no feed itself, so storiesFeedResponse keeps whatever it held, EMPTY
            // on a fresh fragment, and URL lookups find nothing.
            ArticleContentPagerAdapter adapter = new ArticleContentPagerAdapter(this, sourceScreen, url);
            binding.viewpager.setAdapter(adapter);
        }
    }

    /**
     * View Management
     */

    private void updateScrubber() {
        // Runs from posted callbacks, so both the view and the attachment that
        // getChildFragmentManager needs are checked.
        if (binding == null || !isAdded()) {
            return;
        }

        Fragment maybeScrubberFragment = getChildFragmentManager().findFragmentByTag(SCRUBBER_TAG);
        if (maybeScrubberFragment instanceof ScrubberFragment) {
            ScrubberFragment scrubberFragment = (ScrubberFragment) maybeScrubberFragment;
            // Only refreshes a dialog that already exists; nothing is created here.
            scrubberFragment.setItems(pagedStories, getVisiblePagerStoryIndex());
        }
    }

    private void updateHeaderStyle() {
        if (binding == null) {
            return;
        }

        BoltTheme theme = App.getTheme();
        // The story's header style overrides the theme colours. The title is empty when the story
        // has no display text.
        CharSequence title = story != null && !TextUtils.isEmpty(story.getHeaderStyle().getDisplay())
                ? BoltTheme.styledStringWithFont(story.getHeaderStyle().getDisplay(), theme.getContent_toolbar_titleFont())
                : "";
        int tintColour = story != null ? story.getHeaderStyle().getTintColour() : theme.getContent_toolbar_tintColour();
        int backColour = story != null ? story.getHeaderStyle().getBackgroundColour() : theme.getContent_toolbar_backgroundColour();

        binding.toolbar.setTitle(title);
        binding.toolbar.setTitleTextColor(tintColour);
        binding.toolbar.setBackgroundColor(backColour);
        binding.toolbarStatusShim.setBackgroundColor(backColour);
        // Re-tinted on every call, because the tint follows the current story.
        binding.toolbar.setNavigationIcon(BoltTheme.getTintedDrawable(binding.toolbar.getNavigationIcon(), tintColour));

        Activity activity = getActivity();
        if (activity != null) {
            // Status bar themeing is applied on every call
            ThemeUtils.themeStatusBar(activity.getWindow(), backColour);

            // The edge-to-edge padding is applied just once.
            if (!toolbarPaddingApplied) {
                toolbarPaddingApplied = true;
                MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, activity);
            }
        }
    }

    /**
     * Clears the menu and rebuilds it, so the items follow the current story, its lock state and
     * the feed. With no story the menu stays empty. A locked story keeps its items but disables
     * them.
     */
    void updateMenuItems() {
        if (binding == null) {
            return;
        }

        Menu menu = binding.toolbar.getMenu();
        menu.clear();

        if (story == null) {
            return;
        }

        BoltTheme theme = App.getTheme();
        int tintColour = story != null ? story.getHeaderStyle().getTintColour() : theme.getContent_toolbar_tintColour();

        final boolean isLocked = App.getPaywallManager().isLocked(story);
        final boolean isEnabled = !isLocked;

        // The navigator item appears only when a feed reference is known and it allows the
        // navigator.
        if (feedReference != null && feedReference.allowNavigator()) {
            MenuItem scrubberItem = MenuUtils.addMenuItem(menu, R.id.scrubber_navigator, StringUtils.getLocalisableString(R.string.menu_content_navigator),
                    BoltTheme.getTintedDrawable(theme.getContent_navigate_iconImage(), tintColour, true));
            scrubberItem.setOnMenuItemClickListener(item -> onMenuItemScrubberClicked(item));
            MenuUtils.setEnabled(scrubberItem, isEnabled);
        }

        MenuItem saveItem;
        // Save and unsave use different item ids, which scheduleTipForButton looks up by id.
        if (StoryManager.isSaved(story)) {
            saveItem = MenuUtils.addMenuItem(menu, R.id.menu_saved, StringUtils.getLocalisableString(R.string.menu_content_unsave),
                    BoltTheme.getTintedDrawable(theme.getContent_unsave_iconImage(), tintColour, true));
            saveItem.setOnMenuItemClickListener(item -> onMenuItemSavedClicked(item));
        } else {
            saveItem = MenuUtils.addMenuItem(menu, R.id.menu_save, StringUtils.getLocalisableString(R.string.menu_content_save),
                    BoltTheme.getTintedDrawable(theme.getContent_save_iconImage(), tintColour, true));
            saveItem.setOnMenuItemClickListener(item -> onMenuItemSaveClicked(item));
        }
        // An item hidden by the theme is still added, and its enabled state is still set.
        saveItem.setVisible(theme.getContent_saveButton_visibility() != BoltTheme.ContentButtonVisibility.hidden);
        MenuUtils.setEnabled(saveItem, isEnabled);

        MenuItem shareItem = MenuUtils.addMenuItem(menu, R.id.menu_share, StringUtils.getLocalisableString(R.string.menu_content_share),
                BoltTheme.getTintedDrawable(theme.getContent_share_iconImage(), tintColour, true));
        shareItem.setVisible(theme.getContent_shareButton_visibility() != BoltTheme.ContentButtonVisibility.hidden);
        shareItem.setOnMenuItemClickListener(item -> onMenuItemShareClicked(item));
        // Sharing needs the story to be unlocked and shareable.
        MenuUtils.setEnabled(shareItem, !isLocked && story.isShareable());

        MaterialToolbarExtKt.adjustButtonSpacing(binding.toolbar);
        // Tip scheduling is attempted again after each rebuild until one succeeds.
        scheduleTipsIfRequired();
    }

    private boolean onMenuItemScrubberClicked(MenuItem item) {
        // Nothing happens until pages exist. An existing dialog is reused with its items refreshed
        // to the current position, or a new one is created. If the dialog is already showing,
        // nothing changes. The click is always reported as handled.
        if (pagedStories != null) {
            Fragment maybeScrubberFragment = getChildFragmentManager().findFragmentByTag(SCRUBBER_TAG);
            ScrubberFragment scrubberFragment = (maybeScrubberFragment instanceof ScrubberFragment) ? (ScrubberFragment) maybeScrubberFragment : null;

            if (scrubberFragment == null) {
                scrubberFragment = new ScrubberFragment();
                scrubberFragment.setItems(pagedStories, getVisiblePagerStoryIndex());
                scrubberFragment.setEventListener(this);

            } else if (!(scrubberFragment.getDialog() != null && scrubberFragment.getDialog().isShowing())) {
                scrubberFragment.setItems(pagedStories, getVisiblePagerStoryIndex());

            } else {
                // already showing
                return true;
            }

            if (!scrubberFragment.isAdded()) {
                scrubberFragment.show(getChildFragmentManager(), SCRUBBER_TAG);
            }
        }
        return true;
    }

    private boolean onMenuItemShareClicked(MenuItem item) {
        if (story != null) {
            shareHelper.shareItem(story);
        }
        return true;
    }

    private boolean onMenuItemSaveClicked(MenuItem item) {
        if (story != null) {
            // Null when there is no adapter, and the single-story branch is taken.
            Pair<Story, Story> spreadPages = getFullSpreadPagesFromStory(story);

            if (spreadPages != null) {
                // For a spread, both pages are saved, the second (right) page before the first
                // (left), each with its own pager index. A page whose spread affinity is auto is
                // stored with right or left instead.
                if (spreadPages.second != null) {
                    StoryManager.addToSaved(spreadPages.second,
                                            getPagerIndexFromStory(spreadPages.second),
                                            (json) -> {
                                                if (json != null && spreadPages.second.getSpreadAffinity() == Story.SpreadAffinity.auto) {
                                                    JSONUtils.put(json, "spread_affinity", Story.SpreadAffinity.right.name());
                                                }
                                            });
                }

                if (spreadPages.first != null) {
                    StoryManager.addToSaved(spreadPages.first,
                                            getPagerIndexFromStory(spreadPages.first),
                                            (json) -> {
                                                if (json != null && spreadPages.first.getSpreadAffinity() == Story.SpreadAffinity.auto) {
                                                    JSONUtils.put(json, "spread_affinity", Story.SpreadAffinity.left.name());
                                                }
                                            });
                }
            } else {
                // Not a spread: saves the story with the visible pager index.
                StoryManager.addToSaved(story, getVisiblePagerStoryIndex());
            }

            AppUtils.vibrate();

            // Show a toast that lets the user click through to the saved timeline.
            NavController navController = FragmentKt.findNavController(this);
            App.INSTANCE.toastManager.showToast("content_save", () -> {
                navController.navigate(NavGraphDirections.actionGlobalSavedTimeline());
                return Unit.INSTANCE;
            });

            // Rebuilds the menu so the save item becomes the unsave item.
            updateMenuItems();
        }
        return true;
    }

    private boolean onMenuItemSavedClicked(MenuItem item) {
        if (story != null) {
            // Mirrors saving: a spread removes both pages (first, then second) by their pager
            // indexes, and a single story removes it at the visible index.
            Pair<Story, Story> spreadPages = getFullSpreadPagesFromStory(story);

            if (spreadPages != null) {
                if (spreadPages.first != null) {
                    StoryManager.removeFromSaved(spreadPages.first, getPagerIndexFromStory(spreadPages.first));
                }

                if (spreadPages.second != null) {
                    StoryManager.removeFromSaved(spreadPages.second, getPagerIndexFromStory(spreadPages.second));
                }
            } else {
                StoryManager.removeFromSaved(story, getVisiblePagerStoryIndex());
            }

            AppUtils.vibrate();
            App.INSTANCE.toastManager.showToast("content_unsave");

            updateMenuItems();
        }
        return true;
    }

    private boolean isSavedTimeline() {
        // True only when the feed id equals the saved-timeline id; false when the feed id is null.
        return feedId != null && feedId.equals(StoryManager.getSavedFeedId());
    }

    /**
     * The button is faded out with no story, in the saved timeline, with no alternate thumbnail,
     * or when the story is locked. The thumbnail URL is stored as the view's tag so that a late
     * image load can be checked against it.
     */
    private void updateAlternateButton() {
        if (binding == null) {
            return;
        }

        if (story == null || isSavedTimeline()) {
            binding.alternateButton.crossFadeTo(null);
            return;
        }

        String alternateThumbnailUrl = story.getAlternateThumbnailUrl();
        binding.alternateButton.setTag(alternateThumbnailUrl);

        boolean isLocked = App.getPaywallManager().isLocked(story);
        if (TextUtils.isEmpty(alternateThumbnailUrl) || isLocked) {
            binding.alternateButton.crossFadeTo(null);
            return;
        }

        /*
        If the LRU cache already has a drawable then we can reuse it. If not then we request it from the active bundle.
        Once the request completes we store a new item in the cache.
         */
        Drawable cachedAltNavigationDrawable = cachedAltThumbnailDrawables.get(alternateThumbnailUrl);
        if (cachedAltNavigationDrawable == null) {
            // Posted so the request uses the button's laid-out width and height as the decode
            // size, and the binding is checked again when the post runs.
            binding.alternateButton.post(() -> {
                if (binding == null) {
                    return;
                }
                BoltBundle.activeBundle.getBitmapDrawable(alternateThumbnailUrl,
                                                        new Size(binding.alternateButton.getWidth(), binding.alternateButton.getHeight()),
                                                        bitmapDrawable -> {
                                                            FragmentContentGroupBinding localBinding = binding;
                                                            // Drops a result that arrives after the story
                                                            // changed, because the tag then holds a different
                                                            // URL.
                                                            if (localBinding != null && alternateThumbnailUrl.equals(localBinding.alternateButton.getTag())) {
                                                                if (bitmapDrawable != null) {
                                                                    cachedAltThumbnailDrawables.put(alternateThumbnailUrl, bitmapDrawable);
                                                                } else {
                                                                    // A failed load shows a 1x1 white bitmap and is not
                                                                    // cached, so the next visit to this story asks the
                                                                    // bundle again.
                                                                    bitmapDrawable = new BitmapDrawable(getResources(), BitmapUtils.createSolidBitmap(1, 1, Color.WHITE));
                                                                }

                                                                binding.alternateButton.crossFadeTo(bitmapDrawable);
                                                                // The tip is scheduled only once an image is showing
                                                                // on the button.
                                                                App.INSTANCE.tooltipManager.scheduleViewTip("alternate_navigation", this, binding.alternateButton);
                                                            }
                                                        });
            });
        } else {
            binding.alternateButton.crossFadeTo(cachedAltNavigationDrawable);
            App.INSTANCE.tooltipManager.scheduleViewTip("alternate_navigation", this, binding.alternateButton);
        }
    }

    private void storeCarouselPositionIfPossible() {
        // Acts only when the arguments asked for it. It records the feed, the story's URL and its
        // partition with the edition library, preferring the fragment's feed id over the story's,
        // and skips an empty feed id or URL.
        if (retainCarouselState) {
            String feedId = (this.feedId != null) ? this.feedId : (story != null ? story.getFeedId() : null);
            if (!TextUtils.isEmpty(feedId) && story != null && !TextUtils.isEmpty(story.getAbsoluteUrl())) {
                App.getEditionLibrary().setEditionUserState(feedId, story.getAbsoluteUrl(), story.getPartition());
            }
        }
    }

    public AppBarLayout getAppbarLayout() {
        // Null when there is no view.
        return (binding != null) ? binding.appbarLayout : null;
    }

    public int getAppBarVerticalOffset() {
        // The last value stored by onOffsetChanged; 0 until the first callback.
        return appBarVerticalOffset;
    }

    /**
     * Swipe Listening
     */

    private final ViewPager2SwipeCallback swipeListener = new ViewPager2SwipeCallback() {
        @Override
        public void onPageSelected(int position) {
            super.onPageSelected(position);
            
            // Determine the story at this position, and if it's valid, mark it as the active story
            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter)binding.viewpager.getAdapter();
            if (adapter != null) {
                // Asks the adapter which story best represents the selected position, which
                // matters when a position holds a spread of two pages.
                Story selectedStory = adapter.getBestStoryForIndex(position);
                if (selectedStory != null) {
                    setStory(selectedStory);
                }
            }
        }

        @Override
        public void onPageSwipeLeft(int prevPosition, int newPosition) {
            // A left swipe moves forward; only analytics is sent, because onPageSelected already
            // updates the story.
            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter)binding.viewpager.getAdapter();
            if (adapter != null) {
                Story newStoryToRightOfThis = adapter.getBestStoryForIndex(newPosition);

                if (newStoryToRightOfThis != null) {
                    App.getAnalytics().trackSwipeForward(newStoryToRightOfThis);
                }
            }
        }

        @Override
        public void onPageSwipeRight(int prevPosition, int newPosition) {
            // A right swipe moves backward and is reported for the story now shown.
            ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter)binding.viewpager.getAdapter();
            if (adapter != null) {
                Story newStoryToLeftOfThis = adapter.getBestStoryForIndex(newPosition);
                if (newStoryToLeftOfThis != null) {
                    App.getAnalytics().trackSwipeBackward(newStoryToLeftOfThis);
                }
            }
        }

        @Override
        public void onPageVisibilityChange(int index, boolean visible) {
            // The instanceof test also covers a null adapter; the visibility change goes to the
            // page's content fragment if it exists.
            if (binding.viewpager.getAdapter() instanceof ArticleContentPagerAdapter) {
                ArticleContentPagerAdapter adapter = (ArticleContentPagerAdapter)binding.viewpager.getAdapter();

                ContentFragment contentFragment = adapter.getFragment(index);
                if (contentFragment != null) {
                    contentFragment.onVisibilityChanged(visible);
                }
            }
        }
    };

    /**
     * Tips & Tooltips
     */

    boolean hasScheduledTips = false;

    /**
     * Called from onResume and after each menu rebuild. It waits for the next layout pass so the
     * menu item positions are known, and the listener removes itself on its first call.
     */
    void scheduleTipsIfRequired() {
        if (binding == null || hasScheduledTips || getView() == null) {
            return;
        }

        // Schedule the tips once the next layout pass has positioned the toolbar buttons.
        ViewTreeObserver treeObserver = getView().getViewTreeObserver();
        treeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (treeObserver.isAlive()) {
                    treeObserver.removeOnGlobalLayoutListener(this);
                }

                if (binding != null) {
                    // The non-short-circuit OR makes all three buttons try even after one
                    // succeeds. The result is true if any was enabled; for example, with no
                    // navigator item but an enabled save item it is true.
                    hasScheduledTips = scheduleTipForButton("menu_content_navigator", R.id.scrubber_navigator)
                                      | scheduleTipForButton("menu_content_save", R.id.menu_save)
                                      | scheduleTipForButton("menu_content_share", R.id.menu_share);
                }
            }
        });
    }

    /**
     * True means the item exists and is enabled; the tip itself is scheduled only when the item's
     * on-screen rect can be found.
     */
    boolean scheduleTipForButton(String tipId, int buttonResId) {
        MenuItem menuItem = binding.toolbar.getMenu().findItem(buttonResId);

        if (menuItem != null && menuItem.isEnabled()) {
            Rect rect = MaterialToolbarExtKt.rectForMenuItem(binding.toolbar, menuItem);
            if (rect != null) {
                App.INSTANCE.tooltipManager.scheduleTip(tipId,null, null,this, binding.toolbar, rect);
            }
            return true;
        }

        return false;
    }

    /**
     * Held as Object so the field's declared type does not refer to ScreenCaptureCallback, which
     * exists only from API 34; the calls below are guarded by an SDK check.
     */
    @SuppressLint("InlinedApi")
    private Object screenCaptureCallback = null;

    /**
     * Creates the callback once and reuses it, so unregistering gets the same instance. A
     * screenshot opens the share sheet only for a shareable, unlocked story, when the config
     * enables it and no tip is active. Failures are logged, not thrown.
     */
    private void registerScreenshotObserver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }

        try {
            FragmentActivity activity = requireActivity();
            if (screenCaptureCallback == null) {
                screenCaptureCallback = (Activity.ScreenCaptureCallback) () -> {
                    if (story != null && story.isShareable() && !App.getPaywallManager().isLocked(story)
                            && App.getConfig().screenshotTriggersShareModal && !App.INSTANCE.tooltipManager.isTipActive()) {
                        shareHelper.shareItem(story, "screenshot");
                    }
                };
            }
            // The main executor runs the callback on the main thread, where story and the views
            // are used.
            activity.registerScreenCaptureCallback(activity.getMainExecutor(), (Activity.ScreenCaptureCallback) screenCaptureCallback);

        } catch (Exception e) {
            App.getLog().w("Failed to register screenshot observer: " + e.getMessage());
        }
    }

    private void unregisterScreenshotObserver() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }

        try {
            // Nothing to remove if registration never created the callback; failures are only
            // logged.
            if (screenCaptureCallback != null) {
                requireActivity().unregisterScreenCaptureCallback((Activity.ScreenCaptureCallback) screenCaptureCallback);
            }

        } catch (Exception e) {
            App.getLog().w("Failed to unregister screenshot observer: " + e.getMessage());
        }
    }
}
