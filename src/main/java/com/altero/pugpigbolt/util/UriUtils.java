/*
 * Works out how to open a Uri from the app. getUriIntent builds a VIEW intent, adding config query
 * params for http-style schemes, and returns it only when some activity matches it. canLaunchUri,
 * getLaunchUriIntent and launchUri build on that intent. getLaunchUriIntent can wrap it in a
 * chooser or refuse a handler in this app. launchCustomTabActivityUri tries a Custom Tabs provider
 * first and falls back to a plain VIEW intent pinned to the first browser that handles a generic
 * web uri. Every package lookup uses the PackageManager of App.getContext().
 */
package com.altero.pugpigbolt.util;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

public class UriUtils {
    /**
     * A fixed web uri used as a probe, so browsers are found even when the target uri itself
     * matches nothing.
     */
    private static final Uri genericWebRequestUri = Uri.parse("https://resolver.vendor.example/");

    /**
     * True when at least one activity matches the VIEW intent, whether with the guessed content
     * type or without it.
     */
    public static boolean canLaunchUri(Uri uri) {
        return getUriIntent(uri) != null;
    }

    /**
     * Passes canLaunchFromOwnApp as true, so handlers inside this app are allowed. Returns true as
     * soon as startActivity is called, and an ActivityNotFoundException from it is not caught
     * here.
     */
    public static boolean launchUri(Context context, Uri uri, boolean useChooser) {
        boolean result = false;

        Intent intent = getLaunchUriIntent(uri, useChooser, true);

        if (intent != null) {
            result = true;
            context.startActivity(intent);
        }

        return result;
    }

    public static void launchCustomTabActivityUri(Context context, Uri uri) {
        if (uri == null) {
            return;
        }

        // The decorated uri is the one launched, while the log lines below print the original uri.
        Uri decoratedUri = WebViewHelper.injectConfigQueryParamsForUri(uri);

        String packageName = resolveBestCustomTabPackage(decoratedUri);
        if (TextUtils.isEmpty(packageName)) {
            // If nothing handles this uri, look for any Custom Tabs provider of a generic web uri
            packageName = resolveBestCustomTabPackage(genericWebRequestUri);
        }
        // An empty package here means neither the target uri nor the generic probe found a Custom
        // Tabs provider.
        if (!TextUtils.isEmpty(packageName)) {
            CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            customTabsIntent.intent.setPackage(packageName);

            try {
                customTabsIntent.launchUrl(context, decoratedUri);
                return;
            } catch (ActivityNotFoundException e) {
                App.getLog().w("Couldn't start browser tab: %s", e.getMessage());
            }
        }

        // Reached both when no provider was found and when launchUrl threw
        // ActivityNotFoundException.
        App.getLog().w("Couldn't find a browser tab provider, using VIEW intent: %s", uri);
        Intent launchIntent = resolveBestBrowserIntent(decoratedUri);
        if (launchIntent != null) {
            App.getLog().w("Resolved browser as %s", launchIntent.getPackage());

            try {
                context.startActivity(launchIntent);
            } catch (ActivityNotFoundException e) {
                App.getLog().w("Couldn't start browser: %s", e.getMessage());
            }
        } else {
            App.getLog().w("Couldn't find a browser to handle: %s", uri);
        }
    }

    @Nullable
    public static Intent getLaunchUriIntent(Uri uri, boolean useChooser, boolean canLaunchFromOwnApp) {
        Intent intent = getUriIntent(uri);
        Intent launchIntent = null;
        if (intent != null) {
            ComponentName componentName = intent.resolveActivity(App.getContext().getPackageManager());
            // If resolveActivity returns no component, the plain intent is returned without a
            // chooser, even when useChooser is true.
            if (componentName != null) {
                // If the resolved handler belongs to this app and canLaunchFromOwnApp is false,
                // the result stays null.
                boolean launchingFromOwnApp = App.getContext().getPackageName().equals(componentName.getPackageName());
                if (launchingFromOwnApp && !canLaunchFromOwnApp) {
                    launchIntent = null;
                } else {
                    launchIntent = useChooser ? Intent.createChooser(intent, null) : intent;
                }
            } else {
                launchIntent = intent;
            }
        }
        return launchIntent;
    }

