/*
 * Shows a group of timeline feeds as swipeable pages, with a row of feed tabs and an optional row
 * of section tabs above them, and keeps all three in step. onCreate builds a FeedResultViewModel
 * from the navigation arguments merged with any saved state. For taxonomy groups it also listens
 * for key-store writes so it can refresh. onCreateView themes the toolbar and observes the feed
 * result. Each successful result is filtered and handed, with the collection_parents metadata, to
 * setActiveFeeds, which rebuilds the pager and both tab rows and then reselects the feed last
 * stored in shared preferences for this group. selectFeed is the one place that moves the section
 * tab, feed tab and pager together, and its isSelectingFeed flag stops the listeners it triggers
 * from re-entering it.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.databinding.FragmentTimelinegroupBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.adapter.TimelinePagerAdapter;
import com.altero.pugpigbolt.ui.tabs.BottomNavDelegate;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.viewmodel.FeedResultViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TimelineGroupFragment extends Fragment implements BottomNavDelegate {

    /**
     * Prefix of the shared-preferences key for the selected feed; "_" and the group are appended,
     * so group "news" is stored under "TGF_SELECTED_FEEDID_news" and each group remembers its own
     * feed.
     */
    private static final String STATE_SELECTED_FEED_ID = "TGF_SELECTED_FEEDID";

    /**
     * Set in onCreateView and nulled in onDestroyView; every method and posted runnable re-reads
     * and null-checks it, because callbacks can arrive after the view is gone.
     */
    private @Nullable FragmentTimelinegroupBinding binding;
    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper;

    private FeedResultViewModel viewModel;
    private TimelinePagerAdapter adapter;
    private ViewPager2SwipeCallback pageChangedListener;
    /**
     * True only while onConfigurationChanged makes its two forced page jumps, so onPageSelected
     * does not run selectFeed for those transient positions.
     */
    private boolean ignorePageChangedListener;
    private TimelineGroupFragmentArgs args;
    /**
     * Re-entrancy guard: while selectFeed is moving tabs and the pager, the tab and page listeners
     * it fires call selectFeed again, and those nested calls return at once.
     */
    private boolean isSelectingFeed;

    /**
     * Last orientation seen; onConfigurationChanged acts only when the new orientation differs
     * from it.
     */
    private int orientation = Configuration.ORIENTATION_UNDEFINED;

    /**
     * Slugs of section tabs that have a non-empty slug; loadTimelineTabs uses it to leave out
     * feeds that belong to a known section when no section is active.
     */
    private final Set<String> sections = new HashSet<>();
    /**
     * Slug of the section tab matched by the current feed, or null when the feed belongs to none
     * of the section tabs.
     */
    private String activeSection;

    /**
     * Taxonomies from the arguments; the key-store listener refreshes only for keys of the form
     * "/my/<taxonomy>" whose taxonomy is in this set.
     */
    private Set<String> taxonomySet = new HashSet<>();
    /**
     * Registered in onCreate and unregistered in onDestroy, so it lives with the fragment rather
     * than with its view.
     */
    private @Nullable AppBroadcastReceiver localBroadcastReceiver;

    /**
     * Resolved in onCreateView. It is the fallback for sections without their own theme and the
     * source of both tab bars' alignment and the section bar colours in applyFeedTheme.
     */
    private BoltTheme.CollectionParent baseSectionTabBarTheme;
    /**
     * Per-section themes keyed by slug; updateSectionTabTheme picks the dark or the light map from
     * the app's dark-mode state.
     */
    private final Map<String, BoltTheme.CollectionParent> lightSectionTabBarThemes = new HashMap<>();
    private final Map<String, BoltTheme.CollectionParent> darkSectionTabBarThemes = new HashMap<>();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {

        // Falls back to an empty bundle so fromBundle can still read defaults when the fragment
        // has no arguments.
        Bundle arguments;
        if (getArguments() != null) {
            arguments = getArguments();
        } else {
            arguments = new Bundle();
        }

        if (savedInstanceState != null) {
            // Saved state is merged over the arguments, so values written in onSaveInstanceState
            // replace the originals when the fragment is recreated.
            arguments.putAll(savedInstanceState);
        }

        args = TimelineGroupFragmentArgs.fromBundle(arguments);
        String group = args.getGroup();
        @Nullable String[] taxonomies = args.getTaxonomies();
        @Nullable String selectedFeedId = args.getSelectedFeedId();
        // Analytics names default to the group: for group "news" with no overrides, the screen and
        // tab groups are both "news" and the filter group is "".
        String analyticsScreenGroup = args.getAnalyticsScreenGroup() != null ? args.getAnalyticsScreenGroup() : group;
        String analyticsTabGroup = args.getAnalyticsTabGroup() != null ? args.getAnalyticsTabGroup() : group;
        String analyticsFilterGroup = args.getAnalyticsFilterGroup() != null ? args.getAnalyticsFilterGroup() : "";
        boolean retainCarouselState = args.getRetainCarouselState();

        // A feed id passed in the arguments is written to the per-group preference before anything
        // loads, so restorePersistentState selects it once the first feed result arrives.
        if (!TextUtils.isEmpty(group) && !TextUtils.isEmpty(selectedFeedId)) {
            setActiveFeedForGroup(group, selectedFeedId);
        }

        FeedResultViewModel.Factory factory = new FeedResultViewModel.Factory(
                group, null, taxonomies, null, analyticsScreenGroup, analyticsTabGroup, analyticsFilterGroup, retainCarouselState);
        // Scoped to this fragment through ViewModelProvider, so the same view model, with its
        // group and taxonomies, survives view recreation.
        viewModel = new ViewModelProvider(this, factory).get(FeedResultViewModel.class);

        // The broadcast listener is set up only for taxonomy groups; other groups never react to
        // key-store writes.
        if (taxonomies != null) {
            taxonomySet = new HashSet<>(Arrays.asList(taxonomies));
            localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(),
                    AppBroadcastReceiver.Action.KeyStoreWritten,
                    new IRunnableWith() {
                        @Override
                        public void run(Object t) {
                            Bundle extras = (Bundle) t;
                            // A missing "Key" extra becomes "", which fails the prefix test.
                            // Example: key "/my/sport" gives taxonomy "sport", and
                            // updateTaxonomies runs only if "sport" is in taxonomySet.
                            String key = extras.getString("Key", "");
                            if (key.startsWith("/my/")) {
                                String taxonomy = key.substring("/my/".length());
                                if (taxonomySet.contains(taxonomy)) {
                                    // Reads the field through the outer instance and null-checks
                                    // it, because the broadcast can arrive at any time while the
                                    // receiver is registered.
                                    FeedResultViewModel viewModel = TimelineGroupFragment.this.viewModel;
                                    if (viewModel != null) {
                                        viewModel.updateTaxonomies();
                                    }
                                }
                            }
                        }
                    }
            );
        }

        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        BoltTheme theme = App.getTheme();
        Activity activity = requireActivity();

        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_timelinegroup, container, false);
        binding.setTheme(theme);

        // Stored so onConfigurationChanged can tell a real orientation change from other
        // configuration changes.
        orientation = activity.getResources().getConfiguration().orientation;

        // This writes into the shared app theme's picker font styles, so the alignment (0 on
        // Amazon devices, 1 otherwise) also applies wherever else those style objects are used.
        if (Device.isAmazonDevice) {
            theme.timelinepicker_selected_fontstyle.alignment = 0;
            theme.timelinepicker_fontstyle.alignment = 0;
        } else {
            theme.timelinepicker_selected_fontstyle.alignment = 1;
            theme.timelinepicker_fontstyle.alignment = 1;
        }

        // Looks up a section-tab theme by group name. When none exists, a new one is built from
        // the timeline-picker values; its font styles are the same objects whose alignment was
        // just set.
        baseSectionTabBarTheme = theme.collectionParents.get(viewModel.getGroup());
        if (baseSectionTabBarTheme == null) {
            // Section tabs: Newer configuration (using Bolt Theme) absent (or old configuration file) - fallback to Timeline Theme colours and fonts.
            baseSectionTabBarTheme = new BoltTheme.CollectionParent();
            baseSectionTabBarTheme.tint_colour = theme.getTimelinepicker_tintColour();
            baseSectionTabBarTheme.background_colour = theme.getTimelinepicker_backgroundColour();
            baseSectionTabBarTheme.font_colour = theme.getTimelinepicker_font_colour();
            baseSectionTabBarTheme.selected_font_colour = theme.getTimelinepicker_selected_font_colour();
            baseSectionTabBarTheme.font = theme.getTimelinepicker_font();
            baseSectionTabBarTheme.selected_font = theme.getTimelinepicker_selected_font();
            baseSectionTabBarTheme.selected_fontstyle = theme.timelinepicker_selected_fontstyle;
            baseSectionTabBarTheme.fontstyle = theme.timelinepicker_fontstyle;
            baseSectionTabBarTheme.timeline_alignment = theme.timelinepicker_alignment;
            baseSectionTabBarTheme.collection_alignment = theme.timelinepicker_collection_alignment;
        } else {
            // Section tabs: Newer Bolt theme configuration - need to load fonts (synchronously).
            baseSectionTabBarTheme.loadFonts(false /*asyncLoad*/);
        }

        // Both helpers exist before showLoadingMask runs, which calls each of them.
        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, theme.getTimeline_backgroundColour());
        errorViewHelper = new LoadingErrorViewHelper(binding.timelinegroupError,
                StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title),
                StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        // Retry shows the mask and asks the catalog feed to update; the outcome comes back through
        // the observed feed result, which hides the mask again.
        errorViewHelper.retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoadingMask();
                App.getCatalogFeed().update();
            }
        });

        // The mask stays up until the first feed result reaches setActiveFeeds or showError.
        showLoadingMask();

        // The up/back affordance is enabled only when the fragment is not a root destination.
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), !args.getIsRoot());
        MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, activity);
        // Looks up the custom tab configured for this group; when there is one, it sets the
        // toolbar content and background.
        BoltConfig.CustomTab tab = App.getConfig().tab(args.getGroup());
        if (tab != null) {
            MaterialToolbarExtKt.setCustomTab(binding.toolbar, tab);
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getTimeline_toolbar_backgroundColour());
        }

        // The initial title has an empty text and no logo URL. In image mode, which is the default
        // when no mode is configured, this shows the theme's toolbar image if there is one, or
        // else an empty title.
        if (tab == null || !tab.toolbarHidden) {
            BoltTheme.ToolbarTitleMode titleMode = null;
            if (tab != null) {
                titleMode  = App.getTheme().tab_toolbar_titleModes.get(tab.name);
            }

            if (titleMode == null) {
                titleMode = BoltTheme.ToolbarTitleMode.image;
            }
            setToolbarTitleLogo(requireContext(), "", null, titleMode, binding.toolbar, binding.toolbarCustomView);
        }

        MaterialToolbarExtKt.applyStatusShimIfNeeded(binding.toolbar, binding.toolbarStatusShim, App.getTheme().getTimeline_toolbar_backgroundColour());

        // Bound to the view lifecycle, so delivery stops at onDestroyView. Filtering depends on
        // the view model: by feed id plus authorisation, not at all for taxonomy groups, or else
        // authorised feeds ordered for the group.
        viewModel.getFeedResult().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object result) {
                FeedResult result1 = (FeedResult) result;
                FeedResult filtered = null;
                if (viewModel.getFeedId() != null) {
                    filtered = result1
                            .filteredById(viewModel.getFeedId())
                            .filteredByAuthorisedFeeds();
                } else if (viewModel.getTaxonomies() != null) {
                    filtered = result1;
                } else {
                    filtered = result1.filteredByAuthorisedOrderedFeedsForGroup(viewModel.getGroup());
                }

                // On success the first function gets the list of feed references; on failure the
                // second gets a FeedFailure.
                filtered.fold(new Function1() {
                    @Override
                    public Object invoke(Object feeds) {
                        @SuppressWarnings("unchecked") List<FeedReference> feedsCasted = (List<FeedReference>) feeds;

                        // Each lookup tolerates a missing parent, so groups can end up empty when
                        // the metadata has no override for this group.
                        JSONObject metadata = result1.metadata();
                        JSONObject configuration = JSONUtils.optJSONObject(metadata, "configuration");
                        JSONObject tabGroups = JSONUtils.optJSONObject(configuration, "tab_group_overrides");
                        JSONObject section = JSONUtils.optJSONObject(tabGroups, viewModel.getGroup());
                        JSONArray groups = JSONUtils.optJSONArray(section, "collection_parents");

                        // The feeds are copied into a new list before they reach the pager.
                        setActiveFeeds(groups, new ArrayList<>(feedsCasted));
                        return null;
                    }
                }, new Function1() {
                    @Override
                    public Object invoke(Object failure) {
                        // Resets the toolbar and tab bars to the app-theme defaults, because a
                        // failure has no feed theme to show.
                        applyFeedTheme(null);

                        showError((FeedFailure) failure);
                        return null;
                    }
                });
            }
        });

        View root = binding.getRoot();
        // Only left and right insets from the display cutout and navigation bars pad the two tab
        // bars, so tabs stay clear of side cutouts. Vertical padding is forced to 0, and the
        // insets are returned unconsumed for child views.
        ViewCompat.setOnApplyWindowInsetsListener(root, new OnApplyWindowInsetsListener() {
            @NonNull
            @Override
            public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
                Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.displayCutout() | WindowInsetsCompat.Type.navigationBars());
                binding.sectionTabbar.setPadding(systemBars.left, 0, systemBars.right, 0);
                binding.tabbar.setPadding(systemBars.left, 0, systemBars.right, 0);
                return insets;
            }
        });

        return root;
    }

    /**
     * Order matters. The old selection is saved while the old pages are still in place. The pager
     * gets its new feeds. Section tabs are rebuilt, refilling sections, before feed tabs, which
     * read it. Finally the stored feed is reselected, which also sets the section, feed tab and
     * theme.
     */
    private void setActiveFeeds(JSONArray groups, ArrayList<FeedReference> feeds) {
        if (binding == null) {
            return;
        }

        // Saves only when the pager already has pages, so the first load keeps the id stored from
        // the arguments or an earlier visit.
        if (adapter != null && adapter.getItemCount() > 0) {
            savePersistentState();
        }

        binding.timelinegroupError.setVisibility(View.GONE);

        configureTimelinePager(feeds);
        loadSectionTabs(groups);
        loadTimelineTabs();

        restorePersistentState();

        loadingMaskHelper.hide();
        errorViewHelper.hide();
    }

    /**
     * The toolbar tips are scheduled 500 ms later. The runnable re-reads the binding because the
     * view may have been destroyed in the meantime.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (loadingMaskHelper == null) {
            ensureSelectedTabsVisible();
        }

        BoltConfig.CustomTab tab = App.getConfig().tab(args.getGroup());
        if (tab != null && binding != null) {
            App.runDelayedOnMainThread(new Runnable() {
                @Override
                public void run() {
                    FragmentTimelinegroupBinding binding = TimelineGroupFragment.this.binding;
                    if (binding != null) {
                        MaterialToolbarExtKt.scheduleTips(binding.toolbar, tab, TimelineGroupFragment.this);
                    }
                }
            }, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the visible feed so the group reopens on it.
        savePersistentState();
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver at most once; clearing the field makes a repeated onDestroy a
        // no-op.
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // The page callback is removed before the binding is dropped. The adapter and all section
        // state are cleared so the next onCreateView rebuilds everything from the next feed
        // result.
        super.onDestroyView();

        if (loadingMaskHelper != null) {
            loadingMaskHelper.destroy();
            loadingMaskHelper = null;
        }

        if (binding != null) {
            if (pageChangedListener != null) {
                binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
            }
            binding = null;
        }

        adapter = null;
        sections.clear();
        activeSection = null;
        baseSectionTabBarTheme = null;
        lightSectionTabBarThemes.clear();
        darkSectionTabBarThemes.clear();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);

        // Rebuilds the arguments without the selected feed and story ids; the current feed is kept
        // through savePersistentState instead.
        Bundle copy = new TimelineGroupFragmentArgs.Builder()
                .setGroup(args.getGroup())
                .setTaxonomies(args.getTaxonomies())
                .setAnalyticsScreenGroup(args.getAnalyticsScreenGroup())
                .setAnalyticsTabGroup(args.getAnalyticsTabGroup())
                .setAnalyticsFilterGroup(args.getAnalyticsFilterGroup())
                .setRetainCarouselState(args.getRetainCarouselState())
                .setIsRoot(args.getIsRoot())
                .build()
                .toBundle();
        outState.putAll(copy);
        savePersistentState();
    }

    /**
     * An empty taxonomies array becomes null, so the group is then treated as a plain,
     * non-taxonomy group.
     */
    private static @Nullable String[] taxonomiesFromTab(BoltConfig.CustomTab tab) {
        String[] taxonomies = JSONUtils.getStringArrayList(tab.parameters.optJSONArray("taxonomies")).toArray(new String[0]);
        return taxonomies.length == 0 ? null : taxonomies;
    }

    /**
     * Returns the destination id and argument bundle for this screen as a root tab, with
     * taxonomies taken from the tab parameters.
     */
    public static Pair<Integer, Bundle> create(BoltConfig.CustomTab tab) {
        TimelineGroupFragmentArgs args = new TimelineGroupFragmentArgs.Builder()
                .setGroup(tab.name)
                .setTaxonomies(taxonomiesFromTab(tab))
                .setIsRoot(true)
                .build();
        return new Pair<>(R.id.timeline_group_fragment, args.toBundle());
    }

    /**
     * Builds the global navigation action, which can preselect a feed and story; isRoot decides
     * whether the toolbar shows up navigation.
     */
    public static NavDirections direction(BoltConfig.CustomTab tab, @Nullable String feedId, @Nullable String storyId, @Nullable String analyticsTabGroup, @Nullable String analyticsFilterGroup, boolean isRoot) {
        return TimelineGroupFragmentDirections.actionGlobalTimelineGroup()
                .setGroup(tab.name)
                .setTaxonomies(taxonomiesFromTab(tab))
                .setSelectedFeedId(feedId)
                .setSelectedStoryId(storyId)
                .setAnalyticsTabGroup(analyticsTabGroup)
                .setAnalyticsFilterGroup(analyticsFilterGroup)
                .setIsRoot(isRoot);
    }

    /* BottomNavDelegate interface */

    @Override
    public void onReselected() {
        // A reselect scrolls the current timeline to the top; a reselect while it is already at
        // the top jumps to the first page.
        if (isScrolledToTop()) {
            goToPage(0);
        } else {
            scrollToTop();
        }
    }

    /* internal stuff */

    private void scrollToTop() {
        FragmentTimelinegroupBinding binding = this.binding;
        TimelinePagerAdapter adapter = this.adapter;
        TimelineFragment fragment = null;
        // Looks up the page fragment for the pager's current position; nothing happens when the
        // view, adapter or fragment is missing.
        if (binding != null && adapter != null) {
            fragment = adapter.getFragment(binding.viewpager.getCurrentItem());
        }
        if (fragment != null) {
            fragment.scrollToTop();
        }
    }

    private boolean isScrolledToTop() {
        FragmentTimelinegroupBinding binding = this.binding;
        TimelinePagerAdapter adapter = this.adapter;
        TimelineFragment fragment = null;
        if (binding != null && adapter != null) {
            fragment = adapter.getFragment(binding.viewpager.getCurrentItem());
        }
        // False when no current page fragment exists, so onReselected then calls scrollToTop,
        // which also does nothing.
        return (fragment != null && fragment.getScrollYPosition() == 0);
    }

    private void goToPage(int page) {
        FragmentTimelinegroupBinding binding = this.binding;
        // Ignores out-of-range pages and an empty pager; for example, page 0 with no pages does
        // nothing.
        if (binding != null && adapter != null && adapter.getItemCount() > page && page >= 0) {
            binding.viewpager.setCurrentItem(page);
        }
    }

    /**
     * commit writes synchronously, so the value is in preferences before restorePersistentState
     * reads it in the same call sequence.
     */
    private static void setActiveFeedForGroup(String group, String feedId) {
        App.getSharedPreferences().edit()
            .putString(STATE_SELECTED_FEED_ID + "_" + group, feedId)
            .commit();
    }

    private void savePersistentState() {

        String feedId;
        FragmentTimelinegroupBinding binding = this.binding;
        TimelinePagerAdapter adapter = this.adapter;
        if (binding != null && adapter != null) {
            int current = binding.viewpager.getCurrentItem();

            // A pager with no current item stores "" as the feed id.
            if (current != -1) {
                feedId = adapter.getFeedId(current);
            } else {
                feedId = "";
            }
            setActiveFeedForGroup(args.getGroup(), feedId);

        }
    }

    private void restorePersistentState()
    {
        TimelinePagerAdapter adapter = this.adapter;
        if (adapter != null) {
            // Returns null when nothing is stored for this group. selectFeed with a null feed only
            // sets and clears its flag, leaving the pager on its current page.
            String selectedFeedId = App.getSharedPreferences().getString(STATE_SELECTED_FEED_ID + "_" + args.getGroup(), null);
            selectFeed(adapter.firstFeedWithId(selectedFeedId), false);
        }
    }

    private void ensureSelectedTabsVisible() {
        if (getView() != null) {
            // Posted so it runs after layout, when the tab bars can compute scroll offsets for
            // their selected tabs.
            getView().post(new Runnable() {
                @Override
                public void run() {
                    FragmentTimelinegroupBinding binding = TimelineGroupFragment.this.binding;
                    if (binding != null) {
                        TabLayout.Tab t = binding.sectionTabbar.getTabAt(binding.sectionTabbar.getSelectedTabPosition());
                        if (t != null) {
                            binding.sectionTabbar.setScrollPosition(t.getPosition(), 0f, true);
                        }
                        t = binding.tabbar.getTabAt(binding.tabbar.getSelectedTabPosition());
                        if (t != null) {
                            binding.tabbar.setScrollPosition(t.getPosition(), 0f, true);
                        }
                    }
                }
            });
        }
    }

    private void showLoadingMask() {
        loadingMaskHelper.show();
        errorViewHelper.hide();
    }

    /**
     * The second argument is false only for NO_AUTHORISED_FEEDS; every other failure type passes
     * true.
     */
    private void showError(FeedFailure failure) {
        errorViewHelper.displayError(failure.getMessage(), failure.getType() != FeedFailure.Type.NO_AUTHORISED_FEEDS);
        loadingMaskHelper.hide();
    }

    private void configureTimelinePager(ArrayList<FeedReference> feeds) {
        FragmentTimelinegroupBinding binding = this.binding;
        if (binding == null) {
            return;
        }

        // Reuses the adapter already attached to the pager and only swaps its feeds. A new adapter
        // is created only after view recreation.
        adapter = (TimelinePagerAdapter) binding.viewpager.getAdapter();
        if (adapter == null) {
            Pair<String, String> initialSelectedFeedItem = null;
            // A feed-and-story pair goes to a new adapter only when both ids were passed; a feed
            // id alone is handled through the preference written in onCreate.
            if (args.getSelectedFeedId() != null && args.getSelectedStoryId() != null) {
                initialSelectedFeedItem = new Pair<String, String>(args.getSelectedFeedId(), args.getSelectedStoryId());
            }

            adapter = new TimelinePagerAdapter(this, feeds, initialSelectedFeedItem);
            this.binding.viewpager.setAdapter(adapter);
        } else {
            adapter.setFeeds(feeds);
        }

        // Swiping is turned off when there is exactly one feed. Nothing here turns it back on for
        // later, larger feed lists.
        if (feeds.size() == 1) {
            // Disable swiping for single page timelines
            this.binding.viewpager.setUserInputEnabled(false);
        }

        // The old callback is removed first so a reload does not leave two callbacks firing. The
        // new one captures this call's feeds list for its analytics lookups.
        if (pageChangedListener != null) {
            this.binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        }

        pageChangedListener = new ViewPager2SwipeCallback() {
            @Override
            public void onPageSwipeLeft(int position, int nextValidPosition) {
                // Both positions index the list captured by this callback, so from and to feeds
                // are resolved against the feeds that built the current pages.
                FeedReference fromFeed = feeds.get(position);
                FeedReference toFeed = feeds.get(nextValidPosition);

                String screenFromAnalytics = viewModel.getAnalyticsScreenName(fromFeed.identifier);
                String screenToAnalytics = viewModel.getAnalyticsScreenName(toFeed.identifier);

                App.getAnalytics().trackSwipeForward(screenFromAnalytics, screenToAnalytics, fromFeed.identifier, null, null);
            }

            @Override
            public void onPageSwipeRight(int position, int nextValidPosition) {
                FeedReference fromFeed = feeds.get(position);
                FeedReference toFeed = feeds.get(nextValidPosition);

                String screenFromAnalytics = viewModel.getAnalyticsScreenName(fromFeed.identifier);
                String screenToAnalytics = viewModel.getAnalyticsScreenName(toFeed.identifier);

                App.getAnalytics().trackSwipeBackward(screenFromAnalytics, screenToAnalytics, fromFeed.identifier, null, null);
            }

            @Override
            public void onPageSelected(int position) {
                // Skips the forced jumps made by onConfigurationChanged.
                if (ignorePageChangedListener) {
                    return;
                }
                super.onPageSelected(position);
                // Animated when pages change from a swipe. When selectFeed itself moved the pager,
                // this nested call returns at its guard.
                selectFeed(adapter.getFeed(position), true);
            }

            @Override
            public void onPageVisibilityChange(int position, boolean visible) {
            }
        };
        this.binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
    }

    /**
     * Keeps all three views in step with one feed. For example, with section tabs "news" and
     * "sport" and a feed whose parents are ["sport"], activeSection becomes "sport". The sport tab
     * is selected, the feed tabs are rebuilt for that section, then the feed tab and pager move
     * and the feed theme is applied.
     */
    private void selectFeed(FeedReference feed, boolean viewPagerAutoScroll) {
        if (isSelectingFeed || binding == null) {
            return;
        }
        isSelectingFeed = true;
        if (feed != null) {

            String newSection = null;
            TabLayout.Tab match = null;
            // The first section tab, in tab order, whose slug is among the feed's collection
            // parents wins. If none matches, newSection stays null and the section selection is
            // cleared.
            for (int i = 0; i < binding.sectionTabbar.getTabCount(); ++i) {
                TabLayout.Tab tab = binding.sectionTabbar.getTabAt(i);
                String slug = (String) tab.getTag();
                if (feed.collectionParents.contains(slug)) {
                    newSection = slug;
                    match = tab;
                    break;
                }
            }

            if (!Objects.equals(activeSection, newSection)) {
                activeSection = newSection;
                binding.sectionTabbar.selectTab(match);
                // Feed tabs are rebuilt only when the section actually changes, because
                // loadTimelineTabs filters them by activeSection.
                loadTimelineTabs();
            }

            for (int i = 0; i < binding.tabbar.getTabCount(); ++i) {
                final TabLayout.Tab tab = binding.tabbar.getTabAt(i);
                // Feed tabs are tagged with the feed id in loadTimelineTabs. Selecting one fires
                // the tab listener, whose nested selectFeed returns early.
                if (feed.identifier.equals(tab.getTag())) {
                    if (!tab.isSelected()) {
                        tab.select();
                        // The scroll is posted so it runs after the selection change is laid out;
                        // the final false leaves the indicator position to the selection itself.
                        binding.tabbar.post(new Runnable() {
                            @Override
                            public void run() {
                                FragmentTimelinegroupBinding binding = TimelineGroupFragment.this.binding;
                                if (binding != null) {
                                    binding.tabbar.setScrollPosition(tab.getPosition(), 0, true, false);
                                }
                            }
                        });
                    }
                    break;
                }
            }

            int newPosition = adapter.indexOfFeedId(feed.identifier);
            // Moving the pager fires onPageSelected, whose nested selectFeed call returns because
            // the flag is still set.
            if (newPosition != binding.viewpager.getCurrentItem()) {
                binding.viewpager.setCurrentItem(newPosition, viewPagerAutoScroll);
            }
            applyFeedTheme(feed);
        }

        // Cleared on every path, including a null feed, so later selections are not blocked.
        isSelectingFeed = false;
    }

    private void loadSectionTabs(JSONArray groups) {

        if (binding == null) {
            return;
        }

        // Sections, their themes and the tabs and listeners are cleared first, so a reload does
        // not keep entries from an earlier metadata version.
        sections.clear();
        lightSectionTabBarThemes.clear();
        darkSectionTabBarThemes.clear();

        binding.sectionTabbar.removeAllTabs();
        binding.sectionTabbar.clearOnTabSelectedListeners();
        boolean hasTimeline = false;
        for (int i = 0; i < groups.length(); ++i) {

            try {
                JSONObject group = groups.getJSONObject(i);
                // Only entries with type "timeline" become section tabs. Entries without a slug
                // still get a tab, but no tag, no entry in sections and no section-specific theme.
                if ("timeline".equals(group.optString("type"))) {
                    hasTimeline = true;
                    TabLayout.Tab tab = binding.sectionTabbar.newTab();
                    TextView textView = new TextView(App.getContext());
                    textView.setText(group.optString("name"));
                    textView.setMaxLines(1);
                    textView.setSingleLine(true);
                    textView.setEllipsize(TextUtils.TruncateAt.END);
                    textView.setGravity(Gravity.CENTER_VERTICAL);
                    textView.setTextColor(binding.sectionTabbar.getTabTextColors());
                    tab.setCustomView(textView);
                    String slug = group.optString("slug");
                    if (!TextUtils.isEmpty(slug)) {
                        sections.add(slug);
                        tab.setTag(slug);
                        JSONObject themes = JSONUtils.optJSONObject(group, "themes");

                        // Section tabs: For each tab, look for 'light' & 'dark' theme entry and load these for the sub-tab.
                        BoltTheme.CollectionParent lightSectionTabTheme = loadSectionTheme(themes.optJSONObject("light"));
                        // When the entry has no light or dark object, loadSectionTheme returns the
                        // base theme, so the map holds the base theme for that slug.
                        if (lightSectionTabTheme != null) {
                            lightSectionTabBarThemes.put(slug, lightSectionTabTheme);
                        }
                        BoltTheme.CollectionParent darkSectionTabTheme = loadSectionTheme(themes.optJSONObject("dark"));
                        if (darkSectionTabTheme != null) {
                            darkSectionTabBarThemes.put(slug, darkSectionTabTheme);
                        }
                    }
                    // Added with addTab(tab, false), so the tab is not selected when added and
                    // gets the unselected style here.
                    updateSectionTabTheme(tab, tab.isSelected());
                    binding.sectionTabbar.addTab(tab, false);
                }
            } catch (JSONException ignored) {    // Silently ignore group entry and continue.
            }
        }

        // The listener is attached only when at least one section tab exists. Picking a section
        // jumps, without animation, to that section's first feed.
        if (hasTimeline) {
            binding.sectionTabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    String slug = (String) tab.getTag();
                    selectFeed(adapter.firstFeedWithCollectionParent(slug), false);
                    updateSectionTabTheme(tab, true);
                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {
                    updateSectionTabTheme(tab, false);
                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {
                    // no-op
                }
            });
        }
        // The section bar is hidden when the metadata yields no timeline entries; loadTimelineTabs
        // reads this visibility next.
        binding.sectionTabbar.setVisibility(hasTimeline ? View.VISIBLE : View.GONE);
    }

    private void updateSectionTabTheme(TabLayout.Tab tab, boolean selected) {
        TextView textView = null;

        if (tab.getCustomView() != null) {
            textView = (TextView)tab.getCustomView();
        }

        if (textView != null) {
            String sectionId = (String)tab.getTag();
            // Uses the dark or the light map depending on the app's dark-mode state.
            BoltTheme.CollectionParent theme = AppUtils.isAppInDarkmode() ? darkSectionTabBarThemes.get(sectionId) : lightSectionTabBarThemes.get(sectionId);
            // If no section-specific theme then use the base theme.
            if (theme == null) {
                theme = baseSectionTabBarTheme;
            }
            if (selected) {
                textView.setTextColor(theme.selected_font_colour);
                textView.setTypeface(theme.selected_font);
                theme.selected_fontstyle.transform(textView);
                // Both states pass 14 as the size override to the font style.
                theme.selected_fontstyle.apply(textView, 14 /* themeYOverride*/);
            } else {
                textView.setTextColor(theme.font_colour);
                textView.setTypeface(theme.font);
                theme.fontstyle.transform(textView);
                theme.fontstyle.apply(textView, 14 /* themeYOverride*/);
            }
        }
    }

    /**
     * With a theme object present, a duplicate of the base theme is overlaid with the JSON colours
     * and fonts, then its fonts are loaded synchronously; the base theme itself is left unchanged.
     */
    private BoltTheme.CollectionParent loadSectionTheme(JSONObject themeJson) {

        // Section tab: JSON theme parameters not present - use base theme.
        if (themeJson == null) {
            return baseSectionTabBarTheme;
        }

        // Section tab: JSON theme parameters present - create a new Collection Parent instance (based on base theme) that is specific to the section.
        BoltTheme.CollectionParent sectionTabTheme = baseSectionTabBarTheme.duplicate();
        sectionTabTheme.applyColours(themeJson, false /*useCachedImage*/);
        sectionTabTheme.applyFonts(themeJson, false /*useCachedImage*/);
        sectionTabTheme.loadFonts(false /*asyncLoad*/);
        return sectionTabTheme;
    }

    /**
     * Rebuilds the feed tabs for the current section. With activeSection null and sections
     * {"news","sport"}, feeds with no parents or only ["weather"] are shown and a feed with
     * ["sport"] is left out. With activeSection "sport", only feeds whose parents include "sport"
     * are shown.
     */
    private void loadTimelineTabs() {
        FragmentTimelinegroupBinding binding = this.binding;
        if (binding == null) {
            return;
        }
        binding.tabbar.removeAllTabs();
        binding.tabbar.clearOnTabSelectedListeners();

        int visibleTabCount = 0;
        // Iterates over the adapter's feeds, so setActiveFeeds must configure the pager before
        // this runs.
        int numberOfTabs = adapter.getItemCount();
        for (int i = 0; i < numberOfTabs; ++i) {
            FeedReference feed = adapter.getFeed(i);
            {
                boolean excludeFromCurrentTab;
                // Without an active section, exclude feeds that belong to one of the known sections.
                if (activeSection == null) {
                    excludeFromCurrentTab = !feed.collectionParents.isEmpty();
                    if (excludeFromCurrentTab) {
                        for (String slug : feed.collectionParents) {
                            // The loop stops at the first slug that names a known section, so a
                            // feed is excluded when any of its parents is a section tab.
                            excludeFromCurrentTab = sections.contains(slug);
                            if (excludeFromCurrentTab) {
                                break;
                            }
                        }
                    }
                } else {
                    excludeFromCurrentTab =!feed.collectionParents.contains(activeSection);
                }

                if (excludeFromCurrentTab) {
                    continue;
                }
            }

            TabLayout.Tab tab = binding.tabbar.newTab();
            // The tag is the feed id that selectFeed and the tab listener use to match tabs to
            // feeds.
            tab.setTag(adapter.getFeedId(i));
            TextView textView = new TextView(App.getContext());
            textView.setText(adapter.getPageTitle(i));
            textView.setMaxLines(1);
            textView.setSingleLine(true);
            textView.setEllipsize(TextUtils.TruncateAt.END);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            tab.setCustomView(textView);
            updateTimelineTabTheme(tab, tab.isSelected(), feed.getTheme());
            // Hidden feeds still get a tab, so tab order follows the pages, but its view is GONE
            // and it is not counted as visible.
            boolean isHidden = adapter.isHidden(i);
            if (!isHidden) {
                visibleTabCount++;
            }
            tab.view.setVisibility(isHidden ? View.GONE : View.VISIBLE);
            binding.tabbar.addTab(tab, false);
        }

        // Hide tab bar when there are no section tabs and at most one visible tab
        if (binding.sectionTabbar.getVisibility() == View.VISIBLE || visibleTabCount > 1) {
            binding.tabbar.setVisibility(View.VISIBLE);
            // Toolbar elevation is 0 while the tab bar shows and toolbar_elevation while it is
            // hidden.
            binding.toolbar.setElevation(0);
        } else {
            binding.tabbar.setVisibility(View.GONE);
            binding.toolbar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        }

        binding.tabbar.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                String feedId = (String) tab.getTag();
                FeedReference feedRef = adapter.firstFeedWithId(feedId);
                // Read before selectFeed moves the pager, so it still gives the page the user
                // tapped away from.
                int fromPosition = TimelineGroupFragment.this.binding.viewpager.getCurrentItem();

                selectFeed(feedRef, false);
                updateTimelineTabTheme(tab, true);

                // isSelectingFeed is true only when this tab was selected from inside selectFeed,
                // so picker analytics are recorded only for selections that did not come from
                // selectFeed.
                if (!isSelectingFeed) {

                    String fromFeedId = adapter.getFeedId(fromPosition);
                    String fromAnalytics = viewModel.getAnalyticsScreenName(fromFeedId);
                    String toAnalytics = viewModel.getAnalyticsScreenName(feedId);
                    App.getAnalytics().trackTimelinePickerTapped(toAnalytics, feedId, fromAnalytics, fromFeedId, viewModel.getAnalyticsTabGroup(), viewModel.getAnalyticsFilterGroup());
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                updateTimelineTabTheme(tab, false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // Tapping the already-selected feed tab scrolls that timeline to the top.
                scrollToTop();
            }
        });
    }

    private void updateTimelineTabTheme(TabLayout.Tab tab, boolean selected) {
        String feedId = (String) tab.getTag();
        // Finds the feed by the tab's id tag; when no feed matches, the tab keeps its current
        // style.
        FeedReference feed = adapter.firstFeedWithId(feedId);
        if (feed != null) {
            updateTimelineTabTheme(tab, selected, feed.getTheme());
        }
    }

    /**
     * Only the text colours come from the feed theme; typefaces and font styles always come from
     * the app theme. forceLayout flags the view for a new layout after the style change.
     */
    private void updateTimelineTabTheme(TabLayout.Tab tab, boolean selected, @Nullable FeedReference.FeedTheme feedTheme) {
        TextView textView = null;

        if (tab.getCustomView() != null) {
            textView = (TextView)tab.getCustomView();
        }

        if (textView != null) {
            if (selected) {
                textView.setTextColor(feedTheme != null ? feedTheme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour());
                textView.setTypeface(App.getTheme().getTimelinepicker_selected_font());
                App.getTheme().timelinepicker_selected_fontstyle.transform(textView);
                App.getTheme().timelinepicker_selected_fontstyle.apply(textView, 14 /* themeYOverride*/);
            } else {
                textView.setTextColor(feedTheme != null ? feedTheme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour());
                textView.setTypeface(App.getTheme().getTimelinepicker_font());
                App.getTheme().timelinepicker_fontstyle.transform(textView);
                App.getTheme().timelinepicker_fontstyle.apply(textView, 14 /* themeYOverride*/);
            }
            textView.forceLayout();
        }
    }

    private void applyFeedTheme(@Nullable FeedReference feed) {
        FragmentTimelinegroupBinding binding = this.binding;
        if (binding == null) {
            return;
        }


        // With a null feed, as on the failure path, every colour falls back to the app theme. The
        // toolbar background then uses the picker background colour.
        FeedReference.FeedTheme feedTheme = feed != null ? feed.getTheme() : null;
        int toolbarBackgroundColor = feedTheme != null ? feedTheme.getToolbarBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour();
        int toolbarTintColor = feedTheme != null ? feedTheme.getToolbarTintColour() : App.getTheme().getTimeline_toolbar_tintColour();
        int backgroundColor = feedTheme != null ? feedTheme.getTimelinePickerBackgroundColour() : App.getTheme().getTimelinepicker_backgroundColour();
        int tintColor = feedTheme != null ? feedTheme.getTimelinepicker_tintColour() : App.getTheme().getTimelinepicker_tintColour();
        int colour = feedTheme != null ? feedTheme.getTimelinepicker_font_colour() : App.getTheme().getTimelinepicker_font_colour();
        int selectedColour = feedTheme != null ? feedTheme.getTimelinepicker_selected_font_colour() : App.getTheme().getTimelinepicker_selected_font_colour();
        String logoUrl = feedTheme != null && feedTheme.toolbarLogoImageUrl != null ? feedTheme.toolbarLogoImageUrl.toExternalForm() : null;
        String title = feed != null ? feed.title : "";

        binding.tabbar.setTabGravity(baseSectionTabBarTheme.timeline_alignment);
        binding.tabbar.setTabTextColors(colour, selectedColour);
        binding.tabbar.setSelectedTabIndicatorColor(tintColor);
        TabLayout.Tab timelineTab = binding.tabbar.getTabAt(binding.tabbar.getSelectedTabPosition());
        // The feed-tab indicator is hidden, by setting its height to 0, when no feed tab is
        // selected or the selected tab belongs to a hidden feed.
        boolean hideTabIndicator = !(timelineTab != null && timelineTab.view.getVisibility() != View.GONE);
        binding.tabbar.setSelectedTabIndicatorHeight(hideTabIndicator ? 0 : App.getTheme().getTimelinepicker_selected_lineheight());
        binding.tabbar.setBackgroundColor(backgroundColor);

        binding.sectionTabbar.setTabGravity(baseSectionTabBarTheme.collection_alignment);
        binding.sectionTabbar.setBackgroundColor(baseSectionTabBarTheme.background_colour);
        binding.sectionTabbar.setSelectedTabIndicatorColor(baseSectionTabBarTheme.tint_colour);
        // The section indicator is hidden while no section tab is selected, for example when the
        // current feed is in no section.
        boolean hideSectionTabIndicator = binding.sectionTabbar.getSelectedTabPosition() == -1;
        binding.sectionTabbar.setSelectedTabIndicatorHeight(hideSectionTabIndicator ? 0 : App.getTheme().getTimelinepicker_selected_lineheight());

        MaterialToolbarExtKt.setTint(binding.toolbar, toolbarTintColor);
        MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, toolbarBackgroundColor);
        binding.toolbarStatusShim.setBackgroundColor(toolbarBackgroundColor);

        // The bars and toolbar colours are already applied; a hidden toolbar skips only the title
        // and logo.
        BoltConfig.CustomTab tab = App.getConfig().tab(args.getGroup());
        if (tab != null && tab.toolbarHidden) {
            return;
        }

        BoltTheme.ToolbarTitleMode titleMode = null;
        if (tab != null) {
            titleMode  = App.getTheme().tab_toolbar_titleModes.get(tab.name);
        }

        if (titleMode == null) {
            titleMode = BoltTheme.ToolbarTitleMode.image;
        }

        // Uses getContext(), which can be null after detach; setToolbarLogo then skips the logo.
        setToolbarTitleLogo(getContext(), title, logoUrl, titleMode, binding.toolbar, binding.toolbarCustomView);
    }

    public static void setToolbarTitleLogo(@Nullable final Context context, final String title, @Nullable final String logoUrl, final BoltTheme.ToolbarTitleMode titleMode, final MaterialToolbar toolbar, final FrameLayout customView) {
        // The tag records the most recently requested logo URL. The asynchronous image callback
        // checks it, so a slow load for an earlier feed cannot replace a newer logo.
        customView.setTag(logoUrl);
        switch (titleMode) {
            // none clears the logo and title; text shows the title only; image prefers the feed's
            // logo URL, then the theme's toolbar image, and otherwise falls back to the text
            // title.
            case none:
                setToolbarLogo(context, toolbar, customView, null);
                toolbar.setTitle("");
                break;
            case text:
                setToolbarLogo(context, toolbar, customView, null);
                toolbar.setTitle(title);
                break;
            case image:
                if (logoUrl != null) {
                    toolbar.setTitle("");
                    BoltBundle.activeBundle.getBitmapDrawable(logoUrl, new IRunnableWith() {
                        @Override
                        public void run(Object runObject) {
                            // Applies the loaded drawable only if no other logo has been requested
                            // since this load began.
                            if (logoUrl.equals(customView.getTag())) {
                                TimelineGroupFragment.setToolbarLogo(context, toolbar, customView, (BitmapDrawable)runObject);
                            }
                        }
                    });
                } else if (App.getTheme().getTimeline_toolbarImage() != null) {
                    toolbar.setTitle("");
                    setToolbarLogo(context, toolbar, customView, App.getTheme().getTimeline_toolbarImage());
                } else {
                    setToolbarLogo(context, toolbar, customView, null);
                    toolbar.setTitle(title);
                }
                break;
            default:
                break;
        }
    }

    public static void setToolbarLogo(@Nullable final Context context, final MaterialToolbar toolbar, final FrameLayout customView, @Nullable Drawable drawable) {
        // A null context, as getContext() returns once the fragment is detached, skips setting the
        // logo.
        if (context != null) {
            MaterialToolbarExtKt.setLogoForToolbarCustomView(toolbar, customView, drawable);
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        FragmentTimelinegroupBinding binding = this.binding;
        // Acts only when the orientation really changed, not on other configuration changes.
        if (binding != null && orientation != newConfig.orientation) {
            orientation = newConfig.orientation;

            // Force a page change when orientation changes.
            int position = binding.viewpager.getCurrentItem();
            // The flag stops onPageSelected from running selectFeed for page 0 during the jump
            // away and back.
            ignorePageChangedListener = true;
            binding.viewpager.setCurrentItem(0, false);
            binding.viewpager.setCurrentItem(position, false);
            ignorePageChangedListener = false;

            // Saving and then restoring the current feed runs selectFeed again, which re-syncs the
            // tabs and theme; the selected tabs are then scrolled into view after layout.
            savePersistentState();
            restorePersistentState();
            ensureSelectedTabsVisible();
        }
    }
}
