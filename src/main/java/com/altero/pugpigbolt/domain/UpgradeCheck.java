/*
 * Checks a remote properties document once the app is running and acts on it in two ways. After a
 * delay the properties JSON is downloaded and a target configuration version is read from it
 * ("latest" in configuration mode, "active" otherwise). If that version is newer, the zipped
 * bundle is downloaded, unzipped, validated and made active. The same properties give a minimum
 * build version per store platform, and an older app build gets a dialog pointing to the store. A
 * static flag lets only one properties check run at a time.
 */
package com.altero.pugpigbolt.domain;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.util.IRunnableWith2;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.util.ZipUtils;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class UpgradeCheck {

    /**
     * Set when a check is scheduled and cleared when the properties callback ends or the URL is
     * missing; while it is true, further schedule calls return at once. The bundle download
     * started from the callback is not covered by it and can still be running when the next check
     * begins.
     */
    private static boolean isChecking = false;

    public static void schedulePropertiesUpdate() {

        if (isChecking) {
            return;
        }

        isChecking = true;

        // Don't make a check call too rapidly on startup
        int delay = 15000;
        // The normal 15 s wait drops to 1 s in configuration or debug mode.
        if (App.isConfigurationModeActive() || AppUtils.isDebugMode()) {
            delay = 1000;
        }

        // The no-argument Handler binds to the calling thread's Looper, so this must be called
        // from a thread that has one, such as the main thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchProperties();
            }
        }, delay);
    }

    private static void fetchProperties() {

        String url = App.getBoltPropertiesUrl();
        // Clearing the flag here lets a later schedule call try again.
        if (TextUtils.isEmpty(url)) {
            App.getLog().w("Failed config update check: No properties URL at %s?", url);
            isChecking = false;
            return;
        }

        // Queue the properties download
        App.getDownloader().download(url, new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception e) {
                // A null response (a failed download) skips all handling, but the flag is still
                // cleared below.
                if (null != response) {

                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();

                        if (null != body) {
                            try {

                                JSONObject props = JSONUtils.parse(body.string());
                                // optInt gives 0 for a missing key, and 0 never exceeds the
                                // current version, so no bundle download follows.
                                int version = props.optInt(App.isConfigurationModeActive() ? "latest_version" : "active_version");

                                // Do we want a configuration bundle?
                                updateConfigBundleIfNecessary(version);

                                // Min supported build
                                final JSONObject supportedVersionProps  = props.optJSONObject("min_supported_build_versions");
                                if (null != supportedVersionProps) {
                                    Context context = App.getContext();
                                    String platformName = context.getString(R.string.platform);
                                    // Any platform other than amazon or rawapk uses the googleplay key
                                    String key = TextUtils.equals(platformName, "amazon") || TextUtils.equals(platformName, "rawapk") ?
                                            platformName : "googleplay";
                                    // For example, the googleplay platform reads the key
                                    // min_build_version_googleplay.
                                    key = "min_build_version_" + key;
                                    String minBuildVersion = JSONUtils.string(supportedVersionProps, key);
                                    if (!minBuildVersion.isEmpty() ) {
                                        // Compare with the build version of this app
                                        // If the min version is smaller then this code, we don't do anything, this build is supported.
                                        String currentBuilVersion = App.getContext().getString(R.string.app_version_name);
                                        // The dialog is shown only when versionCompare reports
                                        // this build's version name as lower than the minimum.
                                        if (StringUtils.versionCompare(currentBuilVersion, minBuildVersion) < 0) {
                                            showUpdateMessage(currentBuilVersion, minBuildVersion);
                                        }
                                    }
                                }

                            } catch (IOException ex) {
                                // An IOException while reading the body is logged, and the flag is
                                // still cleared below.
                                App.getLog().w("Failed config update check: %s", ex);
                            }
                        }
                    }

                    // Closed whenever a response exists, whether or not it succeeded.
                    response.close();
                }

                isChecking = false;
            }
        });
    }

    private static void updateConfigBundleIfNecessary(int targetVersion) {

        if (!AppUtils.allowConfigUpdates()) {
            return;
        }

        int currentVersion = BoltBundle.activeBundle.version;
        // A version of 0 is taken to mean no downloaded bundle is active, so the built-in
        // configuration's version is used. For example, active 0, built-in 12 and target 14 start
        // a download; a target of 12 returns.
        if( currentVersion == 0 ) {
            currentVersion = App.getConfig().version;
        }

        if (targetVersion <= currentVersion) {
            return;
        }

        // Check if we are downloading latest version or published docroot version
        final String mode  = App.isConfigurationModeActive() ? "latest" : "active";

        // GREEN light on the version
        App.getLog().d("Configuration: updating %s to %d", mode, targetVersion);

        // Queue the zip download
        String url = App.getConfigurationUrlForVersion(targetVersion);
        App.getDownloader().download(url, new IRunnableWith2<Response, Exception>() {
            @Override
            public void run(Response response, Exception e) {
                String rejectionReason = "malformed response";
                try {

                    if (null != response && response.isSuccessful()) {

                        ResponseBody body = response.body();
                        if (null != body) {

                            // Each version unzips into its own container path, so the currently
                            // active bundle is not overwritten.
                            String bundlePath = BoltBundle.getLocalBundleContainerPathForVersion(targetVersion);

                            if (ZipUtils.unzip(body.byteStream(), bundlePath)) {
                                // Cleared once the zip unpacks. A bundle that then fails
                                // validation is logged only as "rejected" at debug level, not as a
                                // failed update.
                                rejectionReason = null;

                                // Fetched properly
                                App.getLog().d("Configuration: fetched %s v.%d", mode, targetVersion);

                                // Validate the bundle we get
                                BoltBundle bundle = new BoltBundle(targetVersion);
                                // The version becomes active only after the unpacked bundle
                                // validates; a rejected bundle stays on disk but unused.
                                if (bundle.validate()) {

                                    // All good it would seem...
                                    App.getLog().d("Configuration: marked good %s v.%d", mode, targetVersion);
                                    App.setActiveConfigurationVersion(targetVersion);

                                    // Visual cue in configuration mode
                                    if (App.isConfigurationModeActive()) {
                                        App.runOnMainThread(() -> {
                                            Toast.makeText(App.topmostActivity(), String.format(Locale.US, "New latest config version %d available", targetVersion), Toast.LENGTH_LONG).show();
                                        });
                                    }

                                } else {
                                    App.getLog().d("Configuration: rejected %s v.%d", mode, targetVersion);
                                }
                            } else {
                                rejectionReason = "bad zip";
                            }
                        }
                    }

                    // Reached for unsuccessful responses too, so their bodies are closed.
                    if (null != response) {
                        // Always close the response
                        response.close();
                    }
                } catch (Exception ex) {
                    // Any exception during download, unzip or validation becomes the logged
                    // reason.
                    rejectionReason = ex.toString();
                }
                if(rejectionReason != null) {
                    App.getLog().w("Configuration: updating %s to %d FAILED: %s", mode, targetVersion, rejectionReason);
                }
            }
        });
    }

    private static void showUpdateMessage(final String currentVersion, final String minVersion) {

        final Context context = App.getContext();
        // Without a context the nag is skipped for this check.
        if (null == context) {
            return;
        }

        // Bound to the main looper, so the dialog is built on the UI thread whatever thread the
        // download callback ran on.
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // The foreground activity is looked up after the 5 s delay. If none is in
                    // front then, no dialog appears for this check.
                    final Activity activity = App.foregroundActivity();
                    if (null != activity) {

                        new AlertDialog.Builder(activity, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                                .setTitle(StringUtils.getLocalisableString(R.string.version_nag_title))
                                .setMessage(StringUtils.getLocalisableString(R.string.version_nag_message, currentVersion, minVersion))
                                .setCancelable(true)
                                .setPositiveButton(StringUtils.getLocalisableString(R.string.version_nag_update), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            // Link to market place app page
                                            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + App.getAppId()));
                                            // App.getContext may not be an Activity, and starting
                                            // an activity from a non-Activity context needs
                                            // FLAG_ACTIVITY_NEW_TASK.
                                            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(marketIntent);
                                        } catch (Exception e) {
                                            App.getLog().w("Could not link to the store: %s", e.getLocalizedMessage());
                                        }
                                    }
                                })
                                .setNegativeButton(StringUtils.getLocalisableString(R.string.version_nag_later), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                })
                                .show();
                    }
                } catch (Exception e) {
                    // Just ignore it..
                }
            }
        };

        // The 5 s delay gives the foreground activity time to come up before the dialog is
        // attached to it.
        mainHandler.postDelayed(myRunnable, 5000);
    }
}
