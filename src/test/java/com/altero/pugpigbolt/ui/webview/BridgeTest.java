/*
 * Drives the page bridge of the timeline tab's web page with JSON strings, through
 * ReadingTesting's call, and checks what reaches Android. The checks cover started intents,
 * popups, snackbars, haptic feedback, pager input, stored values and returned JSON strings. Each
 * test exercises accepted input first and then missing, unknown or malformed input, which must
 * produce nothing or an empty result. Bridge work can finish on the main looper, so results are
 * read after an await.
 */
package com.altero.pugpigbolt.ui.webview;

import static com.altero.pugpigbolt.ReadingTesting.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.text.format.DateUtils;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.viewpager2.widget.ViewPager2;

import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.fragment.SavedTimelineFragment;
import com.altero.pugpigbolt.ui.fragment.TimelineGroupFragment;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The commands a page sends through its bridge, driven on the timeline tab's page as its script would. */
@RunWith(AppTestRunner.class)
public class BridgeTest {
    /**
     * An event entry with its feed id and feed URL; one test swaps the feed id for one that
     * matches no feed.
     */
    static final String EVENT = "{\"entry\": {\"id\": \"ev-1\", \"title\": \"Star party\", \"location\": \"The park\", \"url\": \"news-1.html\","
            + " \"startdate\": \"2024-02-01T20:00:00Z\", \"enddate\": \"2024-02-01T23:00:00Z\"}, \"feedid\": \"news\","
            + " \"originalBaseURL\": \"https://localhost:8443/news/feed.json\"}";

    /**
     * The always-true condition is used only to let pending work run first. getNextStartedActivity
     * removes what it returns, so each call sees the next intent, or null.
     */
    static Intent started(TabContainerActivity tabs) {
        await(() -> true);
        return shadowOf(tabs.getApplication()).getNextStartedActivity();
    }

