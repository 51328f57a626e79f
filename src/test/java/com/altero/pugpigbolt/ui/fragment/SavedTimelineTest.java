/*
 * Calls the timeline page's JavaScript bridge by reflection, as the page's script would, to check
 * saved and read stories. page gets the bridge object registered on a timeline's WebView. call
 * invokes a bridge method taking only String arguments, list parses a JSON array out of the
 * answer, and news waits for the feed timeline to have stories. One test saves and unsaves a story
 * across the feed and saved timelines. The other checks that a read mark survives a relaunch.
 */
package com.altero.pugpigbolt.ui.fragment;

import static com.altero.pugpigbolt.DataTests.relaunch;
import static com.altero.pugpigbolt.ReadingTesting.await;
import static com.altero.pugpigbolt.ReadingTesting.find;
import static com.altero.pugpigbolt.ui.fragment.SettingsTesting.tabs;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppTestRunner.class)
public class SavedTimelineTest {
    /** The page bridge of the timeline the fragment shows. */
    private static Object page(TimelineFragment timeline) {
        WebView web = timeline.getView().findViewById(R.id.webview);
        // The bridge is registered under this name once the view is set up, so this polls until
        // the shadow WebView holds it.
        return await(() -> shadowOf(web).getJavascriptInterface("pugpigBridgeService"));
    }

    /** Calls the page bridge as the page's script would. */
    private static Object call(Object page, String method, String... args) {
        try {
            // Every bridge method takes only Strings, so the parameter types are one String per
            // argument; call(page, "setSaved", json) looks up setSaved(String).
            Class<?>[] types = new Class<?>[args.length];
            java.util.Arrays.fill(types, String.class);
            // The String[] is cast to Object[] so each string becomes its own argument instead of
            // one array argument.
            return page.getClass().getMethod(method, types).invoke(page, (Object[]) args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONArray list(Object page, String method, String key) {
        try {
            // Bridge answers are JSON text, and the array under key is taken from them.
            return new JSONObject((String) call(page, method)).getJSONArray(key);
        } catch (org.json.JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static TimelineFragment news(TabContainerActivity tabs) {
        return await(() -> {
            FeedTimelineFragment timeline = find(tabs.getSupportFragmentManager(), FeedTimelineFragment.class);
            // A timeline whose page has no stories yet yields null, so await keeps polling.
            return timeline != null && list(page(timeline), "stories", "stories").length() > 0 ? timeline : null;
        });
    }

    /** A story saved from the timeline page shows in the saved timeline, and unsaving it there takes it out. */
    @Test
    public void savedStoriesShowInTheSavedTimeline() throws Exception {
        TabContainerActivity tabs = tabs();
        Object timeline = page(news(tabs));
        // Index 1 is the second story, which the saved list below confirms is news-2.
        JSONObject story = list(timeline, "stories", "stories").getJSONObject(1);
        call(timeline, "setSaved", new JSONObject().put("story", story).put("saved", true).toString());
        assertEquals("[\"news-2\"]", list(timeline, "savedStories", "savedStories").toString());

        tabs.navigate(NavGraphDirections.actionGlobalSavedTimeline());
        SavedTimelineFragment saved = await(() -> find(tabs.getSupportFragmentManager(), SavedTimelineFragment.class));
        Object savedPage = page(saved);
        JSONArray shown = list(savedPage, "stories", "stories");
        assertEquals(1, shown.length());
        // The saved timeline wraps each story under "entry".
        assertEquals("news-2", shown.getJSONObject(0).getJSONObject("entry").getString("id"));

        // Unsaving passes the story object as the saved page shows it, wrapper included.
        call(savedPage, "setSaved", new JSONObject().put("story", shown.getJSONObject(0)).put("saved", false).toString());
        // Removal shows at once on the saved page's next answer.
        assertEquals(0, list(savedPage, "stories", "stories").length());
    }

    /** A story read for three seconds is marked read in the timeline, and the mark outlives the process. */
    @Test
    public void readMarksPersist() throws Exception {
        TabContainerActivity tabs = tabs();
        Object timeline = page(news(tabs));
        // Opens the first story, news-1, as the page's tap would.
        call(timeline, "viewArticle", list(timeline, "stories", "stories").getJSONObject(0).toString());
        await(() -> find(tabs.getSupportFragmentManager(), ContentFragment.class));
        // The read mark arrives only after reading time has passed, so this polls until the list
        // is non-empty.
        assertEquals("[\"news-1\"]", await(() -> {
            JSONArray read = list(timeline, "readStories", "readStories");
            return read.length() > 0 ? read.toString() : null;
        }));

        // Restarts the app; the mark must come back from storage.
        relaunch();
        TabContainerActivity again = tabs();
        assertEquals("[\"news-1\"]", list(page(news(again)), "readStories", "readStories").toString());
    }
}
