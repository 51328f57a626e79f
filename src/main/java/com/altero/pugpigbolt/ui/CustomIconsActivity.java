/*
 * Lists the icon options returned by the auth service, each with its drawable and localised title,
 * and switches the app icon when one is tapped. onCreate builds the list items, stores each alias
 * name in the item's extras bundle, and adds a RecyclerView styled with the theme's settings-row
 * font and colours to the inherited scroll container. onResume reports an analytics screen path
 * built from the TAB_NAME and SETTINGS_KEY intent extras.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.adapter.SingleLineListAdapter;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Activity that will provide a list of all available custom icon options, with the ability to change the app icon.
 */
public class CustomIconsActivity extends SubSettingActivity {

    /**
     * Bundle key that carries each alias name from its list item to the click handler.
     */
    private static final String PARAM_ALIAS_NAME = "PARAM_ALIAS_NAME";

    private ArrayList<SingleLineListAdapter.Item> iconItems;

    private String tabName;
    private String settingsName;

    /**
     * Creates the list in the constructor so it exists before onCreate fills it.
     */
    public CustomIconsActivity(){
        iconItems = new ArrayList<>();
    }

    @Override
    protected String getToolbarTitle() {
        return StringUtils.getLocalisableString(R.string.screen_title_custom_icon);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tabName = getIntent().getStringExtra("TAB_NAME");
        settingsName = getIntent().getStringExtra("SETTINGS_KEY");

        for(String iconName : App.getAuth().getAvailableIcons()){
            Bundle bundle = new Bundle();
            bundle.putString(PARAM_ALIAS_NAME, iconName);
            int icon = AppUtils.getIconFromAppActivity(iconName);
            // The name "appicon" uses the fixed key "appicon_title", and any other name such as
            // "dark" becomes "custom_icon_dark_title".
            String iconText= StringUtils.getNamedLocalisableString(iconName.equals("appicon")? "appicon_title": String.format("custom_icon_%s_title",iconName));
            iconItems.add(new SingleLineListAdapter.Item(getDrawable(icon), iconText, bundle));
        }

        RecyclerView recyclerView = new RecyclerView(this);
        recyclerView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        recyclerView.setHasFixedSize(true);

        SingleLineListAdapter adapter = new SingleLineListAdapter(this, iconItems, new IRunnableWith<SingleLineListAdapter.Item>() {
            @Override
            public void run(SingleLineListAdapter.Item settingItem) {
                // Reads the alias back from the tapped item's extras and passes it along with the
                // displayed title.
                AppUtils.setApplicationIcon(settingItem.getExtras().getString(PARAM_ALIAS_NAME),settingItem.getText(),CustomIconsActivity.this);
            }
        }, App.getTheme().getSettings_list_row_font(),App.getTheme().getSettings_list_row_font_colour(), App.getTheme().getSettings_list_row_backgroundColour());
        recyclerView.setAdapter(adapter);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        binding.scrollContainer.addView(recyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Missing or empty extras fall back to defaults, so an intent without either extra reports
        // "/t/UNKNOWN/IconPicker".
        String tabNameTmp = (tabName!=null && !tabName.isEmpty())? tabName : "UNKNOWN";
        String key = (settingsName!=null && !settingsName.isEmpty())? settingsName : "IconPicker";
        App.getAnalytics().setScreen(this, String.format(Locale.US,"/t/%s/%s", tabNameTmp, key), (String) null, null);
    }
}
