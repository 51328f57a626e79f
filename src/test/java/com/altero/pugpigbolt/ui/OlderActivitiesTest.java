/*
 * Starts each older activity of the ui package from an explicit intent and checks one thing it
 * shows: a title, a loaded page, its field layout, pager sizes or a toolbar colour. start builds
 * the activity, sets it up and idles the main looper. startedBy captures the intent that an
 * activity's own static start helper sends, so those tests pass the same extras the app uses.
 * Screens backed by a web page are read through loaded, which waits until the webview exists and
 * has loaded a URL.
 */
package com.altero.pugpigbolt.ui;

import static org.junit.Assert.*;
import static com.altero.pugpigbolt.ReadingTesting.await;
import static com.altero.pugpigbolt.ReadingTesting.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.ui.fragment.PaywallFragment;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;

/** The older activity layer: each screen started from an explicit intent shows the stand-in's data. */
@RunWith(AppTestRunner.class)
public class OlderActivitiesTest {
    /**
     * Base URL for the media files used by the gallery images.
     */
    private static final String MEDIA = "https://localhost:8443/media/";

    /**
     * Idling the main looper after setup runs the work the activity posted while being created, so
     * views filled later are ready when read.
     */
    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** The intent that the activity's own start helper sends from a calling activity. */
    private static Intent startedBy(Consumer<Activity> helper) {
        // A plain AppCompatActivity acts as the caller; its shadow records the startActivity call,
        // so the intent is taken back without launching anything.
        Activity from = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        helper.accept(from);
        return shadowOf(from).getNextStartedActivity();
    }

    private static String loaded(Activity activity) {
        // Returns null while the webview is missing or has loaded nothing, so the wait lasts until
        // a URL is recorded.
        return await(() -> {
            WebView web = activity.findViewById(R.id.webview);
            return web == null ? null : shadowOf(web).getLastLoadedUrl();
        });
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void analyticsConsentAsksInTheBundleWording() {
        AnalyticsConsentActivity consent = start(AnalyticsConsentActivity.class);
        assertEquals("Your privacy", text(consent, R.id.analytics_consent_title));
    }

    @Test
    public void analyticsConsentStillNeedsAnAnswerAfterRecreation() {
        // EXTRA_REQUIRE_RESPONSE makes the screen demand an answer; recreate then checks that this
        // requirement outlives the activity instance, since back on the recreated one must not
        // finish it.
        ActivityController<AnalyticsConsentActivity> controller = Robolectric.buildActivity(AnalyticsConsentActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AnalyticsConsentActivity.class).putExtra(AnalyticsConsentActivity.EXTRA_REQUIRE_RESPONSE, true)).setup();
        controller.recreate();
        controller.get().onBackPressed();
        assertFalse("back left the recreated consent screen", controller.get().isFinishing());
    }

    @Test
    public void customSettingsShowTheLogLevel() {
        CustomSettingsActivity settings = start(CustomSettingsActivity.class);
        // The log level field shows the enum name of the current user log level.
        assertEquals(App.getLog().getUserLogLevel().name(), ((TextInputLayout) settings.findViewById(R.id.log_level)).getEditText().getText().toString());
    }

    @Test
    public void editTimelinesListsTheFeedsOfTheTimelineTab() throws Exception {
        // Copies timelines.json with a Space timeline on the news feed in the news group inserted
        // at the start of the array; the replace depends on the exact spelling of the timelines
        // key and bracket.
        Path content = Files.createTempDirectory("content");
        Files.writeString(content.resolve("timelines.json"), Files.readString(Paths.get("stubs/content/timelines.json")).replace("\"timelines\": [",
                "\"timelines\": [{\"id\": \"space\", \"title\": \"Space\", \"feed\": \"news/feed.json\", \"timeline_groups\": [\"news\"]},"));
        // The stubs.content property names the directory with the edited content while the catalog
        // refreshes; it is cleared in finally so later tests read the unchanged files.
        System.setProperty("stubs.content", content.toString());
        EditTimelinesActivity edit;
        try {
            App.getCatalogFeed().update();
            await(() -> {
                FeedResult catalog = App.getCatalogFeed().getSynchronousState();
                // Waits until the news group has two authorised feeds, the original and Space;
                // fold yields false on failure so the wait continues.
                return catalog != null && catalog.filteredByAuthorisedFeedsForGroup("news").fold(feeds -> feeds.size() == 2, failure -> false);
            });
            // Started inside the try, so the activity reads the catalog while the property is
            // still set.
            edit = start(EditTimelinesActivity.class);
        } finally {
            System.clearProperty("stubs.content");
        }
        ViewGroup rows = edit.findViewById(R.id.scroll_container);
        // Row 1 holds the News group title and row 2 its feed list; Space is first because it was
        // inserted at the front.
        assertEquals("News", ((TextView) rows.getChildAt(1)).getText().toString());
        RecyclerView feeds = (RecyclerView) rows.getChildAt(2);
        assertEquals(2, feeds.getAdapter().getItemCount());
        assertEquals("Space", ((TextView) await(() -> feeds.findViewHolderForAdapterPosition(0)).itemView.findViewById(android.R.id.text1)).getText().toString());
    }

    @Test
    public void externalTabShowsTheTimelineOfTheTab() {
        ExternalTabActivity tab = start(ExternalTabActivity.class, ExternalTabActivity.Companion.createIntent(RuntimeEnvironment.getApplication(), "news", null, null, null));
        assertTrue(loaded(tab), loaded(tab).contains("bolt_timeline.html"));
    }