    @Nullable
    @SuppressLint("QueryPermissionsNeeded")
    private static Intent getUriIntent(Uri uri) {
        Uri launchUri = uri;
        if (launchUri == null) {
            return null;
        }
        // startsWith("http") matches both http and https.
        if (launchUri.getScheme() != null && launchUri.getScheme().startsWith("http")) {
            launchUri = Uri.parse(WebViewHelper.injectConfigQueryParamsForUrl(launchUri.toString()));
        }

        // Guess the content type from the uri's file name
        String contentType = null;
        try {
            // The type is guessed from the extension, so "report.pdf" gives "application/pdf" and
            // a name without an extension gives null. Any exception leaves the type null.
            contentType = URLConnection.guessContentTypeFromName(launchUri.toString());
        } catch (Exception ignored) {
        }

        Intent intent = new Intent();
        intent.setComponent(null);
        intent.setDataAndType(launchUri, contentType);
        intent.setAction(Intent.ACTION_VIEW);
        // NEW_TASK lets the intent start from the application context, and NO_HISTORY keeps the
        // launched activity off the back stack.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);

        List<ResolveInfo> queryUriIntentActivities = App.getContext().getPackageManager().queryIntentActivities(intent, 0);
        // If no app claims the guessed type, the query is retried with data only. The returned
        // intent then carries no type.
        if (queryUriIntentActivities.size() == 0) {
            intent.setDataAndType(launchUri, null);
            queryUriIntentActivities = App.getContext().getPackageManager().queryIntentActivities(intent, 0);
        }

        return queryUriIntentActivities.size() != 0 ? intent : null;
    }

    public static String resolveBestCustomTabPackage(Uri uri) {
        Context context = App.getContext();
        // The library's pick among default handlers wins whenever it is non-empty, and in that
        // case the uri argument is never consulted.
        String packageNameForProvider = CustomTabsClient.getPackageName(App.getContext(), null);
        if (!TextUtils.isEmpty(packageNameForProvider)) {
            return packageNameForProvider;
        }

        PackageManager pm = context.getPackageManager();

        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(uri);

        List<ResolveInfo> browsers = pm.queryIntentActivities(activityIntent, 0);

        ArrayList<ResolveInfo> customTabsBrowsers = new ArrayList<>();
        // A browser qualifies only if its package exposes the Custom Tabs service action. The
        // first match in query order is returned, otherwise null.
        for (ResolveInfo info : browsers) {
            Intent serviceIntent = new Intent();
            serviceIntent.setAction("android.support.customtabs.action.CustomTabsService");
            serviceIntent.setPackage(info.activityInfo.packageName);
            if (pm.resolveService(serviceIntent, 0) != null) {
                customTabsBrowsers.add(info);
            }
        }

        String bestPackage;
        if (!customTabsBrowsers.isEmpty()) {
            bestPackage = customTabsBrowsers.get(0).activityInfo.packageName;
        } else {
            bestPackage = null;
        }

        return bestPackage;
    }

    private static Intent resolveBestBrowserIntent(Uri uri) {
        Intent launchIntent = null;
        Context context = App.getContext();
        // The probe uri is used for matching so that any web browser qualifies. Then the first
        // browser's package is pinned and the real uri is swapped in.
        Intent activityIntent = new Intent()
                .setAction(Intent.ACTION_VIEW)
                .addCategory(Intent.CATEGORY_BROWSABLE)
                .setData(genericWebRequestUri);
        List<ResolveInfo> browsers = context.getPackageManager().queryIntentActivities(activityIntent, 0);
        if (!browsers.isEmpty()) {
            // Use the first browser
            activityIntent.setPackage(browsers.get(0).activityInfo.packageName);
            activityIntent.setData(uri);
            launchIntent = activityIntent;
        }
        return launchIntent;
    }
}
