/*
 * Checks the settings tab and the screens and deep links it leads to. settings selects the tab and
 * waits for its fragment. preferences flattens the preference tree, row finds and binds the
 * on-screen row of a chosen preference, and check presses a labelled button in a toggle row. Most
 * tests first find a row, act on it, then check stored app settings or the intent started. Some
 * tests change persisted state, stub content or a system property; they relaunch or clear what
 * they set.
 */
package com.altero.pugpigbolt.ui.fragment;

import static org.junit.Assert.*;
import static com.altero.pugpigbolt.DataTests.relaunch;
import static com.altero.pugpigbolt.ReadingTesting.await;
import static com.altero.pugpigbolt.ReadingTesting.find;
import static com.altero.pugpigbolt.ui.fragment.SettingsTesting.tabs;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceGroupAdapter;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.webkit.WebViewFeature;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.CustomIconsActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.slider.Slider;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

@RunWith(AppTestRunner.class)
public class SettingsTest {
    /** The device's WebView: it supports forced dark, which the settings' dark mode row needs. */
    @Implements(WebViewFeature.class)
    public static class DeviceWebView {
        @Implementation
        protected static boolean isFeatureSupported(String feature) {
            return true;
        }
    }

    static SettingsFragment settings(TabContainerActivity tabs) {
        BottomNavigationView bar = tabs.findViewById(R.id.navigationbar);
        // The settings tab is the last item in the bottom bar's menu.
        bar.setSelectedItemId(bar.getMenu().getItem(bar.getMenu().size() - 1).getItemId());
        // The fragment is attached after the tab switch, so this polls until it is found.
        return await(() -> find(tabs.getSupportFragmentManager(), SettingsFragment.class));
    }

