/*
 * Keeps an Android service both started and bound for the app's process, so that tracked
 * notifications can be cancelled when the user removes the task. bind() starts and binds it at
 * most once and records success in a static flag. onCreate checks that flag, so a sticky restart
 * in a new process, where the flag is false again, stops itself at once. Callers register
 * notification ids in a shared concurrent set, and onTaskRemoved drains it.
 */
package com.altero.pugpig.products;

import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import androidx.annotation.Nullable;

import com.altero.pugpigbolt.App;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class NotificationService extends Service {
    /**
     * Both callbacks are empty, so the connection only lets bindService attach to the service.
     */
    private static ServiceConnection notificationServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder binder) {
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
        }
    };

    /**
     * Set only from the bindService result, so a failed bind lets a later bind() call try again.
     */
    private static boolean bound = false;

    public static void bind() {
        if (!bound) {
            App.getLog().d("NotificationService: bind");
            final Context context = App.getContext();
            if (context != null) {
                final Intent intent = new Intent(context, NotificationService.class);
                // Started as well as bound, so the START_STICKY returned by onStartCommand applies
                // to this service.
                context.startService(intent);
                bound = context.bindService(intent, notificationServiceConnection, Context.BIND_AUTO_CREATE);

                if (!bound) App.getLog().d("NotificationService: Failed to bind service");
            }
        }
    }

    /**
     * Backed by a ConcurrentHashMap, so ids can be added or removed while onTaskRemoved iterates.
     */
    private static final Set<Integer> notificationIds = Collections.newSetFromMap(new ConcurrentHashMap<Integer, Boolean>());
    /**
     * Adding an existing id or removing an absent one changes nothing.
     */
    public static void notificationIds(final int id, final boolean add) {
        if (add) {
            notificationIds.add(id);
        } else {
            notificationIds.remove(id);
        }
    }

    private IBinder binder;
    public NotificationService() {
        super();
        binder = new Binder();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (!bound) {
            App.getLog().d("NotificationService: onCreate - sticky restart");
            stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        App.getLog().d("NotificationService: onDestroy, cancel all");
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Start sticky
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(final Intent rootIntent) {
        App.getLog().d("NotificationService: onTaskRemoved");

        final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        for (final Integer notificationId : notificationIds) {
            App.getLog().d("NotificationService: cancel %s", notificationId);
            manager.cancel(notificationId);
        }
        // Cleared after cancelling, so a later task removal does not cancel the same ids again.
        notificationIds.clear();

        stopSelf();
    }

}
