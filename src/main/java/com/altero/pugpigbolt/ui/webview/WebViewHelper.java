/*
 * Sets up the app's WebViews and supplies the values that setup depends on. configureWebView
 * applies fixed settings and builds a combined user agent from the WebView's default agent plus an
 * app suffix. It also applies force-dark settings, installs WebViewHelperWebChromeClient and can
 * expose a JavaScript bridge object. The default user agent and the dark-mode feature probe are
 * each cached in a static field and persisted to shared preferences, so later runs can read them
 * without asking WebView; the validated* methods refresh both the field and the stored value.
 * Other helpers check a URL's host against config, append configured query parameters with
 * placeholder substitution, and push the current font scale into a page.
 */
package com.altero.pugpigbolt.ui.webview;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.webkit.WebSettingsCompat;
import androidx.webkit.WebViewFeature;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.NavGraphDirections;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.util.StringUtils;

import java.util.HashMap;
import java.util.Locale;

/**
 * Helper class that provides utility methods for our WebViews.
 */
public class WebViewHelper {

    /**
     * Default WebView user agent; null until read from preferences or probed by
     * validatedDefaultUserAgent.
     */
    static String cachedDefaultUserAgent;
    /**
     * Result of the force-dark feature probe; null means not yet known in this process.
     */
    static Boolean cachedDarkModeSupport;

    /**
     * Builds the app's own agent suffix: brand (manufacturer when brand is null or empty), Android
     * release, the device_type string resource and the model.
     */
    public static String getUserAgent() {

        Context context = App.getContext();
        String deviceMaker = (Build.BRAND != null && !Build.BRAND.isEmpty())
                ? Build.BRAND
                : Build.MANUFACTURER;

        String userAgent = String.format(Locale.US,
                "PugpigBolt %s (%s, Android %s) on %s (model %s)",
                "4.13.4",
                deviceMaker,
                Build.VERSION.RELEASE,
                context.getString(R.string.device_type),
                Build.MODEL
        );

        return userAgent;
    }

    /** Provides a basic set of common settings that allow WebViews to play nicely.
     * @param fragment: The fragment that this WebView is in.
     * @param webView: The WebView.
     * @param hostName: Name used in console log messages; "web" if null.
     * @param hasPugpigBridgeService: If true, we provide Javascript with the "pugpigBridgeService" interface.
     * @param allowMultipleWindows: If true, target=_blank links are handled through the chrome client. */
    public static void configureWebView(Fragment fragment, WebView webView, String hostName, boolean hasPugpigBridgeService, boolean allowMultipleWindows) {
        // Captured once for the bridge callbacks and the chrome client; getActivity returns null
        // when the fragment is detached, and then the instanceof test in openAudioPlayer is false.
        final FragmentActivity activity = fragment.getActivity();

        // We need javascript. Great power, great responsibility, etc.
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // Probes WebView before the agent is read, so the combined string reflects the installed
        // WebView rather than a stale persisted value; this probe runs at most once per process.
        validatedDefaultUserAgent();    // update cache, if necessary
        // The result has the form "<default agent> - <app suffix>".
        String pugpigBoltUserAgent = getDefaultUserAgent() + " - " + getUserAgent();
        settings.setUserAgentString(pugpigBoltUserAgent);

        // Allow media to play without a user gesture
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setAllowFileAccess(true);

        // Fixed text zoom; pinch zoom without on-screen controls
        settings.setTextZoom(100);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Compatibility mode lets a secure page load some insecure subresources, such as images,
        // while blocking others.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // Tiles are rasterized while offscreen, so the view draws at once when shown, at some
        // memory cost.
        settings.setOffscreenPreRaster(true);

        // Use multi-window so that target=_blank links reach onCreateWindow
        if (allowMultipleWindows) {
            settings.setSupportMultipleWindows(true);
        }

        // Dark mode support.
        validatedDarkModeIsFeasible();
        if (App.getConfig().darkModeIsAvailable()) {
            try {
                // Darkening follows only the page's own dark theme, and force-dark is then turned
                // on or off to match the app's current mode; any exception, such as an unsupported
                // feature, leaves the defaults.
                WebSettingsCompat.setForceDarkStrategy(settings, WebSettingsCompat.DARK_STRATEGY_WEB_THEME_DARKENING_ONLY);

                if (AppUtils.isAppInDarkmode()) {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_ON);
                } else {
                    WebSettingsCompat.setForceDark(settings, WebSettingsCompat.FORCE_DARK_OFF);
                }
            } catch (Exception e) {
                // not supported in this build / on this platform.  Best-effort is all we can do :(
            }
        }

