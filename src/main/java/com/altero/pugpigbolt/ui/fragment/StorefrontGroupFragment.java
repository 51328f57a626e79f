/*
 * Shows one storefront tab as a pager of filter-group pages with a matching tab bar, themed per
 * group. On view creation it merges the navigation args with any saved state and parses the JSON
 * params for the storefront key, the group_by field and the candidate groups. It then observes the
 * catalog feed. Each successful emission keeps only the groups that have at least one authorised
 * feed matching them, rebuilds the pager and the tabs, and restores the last selected group from
 * shared preferences. A failure shows the error view instead. The selected group is written back
 * on pause and on state save. Tabs selected by code go through selectTabWithoutAnalyticsEvent, so
 * only user taps reach analytics.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.databinding.FragmentStorefrontgroupBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedFailure;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.ui.adapter.StorefrontPagerAdapter;
import com.altero.pugpigbolt.ui.tabs.BottomNavDelegate;
import com.altero.pugpigbolt.ui.util.LoadingMaskHelper;
import com.altero.pugpigbolt.ui.views.LoadingErrorViewHelper;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.ui.views.ViewPager2SwipeCallback;
import com.altero.pugpigbolt.util.BitmapUtils;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as a bottom-navigation destination: onReselected is the hook called when its bottom tab is
 * tapped again.
 */
public class StorefrontGroupFragment extends Fragment implements BottomNavDelegate {
    /**
     * Null once onDestroyView has run, so every method and callback checks it first, because feed
     * emissions, posted runnables and image loads can arrive after the view is gone.
     */
    private FragmentStorefrontgroupBinding binding;
    /**
     * Its order defines page and tab positions. The same list object is handed to the pager
     * adapter, and updateTab and onPageSelected index it by tab position, so it must stay aligned
     * with the tabs.
     */
    private final ArrayList<String> visibleFilterGroups = new ArrayList<>();
    private String key;
    private String timelineGroup;
    private ArrayList<String> filterGroups;
    /**
     * Null when params have no group_by, in which case filterForGroup adds no group field and
     * pages differ only by name.
     */
    private String filterGroupKey;
    private JSONObject params;
    /**
     * Kept so that the callback can be unregistered when the pager is rebuilt and when the view is
     * destroyed.
     */
    private ViewPager2SwipeCallback pageChangedListener;
    private BoltTheme.Storefront theme;
    private LoadingMaskHelper loadingMaskHelper;
    private LoadingErrorViewHelper errorViewHelper;

    /**
     * Used as a prefix joined with "_" and the timeline group, for example SELECTED_FILTER_home,
     * so each tab remembers its own selection.
     */
    private static final String STATE_SELECTED_FILTER = "SELECTED_FILTER";

    /**
     * Builds the destination id and argument bundle for a root tab, with the tab's parameters
     * serialised to a JSON string.
     */
    public static Pair<Integer, Bundle> create(BoltConfig.CustomTab tab) {
        return new Pair<>(R.id.storefront_group_fragment, new StorefrontGroupFragmentArgs.Builder(tab.name)
                .setParams(tab.parameters.toString())
                .setIsRoot(true)
                .build().toBundle());
    }

    /**
     * The filter travels as an argument and is written to preferences in onCreateView, so it
     * overrides the remembered selection for that group.
     */
    public static NavDirections direction(BoltConfig.CustomTab tab, String filter, boolean isRoot) {
        return StorefrontGroupFragmentDirections.actionGlobalStorefrontGroup(tab.name)
                .setParams(tab.parameters.toString())
                .setFilter(filter)
                .setIsRoot(isRoot);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_storefrontgroup, container, false);

        // Values from savedInstanceState are put over the arguments, so saved args win. When
        // arguments exist, this writes into the fragment's own arguments bundle.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        if (savedInstanceState != null) args.putAll(savedInstanceState);
        StorefrontGroupFragmentArgs argsSafe = StorefrontGroupFragmentArgs.fromBundle(args);

