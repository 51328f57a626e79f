/*
 * Base screen for settings sub-pages. It inflates a shared layout, themes the status bar and
 * toolbar from the settings theme, and shows getToolbarTitle styled with the settings title font.
 * Subclasses override the title and work with the inherited binding.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivitySubSettingBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.ThemeUtils;

public class SubSettingActivity extends BaseActivity {

    protected ActivitySubSettingBinding binding = null;
    /**
     * Subclasses override this; it is called inside onCreate, so it cannot rely on state that a
     * subclass sets after super.onCreate.
     */
    protected String getToolbarTitle(){ return ""; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DataBindingUtil.setContentView(this, R.layout.activity_sub_setting);
        binding.setTheme(App.getTheme());
        setSupportActionBar(binding.toolbar);
        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getSettings_toolbar_backgroundColour());

        ActionBar ab = getSupportActionBar();
        // Title and up arrow are applied only when an action bar exists, whereas the navigation
        // icon tint below is always applied.
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setTitle(BoltTheme.styledStringWithFont(getToolbarTitle(), App.getTheme().getSettings_toolbar_titleFont()));
        }
        binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getSettings_toolbar_tintColour()));
    }

}
