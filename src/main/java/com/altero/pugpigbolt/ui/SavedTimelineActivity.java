/*
 * Hosts a saved-items timeline fragment under a themed toolbar. onCreate reads a tab name and a
 * settings key from the intent. If the app is ready it adds the fragment at once; otherwise it
 * registers a broadcast handler that adds the fragment when AppIsReady arrives.
 * setupWhenAppIsReady returns early if the container already holds a fragment, so recreation or a
 * late broadcast never adds a second one. The up arrow behaves like back.
 */
package com.altero.pugpigbolt.ui;

import android.os.Bundle;

import androidx.databinding.DataBindingUtil;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.databinding.ActivitySavedTimelineBinding;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

import java.util.HashMap;

public class SavedTimelineActivity extends BaseActivity {

    /**
     * Both values come from intent extras and are passed to the fragment factory; either is null
     * if its extra was not supplied.
     */
    private String settingsName;
    private String tabName;

    private void setupWhenAppIsReady() {
        // After recreation the fragment manager restores the earlier fragment into this container,
        // so adding another would stack a duplicate.
        if (getSupportFragmentManager().findFragmentById(R.id.timeline_container) != null) {
            return;
        }
        // commitNow adds the fragment synchronously, so the guard above already sees it on any
        // later call.
        getSupportFragmentManager().beginTransaction().add(R.id.timeline_container, SavedTimelineFragment.createWithName(tabName, settingsName)).commitNow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivitySavedTimelineBinding savedTimelineBinding = DataBindingUtil.setContentView(this, R.layout.activity_saved_timeline);
        savedTimelineBinding.setTheme(App.getTheme());
        setSupportActionBar(savedTimelineBinding.toolbar);
        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getSaved_toolbar_backgroundColour());

        tabName = getIntent().getStringExtra("TAB_NAME");
        settingsName = getIntent().getStringExtra("SETTINGS_KEY");
        if (App.isReady()) {
            setupWhenAppIsReady();
        } else {
            // Maps each broadcast action to its handler; only AppIsReady is handled, and it runs
            // the same setup as the ready path.
            HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> actions = new HashMap<>();
            actions.put(AppBroadcastReceiver.Action.AppIsReady, new IRunnableWith<Bundle>() {
                @Override
                public void run(Bundle bundle) {
                    setupWhenAppIsReady();
                }
            });
            AppBroadcastReceiver.register(this, actions);
        }

        // Title and up arrow are set after setSupportActionBar, which makes the bound toolbar the
        // action bar.
        getSupportActionBar().setTitle(StringUtils.getLocalisableString(R.string.screen_title_saved));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        savedTimelineBinding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(savedTimelineBinding.toolbar.getNavigationIcon(), App.getTheme().getSaved_toolbar_tintColour()));
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as back instead of navigating to a parent activity; returning true marks the
        // event as handled.
        onBackPressed();
        return true;
    }
}
