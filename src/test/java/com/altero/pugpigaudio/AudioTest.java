/*
 * Drives the audio feature end to end under Robolectric. Each test starts the tab activity as a
 * returning user and reaches the timeline page's JavaScript bridge by reflection. It then triggers
 * audio through bridge methods or through the views that follow them. A MediaBrowser from
 * AudioServiceConnection observes the shared player, while await pumps the main looper and sleeps
 * in real time so the player's threads and the local content server can make progress. Calls must
 * follow an order (start, then listen or a bridge call, then connect), because the action sheet
 * and the queue exist only after playAudio has run.
 */
package com.altero.pugpigaudio;

import static org.junit.Assert.*;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.media3.common.Player;
import androidx.media3.session.MediaBrowser;
import androidx.recyclerview.widget.RecyclerView;

import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.service.AudioServiceConnection;
import com.altero.pugpigaudio.ui.fragment.AudioActionsFragment;
import com.altero.pugpigaudio.ui.fragment.AudioPlayerFragment;
import com.altero.pugpigaudio.ui.views.AudioPlayPauseButton;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.AudioPlayerActivity;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.net.URI;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The audio item of the stand-in's feed (news-2, media/clip.wav), reached as the app reaches it: the page
 *  bridge's playAudio, the action sheet, the mini player, the player screen, the session's notification. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AudioTest {
    /**
     * Title of the news-2 story's audio entry. The tests compare it with the media metadata, the
     * mini player, the queue rows and the notification.
     */
    private static final String CLIP_TITLE = "Tuning fork";

    @Test
    public void listenFromTheTimelinePlaysTheClip() throws Exception {
        TabContainerActivity tabs = start();
        listen(tabs, R.id.play_now);
        // The controller is connected only after Play now, so the queue it sees is the one the
        // sheet built.
        MediaBrowser player = connect(tabs);
        // playing means prepared and ready
        await(startsPlaying(player, 0));
        assertEquals(CLIP_TITLE, player.getMediaItemAt(0).mediaMetadata.title.toString());
        // Only the path is compared, because the scheme and host come from resolving the story's
        // baseURL in audio().
        assertTrue(player.getMediaItemAt(0).localConfiguration.uri.getPath().endsWith("/media/clip.wav"));
        // the sheet is gone and the timeline is still there
        assertEquals(R.id.timeline_group_fragment, navHost(tabs).getNavController().getCurrentDestination().getId());
    }

    @Test
    public void queueAudioFromTheTimelineQueuesThePlaylistAndPlaysIt() throws Exception {
        TabContainerActivity tabs = start();
        Object bridge = bridge(tabs);
        JSONObject audio = audio(news2(bridge));
        // Passes a JSON array string holding the same audio twice. The await below expects the
        // player to hold 3 items, one more than the entries, just as playThenPause expects 2 after
        // a single Listen.
        call(bridge, "queueAudio", new JSONArray().put(audio).put(audio).toString());
        MediaBrowser player = connect(tabs);
        await(() -> player.getMediaItemCount() == 3);
        await(startsPlaying(player, 0));
    }

    @Test
    public void miniPlayerShowsAndPausesTheClip() throws Exception {
        TabContainerActivity tabs = start();
        View mini = tabs.findViewById(R.id.mini_audio_player);
        listen(tabs, R.id.play_now);
        AudioPlayPauseButton playPause = mini.findViewById(R.id.play_pause);
        // Waits on the button's own playing state rather than on the controller, so the mini
        // player is known to be bound to the session before its title is read.
        await(playPause::isPlaying);
        TextView title = mini.findViewById(R.id.title);
        assertTrue(title.isShown());
        assertEquals(CLIP_TITLE, title.getText().toString());
        // The click goes through the mini player's own controller; the test's controller only
        // observes. For that reason both playWhenReady and the button must drop to not playing.
        playPause.performClick();
        MediaBrowser player = connect(tabs);
        await(() -> !player.getPlayWhenReady() && !playPause.isPlaying());
    }

    @Test
    public void dismissedMiniPlayerComesBackWithNewAudio() throws Exception {
        TabContainerActivity tabs = start();
        View mini = tabs.findViewById(R.id.mini_audio_player);
        listen(tabs, R.id.play_now);
        View root = mini.findViewById(R.id.root);
        await(() -> ((AudioPlayPauseButton) mini.findViewById(R.id.play_pause)).isPlaying());
        // Dismiss must do more than pause: the await needs the root hidden and the player back in
        // STATE_IDLE.
        mini.findViewById(R.id.dismiss).performClick();
        MediaBrowser player = connect(tabs);
        await(() -> !root.isShown() && player.getPlaybackState() == Player.STATE_IDLE);
        // Add to queue, not Play now, is enough to make the mini player visible again.
        listen(tabs, R.id.add_to_queue);
        await(root::isShown);
    }

    @Test
    public void playNextGoesAfterTheCurrentItemAndAddToQueueAtTheEnd() throws Exception {
        TabContainerActivity tabs = start();
        MediaBrowser player = playThenPause(tabs);
        // Item 0 is the clip left paused by playThenPause, so the current index does not move
        // during the checks.
        String current = player.getMediaItemAt(0).mediaId;
        listen(tabs, R.id.add_to_queue);
        await(() -> player.getMediaItemCount() == 3);
        String queued = player.getMediaItemAt(1).mediaId;
        // Play next inserts right after the current index 0, so the item read at index 1 moves to
        // index 2. The current item and the current index both stay at 0.
        listen(tabs, R.id.play_next);
        await(() -> player.getMediaItemCount() == 4);
        assertEquals(current, player.getMediaItemAt(0).mediaId);
        assertEquals(queued, player.getMediaItemAt(2).mediaId);
        assertEquals(0, player.getCurrentMediaItemIndex());
    }

    @Test
    public void playerScreenListsTheQueueAndControlsThePlayer() throws Exception {
        TabContainerActivity tabs = start();
        MediaBrowser player = playThenPause(tabs);
        listen(tabs, R.id.add_to_queue);
        await(() -> player.getMediaItemCount() == 3);
        View screen = openPlayer(tabs);
        RecyclerView list = screen.findViewById(R.id.media_item_list);
        // "Up next" header, then the queued item
        await(() -> list.getChildCount() == 2);
        assertEquals(CLIP_TITLE, ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // next_track moves the player to index 1; the await below checks both the index and the
        // rebuilt rows.
        screen.findViewById(R.id.next_track).performClick();
        // the played item, then the header
        await(() -> player.getCurrentMediaItemIndex() == 1 && list.getChildCount() == 2
                && list.getChildViewHolder(list.getChildAt(0)).getItemViewType() == 0);
        View playPause = screen.findViewById(R.id.play_pause);
        await(playPause::isShown);
        // The button is clicked only once it is shown. The await checks playWhenReady rather than
        // isPlaying, because the 1 s clip may already have ended.
        playPause.performClick();
        await(player::getPlayWhenReady);
    }

    @Test
    public void notificationFollowsThePlayerAndOpensIt() throws Exception {
        TabContainerActivity tabs = start();
        playThenPause(tabs);
        // Waits for an action titled Play, meaning the notification reflects the paused state that
        // playThenPause left.
        Notification notification = notification(tabs, "Play");
        assertEquals(CLIP_TITLE, notification.extras.getString(Notification.EXTRA_TITLE));
        // Physics is the subtitle the audio carries, shown as the notification text.
        assertEquals("Physics", notification.extras.getString(Notification.EXTRA_TEXT));
        ((View) tabs.findViewById(R.id.mini_audio_player).findViewById(R.id.play_pause)).performClick();
        // Once the mini player resumes, the action title switches to Pause. The earlier
        // Notification object is still the one used for its content intent.
        notification(tabs, "Pause");
        // The content intent is a PendingIntent; Robolectric's shadow exposes the Intent it wraps,
        // so the test can start that activity itself.
        Intent open = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AudioPlayerActivity.class.getName(), open.getComponent().getClassName());
        // Building the player activity from that intent checks that it opens on the current clip.
        AudioPlayerActivity activity = Robolectric.buildActivity(AudioPlayerActivity.class, open).setup().get();
        TextView title = activity.findViewById(R.id.playing_now).findViewById(R.id.title);
        await(() -> CLIP_TITLE.equals(title.getText().toString()));
    }

    @Test
    public void downloadedClipPlaysFromTheCache() throws Exception {
        TabContainerActivity tabs = start();
        MediaBrowser player = playThenPause(tabs);
        View screen = openPlayer(tabs);
        // Must come before the download click; otherwise the download manager keeps the job
        // waiting for a validated network.
        networkValidated(tabs);
        screen.findViewById(R.id.download).performClick();
        await(() -> screen.findViewById(R.id.downloaded_indicator).getVisibility() == View.VISIBLE);
        // the stand-in now answers 404 for everything: the clip can only come from the download
        String content = System.getProperty("stubs.content");
        // Points the content folder at a new, empty temporary directory, so any fetch of the clip
        // from the server fails.
        System.setProperty("stubs.content", Files.createTempDirectory("empty").toString());
        try {
            screen.findViewById(R.id.next_track).performClick();
            await(() -> player.getCurrentMediaItemIndex() == 1);
            RecyclerView list = screen.findViewById(R.id.media_item_list);
            await(() -> list.getChildCount() == 2);
            // The supplier is made before the click so that its listener catches the play even if
            // the clip finishes before the await looks.
            BooleanSupplier playsAgain = startsPlaying(player, 0);
            // Row 0 is the played clip; clicking it plays index 0 again.
            list.getChildAt(0).performClick();
            await(playsAgain);
            // With the server answering nothing, playing without an error shows the clip came from
            // the download.
            assertNull(player.getPlayerError());
        } finally {
            // Restores the property exactly, clearing it if it was unset, so later tests see the
            // same content folder.
            if (content == null) System.clearProperty("stubs.content"); else System.setProperty("stubs.content", content);
        }
    }

    @Test
    public void shareFromTheArticleGivesTheItemsLink() throws Exception {
        TabContainerActivity tabs = start();
        // Keeps the timeline's bridge to tell when the article page's bridge has replaced it.
        Object timeline = bridge(tabs);
        JSONObject story = news2(timeline);
        call(timeline, "viewArticle", story.toString());
        // The article counts as open once a shown WebView carries a bridge other than the
        // timeline's and has a URL loaded.
        await(() -> page(tabs) != null && bridge(tabs) != timeline && page(tabs).getUrl() != null);
        // news-2.html's Listen button
        String location = page(tabs).getUrl();
        // The url is resolved against the article page's location. For a location ending in
        // /news/news-2.html, ../media/clip.wav resolves to /media/clip.wav on the same host.
        JSONObject audio = new JSONObject().put("url", URI.create(location).resolve("../media/clip.wav").toString())
                .put("title", CLIP_TITLE).put("subtitle", "Physics").put("length", "1").put("url_source", "news-2.html");
        call(bridge(tabs), "playAudio", audio.toString());
        idle();
        sheet(tabs).requireView().findViewById(R.id.share).performClick();
        // Share starts a chooser that wraps the actual share intent in EXTRA_INTENT.
        Intent chooser = Shadows.shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text is the absolute link of url_source news-2.html on host localhost:8443,
        // not the page's local URL.
        assertEquals("https://localhost:8443/news/news-2.html", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // --- the app as a returning user starts it, and the page's "Listen" ---

    private static TabContainerActivity start() {
        UserDefaults defaults = new UserDefaults();
        // Marks onboarding and the tracking screen as already shown, so the activity opens
        // straight onto the tabs.
        defaults.setBool(true, "BoltShownOnboarding");
        defaults.setBool(true, "HAS_SHOWN_TRACKING_SCREEN");
        // Writes the flags before the activity reads them.
        defaults.synchronize();
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class).setup().get();
        // Drains the posts queued by setup so the first tab's fragments exist before any lookup.
        idle();
        return tabs;
    }

    /** The timeline page's Listen button on news-2, then a button of the action sheet. */
    private static void listen(TabContainerActivity tabs, int sheetButton) throws Exception {
        Object bridge = bridge(tabs);
        call(bridge, "playAudio", audio(news2(bridge)).toString());
        // Running the looper lets the action sheet navigate in before sheet() looks for it.
        idle();
        sheet(tabs).requireView().findViewById(sheetButton).performClick();
        // Runs the work posted by the click.
        idle();
    }

    /** Listen, Play now, then pause in the mini player: the 1 s clip stays current while the test goes on. */
    private static MediaBrowser playThenPause(TabContainerActivity tabs) throws Exception {
        listen(tabs, R.id.play_now);
        AudioPlayPauseButton playPause = tabs.findViewById(R.id.mini_audio_player).findViewById(R.id.play_pause);
        await(playPause::isPlaying);
        playPause.performClick();
        MediaBrowser player = connect(tabs);
        // Waits for playWhenReady to drop and for the player to hold two items, the count one
        // Listen leaves.
        await(() -> !player.getPlayWhenReady() && player.getMediaItemCount() == 2);
        return player;
    }

    /** The story with audio, as the timeline page gets it once the feed is there. */
    private static JSONObject news2(Object timeline) throws Exception {
        // One-slot array so the lambda can hand the parsed list out.
        JSONArray[] stories = new JSONArray[1];
        await(() -> {
            try {
                // stories returns a JSON string holding a stories array. Any failure here is
                // rethrown as AssertionError, which await does not catch, so the test fails at
                // once instead of retrying.
                stories[0] = new JSONObject((String) call(timeline, "stories")).getJSONArray("stories");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            // news-2 is read at index 1, so the feed must hold at least two stories.
            return stories[0].length() > 1;
        });
        return stories[0].getJSONObject(1);
    }

    /** The story's audio as the timeline page passes it: its url made absolute. */
    private static JSONObject audio(JSONObject story) throws Exception {
        JSONObject audio = story.getJSONObject("entry").getJSONObject("audio");
        // The entry's url is relative to the story's baseURL. put overwrites it in the same audio
        // object that the story holds.
        return audio.put("url", URI.create(story.getString("baseURL")).resolve(audio.getString("url")).toString());
    }

    private static Fragment sheet(TabContainerActivity tabs) {
        // The sheet is a child of the nav host. get() throws if no AudioActionsFragment is there,
        // so call this only after playAudio and an idle.
        return navHost(tabs).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof AudioActionsFragment).findFirst().get();
    }

    private static View openPlayer(TabContainerActivity tabs) throws Exception {
        // No arguments, so call looks up openAudioPlayer with an empty parameter list.
        call(bridge(tabs), "openAudioPlayer");
        idle();
        // The nav host's primary navigation fragment is the destination now shown.
        Fragment screen = navHost(tabs).getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(screen instanceof AudioPlayerFragment);
        return screen.requireView();
    }

    private static androidx.navigation.fragment.NavHostFragment navHost(TabContainerActivity tabs) {
        // The cast fails if the activity's primary navigation fragment is not a NavHostFragment.
        return (androidx.navigation.fragment.NavHostFragment) tabs.getSupportFragmentManager().getPrimaryNavigationFragment();
    }

    private static WebView page(TabContainerActivity tabs) {
        return findBridgeWebView(tabs.getWindow().getDecorView());
    }

    private static Object bridge(TabContainerActivity tabs) {
        // Relies on page() having found a WebView; the share test checks page(tabs) before asking
        // for the bridge.
        return Shadows.shadowOf(page(tabs)).getJavascriptInterface("pugpigBridgeService");
    }

    private static WebView findBridgeWebView(View v) {
        // Depth-first search in which a WebView counts only if it is shown and carries the bridge
        // interface, so hidden pages are skipped.
        if (v instanceof WebView && v.isShown() && Shadows.shadowOf((WebView) v).getJavascriptInterface("pugpigBridgeService") != null) return (WebView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            WebView w = findBridgeWebView(((ViewGroup) v).getChildAt(i));
            if (w != null) return w;
        }
        return null;
    }

    private static Object call(Object bridge, String method, String... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        // Every bridge method here takes only Strings, so the signature is args.length String
        // parameters.
        java.util.Arrays.fill(types, String.class);
        java.lang.reflect.Method m = bridge.getClass().getMethod(method, types);
        // getMethod finds only public methods; setAccessible still allows invoking one declared in
        // a class that is not public.
        m.setAccessible(true);
        // The cast passes the array as the argument list rather than as a single argument.
        return m.invoke(bridge, (Object[]) args);
    }

    /** Whether the player is or was playing the item at the index (the 1 s clip may be over when we look). */
    private static BooleanSupplier startsPlaying(MediaBrowser player, int index) {
        // A flag array, so the listener can set it from inside the anonymous class.
        boolean[] started = {false};
        player.addListener(new Player.Listener() {
            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                // The OR keeps the flag once set, and the index is checked at the moment playing
                // starts.
                started[0] |= isPlaying && player.getCurrentMediaItemIndex() == index;
            }
        });
        // Also covers a player already playing that index when polled, a start the late-added
        // listener never saw.
        return () -> started[0] || player.isPlaying() && player.getCurrentMediaItemIndex() == index;
    }

    /** A controller of the audio service, connected as the app's screens connect. */
    private static MediaBrowser connect(Context context) {
        MediaBrowser[] browser = new MediaBrowser[1];
        // The delegate's callback fills the slot. onStart begins the connection, and the
        // connection object itself is not kept.
        new AudioServiceConnection(context, new AudioServiceConnection.Companion.SimpleDelegate() {
            @Override
            public void onAudioServiceConnected(AudioServiceConnection connection, MediaBrowser mediaBrowser) {
                browser[0] = mediaBrowser;
            }
        }, new android.os.Bundle()).onStart();
        await(() -> browser[0] != null);
        return browser[0];
    }

    /** As on a device with internet access: the download manager waits for a validated network. */
    private static void networkValidated(Context context) {
        ConnectivityManager manager = context.getSystemService(ConnectivityManager.class);
        Network network = manager.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        Shadows.shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Sets INTERNET and VALIDATED on the active network, then tells each registered callback
        // directly, so listeners waiting on a change see it.
        Shadows.shadowOf(manager).setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : Shadows.shadowOf(manager).getNetworkCallbacks()) {
            callback.onCapabilitiesChanged(network, capabilities);
        }
    }

    /** The session's media notification, once its play/pause action has the given title. */
    private static Notification notification(Context context, String playPauseTitle) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification[] found = new Notification[1];
        // found holds the last notification examined. anyMatch stops at the first match, so found
        // is the matching notification when the await succeeds.
        await(() -> Shadows.shadowOf(manager).getAllNotifications().stream().anyMatch(n -> {
            found[0] = n;
            return n.actions != null && java.util.Arrays.stream(n.actions).anyMatch(a -> playPauseTitle.contentEquals(a.title));
        }));
        return found[0];
    }

    /** Runs the main looper, the clock moving 10 ms a step, while the player's threads and the stand-in work,
     *  until the condition holds. Under Robolectric the clip's position runs in real time: 1 s of playing. */
    private static void await(BooleanSupplier condition) {
        // At most 1500 rounds of 10 ms of looper time plus a 10 ms sleep, about 15 s of wall time,
        // before the final assert fails.
        for (int i = 0; i < 1500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(10, java.util.concurrent.TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Evaluates the condition once more, so a timeout fails with the condition still false.
        assertTrue(condition.getAsBoolean());
    }

    private static void idle() {
        // Runs the tasks already due on the main looper.
        ShadowLooper.idleMainLooper();
    }
}
