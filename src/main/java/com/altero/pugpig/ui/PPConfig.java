/*
 * Loads the app's configuration from a property-list file into a lazily created singleton and
 * answers typed lookups against it. Loading first tries a dynamic-bundle copy of the file and
 * falls back to the bundled asset. Every lookup first tries a device-specific key and then the
 * plain key. Feature flags live inside a nested "Features" dictionary. Font sizes and archive
 * durations are cached and cleared whenever a different file is loaded. Static helpers build
 * version, device and web-view description strings from package and build information.
 */
package com.altero.pugpig.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.datasource.DocumentExtendedDataSource;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.PPDynamicBundleManager;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.net.auth.PPPurchasesManager;
import com.altero.pugpig.panemanagement.SinglePanePartitioning;
import com.altero.pugpig.products.lib.BuildConfig;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.toolbar.PPToolbarVisibility;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PropertyList;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

public class PPConfig {

    /**
     * Root of the parsed property list; may be null before loading succeeds, and every lookup
     * helper tolerates that.
     */
    private Dictionary configDict;
    /**
     * URL the current configDict came from, used to skip re-parsing the same file.
     */
    private URL configURL;

    private static PPConfig sharedInstance;

    private PPConfig() {}

    /**
     * Created and loaded on the first call, then reused for every later call.
     */
    public static PPConfig sharedConfig() {
        if (sharedInstance == null)
            sharedInstance = new PPConfig().init();
        return sharedInstance;
    }

    private PPConfig init() {
        return initWithListNamed("Config");
    }

    private PPConfig initWithListNamed(String name) {
        // An empty result means no dynamic copy exists, so only the bundled asset is tried.
        String configPath = PPDynamicBundleManager.pathForResource("assets/" + name + ".plist");
        if (!TextUtils.isEmpty(configPath)) { // dynamic assets
            try {
                setConfigDict(URLUtils.URLWithString("file://" + configPath));
            } catch (Exception e) {
                // After a failure configDict is unchanged; on first load it is still null, so the
                // fallback below runs.
                PPLog.Log("PPConfig: initWithListNamed: ERROR: %s %s, falling back", configPath, e.getLocalizedMessage());
            }
        }
        // Runs only when nothing is loaded yet, so on a reload a previously loaded dictionary is
        // kept rather than replaced by the bundled one.
        if (configDict == null) {// falling back to original
            setConfigDict(URLUtils.URLWithString("file:///android_asset/" + name + ".plist"));
        }
        return this;
    }

    private void setConfigDict(URL url) {
        // Loading the same URL again does nothing, so reloadConfig only changes state when the
        // resolved path differs.
        if (!url.equals(configURL)) {
            configDict = (Dictionary) PropertyList.withContentsOfURL(url);
            // Both caches were derived from the old dictionary and must be rebuilt lazily from the
            // new one.
            cachedFontSizes = null;
            cachedAutoArchiveDurations = null;
            configURL = url;
            PPLog.Log("PPTheme: setConfigDict LOADED: %s", url);
        }
    }

    public static void reloadConfig() {
        PPConfig.sharedConfig().init();
    }

    public ArrayList endpoints() {
        return this.arrayForKey("OPDS Feeds");

    }

