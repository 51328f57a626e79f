/*
 * Holds the single app-wide instance that builds the reader's shared services and hands them out.
 * init runs once per process while holding startupLock. It sets up preferences, logging, device
 * and session, then loads the active configuration bundle and registers analytics, consent and ad
 * providers. Next it picks a paywall manager from the config and wires the HTTP downloader, cache,
 * edition library, catalog feed and local web server, then unlocks and broadcasts AppIsReady.
 * Other code reaches these services through the static getters, which return null until init has
 * assigned the matching field; awaitReady waits on the same lock.
 */
package com.altero.pugpigbolt;

import android.app.Activity;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigaudio.domain.AudioDownloadManager;
import com.altero.pugpigaudio.io.AudioPlayerCache;
import com.altero.pugpigaudio.util.AudioPreferences;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppUtils;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.android.ReviewManager;
import com.altero.pugpigbolt.android.SandboxReset;
import com.altero.pugpigbolt.android.Share;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.BoltTheme;
import com.altero.pugpigbolt.domain.CatalogFeed;
import com.altero.pugpigbolt.domain.EditionLibrary;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.Session;
import com.altero.pugpigbolt.domain.Story;
import com.altero.pugpigbolt.domain.URLRewriter;
import com.altero.pugpigbolt.domain.ZephrPaywallParameters;
import com.altero.pugpigbolt.io.Log;
import com.altero.pugpigbolt.io.TextStore;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.Cache;
import com.altero.pugpigbolt.net.DownloaderCookieManager;
import com.altero.pugpigbolt.net.NewDownloader;
import com.altero.pugpigbolt.net.ads.AdProvider;
import com.altero.pugpigbolt.net.analytics.AnalyticsDispatcher;
import com.altero.pugpigbolt.net.analytics.AnalyticsProvider;
import com.altero.pugpigbolt.net.analytics.Push;
import com.altero.pugpigbolt.net.consent.ConsentProvider;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.net.firebase.AppFirebaseMessagingService;
import com.altero.pugpigbolt.net.noxy.WebServer;
import com.altero.pugpigbolt.net.paywall.MeteredPaywallManager;
import com.altero.pugpigbolt.net.paywall.PaywallManager;
import com.altero.pugpigbolt.net.paywall.StandardPaywallManager;
import com.altero.pugpigbolt.net.paywall.ZephrPaywallManager;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.toast.ToastManager;
import com.altero.pugpigbolt.ui.tooltips.TooltipManager;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.MatcherExtKt;
import com.altero.pugpigbolt.util.PersistentKVStore;
import com.altero.pugpigbolt.util.StringUtils;
import com.altero.pugpigbolt.viewmodel.ScrollPosition;
import com.altero.pugpigbolt.work.BoltWorker;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.ref.WeakReference;
import java.net.CookieHandler;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

/**
 * A single-constant enum gives exactly one instance, reached as App.INSTANCE; the static accessors
 * below all read or write its fields.
 */
public enum App {
    INSTANCE;

    /**
     * Appended to sourceBaseUrl in init to form the timeline page URL; the cached copy of that
     * page is later scanned for a version string.
     */
    public static final String BOLT_STOREFRONT_PATH = "/bolt_storefront.html";
    public static final String BOLT_TIMELINE_PATH = "/bolt_timeline.html";

    /**
     * One client shared by the whole process and created when the class loads; init hands it to
     * the downloader, so every download shares its connection pool.
     */
    public static final OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Static cache of the notification permission state: "authorised" or "denied" once
     * updateNotificationStatus has run, otherwise whatever is stored in preferences, falling back
     * to "unknown".
     */
    private static String activeNotificationState = null;

    /**
     * Four threads, all with the same name; here the pool runs the purge of expired scroll
     * positions, and it is public so other code can queue work on it.
     */
    public final Executor backgroundExecutor = Executors.newFixedThreadPool(4, (Runnable r) ->
            new Thread(r, "com.altero.bolt.backgroundpool"));

    /**
     * A fair lock that init holds from start to finish; awaitReady blocks on it and isReady tests
     * it, and fairness hands it to waiting threads in arrival order.
     */
    private final ReentrantLock startupLock = new ReentrantLock(true);

    private Context applicationContext;
    private Log log;
    private Device device;
    private Session session;
    private Share share;
    /**
     * Weak references, so the singleton never keeps a finished activity alive; the matching
     * getters return null once the activity has been collected.
     */
    private WeakReference<Activity> foregroundActivity;
    private WeakReference<Activity> topmostActivity;

    private AnalyticsDispatcher analytics;
    private AdProvider adProvider;
    /**
     * Public and assigned only through addConsentProvider; init checks it to decide whether ads
     * may load at start-up.
     */
    public ConsentProvider consentProvider;
    private BoltConfig config;
    private URLRewriter urlRewriter;

    private Auth auth;

    private PaywallManager paywallManager;

    private DownloaderCookieManager cookieManager;
    private NewDownloader downloader;

    private EditionLibrary editionLibrary;
    private CatalogFeed catalogFeed;
    /**
     * Same value as localBaseUrl: the base URL the local web server reports after it binds.
     */
    private String noxyBaseUrl;
    private String boltTimelineHtmlUrl;
    private String boltStorefrontHtmlUrl;
    private String boltPropertiesUrl;

    private AudioPreferences audioPreferences;
    private BroadcastReceiver languageChangeReceiver;
    private LocalBroadcastManager localBroadcastManager;
    public ToastManager toastManager;
    public TooltipManager tooltipManager;

