/*
 * Shows a portrait-locked screen that hosts the audio player fragment under a themed toolbar with
 * an up button. The static helpers either start the screen directly or build a PendingIntent for
 * it, which suits a notification. onCreate applies the theme to the status bar, title and
 * navigation icon before placing the fragment in the container.
 */
package com.altero.pugpigbolt.ui;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.databinding.ActivityAudioPlayerBinding;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ThemeUtils;

public class AudioPlayerActivity extends BaseActivity {

    public static PendingIntent getPendingIntent() {
        Intent notificationIntent = new Intent(App.getContext(), AudioPlayerActivity.class);
        // FLAG_CANCEL_CURRENT drops any earlier PendingIntent for the same intent so a fresh one
        // is issued. Recent Android versions require an explicit mutability flag, which
        // FLAG_IMMUTABLE supplies.
        return PendingIntent.getActivity(App.getContext(), 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    public static void start(Context context) {
        // A null context is ignored instead of starting anything.
        if (context != null) {
            context.startActivity(new Intent(context, AudioPlayerActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActivityAudioPlayerBinding binding = DataBindingUtil.setContentView(this, R.layout.activity_audio_player);
        binding.setTheme(App.getTheme());

        ThemeUtils.themeStatusBar(getWindow(), App.getTheme().getAudioplayer_toolbar_backgroundColour());

        setSupportActionBar(binding.toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(BoltTheme.styledStringWithFont(StringUtils.getLocalisableString(R.string.screen_title_audio_player), App.getTheme().getAudioplayer_toolbar_titleFont()));
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // This follows setDisplayHomeAsUpEnabled, which is what gives the toolbar its up icon to
        // tint.
        binding.toolbar.setNavigationIcon(App.getTheme().getTintedDrawable(binding.toolbar.getNavigationIcon(), App.getTheme().getAudioplayer_toolbar_tintColour()));

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // replace rather than add, so when the activity is recreated the fragment restored by the
        // system is swapped for a new one instead of a second copy being stacked.
        transaction.replace(R.id.containerView, new AudioPlayerFragment()).commit();
    }

    @Override
    protected boolean shouldPortraitLock() {
        return true;
    }
}