    public ArrayList authProviders() {
        // The list clone is shallow, so the provider dictionaries are the same objects held in
        // configDict and the defaults below are written into the loaded config itself.
        ArrayList authProviders = (ArrayList) this.arrayForKey("Authorisation").clone();
        // fill in default methods and parameters for pugpig providers
        for (Dictionary provider : (ArrayList<Dictionary>) authProviders) {
            String store = (String) provider.objectForKey("Store");
            // Defaults apply to providers with no Store entry or with the built-in store name,
            // compared case-insensitively; all others are left untouched.
            if (store != null && !store.equalsIgnoreCase("pugpig")) {
                continue;
            }
            // Only a missing entry is defaulted, so an explicit false in the config is kept.
            if (provider.objectForKey("Should POST") == null) {
                provider.setBool(true, "Should POST");
            }
            Dictionary methods = (Dictionary) provider.objectForKey("Methods");
            if (methods == null) {
                methods = new Dictionary();
            }
            if (methods.objectForKey("Sign In") == null) {
                methods.setObject("sign_in", "Sign In");
            }
            if (methods.objectForKey("Renew Token") == null) {
                methods.setObject("renew_token", "Renew Token");
            }
            if (methods.objectForKey("Verify Subscription") == null) {
                methods.setObject("verify_subscription", "Verify Subscription");
            }
            if (methods.objectForKey("Edition Credentials") == null) {
                methods.setObject("edition_credentials", "Edition Credentials");
            }
            // Written back because methods may be a newly created dictionary not yet attached to
            // the provider.
            provider.setObject(methods, "Methods");
            Dictionary parameters = (Dictionary) provider.objectForKey("Parameters");
            if (parameters == null) {
                parameters = new Dictionary();
            }
            if (parameters.objectForKey("Token") == null) {
                parameters.setObject("token", "Token");
            }
            if (parameters.objectForKey("Product ID") == null) {
                parameters.setObject("product_id", "Product ID");
            }
            if (parameters.objectForKey("Device ID") == null) {
                parameters.setObject("uuid", "Device ID");
            }
            provider.setObject(parameters, "Parameters");
        }
        return authProviders;
    }

    private static String googlePlayPublicKey;
    /**
     * Cached in a static field that survives config reloads; the first provider whose Store
     * matches wins, and if none matches the search repeats on every call.
     */
    public String googlePlayPublicKey() {
        if (googlePlayPublicKey == null) {
            ArrayList authProviders = this.authProviders();
            if (authProviders != null) {
                for (Object o : authProviders) {
                    Dictionary d = (Dictionary) o;
                    if ("google".equalsIgnoreCase((String) d.objectForKey("Store"))) {
                        googlePlayPublicKey = (String) d.objectForKey("Key");
                        break;
                    }
                }
            }
        }

        return googlePlayPublicKey;
    }

    public Dictionary userDetails() {
        return this.dictionaryForKey("Capture User Details");
    }

    private String urbanAirshipKey() {
        return this.stringForKey("Urban Airship Key");
    }

    private String urbanAirshipSecret() {
        return this.stringForKey("Urban Airship Secret");
    }

    private String googleAnalyticsTrackingID() {
        String val = stringForKey("Google Analytics Tracking ID");
        // Treats an empty value the same as a missing one.
        return (val == null || val.equals("")) ? null : val;
    }

    public Dictionary analyticsDictionary() {
        String key = "Analytics";
        Dictionary dict = dictionaryForKey(key);

        // The legacy root-level tracking ID is consulted only when the Analytics dictionary is
        // missing or empty. When present it is wrapped as {KGGoogleAnalytics: {tracking ID}};
        // otherwise an empty dictionary is returned, never null.
        if (dict == null || dict.map().isEmpty()) {
            // The google analytics tracking should be part of the analytics dictionary rooted by the "KGGoogleAnalytics" key
            dict = new Dictionary();

            String val = googleAnalyticsTrackingID();

            if (val != null && !val.equals("")) {
                Log.w("WARNING", "Storing the Google Analytics tracking ID at the root level is deprecated, please make the key a child of a \\\"GoogleAnalytics\\\" dictionary inside the root level \\\"Analytics\\\" dictionary");
                Dictionary analyticsDict = new Dictionary();
                analyticsDict.setObject(val, "Google Analytics Tracking ID");
                dict.setObject(analyticsDict, "KGGoogleAnalytics");
            }
        }

        return dict;
    }

    public Dictionary pushProviderDictionary() {
        return dictionaryForKey("Push Provider");
    }

    public ArrayList<Dictionary> accountProviders() {
        return arrayForKey("Accounts");
    }

