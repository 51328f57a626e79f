/*
 * Wraps LocalBroadcastManager so parts of the app can send and receive in-process broadcasts keyed
 * by the Action enum. register builds one IntentFilter from every action in the handler map, each
 * prefixed with a fixed namespace string, and registers a new receiver that holds that map.
 * sendBroadcast builds the matching prefixed action and attaches the optional Bundle under a
 * single extra key. onReceive strips the prefix, turns the name back into an enum constant and
 * runs that action's handler with the bundle. The receiver keeps the context it was registered
 * with, so unregister must be called on the same instance to stop delivery.
 */
package com.altero.pugpigbolt.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.HashMap;
import java.util.Map;

/**
 * Accepts local broadcast messages from within the application.
 */
public class AppBroadcastReceiver extends BroadcastReceiver {

    // the enum contains all possible actions
    public enum Action {
        AppIsReady,
        EditionUpdate,
        StoryMarkedRead,
        SavedTimelineUpdated,
        SessionExpired,
        AuthorisationUpdated,
        ApplicationForegrounded,
        TextSizeChanged,
        KeyStoreWritten,
        ConsentUpdated,
    }

    /**
     * Each action string is this prefix plus the enum name, e.g. EditionUpdate becomes
     * "com.altero.pugpigbolt.broadcast.EditionUpdate"; sender and receiver must build it the same
     * way.
     */
    private static final String ACTION_PREFIX = "com.altero.pugpigbolt.broadcast.";
    private static final String DATA_MSG = "message";

    private Map<Action,IRunnableWith<Bundle>> actions = new HashMap<>();
    private Context context = null;

    /**
     * Registers broadcast receiving with a single action.
     */
    static public AppBroadcastReceiver register(Context context, Action action, IRunnableWith<Bundle> actionHandler) {
        // The single action and handler go into a one-entry map, so both register paths share the
        // same filter logic.
        Map<Action,IRunnableWith<Bundle>> actionMap = new HashMap<>();
        actionMap.put(action, actionHandler);
        return register(context, actionMap);
    }

    /**
     * All-in-one receiver registration.
     */
    static public AppBroadcastReceiver register(Context context, Map<Action,IRunnableWith<Bundle>> actionMap) {
        AppBroadcastReceiver receiver = new AppBroadcastReceiver();
        receiver.context = context;
        // The caller's map is stored by reference, so later changes to it alter which handlers
        // run, though the filter stays fixed at registration.
        receiver.actions = actionMap;

        IntentFilter filter = null;
        for (Action action: actionMap.keySet()) {
            if (filter == null) {
                filter = new IntentFilter(ACTION_PREFIX + action.toString());
            } else {
                filter.addAction(ACTION_PREFIX + action.toString());
            }
        }
        // An empty map leaves the filter null; the exception is thrown before anything is
        // registered.
        if (filter == null) {
            throw new RuntimeException("Must provide at least one action");
        }

        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        return receiver;
    }

    /**
     * Simple deregistration from local broadcasting.
     */
    public void unregister() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
    }

    /**
     * Sends a local broadcast of a given action, with optional extra data.
     */
    static public void sendBroadcast(LocalBroadcastManager broadcaster, Action action, Bundle msg) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + action.toString());
        if (msg != null) {
            intent.putExtra(DATA_MSG, msg);
        }
        broadcaster.sendBroadcast(intent);
    }

    // runs appropriate handler for the broadcast that has been sent
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getAction() != null) {
            // Only intents matching the registered filter arrive, so the stripped name is always
            // one of the enum constants that valueOf accepts.
            String action = intent.getAction().replace(ACTION_PREFIX, "");
            Action a = Action.valueOf(action);
            IRunnableWith<Bundle> actionHandler = actions.get(a);
            if (actionHandler != null) {
                // When the sender passed no Bundle the extra is absent, so the handler receives
                // null.
                actionHandler.run(intent.getBundleExtra(DATA_MSG));
            }
        }
    }




}