    /**
     * Depth-first: each preference is added before the members of its group, so nested rows follow
     * their parent.
     */
    static List<Preference> preferences(PreferenceGroup group) {
        List<Preference> all = new ArrayList<>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            all.add(group.getPreference(i));
            if (group.getPreference(i) instanceof PreferenceGroup) all.addAll(preferences((PreferenceGroup) group.getPreference(i)));
        }
        return all;
    }

    /** The bound row of the first preference that matches, scrolled into view (the account rows may still be moving it). */
    static View row(SettingsFragment settings, Predicate<Preference> which) {
        // get() throws NoSuchElementException when no preference matches.
        Preference preference = preferences(settings.getPreferenceScreen()).stream().filter(which).findFirst().get();
        RecyclerView list = settings.getListView();
        // Each poll looks the position up again, scrolls to it and idles the main looper so layout
        // binds the row.
        return await(() -> {
            PreferenceGroupAdapter adapter = (PreferenceGroupAdapter) list.getAdapter();
            int position = adapter.getPreferenceAdapterPosition(preference);
            list.scrollToPosition(position);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            // A holder is accepted only when no adapter update is pending and the adapter still
            // holds this preference there, since rows inserted above can shift positions between
            // polls.
            return holder != null && !list.hasPendingAdapterUpdates() && adapter.getItem(position) == preference ? holder.itemView : null;
        });
    }

    static View row(SettingsFragment settings, String title) {
        // String.valueOf turns a null title into "null" instead of throwing, so untitled
        // preferences never match.
        return row(settings, p -> title.equals(String.valueOf(p.getTitle())));
    }

    static void check(View toggleRow, String button) {
        MaterialButtonToggleGroup group = toggleRow.findViewById(R.id.settings_toggle_group);
        for (int i = 0; i < group.getChildCount(); i++) {
            // Every child whose label matches is clicked; a label that matches nothing clicks
            // nothing and raises no error.
            if (button.equals(((TextView) group.getChildAt(i)).getText().toString())) group.getChildAt(i).performClick();
        }
        // Idles so the button's listeners run before the caller checks stored values.
        ShadowLooper.idleMainLooper();
    }

    /** The settings tab lists the configured items, and the version row shows the app's version. */
    @Test
    public void listsItemsAndShowsVersion() {
        SettingsFragment settings = settings(tabs());
        List<String> titles = new ArrayList<>();
        // Only top-level items are read; members of the account group are left out.
        for (int i = 0; i < settings.getPreferenceScreen().getPreferenceCount(); i++) {
            Preference item = settings.getPreferenceScreen().getPreference(i);
            // Untitled items are listed by their class's simple name.
            titles.add(item.getTitle() != null ? item.getTitle().toString() : item.getClass().getSimpleName());
        }
        assertEquals(List.of("Account", "TextSizePreference", "Page layout", "Remove editions", "Delete all editions", "Share this app",
                "Edit timelines", "App icon", "Notifications", "Version", "CustomBannerPreference"), titles);
        // The text size item has no preference title, so its row is found by type and its bound
        // title view is read.
        TextView textSize = row(settings, p -> p instanceof TextSizePreference).findViewById(android.R.id.title);
        assertEquals("Text size", textSize.getText().toString());
        TextView version = row(settings, "Version").findViewById(android.R.id.summary);
        assertEquals("1.0.0 (1)", version.getText().toString());
    }

    /** The text size slider stores the chosen size, and the timeline page is given it. */
    @Test
    public void textSizeIsStoredAndApplied() {
        TabContainerActivity tabs = tabs();
        Slider slider = row(settings(tabs), p -> p instanceof TextSizePreference).findViewById(R.id.settings_textresize_selector);
        // Slider position 3 is stored as a font scale of 1.5.
        slider.setValue(3);
        assertEquals(1.5, App.activeFontSize(), 0);

        BottomNavigationView bar = tabs.findViewById(R.id.navigationbar);
        // The first bottom-bar item holds the timeline.
        bar.setSelectedItemId(bar.getMenu().getItem(0).getItemId());
        TimelineFragment timeline = await(() -> find(tabs.getSupportFragmentManager(), TimelineFragment.class));
        android.webkit.WebView web = timeline.getView().findViewById(R.id.webview);
        // The shadow WebView loads nothing, so onPageFinished is called by hand to make the page
        // evaluate its setup script.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The script carries 1.5 formatted to six decimals, times 100; the message prints the
        // script when it is missing.
        assertTrue(shadowOf(web).getLastEvaluatedJavascript(), shadowOf(web).getLastEvaluatedJavascript().contains("(1.500000*100)"));
    }

    /** On a WebView that can force dark, the appearance row switches the app to its dark theme. */
    @Test
    @Config(shadows = DeviceWebView.class)
    public void darkModeSwitchesTheTheme() {
        TabContainerActivity tabs = tabs();
        // The theme before the switch, kept to check that a different theme object follows.
        Object light = App.getTheme();
        check(row(settings(tabs), "Appearance"), "Dark");
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, App.userDarkmodeSetting());
        // The app setting and the AppCompat default night mode both change.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertNotSame(light, App.getTheme());
    }

    /** The page layout row switches PDF spreads off. */
    @Test
    public void spreadModeIsStored() {
        // Spreads are allowed until the reader picks single pages.
        assertTrue(App.userAllowSpreadsSetting());
        check(row(settings(tabs()), "Page layout"), "Single pages");
        assertFalse(App.userAllowSpreadsSetting());
    }

    /** The auto-archive row sets the edition library's period. */
    @Test
    public void autoArchivePeriodIsSet() {
        check(row(settings(tabs()), "Remove editions"), "After a month");
        // "After a month" is stored as the ISO-8601 period P1M.
        assertEquals("P1M", App.getEditionLibrary().getAutoArchivePeriod().toString());
    }

    /** After confirming, "Delete all editions" removes the downloaded editions. */
    @Test
    public void deleteAllEditions() {
        TabContainerActivity tabs = tabs();
        // Starts a download straight through the bridge, with no page involved.
        new PugpigBridgeService().startEditionDownload("{\"editionId\":\"edition-2024-01\"}");
        // The download finishes asynchronously; polling waits until the edition is listed.
        await(() -> App.getEditionLibrary().getDownloadedIdentifiers().contains("edition-2024-01"));
        row(settings(tabs), "Delete all editions").performClick();
        ShadowLooper.idleMainLooper();
        ((androidx.appcompat.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(App.getEditionLibrary().getDownloadedIdentifiers().isEmpty());
    }

    /** The account section offers what a reader who is not signed in can do, and "Sign in" opens the sign-in screen. */
    @Test
    public void accountSectionSignsIn() {
        TabContainerActivity tabs = tabs();
        SettingsFragment settings = settings(tabs);
        // The account group is the first item on the screen.
        PreferenceGroup account = (PreferenceGroup) settings.getPreferenceScreen().getPreference(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < account.getPreferenceCount(); i++) titles.add(String.valueOf(account.getPreference(i).getTitle()));
        // On failure the message shows the titles found.
        assertTrue(titles.toString(), titles.containsAll(List.of("Sign in", "Redeem a voucher")) && !titles.contains("Sign out"));
        row(settings, "Sign in").performClick();
        await(() -> find(tabs.getSupportFragmentManager(), com.altero.pugpigbolt.ui.fragment.auth.LoginFragment.class));
    }

    /** The custom banner shows its texts, and its action link opens the onboarding tour again, sliding in. */
    @Test
    public void customBannerActionOpensItsLink() {
        TabContainerActivity tabs = tabs();
        View banner = row(settings(tabs), p -> p instanceof SettingsFragment.CustomBannerPreference);
        assertEquals("New here?", ((TextView) banner.findViewById(android.R.id.title)).getText().toString());
        assertEquals("Take the short tour of the app again.", ((TextView) banner.findViewById(android.R.id.summary)).getText().toString());
        banner.findViewById(R.id.settings_custom_banner_action).performClick();
        OnboardingGroupFragment tour = await(() -> find(tabs.getSupportFragmentManager(), OnboardingGroupFragment.class));
        // The tour opened from settings is told through its arguments to slide in.
        assertTrue(tour.requireArguments().getBoolean("slideIn"));
    }

    /** "/c/pushpermissions" asks for the notification permission the first time, and later opens the app's system settings. */
    @Test
    public void pushPermissionsLink() {
        TabContainerActivity tabs = tabs();
        // The link is built on the app's source base URL so the app handles it as its own.
        Uri link = Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/pushpermissions");
        App.handleDeepLink(tabs, link);
        ShadowLooper.idleMainLooper();
        // The first visit asks only for the notification permission.
        assertEquals(java.util.Arrays.asList(android.Manifest.permission.POST_NOTIFICATIONS),
                java.util.Arrays.asList(shadowOf(tabs).getLastRequestedPermission().requestedPermissions));
        // The second visit opens the app's details screen instead of asking again.
        App.handleDeepLink(tabs, link);
        Intent settings = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + tabs.getPackageName(), settings.getDataString());
    }

    /** "Share this app" opens the share sheet with the app's store link. */
    @Test
    public void shareApp() {
        row(settings(tabs()), "Share this app").performClick();
        // The chooser starts from the application context, so the application's shadow records it,
        // not the activity's.
        Intent chooser = shadowOf((android.app.Application) App.getContext()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the share intent under EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=com.valremex.scientificamerican", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The notifications item opens the system's notification settings for the app. */
    @Test
    public void notificationsItemOpensSystemSettings() {
        TabContainerActivity tabs = tabs();
        row(settings(tabs), "Notifications").performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, next.getAction());
        assertEquals(tabs.getPackageName(), next.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    /** A long press on the version row opens the developer settings, whose log level is stored; it shows no unlabelled button. */
    @Test
    public void versionLongPressOpensCustomSettings() {
        TabContainerActivity tabs = tabs();
        // A long press, not a tap, opens the developer settings.
        row(settings(tabs), "Version").performLongClick();
        CustomSettingsFragment custom = await(() -> find(tabs.getSupportFragmentManager(), CustomSettingsFragment.class));
        com.google.android.material.textfield.MaterialAutoCompleteTextView level = (com.google.android.material.textfield.MaterialAutoCompleteTextView)
                ((com.google.android.material.textfield.TextInputLayout) custom.getView().findViewById(R.id.log_level)).getEditText();
        // Calls the dropdown's item listener directly with position 0; the null views mean only
        // the position can be used.
        level.getOnItemClickListener().onItemClick(null, null, 0, 0);
        assertEquals(com.altero.pugpigbolt.io.Log.LogLevel.values()[0], App.getLog().getUserLogLevel());
        // The option views sit inside the container's first child.
        ViewGroup options = (ViewGroup) ((ViewGroup) custom.getView().findViewById(R.id.custom_options_container)).getChildAt(0);
        for (int i = 0; i < options.getChildCount(); i++) {
            View option = options.getChildAt(i);
            // Every visible button must have a non-empty label.
            if (option instanceof android.widget.Button && option.getVisibility() == View.VISIBLE) assertNotEquals("", ((TextView) option).getText().toString());
        }
    }

    /** The app icon item lists the launcher icons, and choosing one switches the enabled launcher alias. */
    @Test
    public void customIconSwitchesLauncherAlias() {
        TabContainerActivity tabs = tabs();
        row(settings(tabs), "App icon").performClick();
        Intent next = shadowOf(tabs).getNextStartedActivity();
        // Builds the icon chooser from the intent the app started, since Robolectric does not
        // start it itself.
        CustomIconsActivity icons = Robolectric.buildActivity(CustomIconsActivity.class, next).setup().get();
        RecyclerView list = (RecyclerView) ((ViewGroup) icons.findViewById(R.id.scroll_container)).getChildAt(0);
        assertEquals(2, list.getAdapter().getItemCount());
        // Choosing position 1 enables the "appicon_dark" alias and disables "appicon".
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        PackageManager pm = icons.getPackageManager();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, pm.getComponentEnabledSetting(new ComponentName(icons, "com.altero.pugpigbolt.appicon_dark")));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(new ComponentName(icons, "com.altero.pugpigbolt.appicon")));
    }

    /** The timeline editor reorders and hides the feeds of a timeline tab, and the tab then shows them so. */
    @Test
    public void editTimelinesReordersAndHides() throws Exception {
        // Copies the stub content to a temp directory so the catalog can be edited without
        // touching the shared files.
        Path content = Files.createTempDirectory("content");
        try (var files = Files.walk(Paths.get("stubs/content"))) {
            // Files.walk visits each directory before its contents, so directories exist before
            // files are copied into them.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path copy = content.resolve(Paths.get("stubs/content").relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy); else Files.copy(file, copy);
            }
        }
        Path catalog = content.resolve("timelines.json");
        // Inserts two timelines at the start of the array; both use the news feed and the news
        // group, which together with the existing one makes three.
        Files.writeString(catalog, Files.readString(catalog).replace("\"timelines\": [", "\"timelines\": [\n"
                + "{\"id\": \"science\", \"title\": \"Science\", \"feed\": \"news/feed.json\", \"timeline_groups\": [\"news\"]},\n"
                + "{\"id\": \"space\", \"title\": \"Space\", \"feed\": \"news/feed.json\", \"timeline_groups\": [\"news\"]},"));
        // Points the stubs at the copy; the finally block clears the property so later tests see
        // the shared content.
        System.setProperty("stubs.content", content.toString());
        try {
            // Relaunches so the edited catalog is fetched.
            relaunch();
            TabContainerActivity tabs = tabs();
            // Waits until the news group lists all three feeds; a failed state keeps polling.
            await(() -> App.getCatalogFeed().getState().getValue().filteredByAuthorisedFeedsForGroup("news").fold(feeds -> feeds.size() == 3, failure -> false));
            row(settings(tabs), "Edit timelines").performClick();
            EditTimelinesFragment editor = await(() -> find(tabs.getSupportFragmentManager(), EditTimelinesFragment.class));
            ViewGroup rows = editor.getView().findViewById(R.id.scroll_container);
            // The list is the third child of the editor's container once it exists.
            RecyclerView list = await(() -> rows.getChildCount() == 3 ? (RecyclerView) rows.getChildAt(2) : null);
            await(() -> list.findViewHolderForAdapterPosition(2));
            // ItemTouchHelper keeps its callback in the private field mCallback, and the helper is
            // the list's first item decoration; calling onMove directly stands for a drag.
            Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
            callback.setAccessible(true);
            ItemTouchHelper.Callback drag = (ItemTouchHelper.Callback) callback.get(list.getItemDecorationAt(0));
            drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(2)); // [Science, Space, Latest] -> [Latest, Space, Science]
            list.findViewHolderForAdapterPosition(1).itemView.performClick(); // hide Space
            // Pressing Back leaves the editor.
            tabs.getOnBackPressedDispatcher().onBackPressed();

            BottomNavigationView bar = tabs.findViewById(R.id.navigationbar);
            bar.setSelectedItemId(bar.getMenu().getItem(0).getItemId());
            // Tabs are tagged with timeline ids: Latest is news, Space is hidden, and Science is
            // last.
            assertEquals(List.of("news", "science"), await(() -> {
                TimelineGroupFragment group = find(tabs.getSupportFragmentManager(), TimelineGroupFragment.class);
                TabLayout feeds = group == null ? null : group.getView().findViewById(R.id.tabbar);
                List<Object> ids = new ArrayList<>();
                for (int i = 0; feeds != null && i < feeds.getTabCount(); i++) ids.add(feeds.getTabAt(i).getTag());
                // Returns null until exactly two tabs show, so the check waits for the edited tab
                // bar.
                return ids.size() == 2 ? ids : null;
            }));
        } finally {
            System.clearProperty("stubs.content");
        }
    }

    /** "/c/logs" shows the app log; its send action hands the log file to the mail apps through the share provider. */
    @Test
    public void logsShowAndSend() throws Exception {
        TabContainerActivity tabs = tabs();
        ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.ViewActivity"); // the device has a text viewer
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addDataType("text/plain");
        shadowOf(tabs.getPackageManager()).addActivityIfNotPresent(viewer);
        // The filter lets a view intent for text/plain resolve to this activity.
        shadowOf(tabs.getPackageManager()).addIntentFilterForActivity(viewer, text);

        App.handleDeepLink(tabs, Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/logs"));
        LogFragment logs = await(() -> find(tabs.getSupportFragmentManager(), LogFragment.class));
        String shown = ((TextView) logs.getView().findViewById(R.id.log_text)).getText().toString();
        // The shown log begins with the preamble and includes the startup line.
        assertTrue(shown, shown.startsWith(App.getLog().preambleText()) && shown.contains("(i) starting Bolt 1.0.0"));

        MaterialToolbar toolbar = logs.getView().findViewById(R.id.toolbar);
        // The toolbar's first menu item is the send action.
        toolbar.getMenu().performIdentifierAction(toolbar.getMenu().getItem(0).getItemId(), 0);
        // The started activity is a chooser; the send intent is inside it.
        Intent send = shadowOf(tabs).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        Uri log = send.<Uri>getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0);
        // The log goes out as a content URI from the app's share provider, not as a file path.
        assertEquals("com.valremex.scientificamerican.share", log.getAuthority());
        // Reading it through the content resolver confirms the provider serves the log's text.
        try (InputStream in = tabs.getContentResolver().openInputStream(log)) {
            String sent = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(sent, sent.startsWith(App.getLog().preambleText()) && sent.contains("(i) starting Bolt 1.0.0"));
        }
    }

    /** "/c/timelineset/<name>" offers the set's options, and the choice is kept. */
    @Test
    public void timelineSetChoiceIsKept() {
        TabContainerActivity tabs = tabs();
        App.handleDeepLink(tabs, Uri.parse(App.INSTANCE.sourceBaseUrl + "/c/timelineset/topics"));
        FeedSelectFragment select = await(() -> find(tabs.getSupportFragmentManager(), FeedSelectFragment.class));
        // Each option view is tagged with its timeline id.
        select.getView().findViewWithTag("space").performClick();
        // The selection screen reuses the onboarding next button's id.
        select.getView().findViewById(R.id.onboarding_nextbutton).performClick();
        // The screen closes once the choice is confirmed.
        await(() -> find(tabs.getSupportFragmentManager(), FeedSelectFragment.class) == null);
        // Only the chosen option is kept.
        assertEquals(java.util.Set.of("space"), App.getTimelineSets());
    }
}
