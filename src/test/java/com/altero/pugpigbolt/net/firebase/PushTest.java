/*
 * Tests the push notification path. AppFirebaseMessagingService turns a data message into a
 * notification. Tapping it opens LauncherActivity, which starts TabContainerActivity on the story
 * named by deepLink. Other tests cover the FCM token reaching the page bridge, the pushpermissions
 * command link, and the bridge's report of whether notifications are enabled. The @Before step
 * sets flags in the shared preferences first, so each tab activity goes straight to its linked
 * destination.
 */
package com.altero.pugpigbolt.net.firebase;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.AppTestRunner;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.ui.fragment.ContentGroupFragmentArgs;
import com.altero.pugpigbolt.ui.tabs.MultiStackNavController;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.webview.PugpigBridgeService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

@RunWith(AppTestRunner.class)
public class PushTest {
    private static final String STORY = "https://localhost:8443/news/news-1.html";

    /**
     * commit writes synchronously, so the flags are stored before any activity in the test reads
     * them.
     */
    @Before
    public void returningUser() {
        // onboarding and consent were seen on an earlier run, so the tabs show what they are sent to
        App.getSharedPreferences().edit().putBoolean("BoltShownOnboarding", true)
                .putBoolean("HAS_SHOWN_TRACKING_SCREEN", true).putBoolean("BoltOnboardingCompleted", true).commit();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Idling the main looper after setup lets the posted navigation run, so the returned activity
     * already shows its destination.
     */
    private static TabContainerActivity openTabs(Intent intent) {
        TabContainerActivity tabs = Robolectric.buildActivity(TabContainerActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return tabs;
    }

    @Test
    public void pushShowsANotificationWhoseTapOpensTheStory() {
        // The message carries the title, body, story link and campaign as data keys, the form the
        // service reads.
        RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                .addData("title", "Comet tonight").addData("body", "A bright comet crosses the sky.")
                .addData("deepLink", STORY).addData("PPCampaign", "spring").build();
        // The service is only created, not started; onMessageReceived is called on it directly.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(message);

        // The notification is read back under id 101; the second push below reuses that id, which
        // is how the replacement is seen.
        Notification notification = shadowOf(notifications()).getNotification(101);
        assertEquals("Comet tonight", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(App.getContext().getString(R.string.notification_channel_id), notification.getChannelId());

        // getSavedIntent returns the Intent wrapped by the notification's PendingIntent, here one
        // that targets LauncherActivity.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, tap).setup().get();
        ShadowLooper.idleMainLooper();
        // The launcher does not show the story itself: its next started activity is the tab
        // intent, which is set up here to read the resulting navigation.
        MultiStackNavController router = openTabs(shadowOf(launcher).getNextStartedActivity()).getMultiStackNavController();
        assertEquals(R.id.content_group_fragment, router.getCurrentDestination().getId());
        // The pushed link reaches the content group fragment unchanged as its url argument.
        assertEquals(STORY, ContentGroupFragmentArgs.fromBundle(
                router.getCurrentNavHostFragment().getNavController().getCurrentBackStackEntry().getArguments()).getUrl());

        // a later push to the same story from another campaign replaces the notification, and its tap reports that campaign
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onMessageReceived(
                new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Comet again")
                        .addData("body", "The comet returns.").addData("deepLink", STORY).addData("PPCampaign", "summer").build());
        // Reading id 101 again returns the notification that replaced the first one.
        Intent secondTap = shadowOf(shadowOf(notifications()).getNotification(101).contentIntent).getSavedIntent();
        assertEquals("summer", secondTap.getStringExtra(LauncherActivity.NOTIFICATION_CAMPAIGN));
    }

    @Test
    public void pushWithoutBodyShowsNothing() {
        // With only a title no notification is posted, so id 101 stays empty.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage.Builder("sender@fcm.googleapis.com").addData("title", "Only a title").build());
        assertNull(shadowOf(notifications()).getNotification(101));
    }

    @Test
    public void newTokenIsThePagesPushIdentifier() {
        // The bridge returns the stored token as a JSON string literal, hence the quotes.
        Robolectric.buildService(AppFirebaseMessagingService.class).create().get().onNewToken("fcm-token-1");
        assertEquals("\"fcm-token-1\"", new PugpigBridgeService().pushUserIdentifier());
    }

    @Test
    public void pushPermissionsLinkAsksOnceThenOpensTheAppSettings() {
        // Removing this key makes the next link the first permission request.
        App.getSharedPreferences().edit().remove("first_notification_permission_request").commit();
        TabContainerActivity tabs = openTabs(new Intent(App.getContext(), TabContainerActivity.class));
        App.handleDeepLink(tabs, Uri.parse("https://localhost:8443/c/pushpermissions"));
        ShadowLooper.idleMainLooper();
        // The first time, the link asks for the runtime POST_NOTIFICATIONS permission.
        assertArrayEquals(new String[] {Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(tabs).getLastRequestedPermission().requestedPermissions);

        // The second time, the request has already been made, so the link opens the app details
        // settings screen instead of asking again.
        App.handleDeepLink(tabs, Uri.parse("https://localhost:8443/c/pushpermissions"));
        Intent settings = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    }

    @Test
    public void pagesSeeWhetherNotificationsAreEnabled() {
        // The bridge answers with the strings true or false, following NotificationManager's
        // enabled state.
        assertEquals("true", new PugpigBridgeService().areRemoteNotificationsEnabled());
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertEquals("false", new PugpigBridgeService().areRemoteNotificationsEnabled());
    }
}
