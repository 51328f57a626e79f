/*
 * Builds a settings screen where, for each timeline tab in the app config, the user can reorder
 * and switch on or off the feeds shown in that tab. onCreate adds a hint and registers one
 * observer per timeline tab on the catalog feed state. The first successful result, filtered to
 * the feeds authorised for that tab's group, goes to onLoad. onLoad restores the saved order and
 * enabled flags from UserDefaults under keys suffixed with the tab name, then appends a header and
 * a list for the tab. onStop writes each list's current ids and flags back under the same keys, so
 * the next visit restores them.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.ui.adapter.RecyclerSelectableOrderableListAdapter;
import com.altero.pugpigbolt.ui.util.Display;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EditTimelinesActivity extends SubSettingActivity {

    /**
     * Created lazily through userDefaults(), so use that method rather than this field.
     */
    private UserDefaults userDefaults = null;
    /**
     * List adapters keyed by tab name. onLoad skips a tag already present, so each tab's section
     * is built at most once, and onStop walks this map to persist every tab.
     */
    private final HashMap<String, RecyclerSelectableOrderableListAdapter> adapters = new HashMap<>();

    private void onLoad(String tag, List<? extends FeedReference> tabFeeds) {
        RecyclerSelectableOrderableListAdapter l = adapters.get(tag);
        // Returns when the tab already has a section or has at most one feed, so tabs with zero or
        // one feed get no section.
        if (l != null || tabFeeds.size() <= 1) return;

        // Saved order of feed ids for this tab. On a first visit this is null and the order of the
        // feed result is used instead.
        ArrayList<String> feedsIds = userDefaults().stringsForKey(getString(R.string.preference_key_feeds_ids) + tag);
        if (feedsIds == null) {
            feedsIds = new ArrayList<>();
            for (FeedReference feedReference : tabFeeds) {
                feedsIds.add(feedReference.identifier);
            }
        }

        ArrayList<String> savedSwitches = userDefaults().stringsForKey(getString(R.string.preference_key_feeds_enabled) + tag);
        // With no saved flags, every feed starts enabled, one "Y" per id; for example three ids
        // give Y, Y, Y.
        if (savedSwitches == null) {
            savedSwitches = new ArrayList<>();
            for (int i = 0; i < feedsIds.size(); i++) savedSwitches.add("Y");
        }

        // Any stored value other than "Y" counts as switched off.
        ArrayList<Boolean> switches = new ArrayList<>();
        for (String s : savedSwitches) {
            switches.add("Y".equals(s));
        }

        // Feeds saved earlier but no longer present get a placeholder title
        ArrayList<String> feedTitles = new ArrayList<>(tabFeeds.size());
        // Titles follow the order of feedsIds, so index i in the titles, ids and switches lists
        // refers to the same feed.
        for (String id : feedsIds) {
            boolean matched = false;
            for (FeedReference i : tabFeeds) {
                if (id.equals(i.identifier)) {
                    feedTitles.add(i.title);
                    matched = true;
                    break;
                }
            }
            if (!matched) feedTitles.add("????");
        }

        int pad = Display.pixelToDp(16);
        int hgap = Display.pixelToDp(8);

        // The top margin separates this tab's header from the section above it.
        LinearLayout.LayoutParams headerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        headerParams.setMargins(0, Display.pixelToDp(16), 0, 0);
        TextView header = new TextView(getApplicationContext());
        // The header text is looked up by "menu_" plus the tab name; for example, a tab named news
        // uses menu_news.
        header.setText(StringUtils.getNamedLocalisableString("menu_" + tag));
        header.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        header.setTypeface(App.getTheme().getSettings_list_sectionHeader_font());
        header.setTextColor(App.getTheme().getSettings_list_sectionHeader_font_colour());
        header.setPadding(pad, pad, pad, hgap);
        header.setLayoutParams(headerParams);

        RecyclerView listView = new RecyclerView(this);
        // The list is sized to its content, because it sits inside the shared scroll container
        // with the other sections.
        listView.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        listView.setHasFixedSize(true);

        RecyclerSelectableOrderableListAdapter adapter = new RecyclerSelectableOrderableListAdapter(this, listView,
                tag, feedTitles, feedsIds, switches,
                App.getTheme().getSettings_list_row_font(),
                App.getTheme().getSettings_list_row_font_colour(),
                App.getTheme().getSettings_list_row_backgroundColour());

        listView.setAdapter(adapter);
        listView.setLayoutManager(new LinearLayoutManager(this));

        adapters.put(tag, adapter);

        // Sections are added below the hint in the order the feed results arrive, not the config
        // order.
        binding.scrollContainer.addView(header);
        binding.scrollContainer.addView(listView);
    }

    private UserDefaults userDefaults() {
        if (userDefaults == null) {
            userDefaults = new UserDefaults();
        }
        return userDefaults;
    }

    @Override
    protected String getToolbarTitle() {
        return StringUtils.getLocalisableString(R.string.screen_title_edit_timelines);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TextView hintView = new TextView(this);
        hintView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        hintView.setText(StringUtils.getNamedLocalisableString("edit_timelines_hint_android"));
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        hintView.setTypeface(App.getTheme().getSettings_list_sectionHeader_font());
        hintView.setTextColor(App.getTheme().getSettings_list_sectionHeader_font_colour());
        int pad = Display.dpToPixels(16.0F);
        hintView.setPadding(pad, pad, pad, pad);
        binding.scrollContainer.addView(hintView);

        // Every timeline tab adds its own observer to the same LiveData.
        for (BoltConfig.CustomTab tab : App.getConfig().tabs) {
            if (tab.type == BoltConfig.TabType.timeline) {
                LiveData<FeedResult> feedLiveData = App.getCatalogFeed().getState();
                feedLiveData.observe(this, new Observer<FeedResult>() {
                    @Override
                    public void onChanged(FeedResult feeds) {
                        // Restricts the catalog to feeds authorised for this tab's group before
                        // building the list.
                        FeedResult filteredFeeds = feeds.filteredByAuthorisedFeedsForGroup(tab.name);
                        filteredFeeds.fold(
                                value -> {
                                    onLoad(tab.name, value);
                                    // The observer removes itself after the first success, so
                                    // later feed updates do not rebuild the section. The error
                                    // branch leaves it registered, so a later successful result
                                    // can still load the tab.
                                    feedLiveData.removeObserver(this);
                                    return null;
                                },
                                error -> {
                                    return null;
                                });
                    }
                });
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getAnalytics().setScreen(this, "/t/settings/edittimelines", (String) null, null);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saving on stop captures the user's edits each time the screen leaves view, not only when
        // the screen is destroyed.
        for (String tag : adapters.keySet()) {
            RecyclerSelectableOrderableListAdapter adapter = adapters.get(tag);
            if (adapter != null) {
                ArrayList<String> ids = (ArrayList<String>) adapter.values;
                ArrayList<Boolean> checkeds = (ArrayList<Boolean>) adapter.itemsChecked;
                // Flags are turned back into "Y"/"N" strings, the format onLoad reads.
                ArrayList<String> savedSwitches = new ArrayList<>();
                for (Boolean s : checkeds) {
                    savedSwitches.add(s ? "Y" : "N");
                }
                userDefaults().setObject(ids, getString(R.string.preference_key_feeds_ids) + adapter.tag);
                userDefaults().setObject(savedSwitches, getString(R.string.preference_key_feeds_enabled) + adapter.tag);
                // Called once per tab, after both keys for that tab are written.
                userDefaults().synchronize();
            }
        }
    }

}
