/*
 * Wraps package-manager lookups, view-controller launching, notifications and deep-link checks for
 * the app, mostly through `Application.context()` and the static state held by
 * `ViewControllerHelper` and `ParcelableIntentExtra`. Launch requests flow from
 * `startViewController(Class, ...)` to a `ViewLauncher`, then to an intent from
 * `getViewControllerIntent`, and finally to `ViewControllerHelper.presentViewController`. While
 * another presentation is in progress, the request is re-posted on the main looper until it can
 * run. The icon and the preview flag are computed once and cached in static fields. Notification
 * taps are routed as broadcasts to `AppReceiver`, while deep-link pending intents open
 * `AppViewController` directly.
 */
package com.altero.pugpig.app;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.AppDelegate;
import com.altero.pugpig.products.AppReceiver;
import com.altero.pugpig.products.AppService;
import com.altero.pugpig.products.AppViewController;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.PPTheme;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.RunnableWith;
import com.altero.pugpig.util.StringUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;

public class PPAppUtils
{
    /**
     * Cached launcher icon resource id; null means not yet resolved. It stays null while no
     * context exists, so a later call can still resolve it.
     */
    static private Integer applicationIcon = null;
    /**
     * Lazily loaded from the manifest meta-data; null until the first call to
     * `isPreviewApplication()`.
     */
    static private Boolean isPreviewApplication = null;