    @Test
    public void shareAStoryOrAUrl() throws Exception {
        TabContainerActivity tabs = tabs(null);
        WebView page = timelinePage(tabs);
        call(page, "shareStory", stories(tabs).getString(0));
        // The share intent arrives wrapped in a chooser, and the story's relative url is resolved
        // against the site.
        Intent chooser = started(tabs);
        assertTrue(chooser.hasExtra("android.intent.extra.CHOOSER_RESULT_INTENT_SENDER"));
        assertEquals("https://localhost:8443/news/news-1.html", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        call(page, "share", "{\"url\": \"https://example.org/a\", \"title\": \"A\"}");
        Intent send = started(tabs).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://example.org/a", send.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("A", send.getStringExtra(Intent.EXTRA_SUBJECT));

        // None of these three calls starts anything, so a single null check covers all of them.
        call(page, "shareStory", stories(tabs).getString(2));
        call(page, "share", "{\"title\": \"no url\"}");
        call(page, "share", "not json");
        assertNull(started(tabs));
    }

    @Test
    public void addAnEventToTheCalendar() throws Exception {
        TabContainerActivity tabs = tabs(null);
        WebView page = timelinePage(tabs);
        call(page, "addToCalendar", EVENT);
        // The calendar edit intent is wrapped like the share intent, under EXTRA_INTENT.
        Intent edit = await(() -> shadowOf(tabs.getApplication()).getNextStartedActivity()).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("Star party", edit.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("The park", edit.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        // The default is 0, so a missing begin time fails the comparison.
        assertEquals(1706817600000L, edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));

        // A plain story and an event whose feed id matches no feed both start nothing.
        call(page, "addToCalendar", stories(tabs).getString(0));
        call(page, "addToCalendar", EVENT.replace("\"news\"", "\"no-such-feed\""));
        assertNull(started(tabs));
    }

    @Test
    public void toastsAndTooltipsFromAPage() throws Exception {
        TabContainerActivity tabs = tabs(null);
        WebView page = timelinePage(tabs);
        // A tooltip without a source rectangle, an unknown toast type and a toast with no type all
        // show nothing.
        call(page, "showToolTip", "{\"id\": \"timeline_follow\"}");
        call(page, "fireToast", "{\"type\": \"no_such_toast\"}");
        call(page, "fireToast", "{\"action\": \"gotoSaved\"}");
        await(() -> true);
        assertNull(shadowOf(tabs.getApplication()).getLatestPopupWindow());
        assertNull(tabs.findViewById(com.google.android.material.R.id.snackbar_text));

        // With a source rectangle, the tooltip is shown as a popup.
        call(page, "showToolTip", "{\"id\": \"timeline_follow\", \"source\": {\"x\": 10, \"y\": 10, \"w\": 50, \"h\": 20}}");
        PopupWindow tip = await(() -> shadowOf(tabs.getApplication()).getLatestPopupWindow());
        assertTrue(tip.isShowing());
        assertEquals("Follow topics", ((TextView) tip.getContentView().findViewById(R.id.tip_title)).getText().toString());

        call(page, "fireToast", "{\"type\": \"content_save\", \"action\": \"gotoSaved\"}");
        TextView toast = await(() -> (TextView) tabs.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals("Saved for later", toast.getText().toString());
        // The snackbar action carries out the toast's gotoSaved action and opens the saved
        // timeline.
        tabs.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertNotNull(find(tabs, SavedTimelineFragment.class));
    }

    @Test
    public void vibrateAndTouchForwarding() throws Exception {
        TabContainerActivity tabs = tabs(null);
        WebView page = timelinePage(tabs);
        call(page, "vibrate");
        // The haptic feedback is performed on the activity's content root.
        assertEquals(HapticFeedbackConstants.LONG_PRESS, shadowOf((View) tabs.findViewById(android.R.id.content)).lastHapticFeedbackPerformed());

        ViewPager2 feeds = find(tabs, TimelineGroupFragment.class).getView().findViewById(R.id.viewpager);
        // Touches inside these page rectangles are kept by the page instead of going to the feed
        // pager.
        call(page, "forwardTouchesWithin", "[{\"x\": 0, \"y\": 0, \"w\": 100, \"h\": 50}]");
        await(() -> true);
        // (200, 200) lies outside the 100 by 50 rectangle, so the pager keeps input; (10, 10) lies
        // inside it.
        assertFalse(drag(page, feeds, 200, 200));
        assertTrue(drag(page, feeds, 10, 10));
        call(page, "clearForwardTouchesWithin");
        await(() -> true);
        assertFalse(drag(page, feeds, 10, 10));
    }

    /** A finger down and moving at (x, y): true when the page keeps the touch from the pager. */
    static boolean drag(WebView page, ViewPager2 pager, int x, int y) {
        page.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        page.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        boolean stolen = !pager.isUserInputEnabled();
        page.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x + 1, y, 0));
        return stolen;
    }

    @Test
    public void keyValueStore() {
        TabContainerActivity tabs = tabs(null);
        WebView page = timelinePage(tabs);
        call(page, "storeSet", "{\"key\": \"/my/topics\", \"value\": \"space\"}");
        // Values come back JSON-encoded, so the string includes its quotes.
        assertEquals("\"space\"", call(page, "storeGet", "\"/my/topics\""));
        // Storing also notifies the page through pugpigUpdate with the key, whose slashes are
        // JSON-escaped.
        await(() -> "if(window.pugpigUpdate !== undefined) { pugpigUpdate('storeGet', {\"key\":\"\\/my\\/topics\"}) }"
                .equals(shadowOf(page).getLastEvaluatedJavascript()));
        // After storing a null value, reading gives an empty JSON string rather than null; an
        // empty key gives null.
        call(page, "storeSet", "{\"key\": \"/my/topics\", \"value\": null}");
        assertEquals("\"\"", call(page, "storeGet", "\"/my/topics\""));
        assertNull(call(page, "storeGet", "\"\""));
    }

    @Test
    public void localisationAndEnvironmentQueries() throws Exception {
        TabContainerActivity tabs = tabs(null);
        WebView page = timelinePage(tabs);
        assertEquals("{\"locale\":\"en\",\"direction\":\"ltr\"}", call(page, "localeInfo"));
        // Strings come back as JSON strings, slashes escaped.
        assertEquals("\"https:\\/\\/localhost:8443\\/bolt_timeline.html\"", call(page, "baseUrl"));
        assertEquals("https://localhost:8443/t/news", new JSONObject((String) call(page, "timelineInfo")).getString("sourceURL"));
        assertEquals("\"Something went wrong: x\"", call(page, "localizableString", "{\"stringId\": \"pugpig_autherror_unknown_detailed\", \"params\": [\"x\"]}"));
        // The first param chooses the plural form and both params fill it: 1 gives "story", 2
        // gives "stories".
        assertEquals("\"1 of 3 free story left\"", call(page, "localizableQuantityString", "{\"stringId\": \"metered_paywall_banner_status\", \"params\": [1, 3]}"));
        assertEquals("\"2 of 3 free stories left\"", call(page, "localizableQuantityString", "{\"stringId\": \"metered_paywall_banner_status\", \"params\": [2, 3]}"));
        // The datetime is rendered as a relative time span and fills the string's single
        // parameter.
        assertEquals("\"Something went wrong: " + DateUtils.getRelativeTimeSpanString(1706817600000L) + "\"", call(page, "localizableRelativeTimeString",
                "{\"stringId\": \"pugpig_autherror_unknown_detailed\", \"datetime\": \"2024-02-01T20:00:00Z\"}"));

        // Params that do not fit the string, and input that is not JSON, give an empty JSON string
        // instead of an error.
        assertEquals("\"\"", call(page, "localizableString", "{\"stringId\": \"audioplayer_header_subtitle_up_next\", \"params\": [\"only one\"]}"));
        assertEquals("\"\"", call(page, "localizableQuantityString", "{\"stringId\": \"metered_paywall_banner_status\", \"params\": [\"many\"]}"));
        assertEquals("\"\"", call(page, "localizableString", "not json"));
    }

    @Test
    public void authorisationStatus() throws Exception {
        TabContainerActivity tabs = tabs(null);
        WebView page = timelinePage(tabs);
        assertEquals("inactive", new JSONObject((String) call(page, "authorisationStatus")).getString("state"));
        // Each requested issue id is mapped to a boolean, false while signed out; input that is
        // not JSON gives an empty object.
        assertEquals("{\"edition-2024-02\":false}", call(page, "issueAuthorisationStatus", "[\"edition-2024-02\"]"));
        assertEquals("{}", call(page, "issueAuthorisationStatus", "not json"));
        assertEquals("{}", call(page, "userInfo"));
    }
}