    public ArrayList<Dictionary> settingsProviders() {
        return arrayForKey("Settings");
    }

    public ArrayList<Dictionary> filterProviders() {
        // Unlike arrayForKey, this returns null when the key is absent.
        return (ArrayList<Dictionary>) objectForKey(configDict, "Filters");
    }

    public Dictionary tocProviders() {
        return dictionaryForKey("TableOfContentsProviders");
    }

    public Dictionary commandUrlProviders() {
        return dictionaryForKey("Custom Command Urls");
    }

    public boolean enableScrapbooking() {
        return castBoolean(featureForKey("Enable Scrapbooking"));
    }

    public boolean enableWishlist() {
        return castBoolean(featureForKey("Enable Wishlist"));
    }

    public boolean enableTextResize() {
        return castBoolean(featureForKey("Enable Text Resize"));
    }

    public boolean enableNightMode() {
        return castBoolean(featureForKey("Enable Night Mode"));
    }

    public boolean enableReset() {
        return castBoolean(featureForKey("Enable Reset"));
    }

    public boolean enableSearch() {
        // Online search alone is enough to enable search.
        return enableOnlineSearch() || castBoolean(featureForKey("Enable Search"));
    }

    public boolean enableOnlineSearch() {
        return castBoolean(featureForKey("Enable Online Search"));
    }


    /**
     * Flags given a true default are on unless the config explicitly sets false.
     */
    public boolean enableSandboxReset() {
        return castBoolean(featureForKey("Enable Sandbox Reset"), true);
    }

    public boolean enableDocPicker() {
        return castBoolean(featureForKey("Enable Storefront"), true);
    }

    public boolean enableProgressiveDownload() {
        return castBoolean(featureForKey("Enable Progressive Download"), false);
    }

    public boolean enableAnalyticsOptOut() {
        return castBoolean(featureForKey("Enable Analytics Optout"), true);
    }

    public boolean enableCanZoomPages() {
        return castBoolean(featureForKey("Enable Zoomed Pages"), true);
    }

    public boolean enableAutoOpenToC() {
        return castBoolean(featureForKey("Enable Auto Open TOC"), false);
    }

    public boolean enablePullToRefresh() {
        return castBoolean(featureForKey("Enable Pull To Refresh TOC"), false);
    }


    public boolean enableAutoDocumentOpen() {
        // Requires the storefront flag too, which defaults to true, so auto-open works when only
        // this flag is set.
        return castBoolean(featureForKey("Enable Auto Open Document"), false) && this.enableDocPicker();
    }

    public boolean enableLatestNews() {
        return castBoolean(featureForKey("Enable Latest News"));
    }

    public boolean openLinksInExternalBrowser() {
        return castBoolean(featureForKey("Open External Links In Browser"), true);
    }

    public boolean enableDownloadNotifications() {
        return castBoolean(featureForKey("Enable Download Notifications"), true);
    }

    public boolean hidePoweredByPugpig() {
        // Read from the root of the config, not from the Features dictionary.
        return booleanForKey("Hide Powered By Pugpig");
    }

    public boolean enableToolbarMargin() {
        return false;
    }

    public boolean hasCustomDebugLogEmailAddress() {
        String result = this.stringForKey("Log Email Address");
        // Only a non-empty string counts; a missing or non-string value gives the empty string and
        // so false.
        if (result != null && result.length() > 0) {
            return true;
        }
        return false;
    }

    public String debugLogEmailAddress() {
        // The built-in address is returned when the configured value is missing, non-string or
        // empty.
        return this.stringForKey("Log Email Address", "\"Support Team\" <support@example.com>");
    }