        // Even basic WebViews need support for console logging etc
        WebViewHelperWebChromeClient webChromeClient = new WebViewHelperWebChromeClient(activity, webView, hostName);
        webView.setWebChromeClient(webChromeClient);
        // Transparent, so the host view shows through until the page paints.
        webView.setBackgroundColor(Color.TRANSPARENT);

        if (App.getAdProvider() != null) {
            App.getAdProvider().registerWebAdView(webView);
        }

        if (hasPugpigBridgeService) {
            // Exposes native app actions to the page's javascript
            webView.addJavascriptInterface(new PugpigBridgeService() {

                @Override
                @JavascriptInterface
                public void openAudioPlayer() {
                    // Only a TabContainerActivity host can navigate; with any other host, or none,
                    // the call does nothing.
                    if (activity instanceof TabContainerActivity) {
                        activity.runOnUiThread(() -> ((TabContainerActivity) activity).navigate(NavGraphDirections.actionGlobalAudioPlayer()));
                    }
                }

                @Override
                @JavascriptInterface
                public boolean providerAction(String json) {
                   // Forwards to the two-argument providerAction with this WebView and returns its
                   // result to the page script.
                   return providerAction(webView, json);
                }

                @Override
                @JavascriptInterface
                public void showToolTip(String tip) {
                    if (tip != null) {
                        App.runOnMainThread(() -> App.INSTANCE.tooltipManager.scheduleTip(tip, fragment, webView));
                    }
                }

                @Override
                @JavascriptInterface
                public void fireToast(String toastData) {
                    if (toastData != null && webView != null) {
                        App.runOnMainThread(() -> App.INSTANCE.toastManager.showToastFromJson(toastData));
                    }
                }
            }, "pugpigBridgeService");
        }
    }

    public static boolean isBridgeSafeUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        Uri uri = Uri.parse(url);
        if (uri == null) {
            return false;
        }

        if ("file".equals(uri.getScheme()) || "localhost".equals(uri.getHost())) {
            // We can always trust a local file
            return true;
        }
        else if (App.getConfig().liveDomain.equals(uri.getHost())) {
            // Host name matches the one in config
            return true;
        }
        else if (App.getConfig().secureDomains.contains(uri.getHost())) {
            // This is a secure domain
            return true;
        }

        return false;
    }

    /**
     * Each configured value has its placeholders resolved, then is appended. The original Uri is
     * returned when nothing is configured. appendQueryParameter does not replace existing
     * parameters, so a key already in the URL appears twice.
     */
    public static Uri injectConfigQueryParamsForUri(Uri srcUri) {
        HashMap<String, String> injectParams = App.getConfig().getInjectedQueryParamsForUri(srcUri);

        if (injectParams.isEmpty()) {
            return srcUri;
        }

        Uri.Builder uriBuilder = srcUri.buildUpon();

        for (String key : injectParams.keySet()) {
            String val = StringUtils.stringWithSubstitutions(injectParams.get(key), (subKey) -> {
                if (subKey == null) {
                    return "";
                }
                else if ("access_token".equals(subKey)) {
                    String thirdPartyAuthToken = App.getAuth().activeThirdPartyToken();

                    return (thirdPartyAuthToken != null ? thirdPartyAuthToken : "");
                }
                else if (subKey.startsWith("userinfo.")) {
                    // For example, userinfo.email looks up "email" in the user info map; the value
                    // is cast to String.
                    String userInfoKey = subKey.substring("userinfo.".length());
                    String userInfoVal = (String) App.getAuth().userInfo().get(userInfoKey);

                    return (userInfoVal != null ? userInfoVal : "");
                }
                else if (subKey.equals("app.darkmode")) {
                    // Maps the app's night-mode setting to Light, Dark or System; follow-system
                    // and any unknown value give System.
                    switch (App.userDarkmodeSetting()) {
                        case AppCompatDelegate.MODE_NIGHT_NO:
                            return "Light";
                        case AppCompatDelegate.MODE_NIGHT_YES:
                            return "Dark";
                        case AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM:
                        default:
                            return "System";
                    }
                }

                // Unrecognised placeholder keys resolve to an empty string.
                return "";
            });

            uriBuilder.appendQueryParameter(key, val);
        }

        return uriBuilder.build();
    }

    public static String injectConfigQueryParamsForUrl(String srcUrl) {
        // Null in gives null out; otherwise the URL goes through Uri parsing and back to a string.
        if (srcUrl == null) {
            return null;
        }

        return injectConfigQueryParamsForUri(Uri.parse(srcUrl)).toString();
    }

    /**
     * On the first call in a process, the stored preference is used if present; otherwise WebView
     * is probed. Later calls return the cached field, which configureWebView's probe may have
     * updated.
     */
    public static boolean darkModeIsFeasible() {
        if (cachedDarkModeSupport == null) {
            if (App.getSharedPreferences().contains("com.altero.bolt.darkmode_supported")) {
                cachedDarkModeSupport = App.getSharedPreferences().getBoolean("com.altero.bolt.darkmode_supported", false);
            } else {
                cachedDarkModeSupport = validatedDarkModeIsFeasible();
            }
        }

        return cachedDarkModeSupport;
    }

    private static boolean validatedDarkModeIsFeasible() {
        boolean nowIsFeasible = false;

        try {
            // Both force-dark features must be reported; any Throwable from the check leaves the
            // result false.
            nowIsFeasible = (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK) &&
                             WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY));
        } catch (Throwable t) {
        }

        // Persist the result when it changed
        if (cachedDarkModeSupport == null || nowIsFeasible != cachedDarkModeSupport) {
            cachedDarkModeSupport = nowIsFeasible;

            App.getSharedPreferences().edit().putBoolean("com.altero.bolt.darkmode_supported", nowIsFeasible).apply();
        }

        return nowIsFeasible;
    }

    /**
     * Tries the stored preference first and probes WebView only when the preference is missing or
     * holds null.
     */
    public static String getDefaultUserAgent() {
        if (cachedDefaultUserAgent == null) {
            if (App.getSharedPreferences().contains("com.altero.bolt.default_user_agent")) {
                cachedDefaultUserAgent = App.getSharedPreferences().getString("com.altero.bolt.default_user_agent", null);
            }

            if (cachedDefaultUserAgent == null) {
                cachedDefaultUserAgent = validatedDefaultUserAgent();
            }
        }

        return cachedDefaultUserAgent;
    }

    /**
     * Set on the first probe so the live WebView agent is queried at most once per process while a
     * cached value exists.
     */
    static boolean hasValidatedCachedDefaultUserAgent = false;

    // Reads the WebView default user agent once per run and persists it when it changed
    @SuppressWarnings("WeakerAccess")
    public static String validatedDefaultUserAgent() {
        // Later calls skip WebView entirely; if the cache has since become null, the probe runs
        // again.
        if (hasValidatedCachedDefaultUserAgent && cachedDefaultUserAgent != null) {
            return cachedDefaultUserAgent;
        }

        hasValidatedCachedDefaultUserAgent = true;

        // Kept if the WebView query throws, and then cached and persisted like a real agent.
        String result = "???";

        try { result = WebSettings.getDefaultUserAgent(App.getContext()); } catch (Throwable ignored) {}

        if (cachedDefaultUserAgent == null || !cachedDefaultUserAgent.equals(result)) {
            cachedDefaultUserAgent = result;

            App.getSharedPreferences().edit().putString("com.altero.bolt.default_user_agent", result).apply();
        }

        return result;
    }

    /**
     * Only pages passing isBridgeSafeUrl are changed. For example, with a font size of 1.2 the
     * script is "(1.200000*100) + '%'", giving 120%; %% in the format yields a literal percent
     * sign.
     */
    public static void injectFontSize(WebView webView, String url) {
        if (WebViewHelper.isBridgeSafeUrl(url)) {
            webView.evaluateJavascript(String.format(Locale.US, "document.documentElement.style.fontSize = (%f*100) + '%%';", App.activeFontSize()), null);
        }
    }
}