    public static String packageName()
    {
        try {
            PackageManager manager = Application.context().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    Application.context().getPackageName(), 0);
            return info.packageName;
        } catch (Exception e) {
            return "Unspecified Package";
        }
    }

    public static String versionName()
    {
        try {
            PackageManager manager = Application.context().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    Application.context().getPackageName(), 0);
            return info.versionName;
        } catch (Exception e) {
            return "Unspecified Version";
        }
    }

    /**
     * It is set to false before the lookup, so a missing package, missing meta-data or a
     * non-Boolean value all cache false and are never retried.
     */
    public static boolean isPreviewApplication()
    {
        if (isPreviewApplication == null) {
            isPreviewApplication = false;
            try {
                PackageManager pm = Application.context().getPackageManager();
                String pkg = Application.context().getPackageName();
                // 128 is the value of `PackageManager.GET_META_DATA`; without it `metaData` would
                // not be filled in.
                ApplicationInfo app = pm.getApplicationInfo(pkg, 128);
                Object bool = app.metaData != null ? app.metaData.get("com.altero.ispreviewapplication") : null;
                if (bool != null && bool instanceof Boolean) {
                    isPreviewApplication = (Boolean)bool;
                }
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
        return isPreviewApplication;
    }

    public static void registerProtocolHandler(String scheme)
    {
        Application.registerProtocolHandler(scheme, PugpigStreamHandler.class);
    }

    public static void startViewController(Class<? extends ViewController> viewControllerClass)
    {
        startViewController(viewControllerClass, (RunnableWith<? extends ViewController>) null, (RunnableWith<? extends ViewController>) null);
    }

    public static void startViewController(final Class<? extends ViewController> viewControllerClass, RunnableWith<? extends ViewController> runnable)
    {
        startViewController(viewControllerClass, runnable, runnable);
    }

    /**
     * `runnableOnLoad` is attached to a fresh launch, and `runnableIfLoaded` runs when the
     * requested class is already on top. In that case `viewWillAppear()` is called again instead
     * of starting a duplicate.
     */
    public static void startViewController(final Class<? extends ViewController> viewControllerClass, final RunnableWith<? extends ViewController> runnableOnLoad, final RunnableWith<? extends ViewController> runnableIfLoaded)
    {
        ViewController topViewController = Application.topViewController();

        if (topViewController == null)
        {
            Context context = Application.context();

            if (context != null)
            {
                ViewLauncher launcher = ViewLauncher.launcherForClass(viewControllerClass);
                if (runnableOnLoad != null)
                    launcher.onLoad(runnableOnLoad);

                startViewController(launcher);
            } else
            {
                PPLog.Log("Could not present activity %s as no context was available. Terminating.", viewControllerClass.toString());
                // With no top view controller and no context, nothing can present the activity, so
                // the process is ended rather than left without UI.
                System.exit(0);
            }
        } else if (!ViewControllerHelper.isPresenting)
        {
            // Not running another view controller start
            if (topViewController.getClass() != viewControllerClass)
            {
                ViewLauncher launcher = ViewLauncher.launcherForClass(viewControllerClass);
                if (runnableOnLoad != null)
                    launcher.onLoad(runnableOnLoad);

                startViewController(launcher);
            } else
            {
                topViewController.viewWillAppear();
                if (runnableIfLoaded != null)
                {
                    ((RunnableWith) runnableIfLoaded).run(topViewController);
                }
            }
        } else
        {
            // Delay this run as we're attempting to "present" a view controller
            // when something else is doing that at the moment.
            Handler handler = new Handler(Looper.getMainLooper());
            // The call retries every 10 ms for as long as `ViewControllerHelper.isPresenting`
            // stays true. It does so with the same arguments, so the callbacks are preserved
            // across retries.
            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    startViewController(viewControllerClass, runnableOnLoad, runnableIfLoaded);
                }
            }, 10);
        }
    }

    public static void startViewController(ViewLauncher launcher)
    {
        startViewController(getViewControllerIntent(launcher));
    }

    private static void startViewController(Intent intent)
    {
        // Prefers the top activity so the launch joins its task. It falls back to the application
        // context, where `getViewControllerIntent` has already added `FLAG_ACTIVITY_NEW_TASK`.
        Context context = Application.topActivity();
        if (context == null)
        {
            context = Application.context();
            PPLog.Log("PPAppUtils: startViewController: context %s %s", context, (intent != null ? intent.getExtras() : null));
        }

        ViewControllerHelper.presentViewController(context, intent);
    }

    /**
     * An intent counts as invalid when its `initMethod` extra belongs to a class other than the
     * intent's target component. For example, a method of class A sent to component B is reported
     * as a developer analytics event with the intent and activity stacks. An intent with no
     * `initMethod` extra is never flagged.
     */
    static boolean hasInvalidIntent(Context context, Intent intent)
    {
        boolean hasInvalidIntent = false;
        ComponentName component = intent.getComponent();
        ParcelableIntentExtra initMethodParcelable = ViewControllerHelper.getIntentExtra(intent, "initMethod");
        Method initMethod = (initMethodParcelable != null && initMethodParcelable.object() != null ? (Method) initMethodParcelable.object() : null);
        if (initMethod != null && !initMethod.getDeclaringClass().getCanonicalName().equals(component.getClassName()))
        {
            hasInvalidIntent = true;
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat("INVALID INTENT: context: %s\nintentStack: %s\nintentMap: %s\nactivityStack: %s\nExpected receiver of type %s, but got %s", context, ParcelableIntentExtra.intentStack, ParcelableIntentExtra.hashMap, getActivityStackString(), initMethod, component.getClassName()));
        }

        return hasInvalidIntent;
    }

    /**
     * Builds a string such as "[ActivityA, ActivityB]". A null reference prints "(null)", while a
     * reference whose activity has been collected prints "null".
     */
    private static String getActivityStackString()
    {
        String result = "";
        for (WeakReference activityRef : ((AppDelegate) Application.delegate()).activityStack)
        {
            result += (result.equals("") ? "" : ", ");
            result += activityRef != null ? activityRef.get() : "(null)";
        }
        return "[" + result + "]";
    }

    //  Could be added to an existing viewcontroller, or to the document picker
    public static void addViewController(final Intent intent)
    {
        // With no view controller on screen, the document picker is restored first and the intent
        // is started from its callback, so the new controller sits on top of the picker.
        if (Application.topViewController() != null)
        {
            startViewController(intent);
        } else
        {
            AppDelegate appDelegate = (AppDelegate) Application.delegate();

            appDelegate.returnToDocumentPicker(new RunnableWith<ViewController>()
            {
                @Override
                public void run(ViewController with)
                {
                    startViewController(intent);
                }
            });
        }
    }

    public static Intent getViewControllerIntent(ViewLauncher launcher)
    {
        Context context = Application.context();
        Intent intent = ViewControllerHelper.getIntent(launcher, context);
        // Android requires `FLAG_ACTIVITY_NEW_TASK` when an activity is started from a
        // non-Activity context such as the application context.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        return intent;
    }

    public static PendingIntent deepLinkPendingIntent(String uriString)
    {
        //  Pending intent that opens the deep link through AppViewController
        Intent intent = new Intent(Application.context(), AppViewController.class);
        Uri uri = Uri.parse(uriString);

        intent.setData(uri);

        // `FLAG_ONE_SHOT` lets the pending intent be sent only once. The URI is part of intent
        // matching, so different links give separate pending intents even with request code 0.
        return PendingIntent.getActivity(Application.context(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
    }

    public static int applicationIcon()
    {
        if (applicationIcon == null)
        {
            Context context = Application.context();

            if (context == null)
            {
                // Returned without caching, so the real icon is looked up once a context becomes
                // available.
                return R.mipmap.ic_launcher;
            }

            try
            {
                ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                applicationIcon = info.icon;
            } catch (PackageManager.NameNotFoundException e)
            {
                applicationIcon = R.mipmap.ic_launcher;
            }
        }

        return applicationIcon;
    }

    /**
     * Returns the same channel id on every API level. On Android O and later it also creates or
     * refreshes the channel each time, which the platform allows for an existing id. An empty
     * channel name from resources falls back to "Status updates".
     */
    public static String getNotificationChannelId(Context context)
    {
        String channelId = "status_updates";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null)
            {
                String name = PPStringUtils.get(R.string.pugpig_notification_channel_name_status_updates);
                name = TextUtils.isEmpty(name) ? "Status updates" : name;

                NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
                channel.setDescription(PPStringUtils.get(R.string.pugpig_notification_channel_description_status_updates));
                manager.createNotificationChannel(channel);
            }
        }

        return channelId;
    }

    public static void showNotification(int notificationCode, String title, String subtitle, String body, Uri actionUri)
    {
        showNotification(notificationCode, title, subtitle, body, actionUri, null);
    }

    /**
     * Reusing a `notificationCode` replaces the earlier notification with that code. The subtitle
     * is the collapsed text, and a non-empty body is only shown in the expanded big-text style.
     */
    public static void showNotification(int notificationCode, String title, String subtitle, String body, Uri actionUri, Bundle bundle)
    {
        PPLog.Log("PPAppUtils: showNotification: %s | %s | %s | %s | %s | %s", notificationCode, title, subtitle, body, actionUri, bundle);

        Context context = Application.context();

        if (context != null)
        {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, getNotificationChannelId(context));
            Bitmap notificationImage = BitmapFactory.decodeResource(context.getResources(), PPAppUtils.applicationIcon());

            //  An intent for when the user taps the notification
            Intent intent = new Intent(context, AppReceiver.class);
            intent.setData(actionUri);
            if (bundle != null)
                intent.putExtras(bundle);
            // Request code 0 with `FLAG_UPDATE_CURRENT` means a matching pending intent already in
            // the system has its extras replaced by this bundle rather than a second one being
            // created.
            PendingIntent contentIntent = PendingIntent.getBroadcast(Application.context(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);


            notificationBuilder
                    .setContentTitle(title)
                    .setContentText(subtitle)
                    .setSmallIcon(R.drawable.notificationicon)
                    .setLargeIcon(notificationImage)
                    .setColor(PPTheme.currentTheme().colorForKey("PrimaryColor", Color.WHITE))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setDefaults(0)
                    .setAutoCancel(true)
                    .setContentIntent(contentIntent);

            if (body != null && !body.isEmpty())
            {
                notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(body));
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null)
                notificationManager.notify(notificationCode, notificationBuilder.build());
        }

    }

    public static void startAppService(Uri uri)
    {
        PPLog.Log("PPAppUtils: startAppService: %s", uri);

        Intent intent = new Intent(Application.context(), AppService.class);
        intent.setData(uri);
        // The URI travels as the intent data, so `AppService` reads it from `getData()`.
        AppService.enqueueWork(Application.context(), intent);
    }

    /**
     * If the top activity's intent still carries an `initMethod` extra that no longer resolves to
     * an object, the method cannot be re-run. The app shows the splash screen instead. Intents
     * without that extra are left alone.
     */
    public static void handleRestartingFromCrash()
    {
        Activity activity = Application.topActivity();
        ParcelableIntentExtra initMethodParcelable = null;

        if (activity != null)
        {
            initMethodParcelable = ViewControllerHelper.getIntentExtra(activity.getIntent(), "initMethod");
            if (initMethodParcelable != null && initMethodParcelable.object() == null)
            {
                ((AppDelegate) Application.delegate()).showSplashScreen();
            }
        }
    }

    /**
     * Empties the static registries that `ParcelableIntentExtra` lookups and the invalid-intent
     * report read from.
     */
    public static void resetParcelableIntentExtra()
    {
        ParcelableIntentExtra.hashMap.clear();
        ParcelableIntentExtra.intentStack.clear();
    }

    /**
     * Only String meta-data values are returned. Integers, booleans or a missing key all give
     * null, as does a missing package.
     */
    public static String getApplicationMetaData(String metaDataKey)
    {
        try
        {
            PackageManager pm = Application.context().getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(Application.context().getPackageName(), 128);
            if (app.metaData != null && app.metaData.get(metaDataKey) instanceof String)
            {
                String metaData = app.metaData.getString(metaDataKey);
                return metaData;
            }
        } catch (PackageManager.NameNotFoundException ignored)
        {
        }

        return null;
    }

    public static boolean isAppDomainHttpDeeplink(Uri uri)
    {
        // `startsWith("http")` accepts both http and https schemes.
        if (uri != null && uri.getScheme() != null && uri.getScheme().startsWith("http")) {
            Intent checkIntentForAppLink = new Intent();
            checkIntentForAppLink.setComponent(null);
            checkIntentForAppLink.setDataAndType(uri, null);
            checkIntentForAppLink.setAction(Intent.ACTION_VIEW);
            // Flags 0 lists every activity that can handle the VIEW intent, not only the default
            // one. This is why the app's own handler can be found even when a browser is also
            // listed.
            List activities =
                    Application.context().getPackageManager().
                            queryIntentActivities(checkIntentForAppLink,0);

            if (activities != null) {
                //  The link belongs to the app if our AppViewController is among the activities that handle it
                for (Object activityObject : activities) {
                    ResolveInfo info = (ResolveInfo) activityObject;
                    // The class name is matched as a literal string, so renaming or moving
                    // `AppViewController` requires updating this text.
                    if (info.activityInfo.name.equals("com.altero.pugpig.products.AppViewController")) {
                        return true;
                    }
                }
            }
        }

        return false;
    }
}