    public PPToolbarVisibility toolbarVisibility() {
        PPToolbarVisibility toolbarVisibility = PPToolbarVisibility.Auto;
        Object featureObject = featureForKey("Toolbar Visibility");

        if (featureObject != null) {
            // A number is taken as the enum ordinal; a string is matched case-insensitively, so
            // "autotop" gives AutoTop, and any other string keeps Auto.
            if (Number.class.isAssignableFrom(featureObject.getClass())) {
                toolbarVisibility = PPToolbarVisibility.values()[((Integer) featureObject).intValue()];
            } else if (String.class.isAssignableFrom(featureObject.getClass())) {
                if (((String) featureObject).toUpperCase(Locale.getDefault()).equals("AUTO"))
                    toolbarVisibility = PPToolbarVisibility.Auto;
                else if (((String) featureObject).toUpperCase(Locale.getDefault()).equals("AUTOTOP"))
                    toolbarVisibility = PPToolbarVisibility.AutoTop;
                else if (((String) featureObject).toUpperCase(Locale.getDefault()).equals("ALWAYS"))
                    toolbarVisibility = PPToolbarVisibility.Always;
            }
        }

        return toolbarVisibility;
    }

    private ArrayList<Float> cachedFontSizes;

    public ArrayList<Float> fontSizes() {
        // getting the font sizes
        if (cachedFontSizes == null) {
            // The list comes straight from the config dictionary, so the conversion below rewrites
            // that list in place.
            cachedFontSizes = (ArrayList<Float>) featureForKey("Font Sizes");
            int i = 0;
            if (cachedFontSizes != null) {
                // ensure that we have floats and not doubles
                for (Number d : cachedFontSizes) {
                    // Replaces each element with its float value, so a parsed 1.5 double is stored
                    // as 1.5f at the same index.
                    cachedFontSizes.set(i++, d.floatValue());
                }
            } else {
                // Used only when the Features dictionary has no Font Sizes entry.
                Float[] defaultSizes = new Float[]{1.0f, 1.5f, 2.0f};
                cachedFontSizes = new ArrayList<Float>(Arrays.asList(defaultSizes));
            }
        }

        return cachedFontSizes;
    }

    private int[] cachedAutoArchiveDurations;