    @Test
    public void imageGalleryPagesTheFigures() {
        // initialImage is zero-based, so 1 selects the second of the two images and the pager
        // opens at position 1.
        String figures = "{\"images\": [{\"src\": \"" + MEDIA + "cover-2024-01.png\"}, {\"src\": \"" + MEDIA + "cover-2024-02.png\"}], \"initialImage\": 1}";
        ImageGalleryActivity gallery = start(ImageGalleryActivity.class, startedBy(from -> ImageGalleryActivity.start(from, figures, null)));
        ViewPager2 pager = gallery.findViewById(R.id.imagepager);
        assertEquals(2, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void loginAsksForTheConfiguredFields() {
        LoginActivity login = start(LoginActivity.class);
        ViewGroup fields = login.findViewById(R.id.auth_fields);
        // Each field view is tagged with its field key, and they appear in configured order:
        // email, then password.
        assertEquals("email", fields.getChildAt(0).getTag());
        assertEquals("password", fields.getChildAt(1).getTag());
    }

    @Test
    public void onboardingPagesTheHelpScreens() {
        OnboardingActivity onboarding = start(OnboardingActivity.class);
        ViewPager2 pager = onboarding.findViewById(R.id.onboardingpager);
        assertEquals(2, pager.getAdapter().getItemCount());
        // The title lives in a pager page that is created later, so null is returned until it
        // exists.
        assertEquals("Welcome", await(() -> {
            TextView title = onboarding.findViewById(R.id.onboarding_title);
            return title == null ? null : title.getText().toString();
        }));
    }

    @Test
    public void paywallShowsForALockedStory() throws Exception {
        // The third stories entry, news-4, is taken from the feed file and read as a locked story.
        JSONObject locked = new JSONObject(Files.readString(Paths.get("stubs/content/news/feed.json"))).getJSONArray("stories").getJSONObject(3); // news-4
        // The entry is wrapped under an entry key, the shape Story is built from.
        Story story = new Story(new JSONObject().put("entry", locked));
        // The test calls onEnterAnimationComplete itself and only then waits for the
        // PaywallFragment.
        PaywallActivity paywall = Robolectric.buildActivity(PaywallActivity.class, startedBy(from -> PaywallActivity.start(from, story))).setup().get();
        paywall.onEnterAnimationComplete();
        PaywallFragment fragment = await(() -> find(paywall.getSupportFragmentManager(), PaywallFragment.class));
        assertEquals("Subscribe to read this story.", ((TextView) fragment.requireView().findViewById(R.id.paywall_introduction)).getText().toString());
    }

    @Test
    public void redeemVoucherAsksForTheCode() {
        RedeemVoucherActivity voucher = start(RedeemVoucherActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), RedeemVoucherActivity.class).putExtra(RedeemVoucherActivity.PARAM_CODE, "GIFT-1"));
        ViewGroup fields = voucher.findViewById(R.id.auth_fields);
        assertEquals(1, fields.getChildCount());
        assertEquals("code", fields.getChildAt(0).getTag());
        assertEquals("GIFT-1", ((EditText) fields.getChildAt(0)).getText().toString());
    }

    @Test
    public void savedTimelineShowsTheTimelinePage() {
        // TAB_NAME and SETTINGS_KEY pick the saved entry of the settings tab.
        SavedTimelineActivity saved = start(SavedTimelineActivity.class, new Intent(RuntimeEnvironment.getApplication(), SavedTimelineActivity.class)
                .putExtra("TAB_NAME", "settings").putExtra("SETTINGS_KEY", "saved"));
        assertTrue(loaded(saved), loaded(saved).contains("bolt_timeline.html"));
    }

    @Test
    public void savedTimelineKeepsOneFragmentWhenRecreated() {
        ActivityController<SavedTimelineActivity> controller = Robolectric.buildActivity(SavedTimelineActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SavedTimelineActivity.class).putExtra("TAB_NAME", "settings").putExtra("SETTINGS_KEY", "saved")).setup();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        // After recreate the restored fragment must be the only one in timeline_container; a count
        // of 2 would mean a second one was added on top.
        assertEquals(1, controller.get().getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.timeline_container).count());
    }

    @Test
    public void subSettingToolbarTakesTheBundleTheme() {
        SubSettingActivity sub = start(SubSettingActivity.class);
        // Compares the toolbar background with opaque white as an ARGB int.
        assertEquals(0xFFFFFFFF, ((ColorDrawable) sub.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void subscribeOffersNoProductsWithoutAStore() {
        SubscribeActivity subscribe = start(SubscribeActivity.class);
        assertEquals("Subscribe", text(subscribe, R.id.subscribe_title));
        // With no store to load products from, the retry control stays visible.
        assertEquals(View.VISIBLE, subscribe.findViewById(R.id.subscription_fetch_retry).getVisibility());
    }

    @Test
    public void webContentLoadsTheLinkedPage() {
        String page = "https://localhost:8443/news/news-1.html";
        WebContentActivity web = start(WebContentActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebContentActivity.class)
                .setData(Uri.parse(page)).putExtra(WebContentActivity.TITLE, "Comet"));
        // startsWith lets the loaded URL carry a suffix after the page link.
        assertTrue(loaded(web), loaded(web).startsWith(page));
    }
}