        timelineGroup = argsSafe.getGroup();
        // Called before the theme is known, so the toolbar first shows the default image or text
        // title.
        updateToolbarTitleLogoFromFeedURL(null);
        // The toolbar shows back navigation only when this fragment is not a root destination.
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), !argsSafe.getIsRoot());
        MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, requireActivity());
        BoltConfig.CustomTab tab = App.getConfig().tab(timelineGroup);
        if (tab != null) {
            MaterialToolbarExtKt.setCustomTab(binding.toolbar, tab);
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getTimeline_toolbar_backgroundColour());
        }
        MaterialToolbarExtKt.applyStatusShimIfNeeded(binding.toolbar, binding.toolbarStatusShim, App.getTheme().getTimeline_toolbar_backgroundColour());

        // Must run before the feed callback reaches restorePersistentState, which reads this
        // preference.
        if (argsSafe.getFilter() != null) setActiveFilterForGroup(timelineGroup, argsSafe.getFilter());

        // With org.json, optString gives an empty string for a missing key, so a missing key still
        // yields a lookup, and theme may be null.
        params = JSONUtils.parse(argsSafe.getParams());
        key = params.optString("key");
        filterGroupKey = JSONUtils.string(params, "group_by", null);
        filterGroups = JSONUtils.getStringArrayList(params.optJSONArray("groups"));
        theme = App.getTheme().storefront.get(key);
        if (theme != null) binding.storefrontGroup.setBackgroundColor(theme.background_colour);

        // Falls back to colour 0 for the mask when no storefront theme exists.
        loadingMaskHelper = new LoadingMaskHelper(binding.loadingMask, theme != null ? theme.background_colour : 0);
        errorViewHelper = new LoadingErrorViewHelper(binding.storefrontgroupError, StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_title), StringUtils.getLocalisableString(R.string.catalog_feed_loading_error_retry));
        // Retry only shows the mask and requests an update; the result comes back through the feed
        // observer below.
        errorViewHelper.retryButton.setOnClickListener(v -> {
            showLoadingMask();
            App.getCatalogFeed().update();
        });

        // Runs on each feed emission, so the visible groups, pager and tabs are rebuilt every time
        // the catalog changes.
        App.getCatalogFeed().getState().observe(getViewLifecycleOwner(), feedResult -> feedResult.filteredByAuthorisedFeeds().fold(feedRefs -> {
            visibleFilterGroups.clear();
            // Example: groups ["news","sport"], group_by "section", timeline "home". Sport is kept
            // only if some feed matches {timeline_groups=home, section=sport}. The break adds each
            // group at most once, in params order.
            for (String filterGroup : filterGroups) {
                Map<String, String> filter = filterForGroup(filterGroup);
                for (FeedReference feedRef : feedRefs) {
                    if (feedRef.matchesFilter(filter)) {
                        visibleFilterGroups.add(filterGroup);
                        break;
                    }
                }
            }

            // Add hidden group if no visible groups
            if (visibleFilterGroups.isEmpty()) visibleFilterGroups.add("ALL");

            // Because "ALL" gives a single page, that case hides the tab bar and disables swiping.
            configureStorefrontGroup();
            return null;
        }, failure -> {
            // Passing null resets the toolbar to the storefront-level colours and logo.
            applyStorefrontTheme(null);
            showError(failure);
            return null;
        }));

        // Only horizontal padding is applied here. The insets are returned unconsumed so child
        // views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.getRoot(), (v, insets) -> {
            Insets systemUiPaddingInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            binding.tabbar.setPadding(systemUiPaddingInsets.left, 0, systemUiPaddingInsets.right, 0);
            binding.storefrontContentContainer.setPadding(systemUiPaddingInsets.left, 0, systemUiPaddingInsets.right, 0);
            return insets;
        });

        return binding.getRoot();
    }

    /**
     * The pager must be set up first, because configureTabBar reads the adapter's count and
     * restorePersistentState maps the saved group through the adapter.
     */
    private void configureStorefrontGroup() {
        if (binding == null) return;

        binding.storefrontgroupError.setVisibility(View.GONE);
        loadingMaskHelper.hide();
        errorViewHelper.hide();

        configureStorefrontPager();
        configureTabBar();
        restorePersistentState();
    }

    @Override
    public void onResume() {
        super.onResume();

        BoltConfig.CustomTab tab = App.getConfig().tab(timelineGroup);
        // Tips are scheduled 500 ms later. binding is checked again inside because the view may be
        // destroyed during the delay.
        if ((tab != null) && (binding != null)) App.runDelayedOnMainThread(() -> {
            if (binding != null) MaterialToolbarExtKt.scheduleTips(binding.toolbar, tab, this);
        }, 500);

        // After returning to this screen, the tab bar is scrolled so the selected tab stays in
        // view.
        int position = binding != null ? binding.tabbar.getSelectedTabPosition() : TabLayout.Tab.INVALID_POSITION;
        if (position != TabLayout.Tab.INVALID_POSITION) {
            TabLayout.Tab tab2 = binding.tabbar.getTabAt(position);
            if (tab2 != null) {
                // Scroll the tab bar so the selected tab is shown.
                binding.tabbar.post(() -> {
                    if (binding != null) binding.tabbar.setScrollPosition(tab2.getPosition(), 0, true);
                });
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Persists the selected group whenever the fragment leaves the foreground.
        savePersistentState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaches the page callback, which refers to the old adapter and pages, before the
        // binding is dropped.
        if (binding != null && pageChangedListener != null) binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);

        binding = null;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies group, params and isRoot into the state bundle so onCreateView can rebuild from
        // it; the selected group is stored separately in preferences.
        if (getArguments() != null) {
            StorefrontGroupFragmentArgs argsSafe = StorefrontGroupFragmentArgs.fromBundle(getArguments());
            outState.putAll(new StorefrontGroupFragmentArgs.Builder(argsSafe.getGroup()).setParams(argsSafe.getParams()).setIsRoot(argsSafe.getIsRoot()).build().toBundle());
        }
        savePersistentState();
    }

    @Override
    public void onReselected() {
        // A first reselect scrolls the current page to the top. A reselect when it is already at
        // the top jumps to the first page.
        if (isScrolledToTop()) goToPage(0);
        else scrollToTop();
    }

    private void scrollToTop() {
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) (binding != null ? binding.viewpager.getAdapter() : null);
        if (adapter == null) return;

        StorefrontFragment fragment = adapter.getFragment(binding.viewpager.getCurrentItem());
        if (fragment != null) fragment.scrollToTop();
    }

    private boolean isScrolledToTop() {
        StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) (binding != null ? binding.viewpager.getAdapter() : null);
        StorefrontFragment fragment = adapter != null ? adapter.getFragment(binding.viewpager.getCurrentItem()) : null;
        // False when there is no adapter or page fragment, so onReselected then calls scrollToTop,
        // which does nothing in that case.
        return ((fragment != null) && (fragment.getScrollYPosition() == 0));
    }

    private void goToPage(int page) {
        RecyclerView.Adapter<?> adapter = binding != null ? binding.viewpager.getAdapter() : null;
        // Out-of-range pages are ignored; with a single page only goToPage(0) moves anything.
        if ((adapter != null) && (adapter.getItemCount() > page) && (page >= 0)) binding.viewpager.setCurrentItem(page);
    }

    /**
     * Static so callers can preselect a group before this fragment exists. apply() writes
     * asynchronously.
     */
    public static void setActiveFilterForGroup(String timelineGroup, String filterGroup) {
        App.getSharedPreferences().edit().putString(STATE_SELECTED_FILTER + "_" + timelineGroup, filterGroup).apply();
    }

    private void savePersistentState() {
        int position = binding != null ? binding.tabbar.getSelectedTabPosition() : TabLayout.Tab.INVALID_POSITION;
        // The cast relies on tabs existing only after configureStorefrontPager has set a
        // StorefrontPagerAdapter. With no selected tab, an empty string is stored.
        String filterGroup = position != TabLayout.Tab.INVALID_POSITION ? ((StorefrontPagerAdapter) binding.viewpager.getAdapter()).getFilterGroup(position) : "";
        setActiveFilterForGroup(timelineGroup, filterGroup);
    }

    private void restorePersistentState() {
        if (binding == null) return;

        String persistedFilterGroup = App.getSharedPreferences().getString(STATE_SELECTED_FILTER + "_" + timelineGroup, null);
        // The saved value is null when nothing has been stored. getTabAt returns null for an index
        // outside the tab count, so an unknown group leaves the current tab selected.
        int position = ((StorefrontPagerAdapter) binding.viewpager.getAdapter()).indexOfFilterGroup(persistedFilterGroup);
        TabLayout.Tab tab = binding.tabbar.getTabAt(position);
        if (tab != null) {
            // Restoring a selection is not a user tap, so analytics is bypassed.
            selectTabWithoutAnalyticsEvent(tab);

            // Scroll the tab bar so the selected tab is shown.
            binding.tabbar.post(() -> {
                if (binding != null) binding.tabbar.setScrollPosition(tab.getPosition(), 0, true);
            });
        }
    }

    private void showLoadingMask() {
        loadingMaskHelper.show();
        errorViewHelper.hide();
    }

    private void showError(FeedFailure failure) {
        // The boolean passed to the error view is false only for NO_AUTHORISED_FEEDS.
        errorViewHelper.displayError(failure.getMessage(), failure.getType() != FeedFailure.Type.NO_AUTHORISED_FEEDS);
        loadingMaskHelper.hide();
    }

    private void configureStorefrontPager() {
        if (binding == null) return;

        // A fresh adapter is created on each feed emission, replacing the previous pages.
        final StorefrontPagerAdapter adapter = new StorefrontPagerAdapter(getChildFragmentManager(), getLifecycle(), this, this.visibleFilterGroups);
        binding.viewpager.setAdapter(adapter);
        // With a single page, swiping is turned off.
        if (visibleFilterGroups.size() == 1) binding.viewpager.setUserInputEnabled(false);
        // Removes the callback tied to the previous adapter so it no longer fires.
        if (pageChangedListener != null) binding.viewpager.unregisterOnPageChangeCallback(pageChangedListener);
        pageChangedListener = new ViewPager2SwipeCallback() {
            @Override
            public void onPageVisibilityChange(int position, boolean visible) {
                // Tells the page fragment when it becomes visible or hidden, if the adapter has
                // that fragment.
                StorefrontFragment fragment = adapter.getFragment(position);
                if (fragment != null) fragment.onVisibilityChanged(visible);
            }

            @Override
            public void onPageSwipeLeft(int position, int distance) {

            }

            @Override
            public void onPageSwipeRight(int position, int distance) {

            }

            @Override
            public void onPageSelected(int position) {
                // A swipe retints the toolbar and tab bar for the new page. It then syncs the tab
                // through the no-analytics path so a swipe is not counted as a tap.
                applyStorefrontTheme(visibleFilterGroups.get(position));

                if (binding.tabbar.getSelectedTabPosition() != position) selectTabWithoutAnalyticsEvent(binding.tabbar.getTabAt(position));
            }
        };

        binding.viewpager.registerOnPageChangeCallback(pageChangedListener);
    }


    private void configureTabBar() {
        if (binding == null) return;

        final StorefrontPagerAdapter adapter = (StorefrontPagerAdapter) binding.viewpager.getAdapter();
        final int count = adapter.getItemCount();
        // Tabs are rebuilt from scratch to match the new adapter's page count.
        binding.tabbar.removeAllTabs();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = binding.tabbar.newTab();

            // Each tab uses a single-line TextView, truncated with an ellipsis, as its custom
            // view; updateTab later styles it.
            TextView tabView = new TextView(App.getContext());
            tabView.setText(adapter.getPageTitle(i));
            tabView.setMaxLines(1);
            tabView.setSingleLine(true);
            tabView.setEllipsize(TextUtils.TruncateAt.END);
            tabView.setGravity(Gravity.CENTER_VERTICAL);
            tab.setCustomView(tabView);
            binding.tabbar.addTab(tab);

            updateTab(tab, false);
        }

        // With several pages the toolbar loses its elevation so it sits flat against the visible
        // tab bar. With one page the bar is hidden and the elevation is restored.
        if (count > 1) {
            applyStorefrontTheme(visibleFilterGroups.get(0));
            binding.tabbar.setVisibility(View.VISIBLE);
            binding.toolbar.setElevation(0);
        } else {
            applyStorefrontTheme(null);
            binding.tabbar.setVisibility(View.GONE);
            binding.toolbar.setElevation(getResources().getDimension(R.dimen.toolbar_elevation));
        }

        binding.tabbar.setSelectedTabIndicatorHeight(App.getTheme().getTimelinepicker_selected_lineheight());

        // Removing before adding keeps repeated configuration from registering the listener twice.
        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    /**
     * Start values for the next colour animation; the first animation starts from 0.
     */
    private int previousTabTintColour = 0;
    private int previousTabBackground = 0;

    private void applyStorefrontTheme(String groupKey) {
        if (binding == null || theme == null) return;

        int backgroundColour = theme.toolbar_background_colour;
        int tintColour = theme.toolbar_tint_colour;
        String logo = theme.toolbar_logo_image;

        // A null or unknown group key leaves the tab bar colours untouched and uses the
        // storefront-level toolbar colours and logo.
        BoltTheme.Storefront.FilterGroup filterGroup = theme.filtergroups.get(groupKey);
        if (filterGroup != null) {
            AnimatorSet tabBarColourAnimator = new AnimatorSet();
            // The selected-indicator colour and the tab bar background animate together from the
            // previous group's colours to this group's colours.
            tabBarColourAnimator.play(ObjectAnimator.ofArgb(binding.tabbar, "selectedTabIndicatorColor", previousTabTintColour, filterGroup.tint_colour))
                    .with(ObjectAnimator.ofArgb(binding.tabbar, "backgroundColor", previousTabBackground, filterGroup.background_colour));
            tabBarColourAnimator.start();

            previousTabTintColour = filterGroup.tint_colour;
            previousTabBackground = filterGroup.background_colour;
            backgroundColour = filterGroup.toolbar_background_colour;
            tintColour = filterGroup.toolbar_tint_colour;
            logo = filterGroup.toolbar_logo_image;
        }

        MaterialToolbarExtKt.setTint(binding.toolbar, tintColour);
        MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, backgroundColour);
        binding.toolbarStatusShim.setBackgroundColor(backgroundColour);
        // An empty logo yields null, which sends updateToolbarTitleLogoFromFeedURL to the default
        // image or text title.
        String finalUrl = TextUtils.isEmpty(logo) ? null : BitmapUtils.sourceImageFromSourceSet(logo).url;
        updateToolbarTitleLogoFromFeedURL(finalUrl);
    }

    private void updateToolbarTitleLogoFromFeedURL(String url) {
        if (binding == null) return;

        // The tag records the latest requested URL. The async bitmap callback compares against it
        // so a slow load for an earlier group cannot replace a newer logo.
        binding.toolbarCustomView.setTag(url);
        BoltConfig.CustomTab tab = App.getConfig().tab(timelineGroup);
        if (tab == null) return;
        BoltTheme.ToolbarTitleMode titleMode = App.getTheme().tab_toolbar_titleModes.get(tab.name);
        // Image mode is the default when the theme sets no mode for this tab.
        if (titleMode == null) titleMode = BoltTheme.ToolbarTitleMode.image;

        switch (titleMode) {
            case image:
                if (url != null) {
                    binding.toolbar.setTitle("");
                    // The bitmap arrives asynchronously, so binding is checked again before use.
                    BoltBundle.activeBundle.getBitmapDrawable(url, value -> {
                        BitmapDrawable bitmapDrawable = (BitmapDrawable) value;
                        if (binding != null && url.equals(binding.toolbarCustomView.getTag())) setToolbarLogo(bitmapDrawable);
                    });
                } else if (App.getTheme().getTimeline_toolbarImage() != null) {
                    binding.toolbar.setTitle("");
                    setToolbarLogo(App.getTheme().getTimeline_toolbarImage());
                } else {
                    setToolbarLogo(null);
                    // For a tab named news, this looks up the string named screen_title_news.
                    binding.toolbar.setTitle(StringUtils.getNamedLocalisableString(String.format("screen_title_%s", tab.name)));
                }
                break;

            case text:
                setToolbarLogo(null);
                binding.toolbar.setTitle(StringUtils.getNamedLocalisableString(String.format("screen_title_%s", tab.name)));
                break;

            case none:
                setToolbarLogo(null);
                binding.toolbar.setTitle("");
                break;
        }
    }

    private void setToolbarLogo(Drawable drawable) {
        if (binding != null) MaterialToolbarExtKt.setLogoForToolbarCustomView(binding.toolbar, binding.toolbarCustomView, drawable);
    }

    /**
     * The listener is detached while selecting. Because onTabUnselected will not fire, the old tab
     * is restyled as unselected by hand. The new tab is selected and the pager moved, then the
     * listener is reattached.
     */
    private void selectTabWithoutAnalyticsEvent(TabLayout.Tab tab) {
        if (binding == null) return;

        binding.tabbar.removeOnTabSelectedListener(onTabSelectedListener);
        int currentTabPosition = binding.tabbar.getSelectedTabPosition();
        if (currentTabPosition != TabLayout.Tab.INVALID_POSITION) {
            updateTab(binding.tabbar.getTabAt(currentTabPosition), false);
        }
        tab.select();
        selectTab(tab);
        binding.tabbar.addOnTabSelectedListener(onTabSelectedListener);
    }

    /**
     * Styles the tab as selected and jumps the pager straight to its page without animation.
     */
    private void selectTab(TabLayout.Tab tab) {
        if (binding == null) return;

        updateTab(tab, true);
        boolean animate = false;

        binding.viewpager.setCurrentItem(tab.getPosition(), animate);
    }

    /**
     * Does nothing without a storefront theme, for a tab not yet added to the bar, or for a group
     * with no theme entry.
     */
    private void updateTab(TabLayout.Tab tabInfo, boolean selected) {
        if (theme == null) return;

        if (tabInfo.getPosition() == TabLayout.Tab.INVALID_POSITION) return;

        String filterGroup = visibleFilterGroups.get(tabInfo.getPosition());
        BoltTheme.Storefront.FilterGroup group = theme.filtergroups.get(filterGroup);
        if (group == null) return;

        Drawable icon = tabInfo.getIcon();
        if (icon != null) {
            icon.clearColorFilter();
            // The icon is tinted with the group's font colours, the selected colour when selected.
            icon.setColorFilter(selected ? group.selected_font_colour : group.font_colour, PorterDuff.Mode.SRC_ATOP);
        }

        TextView label = tabInfo.getCustomView() != null ? (TextView) tabInfo.getCustomView() : null;
        if (label != null) {
            label.setTypeface(selected ? theme.getFilterpicker_selected_font() : theme.getFilterpicker_font());
            label.setTextColor(selected ? group.selected_font_colour : group.font_colour);
            // Labels on Amazon devices get no gravity; elsewhere they are centred horizontally.
            label.setGravity(Device.isAmazonDevice ? Gravity.NO_GRAVITY : Gravity.CENTER_HORIZONTAL);
        }
    }

    /**
     * User tab selections reach this listener; code selections bypass it.
     */
    private final TabLayout.OnTabSelectedListener onTabSelectedListener = new TabLayout.OnTabSelectedListener() {
        @Override
        public void onTabSelected(TabLayout.Tab tab) {
            if (binding == null) return;

            // Read before selectTab moves the pager, so analytics receives the previously shown
            // group together with the tapped tab's label.
            int currentPagePosition = binding.viewpager.getCurrentItem();
            String filterGroupId = ((currentPagePosition != TabLayout.Tab.INVALID_POSITION) && (currentPagePosition < visibleFilterGroups.size())) ? visibleFilterGroups.get(currentPagePosition) : null;

            selectTab(tab);

            App.getAnalytics().trackStorefrontFilterTapped(tab.getCustomView() != null ? (String) ((TextView)tab.getCustomView()).getText() : null, timelineGroup, filterGroupId);
        }

        @Override
        public void onTabUnselected(TabLayout.Tab tab) {
            updateTab(tab, false);
        }

        @Override
        public void onTabReselected(TabLayout.Tab tab) {
            // Tapping the current tab again scrolls its page to the top.
            scrollToTop();
        }
    };

    /**
     * Example: timeline "home", group_by "section", group "sport" gives {timeline_groups=home,
     * section=sport}. Null parts are omitted.
     */
    private Map<String, String> filterForGroup(String group) {
        Map<String, String> filter = new HashMap<>();
        if (timelineGroup != null) filter.put("timeline_groups", timelineGroup);
        if (filterGroupKey != null) filter.put(filterGroupKey, group);

        return filter;
    }

    /**
     * Builds a page fragment for a group using the same filter map that decided whether the group
     * is visible, plus the full params.
     */
    public StorefrontFragment fragmentForGroup(String group) {
        Map<String, String> filter = filterForGroup(group);
        return StorefrontFragment.create(timelineGroup, group, filter, params);
    }

    public String titleForGroup(String group) {
        // Example: key "shop" and group "sport" look up the string named
        // storefront_shop_filter_sport.
        return StringUtils.getNamedLocalisableString("storefront_" + key + "_filter_" + group);
    }
}
