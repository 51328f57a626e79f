/*
 * Shows the user's saved stories as a timeline screen on top of TimelineFragment. It supplies the
 * saved story list and saved feed id from StoryManager and a timeline page URL passed through the
 * app's URLRewriter, and returns no feed reference and an empty timeline info map. onCreate merges
 * the navigation arguments with any saved instance state into `args` before calling super. It also
 * registers a receiver that reloads the timeline whenever the saved set changes, and onDestroy
 * unregisters it. onBindView themes the root and toolbar with the saved-screen colours, and
 * onResume schedules toolbar tips after a delay once a custom tab has been resolved.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.navigation.NavDirections;
import androidx.navigation.fragment.FragmentKt;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.StoryManager;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.ui.util.ScreenType;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SavedTimelineFragment extends TimelineFragment {

    /**
     * Resolved in onBindView only when the toolbar is shown and there is no sub group, and null
     * otherwise; when null, onResume schedules no tips.
     */
    private BoltConfig.CustomTab tab;
    /**
     * Built in onCreate and cleared in onDestroy; the analytics, toolbar and visibility logic read
     * it between those points.
     */
    private SavedTimelineFragmentArgs args;
    /**
     * Registered in onCreate against the application context, so it is not tied to the view and
     * must be unregistered in onDestroy.
     */
    private AppBroadcastReceiver localBroadcastReceiver;

    /**
     * Pairs the destination id with a bundle whose group is the tab's name, sub_group is null and
     * is_root is true.
     */
    public static Pair<Integer, Bundle> create(BoltConfig.CustomTab tab) {
       return new Pair(R.id.saved_timeline_fragment, new SavedTimelineFragmentArgs.Builder().setGroup(tab.name).setIsRoot(true).build().toBundle());
    }

    /**
     * Creates the fragment without navigation; passing the saved feed id as subGroup makes
     * onBindView leave the toolbar hidden.
     */
    public static Fragment createWithName(String name, String subGroup) {
        SavedTimelineFragment fragment = new SavedTimelineFragment();
        fragment.setArguments(new SavedTimelineFragmentArgs.Builder().setGroup(name).setSubGroup(subGroup).setIsRoot(true).build().toBundle());
        return fragment;
    }

    /**
     * With isRoot false, the toolbar gets an up button, because setUpWithNavController receives
     * !isRoot.
     */
    public static NavDirections direction(BoltConfig.CustomTab tab, boolean isRoot) {
        return SavedTimelineFragmentDirections.actionGlobalSavedTimeline().setGroup(tab.name).setIsRoot(isRoot);
    }

    @Override
    protected Map<String, JSONObject> getTimelineInfo() {
        return new HashMap<>();
    }

    @Override
    protected String getAnalyticsScreenName() {
        // TextUtils.isEmpty treats null and "" alike. Example: group "saved" with no sub group
        // gives "/t/saved", and with sub group "x" gives "/t/saved/x".
        if (TextUtils.isEmpty(args.getSubGroup()))
            return String.format(Locale.US, "/t/%s", args.getGroup());

        else
            return String.format(Locale.US, "/t/%s/%s", args.getGroup(), args.getSubGroup());
    }
    protected String getAnalyticsTabGroup() { return args.getGroup(); };
    protected String getAnalyticsFilterGroup() {return null;}
    @Override
    protected String getType() { return ScreenType.SavedTimeline.name(); }

    @Override
    protected boolean getRetainCarouselState() { return false; }

    @Override protected JSONArray getStories() {
        return StoryManager.getMarkedUpSavedStories();
    }

    @Override
    FeedReference getFeedReference() {
        return null;
    }

    @Override
    String getFeedId() {
        return StoryManager.getSavedFeedId();
    }

    @Override
    String getTitle() {
        // The toolbar shows a localised title set in onBindView, not this fixed string.
        return "Saved";
    }

    @Override
    protected URLRewriter getUrlRewriter() {
        return App.getURLWriter();
    }

    @Override
    protected String getTimelineUrl() {
        return getUrlRewriter().noxyURL(App.getBoltTimelineHtmlUrl());
    }

    @Override public void onCreate(Bundle savedInstanceState) {

        // Reuses the fragment's own argument bundle when present, so the putAll below also writes
        // into it.
        Bundle bundle;
        if (getArguments() != null) {
            bundle = getArguments();
        } else {
            bundle = new Bundle();
        }

        // Saved state keys overwrite argument keys of the same name, so restored values win.
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }

        // Missing keys fall back to group "UNKNOWN", sub_group null and is_root false; a group key
        // present with a null value throws.
        args = SavedTimelineFragmentArgs.fromBundle(bundle);

        // Each SavedTimelineUpdated broadcast calls updateTimeline(null) to reload the saved
        // stories.
        localBroadcastReceiver = AppBroadcastReceiver.register(App.getContext(), AppBroadcastReceiver.Action.SavedTimelineUpdated, o -> updateTimeline(null));
        // Called after `args` and the receiver are set up.
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View parentView = super.onCreateView(inflater, container, savedInstanceState);
        // Uses the same saved toolbar background colour as the toolbar and the status shim.
        ThemeUtils.themeStatusBar(requireActivity().getWindow(), App.getTheme().getSaved_toolbar_backgroundColour());
        return parentView;
    }

    @Override public void onBindView(LayoutInflater inflater, ViewGroup container) {
        super.onBindView(inflater, container);

        binding.getRoot().setId(R.id.saved_timeline);
        BoltTheme theme = App.getTheme();
        binding.getRoot().setBackgroundColor(theme.getSaved_backgroundColour());

        // The toolbar is shown unless this is the saved feed itself shown as a sub group
        boolean noSubGroup = TextUtils.isEmpty(args.getSubGroup());
        // Example: sub group null makes noSubGroup true, so the toolbar is shown; sub group "abc"
        // differing from the saved feed id also shows it; only a sub group equal to the saved feed
        // id skips this block.
        if (noSubGroup || (!StoryManager.getSavedFeedId().equals(args.getSubGroup()))) {
            binding.toolbarFrame.setVisibility(View.VISIBLE);
            // TODO: Do we have to do something fancier with selectors? We'd have to recreate them.
            MaterialToolbarExtKt.setTint(binding.toolbar, App.getTheme().getSaved_toolbar_tintColour());
            MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getSaved_toolbar_backgroundColour());

            MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this), !args.getIsRoot());
            MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, requireContext());
            // Tabs are looked up by group only without a sub group, so sub-group screens never get
            // a custom tab or tips.
            this.tab = noSubGroup ? App.getConfig().tab(args.getGroup()) : null;

            if (this.tab != null) {
                MaterialToolbarExtKt.setCustomTab(binding.toolbar,this.tab);
            }

            // The title is applied unless the tab hides its toolbar, using the tab's title mode
            // from the theme and falling back to text.
            if ((this.tab == null) || (!this.tab.toolbarHidden)) {
                BoltTheme.ToolbarTitleMode tm = null;
                if (this.tab != null) {
                    tm = App.getTheme().tab_toolbar_titleModes.get(this.tab.name);
                }
                ThemeUtils.applyToolbarTitleMode(tm != null ? tm : BoltTheme.ToolbarTitleMode.text, binding.toolbarCustomView, binding.toolbar,
                        App.getTheme().getSaved_toolbar_logo(),
                        StringUtils.getLocalisableString(R.string.screen_title_saved),
                        App.getTheme().getSaved_toolbar_titleFont());
            }
        }
        // Runs whether or not the toolbar block ran.
        MaterialToolbarExtKt.applyStatusShimIfNeeded(binding.toolbar, binding.toolbarStatusShim, App.getTheme().getSaved_toolbar_backgroundColour());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Tips are scheduled 500 ms later; binding is checked again inside because the view can be
        // destroyed during that delay.
        if (tab != null && binding != null) {
            App.runDelayedOnMainThread(() -> {
                if (binding != null)
                    MaterialToolbarExtKt.scheduleTips(binding.toolbar, tab, this);
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        args = null;
        // Unregistered before super.onDestroy so that no later broadcast triggers a timeline
        // reload on this fragment.
        if (localBroadcastReceiver != null) localBroadcastReceiver.unregister();
        super.onDestroy();
    }
}