    public int[] autoArchiveDurations() {
        if (cachedAutoArchiveDurations == null) {
            Object featureObject = featureForKey("Automatic archive durations");
            if (featureObject != null) {
                // The array is sized to the config list, so an entry that is not a number stays 0
                // and is reported as a developer analytics event instead of aborting.
                cachedAutoArchiveDurations = new int[((ArrayList) featureObject).size()];

                for (int i = 0; i < ((ArrayList) featureObject).size(); i++) {
                    try {
                        Number archiveDuration = (Number) ((ArrayList) featureObject).get(i);
                        cachedAutoArchiveDurations[i] = archiveDuration.intValue();
                    } catch (Exception ex) {
                        KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat(
                                "ERROR: %s-> %s",
                                ((ArrayList) featureObject).get(i),
                                ex.getLocalizedMessage()));
                    }

                }
            } else {
                // Defaults used only when the key is absent; the result is cached until a
                // different config file is loaded.
                cachedAutoArchiveDurations = new int[]{31, 93, 186};
            }
        }
        return cachedAutoArchiveDurations;
    }

    public int defaultAutoArchiveDuration() {
        // Absent means 0.
        Integer result = (Integer) featureForKey("Default Automatic Archive Duration");
        if (result != null) {
            return result.intValue();
        } else {
            return 0;
        }
    }

    public int returnToFrontPageTimeoutInSeconds() {
        Object result = featureForKey("Return to front page timeout");
        if (result != null) {
            return ((Integer) result).intValue();
        } else {
            return 0;
        }
    }

    //------------------------------------
    // pane management
    //

    public Class paneManagerClassForDocument(Document document) {
        // The document is not consulted; every document gets the scrolling model, which maps to
        // single-pane partitioning like every other model.
        PPPaneModel paneModel = PPPaneModel.Scrolling;
        return paneManagerForModel(paneModel);
    }

    public Class paneManagerForDatasource(DocumentExtendedDataSource dataSource) {
        return paneManagerForModel(paneModelForDataSource(dataSource));
    }

    // Every pane model currently uses single pane partitioning
    private Class paneManagerForModel(PPPaneModel paneModel) {
        return SinglePanePartitioning.class;
    }

    /**
     * Counts per-page models and picks by majority: 3 vertical and 2 horizontal pages give
     * Vertical, 2 and 2 give Horizontal, and no pages, a null source or only scrolling pages give
     * Scrolling.
     */
    private PPPaneModel paneModelForDataSource(DocumentExtendedDataSource dataSource) {
        int horizontalCount = 0;
        int verticalCount = 0;

        if (dataSource != null) {
            for (int i = 0; i < dataSource.numberOfPages(); i++) {
                PPPaneModel pageViewPaneModel = paneModelForPage(i, dataSource);
                if (pageViewPaneModel == PPPaneModel.Horizontal)
                    horizontalCount++;
                else if ((pageViewPaneModel == PPPaneModel.Vertical))
                    verticalCount++;
            }
            if (verticalCount > horizontalCount)
                return PPPaneModel.Vertical;

            else if (horizontalCount > 0)
                return PPPaneModel.Horizontal;
        }
        return PPPaneModel.Scrolling;
    }

    private PPPaneModel paneModelForPage(int pageNumber, DocumentExtendedDataSource dataSource) {
        PPPaneModel result = PPPaneModel.Scrolling;
        if (dataSource != null) {
            // Only the first value of the page's pane-model property is used.
            ArrayList props = dataSource.propertiesForPageNumber(pageNumber, "http://schema.pugpig.com/pane_model");

            if (props != null && props.size() > 0) {
                Object paneModel = props.get(0);
                if (paneModel != null) {
                    if (Number.class.isAssignableFrom(paneModel.getClass())) {
                        // A numeric value is taken as the enum ordinal; strings are matched
                        // case-insensitively and anything unrecognised stays Scrolling.
                        result = PPPaneModel.values()[((Integer) paneModel).intValue()];
                    } else if (String.class.isAssignableFrom(paneModel.getClass())) {
                        if (((String) paneModel).toUpperCase(Locale.getDefault()).equals("HORIZONTAL"))
                            result = PPPaneModel.Horizontal;
                        if (((String) paneModel).toUpperCase(Locale.getDefault()).equals("VERTICAL"))
                            result = PPPaneModel.Vertical;
                    }
                }
            }
        }
        return result;
    }

    //------------------------------------
    // version info
    //

    public static String versionString() {
        // versionName has the form "major (hash)", so splitting on " (" leaves just the major
        // part.
        return versionName().split(" \\(")[0];
    }

    private static String appVersionName;
    private static int appVersionCode;
    private static String appPackageName;
    private static String appModifiedDates;

    private static final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    private static void initAppVersionInfo() {
        if (appVersionName == null) {
            // Set before the lookup, so a failed lookup leaves "n/a" and is not retried because
            // the field is no longer null.
            appVersionName = "n/a";
            try {
                PackageInfo packageInfo = Application.context().getPackageManager().getPackageInfo(Application.context().getPackageName(), 0);
                appVersionName = packageInfo.versionName;
                appVersionCode = packageInfo.versionCode;
                appPackageName = packageInfo.packageName;

                // Produces "last update time [first install time]".
                appModifiedDates = StringUtils.machineFormat(
                        "%s [%s]",
                        dateFormat.format(new Date(packageInfo.lastUpdateTime)),
                        dateFormat.format(new Date(packageInfo.firstInstallTime)));

            } catch (PackageManager.NameNotFoundException e) {
                PPLog.Log("Could not get version info: %s", e.getMessage());
            }
        }
    }

    private static int appVersionCode() {
        initAppVersionInfo();
        return appVersionCode;
    }

    public static String appVersionName(boolean trimIntermediateVersion) {
        initAppVersionInfo();
        String[] subVersions = appVersionName.split("\\.");
        // Only a false argument with more than three dot-separated parts trims: the last two parts
        // are dropped, so "1.2.3.4.5" becomes "1.2.3". A true argument returns the full name.
        if ((trimIntermediateVersion == false) && (subVersions.length > 3)) {
            StringBuilder sb = new StringBuilder(subVersions[0]);
            for (int i = 1; i < subVersions.length - 2; i++) {
                sb.append(".");
                sb.append(subVersions[i]);
            }
            return sb.toString();
        }

        return appVersionName;
    }

    private static String targetGitHash() {
        String result = "";
        try {
            String versionName = appVersionName(true);
            if (versionName != null) {
                String[] subVersions = versionName.split("\\.");
                if (subVersions.length > 3) {
                    // The second-to-last part is read as decimal, turned into hex and cut to its
                    // last three digits: "1.2.3.10.5" gives "a", padded to "000a", then "Target
                    // 00a". A parse failure leaves the empty result.
                    result = "000" + Integer.toHexString(Integer.parseInt(subVersions[subVersions.length - 2]));
                    result = "Target " + result.substring(result.length() - 3);
                }
            }
        } catch (Exception e) {
            // do nothing
        }
        return result;
    }

    public static String appVersionExpanded(boolean includeTimestamp) {
        String result = StringUtils.machineFormat("%s (%s)", appVersionName(true), appVersionCode());

        if (includeTimestamp) {
            // Codes above one billion are treated as seconds since the epoch and multiplied by
            // 1000 for Date, adding a formatted build time.
            if (appVersionCode() > 1000000000) {
                result = StringUtils.machineFormat("%s [%s]", result, dateFormat.format(new Date(appVersionCode() * 1000L)));
            }
            if (!targetGitHash().isEmpty())
                result = StringUtils.machineFormat("%s [%s]", result, targetGitHash());
        }
        return result;
    }


    public static String androidVersion() {
        // The security-patch field only exists from API 23, so older versions get an empty last
        // part.
        return StringUtils.machineFormat("%s API %s (%s) %s",
                Build.VERSION.RELEASE,
                Build.VERSION.SDK_INT,
                Build.VERSION.INCREMENTAL,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Build.VERSION.SECURITY_PATCH : "");
    }

    private static String webViewVersion;

    public static String webViewVersion() {
        // Builds a WebView just to read its user-agent string and caches it; a missing context or
        // a failure leaves the field null, so the next call tries again.
        if (webViewVersion == null&&Application.context()!=null) {
            try {
                WebView wv = new WebView(Application.context());
                webViewVersion = wv.getSettings().getUserAgentString();
            } catch (Exception e) {
                // do nothing
            }
        }
        return webViewVersion;
    }

    public static String deviceInfo() {
        return StringUtils.machineFormat("%s %s %s (%s) [%s]", Build.MANUFACTURER, Build.BRAND, Build.MODEL, Build.BOOTLOADER, Build.ID);
    }

    public static String appMetaData() {
        // Reads fields that only initAppVersionInfo fills, and does not call it, so they stay null
        // until another version method has run.
        return StringUtils.machineFormat("%s (Updated %s)", appPackageName, appModifiedDates);
    }

    public static String versionBuild() {
        return BuildConfig.PPFM_GIT_HASH;
    }

    public static String versionName() {
        return BuildConfig.PPFM_MAJOR_VERSION + " (" + BuildConfig.PPFM_GIT_HASH + ")";
    }

    //------------------------------------
    // Helper methods
    //


    private Object objectForKey(Dictionary dict, String key) {
        if ((dict == null) || (key == null)) return null;
        // A suffixed key such as "Features~phone" or "Features~tablet" overrides the plain key for
        // the current device type.
        Object pval = dict.objectForKey(StringUtils.machineFormat(PPTheme.isPhone() ? "%s~phone" : "%s~tablet", key));

        if (pval == null) {
            pval = dict.objectForKey(key);
        }
        return pval;
    }

    private String castString(Object val) {
        // Anything other than a String, including null, becomes the empty string.
        return val instanceof String ? (String) val : "";
    }

    private boolean castBoolean(Object val) {
        return this.castBoolean(val, false);
    }

    private boolean castBoolean(Object val, boolean defaultValue) {
        if (val == null) {
            return defaultValue;
        } else if (val instanceof Boolean) {
            return ((Boolean) val).booleanValue();
        } else {
            // A non-boolean value is reported as a developer analytics event and yields false even
            // when the default is true.
            KGAnalyticsManager.sharedInstance().trackDeveloperEvent(StringUtils.machineFormat("Expected boolean value in Config.plist, but got: %s", val));
            return false;
        }
    }

    private Dictionary castDictionary(Object val) {
        // Callers never receive null; a missing or wrong-typed value becomes an empty dictionary.
        return val instanceof Dictionary ? (Dictionary) val : new Dictionary();
    }

    public String stringForKey(String key) {
        return castString(objectForKey(configDict, key));
    }

    public String stringForKey(String key, String defaultValue) {
        // Falls back to the default when the value is missing, not a string, or empty.
        return TextUtils.isEmpty(castString(objectForKey(configDict, key))) ? defaultValue : castString(objectForKey(configDict, key));
    }

    public boolean booleanForKey(String key) {
        return this.castBoolean(objectForKey(configDict, key));
    }

    public Dictionary dictionaryForKey(String key) {
        return this.castDictionary(objectForKey(configDict, key));
    }

    private String stringFromDictioneryForKey(String dictionaryKey, String valueKey) {
        Dictionary dict = dictionaryForKey(dictionaryKey);
        Object objVal = dict.objectForKey(valueKey);
        if (objVal != null) {
            String result = (String) objVal;
            // Returns null for both a missing and an empty value.
            if (result.length() != 0) {
                return result;
            }
        }

        return null;
    }

    private Object featureForKey(String key) {
        // The device suffix applies only to the "Features" key itself; keys inside it are looked
        // up without a suffix.
        Dictionary dictionary = castDictionary(objectForKey(configDict, "Features"));
        Object object = dictionary.objectForKey(key);
        return object;
    }

    public ArrayList arrayForKey(String key) {
        Object obj = objectForKey(configDict, key);
        if (obj == null) {
            // A missing key yields a new empty list, so callers can iterate without a null check.
            obj = new ArrayList();
        }
        return (ArrayList) obj;
    }

    private static Boolean developmentMode = null;

    public static boolean isDevelopmentMode() {
        // Cached only once the files directory exists; before that each call returns true without
        // caching.
        if (developmentMode == null&&Application.filesDir()!=null) {
            developmentMode = PPConfig.sharedConfig().booleanForKey("Enable Development Mode");

            if (developmentMode) {
                PPLog.Log("Development mode enabled");
            }
        }
        return developmentMode == null ? true : developmentMode.booleanValue();
    }

    @Deprecated
    public static boolean showDebugLog() {
        return isDevelopmentMode();
    }



    public String storeName() {
        // Tries the single-item store name, then the subscription store name, then the string
        // resource, accepting a name only if it is one of the two recognised stores; otherwise it
        // ends with the fixed default.
        String storeName = PPPurchasesManager.sharedManager().nameOfSingleItemAppStore().toLowerCase();

        if (!storeName.equals("amazon") && !storeName.equals("googleplay")) {
            storeName = PPPurchasesManager.sharedManager().nameOfSubscriptionAppStore().toLowerCase();
        }
        if (!storeName.equals("amazon") && !storeName.equals("googleplay")) {
            storeName = Application.context().getResources().getString(R.string.app_store);
        }
        if (!storeName.equals("amazon") && !storeName.equals("googleplay")) {
            storeName = "googleplay";
        }
        return storeName;
    }
}
