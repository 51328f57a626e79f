/*
 * Turns audio JSON payloads into media3 MediaItems and hands them to AudioServiceConnection, or
 * opens an actions sheet when a payload names no playback action. Each payload with a non-empty
 * "url" becomes one item through initMediaItems, which copies the other keys into a metadata
 * object and, when a Story is given, stores it as a string under AUDIO_STORY so getStory can
 * rebuild it from an AudioItem later. A JSON array is treated as a playlist and queued in a single
 * call. A separate helper mounts the mini player fragment in a container view.
 */
package com.altero.pugpigaudio.util;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.navigation.fragment.NavHostFragment;

import androidx.media3.common.MediaItem;

import com.altero.pugpigaudio.domain.AudioItem;
import com.altero.pugpigaudio.domain.MediaItemExtKt;
import com.altero.pugpigaudio.service.AudioServiceConnection;
import com.altero.pugpigaudio.ui.fragment.AudioActionsFragmentArgs;
import com.altero.pugpigaudio.ui.fragment.MiniAudioPlayerFragment;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.util.JSONUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioUtil {
    /**
     * Metadata key for the serialised Story; initMediaItems writes it and getStory reads it, so
     * both must go through this constant.
     */
    private static final String AUDIO_STORY = "com.altero.pugpigbolt.util.AudioUtil.AUDIO_STORY";

    public static void handleAudioPayload(FragmentActivity activity, JSONObject payload) {
        // With no current page, url_source is dropped and the edition name is stored as an empty
        // string.
        handleAudioPayload(activity, null, payload);
    }

    public static void handleAudioPayload(FragmentActivity activity, JSONArray playlist) {
        // Each object element gives zero or one item and other elements are skipped; for example
        // [{"url":"a"}, {}, "x"] yields one item, and an all-skipped list sends nothing.
        ArrayList<MediaItem> mediaItems = new ArrayList<>();
        for (int i = 0; i < playlist.length(); i++) {
            JSONObject payload = playlist.optJSONObject(i);
            if (payload != null) {
                mediaItems.addAll(initMediaItems(payload, null));
            }
        }
        if (!mediaItems.isEmpty()) {
            AudioServiceConnection.Companion.addMediaItems(activity, mediaItems);
        }
    }

    public static void handleAudioPayload(FragmentActivity activity, Story currentPage, JSONObject payload) {

        // optString gives "" for a missing key, so a payload with no action opens the sheet.
        final String action = payload.optString("action");
        if (TextUtils.isEmpty(action) || action.equals("openActions")) {
            showAudioActionBottomSheet(activity, payload, currentPage);
            return;
        }

        // Holds at most one item, since initMediaItems returns an empty or single-element list.
        ArrayList<MediaItem> mediaItems = initMediaItems(payload, currentPage);
        for (MediaItem item : mediaItems) {
            // The three known actions differ only in the two flags passed to addMediaItem; any
            // other action matches no case and queues nothing.
            switch(action) {
                case "playNext":
                    AudioServiceConnection.Companion.addMediaItem(activity, item, true, false);
                    break;
                case "addToQueue":
                    AudioServiceConnection.Companion.addMediaItem(activity, item, false, false);
                    break;
                case "playNow":
                    AudioServiceConnection.Companion.addMediaItem(activity, item, true, true);
                    break;
            }
        }
    }

    private static ArrayList<MediaItem> initMediaItems(JSONObject payload, Story currentPage) {
        String url = payload.optString("url");
        if (TextUtils.isEmpty(url)) {
            // No url means no item, so callers simply loop over an empty list.
            return new ArrayList<>();
        }

        JSONObject metadata = new JSONObject();
        Iterator<String> keys = payload.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            switch (key) {
                // These control keys are consumed here and kept out of the item's metadata.
                case "action":
                case "url":
                case "index":
                case "story":
                    break;
                case "image":
                    JSONObject image = payload.optJSONObject(key);
                    String imageUrl = null;
                    if (image != null) {
                        // optString never returns null, so an image object without a url stores
                        // image_uri as an empty string; only a missing or non-object image skips
                        // it.
                        imageUrl = image.optString("url");
                    }
                    if (imageUrl != null) {
                        JSONUtils.put(metadata, "image_uri", imageUrl);
                    }
                    break;
                case "url_source":
                    // url_source is kept only when it can be resolved against the current page,
                    // otherwise it is dropped.
                    if (currentPage != null) {
                        String relativeUrl = payload.optString(key);
                        if (!TextUtils.isEmpty(relativeUrl)) {
                            String resolvedUrl = currentPage.resolveRelativeUrl(relativeUrl);
                            JSONUtils.put(metadata, "url_source", resolvedUrl);
                        }
                    }
                    break;
                default:
                    // Every other value is stored in string form, so numbers or nested objects
                    // reach the metadata as strings.
                    JSONUtils.put(metadata, key, payload.optString(key));
                    break;
            }
        }

        // The edition name is always set, empty when there is no page.
        JSONUtils.put(metadata, "pugpigEditionName#5", currentPage != null ? currentPage.getFeedId() : "");
        if (currentPage != null) {
            JSONUtils.put(metadata, AUDIO_STORY, currentPage.toString());
        }
        // Passed in the queue form {id, source_uri, metadata} that initMediaItem reads AUDIO_STORY from.
        JSONObject item = new JSONObject();
        // A fresh random id per call means the same url queued twice gives two distinct queue
        // entries.
        JSONUtils.put(item, "id", UUID.randomUUID().toString());
        JSONUtils.put(item, "source_uri", url);
        JSONUtils.put(item, "metadata", metadata);
        return new ArrayList<>(Collections.singleton(MediaItemExtKt.initMediaItem(item, null)));
    }

    public static Story getStory(AudioItem item) {
        // Items built without a current page have no AUDIO_STORY entry, so this returns null for
        // them.
        String storyJson = item.metadata.optString(AUDIO_STORY);
        Story ret = TextUtils.isEmpty(storyJson) ? null : new Story(storyJson);
        return ret;
    }

    public static void populateViewWithMiniPlayer(View playerContainer, FragmentManager mFragmentManager) {
        // Create the mini player fragment and put it into playerContainer
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        MiniAudioPlayerFragment miniAudioPlayerFragment = new MiniAudioPlayerFragment();
        // replace removes whatever fragment the container already holds, so repeated calls leave
        // one mini player rather than stacking them.
        transaction.replace(playerContainer.getId(), miniAudioPlayerFragment);
        // Allows the commit after the activity has saved its state, at the cost that the change
        // may be lost if that state is restored.
        transaction.commitAllowingStateLoss();
    }

    private static void showAudioActionBottomSheet(FragmentActivity activity, JSONObject audioData, Story currentPage) {
        // The sheet is a dialog destination of the current tab's stack, which its buttons pop.
        for (MediaItem item : initMediaItems(audioData, currentPage)) {
            // The item is turned back into a payload string so it can travel as a navigation
            // argument; a payload without a url produces no item and so no sheet.
            Bundle args = new AudioActionsFragmentArgs.Builder(MediaItemExtKt.toPayload(item).toString()).build().toBundle();
            // Navigation is posted to the main thread and resolves the controller from the
            // activity's primary navigation fragment.
            App.runOnMainThread(() -> NavHostFragment.findNavController(activity.getSupportFragmentManager().getPrimaryNavigationFragment())
                    .navigate(R.id.audio_actions_fragment, args));
        }
    }
}
