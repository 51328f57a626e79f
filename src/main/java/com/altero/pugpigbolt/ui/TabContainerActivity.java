package com.altero.pugpigbolt.ui;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig.CustomTab;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.SettingsFragment;
import com.altero.pugpigbolt.ui.fragment.StorefrontGroupFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.fragment.WebViewFragment;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

public class TabContainerActivity extends BaseActivity
        implements
        BottomNavigationView.OnNavigationItemSelectedListener,
        BottomNavigationView.OnNavigationItemReselectedListener,
        ActionBarHelper.AppearanceUpdater {

    public static final String STATE_SELECTED_TAB_NAME = "TCSA_SELECTED_TAB_NAME";
    public static final String STATE_SELECTED_STORY_ID = "TCSA_SELECTED_STORY_ID";
    public static final String STATE_SELECTED_FEED_ID = "TCSA_SELECTED_FEED_ID";
    public static final String WEB_ENCODED_QUERY = "WEB_ENCODED_QUERY";
    public static final String RETAIN_CONTENT_CAROUSEL_STATE = "RETAIN_CONTENT_CAROUSEL_STATE";

    public static final String STATE_DYNAMIC_TIMELINE = "TIMELINE_DYNAMIC";
    public static final String DYNAMIC_TIMELINE_ID = "TIMELINE_DYNAMIC_ID";


    private String logoUpdateId;
    private ArrayList<CustomTab.ToolbarIcon> toolbarIcons;
    private int toolbarTintColour;

    private Menu menu;
    private AppBroadcastReceiver localBroadcastReceiver;
    private boolean canPerformLosslessCommit;

    private List<CustomTab> menuTabs = new ArrayList<>();

    private ActivityTabcontainerBinding binding;

    private boolean isHomeButtonVisible = false;


    // Builds the bottom navigation bar from the visible tabs and applies the theme colours.
    private void configureNavigationBar() {
        BottomNavigationView navigationbar = binding.navigationbar;
        if (navigationbar == null) return;

        final BoltTheme theme = App.getTheme();
        navigationbar.setItemActiveIndicatorColor(null);
        navigationbar.setBackgroundColor(theme.getTimeline_tabbar_backgroundColour());
        int selectedColour = theme.getTimeline_tabbar_selectedTintColour();
        int tintColour = theme.getTimeline_tabbar_tintColour();
        navigationbar.setItemTextColor(
                new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{}},
                        new int[]{
                                selectedColour,
                                tintColour}));

        // Clearing the bar-wide tint lets each item keep the per-tab ColorStateList passed to
        // MenuUtils.addMenuItem.
        navigationbar.setItemIconTintList(null);

        Menu menu = navigationbar.getMenu();
        menu.clear();
        menuTabs = App.getConfig().tabs.stream().filter(t -> !t.hidden).collect(Collectors.toList());

        // Only as many tabs as the navigation bar can hold are shown.
        final int NAVIGATION_TAB_COUNT = Math.min(navigationbar.getMaxItemCount(), menuTabs.size());

        for (int m = 0; m < NAVIGATION_TAB_COUNT; m++) {
            CustomTab tab = menuTabs.get(m);

            switch (tab.type) {
                case storefront:
                case settings:
                case timeline:
                case saved_timeline:
                case webview:
                    // A per-tab icon colour wins; tabs without one fall back to the bar's tint and
                    // selected colours.
                    Integer iconColour = theme.menu_iconColours.get(tab.name);
                    if (iconColour == null) iconColour = tintColour;
                    Integer selectedIconColour = theme.selected_menu_iconColours.get(tab.name);
                    if (selectedIconColour == null) selectedIconColour = selectedColour;

                    MenuUtils.addMenuItem(
                            menu,
                            R.id.menu_base + m,
                            StringUtils.getNamedLocalisableString("menu_" + tab.name),
                            theme.getIcon(theme.menu_iconImages.get(tab.name)),
                            new ColorStateList(
                                    new int[][]{
                                            new int[]{android.R.attr.state_checked},
                                            new int[]{}},
                                    new int[]{
                                            selectedIconColour,
                                            iconColour}));

                    break;
                default:
                    break;
            }
        }
    }

    private MenuItem findTabByName(String tabName) {
        Menu menu = binding.navigationbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item == null) continue;
            // Item ids are R.id.menu_base plus the tab's index in menuTabs, so subtracting the
            // base gives back the list index. For example, the third bar item has id menu_base + 2
            // and maps to menuTabs.get(2).
            int offset = item.getItemId() - R.id.menu_base;
            // The offset is used as an index without a bounds check, so every bar item must have
            // been created by configureNavigationBar from the current menuTabs.
            CustomTab tab = menuTabs.get(offset);
            if (tab != null && tab.name.equals(tabName)) return item;
        }
        return null;
    }

    private void refreshToolbarItems() {
        ActionBar actionBar = getSupportActionBar();
        // The up arrow is retinted only once a dynamic or feed timeline has turned the home button
        // on.
        if (actionBar != null && isHomeButtonVisible) {
            Drawable upArrow = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.abc_ic_ab_back_material, null);
            if (upArrow != null) {
                upArrow.setColorFilter(toolbarTintColour, PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }

        Menu menu = this.menu;
        // The options menu exists only after onCreateOptionsMenu; icons set before that are kept
        // in toolbarIcons and drawn when the menu arrives.
        if (menu == null) return;
        menu.clear();
        if (toolbarIcons == null) return;

        final BoltTheme theme = App.getTheme();

        for (CustomTab.ToolbarIcon icon : toolbarIcons) {
            // The item id comes from the icon name's hash, so two icons with the same name would
            // get the same id.
            int itemId = icon.name.hashCode();
            String title = StringUtils.getNamedLocalisableString(String.format("toolbar_button_%s_title", icon.name));
            Drawable drawable = theme.getIcon(theme.toolbar_buttonIcons.get(icon.name));
            drawable = theme.getTintedDrawable(drawable, toolbarTintColour);
            MenuItem menuItem = MenuUtils.addMenuItem(this.menu, itemId, title, drawable);
            switch (icon.type) {
                case url:
                    String urlString = StringUtils.getNamedLocalisableString(String.format("toolbar_button_%s_action_url", icon.name));
                    Uri uri = null;
                    // Without a configured URL no click listener is attached, and the item does
                    // nothing when tapped.
                    if (!TextUtils.isEmpty(urlString)) {
                        uri = Uri.parse(urlString);
                    }
                    if (uri != null) {
                        Uri finalUri = uri;
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                App.handleDeepLink(TabContainerActivity.this, finalUri, false);
                                App.getAnalytics().trackToolbarIconTapped(finalUri.toString());

                                return true;
                            }
                        });
                    }
                    break;
            }
        }
    }

    private void restorePersistentState() {
        // The stored name may be absent or may name a tab that is now hidden or dropped; in both
        // cases lookup returns null and the first bar item is used.
        MenuItem selectedTab = findTabByName(App.getSharedPreferences().getString(STATE_SELECTED_TAB_NAME, null));
        if (selectedTab == null && binding.navigationbar.getMenu().size() > 0) {
            selectedTab = binding.navigationbar.getMenu().getItem(0);
        }
        if (selectedTab != null) {
            // Setting the selected id happens before the listeners are attached in
            // setupWhenAppIsReady, so the fragment is built here by the direct call rather than
            // through onNavigationItemSelected.
            binding.navigationbar.setSelectedItemId(selectedTab.getItemId());
            selectNavigationItem(selectedTab);
        }
    }

    private void savePersistentStateState() {
        int selectedItemId = binding.navigationbar.getSelectedItemId();
        // An id of 0 means nothing is selected; the empty name stored then matches no tab, so
        // restorePersistentState falls back to the first item.
        setSelectedTabName(selectedItemId == 0 ? "" : menuTabs.get(selectedItemId - R.id.menu_base).name);
    }

    private boolean selectNavigationItem(MenuItem item) {
        Fragment fragment = null;

        Intent intent = getIntent();
        String contentTimelineName = null;
        String dataSourceName = null;
        boolean retainContentCarouselState = false;
        if (intent != null && getIntent().getExtras() != null) {
            contentTimelineName = getIntent().getExtras().getString(STATE_DYNAMIC_TIMELINE);
            dataSourceName = getIntent().getExtras().getString(DYNAMIC_TIMELINE_ID);
            retainContentCarouselState = getIntent().getExtras().getBoolean(RETAIN_CONTENT_CAROUSEL_STATE);
        }

        // A dynamic timeline name in the intent takes precedence over both the feed id and the
        // tapped tab; the bar is hidden and an up button is shown instead, so the screen acts as a
        // pushed detail view.
        if (contentTimelineName != null) {
            fragment = TimelineGroupFragment.createDynamic(contentTimelineName, retainContentCarouselState, new Runnable() {
                @Override
                public void run() {
                    isHomeButtonVisible = true;
                    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    getSupportActionBar().setHomeButtonEnabled(true);
                }
            });
            findViewById(R.id.navigationbar).setVisibility(View.GONE);

        } else if (dataSourceName != null){
            fragment = TimelineGroupFragment.createForFeedId(dataSourceName, retainContentCarouselState, () -> {
                isHomeButtonVisible = true;
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeButtonEnabled(true);
            });

            findViewById(R.id.navigationbar).setVisibility(View.GONE);

        } else {
            // The ordinary path: the tapped item's index picks the tab, and each tab type builds
            // its fragment with a callback that applies that tab's toolbar visibility, appearance
            // and icons.
            int offset = item.getItemId() - R.id.menu_base;
            CustomTab tab = menuTabs.get(offset);

            switch (tab.type) {
                case timeline:
                    Bundle args = getIntent().getExtras();
                    String storyId = args != null ? args.getString(STATE_SELECTED_STORY_ID) : null;
                    String feedId = args != null ? args.getString(STATE_SELECTED_FEED_ID) : null;
                    fragment = TimelineGroupFragment.create(tab.name, feedId, storyId, retainContentCarouselState,
                            new Runnable() {
                                @Override
                                public void run() {
                                    setToolbarHidden(tab.toolbarHidden);
                                    setMenuItems(tab.toolbarIcons);
                                }
                            });
                    break;
                case settings:
                    fragment = SettingsFragment.create(tab.name, new Runnable() {
                        @Override
                        public void run() {
                            setToolbarHidden(tab.toolbarHidden);
                            updateToolbarAppearance(StringUtils.getLocalisableString(R.string.screen_title_settings),
                                    App.getTheme().getSettings_toolbar_titleFont(),
                                    App.getTheme().getSettings_toolbar_tintColour(),
                                    App.getTheme().getSettings_toolbar_backgroundColour());
                            setMenuItems(tab.toolbarIcons);
                        }
                    });
                    break;
                case storefront:
                    // Reassigns the feedId declared in the timeline case, since switch cases share
                    // one scope.
                    feedId = getIntent().getExtras() != null ? getIntent().getExtras().getString(STATE_SELECTED_FEED_ID) : null;
                    fragment = StorefrontGroupFragment.create(tab.name, feedId, tab.parameters, new Runnable() {
                        @Override
                        public void run() {
                            setToolbarHidden(tab.toolbarHidden);
                            setMenuItems(tab.toolbarIcons);
                        }
                    });
                    break;
                case saved_timeline:
                    fragment = SavedTimelineFragment.create(tab.name, new Runnable() {
                        @Override
                        public void run() {
                            setToolbarHidden(tab.toolbarHidden);
                            updateToolbarAppearance(StringUtils.getLocalisableString(R.string.screen_title_saved),
                                    App.getTheme().getSaved_toolbar_titleFont(),
                                    App.getTheme().getSaved_toolbar_tintColour(),
                                    App.getTheme().getSaved_toolbar_backgroundColour());
                            setMenuItems(tab.toolbarIcons);
                        }
                    });
                    break;
                case webview:
                    String url = BoltBundle.activeBundle.getNamedLocalisableUrl("custom_tab_" + tab.name + "_url");
                    String query = null;
                    // The extra query is only looked up when a tab URL exists, so Uri.parse is
                    // never given a null URL.
                    if (url != null && getIntent().getExtras() != null) {
                        query = getIntent().getExtras().getString(WEB_ENCODED_QUERY);
                    }
                    if (!TextUtils.isEmpty(query)) {
                        Uri.Builder builder = Uri.parse(url).buildUpon();
                        // encodedQuery replaces any query already on the configured URL rather
                        // than appending to it, and the string is taken as already encoded.
                        builder.encodedQuery(query);
                        url = builder.toString();
                    }

                    // Scrolling stays disabled unless the tab parameters set disable_scrolling to
                    // false.
                    fragment = WebViewFragment.create(tab.name, url, tab.parameters.optBoolean("disable_scrolling", true), new Runnable() {
                        @Override
                        public void run() {
                            setToolbarHidden(tab.toolbarHidden);
                           updateToolbarAppearance(StringUtils.getNamedLocalisableString(String.format("screen_title_%s", tab.name)),
                                    App.getTheme().getCustom_web_toolbar_titleFont(),
                                    App.getTheme().getCustom_web_toolbar_tintColour(),
                                    App.getTheme().getCustom_web_toolbar_backgroundColour());
                            setMenuItems(tab.toolbarIcons);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
        if (fragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.contentview, fragment);
            // commitAllowingStateLoss is used only after onSaveInstanceState has cleared the flag;
            // a plain commit at that point throws IllegalStateException, so the fragment switch
            // would crash instead of being silently dropped on restore.
            if (canPerformLosslessCommit) {
                transaction.commit();
            } else {
                transaction.commitAllowingStateLoss();
            }
        }
        Menu menu = binding.navigationbar.getMenu();
        final BoltTheme theme = App.getTheme();

        // The index i is used both for the bar item and for menuTabs, which relies on bar items
        // having been added in menuTabs order.
        for (int i = 0; i < menu.size(); i++) {
            CustomTab tab = menuTabs.get(i);
            MenuItem menuItem = menu.getItem(i);
            // Only the item being selected gets the selected text colour; all others are reset to
            // the normal colour, so a previous selection does not stay highlighted.
            HashMap<String, Integer> textColours = menuItem.getItemId() == item.getItemId() ? theme.selected_menu_textColours : theme.menu_textColours;
            Integer colour = textColours.get(tab.name);
            CharSequence menuTitle = menuItem.getTitle();
            if (colour != null && menuTitle != null) {
                menuItem.setTitle(StringUtils.colouredString(menuTitle.toString(), colour));
            }
            HashMap<String, String> selectedIcons = App.getTheme().selected_menu_iconImages;
            // Icons are swapped only when some selected-icon images are configured; otherwise the
            // tint list from configureNavigationBar handles the selection look. A tab with no
            // selected image keeps its normal image.
            if (!selectedIcons.isEmpty()) {
                HashMap<String, String> iconImages = App.getTheme().menu_iconImages;
                Drawable selectedIcon = menuItem.getItemId() == item.getItemId() ?
                        App.getTheme().getIcon(selectedIcons.get(tab.name)) : null;
                if (selectedIcon == null) {
                    Drawable icon = App.getTheme().getIcon(iconImages.get(tab.name));
                    selectedIcon = icon;
                }
                menuItem.setIcon(selectedIcon);
            }
        }
        return fragment != null;
    }

    private void setActionBarLogo(Drawable drawable) {
        ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, drawable);
    }

    private void setMenuItems(ArrayList<CustomTab.ToolbarIcon> toolbarIcons) {
        this.toolbarIcons = toolbarIcons;
        refreshToolbarItems();
    }

    public static void setSelectedTabName(String tabName) {
        App.getSharedPreferences().edit().putString(STATE_SELECTED_TAB_NAME, tabName).apply();
    }

    private void setToolbarHidden(boolean isHidden) {
        if (isHidden) {
            binding.toolbarFrame.setVisibility(View.GONE);
            getSupportActionBar().hide();
        } else {
            binding.toolbarFrame.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
    }

    private void setupWhenAppIsReady() {
        // Order matters: the bar must be rebuilt before the saved tab is resolved against it, and
        // the listeners are attached last so restoring does not fire a second selection or a
        // tab-tap analytics event.
        configureNavigationBar();
        restorePersistentState();
        binding.navigationbar.setOnNavigationItemSelectedListener(this);
        binding.navigationbar.setOnNavigationItemReselectedListener(this);
    }

    @Override
    public void applyDynamicActionBar(String defaultTitle,final String updateId) {
        this.logoUpdateId = updateId;
        if (updateId != null) {
            BoltBundle.activeBundle.getBitmapDrawable(updateId, bitmapDrawable -> {
                // The bitmap loads asynchronously; the result is used only if no later call has
                // changed logoUpdateId, so a slow earlier load cannot overwrite a newer logo.
                if (updateId.equals(this.logoUpdateId)) {
                    setActionBarLogo((BitmapDrawable) bitmapDrawable);
                }
            });

        } else if (App.getTheme().getTimeline_toolbarImage() != null) {
            setActionBarLogo(App.getTheme().getTimeline_toolbarImage());

        } else {
            setActionBarLogo(null);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
            getSupportActionBar().setTitle(defaultTitle);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A tab name passed in the intent overwrites the persisted one before setup runs, so
            // restorePersistentState opens that tab.
            String name = extras.getString(STATE_SELECTED_TAB_NAME);
            if (name != null) {
                setSelectedTabName(name);
            }
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_tabcontainer);
        binding.setTheme(App.getTheme());

        setSupportActionBar(binding.toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        setActionBarLogo(App.getTheme().getTimeline_toolbarImage());

        // Clears any fragments left from a previous instance before the selected tab's fragment is
        // added.
        clearFragments();

        canPerformLosslessCommit = true;
        HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> broadcastEvents = new HashMap<>();

        // If the app is already ready, setup immediately.
        if (App.isReady()) {
            setupWhenAppIsReady();

        } else {
            // Otherwise wait for the app-ready broadcast.
            broadcastEvents.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
                @Override
                public void run(Bundle params) {
                    setupWhenAppIsReady();
                }
            });
        }

        // A receiver is registered only when waiting for app readiness, and onDestroy unregisters
        // it.
        if (broadcastEvents.size() > 0) {
            localBroadcastReceiver = AppBroadcastReceiver.register(TabContainerActivity.this, broadcastEvents);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        this.menu = menu;
        refreshToolbarItems();
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        if (localBroadcastReceiver != null) {
            localBroadcastReceiver.unregister();
            localBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    @Override
    public void onNavigationItemReselected(@NonNull MenuItem item) {
        int offset = item.getItemId() - R.id.menu_base;
        CustomTab tab = menuTabs.get(offset);
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.contentview);
        switch (tab.type) {
            case timeline:
                if (fragment instanceof TimelineGroupFragment) {
                    TimelineGroupFragment tgf = (TimelineGroupFragment) fragment;
                    // Reselecting a tab that is already at the top goes to the first page;
                    // otherwise it scrolls to the top first.
                    if (tgf.isScrolledToTop()) {
                        tgf.goToPage(0);
                    } else {
                        tgf.scrollToTop();
                    }
                }
                break;
            case storefront:
                if (fragment instanceof StorefrontGroupFragment) {
                    StorefrontGroupFragment sgf = (StorefrontGroupFragment) fragment;
                    if (sgf.isScrolledToTop()) {
                        sgf.goToPage(0);
                    } else {
                        sgf.scrollToTop();
                    }
                }
                break;
            case webview:
                if (fragment instanceof WebViewFragment) {
                    ((WebViewFragment) fragment).scrollToTop();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int offset = item.getItemId() - R.id.menu_base;
        CustomTab tab = menuTabs.get(offset);
        App.getAnalytics().trackTabBarTapped(tab.name);

        return selectNavigationItem(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePersistentStateState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set again once the activity is fully resumed, because only from here can a plain commit
        // no longer throw for lost state.
        canPerformLosslessCommit = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savePersistentStateState();
        // Cleared after the state is saved so that any tab switch arriving before onPostResume
        // falls back to commitAllowingStateLoss.
        canPerformLosslessCommit = false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    public void updateToolbarAppearance(String title, @Nullable Typeface titleFont, int tintColour, int backgroundColour) {
        ThemeUtils.themeStatusBar(getWindow(), backgroundColour);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // A null title hides the text title and shows the custom logo view instead.
            boolean showTitle = (title != null);
            actionBar.setTitle(BoltTheme.styledStringWithFont(title, titleFont != null ? titleFont : Typeface.DEFAULT));
            actionBar.setDisplayShowTitleEnabled(showTitle);
            binding.toolbarCustomView.setVisibility(showTitle ? View.GONE : View.VISIBLE);
        }

        // The tint is stored so icons added later by refreshToolbarItems get the same colour as
        // the ones retinted here.
        toolbarTintColour = tintColour;
        if (menu != null) {
            for (int i = 0; i < menu.size(); i++) {
                MenuItem menuItem = menu.getItem(i);
                Drawable drawable = menuItem.getIcon();
                drawable = App.getTheme().getTintedDrawable(drawable, toolbarTintColour);
                menuItem.setIcon(drawable);
            }
        }

        binding.toolbar.setTitleTextColor(tintColour);
        binding.toolbar.setBackgroundColor(backgroundColour);
    }
}
