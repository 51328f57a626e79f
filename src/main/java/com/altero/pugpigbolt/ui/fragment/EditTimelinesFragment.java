/*
 * Builds a settings screen where, for each timeline tab in the app config, the user reorders and
 * enables the feeds that the catalog feed authorises for that tab. onCreateView themes the
 * toolbar, adds a hint line and registers one observer per timeline tab on the catalog feed state.
 * The first successful result for a tab calls onLoad, which reads the saved order and enabled
 * flags from UserDefaults and appends a header plus a RecyclerView with its own adapter. The
 * adapters map, keyed by tab name, is the shared state: onStop reads each adapter back and writes
 * its order and Y/N flags under the same keys that onLoad reads, and onDestroyView clears the map
 * so a recreated view builds its lists again.
 */
package com.altero.pugpigbolt.ui.fragment;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.navigation.fragment.FragmentKt;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.FragmentEditTimelinesBinding;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.adapter.RecyclerSelectableOrderableListAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.ui.views.MaterialToolbarExtKt;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditTimelinesFragment extends Fragment {
    // Lazy getter, created on demand
    private UserDefaults userDefaults = null;

    // All adapters per menu item
    private final HashMap<String, RecyclerSelectableOrderableListAdapter> adapters = new HashMap<>();

    // List view
    private RecyclerView listView = null;
    /**
     * Set in onCreateView and nulled in onDestroyView; onLoad checks it for null so that a feed
     * result arriving after the view is gone adds nothing.
     */
    private FragmentEditTimelinesBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the root is returned from onCreateView and attached by the
        // fragment machinery, not added to container here.
        binding = DataBindingUtil.inflate(inflater, R.layout.fragment_edit_timelines, container, false);
        binding.setTheme(App.getTheme());

        //set toolbar
        final var title = StringUtils.getLocalisableString(R.string.screen_title_edit_timelines);
        MaterialToolbarExtKt.setTitle(binding.toolbar, title, App.getTheme().getSettings_toolbar_titleFont());
        MaterialToolbarExtKt.setTint(binding.toolbar, App.getTheme().getSettings_toolbar_tintColour());
        MaterialToolbarExtKt.setBackgroundColour(binding.toolbar, App.getTheme().getSettings_toolbar_backgroundColour());
        MaterialToolbarExtKt.setUpWithNavController(binding.toolbar, FragmentKt.findNavController(this));
        MaterialToolbarExtKt.applyEdgeToEdgePadding(binding.toolbar, requireActivity());

        //hint text
        var hintTextView = new TextView(requireContext());
        // The hint is added to the scroll container before any list, so it always sits above every
        // timeline section.
        var layoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        hintTextView.setLayoutParams(layoutParams);

        CharSequence text = StringUtils.getNamedLocalisableString("edit_timelines_hint_android");
        hintTextView.setText(text);
        hintTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hintTextView.setTypeface(App.getTheme().getSettings_list_sectionHeader_font());
        hintTextView.setTextColor(App.getTheme().getSettings_list_sectionHeader_font_colour());
        int dp16 = Display.dpToPixels(16);
        hintTextView.setPadding(dp16, dp16, dp16, dp16);

        //add text view to scroll container
        binding.scrollContainer.addView(hintTextView);

        // For each timeline category
        for (var tab : App.getConfig().tabs) {
            // Only tabs of type timeline get an editable list; every other tab type is skipped.
            if (tab.type == BoltConfig.TabType.timeline) {
                var state = App.getCatalogFeed().getState();
                // Each timeline tab gets its own observer on the same LiveData, bound to the view
                // lifecycle so it is dropped when the view is destroyed.
                state.observe(getViewLifecycleOwner(), new Observer<>() {
                    @Override
                    public void onChanged(final FeedResult result) {
                        // fold runs the first lambda for a successful filtered list and the second
                        // on failure; the failure branch does nothing and keeps the observer
                        // registered, so a later successful result can still build the list.
                        result.filteredByAuthorisedFeedsForGroup(tab.name).fold(feeds -> {
                            onLoad(tab.name, feeds);
                            // Removing only this tab's observer after its first success stops
                            // later feed updates from rebuilding the list, while observers for
                            // other tabs stay attached.
                            state.removeObserver(this);
                            return null;
                        }, failure -> null);
                    }
                });

            }
        }

        ViewCompat.setOnApplyWindowInsetsListener(binding.editTimelinesScrollArea, (view, insets) -> {
            final var padding = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout()
            );

            // The scroll area takes only the side insets; the bottom inset goes onto the list
            // instead, where clipToPadding false lets rows scroll into that padded strip.
            view.setPadding(padding.left, 0, padding.right, 0);

            // listView holds only the most recently created list and is null until onLoad has run,
            // so at most one list receives the bottom inset.
            if (listView != null)
                listView.setPadding(0, 0, 0, padding.bottom);

            return insets;
        });

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The navigation bar is recoloured and the analytics screen path reported on every resume,
        // not only on first creation.
        ThemeUtils.themeNavigationBar(requireActivity().getWindow(), App.getTheme().getSettings_backgroundColour());
        App.getAnalytics().setScreen(requireActivity(),"/t/settings/edittimelines");
    }

    @Override
    public void onStop() {
        super.onStop();

        // Coallate the output
        for (var tag : adapters.keySet()) {
            var adapter = adapters.get(tag);
            if (adapter != null) {
                // The casts require the adapter's values and itemsChecked to be ArrayList
                // instances; any other List type throws ClassCastException here.
                var newArray = (ArrayList<String>) adapter.values;
                var newBooleansAsArray = (ArrayList<Boolean>) adapter.itemsChecked;
                var newBooleans = new ArrayList<String>();
                // Flags are stored as strings, for example itemsChecked [true, false] becomes
                // ["Y", "N"].
                for (var b : newBooleansAsArray) {
                    newBooleans.add(b ? "Y" : "N");
                }

                // Save the content
                userDefaults().setObject(newArray, getString(R.string.preference_key_feeds_ids) + adapter.tag);
                userDefaults().setObject(newBooleans, getString(R.string.preference_key_feeds_enabled) + adapter.tag);
                // Flushes after each adapter's pair of writes, so every tab that was saved before
                // a failure stays persisted.
                userDefaults().synchronize();
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Fragment views are destroyed when they are moved to the back stack.
        // To support back stack navigation, we need to clean up references
        // to any views in onDestroyView().
        binding = null;

        // Clear references to adapters and user defaults
        userDefaults = null;
        // Clearing the map matters because onLoad skips any tab already present; without this, a
        // view rebuilt from the back stack would get no lists.
        adapters.clear();
    }

    /**
     * Builds one section for a tab: set is the tab name, used as the adapter tag and as the suffix
     * of both preference keys. Returns without change when the view is gone or the tab already has
     * a list.
     */
    private void onLoad(final String set, final List<? extends FeedReference> items) {
        //only create a listview to display if there is more than one feed (no point to show a list of only one !).
        if (binding == null || adapters.get(set) != null || items.size() <= 1)
            return;

        // Order by user defaults
        var order = userDefaults().stringsForKey(getString(R.string.preference_key_feeds_ids) + set);
        // With no saved order, rows follow the feed order as delivered, by identifier.
        if (order == null) {
            order = new ArrayList<>();
            for (var item : items) {
                order.add( item.identifier );
            }
        }

        // Enabled lines...
        var enabled = userDefaults().stringsForKey(getString(R.string.preference_key_feeds_enabled) + set);
        // With no saved flags, every row in order starts enabled, one "Y" per entry.
        if (enabled == null) {
            enabled = new ArrayList<>();
            // Default to true for all
            for (int i = 0; i < order.size(); i++) {
                enabled.add("Y");
            }
        }
        var enabledAsBooleans = new ArrayList<Boolean>();
        for (var bool : enabled) {
            // Any stored value other than "Y" reads as false, so ["Y", "N", "x"] becomes [true,
            // false, false].
            enabledAsBooleans.add("Y".equals(bool));
        }

        // Titles
        var titles = new ArrayList<String>( items.size() );
        // Titles follow the saved order, not the feed list; for example, order ["a", "c"] with
        // feeds a and b gives [title of a, "????"], and feed b gets no row.
        for (String key : order) {
            boolean found = false;
            for (FeedReference item : items) {
                if (key.equals(item.identifier)) {
                    titles.add( item.title );
                    found = true;
                    break;
                }
            }
            // The placeholder keeps titles the same length as order, so each row index matches its
            // identifier.
            if (!found) {
                titles.add( "????" );
            }
        }

        // Create
        int dp16 = Display.dpToPixels(16);
        int dp8 = Display.dpToPixels(8);

        var layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The top margin applies to the header only; the list below uses its own RecyclerView
        // layout params.
        layoutParams.setMargins(0, Display.dpToPixels(16), 0, 0); // Add top margin
        // Create header (the timeline category name) and set the properties
        var headerTextView = new TextView(requireContext());
        // The header text is looked up by the name "menu_" plus the tab name.
        var headerTitle = StringUtils.getNamedLocalisableString("menu_" + set);
        headerTextView.setText(headerTitle);
        headerTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        headerTextView.setTypeface(App.getTheme().getSettings_list_sectionHeader_font());
        headerTextView.setTextColor(App.getTheme().getSettings_list_sectionHeader_font_colour());
        headerTextView.setPadding(dp16, dp16, dp16, dp8);
        headerTextView.setLayoutParams(layoutParams);

        // Create a list view for this category timeline
        listView = new RecyclerView(requireContext());
        listView.setLayoutParams(new RecyclerView.LayoutParams( RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT ));
        listView.setHasFixedSize(true);

        // Create it's custom adapter
        var adapter = new RecyclerSelectableOrderableListAdapter(
            requireContext(),
            listView,
            set,
            titles,
            order,
            enabledAsBooleans,
            App.getTheme().getSettings_list_row_font(),
            App.getTheme().getSettings_list_row_font_colour(),
            App.getTheme().getSettings_list_row_backgroundColour()
        );
        listView.setAdapter(adapter);

        // Add a layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager( requireContext() );
        listView.setLayoutManager(layoutManager);
        // Lets rows draw into the bottom padding set by the insets listener instead of being
        // clipped at it.
        listView.setClipToPadding(false);

        // Save so the entries can be stored when stopping
        adapters.put(set, adapter);

        //add list view to scroll container
        binding.scrollContainer.addView(headerTextView);
        binding.scrollContainer.addView(listView);
    }

    /**
     * Creates the instance on first use after each view creation, since onDestroyView sets the
     * field back to null.
     */
    private UserDefaults userDefaults() {
        if (userDefaults == null) {
            userDefaults = new UserDefaults();
        }
        return userDefaults;
    }
}
