/*
 * Static helpers built on the App singleton: building and raising notifications that open
 * LauncherActivity, reading dark-mode, debug and config-update flags, giving haptic feedback on
 * the foreground activity, and switching the launcher icon between activity-aliases. The
 * application icon id and the debug flag are cached in static fields on first use and are not
 * reset afterwards. The icon helpers look aliases up through PackageManager including disabled
 * components, so setApplicationIcon can find and toggle aliases that are currently switched off.
 */
package com.altero.pugpigbolt.android;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.view.ViewCompat;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.ui.LauncherActivity;
import com.altero.pugpigbolt.util.StringUtils;

/**
 * Application level utility class.
 */
public class AppUtils {
    /**
     * Cached launcher icon resource id; null until the first successful lookup.
     */
    private static Integer applicationIcon = null;
    static Boolean isDebugMode = null;

    /**
     * Retrieves the resource id for the application icon, and caches
     * for future use.
     * @return  Resource id.
     */
    private static int applicationIcon(Context context){
        if(applicationIcon == null) {
            try {
                PackageManager packageManager = context.getPackageManager();
                ApplicationInfo app = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                applicationIcon = app.icon;
            } catch (PackageManager.NameNotFoundException ex) {
                // not found
            }
        }
        return applicationIcon;
    }

    /**
     * The intent marks the launch as coming from a notification and carries the campaign; the data
     * Uri is set only when one is given.
     */
    public static PendingIntent getNotificationPendingIntent(Uri notificationUri, String templateCampaign) {
        Intent appIntent = new Intent(App.getContext(), LauncherActivity.class);
        appIntent.putExtra(LauncherActivity.FROM_NOTIFICATION, true);
        appIntent.putExtra(LauncherActivity.NOTIFICATION_CAMPAIGN, templateCampaign);
        if (notificationUri != null) {
            appIntent.setData(notificationUri);
        }
        // If LauncherActivity is already in the task, the activities above it are closed instead
        // of a new copy being stacked.
        appIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Each call takes its own request code, so a new PendingIntent does not reuse an existing
        // one with other extras; FLAG_ONE_SHOT makes each usable once.
        return PendingIntent.getActivity(App.getContext(), (int) System.currentTimeMillis(), appIntent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns silently for a null context; the id identifies the notification, so a later call
     * with the same id replaces the earlier one.
     */
    public static void showNotification(Context context,
                                        int id,
                                        String title,
                                        String message,
                                        String additionalMessage,
                                        PendingIntent pendingIntent) {

        if (context == null) {
            return;
        }
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Holds the real channel id only once the notification manager is available; without a
        // manager the notification is never posted.
        String channelId = "";

        if (mNotifyMgr != null) {
            channelId = context.getString( R.string.notification_channel_id );
            String channelName = StringUtils.getLocalisableString( R.string.notification_channel_name );
            // The channel is created on every call; creating one with an existing id does not add
            // a duplicate.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            mNotifyMgr.createNotificationChannel(channel);
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId);
        // The large icon is decoded from the cached application icon resource.
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), applicationIcon(context));
        mBuilder.setContentTitle(title)
                .setContentText(message)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(icon)
                .setColor(App.getTheme().getNotification_icon_colour())
                .setCategory(NotificationCompat.CATEGORY_MESSAGE);

        // The expanded big-text style is added only for a non-empty additional message.
        if (additionalMessage != null && !additionalMessage.isEmpty()) {
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(additionalMessage);
            mBuilder.setStyle(textStyle);
        }

        // Auto-cancel is set only with a tap action, so tapping both opens the app and dismisses
        // the notification.
        if (pendingIntent != null) {
            mBuilder.setAutoCancel(true).setContentIntent(pendingIntent);
        }

        if (mNotifyMgr != null) {
            mNotifyMgr.notify(id, mBuilder.build());
        } else {
            App.getLog().w("Could not raise notification: %s", title);
        }
    }

    /**
     * Reads the user's setting: -1 follows the system, 2 forces dark, and any other value means
     * light, e.g. 1 returns false.
     */
    public static boolean isAppInDarkmode() {
        int darkmode = App.userDarkmodeSetting();
        if (darkmode == -1) {
            // -1: follow the system setting
            Configuration configuration = App.getContext().getResources().getConfiguration();
            // Masking uiMode isolates the night bits from the other UI mode flags.
            int currentNightMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
            return currentNightMode == Configuration.UI_MODE_NIGHT_YES;
        }
        // 2: dark mode on
        return darkmode == 2;
    }

    public static boolean isDebugMode() {
        // Computed once and cached; the field is package-visible, so code in this package can
        // preset it.
        if (isDebugMode == null) {
            String buildType = App.getContext().getString(R.string.app_build_type);
            // Comparing from the literal side gives false rather than an exception if the resource
            // string is null.
            isDebugMode = "debug".equals(buildType);
        }
        return isDebugMode;
    }

    /**
     * Read from resources on every call, with no caching.
     */
    public static boolean allowConfigUpdates() {
        Context context = App.getContext();
        return context.getResources().getBoolean(R.bool.allow_config_updates);
    }

    /**
     * Does nothing when no activity is in the foreground or it has no content view.
     */
    public static void vibrate() {
        Activity activity = App.foregroundActivity();
        if (activity == null) {
            return;
        }
        View rootView = activity.findViewById(android.R.id.content);
        if (rootView == null) {
            return;
        }
        ViewCompat.performHapticFeedback(rootView, HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * The launcher activity-alias with the given simple name (as Auth.getAvailableIcons lists
     * them), enabled or not; null when there is none.
     */
    private static ActivityInfo iconActivityAlias(Context context, String aliasName) {
        // MATCH_DISABLED_COMPONENTS makes disabled aliases visible too, which switching icons
        // depends on.
        try {
            ActivityInfo[] activities = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS).activities;
            if (activities != null) {
                for (ActivityInfo activityInfo : activities) {
                    // A non-null targetActivity marks an activity-alias, and the fully qualified
                    // name is matched by suffix, e.g. "Dark" matches "com.example.Dark"; the first
                    // match wins.
                    if (activityInfo.targetActivity != null && activityInfo.name.endsWith("." + aliasName)) {
                        return activityInfo;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return null;
    }

    /**
     * The icon resource of the named launcher alias, or the application icon.
     */
    public static int getIconFromAppActivity(String aliasName) {
        Context context = App.getContext();
        ActivityInfo alias = iconActivityAlias(context, aliasName);
        // Falls back to the application icon when no alias by that name exists.
        return alias != null ? alias.getIconResource() : applicationIcon(context);
    }

    /**
     * Makes the named launcher alias the only enabled one, which switches the launcher icon.
     */
    public static void setApplicationIcon(String aliasName, String title, Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        // Each alias found for a listed name is enabled only if it is the requested one and
        // disabled otherwise; an aliasName outside the list leaves every alias disabled.
        // DONT_KILL_APP keeps the process running through the change.
        for (String name : App.getAuth().getAvailableIcons()) {
            ActivityInfo alias = iconActivityAlias(activity, name);
            if (alias != null) {
                packageManager.setComponentEnabledSetting(new ComponentName(activity, alias.name),
                        name.equals(aliasName) ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                        PackageManager.DONT_KILL_APP);
            }
        }
        App.getLog().i("Application icon set to '%s' (%s)", title, aliasName);
    }
}
