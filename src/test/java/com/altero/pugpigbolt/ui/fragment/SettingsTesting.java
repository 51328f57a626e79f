/*
 * Gives tests a tab container reached the way a first launch reaches it, by running the launcher
 * and replaying the intent it started.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

/** The settings, onboarding and saved-timeline tests start as a first run does. */
final class SettingsTesting {
    /** The launcher, then the tabs it opens. */
    static TabContainerActivity tabs() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // The looper is idled first so any start the launcher posted has happened, and the tabs
        // are then built from that same intent.
        Intent next = shadowOf(launcher).getNextStartedActivity();
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }
}
