package com.altero.pugpigbolt.ui.fragment;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.altero.pugpigbolt.DataTests;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/** Shared steps of the settings, onboarding and saved-timeline tests. */
final class SettingsTesting {
    /** A new start of the app's process on the same data. */
    static void relaunch() throws Exception {
        DataTests.relaunch();
    }

    /** The launcher, then the tabs it opens. */
    static TabContainerActivity tabs() {
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    /** Waits for the probe, letting the main looper's clock run along. */
    static <T> T await(Supplier<T> probe) {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            T value = probe.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        throw new AssertionError("timed out");
    }

    /** The first fragment of the type with a view, searched through the child fragments. */
    static <T extends Fragment> T find(FragmentManager fm, Class<T> type) {
        for (Fragment f : fm.getFragments()) {
            if (type.isInstance(f) && f.getView() != null) return type.cast(f);
            T child = find(f.getChildFragmentManager(), type);
            if (child != null) return child;
        }
        return null;
    }
}