    /**
     * theme is always loaded from theme.json; darkTheme is loaded only when the config has a
     * "darkmode" settings item, and getTheme chooses between them.
     */
    private BoltTheme theme;
    private BoltTheme darkTheme;
    /**
     * localBaseUrl points at the local web server and sourceBaseUrl at https plus the live domain;
     * the URLRewriter built in init maps between the two.
     */
    public String localBaseUrl;
    public String sourceBaseUrl;
    /**
     * Set to true only by sendInstalledVersionEvents, on a launch that finds no stored version
     * name.
     */
    public boolean isFirstOpen;

    // Persistent k/v store
    public PersistentKVStore kvStore;

    /**
     * Sets up only the context, the preference file and a small log for tests; every other service
     * stays null, and because applicationContext is now set, a later init call returns at once.
     */
    public void initForTesting(Context context) {
        this.applicationContext = context;

        UserDefaults.settings = context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);
        this.log = new Log(context, "PugpigBolt", 524288, false);
    }

    /**
     * A non-null applicationContext marks an earlier call, so repeat calls return straight away
     * and do not wait for the lock.
     */
    public void init(Context context, String shareKey) {
        if (applicationContext != null) {
            return;
        }

        // The lock is taken before any field is set, so threads in awaitReady stay blocked until
        // the unlock near the end of this method.
        startupLock.lock();
        applicationContext = context;
        localBroadcastManager = LocalBroadcastManager.getInstance(applicationContext);

        // Intercept language change broadcast when the device changes its locale.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_LOCALE_CHANGED);
        // Registered on the context passed in, for ACTION_LOCALE_CHANGED only; each device locale
        // change re-runs locale selection on whatever bundle is active at that moment.
        languageChangeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Immediately update the active bundle with the new locale and reload localized strings.
                BoltBundle.activeBundle.revalidateLocales();
                // Reloaded after revalidateLocales so the overrides come from the newly chosen
                // locale instead of the old one.
                StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();
            }
        };
        // The receiver is only registered here; nothing in this class unregisters it.
        context.registerReceiver(languageChangeReceiver, intentFilter);

        // Set up the user defaults for simple preference storage
        UserDefaults.settings = context.getSharedPreferences("BoltUserDefaults", Context.MODE_PRIVATE);

        // Set up logging first
        this.log = new Log(context, "PugpigBolt",
                (AppUtils.isDebugMode()) ? 524288 : 4194304, AppUtils.isDebugMode());

        // Set up device and session
        this.device = new Device(context);
        // The session gets the local broadcast manager created above, so the manager has to exist
        // before this line.
        this.session = new Session(context, localBroadcastManager);
        this.share = new Share(context, shareKey);

        // In debug mode every WebView in the process also becomes open to remote content
        // debugging.
        if (AppUtils.isDebugMode()) {
            log.i("debug mode");
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Firebase is set up before the analytics providers are created; trackNonFatalException
        // only records anything when Firebase reports itself available.
        AppFirebase.initialise();

        initAudio();

        tooltipManager = new TooltipManager();
        toastManager = new ToastManager();
        SandboxReset.sharedInstance().onApplicationCreate(context);

        // Version 0 selects the stock bundle, as the fallback branches below show.
        int activeConfigurationVersion = 0;
        try {
            activeConfigurationVersion = activeConfigurationVersion();
            // If stored dynamic bundle version lower than stock - fallback to stock bundle
            int stockVersion = App.getVersionCode();
            // The stored version is compared with the app's version code. Example: version code
            // 120 with stored version 110 clears the stored value to 0 and loads the stock bundle;
            // stored 130 is kept; an equal value is kept as well.
            if (stockVersion > activeConfigurationVersion) {
                log.d("WARNING: Reverting to stock bundle " + App.getVersionCode()
                        + " because active dynamic bundle " + activeConfigurationVersion
                        + " is older.");

                setActiveConfigurationVersion(0);
                activeConfigurationVersion = 0;
            }

            // With config updates disallowed, this launch uses the stock bundle, but the stored
            // version preference is left as it is.
            if (!AppUtils.allowConfigUpdates())
                activeConfigurationVersion = 0;

            // Loads the bundle, its localized strings, the config and the themes; a failure in any
            // of them lands in the catch below.
            setActiveBundle(activeConfigurationVersion);
        } catch (Exception e) {
            // This reads the stored preference again, not the local variable. A stored 0 means the
            // stock bundle itself failed, so the exception is rethrown and init stops without
            // releasing startupLock.
            if (activeConfigurationVersion() == 0) {
                throw e;
            }
            // Failing at launch with a remote version, fall back to the stock bundle
            log.d("ERROR: failed to load dynamic bundle "
                    + activeConfigurationVersion()
                    + " at startup. Reverting to stock bundle.\n" + e);
            // The stored version is cleared so later launches start from the stock bundle too; a
            // second failure here is not caught and leaves init.
            setActiveConfigurationVersion(0);
            setActiveBundle(activeConfigurationVersion());
        }

        ReviewManager.trackLaunch();
        // Auth is built now, but its providers are only added further down, after the downloader,
        // library and key-value store exist.
        auth = new Auth();

        // Builds the analytics dispatcher and may assign consentProvider, so it must run before
        // the consent check below and before anything that calls analytics.
        addAnalyticsProviders();

        // With no consent provider, ads load at once. With one, ads load only when consent is
        // obtained or not required; in any other status adProvider stays null until
        // loadAdProviderIfNeeded is called again.
        if (consentProvider == null) {
            loadAdProviderIfNeeded();
        } else {
            ConsentProvider.Status currentStatus = consentProvider.getConsentStatus();
            if (currentStatus == ConsentProvider.Status.obtained
                    || currentStatus == ConsentProvider.Status.not_required) {
                loadAdProviderIfNeeded();
            }
        }

        // pushDispatcher is only set when the configured push provider was loaded and implements
        // Push, so the messaging token is requested only in that case.
        if (analytics.pushDispatcher != null) {
            AppFirebaseMessagingService.getFCMToken();
        }

        BoltConfig localConfig = getConfig();

        BoltConfig.Paywall paywall = localConfig.paywall;
        switch (paywall.type) {
            case standard:
                paywallManager = new StandardPaywallManager(paywall);
                break;
            case metered:
                paywallManager = new MeteredPaywallManager(paywall);
                break;
            case zephr:
                // The cast needs paywall.parameters to be ZephrPaywallParameters; any other object
                // makes it throw a ClassCastException here.
                paywallManager = new ZephrPaywallManager((ZephrPaywallParameters) paywall.parameters);
                break;
        }

        if (localConfig.darkModeIsAvailable()) {
            // A stored user choice wins; with none stored, userDarkmodeSetting returns
            // MODE_NIGHT_FOLLOW_SYSTEM.
            AppCompatDelegate.setDefaultNightMode(userDarkmodeSetting());
        } else {
            // Dark mode is not supported in the bundle, so turn it off.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        log.d("Starting downloader service...");
        // Cache files go in a bolt_cache folder under the external cache directory, or the
        // internal one if that is unavailable; the metrics file always goes under internal files.
        Cache cache = new Cache(App.getCacheFile("/bolt_cache/"), App.getInternalFilesDir("boltCacheMetrics.json"));

        // These headers are sent on every downloader request: the WebView user agent plus a reader
        // marker.
        Headers.Builder builder = new Headers.Builder()
                .set("User-Agent", WebViewHelper.getUserAgent())
                .set("X-Pugpig-Bolt-Reader", "true");

        String adminCode = App.getAdminModeCode();

        // getAdminModeCode returns an empty string when no code is stored, so the admin header is
        // only added after setAdminModeCode has stored a non-empty code.
        if (!TextUtils.isEmpty(adminCode)) {
            log.d("Running in admin mode; setting x-pugpig-admin-code");
            builder.set("x-pugpig-admin-code", adminCode);
        }

        // The cookie manager is scoped to the live domain and installed as the process-wide
        // default CookieHandler, so java.net connections that consult the default handler use the
        // same cookies as the downloader.
        cookieManager = new DownloaderCookieManager(localConfig.liveDomain);
        CookieHandler.setDefault(cookieManager);

        downloader = new NewDownloader(okHttpClient, cache, builder.build(), cookieManager);

        editionLibrary = new EditionLibrary(App.getInternalFilesDir("library.json"), App.getInternalFilesDir("editionUserState.json"), downloader);
        // The timeline URL goes on the force-keep list before garbage collection runs near the end
        // of init. A malformed timeLinesURL makes HttpUrl.get throw, which aborts init.
        editionLibrary.setForceKeepList(CollectionBackports.setOf(Objects.requireNonNull(HttpUrl.get(localConfig.timeLinesURL))));

        catalogFeed = new CatalogFeed(localConfig.timeLinesURL, downloader);

        kvStore = new PersistentKVStore(App.getInternalFilesDir("webstore.json"));

        // Must run after addAnalyticsProviders, because a changed state is reported through
        // analytics.
        updateNotificationStatus();

        // Once the providers are added, an AuthorisationUpdated broadcast of type userinfo tells
        // listeners to refresh user details.
        auth.addProviders();
        {
            Bundle userInfo = new Bundle();
            userInfo.putSerializable("type", Authorisation.ChangeType.userinfo);
            AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, userInfo);
        }

        sourceBaseUrl = "https://" + localConfig.liveDomain;

        // A port saved by an earlier launch takes priority over the port in the config.
        int noxyBindPort = UserDefaults.settings.getInt("com.altero.pugpigbolt.webserver.port", localConfig.internalServerPort);

        WebServer webServer = new WebServer(noxyBindPort, sourceBaseUrl).startServer();
        // The server may bind a port other than the one requested; that port is saved so the next
        // launch tries it first. Example: config port 8080 is busy and the server binds 8081, so
        // 8081 is stored and requested next time.
        if (webServer.port != noxyBindPort) {
            UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.webserver.port", webServer.port).apply();
        }

        noxyBaseUrl = webServer.getLocalBaseURL();
        localBaseUrl = webServer.getLocalBaseURL();

        boltTimelineHtmlUrl = sourceBaseUrl + App.BOLT_TIMELINE_PATH;
        boltStorefrontHtmlUrl = sourceBaseUrl + App.BOLT_STOREFRONT_PATH;

        // Built from the config_domain resource, not from the live domain used for content URLs.
        boltPropertiesUrl = "https://" + context.getString(R.string.config_domain) + "/bolt_properties.json";

        urlRewriter = new URLRewriter(sourceBaseUrl, localBaseUrl, "/");

        // Must follow addAnalyticsProviders because it sends first-open or update events.
        this.sendInstalledVersionEvents();

        // Runs only after the force-keep list has been set above, so the timeline feed is kept.
        editionLibrary.runGarbageCollection();
        clearExpiredScrollPositions();
        BoltWorker.startBackgroundUpdate();

        log.d("App initialised");
        log.i("User-agent: %s", WebViewHelper.getDefaultUserAgent());
        // Unlocked before AppIsReady is sent, so receivers of that broadcast already see isReady
        // return true and awaitReady no longer blocks.
        startupLock.unlock();

        log.d("App ready");
        AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.AppIsReady, null);
    }

    /**
     * The key set is copied on the calling thread, then filtered on the background pool. Each key
     * with the scroll-position prefix is parsed (a missing value reads as "{}"), and expired ones
     * are removed through one editor applied once at the end.
     */
    private void clearExpiredScrollPositions() {
        // Copied into a new set so the loop walks a fixed snapshot and does not use the map
        // returned by getAll directly.
        final Set<String> allKeys = new HashSet<>(UserDefaults.settings.getAll().keySet());

        backgroundExecutor.execute(() -> {
            SharedPreferences.Editor toPurge = UserDefaults.settings.edit();

            for (String key : allKeys) {
                if (key.startsWith(ScrollPosition.getUserDefaultsKeyPrefix())) {
                    ScrollPosition position = new ScrollPosition(UserDefaults.settings.getString(key, "{}"));

                    if (position.getHasExpired()) {
                        toPurge.remove(key);
                    }
                }
            }

            toPurge.apply();
        });
    }

    /**
     * Audio need a little set up
     */
    private void initAudio() {
        // Audio preferences, the player cache and the download manager are all set up here, before
        // the configuration bundle is loaded.
        audioPreferences = new AudioPreferences(getContext());
        AudioPlayerCache.initialise();
        AudioDownloadManager.initialise();
    }

    /**
     * There are three cases. No stored version name means first open: isFirstOpen is set, the
     * event is tracked and the name is stored. A different stored name tracks an update and stores
     * the new name. The same name does nothing.
     */
    private void sendInstalledVersionEvents() {
        String currentVersionName = getContext().getString(R.string.app_version_name);
        String lastKnownVersionName = UserDefaults.settings.getString("com.altero.bolt.lastknowninstalledversion", null);

        if (lastKnownVersionName != null) {
            if (!lastKnownVersionName.equals(currentVersionName)) {
                analytics.trackAppUpdated();
                UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", currentVersionName).apply();
            }
        } else {
            isFirstOpen = true;
            // If we've never tracked the version before then this is the first install
            analytics.trackAppFirstOpen();
            UserDefaults.settings.edit().putString("com.altero.bolt.lastknowninstalledversion", currentVersionName).apply();
        }
    }

    public static String getAppId() {
        // Read from a string resource, so it works as soon as the context is set.
        return getContext().getString(R.string.app_id);
    }

    /**
     * Replaces the global active bundle, then in dependency order loads its string overrides,
     * builds the config from the bundle and the theme from bundle and config. darkTheme is only
     * assigned when "darkmode" is a settings item; otherwise the field keeps its earlier value.
     */
    private void setActiveBundle(int configurationVersion) {
        BoltBundle.activeBundle = new BoltBundle(configurationVersion);
        StringUtils.localizedOverrides = BoltBundle.activeBundle.loadLocalizedStringBundle();

        config = new BoltConfig(BoltBundle.activeBundle);
        theme = new BoltTheme(BoltBundle.activeBundle, config, "theme.json");

        if (config.hasSettingsItem("darkmode")) {
            darkTheme = new BoltTheme(BoltBundle.activeBundle, config, "darkTheme.json");
        }
    }

    /**
     * With a preferred locale in the active bundle, it is applied to both the activity and the
     * application context; with none, nothing changes.
     */
    public static void setLocaleForActivity(Activity activity) {
        if (BoltBundle.activeBundle.preferredLocale != null) {
            App.setLocale(activity, BoltBundle.activeBundle.preferredLocale);
            App.setLocale(INSTANCE.applicationContext, BoltBundle.activeBundle.preferredLocale);
        }
    }

    /**
     * Update the locale for this resource
     */
    public static void setLocale(Context resource, Locale locale) {
        // Updates the resources' configuration in place and also sets the layout direction, so
        // right-to-left locales flip layouts too.
        Resources res = resource.getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);
        conf.setLayoutDirection(locale);
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    private File getInternalFile(Context context, String fileName) {
        // Resolves fileName against the context's private files directory; the file is neither
        // created nor checked.
        return new File(FileUtils.appendPath(context.getFilesDir().getAbsolutePath(), fileName));
    }

    public TextStore getTextStore(String fileName) {
        return new TextStore(getInternalFile(applicationContext, fileName));
    }

    /**
     * Only the first consent entry takes effect; any further entry is reported as a non-fatal
     * exception. The class name comes from the config's consentProvider field, not from which
     * entry triggered the call; that entry's settings are passed to the constructor, and a class
     * that cannot be found leaves the field null.
     */
    private void addConsentProvider(BoltConfig.ThirdPartyAnalyticsConfig config) {
        if (consentProvider != null) {
            trackNonFatalException(new IllegalArgumentException("Malformed configuration - multiple consent providers."));
        } else {
            BoltConfig boltConfig = getConfig();

            String consentProviderName = boltConfig.consentProvider;
            if (!TextUtils.isEmpty(consentProviderName)) {
                consentProvider = ClassUtils.instanceFromName(consentProviderName, "com.altero.pugpigbolt.modules", ConsentProvider.class, config);
                if (consentProvider == null)
                    getLog().d("Couldn't initialise consent provider %s: not available", consentProviderName);
            }
        }
    }

    /**
     * Does nothing once an ad provider exists. The provider class name comes from the ad_provider
     * string resource, and an empty name means no ads.
     */
    public void loadAdProviderIfNeeded() {
        if (adProvider == null) {
            Context context = getContext();
            Resources resources = context.getResources();

            String adProviderName = resources.getString(R.string.ad_provider);
            if (!TextUtils.isEmpty(adProviderName)) {
                adProvider = ClassUtils.instanceFromName(adProviderName,"com.altero.pugpigbolt.modules", AdProvider.class);
            }
        }
    }

    /**
     * A fresh dispatcher is created each time. Regular providers are added first and aggregate
     * ones second, each with a flag saying which kind they are.
     */
    private void addAnalyticsProviders() {
        analytics = new AnalyticsDispatcher();

        addAnalyticsProviders(getConfig().thirdPartyConfig, false);
        addAnalyticsProviders(getConfig().thirdPartyAggregateConfig, true);
    }

    /**
     * Each known field is checked in a fixed order, and the non-null ones are registered. The
     * three consent fields go to addConsentProvider instead. Inside this method, config refers to
     * the field, so the push provider name always comes from the active configuration.
     */
    private void addAnalyticsProviders(BoltConfig.ThirdPartyIntegrationProvidersConfig thirdPartyConfig, boolean isAggregate) {
        if (thirdPartyConfig.adobe != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAdobe,
                    thirdPartyConfig.adobe, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.alchemer != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAlchemer,
                    thirdPartyConfig.alchemer, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.amplitude != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAmplitude,
                    thirdPartyConfig.amplitude, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.appsFlyer != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsAppsFlyer,
                    thirdPartyConfig.appsFlyer, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.braze != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsBraze,
                    thirdPartyConfig.braze, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.chartbeat != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsChartbeat,
                    thirdPartyConfig.chartbeat, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.chromecast != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.Chromecast,
                    thirdPartyConfig.chromecast, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.comScore != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsComScore,
                    thirdPartyConfig.comScore, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.didomi != null) {
            addConsentProvider(thirdPartyConfig.didomi);
        }
        if (thirdPartyConfig.dotmetrics != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsDotmetrics,
                    thirdPartyConfig.dotmetrics, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.facebook != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFacebook,
                    thirdPartyConfig.facebook, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.firebase != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsFirebase,
                    thirdPartyConfig.firebase, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.googleTagManager != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsGoogleTagManager,
                    thirdPartyConfig.googleTagManager, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.googleUMP != null) {
            addConsentProvider(thirdPartyConfig.googleUMP);
        }
        if (thirdPartyConfig.marfeel != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMarfeel,
                    thirdPartyConfig.marfeel, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.marigold != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMarigold,
                    thirdPartyConfig.marigold, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.mixpanel != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsMixPanel,
                    thirdPartyConfig.mixpanel, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.nielsen != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsNielsen,
                    thirdPartyConfig.nielsen, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.omniture != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOmniture,
                    thirdPartyConfig.omniture, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.oneSignal != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsOneSignal,
                    thirdPartyConfig.oneSignal, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.oneTrust != null) {
            addConsentProvider(thirdPartyConfig.oneTrust);
        }
        if (thirdPartyConfig.permutive != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPermutive,
                    thirdPartyConfig.permutive, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.pushly != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsPushly,
                    thirdPartyConfig.pushly, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.segment != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsSegment,
                    thirdPartyConfig.segment, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.snowplow != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsSnowplow,
                    thirdPartyConfig.snowplow, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.sourcepoint != null) {
            addConsentProvider(thirdPartyConfig.sourcepoint);
        }
        if (thirdPartyConfig.tealium != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsTealium,
                    thirdPartyConfig.tealium, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.urbanAirship != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.AnalyticsUrbanAirship,
                    thirdPartyConfig.urbanAirship, config.pushProvider, isAggregate);
        }
        if (thirdPartyConfig.viafoura != null) {
            addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key.Viafoura,
                    thirdPartyConfig.viafoura, config.pushProvider, isAggregate);
        }
    }

    /**
     * The parameter config shadows the field, which is why the availability check uses
     * this.config. The provider is built by name from the modules package with its settings and
     * the aggregate flag; a name not enabled in the configuration is only logged.
     */
    private void addAnalyticsProvider(BoltConfig.ThirdPartyIntegrationProvidersConfig.Key providerName,
                                      BoltConfig.ThirdPartyAnalyticsConfig config, String pushProvider, boolean isAggregate) {
        String providerNameString = providerName.name();

        if (this.config.hasProvider(providerNameString)) {
            AnalyticsProvider provider = ClassUtils.instanceFromName(
                    providerNameString,
                    "com.altero.pugpigbolt.modules",
                    AnalyticsProvider.class,
                    config,
                    isAggregate);

            if (provider != null) {
                analytics.addProvider(providerNameString, provider);

                // If we've not assigned the push dispatcher, then use the one configured
                if (analytics.pushDispatcher == null && providerNameString.equals(pushProvider)
                        && provider instanceof Push) {
                    analytics.pushDispatcher = (Push)provider;
                }
            }
        } else {
            getLog().d("Couldn't initialise analytics provider %s: not available", providerNameString);
        }
    }

    /**
     * Lazily loads the stored value, so before init's updateNotificationStatus has run this may
     * return the last saved state or "unknown".
     */
    public static String getActiveNotificationState() {
        if (activeNotificationState ==  null) {
            activeNotificationState = UserDefaults.settings.getString("com.altero.bolt.notificationAllowedStatus", "unknown");
        }
        return activeNotificationState;
    }

    /**
     * Compares the live permission with the stored state and tracks an analytics event only when
     * they differ. Example: stored "unknown" and notifications enabled gives "authorised", which
     * is saved and tracked.
     */
    private void updateNotificationStatus() {
        NotificationManagerCompat manager = NotificationManagerCompat.from(getContext());

        activeNotificationState = manager.areNotificationsEnabled() ? "authorised" : "denied";
        String previousState = UserDefaults.settings.getString("com.altero.bolt.notificationAllowedStatus", "unknown");

        if (!activeNotificationState.equals(previousState)) {
            // commit writes synchronously, so the new state is persisted before the analytics
            // event is sent.
            UserDefaults.settings.edit().putString("com.altero.bolt.notificationAllowedStatus", activeNotificationState).commit();
            analytics.trackNotificationStatusChange(activeNotificationState);
        }
    }

    public static int getVersionCode() {
        // Read from an integer resource; init compares it with the stored configuration version to
        // choose the bundle.
        return INSTANCE.applicationContext.getResources().getInteger(R.integer.app_version_code);
    }

    /**
     * Returns null until init or initForTesting has run.
     */
    public static Context getContext() { return INSTANCE.applicationContext; }

    /**
     * Passing null clears the reference; otherwise only a weak reference is kept.
     */
    public static void setForegroundActivity(Activity activity) {
        if (activity == null) {
            INSTANCE.foregroundActivity = null;
        } else {
            INSTANCE.foregroundActivity = new WeakReference<>(activity);
        }
    }

    public static Activity foregroundActivity() {
        return (INSTANCE.foregroundActivity != null) ? INSTANCE.foregroundActivity.get() : null;
    }

    public static void setTopmostActivity(Activity activity) {
        if (activity == null) {
            INSTANCE.topmostActivity = null;
        } else {
            INSTANCE.topmostActivity = new WeakReference<>(activity);
        }
    }

    public static Activity topmostActivity() {
        return (INSTANCE.topmostActivity != null) ? INSTANCE.topmostActivity.get() : null;
    }

    /**
     * On the main thread the runnable runs inline before returning; from any other thread it is
     * posted, so the caller does not wait for it.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    /**
     * Always posts, even when called on the main thread.
     */
    public static void runDelayedOnMainThread(Runnable runnable, int delayMS) {
        new Handler(Looper.getMainLooper()).postDelayed(runnable, delayMS);
    }

    public static SharedPreferences getSharedPreferences() {
        return UserDefaults.settings;
    }

    public static AudioPreferences getAudioPreferences() {
        return INSTANCE.audioPreferences;
    }

    public static Log getLog() {
        return INSTANCE.log;
    }

    public static LocalBroadcastManager getBroadcastManager() {
        return INSTANCE.localBroadcastManager;
    }

    public static URLRewriter getURLWriter() {
        return INSTANCE.urlRewriter;
    }

    public static CatalogFeed getCatalogFeed() {
        return INSTANCE.catalogFeed;
    }

    public static BoltConfig getConfig() {
        return INSTANCE.config;
    }

    public static Share getShare() { return INSTANCE.share; }

    public static NewDownloader getDownloader() {
        return INSTANCE.downloader;
    }

    public static EditionLibrary getEditionLibrary() {
        return INSTANCE.editionLibrary;
    }

    public static AnalyticsDispatcher getAnalytics() {
        return INSTANCE.analytics;
    }

    public static AdProvider getAdProvider() {
        return INSTANCE.adProvider;
    }

    public static Device getDevice() { return INSTANCE.device; }

    public static BoltTheme getTheme() {
        // The dark theme is used only when one was loaded and the app is currently in dark mode;
        // otherwise the light theme is returned.
        if (INSTANCE.darkTheme != null) {
            if (AppUtils.isAppInDarkmode()) {
                return INSTANCE.darkTheme;
            }
        }
        return INSTANCE.theme;
    }

    public static Auth getAuth() {
        return INSTANCE.auth;
    }

    public static PaywallManager getPaywallManager() {
        return INSTANCE.paywallManager;
    }

    public static String getNoxyBaseUrl() {
        return INSTANCE.noxyBaseUrl;
    }

    public static String getBoltTimelineHtmlUrl() {
        return INSTANCE.boltTimelineHtmlUrl;
    }

    public static String getBoltStorefrontHtmlUrl() {
        return INSTANCE.boltStorefrontHtmlUrl;
    }

    public static String getBoltPropertiesUrl() {
        return INSTANCE.boltPropertiesUrl;
    }

    /**
     * Group 1 captures a three-part dotted version and group 2 an optional letters-only suffix
     * after an underscore. Example: a line containing "Bolt Timeline Version: 3.14.2_beta" gives
     * group 1 "3.14.2".
     */
    private static final Pattern boltTimelineVersionRegex = Pattern.compile("Bolt Timeline Version: (\\d*\\.\\d*\\.\\d*)_?([a-zA-Z]*)");
    /**
     * Reads the downloader's cached copy of the page, not the network, and returns group 1 of the
     * first matching line. A missing cache file or a read error yields an empty Optional.
     */
    private static Optional<String> extractBoltTimelineVersionFrom(String urlString) {
        HttpUrl url = HttpUrl.parse(urlString);
        File cacheFile = INSTANCE.downloader.getCache().cacheFileFor(url);

        try (java.util.stream.Stream<String> lines = Files.lines(cacheFile.toPath())) {
            return lines.flatMap(line -> {
                Matcher matcher = boltTimelineVersionRegex.matcher(line);
                if (MatcherExtKt.findSafely(matcher)) {
                    return CollectionBackports.streamOf(Optional.of(MatcherExtKt.groupSafely(matcher, 1)));
                } else {
                    return Stream.<String>empty();
                }
            }).findFirst();
        } catch (IOException | UncheckedIOException e) {
            return Optional.empty();
        }
    }

    private static String memoizedBoltTimelineOrStorefrontVersion = null;
    /**
     * Recomputes on every call: the higher of the timeline and storefront versions by
     * versionCompare, or null if neither page has one. The result is stored in the memo and
     * returned through the memoized getter, so null comes back as "???".
     */
    public static String getBoltTimelineOrStorefrontVersion() {
        memoizedBoltTimelineOrStorefrontVersion = Stream.of(
            extractBoltTimelineVersionFrom(getBoltTimelineHtmlUrl()),
            extractBoltTimelineVersionFrom(getBoltStorefrontHtmlUrl())
        ).flatMap(CollectionBackports::streamOf)
         .max((a, b) -> StringUtils.versionCompare(a, b))
         .orElse(null);

        return getMemoizedBoltTimelineOrStorefrontVersion();
    }

    /**
     * Gives the last computed value without reading any files, or "???" when no version has been
     * found.
     */
    public static String getMemoizedBoltTimelineOrStorefrontVersion() {
        if (memoizedBoltTimelineOrStorefrontVersion != null) {
            return memoizedBoltTimelineOrStorefrontVersion;
        } else {
            return "???";
        }
    }

    public static String getConfigurationUrlForVersion(int version) {
        return "https://" + INSTANCE.applicationContext.getString(R.string.config_domain) +
                "/" +
                "bolt/config" +
                "/" +
                version +
                "/" +
                getContext().getString(R.string.platform) +
                "/" +
                "bundle.zip";
    }

    /**
     * The article id and title are inserted as given, so the caller must already have URL-encoded
     * the title.
     */
    public static String getSearchUrl(String articleId, String urlEncodedTitle) {
        return INSTANCE.sourceBaseUrl + "/search/item/" + articleId + "/" + urlEncodedTitle + ".json";
    }

    /**
     * The stored "/my/<name>" value is encoded but keeps the listed reserved characters; with no
     * stored value the fixed segment "e30K" is used instead. The name itself is fully encoded.
     * Example: name "topics" gives sourceBaseUrl +
     * "/search/my/topics/<value>/-ALL_POSTS_THAT_MATCH.json".
     */
    public static String getFollowingUrl(String name) {
        String stringValue = INSTANCE.kvStore.get("/my/" + name);
        if (stringValue != null) { stringValue = Uri.encode(stringValue, "$&+,;'=/"); }
        else { stringValue = "e30K"; }

        return INSTANCE.sourceBaseUrl + "/search/my/" + Uri.encode(name) + "/" + stringValue + "/-ALL_POSTS_THAT_MATCH.json";
    }

    public static String getLiveDomain() {
        return INSTANCE.config.liveDomain;
    }

    /**
     * Locking and then unlocking at once waits until init releases the lock. Because the lock is
     * reentrant, a call from init's own thread returns immediately, and so does a call made before
     * init has taken the lock.
     */
    public static void awaitReady() {
        INSTANCE.startupLock.lock();
        INSTANCE.startupLock.unlock();
    }

    /**
     * Also returns true before init has started, since the lock is not yet held then.
     */
    public static boolean isReady() {
        return !INSTANCE.startupLock.isLocked();
    }

    /**
     * Merges the selected timelines of every timeline set; a timeline selected in more than one
     * set appears once.
     */
    public static HashSet<String> getTimelineSets() {
        HashSet<String> result = new HashSet<>();

        for (BoltConfig.TimelineSet timelineSet : App.getConfig().timelineSets.values()) {
            result.addAll(timelineSet.getSelected());
        }

        return result;
    }

    public static void setAdminModeCode(String code) {
        UserDefaults.settings.edit().putString("com.altero.pugpigbolt.adminmodecode", code).apply();
    }

    public static String getAdminModeCode() {
        // Returns an empty string when no code is stored, which init treats as admin mode being
        // off.
        return UserDefaults.settings.getString("com.altero.pugpigbolt.adminmodecode", "");
    }

    public static boolean isConfigurationModeActive() {
        return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.configurationmode", false);
    }

    public static void setConfigurationModeActive(boolean activeConfigurationMode) {
        UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.configurationmode", activeConfigurationMode).apply();
    }

    public static int activeConfigurationVersion() {
        // 0 means the stock bundle; init writes this back to 0 when a stored bundle is older than
        // the app or fails to load.
        return UserDefaults.settings.getInt("com.altero.pugpigbolt.activeConfigurationVersion", 0);
    }

    public static void setActiveConfigurationVersion(int configurationVersion) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.activeConfigurationVersion", configurationVersion).apply();
    }

    public static double activeFontSize() {
        // Defaults to 1 when no size is stored, and the value is kept as a float.
        return UserDefaults.settings.getFloat("com.altero.pugpigbolt.fontsize", 1);
    }

    public static void setActiveFontSize(double size) {
        UserDefaults.settings.edit().putFloat("com.altero.pugpigbolt.fontsize", (float)size).apply();
        // The size is stored before TextSizeChanged is broadcast, so receivers already read the
        // new value.
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.TextSizeChanged, null);
    }

    public static int userDarkmodeSetting() {
        // Stores an AppCompatDelegate night mode constant, with follow-system as the default; it
        // takes effect at the next init, or through whatever code passes it to AppCompatDelegate.
        return UserDefaults.settings.getInt("com.altero.pugpigbolt.darkmode", AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
    }

    public static void setUserDarkmodeSetting(int mode) {
        UserDefaults.settings.edit().putInt("com.altero.pugpigbolt.darkmode", mode).apply();
    }

    public static boolean userAllowSpreadsSetting() {
        // Spreads are allowed unless the user has turned them off.
        return UserDefaults.settings.getBoolean("com.altero.pugpigbolt.settings.allowspreads", true);
    }

    public static void setUserAllowSpreadsSetting(boolean allow) {
        UserDefaults.settings.edit().putBoolean("com.altero.pugpigbolt.settings.allowspreads", allow).apply();
    }


    /**
     * When Firebase is unavailable, the exception is dropped.
     */
    public static void trackNonFatalException(Exception ex) {
        if (AppFirebase.isFirebaseAvailable()) {
            FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    /**
     * Tries the folder under the external cache directory first, then the same folder under the
     * internal cache directory. Each candidate is created with mkdirs and accepted only if it then
     * exists. If both fail, null is returned after a warning, so callers must handle null.
     */
    public static File getCacheFile(String cacheDir) {
        App singleton = INSTANCE;
        File cache = singleton.applicationContext.getExternalCacheDir();

        // null means cache directory is unavailable
        if (cache != null) {
            cache = new File(FileUtils.appendPath(cache.getAbsolutePath(), cacheDir));
            cache.mkdirs();

            if (!cache.exists()) {
                cache = null;
            }
        }

        if (cache == null) {
            // Try to fall back to the internal cache directory if external is unavailable instead
            App.getLog().w("External Cache directory unavailable");
            cache = singleton.applicationContext.getCacheDir();
            if (cache != null) {
                cache = new File(FileUtils.appendPath(cache.getAbsolutePath(), cacheDir));
                cache.mkdirs();
                if (!cache.exists()) {
                    cache = null;
                }
            }
        }

        if (cache == null) {
            App.getLog().w("Cache directory unavailable");
        }

        return cache;
    }

    public static File getInternalFilesDir(String fileName) {
        // Same resolution as getInternalFile, using the stored application context.
        return INSTANCE.getInternalFile(INSTANCE.applicationContext, fileName);
    }

    /**
     * An empty store product id does nothing. The feed is looked up asynchronously, and a missing
     * feed also does nothing. With no foreground activity and repeat set, one retry runs after 500
     * ms with repeat cleared, so there are at most two attempts.
     */
    public static void buyFeedId(String feedId, final boolean repeat) {
        String productId = App.getAuth().storeProductId(feedId);
        if (!TextUtils.isEmpty(productId)) {
            App.getCatalogFeed().getFeedByFeedId(feedId, (FeedReference feed) -> {
                if (feed != null) {
                    Activity activity = App.foregroundActivity();
                    if (activity == null) {
                        if (repeat) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                buyFeedId(feedId, false);
                            }, 500);
                        }
                    } else {
                        App.getAnalytics().trackSinglePurchaseSelected(productId, null);
                        App.getAuth().storePurchase(activity, feed);
                    }
                }
            });
        }
    }

    /**
     * Uses no source (later defaulted to "DeepLink") and no back stack.
     */
    public static boolean handleDeepLink(Context context, Uri deepLink) {
        return handleDeepLink(context, deepLink, null);
    }

    public static boolean handleDeepLink(Context context, Uri deepLink, DeepLinkSource deepLinkSource) {
        return handleDeepLink(context, deepLink, deepLinkSource, false);
    }

    /**
     * True for paths under /c/, /d/, /following/ or /t/. Example: "/c/news" gives true and
     * "/article/1" gives false.
     */
    public static boolean isInternalNonContent(Uri deepLink) {
        String path = deepLink.getPath();
        if (path.startsWith("/c/") || path.startsWith("/d/") || path.startsWith("/following/") || path.startsWith("/t/")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null link returns false; any other link returns true once it has been dispatched. Without
     * a back stack, an open tab container handles the intent in place, and otherwise a new
     * activity is started. With a back stack, TaskStackBuilder starts the activity as a new task
     * stack.
     */
    public static boolean handleDeepLink(Context context, Uri deepLink, DeepLinkSource deepLinkSource, boolean withBackStack) {
        if (deepLink == null) {
            return false;
        }

        Intent intent = new Intent(context, TabContainerActivity.class);
        intent.setData(deepLink);

        if (deepLinkSource == null) {
            deepLinkSource = new DeepLinkSource("DeepLink");
        }
        intent.putExtra("com.altero.pugpigbolt.navigation.EXTRA_DEEP_LINK_SOURCE", deepLinkSource);

        if (!withBackStack) {
            Activity activity = App.foregroundActivity();

            if (activity instanceof TabContainerActivity) {
                TabContainerActivity tabs = (TabContainerActivity)activity;
                tabs.handleDeepLink(intent);
            } else {
                context.startActivity(intent);
            }
        } else {
            TaskStackBuilder.create(context)
                    .addNextIntent(intent)
                    .startActivities();
        }
        return true;
    }

    /**
     * Carries where a deep link came from through an Intent extra; the story is written as its
     * string form and rebuilt with the Story string constructor.
     */
    public static class DeepLinkSource implements Parcelable {
        public final String name;
        public final Story story;
        public final String tabGroup;
        public final String filterGroup;

        public DeepLinkSource(String name) {
            this(name, null, null, null);
        }

        public DeepLinkSource(String name, Story story) {
            this(name, story, null, null);
        }

        public DeepLinkSource(String name, Story story, String tabGroup, String filterGroup) {
            this.name = name;
            this.story = story;
            this.tabGroup = tabGroup;
            this.filterGroup = filterGroup;
        }

        /**
         * Fields are read in the same order writeToParcel writes them. A null name becomes an
         * empty string, and an empty story string becomes a null story.
         */
        protected DeepLinkSource(Parcel in) {
            String nameString = in.readString();
            name = nameString == null ? "" : nameString;
            String storyString = in.readString();
            this.story = TextUtils.isEmpty(storyString) ? null : new Story(storyString);
            this.tabGroup = in.readString();
            this.filterGroup = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            // A null story is written as an empty string, which the parcel constructor turns back
            // into null.
            dest.writeString(this.story != null ? this.story.toString() : "");
            dest.writeString(this.tabGroup);
            dest.writeString(this.filterGroup);
        }

        /**
         * Android uses this CREATOR field to rebuild instances from a Parcel, for example when the
         * deep-link extra is read back from the Intent.
         */
        public static final Creator<DeepLinkSource> CREATOR = new Creator<DeepLinkSource>() {
            @Override
            public DeepLinkSource createFromParcel(Parcel in) {
                return new DeepLinkSource(in);
            }

            @Override
            public DeepLinkSource[] newArray(int size) {
                return new DeepLinkSource[size];
            }
        };
    }
}
