/*
 * Parses a bundle's config.json into typed settings that the rest of the app reads: tabs, auth
 * providers, store subscriptions, paywall, third-party integrations, domain rules, font sizes and
 * more. The BoltConfig constructor fills all of these fields. It reads the top-level values first
 * and builds configBaseUrl. It then calls the private load methods in a fixed order, because
 * several depend on earlier results: relative URLs resolve against configBaseUrl, alias features
 * must name a known alias domain, and required_auth must name a loaded provider. Most validation
 * failures surface as IllegalArgumentException from the constructor. Public query methods then
 * answer lookups such as which tab or auth config has a given name, whether a URL stays inside the
 * app, and which font size index fits a scale.
 */
package com.altero.pugpigbolt.domain;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.altero.pugpig.net.auth.ImplicitFlowWithRenewableAccessTokenWebLoginProvider;
import com.altero.pugpig.net.auth.KGOAuth2PKCELoginProvider;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.net.Auth;
import com.altero.pugpigbolt.net.firebase.AppFirebase;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.DateComponents;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.TimeUtils;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Period;
import java.time.temporal.TemporalAmount;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoltConfig
{
    /**
     * Event names that are filtered out of analytics unless a config lists them under
     * analytics_settings/optional_events. loadDefaultFilteredAnalytics copies this set into
     * filteredAnalyticsEvents at the start of each analytics-settings load. The loader only
     * removes names from that copy, so this static set itself is not altered by loading.
     */
    public static final Set<String> defaultExcludedAnalytics = new HashSet<>(Collections.singletonList("BoltSplashScreenDisplayed"));

    /**
     * Config version read from the version key. The constructor rejects 0, which is also the value
     * used when the key is missing, so a constructed config always has a non-zero version. The
     * version also forms part of configBaseUrl and is reported as a crash-report key.
     */
    public final int version;
    /**
     * True whenever config.json has an amazon_store object, even an empty one. loadAmazonStore
     * sets it before it inspects any of that object's contents.
     */
    public boolean hasAmazonConfig;

    /**
     * Common shape of one entry from the auth array. key is the entry's name, and url is its
     * base_url after loadAuthProviders has resolved it against configBaseUrl. Each subclass
     * decides, through getLoginProvider, which LoginProvider handles sign-in for that kind of
     * entry.
     */
    public static abstract class AuthConfig
    {
        public final String key;
        public String type;
        public final URL url;
        public final boolean allowRegistration;
        abstract public LoginProvider getLoginProvider();

        AuthConfig(String key_, String type_, URL url_, boolean allowRegistration_)
        {
            this.key = key_;
            this.type = type_;
            this.url = url_;
            this.allowRegistration = allowRegistration_;
        }

    }

    /**
     * Form-based provider config whose input fields are described by params. params is a flat list
     * of alternating name and type strings, built by authParamsFromJsonArray. getLoginProvider
     * returns null for this class, so any caller asking for a LoginProvider must handle a null
     * result.
     */
    public static class PugpigAuthConfig extends AuthConfig
    {
        public  final boolean showHelpLink;
        public  final boolean showForgottenPasswordLink;
        public final ArrayList<String> params;
        @Override
        public LoginProvider getLoginProvider() {
            return null;
        }

        PugpigAuthConfig(String key_, String type_, URL url_, ArrayList<String> params_, boolean showHelpLink_, boolean showForgottenPasswordLink_, boolean allowRegistration_)
        {
            super(key_, type_, url_, allowRegistration_);
            this.params = params_;
            this.showHelpLink = showHelpLink_;
            this.showForgottenPasswordLink = showForgottenPasswordLink_;
        }

        /**
         * Parameters are stored as pairs, so parameter idx has its name at 2*idx and its type at
         * 2*idx+1. Example: params [user, email, pass, password] gives numberOfParameters() 2,
         * nameForParameter(1) pass and typeForParameter(1) password. An idx at or beyond
         * numberOfParameters() makes ArrayList.get throw IndexOutOfBoundsException.
         */
        public String nameForParameter(int idx)
        {
            return params.get(idx*2);
        }

        public AuthConfigParamType typeForParameter(int idx)
        {
            // A type string other than text, password or email maps to unknown rather than
            // failing. The load therefore accepts unfamiliar field types and leaves the decision
            // to whoever renders the form.
            return AuthConfigParamType.fromString(params.get(idx*2+1));
        }

        public int numberOfParameters()
        {
            // Uses integer division. The list built by authParamsFromJsonArray always has an even
            // size, because it adds each name together with its type.
            return params.size()/2;
        }
    }

    public enum AuthConfigParamType
    {
        text,
        password,
        email,
        unknown;
        /**
         * Exact, case-sensitive match on the config string, so Email or TEXT both give unknown.
         */
        static AuthConfigParamType fromString(String key)
        {
            switch(key) {
                case "text":
                    return text;
                case "password":
                    return password;
                case "email":
                    return email;
            }
            return unknown;
        }
    }

    /**
     * Browser-based sign-in config, used for the ImplicitFlowWithRenewableAccessToken auth type.
     * The callback fields describe the redirect back into the app, and callbackParamName names the
     * parameter that carries the result. loadAuthProviders always passes a null registerURL for
     * this type. getLoginProvider builds a new provider instance on every call.
     */
    public static class WebAuthConfig extends AuthConfig
    {
        public final URL requiredAuthURL;
        public final URL registerURL;
        public final URL signInURL;
        public final String callbackScheme;
        public final String callbackHost;
        public final String callbackPath;
        public final String callbackParamName;

        @Override
        public LoginProvider getLoginProvider() {
            return new ImplicitFlowWithRenewableAccessTokenWebLoginProvider(this);
        }

        WebAuthConfig(String key_, String type_, URL url_,  URL requiredAuthURL_, URL registerURL_, URL signInURL_, String callbackScheme_, String callbackHost_, String callbackPath_, String callbackParamName_, boolean allowRegistration_)
        {
            super(key_, type_, url_, allowRegistration_);
            this.requiredAuthURL = requiredAuthURL_;
            this.registerURL = registerURL_;
            this.signInURL = signInURL_;
            this.callbackScheme = callbackScheme_;
            this.callbackHost = callbackHost_;
            this.callbackPath = callbackPath_;
            this.callbackParamName = callbackParamName_;
        }
    }

    /**
     * Authorization-code variant of the web config. The callback parameter name is fixed to code
     * in the super call instead of being read from config. tokenExchangePostParams holds the
     * string pairs from token_exchange_post_params and is empty when that key is absent.
     * getLoginProvider returns a fresh provider on each call.
     */
    public static class PKCEAuthConfig extends WebAuthConfig
    {
        public final URL tokenExchangeEndpoint;
        public final Map<String, String> tokenExchangePostParams;

        @Override
        public LoginProvider getLoginProvider() {
            return new KGOAuth2PKCELoginProvider(this);
        }

        PKCEAuthConfig(String key_, String type_, URL url_,  URL requiredAuthURL_, URL registerURL_, URL signInURL_, String callbackScheme_, String callbackHost_, String callbackPath_, URL tokenExchangeEndpoint_, boolean allowRegistration_, Map<String, String> tokenExchangePostParams_)
        {
            super(key_, type_, url_, requiredAuthURL_, registerURL_, signInURL_, callbackScheme_, callbackHost_, callbackPath_, "code", allowRegistration_);

            this.tokenExchangeEndpoint = tokenExchangeEndpoint_;
            this.tokenExchangePostParams = tokenExchangePostParams_;
        }
    }

    /**
     * One entry from custom_tabs with a recognised type; loadTabs drops entries with unknown types
     * before this object is built. parameters is never null, because an empty object replaces a
     * missing one, and hasSettingsItem relies on this.
     */
    public static class CustomTab
    {
        /**
         * Trailing toolbar button for a tab. The type string must equal an enum name exactly;
         * anything else makes Type.valueOf throw IllegalArgumentException. That exception
         * propagates out of the CustomTab constructor and fails the whole config load.
         */
        public static class ToolbarIcon
        {
            public enum Type
            {
                url,
                viafoura_notification_bell,
            }

            public final String name;
            public final Type type;
            public final String tooltip;

            public ToolbarIcon(String name, String type, String tooltip)
            {
                this.name = name;
                this.type = Type.valueOf(type);
                this.tooltip = tooltip;
            }
        }

        public String name, tooltipId;
        public TabType type;
        public JSONObject parameters;
        public boolean toolbarHidden;
        public ArrayList<CustomTab.ToolbarIcon> toolbarIcons = new ArrayList<>();
        public final boolean hidden;
        /**
         * Each CustomTab gets a fresh id from View.generateViewId when it is constructed. The ids
         * are therefore not stable across config loads and are only meaningful as runtime view
         * ids.
         */
        public int id;

        private CustomTab(String name, TabType type, boolean hidden, boolean toolbarHidden, String tooltip, JSONObject parameters, JSONArray toolbar_buttons)
        {
            this.id = View.generateViewId();
            this.name = name;
            this.type = type;
            this.hidden = hidden;
            this.toolbarHidden = toolbarHidden;
            this.tooltipId = tooltip;
            this.parameters = parameters != null ? parameters : new JSONObject();

            // Buttons that lack a name or a type are skipped without error. Only complete buttons
            // become ToolbarIcons, and they keep their array order.
            if (toolbar_buttons != null)
            {
                for (int ii = 0; ii < toolbar_buttons.length(); ++ii)
                {
                    JSONObject toolbarButton = toolbar_buttons.optJSONObject(ii);
                    String iconName = toolbarButton.optString("name");
                    String iconType = toolbarButton.optString("type");
                    String iconTooltip = toolbarButton.optString("tooltip");
                    if (!TextUtils.isEmpty(iconName) && !TextUtils.isEmpty(iconType))
                    {
                        toolbarIcons.add(new ToolbarIcon(iconName, iconType, iconTooltip));
                    }
                }
            }
        }

        /**
         * The URL is not stored on the tab. It is looked up in the currently active bundle on each
         * call, by a key built from the tab name; for example, a tab named news reads
         * custom_tab_news_url.
         */
        public String getUrl() {
            return BoltBundle.activeBundle.getNamedLocalisableUrl("custom_tab_" + name + "_url");
        }
    }

    /**
     * One settings_pages entry. loadSettings creates one only when both key and url are non-empty.
     * The url is kept as the raw string and is not resolved against configBaseUrl.
     */
    public static class SettingsConfig
    {
        public final String key;
        public final String url;

        SettingsConfig(String key_, String url_)
        {
            this.key = key_;
            this.url = url_;
        }
    }

    /**
     * One named level from a store's subscriptions array: the features it grants and the
     * subscription ids that confer it. For the google_store section these ids are
     * productId/basePlanId strings. loadSubscriptions ensures that no id appears in more than one
     * level.
     */
    public static class SubscriptionLevel
    {
        public final String name;
        public final ArrayList<String> grantedFeatures;
        public final ArrayList<String> subs;

        private SubscriptionLevel(String name, ArrayList<String> grantedFeatures, ArrayList<String> subs) {
            this.name = name;
            this.grantedFeatures = grantedFeatures;
            this.subs = subs;
        }
    }

    /**
     * All levels for one store, plus the starting level. The starting level is chosen by name from
     * initial_subscription_level, or else it is the first level.
     */
    public static class SubscriptionLevelGroup
    {
        public final SubscriptionLevel initialLevel;
        public final ArrayList<SubscriptionLevel> subscriptionLevels;

        private SubscriptionLevelGroup(SubscriptionLevel initialLevel, ArrayList<SubscriptionLevel> subscriptionLevels) {
            this.initialLevel = initialLevel;
            this.subscriptionLevels = subscriptionLevels;
        }
    }

    /**
     * All seven identifier strings are mandatory. A null object, or any missing key, becomes an
     * IllegalArgumentException. The constructor does not catch it, so the whole config load fails.
     */
    public static class AppIdentifiersConfig
    {
        public final String publication_code;
        public final String publication_name;
        public final String account_code;
        public final String account_name;
        public final String publication_external_id;
        public final String account_external_id;
        public final String app_name;

        public AppIdentifiersConfig(JSONObject json) throws IllegalArgumentException
        {
            if (json == null)
            {
                throw new IllegalArgumentException("Missing application identifiers:");
            }

            try {
                publication_code = json.getString("publication_code");
                publication_name = json.getString("publication_name");
                account_code = json.getString("account_code");
                account_name = json.getString("account_name");
                publication_external_id = json.getString("publication_external_id");
                account_external_id = json.getString("account_external_id");
                app_name = json.getString("app_name");
            } catch (JSONException e) {
                throw new IllegalArgumentException("Malformed application identifiers: " + e.getLocalizedMessage());
            }
        }
    }

    /**
     * One entry from help_screens. conditions lists the auth states in which the screen applies.
     * loadHelpScreens fills conditions with every VagueAuthState when the entry has no conditions
     * array.
     */
    public static class HelpScreen {
        public final String name;
        public final Type type;
        public final boolean hasAction;
        public final boolean hasSkip;
        public final Set<Auth.VagueAuthState> conditions;
        public enum Type
        {
            help_screen,
            timeline_select
        }
        HelpScreen(String name, Type type, boolean hasAction, boolean hasSkip, HashSet<Auth.VagueAuthState> conditions)
        {
            this.name = name;
            this.type = type;
            this.hasAction = hasAction;
            this.hasSkip = hasSkip;
            this.conditions = conditions;
        }
    }

    /**
     * Archive period choices. The constructor stores its arguments without checking them;
     * loadAutoArchivePeriods is what ensures defaultOption is one of options.
     */
    public static class AutoArchiveConfig {
        public final TemporalAmount defaultOption;
        public final ArrayList<TemporalAmount> options;

        public AutoArchiveConfig(TemporalAmount defaultOption, ArrayList<TemporalAmount> options) throws IllegalArgumentException {
            this.defaultOption = defaultOption;
            this.options = options;
        }
    }
    /**
     * A named group of timeline options for the user to pick from. The picked values are stored in
     * UserDefaults.settings under a per-set key, so they persist between launches. Construction
     * reads the stored value and falls back to the config's defaults when nothing has been stored
     * yet.
     */
    public static class TimelineSet
    {
        public enum SelectionType
        {
            single,
            multiple,
        }

        private final String key;
        public final LinkedHashSet<String> options;
        private Set<String> selected;
        public final TimelineSet.SelectionType selectionType;

        public TimelineSet(String key, Set<String> defaultValues, LinkedHashSet<String> options, TimelineSet.SelectionType selectionType)
        {
            // Prefixes the set name with a fixed namespace string, so each set has its own stored
            // value and two sets never share one. Changing this format would lose the selections
            // saved under the old keys.
            this.key = String.format("com.altero.pugpigbolt.selectedTimelineSet_%s", key);
            this.options = options;
            this.selected = UserDefaults.settings.getStringSet(this.key, defaultValues);
            this.selectionType = selectionType;
        }

        /**
         * The new selection is accepted only if every value is one of options; otherwise the call
         * does nothing and the previous selection remains. An empty set passes the containsAll
         * check. The method does not look at selectionType. An accepted set is kept in memory and
         * written to preferences with apply.
         */
        public void setSelected(Set<String> selected) {
            if (this.options.containsAll(selected))
            {
                this.selected = selected;
                UserDefaults.settings.edit()
                        .putStringSet(this.key, selected)
                        .apply();
            }
        }

        public Set<String> getSelected()
        {
            // Returns the in-memory set. This may be the stored value read at construction, the
            // config defaults, or the last set accepted by setSelected.
            return this.selected;
        }
    }

    /**
     * One scroll-depth threshold from scrollDepthTracking.buckets. percentage and label are both
     * required. A missing or wrongly typed value throws JSONException, which
     * loadScrollDepthTracking turns into an IllegalArgumentException that names the index.
     */
    public static class ScrollDepthBucket
    {
        public float percentage;
        public String label;

        ScrollDepthBucket(JSONObject obj) throws JSONException
        {
            this.percentage = (float)obj.getDouble("percentage");
            this.label = obj.getString("label");
        }
    }

    public enum TabType
    {
        unknown,
        timeline,
        saved_timeline,
        settings,
        webview,
        unmanaged_webview,
        storefront,
        following,
        ;

        /**
         * Maps config type strings to tab types. The config string custom_webview maps to webview.
         * The plain string webview is not listed, so it yields unknown, as does any other unlisted
         * value; loadTabs then skips that tab.
         */
        static TabType fromString(String key)
        {
            switch(key)
            {
                case "custom_webview" : return webview;
                case "unmanaged_webview" : return unmanaged_webview;
                case "timeline" : return timeline;
                case "saved_timeline" : return saved_timeline;
                case "storefront" : return storefront;
                case "following": return following;
                case "settings" : return settings;
            }
            return unknown;
        }
    }

    /**
     * Parsed from portrait_locking by exact enum name. Any unrecognised value makes the
     * constructor fall back to none.
     */
    public enum LockingLevel
    {
        none,
        phoneOnly,
    }

    /**
     * Base class for each integration's settings. Its constructor rejects a null object.
     * Subclasses read their keys with getString or getInt, so a missing required key throws
     * JSONException; loadAnalyticsConfig wraps any such failure with the integration key.
     */
    public abstract static class ThirdPartyAnalyticsConfig {

        public ThirdPartyAnalyticsConfig(JSONObject json) throws IllegalArgumentException
        {
            if (json == null)
            {
                throw new IllegalArgumentException("Json cannot be null");
            }
        }
    }

    /**
     * Requires an integer accountId. liveDomain is not read from this object; it is passed in from
     * the top-level live_domain.
     */
    public static class MarfeelConfig extends ThirdPartyAnalyticsConfig
    {
        public final int accountId;
        public final String liveDomain;

        public MarfeelConfig(JSONObject json, @NonNull String liveDomain) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.accountId = json.getInt("accountId");
            this.liveDomain = liveDomain;
        }
    }

    /**
     * publisherId is required, and a missing key throws JSONException from getString.
     */
    public static class ComScoreConfig extends ThirdPartyAnalyticsConfig {

        public final String publisherId;

        public ComScoreConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.publisherId = json.getString("publisherId");
        }
    }

    /**
     * The dev key string is required. ROI360 and sandboxPurchases default to false when absent.
     */
    public static class AppsFlyerConfig extends ThirdPartyAnalyticsConfig {
        public final String appsFlyerDevKey;
        public final boolean ROI360;
        public final boolean sandboxPurchases;

        public AppsFlyerConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.appsFlyerDevKey = json.getString("appsFlyerDevKey");
            this.ROI360 = json.optBoolean("ROI360", false);
            this.sandboxPurchases = json.optBoolean("sandboxPurchases", false);
        }
    }

    /**
     * siteUUID and siteDomain are both required. A missing key throws JSONException from
     * getString, and a key that is present but empty is rejected with IllegalArgumentException.
     */
    public static class ViafouraConfig extends ThirdPartyAnalyticsConfig {
        public final String siteUUID;
        public final String siteDomain;

        public ViafouraConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);

            this.siteUUID = json.getString("siteUUID");
            this.siteDomain = json.getString("siteDomain");

            // getString has already rejected missing keys, so this check only catches values that
            // are present but empty.
            if (TextUtils.isEmpty(this.siteUUID) || TextUtils.isEmpty(this.siteDomain))
            {
                throw new IllegalArgumentException("Viafoura missing uuid or domain");
            }
        }
    }

    /**
     * appID, displayName and clientToken are all required strings.
     */
    public static class FacebookConfig extends ThirdPartyAnalyticsConfig {
        public final String appID;
        public final String displayName;
        public final String clientToken;

        public FacebookConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            this.appID = json.getString("appID");
            this.displayName = json.getString("displayName");
            this.clientToken = json.getString("clientToken");
        }
    }

    /**
     * GA360 is false unless the key exists and holds true. A value that getBoolean cannot read as
     * a boolean makes the constructor throw.
     */
    public static class FirebaseConfig extends ThirdPartyAnalyticsConfig {
        public final boolean GA360;

        public FirebaseConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            this.GA360 = json.has("GA360") && json.getBoolean("GA360");
        }
    }

    /**
     * apiKey and serverZone are both required.
     */
    public static class AmplitudeConfig extends ThirdPartyAnalyticsConfig {
        public final String apiKey;
        public final String serverZone;
        public AmplitudeConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            this.apiKey = json.getString("apiKey");
            this.serverZone = json.getString("serverZone");

            // serverZone must be exactly EU or US, case-sensitive, so a value such as eu fails the
            // load.
            if (!(serverZone.equals("EU") || serverZone.equals("US"))) {
                throw new IllegalArgumentException("Missing Amplitude ServerZone");
            }
        }
    }
    /**
     * Reads the id from the key appID and stores it in the field appId.
     */
    public static class AdobeConfig extends ThirdPartyAnalyticsConfig {
        public final String appId;
        public AdobeConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            this.appId = json.getString("appID");
        }
    }

    /**
     * Reads the id from the key appId.
     */
    public static class OneSignalConfig extends ThirdPartyAnalyticsConfig {
        public final String appId;
        public OneSignalConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            this.appId = json.getString("appId");
        }
    }

    /**
     * accountId and domain are required. viewIdMode is optional and is parsed as described below.
     */
    public static class ChartbeatConfig extends ThirdPartyAnalyticsConfig {

        public final String accountId;
        public final String domain;
        public final ViewIdMode viewIdMode;
        public final String viewIdModeCustomDimension;
        public ChartbeatConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.accountId = json.getString("accountId");
            this.domain = json.getString("domain");
            // viewIdMode defaults to readable. A value of the form custom:<dimension> selects
            // custom and keeps the text after the colon; for example, custom:dimension3 gives
            // custom with viewIdModeCustomDimension dimension3.
            String viewIdModeString = json.optString("viewIdMode", ViewIdMode.readable.name());
            if (viewIdModeString.startsWith(ViewIdMode.custom.name() + ":")) {
                this.viewIdMode = ViewIdMode.custom;
                this.viewIdModeCustomDimension = viewIdModeString.substring((ViewIdMode.custom.name() + ":").length());

                // custom: with nothing after the colon is rejected here.
                if (this.viewIdModeCustomDimension.isEmpty()) {
                    throw new IllegalArgumentException("invalid custom viewIdMode");
                }
            } else {
                // Any other string must be an exact enum name: readable, url, or a bare custom
                // with no colon, which leaves the dimension null. Any other value throws from
                // valueOf.
                this.viewIdMode = ViewIdMode.valueOf(viewIdModeString);
                this.viewIdModeCustomDimension = null;
            }
        }

        public enum ViewIdMode
        {
            readable,
            url,
            custom,
        }
    }

    /**
     * apiKey and noticeId are both required.
     */
    public static class DidomiConfig extends ThirdPartyAnalyticsConfig {

        public final String apiKey;
        public final String noticeId;

        public DidomiConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.apiKey = json.getString("apiKey");
            this.noticeId = json.getString("noticeId");
        }
    }

    /**
     * domainIdentifier, location and languageCode are required. optInStyle defaults to preferences
     * when absent, and when present it must be an exact enum name.
     */
    public static class OneTrustConfig extends ThirdPartyAnalyticsConfig {

        public final String domainIdentifier;
        public final String location;
        public final String languageCode;
        public final OneTrustConfig.OptInStyle optInStyle;

        public OneTrustConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.domainIdentifier = json.getString("domainIdentifier");
            this.location = json.getString("location");
            this.languageCode = json.getString("languageCode");
            if (json.has("optInStyle")) {
                this.optInStyle = OneTrustConfig.OptInStyle.valueOf(json.getString("optInStyle"));
            } else {
                this.optInStyle = OneTrustConfig.OptInStyle.preferences;
            }
        }

        public enum OptInStyle {
            banner,
            preferences,
        }
    }

    /**
     * appid, section and segA are all required strings.
     */
    public static class NielsenConfig extends ThirdPartyAnalyticsConfig {

        public final String appid;
        public final String section;
        public final String segA;

        public NielsenConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);

            this.appid = json.getString("appid");
            this.section = json.getString("section");
            this.segA = json.getString("segA");
        }
    }

    /**
     * accountId and propertyId must be integers, and propertyName is required.
     */
    public static class SourcepointConfig extends ThirdPartyAnalyticsConfig {
        public final int accountId;
        public final int propertyId;
        public final String propertyName;
        public final Campaign[] campaigns;

        public SourcepointConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.accountId = json.getInt("accountId");
            this.propertyId = json.getInt("propertyId");
            this.propertyName = json.getString("propertyName");

            // campaigns must be an array of strings, each naming a Campaign exactly, for example
            // [gdpr, usnat]. Any other name throws from valueOf. The order of campaigns follows
            // the array.
            String[] rawCampaigns = JSONUtils.toStringArray(json.getJSONArray("campaigns"), "Sourcepoint - invalid campaign list");

            this.campaigns = new Campaign[rawCampaigns.length];
            for (int ii = 0; ii < rawCampaigns.length; ii += 1) {
                campaigns[ii] = Campaign.valueOf(rawCampaigns[ii]);
            }
        }

        public enum Campaign {
            ccpa,
            usnat,
            gdpr,
        }
    }

    /**
     * Used by loadAnalyticsConfig for integrations whose config object is not read. A non-null
     * field holding this object only records that the key was present. It passes an empty object
     * so that the base constructor's null check succeeds.
     */
    public static class EmptyConfig extends ThirdPartyAnalyticsConfig {
        public EmptyConfig() throws IllegalArgumentException
        {
            super(new JSONObject());
        }
    }

    /**
     * account and profile are required. datasource is optional and becomes an empty string when
     * absent.
     */
    public static class TealiumConfig extends ThirdPartyAnalyticsConfig
    {
        public final String account;
        public final String profile;
        public final String datasource;

        public TealiumConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.account = json.getString("account");
            this.profile = json.getString("profile");
            this.datasource = json.optString("datasource");
        }
    }

    /**
     * key is required and is read with getString.
     */
    public static class PushlyConfig extends ThirdPartyAnalyticsConfig
    {
        public final String key;

        public PushlyConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            this.key = json.getString("key");
        }
    }

    /**
     * Credentials come in two pairs, development and production.
     */
    public static class UrbanAirshipConfig extends ThirdPartyAnalyticsConfig
    {
        public final String developmentAppKey;
        public final String developmentAppSecret;
        public final String productionAppKey;
        public final String productionAppSecret;
        public final String site;
        public final boolean analyticsEnabled;
        public final String[] whitelist;

        public UrbanAirshipConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.developmentAppKey = json.optString("developmentAppKey");
            this.developmentAppSecret = json.optString("developmentAppSecret");
            this.productionAppKey = json.optString("productionAppKey");
            this.productionAppSecret = json.optString("productionAppSecret");
            this.site = json.optString("site");
            this.analyticsEnabled = json.optBoolean("analyticsEnabled", true);
            // whitelist is a required array that JSONUtils.toStringArray converts to strings; a
            // malformed list fails with the given message. site and all four credentials are
            // optional strings, and analyticsEnabled defaults to true.
            this.whitelist = JSONUtils.toStringArray(json.getJSONArray("whitelist"), "Airship malformed URL whitelist");

            // For each environment, the key and the secret must be both present or both empty.
            // Example: a productionAppKey without a productionAppSecret throws.
            if (TextUtils.isEmpty(this.developmentAppKey) != TextUtils.isEmpty(this.developmentAppSecret))
            {
                throw new IllegalArgumentException("Airship development key/secret mismatch");
            }

            if (TextUtils.isEmpty(this.productionAppKey) != TextUtils.isEmpty(this.productionAppSecret))
            {
                throw new IllegalArgumentException("Airship production key/secret mismatch");
            }

            // At least one app key must be set. Only a production pair, or only a development
            // pair, is enough.
            if ((TextUtils.isEmpty(this.developmentAppKey) && TextUtils.isEmpty(this.productionAppKey)))
            {
                throw new IllegalArgumentException("Airship no app key defined");
            }
        }
    }

    /**
     * mappedUserInfo is optional. When it is missing or is not an array it becomes an empty
     * JSONArray, so the field is never null.
     */
    public static class OmnitureConfig extends ThirdPartyAnalyticsConfig
    {
        public final JSONArray mappedUserInfo;
        public OmnitureConfig(JSONObject json) throws IllegalArgumentException
        {
            super(json);
            JSONArray mappedUserInfo = json.optJSONArray("mappedUserInfo");
            this.mappedUserInfo = mappedUserInfo != null ? mappedUserInfo : new JSONArray();
        }
    }

    /**
     * appKey and appSignature are both required.
     */
    public static class AlchemerConfig extends ThirdPartyAnalyticsConfig
    {
        public final String appKey;
        public final String appSignature;
        public AlchemerConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);

            this.appKey = json.getString("appKey");
            this.appSignature = json.getString("appSignature");
        }
    }

    /**
     * apiKey and workspaceId are required. developerMode uses optBoolean, so it is false when
     * absent.
     */
    public static class PermutiveConfig extends ThirdPartyAnalyticsConfig
    {
        public final String apiKey;
        public final String workspaceId;
        public final boolean developerMode;
        public PermutiveConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);

            this.apiKey = json.getString("apiKey");
            this.workspaceId = json.getString("workspaceId");
            this.developerMode = json.optBoolean("developerMode");
        }
    }

    /**
     * endpoint is required; enableTCF defaults to false.
     */
    public static class DotmetricsConfig extends ThirdPartyAnalyticsConfig
    {
        public final String endpoint;
        public final boolean enableTCF;

        public DotmetricsConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.endpoint = json.getString("endpoint");
            this.enableTCF = json.optBoolean("enableTCF", false);
        }
    }

    /**
     * apiKey is required; endpoint is optional and is an empty string when absent.
     */
    public static class BrazeConfig extends ThirdPartyAnalyticsConfig
    {
        public final String apiKey;
        public final String endpoint;

        public BrazeConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.apiKey = json.getString("apiKey");
            this.endpoint = json.optString("endpoint");
        }
    }

    /**
     * token is required; server is optional and is an empty string when absent.
     */
    public static class MixPanelConfig extends ThirdPartyAnalyticsConfig
    {
        public final String token;
        public final String server;

        public MixPanelConfig(JSONObject json) throws IllegalArgumentException, JSONException
        {
            super(json);
            this.token = json.getString("token");
            this.server = json.optString("server");
        }
    }

    /**
     * apiKey is required. The constructor declares throws Exception, and the catch-all in
     * loadAnalyticsConfig handles that.
     */
    public static class SegmentConfig extends ThirdPartyAnalyticsConfig
    {
        public final String apiKey;
        public SegmentConfig(JSONObject json) throws Exception
        {
            super(json);
            this.apiKey = json.getString("apiKey");
        }
    }

    /**
     * namespace and endpoint are both required.
     */
    public static class SnowplowConfig extends ThirdPartyAnalyticsConfig
    {
        public final String namespace;
        public final String endpoint;
        public SnowplowConfig(JSONObject json) throws Exception
        {
            super(json);
            this.namespace = json.getString("namespace");
            this.endpoint = json.getString("endpoint");
        }
    }

    /**
     * sdkKey is required.
     */
    public static class MarigoldConfig extends ThirdPartyAnalyticsConfig {
        public final String sdkKey;
        public MarigoldConfig(JSONObject json) throws IllegalArgumentException, JSONException {
            super(json);
            this.sdkKey = json.getString("sdkKey");
        }
    }

    /**
     * Holds one optional settings object per integration. Each field stays null unless config.json
     * listed the matching Key with an object value. BoltConfig keeps two instances, one built from
     * analytics and one from aggregate_analytics.
     */
    public static class ThirdPartyIntegrationProvidersConfig
    {
        /**
         * Enum names must equal the keys used in the analytics objects exactly. Keys that are not
         * names here are skipped by loadAnalyticsConfig without error.
         */
        public enum Key
        {
            AnalyticsAdobe,
            AnalyticsAlchemer,
            AnalyticsAmplitude,
            AnalyticsAppsFlyer,
            AnalyticsBraze,
            AnalyticsChartbeat,
            Chromecast,
            AnalyticsComScore,
            AnalyticsDotmetrics,
            AnalyticsFacebook,
            AnalyticsFirebase,
            AnalyticsGoogleTagManager,
            AnalyticsMarfeel,
            AnalyticsMarigold,
            AnalyticsMixPanel,
            AnalyticsNielsen,
            AnalyticsOmniture,
            AnalyticsOneSignal,
            AnalyticsOneTrust,
            AnalyticsPermutive,
            AnalyticsPushly,
            AnalyticsSegment,
            AnalyticsSnowplow,
            AnalyticsTealium,
            AnalyticsUrbanAirship,
            ConsentDidomi,
            ConsentSourcepoint,
            GoogleUMP,
            Viafoura,
            ;

        }

        public ThirdPartyAnalyticsConfig firebase = null;
        public TealiumConfig tealium = null;
        public ComScoreConfig comScore = null;
        public MarfeelConfig marfeel = null;
        public NielsenConfig nielsen = null;
        public AppsFlyerConfig appsFlyer = null;
        public ViafouraConfig viafoura = null;
        public FacebookConfig facebook = null;
        public AmplitudeConfig amplitude = null;
        public AdobeConfig adobe = null;
        public OneSignalConfig oneSignal = null;
        public ChartbeatConfig chartbeat = null;
        public DidomiConfig didomi = null;
        public ThirdPartyAnalyticsConfig chromecast = null;
        public OneTrustConfig oneTrust = null;
        public PushlyConfig pushly = null;
        public SegmentConfig segment = null;
        public PermutiveConfig permutive = null;
        public UrbanAirshipConfig urbanAirship = null;
        public AlchemerConfig alchemer = null;
        public OmnitureConfig omniture = null;
        public DotmetricsConfig dotmetrics = null;
        public BrazeConfig braze = null;
        public MixPanelConfig mixpanel = null;
        public SourcepointConfig sourcepoint = null;
        public ThirdPartyAnalyticsConfig googleTagManager = null;
        public ThirdPartyAnalyticsConfig googleUMP = null;
        public SnowplowConfig snowplow = null;
        public MarigoldConfig marigold = null;
    }
    /**
     * The required paywall section: a type string that selects one of three parameter classes.
     * Each of those classes requires a non-null parameters object.
     */
    public static class Paywall {
        public enum PaywallType {
            standard,
            metered,
            zephr,
        }

        public PaywallType type;
        public PaywallParameters parameters;

        /**
         * Keeps the raw parameters object. It rejects null, so every paywall type has a parameters
         * object, including the standard type, which reads nothing further from it.
         */
        public abstract static class PaywallParameters {
            public JSONObject parameters;
            public PaywallParameters(JSONObject parameters) throws IllegalArgumentException {
                if (parameters != null)
                {
                    this.parameters = parameters;
                }
                else
                {
                    throw new IllegalArgumentException("Missing 'parameters' key for paywall object");
                }
            }
        }

        public static class StandardPaywallParameters extends PaywallParameters {
            public StandardPaywallParameters(JSONObject parameters) throws IllegalArgumentException {
                super(parameters);
            }
        }

        public static class MeteredPaywallParameters extends PaywallParameters {
            /**
             * One meter. total must be a JSON integer, meaning opt returns an Integer, so a quoted
             * "5" or a missing total throws. resetPeriod is an optional string, empty when absent,
             * and display_time defaults to 0.0.
             */
            public static class MeterConfig {
                public final int totalMeter;
                public final String resetPeriod;
                public final double displayTime;

                public MeterConfig(JSONObject meter) {
                    if (meter != null) {
                        Object total = meter.opt("total");
                        if (total instanceof Integer) {
                            totalMeter = (int)total;
                        } else {
                            throw new IllegalArgumentException("Malformed/missing 'total' key in 'meter' object paywall parameters");
                        }
                        this.resetPeriod = meter.optString("resetPeriod");
                        this.displayTime = meter.optDouble("display_time", 0.0);
                    } else {
                        throw new IllegalArgumentException("Missing 'meter' object key in paywall parameters");
                    }

                }
            }
            /**
             * The default meter, built from the required meter object; a missing meter object
             * makes MeterConfig throw.
             */
            final MeterConfig meter;
            /**
             * Named meters from the optional meters object, keyed by name. Each value must itself
             * be a valid meter, or the whole load fails.
             */
            final Map<String,MeterConfig> meters;

            public MeteredPaywallParameters(JSONObject parameters) throws IllegalArgumentException {
                super(parameters);
                JSONObject meter = parameters.optJSONObject("meter");

                this.meter = new MeterConfig(meter);

                this.meters = new HashMap<>();
                JSONObject meters = parameters.optJSONObject("meters");
                if (meters != null) {
                    Iterator<String> subs = meters.keys();

                    while (subs.hasNext()) {
                        String  key = subs.next();
                        JSONObject scopedMeterObject  = JSONUtils.getJSONObject(meters, key);
                        MeterConfig meterConfig = new MeterConfig(scopedMeterObject);

                        this.meters.put(key, meterConfig);
                    }
                }
            }
            /**
             * Chooses the meter each time it is called. If the auth layer reports a non-empty
             * paywall override name and meters has an entry under that name, that entry is
             * returned; otherwise the default meter is. Example: override premium with meters
             * {premium: {total: 10}} returns total 10, while override other returns the default.
             */
            public MeterConfig meter() {
                String paywallOverrideName = App.getAuth().paywallOverride();
                if (!TextUtils.isEmpty(paywallOverrideName)) {
                    MeterConfig scopedMeter = this.meters.get(paywallOverrideName);
                    if (scopedMeter != null) {
                        return scopedMeter;
                    }
                }
                return this.meter;
            }
        }

        /**
         * The type match is exact and case-sensitive, so a type other than zephr, metered or
         * standard throws. parametersJson may be null here; in that case the chosen parameters
         * class throws.
         */
        Paywall(String typeText, JSONObject parametersJson) throws IllegalArgumentException {
            if (typeText == null) {
                throw new IllegalArgumentException("Missing 'type' key in paywall object");
            }

            switch (typeText) {
                case "zephr":
                    this.type = PaywallType.zephr;
                    this.parameters = new ZephrPaywallParameters(parametersJson);
                    break;
                case "metered":
                    this.type = PaywallType.metered;
                    this.parameters = new MeteredPaywallParameters(parametersJson);
                    break;
                case "standard":
                    this.type = PaywallType.standard;
                    this.parameters = new StandardPaywallParameters(parametersJson);
                    break;
                default:
                        throw new IllegalArgumentException("Invalid paywall type: " + typeText);
            }
        }
    }

    /**
     * Absolute URL of this config on the live domain. Relative URLs elsewhere in the config
     * resolve against it, including auth base and sign-in URLs, timeline CSS and the google_store
     * base_url.
     */
    public final URL configBaseUrl;
    /**
     * Required. The constructor fails when URLUtils cannot build a URL from the timelines value,
     * including when the key is missing.
     */
    public final URL timeLinesURL;
    public final boolean analyticsConsentEnabled;
    public final boolean analyticsTrackingDefault;
    public final boolean enableBackgroundFetch;
    public final String liveDomain;
    /**
     * Derived from the app id by hashedInternalPortFromAppId, so it stays the same for a given app
     * id from one launch to the next.
     */
    public final int internalServerPort;
    public final boolean allowUnmanagedGestures;
    /**
     * The inverse of enable_tabbar, which defaults to false, so this is true unless the config
     * enables the tab bar.
     */
    public final boolean hidesBottomBarWhenPushed;
    /**
     * Null when external_link_purchase_url is absent or empty.
     */
    public final Uri externalLinkPurchaseURL;
    public final boolean screenshotTriggersShareModal;

    @Nullable
    public final String pushProvider;
    /**
     * Either empty or absent, or the name of a provider in authProviders; the constructor checks
     * this after the providers are loaded.
     */
    @Nullable public final String requiredAuth;
    /**
     * Must be empty when enable_analytics_consent is on; the constructor rejects having both set.
     */
    @Nullable public final String consentProvider;
    public final LockingLevel portraitLocking;
    public final ArrayList<URL> timelineCSSURLs = new ArrayList<>();
    /**
     * Keyed by the set name used under timeline_sets.
     */
    public final HashMap<String, TimelineSet> timelineSets = new HashMap<>();
    /**
     * Event names to drop: the defaults plus filtered_events, minus optional_events.
     */
    public final Set<String> filteredAnalyticsEvents = new HashSet<>();

    public final ArrayList<AuthConfig> authProviders = new ArrayList<>();

    /**
     * With the subs_list layout, maps each entry's sku to those of its offers that are for sale.
     * With the older layout, maps subs_parent to the for-sale subs. Insertion order follows the
     * config.
     */
    public final LinkedHashMap<String, List<String>> activeAmazonSubscriptions = new LinkedHashMap<>();
    /**
     * Every sku seen in offers, offers_notforsale, subs or subs_notforsale, including ones not for
     * sale; a sku listed in both arrays appears twice.
     */
    public final ArrayList<String> amazonChildSubscriptionSkus = new ArrayList<>();
    /**
     * Only the skus still for sale once the not-for-sale ones have been removed.
     */
    public final ArrayList<String> activeAmazonChildSubscriptionSkus = new ArrayList<>();

    /**
     * True only when google_store has a base_url that resolves; loadGoogleStore ignores the rest
     * of that section otherwise.
     */
    public boolean hasGoogleConfig;
    public URL googleStoreBaseUrl;
    /**
     * Product ids, meaning the part of each base plan before the slash, plus any ids listed in
     * subs_notforsale.
     */
    public final ArrayList<String> googleSubscriptionIds = new ArrayList<>();
    /**
     * productId/basePlanId strings that are still for sale after subs_notforsale removes every
     * plan of each listed product.
     */
    public final ArrayList<String> activeGoogleSubscriptionBasePlans = new ArrayList<>();

    /**
     * Module names bundled in the app's string resource rather than in config.json; hasProvider
     * checks against this list.
     */
    public final ArrayList<String> analyticsModules = new ArrayList<>();
    public final ArrayList<String> customModules = new ArrayList<>();
    public final ArrayList<CustomTab> tabs = new ArrayList<>();
    public final ArrayList<HelpScreen> helpScreens = new ArrayList<>();
    public final ArrayList<String> forceExternalOpenExtensions = new ArrayList<>();

    /**
     * Strictly increasing scale factors. Once loaded, the list always includes 1.0.
     */
    public final ArrayList<Double> fontSizes = new ArrayList<>();
    /**
     * Maps a host name to the query parameters (name to value) configured under external_domains.
     * It is read through getInjectedQueryParamsForUri.
     */
    private final HashMap<String, HashMap<String, String>> externalDomainQueryParams = new HashMap<>();
    public final Set<String> aliasDomains = new HashSet<>();
    /**
     * For each alias host: an optional redirect target and app path patterns. Every key here is
     * also in aliasDomains.
     */
    public final Map<String, AliasDomainFeatures> aliasDomainFeatures = new HashMap<>();
    public final Set<String> secureDomains = new HashSet<>();
    public final ArrayList<String> supportEmails = new ArrayList<>();
    public final ArrayList<ScrollDepthBucket> scrollDepthBuckets = new ArrayList<>();

    /**
     * Always set by the constructor, which uses a zero period when the config has no
     * auto_archive_periods.
     */
    @Nullable public AutoArchiveConfig autoArchive;
    public final JSONObject json;
    public final ArrayList<SettingsConfig> settings = new ArrayList<>();
    public AppIdentifiersConfig appIdentifiers;
    /**
     * Built from the analytics object. It is never null after construction; inside it, fields are
     * null for integrations that are not configured.
     */
    public ThirdPartyIntegrationProvidersConfig thirdPartyConfig = null;
    /**
     * Built the same way from aggregate_analytics, and likewise non-null after construction.
     */
    public ThirdPartyIntegrationProvidersConfig thirdPartyAggregateConfig = null;
    /**
     * Annotated as nullable, but loadPaywall throws when the paywall object is missing, so a
     * constructed config always has a paywall.
     */
    @Nullable public Paywall paywall;
    /**
     * Stays null when the store is not configured or its subscriptions array is missing or empty.
     */
    public SubscriptionLevelGroup googleSubscriptionLevelGroup;
    public SubscriptionLevelGroup amazonSubscriptionLevelGroup;

    /**
     * Rules for one alias domain. A non-empty redirectDomain replaces the host in applyRedirects.
     * appPaths are wildcard patterns that isAppPath tests for isInternalContentUrl.
     */
    private static class AliasDomainFeatures {
        private final String redirectDomain;
        private final List<String> appPaths;

        private AliasDomainFeatures(String redirectDomain, List<String> appPaths) {
            this.redirectDomain = redirectDomain;
            this.appPaths = appPaths;
        }

        private boolean doesPathMatch(String path, String pattern) {
            // Rejecting the empty pattern here also means isAppPath never calls charAt(0) on an
            // empty string, because it only does so after a match.
            if (pattern.isEmpty()) {
                return false;
            }

            int pid = 0, pch = 0;
            // a leading "! " marks an excluding pattern
            if (pattern.startsWith("! ")) {
                pid = 2;
            }
            // Each pass consumes at least one path character. The loop stops when either string
            // runs out, and the final check then requires both to be used up.
            for ( ; pch < path.length() && pid < pattern.length(); ++pch) {
                switch (pattern.charAt(pid)) {
                    case '*': {
                        ++pid;
                        // * at end of pattern always matches
                        if (pid == pattern.length()) {
                            return true;
                        }

                        // use next character to determine where to resume
                        char next = pattern.charAt(pid);
                        // Skips path characters until one equals the character after the *, so the
                        // * consumes only the text before the first such occurrence. Example:
                        // pattern a*c against abcbc stops at the first c, leaving bc of the path
                        // against an exhausted pattern, so the result is false.
                        while (path.charAt(pch) != next) {
                            ++pch;
                            if (pch == path.length()) {
                                return false;
                            }
                        }
                        // the next character is matched too
                        ++pid;
                        break;
                    }

                    case '?':
                        // matches any single character
                        ++pid;
                        break;

                    default:
                        // A literal pattern character must equal the path character at the same
                        // position, compared case-sensitively.
                        if (path.charAt(pch) != pattern.charAt(pid)) {
                            return false;
                        }
                        ++pid;
                        break;
                    }
            }

            // Both strings must be fully consumed, so a path longer than the pattern returns
            // false.
            return pch == path.length() && pid == pattern.length();
        }

        private boolean isAppPath(Uri uri) {
            String path = uri.getPath();
            for (String pattern : appPaths) {
                if (doesPathMatch(path, pattern)) {
                    // explicitly not a match
                    if (pattern.charAt(0) == '!') {
                        break;
                    }
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reads config.json from the given bundle. Order matters: configBaseUrl must exist before any
     * loader resolves relative URLs, loadAuthProviders must run before the required_auth check,
     * and loadAliasDomains must run before loadAliasDomainFeatures. An exception leaves no config
     * object at all.
     */
    public BoltConfig(BoltBundle bundle) throws IllegalArgumentException {
        String jsonText = bundle.getFileAsString("config.json");
        json = JSONUtils.parse(jsonText);
        // Analytics and custom module names come from string resources built into the app, as
        // semicolon-separated lists; for example, a;b gives [a, b]. An empty resource adds
        // nothing.
        String bundledAnalyticsProviders = App.getContext().getResources().getString(R.string.analytics_modules);
        if (!TextUtils.isEmpty(bundledAnalyticsProviders))
        {
            analyticsModules.addAll(Arrays.asList(bundledAnalyticsProviders.split(";")));
        }
        String bundledCustomModule = App.getContext().getResources().getString(R.string.custom_native_modules);
        if (!TextUtils.isEmpty(bundledCustomModule))
        {
            customModules.addAll(Arrays.asList(bundledCustomModule.split(";")));
        }
        // Depends only on the app id, not on config.json.
        internalServerPort = hashedInternalPortFromAppId();
        analyticsConsentEnabled = json.optBoolean("enable_analytics_consent", false);
        analyticsTrackingDefault = json.optBoolean("analytics_tracking_default", true);
        enableBackgroundFetch = json.optBoolean("enable_background_fetch", true);
        liveDomain = JSONUtils.string(json, "live_domain");
        // live_domain is required. It feeds configBaseUrl and is also passed to loadAnalytics.
        if (TextUtils.isEmpty(liveDomain))
        {
            throw new IllegalArgumentException("Bad live_domain");
        }

        // 0 doubles as the default for a missing key, so both a missing version and an explicit 0
        // are rejected.
        version = JSONUtils.integer(json, "version",0);
        if (version == 0)
        {
            throw new IllegalArgumentException("Bad version");
        }

        String baseUrlNew = "https://" + liveDomain + "/bolt/config/" + version + "/" + App.getContext().getString(R.string.platform) + "/config.json";
        configBaseUrl = URLUtils.URLWithString(baseUrlNew);
        if (configBaseUrl == null)
        {
            throw new IllegalArgumentException("Malformed configuration base URL");
        }

        timeLinesURL = URLUtils.URLWithString(JSONUtils.string(json, "timelines", null));
        if (timeLinesURL == null) {
            throw new IllegalArgumentException("Malformed timeline URL");
        }

        // The version is recorded as a Crashlytics key only when Firebase is available.
        if (AppFirebase.isFirebaseAvailable())
        {
            FirebaseCrashlytics.getInstance().setCustomKey("BoltConfigVersion", Integer.toString(version));
        }

        // Every loader below may throw. The constructor catches none of them, so the first invalid
        // section aborts construction.
        loadForcedExternalExtensions(json.optJSONArray("externally_opened_file_extensions"));
        JSONArray timelineCSS = json.optJSONArray("timeline_css");
        loadTimelineCSS(timelineCSS);
        loadTimelineSets(json.optJSONObject("timeline_sets"));
        // Must follow configBaseUrl, which it uses to resolve provider URLs, and must precede the
        // required_auth check further down.
        loadAuthProviders(json.optJSONArray("auth"));
        loadAmazonStore(json.optJSONObject("amazon_store"));
        loadGoogleStore(json.optJSONObject("google_store"));
        loadTabs(json.optJSONArray("custom_tabs"));
        loadSettings(json.optJSONObject("settings"));
        loadHelpScreens(json.optJSONArray("help_screens"));
        loadFontSizes(json.optJSONArray("font_sizes"));
        loadExternalDomains(json.optJSONObject("external_domains"));
        loadAliasDomains(json.optJSONArray("alias_domains"));
        loadSecureDomains(json.optJSONArray("secure_domains"));
        // Must follow loadAliasDomains, because it rejects domains that are not in aliasDomains.
        loadAliasDomainFeatures(json.optJSONObject("alias_domain_features"));
        loadSupportEmails(json.optJSONArray("support_emails"));
        loadPaywall(json.optJSONObject("paywall"));
        loadAutoArchivePeriods(json.optJSONObject("auto_archive_periods"));
        // Identifiers are mandatory; AppIdentifiersConfig throws when the identifiers object is
        // missing.
        appIdentifiers = new AppIdentifiersConfig(json.optJSONObject("identifiers"));
        loadAnalyticsSettings(json.optJSONObject("analytics_settings"));
        // analytics and aggregate_analytics are parsed the same way, into separate holder objects.
        loadAnalytics(json.optJSONObject("analytics"), json.optJSONObject("aggregate_analytics"), this.liveDomain);
        loadScrollDepthTracking(json.optJSONObject("scrollDepthTracking"));

        String requiredAuth = JSONUtils.string(json, "required_auth");
        // An empty or absent value means no provider is required. Any other value must match the
        // name of a loaded provider.
        if (TextUtils.isEmpty(requiredAuth) || authProviderExists(requiredAuth))
        {
            this.requiredAuth = requiredAuth;
        }
        else
        {
            throw new IllegalArgumentException("Invalid required auth provider - " + requiredAuth);
        }

        LockingLevel portraitLocking;
        try {
            // valueOf throws IllegalArgumentException for any name that is not exactly none or
            // phoneOnly, and that case falls back to none.
            portraitLocking = LockingLevel.valueOf(JSONUtils.string(json, "portrait_locking"));
        }
        catch (IllegalArgumentException e) {
            portraitLocking = LockingLevel.none;
        }
        this.portraitLocking = portraitLocking;

        pushProvider = JSONUtils.string(json, "push_provider");
        consentProvider = JSONUtils.string(json, "consent_provider");
        // Basic consent and a named consent provider cannot both be set.
        if (analyticsConsentEnabled && !consentProvider.isEmpty())
        {
            throw new IllegalArgumentException("Can't have a consent provider if you have basic consent enabled");
        }

        allowUnmanagedGestures = json.optBoolean("allow_unmanaged_gestures", false);

        hidesBottomBarWhenPushed = !json.optBoolean("enable_tabbar", false);

        String externalLinkPurchaseURL = json.optString("external_link_purchase_url");
        this.externalLinkPurchaseURL = !TextUtils.isEmpty(externalLinkPurchaseURL) ? Uri.parse(externalLinkPurchaseURL) : null;

        // Defaults to true when the key is absent.
        screenshotTriggersShareModal = json.optBoolean("screenshot_triggers_share_modal", true);
    }

    /**
     * Linear search by provider name. A null key returns null without scanning. With duplicate
     * names, the first provider in config order wins.
     */
    public AuthConfig getAuthConfigForKey(@Nullable String authConfigKey)
    {
        if (authConfigKey == null)
        {
            return null;
        }

        for (AuthConfig config : this.authProviders)
        {
            if (authConfigKey.equals(config.key))
            {
                return config;
            }
        }
        return null;
    }

    /**
     * True only when a settings tab's menu has a darkmode entry and WebViewHelper reports dark
     * mode as feasible; both conditions are required.
     */
    public boolean darkModeIsAvailable()
    {
        return hasSettingsItem("darkmode")
                && WebViewHelper.darkModeIsFeasible();
    }

    /**
     * Searches each settings-type tab's parameters.menu array for an object whose type equals key.
     * Entries without a type key are skipped through the caught JSONException. Example: menu
     * [{type: darkmode}, {title: x}] with key darkmode returns true at index 0.
     */
    public boolean hasSettingsItem(String key)
    {
        for (BoltConfig.CustomTab tab : this.tabs)
        {
            if (tab.type.equals(BoltConfig.TabType.settings)) {
                if (tab.parameters != null) {
                    JSONArray menu = tab.parameters.optJSONArray("menu");
                    if (menu != null)
                    {
                        for (int ii = 0; ii < menu.length(); ++ii)
                        {
                            String type = null;
                            try {
                                type = menu.optJSONObject(ii).getString("type");
                            } catch (JSONException ignored) {
                            }
                            if (type != null && type.equals(key))
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Checks the module names bundled in the app's string resource, not anything in config.json.
     */
    public boolean hasProvider(String provider)
    {
        return analyticsModules.contains(provider);
    }

    /**
     * Returns the first help screen with exactly this name, or null.
     */
    public BoltConfig.HelpScreen helpScreen(String name)
    {
        for (BoltConfig.HelpScreen item : helpScreens)
        {
            if (item.name.equals(name))
            {
                return item;
            }
        }
        return null;
    }

    /**
     * Returns the first tab with exactly this name, or null. Only tabs with a recognised type were
     * kept.
     */
    public BoltConfig.CustomTab tab(String name)
    {
        for (BoltConfig.CustomTab tab : tabs)
        {
            if (tab.name.equals(name))
            {
                return tab;
            }
        }
        return null;
    }

    /**
     * Lower-cases the whole URL and tests its end against each stored extension; the extensions
     * were stored lower-case with a leading dot. Example: a URL ending Guide.PDF returns true, but
     * one ending guide.pdf?x=1 does not, because the query string comes last.
     */
    public boolean isForcedExternalUrl(String url)
    {
        url = url.toLowerCase();
        for (String end : forceExternalOpenExtensions)
        {
            if (url.endsWith(end))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Hashes the app id with SHA-256 and folds the first two bytes into the range 0xC000 to
     * 0xFFFF, that is 49152 to 65535. The bytes are signed, but masking with 0x3FFF keeps only the
     * low 14 bits, so the sum always lands in range. Example: bytes 0x12 and 0x34 give 0x1234,
     * which stays 0x1234 after the mask, so the port is 0xD234, or 53812. If SHA-256 is
     * unavailable, the port stays 0.
     */
    private int hashedInternalPortFromAppId()
    {
        int port = 0;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hashBytes = digest.digest(App.getAppId().getBytes(StandardCharsets.UTF_8));
            port = 0x100 * hashBytes[0] + hashBytes[1];
            port = 0xC000 + (port & 0x3FFF);
        }
        catch (NoSuchAlgorithmException ignored)
        {

        }
        return port;
    }

    /**
     * The auth array is mandatory. Every element must be an object with a name and a base_url that
     * resolves against configBaseUrl. type selects the config class. Unknown types fail the load,
     * and names are not checked for duplicates.
     */
    private void loadAuthProviders(@Nullable JSONArray allAuthProviders) throws IllegalArgumentException
    {
        this.authProviders.clear();
        if (allAuthProviders == null) {
            throw new IllegalArgumentException("Missing auth providers");
        }

        for (int ii = 0; ii < allAuthProviders.length(); ++ii)
        {
            JSONObject provider = allAuthProviders.optJSONObject(ii);
            if (provider == null)
            {
                throw new IllegalArgumentException("Malformed auth providers");
            }

            String name = provider.optString("name");
            if (TextUtils.isEmpty(name))
            {
                throw new IllegalArgumentException("Malformed auth provider with no name");
            }

            URL baseURL = URLUtils.URLWithString(provider.optString("base_url"), configBaseUrl);
            if (baseURL == null)
            {
                throw new IllegalArgumentException("Malformed auth provider " + name + " base URL");
            }

            String type = provider.optString("type");
            if (TextUtils.isEmpty(type))
            {
                // A missing or empty type falls back to the first form type handled by the switch.
                type = "Pugpig";
            }

            boolean allowRegistration = provider.optBoolean("allows_registration");

            switch(type) {
                case "Pugpig":
                // The two form types share the same handling and differ only in the type string
                // stored on the config.
                case "PugpigVoucher": {
                    JSONArray parameters = provider.optJSONArray("params");
                    if (parameters == null) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " missing params");
                    }

                    boolean showHelpLink = provider.optBoolean("show_help_link");
                    boolean showForgottenPasswordLink = provider.optBoolean("show_forgotten_password_link");

                    ArrayList<String> params = this.authParamsFromJsonArray(name, parameters);

                    // An empty params array, or one holding only non-object entries, produces no
                    // pairs, and the provider is then left out without an error. A required_auth
                    // naming that provider then fails later in the constructor.
                    if (params.size() > 0) {
                        this.authProviders.add(new PugpigAuthConfig(name, type, baseURL, params, showHelpLink, showForgottenPasswordLink, allowRegistration));
                    }

                    break;
                }
                case "ImplicitFlowWithRenewableAccessToken": {
                    JSONObject parameters = provider.optJSONObject("params");
                    if (parameters == null) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " missing params");
                    }

                    // required_auth_url is optional. A value that cannot be resolved leaves
                    // requiredAuthURL null rather than failing.
                    URL requiredAuthURL = null;
                    String rawRequiredAuthURL = parameters.optString("required_auth_url");
                    if (!TextUtils.isEmpty(rawRequiredAuthURL)) {
                        requiredAuthURL = URLUtils.URLWithString(rawRequiredAuthURL, configBaseUrl);
                    }

                    // sign_in_url is required and is resolved against configBaseUrl.
                    URL signInURL = URLUtils.URLWithString(parameters.optString("sign_in_url"), configBaseUrl);
                    if (signInURL == null) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " sign in URL");
                    }

                    String callbackScheme = parameters.optString("callback_scheme");
                    if (TextUtils.isEmpty(callbackScheme)) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " callback scheme");
                    }

                    // callback_host and callback_path are optional and become empty strings when
                    // absent.
                    String callbackHost = parameters.optString("callback_host");
                    String callbackPath = parameters.optString("callback_path");
                    String callbackParamName = parameters.optString("callback_param_name");
                    if (TextUtils.isEmpty(callbackParamName)) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " callback param name");
                    }

                    // registerURL is always null for this type.
                    this.authProviders.add(new WebAuthConfig(name, type, baseURL, requiredAuthURL, null, signInURL, callbackScheme, callbackHost, callbackPath, callbackParamName, allowRegistration));

                    break;
                }
                case "PKCE": {
                    JSONObject parameters = provider.optJSONObject("params");
                    if (parameters == null) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " missing params");
                    }

                    // register_url and required_auth_url are both optional, and each stays null
                    // when absent.
                    URL registerURL = null;
                    String rawRegisterURL = parameters.optString("register_url");
                    if (!TextUtils.isEmpty(rawRegisterURL)) {
                        registerURL = URLUtils.URLWithString(rawRegisterURL, configBaseUrl);
                    }

                    URL requiredAuthURL = null;
                    String rawRequiredAuthURL = parameters.optString("required_auth_url");
                    if (!TextUtils.isEmpty(rawRequiredAuthURL)) {
                        requiredAuthURL = URLUtils.URLWithString(rawRequiredAuthURL, configBaseUrl);
                    }

                    URL signInURL = URLUtils.URLWithString(parameters.optString("sign_in_url"), configBaseUrl);
                    if (signInURL == null) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " sign in URL");
                    }

                    String callbackScheme = parameters.optString("callback_scheme");
                    if (TextUtils.isEmpty(callbackScheme)) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " callback scheme");
                    }

                    String callbackHost = parameters.optString("callback_host");
                    String callbackPath = parameters.optString("callback_path");

                    // Unlike the other URLs in this method, the token exchange URL is parsed
                    // without configBaseUrl.
                    URL tokenExchangeEndpoint = URLUtils.URLWithString(parameters.optString("token_exchange_url"));
                    if (tokenExchangeEndpoint == null) {
                        throw new IllegalArgumentException("Malformed auth provider " + name + " token exchange url");
                    }

                    // Every key in token_exchange_post_params is copied with optString. The map is
                    // empty when the object is absent.
                    Map<String, String> tokenExchangePostParams = new HashMap<>();
                    JSONObject rawParams = parameters.optJSONObject("token_exchange_post_params");
                    if (rawParams != null) {
                        Iterator<String> keys = rawParams.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = rawParams.optString(key);
                            tokenExchangePostParams.put(key, value);
                        }
                    }

                    this.authProviders.add(new PKCEAuthConfig(name, type, baseURL, requiredAuthURL, registerURL, signInURL, callbackScheme, callbackHost, callbackPath, tokenExchangeEndpoint, allowRegistration, tokenExchangePostParams));

                    break;
                }
                default:
                    throw new IllegalArgumentException("Unexpected auth type: " + type);
            }
        }
    }

    /**
     * Flattens params into alternating name and type strings, which PugpigAuthConfig's index
     * methods consume. Non-object entries are skipped, while an object missing name or type fails
     * the load. Example: [{name: email, type: email}, 5] gives [email, email].
     */
    private ArrayList<String> authParamsFromJsonArray(String authName, JSONArray jsonArray) {
        ArrayList<String> params = new ArrayList<>();
        for (int ii = 0; ii < jsonArray.length(); ++ii)
        {
            JSONObject param = jsonArray.optJSONObject(ii);
            if (param != null)
            {
                String paramName = param.optString("name");
                String paramType = param.optString("type");
                if (TextUtils.isEmpty(paramName) || TextUtils.isEmpty(paramType))
                {
                    throw new IllegalArgumentException("Malformed auth provider " + authName + " with bad parameters");
                }
                params.add(paramName);
                params.add(paramType);
            }
        }
        return params;
    }

    /**
     * Same lookup as getAuthConfigForKey, but answering only whether a match exists. It is used by
     * the constructor's required_auth check.
     */
    private boolean authProviderExists(String key)
    {
        for (AuthConfig config : this.authProviders)
        {
            if (key.equals(config.key))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * An absent array means the single default .pdf, while an explicit empty array means no
     * extensions at all. Each entry is lower-cased and prefixed with a dot, so PDF becomes .pdf.
     * An empty entry fails the load.
     */
    private void loadForcedExternalExtensions(@Nullable JSONArray defined) throws IllegalArgumentException {
        this.forceExternalOpenExtensions.clear();
        if (defined != null)
        {
            for (int ii = 0; ii < defined.length(); ++ii)
            {
                String raw = defined.optString(ii);
                if (TextUtils.isEmpty(raw))
                {
                    throw new IllegalArgumentException("Malformed external open extension array");
                }
                this.forceExternalOpenExtensions.add("." + raw.toLowerCase());
            }
        }
        else
        {
            this.forceExternalOpenExtensions.add(".pdf");
        }
    }

    /**
     * Each entry resolves against configBaseUrl. An entry that URLUtils cannot resolve aborts the
     * load rather than being skipped. An absent array leaves the list empty.
     */
    private void loadTimelineCSS(@Nullable JSONArray defined) throws IllegalArgumentException {
        this.timelineCSSURLs.clear();
        if (defined != null)
        {
            for (int ii = 0; ii < defined.length(); ++ii)
            {
                URL toInsert = URLUtils.URLWithString(defined.optString(ii, ""), configBaseUrl);
                if (toInsert != null)
                {
                    this.timelineCSSURLs.add(toInsert);
                }
                else
                {
                    throw new IllegalArgumentException("Malformed custom timeline CSS reference");
                }
            }
        }
    }

    /**
     * Each value under timeline_sets that is an object becomes a TimelineSet, and non-object
     * values are skipped. selection_type must be single or multiple; valueOf throws otherwise,
     * including when the key is missing.
     */
    private void loadTimelineSets(JSONObject timelineSets) throws IllegalArgumentException {
        this.timelineSets.clear();

        if (timelineSets != null)
        {
            Iterator<String> subs = timelineSets.keys();
            while (subs.hasNext())
            {
                String key = subs.next();
                JSONObject timelineSetObject = timelineSets.optJSONObject(key);
                if (timelineSetObject != null)
                {
                    JSONArray optionalDefaults = timelineSetObject.optJSONArray("default");
                    JSONArray options = timelineSetObject.optJSONArray("options");

                    TimelineSet.SelectionType selectionType = TimelineSet.SelectionType.valueOf(
                            timelineSetObject.optString("selection_type")
                    );

                    if (optionalDefaults == null)
                    {
                        optionalDefaults = new JSONArray();
                    }
                    if (options == null)
                    {
                        // options is required. default is optional, and when given it must be a
                        // subset of options. Example: options [uk, us] with default [uk] passes,
                        // while default [fr] throws.
                        throw new IllegalArgumentException(String.format("Options don't exist for set '%s'.", key));
                    }

                    // The LinkedHashSet keeps option order as listed in the config. Defaults need
                    // no order.
                    Set<String> defaults = JSONUtils.toStringSet(optionalDefaults);
                    LinkedHashSet<String> optionsSet = JSONUtils.toLinkedHashSet(options);

                    if (!defaults.isEmpty())
                    {
                        boolean validDefault = optionsSet.containsAll(defaults);
                        if (!validDefault)
                        {
                            throw new IllegalArgumentException(String.format("Options don't contain the default value for timeline set '%s'.", key));
                        }
                    }

                    // The TimelineSet constructor reads any stored selection, so the defaults
                    // apply only when nothing has been saved yet for this key.
                    this.timelineSets.put(key, new TimelineSet(
                        key,
                        defaults,
                        optionsSet,
                        selectionType
                    ));
                }
            }
        }
    }

    /**
     * Accepts two layouts. With a non-empty subs_list, each entry maps its sku to its offers minus
     * offers_notforsale. Otherwise the older layout uses subs_parent with subs and
     * subs_notforsale. In both, amazonChildSubscriptionSkus collects every offer including those
     * not for sale, while the active lists hold only what is for sale.
     */
    private void loadAmazonStore(@Nullable JSONObject amazonStore) throws IllegalArgumentException
    {
        // The three collections are cleared before the early return, so a config without
        // amazon_store leaves them empty.
        this.activeAmazonSubscriptions.clear();
        this.activeAmazonChildSubscriptionSkus.clear();
        this.amazonChildSubscriptionSkus.clear();
        this.hasAmazonConfig = (amazonStore != null);
        if (!this.hasAmazonConfig)
        {
            return;
        }

        JSONArray subsList = amazonStore.optJSONArray("subs_list");
        if (subsList != null && subsList.length() > 0) {
            for (int i = 0; i < subsList.length(); i++) {
                JSONObject sub = subsList.optJSONObject(i);
                if (sub != null) {
                    String child = sub.optString("sku");
                    JSONArray parents = sub.optJSONArray("offers");

                    // Entries with no sku or no offers array are skipped entirely.
                    if (!TextUtils.isEmpty(child) && parents != null) {
                        ArrayList<String> parentSkus = new ArrayList<>();

                        for (int ii = 0; ii < parents.length(); ++ii) {
                            String parent = parents.optString(ii);

                            if (!TextUtils.isEmpty(parent)) {
                                amazonChildSubscriptionSkus.add(parent);
                                parentSkus.add(parent);
                            }
                        }

                        // Example: {sku: S, offers: [a, b], offers_notforsale: [b]} adds a, b and
                        // b again to amazonChildSubscriptionSkus, leaves [a] active and maps S to
                        // [a].
                        JSONArray parentsNotForSale = sub.optJSONArray("offers_notforsale");
                        if (parentsNotForSale != null) {
                            for (int ii = 0; ii < parentsNotForSale.length(); ++ii) {
                                String parent = parentsNotForSale.optString(ii);

                                if (!TextUtils.isEmpty(parent)) {
                                    amazonChildSubscriptionSkus.add(parent);
                                    parentSkus.remove(parent);
                                }
                            }
                        }

                        this.activeAmazonChildSubscriptionSkus.addAll(parentSkus);
                        this.activeAmazonSubscriptions.put(child, parentSkus);
                    }
                }
            }
        } else {
            // Example: subs_parent P, subs [a, b] and subs_notforsale [b] give active [a] and map
            // P to that list.
            String subsParent = amazonStore.optString("subs_parent");
            JSONArray subs = amazonStore.optJSONArray("subs");
            if (subs != null) {
                for (int ii = 0; ii < subs.length(); ++ii) {
                    String sub = subs.optString(ii);
                    if (!TextUtils.isEmpty(sub)) {
                        amazonChildSubscriptionSkus.add(sub);
                        activeAmazonChildSubscriptionSkus.add(sub);
                    }
                }
            }
            JSONArray subsNotForSale = amazonStore.optJSONArray("subs_notforsale");
            if (subsNotForSale != null) {
                for (int ii = 0; ii < subsNotForSale.length(); ++ii) {
                    String sub = subsNotForSale.optString(ii);
                    if (!TextUtils.isEmpty(sub)) {
                        amazonChildSubscriptionSkus.add(sub);
                        activeAmazonChildSubscriptionSkus.remove(sub);
                    }
                }

                // This check runs only when subs_notforsale is present. Having any skus then
                // requires subs_parent.
                if (amazonChildSubscriptionSkus.size() > 0 && TextUtils.isEmpty(subsParent))
                {
                    throw new IllegalArgumentException("Amazon store has subscriptions, but missing subs_parent");
                }
            }
            if (!TextUtils.isEmpty(subsParent) && this.activeAmazonChildSubscriptionSkus.size() > 0) {
                // The map value is the activeAmazonChildSubscriptionSkus list itself, not a copy,
                // so both refer to one list.
                this.activeAmazonSubscriptions.put(subsParent, this.activeAmazonChildSubscriptionSkus);
            }
        }

        // Levels for this store are read from each level's subs array, with isGoogle false, so no
        // slash format is enforced.
        this.amazonSubscriptionLevelGroup = loadSubscriptions(amazonStore.optString("initial_subscription_level"), amazonStore.optJSONArray("subscriptions"), false);
    }

    /**
     * The store counts as configured only when google_store has a base_url that resolves against
     * configBaseUrl. Without that, subscriptions and subs_notforsale are not read at all.
     */
    private void loadGoogleStore(@Nullable JSONObject googleStore)
    {
        this.googleSubscriptionIds.clear();
        this.hasGoogleConfig = false;

        this.googleStoreBaseUrl = null;
        if (googleStore != null) {
            if (googleStore.has("base_url")) {
                this.googleStoreBaseUrl = URLUtils.URLWithString(googleStore.optString("base_url"), configBaseUrl);
            }
        }

        if (this.googleStoreBaseUrl != null) {
            this.hasGoogleConfig = true;
        }

        if (this.hasGoogleConfig) {
            this.googleSubscriptionLevelGroup = loadSubscriptions(googleStore.optString("initial_subscription_level"), googleStore.optJSONArray("subscriptions"), true);
            if (this.googleSubscriptionLevelGroup != null) {
                for (SubscriptionLevel subscriptionLevel : this.googleSubscriptionLevelGroup.subscriptionLevels) {
                    // Reduces each productId/basePlanId to its productId and drops repeats within
                    // this level. Example: [p/monthly, p/annual] gives [p].
                    List<String> subIds = subscriptionLevel.subs.stream().map(s -> {
                                if (s.split("/").length > 0) { return s.split("/")[0]; }
                                else { return null; }
                            }).filter(Objects::nonNull).distinct()
                            .collect(Collectors.toList());

                    this.googleSubscriptionIds.addAll(subIds);
                    this.activeGoogleSubscriptionBasePlans.addAll(subscriptionLevel.subs);
                }
            }

            JSONArray subsNotForSale = googleStore.optJSONArray("subs_notforsale");
            if (subsNotForSale != null) {
                for (int ii = 0; ii < subsNotForSale.length(); ++ii) {
                    String sub = subsNotForSale.optString(ii);
                    if (!TextUtils.isEmpty(sub)) {
                        this.googleSubscriptionIds.add(sub);

                        // Removes every active base plan whose product id equals the not-for-sale
                        // id. Example: active [p/monthly, q/annual] with subs_notforsale [p]
                        // leaves [q/annual], while p is still added to googleSubscriptionIds.
                        this.activeGoogleSubscriptionBasePlans.removeAll(this.activeGoogleSubscriptionBasePlans.stream().filter(basePlanId -> sub.equals(basePlanId.split("/").length > 0 ? basePlanId.split("/")[0] : null)).collect(Collectors.toList()));
                    }
                }
            }
        }
    }

    /**
     * Returns null when there are no levels. Each level needs an array under subs, or under
     * base_plans for the google_store section, and no id may appear twice anywhere across the
     * levels.
     */
    private SubscriptionLevelGroup loadSubscriptions(String defaultStartingPlan, @Nullable JSONArray subscriptionLevels, boolean isGoogle) throws IllegalArgumentException
    {
        if (subscriptionLevels == null || subscriptionLevels.length() == 0)
        {
            return null;
        }

        ArrayList<SubscriptionLevel> levels = new ArrayList<>();
        ArrayList<String> subscriptions = new ArrayList<>();

        for (int i = 0; i < subscriptionLevels.length(); i++) {
            JSONObject subscriptionLevel = subscriptionLevels.optJSONObject(i);
            String name = subscriptionLevel.optString("name");
            JSONArray grantedFeaturesJSON = subscriptionLevel.optJSONArray("grantedFeatures");
            ArrayList<String> grantedFeatures = new ArrayList<>();
            if (grantedFeaturesJSON != null) {
                for (int ii = 0; ii < grantedFeaturesJSON.length(); ii += 1)
                {
                    grantedFeatures.add(grantedFeaturesJSON.optString(ii));
                }
            }
            String baseSubscriptionKey = "subs";
            if (isGoogle) {
                baseSubscriptionKey = "base_plans";
            }
            JSONArray subs = subscriptionLevel.optJSONArray(baseSubscriptionKey);

            if (subs == null) {
                throw new IllegalArgumentException(String.format("Missing '%s' from subscription levels", baseSubscriptionKey));
            }

            ArrayList<String> thisLevelSubscriptions = new ArrayList<>();
            for (int sub_i = 0; sub_i < subs.length(); sub_i += 1)
            {
                // If we're checking Google, we need to check the base plan format is correct
                String basePlan = subs.optString(sub_i);
                // For the google_store section each entry must be non-empty and contain a slash,
                // as in product/plan; a bare product id is rejected.
                if (isGoogle && (TextUtils.isEmpty(basePlan) || !basePlan.contains("/"))) {
                    throw new IllegalArgumentException(String.format("Malformed base plan '%s' for sub level '%s'", basePlan, name));
                }
                // Make sure no sub level already uses this base plan
                if (subscriptions.contains(basePlan))
                {
                    throw new IllegalArgumentException(String.format("Subscription '%s' exists in multiple subscription levels.", basePlan));
                }
                thisLevelSubscriptions.add(basePlan);
                subscriptions.add(basePlan);
            }

            levels.add(new SubscriptionLevel(name, grantedFeatures, thisLevelSubscriptions));
        }

        // The starting level is the first level whose name equals defaultStartingPlan, or the
        // first level overall when none does.
        SubscriptionLevel defaultItem = levels.stream().filter(subscriptionLevel -> subscriptionLevel.name.equals(defaultStartingPlan)).findFirst()
                .orElse(levels.get(0));

        return new SubscriptionLevelGroup(defaultItem, levels);
    }

    /**
     * Entries that are not objects, or that have an unknown type, are skipped. An object with an
     * empty name fails the load.
     */
    private void loadTabs(@Nullable JSONArray tabs) throws IllegalArgumentException
    {
        this.tabs.clear();
        if (tabs != null)
        {
            for (int ii = 0; ii < tabs.length(); ++ii)
            {
                JSONObject tabObject = tabs.optJSONObject(ii);
                if (tabObject != null)
                {
                    String name = tabObject.optString("name");
                    if (TextUtils.isEmpty(name))
                    {
                        throw new IllegalArgumentException("Malformed tabs");
                    }
                    TabType type = TabType.fromString(tabObject.optString("type"));
                    if (!(type == TabType.unknown))
                    {
                        this.tabs.add(new CustomTab(name, type, tabObject.optBoolean("hidden"), tabObject.optBoolean("toolbar_hidden"), tabObject.optString("tooltip"), tabObject.optJSONObject("parameters"), tabObject.optJSONArray("trailing_toolbar_buttons")));
                    }
                }
            }
        }
        // At least one usable tab must remain after filtering.
        if (this.tabs.isEmpty())
        {
            throw new IllegalArgumentException("Malformed tabs");
        }
    }

    /**
     * Silently skips anything incomplete: a missing settings object, a missing settings_pages
     * array, non-object entries, and entries that lack key or url.
     */
    private void loadSettings(@Nullable JSONObject settings)
    {
        this.settings.clear();

        if (settings != null)
        {
            JSONArray settingPages = settings.optJSONArray("settings_pages");

            if (settingPages != null)
            {
                for (int ii = 0; ii < settingPages.length(); ++ii)
                {
                    JSONObject settingPage = settingPages.optJSONObject(ii);

                    if (settingPage != null)
                    {
                        String key = settingPage.optString("key");
                        String url = settingPage.optString("url");

                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(url))
                        {
                            this.settings.add(new SettingsConfig(
                                key,
                                url
                            ));
                        }
                    }
                }
            }
        }
    }

    private void loadHelpScreens(@Nullable JSONArray helpScreens)
    {
        this.helpScreens.clear();

        if (helpScreens != null)
        {
            for (int ii = 0; ii < helpScreens.length(); ++ii)
            {
                JSONObject helpScreen = helpScreens.optJSONObject(ii);
                if (helpScreen != null)
                {
                    String helpScreenName = helpScreen.optString("name");

                    BoltConfig.HelpScreen.Type type;

                    try {
                        // An unknown or missing type skips the entry instead of failing the load;
                        // a missing name is skipped the same way just below.
                        type = BoltConfig.HelpScreen.Type.valueOf(helpScreen.optString("type"));
                    } catch (IllegalArgumentException e) {
                        continue;
                    }

                    if (!TextUtils.isEmpty(helpScreenName))
                    {
                        HashSet<Auth.VagueAuthState> conditions = new HashSet<>();
                        JSONArray rawConditions = helpScreen.optJSONArray("conditions");
                        if (rawConditions != null)
                        {
                            // Unrecognised condition names are ignored, so an empty array, or one
                            // holding only unknown names, gives a screen with no conditions. Only
                            // a missing array means every state.
                            for (int jj = 0; jj < rawConditions.length(); ++jj)
                            {
                                String rawCondition = rawConditions.optString(jj);
                                if (rawCondition != null)
                                {
                                    for (Auth.VagueAuthState value : Auth.VagueAuthState.values())
                                    {
                                        if (rawCondition.equals(value.name()))
                                        {
                                            conditions.add(value);
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            conditions.addAll(Arrays.asList(Auth.VagueAuthState.values()));
                        }

                        // has_action defaults to false and has_skip defaults to true.
                        this.helpScreens.add(new HelpScreen(
                            helpScreenName,
                            type,
                            helpScreen.optBoolean("has_action", false),
                            helpScreen.optBoolean("has_skip", true),
                            conditions
                        ));
                    }
                }
            }
        }
    }

    /**
     * font_sizes is mandatory. Values must strictly increase, the first must be above 0 because
     * previous starts at 0, and 1.0 must be present. Example: [0.8, 1.0, 1.25] passes, [1.0, 1.0]
     * fails as not increasing, and [0.9, 1.1] fails for lacking 1.0.
     */
    private void loadFontSizes(@Nullable JSONArray fontSizes) throws IllegalArgumentException
    {
        this.fontSizes.clear();
        if (fontSizes != null)
        {
            boolean sawNormal = false;
            double previous = 0;
            for (int ii = 0; ii < fontSizes.length(); ++ii) {
                // A non-numeric entry reads as -1 and therefore fails the increasing check.
                double current = fontSizes.optDouble(ii, -1);
                if (current <= previous) {
                    throw new IllegalArgumentException("Malformed content font sizes");
                }
                if (current == 1.0) {
                    sawNormal = true;
                }
                this.fontSizes.add(current);
                previous = current;
            }

            if (!sawNormal)
            {
                throw new IllegalArgumentException("Malformed content font sizes - missing size 1x");
            }
        }
        else
        {
            throw new IllegalArgumentException("Missing content font sizes");
        }
    }

    /**
     * Each key under external_domains is a host. Its injected_query_params entries become a
     * name-to-value map that getInjectedQueryParamsForUri returns for that host.
     */
    private void loadExternalDomains(@Nullable JSONObject externalDomains)
    {
        this.externalDomainQueryParams.clear();
        if (externalDomains != null)
        {
            Iterator<String> subs = externalDomains.keys();
            while (subs.hasNext())
            {
                String key = subs.next();

                JSONObject domainInfo = externalDomains.optJSONObject(key);

                JSONArray injectedQueryParams = null;

                if (domainInfo != null) {
                    injectedQueryParams = domainInfo.optJSONArray("injected_query_params");
                }

                HashMap<String, String> paramDictionary = new HashMap<>();

                if (injectedQueryParams != null)
                {
                    for (int ii = 0; ii < injectedQueryParams.length(); ++ii)
                    {
                        JSONObject param = injectedQueryParams.optJSONObject(ii);

                        String name = param.optString("name");
                        // Parameters with an empty name are dropped; an empty value is kept.
                        if (!TextUtils.isEmpty(name))
                        {
                            String value = param.optString("value");

                            paramDictionary.put(name, value);
                        }
                    }
                }

                // A domain key is recorded even without parameters, in which case it maps to an
                // empty map.
                externalDomainQueryParams.put(key, paramDictionary);
            }
        }
    }

    /**
     * Keeps only non-empty strings; other entries are skipped without error.
     */
    private void loadAliasDomains(@Nullable JSONArray aliasDomains)
    {
        this.aliasDomains.clear();
        if (aliasDomains != null)
        {
            for (int ii = 0; ii < aliasDomains.length(); ++ii)
            {
                String alias = JSONUtils.string(aliasDomains, ii);
                if (!TextUtils.isEmpty(alias))
                {
                    this.aliasDomains.add(alias);
                }
            }
        }
    }

    /**
     * Each key must already be in aliasDomains. Non-object values are skipped.
     */
    private void loadAliasDomainFeatures(@Nullable JSONObject aliasDomainFeatures) {
        this.aliasDomainFeatures.clear();
        if (aliasDomainFeatures != null) {
            Iterator<String> domains = aliasDomainFeatures.keys();
            while (domains.hasNext()) {
                String domain = domains.next();
                if (!this.aliasDomains.contains(domain)) {
                    throw new IllegalArgumentException(String.format("alias_domain_features has unknown alias domain %s", domain));
                }
                JSONObject featuresJSON = aliasDomainFeatures.optJSONObject(domain);
                if (featuresJSON != null) {
                    String redirectDomain = featuresJSON.optString("redirect_domain");
                    // A redirect_domain key that is present but empty is rejected. When the key is
                    // absent, redirectDomain is an empty string, and applyRedirects then leaves
                    // URLs unchanged.
                    if (featuresJSON.has("redirect_domain") && TextUtils.isEmpty(redirectDomain)) {
                        throw new IllegalArgumentException(String.format("alias_domain_features for domain %s - bad redirect_domain", domain));
                    }

                    List<String> appPaths = JSONUtils.getStringArrayList(featuresJSON.optJSONArray("app_paths"));
                    // An app_paths key that is present but yields no strings is rejected.
                    if (featuresJSON.has("app_paths") && appPaths.isEmpty()) {
                        throw new IllegalArgumentException(String.format("alias_domain_features for domain %s - bad app_paths", domain));
                    }

                    this.aliasDomainFeatures.put(domain, new AliasDomainFeatures(redirectDomain, appPaths));
                }
            }
        }
    }

    /**
     * Keeps only non-empty strings from secure_domains, as given.
     */
    private void loadSecureDomains(@Nullable JSONArray secureDomains)
    {
        this.secureDomains.clear();
        if (secureDomains != null)
        {
            for (int ii = 0; ii < secureDomains.length(); ++ii)
            {
                String domain = JSONUtils.string(secureDomains, ii);
                if (!TextUtils.isEmpty(domain))
                {
                    this.secureDomains.add(domain);
                }
            }
        }
    }

    /**
     * Keeps only non-empty entries, in array order.
     */
    private void loadSupportEmails(@Nullable JSONArray supportEmails)
    {
        this.supportEmails.clear();
        if (supportEmails != null)
        {
            for (int ii = 0; ii < supportEmails.length(); ++ii)
            {
                String email = JSONUtils.string(supportEmails, ii);
                if (!TextUtils.isEmpty(email))
                {
                    this.supportEmails.add(email);
                }
            }
        }
    }

    /**
     * auto_archive_periods is optional. When present, its options must all parse, and its default
     * must be one of them.
     */
    private void loadAutoArchivePeriods(
            @Nullable JSONObject autoArchivePeriods) throws IllegalArgumentException {
        if (autoArchivePeriods != null) {
            String defaultRaw = autoArchivePeriods.optString("default");
            TemporalAmount defaultOption = TimeUtils.temporalAmountFromString(defaultRaw);
            // An unparsable or missing default falls back to DateComponents.ZERO instead of
            // failing, but it must still appear in options below.
            if (defaultOption == null) defaultOption = DateComponents.ZERO;

            ArrayList<TemporalAmount> options = new ArrayList<>();
            JSONArray optionsRaw = autoArchivePeriods.optJSONArray("options");
            if (optionsRaw != null) {
                for (int ii = 0; ii < optionsRaw.length(); ii += 1) {
                    String rawOption = optionsRaw.optString(ii);
                    TemporalAmount option = TimeUtils.temporalAmountFromString(rawOption);
                    // Unlike the default, every option must parse, or the load fails.
                    if (option == null) {
                        throw new IllegalArgumentException(String.format("Malformed option '%s' in auto archive period config", rawOption));
                    }
                    options.add(option);
                }
            } else {
                // Without an options array, the only option is DateComponents.ZERO.
                options.add(DateComponents.ZERO);
            }

            // Membership uses equals, so the default must equal one option's value as produced by
            // TimeUtils.temporalAmountFromString.
            if (!options.contains(defaultOption)) {
                throw new IllegalArgumentException(String.format(
                        "Default period '%s' doesn't exist in auto archive period options [%s]",
                        defaultOption,
                        options.stream().map(TemporalAmount::toString).collect(Collectors.joining(", "))));
            }

            this.autoArchive = new AutoArchiveConfig(defaultOption, options);
        } else {
            // No config object gives a Period.ZERO default and a single Period.ZERO option.
            this.autoArchive = new AutoArchiveConfig(
                    Period.ZERO,
                    new ArrayList<TemporalAmount>(Collections.singleton(Period.ZERO)));
        }
    }

    /**
     * Starts from the default filtered events, removes optional_events, then adds filtered_events.
     * An event in both lists stays filtered because filtered_events is applied last. Example: with
     * the default BoltSplashScreenDisplayed, optional_events [BoltSplashScreenDisplayed] and
     * filtered_events [X] give {X}.
     */
    private void loadAnalyticsSettings(@Nullable JSONObject analyticsSettings)
    {
        this.filteredAnalyticsEvents.clear();

        loadDefaultFilteredAnalytics(this.filteredAnalyticsEvents);

        if (analyticsSettings != null)
        {
            // When the key is present, its value must be an array, and each entry must be a
            // non-empty string.
            if (analyticsSettings.has("optional_events"))
            {
                JSONArray optionalEvents = analyticsSettings.optJSONArray("optional_events");

                if (optionalEvents == null)
                {
                    throw new IllegalArgumentException("Malformed analytics_settings/optional_events - expected array");
                }

                for (int ii = 0; ii < optionalEvents.length(); ++ii)
                {
                    String eventName = optionalEvents.optString(ii, "");

                    if (TextUtils.isEmpty(eventName))
                    {
                        throw new IllegalArgumentException("Malformed analytics_settings/optional_events - bad filter");
                    }
                    else
                    {
                        this.filteredAnalyticsEvents.remove(eventName);
                    }
                }
            }

            // The same rules apply as for optional_events.
            if (analyticsSettings.has("filtered_events"))
            {
                JSONArray filteredEvents = analyticsSettings.optJSONArray("filtered_events");

                if (filteredEvents == null)
                {
                    throw new IllegalArgumentException("Malformed analytics_settings/filtered_events - expected array");
                }

                for (int ii = 0; ii < filteredEvents.length(); ++ii)
                {
                    String eventName = filteredEvents.optString(ii, "");

                    if (TextUtils.isEmpty(eventName))
                    {
                        throw new IllegalArgumentException("Malformed analytics_settings/filtered_events - bad filter");
                    }
                    else
                    {
                        this.filteredAnalyticsEvents.add(eventName);
                    }
                }
            }
        }
    }

    private void loadDefaultFilteredAnalytics(Set<String> filteredAnalytics)
    {
        filteredAnalytics.addAll(BoltConfig.defaultExcludedAnalytics);
    }

    /**
     * Each of the two objects may be null, which gives a holder whose integration fields are all
     * null.
     */
    private void loadAnalytics(
        @Nullable JSONObject analytics,
        @Nullable JSONObject aggregatedAnalytics,
        @NonNull String liveDomain) throws IllegalArgumentException
    {
        this.thirdPartyConfig = loadAnalyticsConfig(analytics, liveDomain, false);
        this.thirdPartyAggregateConfig = loadAnalyticsConfig(aggregatedAnalytics, liveDomain, true);
    }

    /**
     * Returns a fresh holder. Keys that are not Key names, and values that are not objects, are
     * skipped without error. A construction failure of any kind is rethrown as
     * IllegalArgumentException prefixed with the key; for example, key K with message M becomes
     * "K: M".
     */
    private ThirdPartyIntegrationProvidersConfig loadAnalyticsConfig(
        @Nullable JSONObject analytics,
        @NonNull String liveDomain,
        boolean aggregate) throws IllegalArgumentException
    {
        ThirdPartyIntegrationProvidersConfig analyticsConfig = new ThirdPartyIntegrationProvidersConfig();

        if (analytics != null)
        {
            Iterator<String> subs = analytics.keys();
            while (subs.hasNext())
            {
                String key = subs.next();
                JSONObject analyticsObject = analytics.optJSONObject(key);

                ThirdPartyIntegrationProvidersConfig.Key analyticsKey = null;

                try {
                    // valueOf throws for unlisted names. Catching that leaves analyticsKey null,
                    // so the entry is skipped.
                    analyticsKey = ThirdPartyIntegrationProvidersConfig.Key.valueOf(key);
                } catch (Exception ignored) {}

                if (analyticsObject != null && analyticsKey != null) {
                    try {
                        switch (analyticsKey) {
                            case AnalyticsAdobe: {
                                analyticsConfig.adobe = new BoltConfig.AdobeConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsFacebook: {
                                analyticsConfig.facebook = new BoltConfig.FacebookConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsAppsFlyer: {
                                analyticsConfig.appsFlyer = new BoltConfig.AppsFlyerConfig(analyticsObject);
                                break;
                            }

                            case Viafoura: {
                                analyticsConfig.viafoura = new BoltConfig.ViafouraConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsAmplitude: {
                                analyticsConfig.amplitude = new BoltConfig.AmplitudeConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsFirebase: {
                                analyticsConfig.firebase = new BoltConfig.FirebaseConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsTealium: {
                                analyticsConfig.tealium = new BoltConfig.TealiumConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsMarfeel: {
                                // The only integration that also receives the top-level live
                                // domain.
                                analyticsConfig.marfeel = new BoltConfig.MarfeelConfig(analyticsObject, liveDomain);

                                break;
                            }

                            case AnalyticsAlchemer: {
                                analyticsConfig.alchemer = new BoltConfig.AlchemerConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsNielsen: {
                                analyticsConfig.nielsen = new BoltConfig.NielsenConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsOmniture: {
                                analyticsConfig.omniture = new BoltConfig.OmnitureConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsUrbanAirship: {
                                analyticsConfig.urbanAirship = new BoltConfig.UrbanAirshipConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsComScore: {
                                analyticsConfig.comScore = new BoltConfig.ComScoreConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsChartbeat: {
                                analyticsConfig.chartbeat = new BoltConfig.ChartbeatConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsDotmetrics: {
                                analyticsConfig.dotmetrics = new BoltConfig.DotmetricsConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsOneSignal: {
                                analyticsConfig.oneSignal = new BoltConfig.OneSignalConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsPushly: {
                                analyticsConfig.pushly = new BoltConfig.PushlyConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsSegment: {
                                analyticsConfig.segment = new BoltConfig.SegmentConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsOneTrust: {
                                analyticsConfig.oneTrust = new BoltConfig.OneTrustConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsBraze: {
                                analyticsConfig.braze = new BoltConfig.BrazeConfig(analyticsObject);
                                break;
                            }

                            case ConsentDidomi: {
                                analyticsConfig.didomi = new BoltConfig.DidomiConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsPermutive: {
                                analyticsConfig.permutive = new BoltConfig.PermutiveConfig(analyticsObject);
                                break;
                            }

                            case ConsentSourcepoint: {
                                analyticsConfig.sourcepoint = new BoltConfig.SourcepointConfig(analyticsObject);
                                break;
                            }

                            case Chromecast: {
                                // These three integrations read nothing from their object, but the
                                // value must still be a JSON object to reach this switch.
                                analyticsConfig.chromecast = new BoltConfig.EmptyConfig();
                                break;
                            }
                            case AnalyticsGoogleTagManager: {
                                analyticsConfig.googleTagManager = new BoltConfig.EmptyConfig();
                                break;
                            }
                            case GoogleUMP: {
                                analyticsConfig.googleUMP = new BoltConfig.EmptyConfig();
                                break;
                            }

                            case AnalyticsMixPanel: {
                                analyticsConfig.mixpanel = new BoltConfig.MixPanelConfig(analyticsObject);
                                break;
                            }

                            case AnalyticsSnowplow: {
                                analyticsConfig.snowplow = new BoltConfig.SnowplowConfig(analyticsObject);
                                break;
                            }
                            case AnalyticsMarigold: {
                                analyticsConfig.marigold = new BoltConfig.MarigoldConfig(analyticsObject);
                                break;
                            }
                            default:
                                // Every current Key has a case, so this branch is reached only if
                                // a Key is added without one.
                                throw new IllegalArgumentException("Unknown analytics key '" + key + "'");
                        }
                    } catch (Exception e) {
                        // Catches JSONException and IllegalArgumentException alike, so each
                        // failure reaches the constructor as an IllegalArgumentException.
                        throw new IllegalArgumentException(String.format("%s: %s", key, e.getMessage()));
                    }
                }
            }
        }

        return analyticsConfig;
    }

    public String applyRedirects(String intent) {
        Uri uri = Uri.parse(intent);
        BoltConfig.AliasDomainFeatures features = aliasDomainFeatures.get(uri.getHost());
        if (features != null && !TextUtils.isEmpty(features.redirectDomain)) {
            Uri.Builder builder = uri.buildUpon();
            builder.authority(features.redirectDomain);
            intent = builder.build().toString();
        }
        return intent;
    }

    /**
     * Only https URLs qualify, and the host must equal App.getLiveDomain() or be listed in
     * aliasDomains. An http URL on the same host returns false.
     */
    public boolean shouldOpenInternally(@NonNull Uri uri) {
        boolean internal = false;
        if ("https".equals(uri.getScheme())) {
            String host = uri.getHost();
            if (!TextUtils.isEmpty(host) && (App.getLiveDomain().equals(host) || aliasDomains.contains(host))) {
                internal = true;
            }
        }
        return internal;
    }

    /**
     * Only https URLs on a host with an alias_domain_features entry can count as internal content,
     * and only when isAppPath matches. The live domain itself is not consulted here.
     */
    public boolean isInternalContentUrl(@NonNull String url) {
        boolean internal = false;
        Uri uri = Uri.parse(url);
        if ("https".equals(uri.getScheme())) {
            BoltConfig.AliasDomainFeatures features = aliasDomainFeatures.get(uri.getHost());
            if (features != null) {
                internal = features.isAppPath(uri);
            }
        }
        return internal;
    }

    /**
     * Returns the first index whose size is at least the given one, or the last index when the
     * size exceeds every entry. Example: with sizes [0.8, 1.0, 1.25], 0.9 gives 1 and 2.0 gives 2.
     * An empty list would give -1, but loading requires 1.0 to be present.
     */
    public int fontSizeIndexForSize(double size)
    {
        int ii;

        for (ii = 0; ii < this.fontSizes.size(); ++ii)
        {
            if (size <= this.fontSizes.get(ii))
            {
                return ii;
            }
        }

        return ii - 1;
    }

    /**
     * Looks up by exact host. A null uri, or an unknown host, gives a new empty map. For a known
     * host the stored map itself is returned, so a caller's changes alter what later calls return.
     */
    public HashMap<String, String> getInjectedQueryParamsForUri(Uri uri)
    {
        if (uri == null) {
            return new HashMap<>();
        }

        HashMap<String, String> injectedQueryParams = this.externalDomainQueryParams.get(uri.getHost());

        if (injectedQueryParams == null) {
            injectedQueryParams = new HashMap<>();
        }

        return injectedQueryParams;
    }

    /**
     * The paywall object is mandatory. A missing type arrives as an empty string, which the
     * Paywall switch rejects as an invalid type.
     */
    private void loadPaywall(@Nullable JSONObject paywall) throws IllegalArgumentException {

        if (paywall != null)
        {
           this.paywall = new Paywall(paywall.optString("type"), paywall.optJSONObject("parameters"));
        }
        else
        {
            throw new IllegalArgumentException("Missing paywall config object");
        }
    }

    /**
     * scrollDepthTracking is optional. When present, buckets must be an array, and each element an
     * object with a numeric percentage and a string label. Buckets are appended in array order.
     */
    private void loadScrollDepthTracking(@Nullable JSONObject scrollDepthTracking) throws IllegalArgumentException
    {
        if (scrollDepthTracking != null)
        {
            JSONArray buckets = scrollDepthTracking.optJSONArray("buckets");

            if (buckets == null)
            {
                throw new IllegalArgumentException("invalid 'buckets' in 'scrollDepthTracking' config object");
            }

            for (int ii = 0; ii < buckets.length(); ii += 1)
            {
                try {
                    ScrollDepthBucket bucket = new ScrollDepthBucket(buckets.getJSONObject(ii));

                    this.scrollDepthBuckets.add(bucket);
                } catch (JSONException e) {
                    // A failure reports the position of the bad element, for example index 2.
                    throw new IllegalArgumentException("bucket at index '" + ii + "' in 'scrollDepthTracking.buckets' is invalid");
                }
            }
        }
    }
}
