package com.altero.pugpigbolt;

import static org.junit.Assert.*;

import android.content.Intent;

import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class AppStartTest {
    @Test
    public void launcherOpensTheTabs() {
        assertTrue(App.isReady());
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        Intent next = Shadows.shadowOf(launcher).getNextStartedActivity();
        assertEquals(TabContainerActivity.class.getName(), next.getComponent().getClassName());
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        BottomNavigationView bar = tabs.findViewById(R.id.navigationbar);
        assertEquals(3, bar.getMenu().size());
    }
}
