// Stand-in for a consent platform (CMP) (none can be had here): asks the reader with a plain accept / reject dialog and keeps the choice on the device.
package com.altero.pugpigbolt.modules;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.os.Bundle;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.net.consent.ConsentProvider;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Named by the config's consent_provider. Until the reader has chosen, the status is required and
 * the first activity to come to the front asks; accept grants every Google consent mode type,
 * reject denies them. Either choice obtains consent and lets the ads load.
 */
public class ConsentStandIn extends ConsentProvider {
    private static final String CHOICE = "com.altero.bolt.consent.standin.accepted";
    private static final String[] GOOGLE_CONSENT_TYPES = {"analytics_storage", "ad_storage", "ad_user_data", "ad_personalization"};

    private AlertDialog asking;

    public ConsentStandIn(BoltConfig.ThirdPartyAnalyticsConfig config) {
        ((Application) App.getContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity activity) {
                if (!activity.isFinishing()) ask(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // its dialog went with it: the next activity asks
                if (asking != null && asking.getOwnerActivity() == activity) asking = null;
            }

            @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
        });
    }

    @Override
    public Status getConsentStatus() {
        return App.getSharedPreferences().contains(CHOICE) ? Status.obtained : Status.required;
    }

    /**
     * Whatever the page asks, it hears the status and, once chosen, each Google consent mode type.
     */
    @Override
    public String getConsentData(String json) {
        Map<String, Object> data = new HashMap<>();
        data.put("status", getConsentStatus().name());
        if (getConsentStatus() == Status.obtained) {
            boolean accepted = App.getSharedPreferences().getBoolean(CHOICE, false);
            for (String type : GOOGLE_CONSENT_TYPES) data.put(type, accepted);
        }
        return new JSONObject(data).toString();
    }

    @Override
    public void reset() {
        App.getSharedPreferences().edit().remove(CHOICE).apply();
        Activity activity = App.foregroundActivity();
        if (activity != null) ask(activity);
    }

    /**
     * One yes-or-no question stands for all consent, where a consent platform's form also lets the
     * reader choose purpose by purpose.
     */
    private void ask(Activity activity) {
        if (getConsentStatus() != Status.required || asking != null) return;
        asking = new AlertDialog.Builder(activity)
                .setTitle("Your privacy choices")
                .setMessage("May ads and analytics use data about your reading?")
                .setPositiveButton("Accept", (dialog, which) -> choose(true))
                .setNegativeButton("Reject", (dialog, which) -> choose(false))
                .setCancelable(false)
                .create();
        asking.setOwnerActivity(activity);
        asking.show();
    }

    private void choose(boolean accepted) {
        asking = null;
        App.getSharedPreferences().edit().putBoolean(CHOICE, accepted).apply();

        // Each Google consent mode type gets the same value, where consent mode lets each one be
        // granted or denied on its own.
        Bundle googleConsentMode = new Bundle();
        for (String type : GOOGLE_CONSENT_TYPES) googleConsentMode.putBoolean(type, accepted);
        Bundle message = new Bundle();
        message.putBundle("com.altero.bolt.consent.gcmstatus", googleConsentMode);
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.ConsentUpdated, message);

        App.INSTANCE.loadAdProviderIfNeeded();
    }
}
