/*
 * Hosts the app's tabbed screen: it inflates the tab container layout and sets up the toolbar.
 * Once the app reports ready, it builds a MultiStackNavController over the configured tabs and
 * routes the launching intent, and any later one, through deep-link handling. The selected tab
 * name is written to shared preferences on pause and on state save, and read back at setup. An
 * intent extra can overwrite that name before setup runs. Toolbar looks come from ActionBarHelper
 * callbacks: updateToolbarAppearance stores the tint that refreshToolbarItems uses when it
 * rebuilds the menu, and applyDynamicActionBar swaps the logo or title.
 */
package com.altero.pugpigbolt.ui.tabs;

import android.app.Activity;
import android.content.Intent;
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

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.res.ResourcesCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.ViewModelProvider;
import androidx.navigation.NavDirections;

import com.altero.pugpigaudio.util.AudioUtil;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.ActivityTabcontainerBinding;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig.CustomTab;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.navigation.NavigationExtKt;
import com.altero.pugpigbolt.ui.BaseActivity;
import com.altero.pugpigbolt.ui.util.ActionBarHelper;
import com.altero.pugpigbolt.ui.util.MenuUtils;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;
import com.altero.pugpigbolt.viewmodel.OnboardingFlowViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class TabContainerActivity extends BaseActivity
        implements
        ActionBarHelper.AppearanceUpdater {

    /**
     * Serves both as the shared-preferences key for the persisted tab and as the intent extra key
     * that onCreate reads to override it.
     */
    public static final String STATE_SELECTED_TAB_NAME = "TCSA_SELECTED_TAB_NAME";
    public static final String STATE_SELECTED_STORY_ID = "TCSA_SELECTED_STORY_ID";
    public static final String STATE_SELECTED_FEED_ID = "TCSA_SELECTED_FEED_ID";
    public static final String WEB_ENCODED_QUERY = "WEB_ENCODED_QUERY";
    public static final String RETAIN_CONTENT_CAROUSEL_STATE = "RETAIN_CONTENT_CAROUSEL_STATE";

    public static final String STATE_DYNAMIC_TIMELINE = "TIMELINE_DYNAMIC";
    public static final String DYNAMIC_TIMELINE_ID = "TIMELINE_DYNAMIC_ID";


    /**
     * Latest logo id requested in applyDynamicActionBar; async bitmap callbacks compare against it
     * so a load that finishes after a newer request is dropped.
     */
    private String logoUpdateId;
    private ArrayList<CustomTab.ToolbarIcon> toolbarIcons;
    /**
     * Set by updateToolbarAppearance and used to tint the up arrow and toolbar icons on each
     * rebuild; holds 0 until the first appearance update.
     */
    private int toolbarTintColour;

    /**
     * Captured in onCreateOptionsMenu; while it is null, refreshToolbarItems only keeps
     * toolbarIcons and builds nothing.
     */
    private Menu menu;
    private AppBroadcastReceiver localBroadcastReceiver;
    private MultiStackNavController multiStackNavController;

    private ActivityTabcontainerBinding binding;

    private boolean isHomeButtonVisible = false;


    /**
     * Rebuilds the whole options menu from toolbarIcons: it clears the menu, then for each icon
     * adds an item with a localised title and a theme icon tinted with toolbarTintColour. Only url
     * icons get a click handler, which routes the localised URL through App.handleDeepLink and
     * records the tap.
     */
    private void refreshToolbarItems() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isHomeButtonVisible) {
            Drawable upArrow = ResourcesCompat.getDrawable(
                    getResources(), R.drawable.abc_ic_ab_back_material, null);
            if (upArrow != null) {
                upArrow.setColorFilter(toolbarTintColour, PorterDuff.Mode.SRC_ATOP);
                actionBar.setHomeAsUpIndicator(upArrow);
            }
        }

        Menu menu = this.menu;
        if (menu == null) return;
        // Clearing before the null check means a null icon list leaves the menu empty instead of
        // showing stale items.
        menu.clear();
        if (toolbarIcons == null) return;

        final BoltTheme theme = App.getTheme();

        for (CustomTab.ToolbarIcon icon : toolbarIcons) {
            // The item id comes from the name's hash, so two names with equal hashes would share
            // an id.
            int itemId = icon.name.hashCode();
            // For an icon named "search", the title is looked up under
            // "toolbar_button_search_title".
            String title = StringUtils.getNamedLocalisableString(String.format("toolbar_button_%s_title", icon.name));
            Drawable drawable = theme.getIcon(theme.toolbar_buttonIcons.get(icon.name));
            drawable = theme.getTintedDrawable(drawable, toolbarTintColour);
            MenuItem menuItem = MenuUtils.addMenuItem(this.menu, itemId, title, drawable);
            switch (icon.type) {
                case url:
                    String urlString = StringUtils.getNamedLocalisableString(String.format("toolbar_button_%s_action_url", icon.name));
                    Uri uri = null;
                    // An empty or missing URL string leaves uri null, so the item is shown but
                    // gets no click handler here.
                    if (!TextUtils.isEmpty(urlString)) {
                        uri = Uri.parse(urlString);
                    }
                    if (uri != null) {
                        // uri is reassigned above, so it is not effectively final; the copy lets
                        // the listener capture it.
                        Uri finalUri = uri;
                        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                App.handleDeepLink(TabContainerActivity.this, finalUri, null, false);
                                App.getAnalytics().trackToolbarIconTapped(finalUri.toString());

                                return true;
                            }
                        });
                    }
                    break;
            }
        }
    }

    /**
     * Maps the bottom bar's selected item id back to a tab name and persists it; before setup the
     * controller is null and nothing is written.
     */
    private void savePersistentStateState() {
        if (multiStackNavController == null) return;
        int selectedItemId = binding.navigationbar.getSelectedItemId();
        // When no bar item is selected, the empty name stored then matches no tab, so
        // MultiStackNavController falls back to the first item.
        setSelectedTabName(multiStackNavController.getMenuTabs().stream()
                .filter(tab -> tab.id == selectedItemId).map(tab -> tab.name).findFirst().orElse(""));
    }

    private void setActionBarLogo(Drawable drawable) {
        ActionBarHelper.setLogoForActionBarView(this, binding.toolbarCustomView, drawable);
    }

    private void setMenuItems(ArrayList<CustomTab.ToolbarIcon> toolbarIcons) {
        this.toolbarIcons = toolbarIcons;
        refreshToolbarItems();
    }

    /**
     * Static so other code can preselect a tab before this activity exists; apply() writes the
     * preference asynchronously.
     */
    public static void setSelectedTabName(String tabName) {
        App.getSharedPreferences().edit().putString(STATE_SELECTED_TAB_NAME, tabName).apply();
    }

    private void setToolbarHidden(boolean isHidden) {
        if (isHidden) {
            binding.toolbarFrame.setVisibility(View.GONE);
            // Relies on the support action bar set in onCreate being present.
            getSupportActionBar().hide();
        } else {
            binding.toolbarFrame.setVisibility(View.VISIBLE);
            getSupportActionBar().show();
        }
    }

    private void setupWhenAppIsReady() {
        // The saved tab is opened first; the launching deep link is handled once its TabFragment
        // is attached, so that navigation has a controller to act on.
        multiStackNavController = new MultiStackNavController(this,
                App.getSharedPreferences().getString(STATE_SELECTED_TAB_NAME, null),
                App.getConfig().tabs, binding.contentview, binding.navigationbar);
        multiStackNavController.onCreate();
        AudioUtil.populateViewWithMiniPlayer(binding.miniAudioPlayer, getSupportFragmentManager());
        // Commits the fragment transactions queued by the controller and the mini player now,
        // before handleDeepLink runs in the same pass.
        getSupportFragmentManager().executePendingTransactions();
        handleDeepLink(getIntent());

        // First run: onboarding, then analytics consent, each opened over the tabs when its step
        // comes up.
        new ViewModelProvider(this).get(OnboardingFlowViewModel.class).getState().observe(this, state -> {
            // Only these two states open a screen; any other state emitted by the flow does
            // nothing here.
            if (state == OnboardingFlowViewModel.State.Onboarding) {
                navigate(NavGraphDirections.actionGlobalOnboarding());
            } else if (state == OnboardingFlowViewModel.State.AnalyticsConsent) {
                navigate(NavGraphDirections.actionGlobalAnalyticsConsent());
            }
        });
    }

    @Nullable
    public MultiStackNavController getMultiStackNavController() {
        return multiStackNavController;
    }

    /**
     * Silently ignored until setupWhenAppIsReady has created the controller.
     */
    public void navigate(NavDirections directions) {
        if (multiStackNavController != null) {
            multiStackNavController.navigate(directions, null);
        }
    }

    /**
     * Before the app is ready the intent is left to setupWhenAppIsReady. A web sign-in redirect is
     * handed to Auth instead of the deep-link router.
     */
    public boolean handleDeepLink(Intent intent) {
        // Returns false before setup; onNewIntent has already stored the intent with setIntent, so
        // setupWhenAppIsReady later reads it from getIntent.
        if (multiStackNavController == null) return false;
        Uri data = intent.getData();
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && data != null
                && App.getAuth().consumedWebAuthRedirectUrl(this, data)) {
            return true;
        }
        return NavigationExtKt.handleBoltDeepLink(multiStackNavController, intent);
    }

    /**
     * A visible tab bar takes the system bottom inset itself, so screens above it need none.
     */
    public static int requiredBottomInset(Activity activity, int bottomInset) {
        // For an inset of 48 the result is 0 while the tab bar shows and 48 while it is hidden.
        return isTabBarVisible(activity) ? 0 : bottomInset;
    }

    public static boolean isTabBarVisible(Activity activity) {
        // Any other activity, or this one before setup, reports no tab bar, so requiredBottomInset
        // passes the inset through unchanged.
        if (!(activity instanceof TabContainerActivity)) return false;
        MultiStackNavController controller = ((TabContainerActivity) activity).multiStackNavController;
        return controller != null && controller.getNavBarVisibility();
    }

    @Override
    public void applyDynamicActionBar(String defaultTitle,final String updateId) {
        // Storing the id first makes an earlier pending load fail the equality check; a null id
        // also makes every pending load's check fail.
        this.logoUpdateId = updateId;
        if (updateId != null) {
            BoltBundle.activeBundle.getBitmapDrawable(updateId, bitmapDrawable -> {
                if (updateId.equals(this.logoUpdateId)) {
                    // The cast assumes the bundle delivers a BitmapDrawable.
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
            // MultiStackNavController opens that tab.
            String name = extras.getString(STATE_SELECTED_TAB_NAME);
            if (name != null) {
                setSelectedTabName(name);
            }
        }

        binding = DataBindingUtil.setContentView(this, R.layout.activity_tabcontainer);
        binding.setTheme(App.getTheme());

        setSupportActionBar(binding.toolbar);
        // Title and home are off at start; the theme logo in the custom toolbar view is shown
        // instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        setActionBarLogo(App.getTheme().getTimeline_toolbarImage());

        clearFragments();

        // Filled only when the app is not yet ready, so a receiver is registered only in that
        // case.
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

        if (broadcastEvents.size() > 0) {
            // Kept so onDestroy can unregister it; stays null when setup ran at once.
            localBroadcastReceiver = AppBroadcastReceiver.register(TabContainerActivity.this, broadcastEvents);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes the newest one the one setupWhenAppIsReady handles if
        // the app was not yet ready.
        setIntent(intent);
        handleDeepLink(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so later appearance updates and icon changes can reach the menu after it is
        // created.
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
    protected void onPause() {
        super.onPause();
        // Saving on pause as well as in onSaveInstanceState keeps the current tab even when no
        // state save happens.
        savePersistentStateState();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (multiStackNavController != null) {
            multiStackNavController.onPostResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        savePersistentStateState();
        if (multiStackNavController != null) {
            // Also lets the controller save its own per-tab state alongside the persisted tab
            // name.
            multiStackNavController.onSaveInstanceState();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The up arrow behaves exactly like the back button.
        onBackPressed();
        return true;
    }

    /**
     * A null title hides the action bar title and shows the custom logo view; a non-null title
     * does the reverse, using the given font or the default one. The tint is stored for later
     * rebuilds, and the current icons are retinted.
     */
    @Override
    public void updateToolbarAppearance(String title, @Nullable Typeface titleFont, int tintColour, int backgroundColour) {
        ThemeUtils.themeStatusBar(getWindow(), backgroundColour);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            boolean showTitle = (title != null);
            actionBar.setTitle(BoltTheme.styledStringWithFont(title, titleFont != null ? titleFont : Typeface.DEFAULT));
            actionBar.setDisplayShowTitleEnabled(showTitle);
            binding.toolbarCustomView.setVisibility(showTitle ? View.GONE : View.VISIBLE);
        }

        toolbarTintColour = tintColour;
        if (menu != null) {
            // Existing items are retinted in place instead of rebuilt, so their click handlers
            // stay attached.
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
