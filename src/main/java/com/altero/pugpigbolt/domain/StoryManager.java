/*
 * Keeps two JSON arrays in shared preferences: saved stories as whole story objects, and read
 * stories as ids only. Every call re-reads and parses the stored string, so nothing is cached in
 * memory. The synchronized mutators read, change and write back a whole array, then broadcast an
 * update. Saving puts the new entry first; removing finds the entry by its position among ids
 * built from the saved objects.
 */
package com.altero.pugpigbolt.domain;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Saved stories and read marks, kept in the app's shared preferences. Stories are matched by id.
 */
public class StoryManager {
    private static final String SAVED_FEED_ID = "saved";
    private static final String SAVED_STORIES_KEY = "com.altero.pugpigbolt.domain.StoryManager.SAVED_STORIES";
    private static final String READ_STORIES_KEY = "com.altero.pugpigbolt.domain.StoryManager.READ_STORIES";

    /**
     * The id of the "Saved" timeline, which is built from the saved stories, not from a feed.
     */
    public static String getSavedFeedId() {
        return SAVED_FEED_ID;
    }

    /**
     * Saved stories, most recently saved first, each annotated with its feed id and base URL.
     */
    private static JSONArray savedStories() {
        // The "[]" default is used until anything has been stored.
        return JSONUtils.parseArray(App.getSharedPreferences().getString(SAVED_STORIES_KEY, "[]"));
    }

    private static JSONArray readStories() {
        return JSONUtils.parseArray(App.getSharedPreferences().getString(READ_STORIES_KEY, "[]"));
    }

    /**
     * A null id never matches and gives -1 without scanning.
     */
    private static int indexOf(JSONArray ids, String id) {
        for (int i = 0; id != null && i < ids.length(); i++) {
            if (id.equals(ids.optString(i))) return i;
        }
        return -1;
    }

    /**
     * Ids come out in the same order as saved, so an index found among them is also the story's
     * index in saved; removeFromSaved relies on this.
     */
    private static JSONArray savedIds(JSONArray saved) {
        JSONArray ids = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            ids.put(new Story(saved.optJSONObject(i)).getId());
        }
        return ids;
    }

    /**
     * apply writes asynchronously, but reads through the same SharedPreferences already see the
     * new string, so listeners reacting to the broadcast read the updated list.
     */
    private static void storeSaved(JSONArray saved) {
        App.getSharedPreferences().edit().putString(SAVED_STORIES_KEY, saved.toString()).apply();
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.SavedTimelineUpdated, null);
    }

    /**
     * The saved stories with their base URL pointed at the current local server.
     */
    public static JSONArray getMarkedUpSavedStories() {
        JSONArray saved = savedStories();
        JSONArray markedUp = new JSONArray();
        for (int i = 0; i < saved.length(); i++) {
            JSONObject story = saved.optJSONObject(i);
            // Each entry is annotated from the feedid and originalBaseURL it was saved with, so
            // the result follows the current server; the preferences are not written.
            markedUp.put(Story.annotate(story, story.optString("feedid"), story.optString("originalBaseURL")));
        }
        return markedUp;
    }

    /**
     * JSON array of the saved story ids.
     */
    public static String getSavedStoriesForTimelineBridge() {
        return savedIds(savedStories()).toString();
    }

    /**
     * JSON array of the read story ids.
     */
    public static String getReadArrayString() {
        return readStories().toString();
    }

    /**
     * Parses every saved story to build the id list, so the cost grows with the number of saved
     * stories.
     */
    public static boolean isSaved(Story story) {
        return indexOf(savedIds(savedStories()), story.getId()) >= 0;
    }

    public static void addToSaved(Story story, Integer index) {
        addToSaved(story, index, null);
    }

    /**
     * The completion gets the copy of the story entry that is about to be saved, and may change it,
     * or null when the story was already saved.
     */
    public static synchronized void addToSaved(Story story, Integer index, IRunnableWith<JSONObject> completion) {
        // The class lock makes this read-modify-write atomic against the other synchronized
        // mutators in this process.
        JSONArray saved = savedStories();
        if (indexOf(savedIds(saved), story.getId()) >= 0) {
            // A duplicate is reported by passing null, and nothing is stored, broadcast or
            // tracked.
            if (completion != null) completion.run(null);
            return;
        }
        JSONObject entry = JSONUtils.clone(story.jsonStory);
        // The completion may edit entry before it is annotated and stored.
        if (completion != null) completion.run(entry);

        // The new entry goes first and the old ones follow in order: saving C onto [B, A] stores
        // [C, B, A].
        JSONArray updated = new JSONArray();
        updated.put(Story.annotate(entry, story.getFeedId(), story.jsonAugmentedStory.optString("originalBaseURL")));
        for (int i = 0; i < saved.length(); i++) {
            updated.put(saved.opt(i));
        }
        storeSaved(updated);
        App.getAnalytics().trackSave(story, index);
    }

    public static synchronized void removeFromSaved(Story story, Integer index) {
        JSONArray saved = savedStories();
        // Removing a story that is not saved does nothing: no write, broadcast or tracking.
        int position = indexOf(savedIds(saved), story.getId());
        if (position < 0) return;
        saved.remove(position);
        storeSaved(saved);
        App.getAnalytics().trackUnsave(story, index);
    }

    public static boolean hasReadStory(Story story) {
        return indexOf(readStories(), story.getId()) >= 0;
    }

    public static synchronized void setStoryRead(Story story) {
        JSONArray read = readStories();
        // A null id is never recorded, and an id already present is not added twice, so no
        // broadcast fires in either case.
        if (story.getId() == null || indexOf(read, story.getId()) >= 0) return;
        // Read ids are appended oldest first and are never removed by this class.
        read.put(story.getId());
        App.getSharedPreferences().edit().putString(READ_STORIES_KEY, read.toString()).apply();
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.StoryMarkedRead, null);
    }
}
