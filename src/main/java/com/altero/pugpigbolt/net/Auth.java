/*
 * Combines one third-party sign-in authorisation, one voucher authorisation and at most one store
 * authorisation (Google Play or Amazon) into the single set of access, pricing and navigation
 * answers the app asks for. The constructor only builds the two sign-in objects and listens for
 * AuthorisationUpdated broadcasts on the main thread. addProviders must be called afterwards to
 * configure them and pick a store from App config; before that, every store query reports the
 * store as unavailable. Each broadcast's new state is compared with the last known state, and
 * listeners registered through addOnAuthChanged are notified only on a real change. The class is
 * also its own login completion handler: run turns an AuthError into a user message and analytics
 * events.
 */
package com.altero.pugpigbolt.net;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.navigation.NavDirections;

import com.android.billingclient.api.ProductDetails;
import com.altero.pugpig.net.auth.AmazonAuthorisation;
import com.altero.pugpig.net.auth.AuthError;
import com.altero.pugpig.net.auth.Authorisation;
import com.altero.pugpig.net.auth.GooglePlayAuthorisation;
import com.altero.pugpig.net.auth.KGOAuth2PKCELoginProvider;
import com.altero.pugpig.net.auth.LoginProvider;
import com.altero.pugpig.net.auth.PricingPhaseExtensionKt;
import com.altero.pugpig.net.auth.PugpigAuthorisation;
import com.altero.pugpig.net.auth.PugpigVoucherAuthorisation;
import com.altero.pugpig.net.auth.StoreAuthorisation;
import com.altero.pugpig.net.auth.WebLoginProvider;
import com.altero.pugpig.net.auth.WebLoginProviderManagementActivity;
import com.altero.pugpig.util.DeprecatedUtils;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.R;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.Device;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.domain.FeedReference;
import com.altero.pugpigbolt.domain.FeedResult;
import com.altero.pugpigbolt.net.tokenmigrator.TokenMigrator;
import com.altero.pugpigbolt.ui.tabs.TabContainerActivity;
import com.altero.pugpigbolt.ui.util.AlertUtils;
import com.altero.pugpigbolt.util.BooleanUtils;
import com.altero.pugpigbolt.util.ClassUtils;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.ICallableWith;
import com.altero.pugpigbolt.util.IRunnableWith;
import com.altero.pugpigbolt.util.JSONUtils;
import com.altero.pugpigbolt.util.StringUtils;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

/**
 * Implementing the login completion handler lets this instance be passed directly as the callback
 * for sign-in, so every login result passes through run.
 */
public class Auth implements PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler {

    /**
     * Prefix for custom user-info keys; userInfo reads collection_access_token under this prefix.
     */
    public static String CustomAttributeScheme = "http://schema.pugpig.com/attribute/";

    /**
     * Query parameter name for the device identity that getDefaultParams appends for every
     * authorisation.
     */
    private static final String KGAuthDeviceIdParamName    = "uuid";

    /**
     * Built lazily on the first getDefaultParams call and then reused for every provider.
     */
    private String defaultParams;

    // Last known subscription states, used to detect changes
    private boolean knownThirdPartySubscriptionState;
    /**
     * Both Google values are seeded when the store is added and replaced only after a change has
     * been reported to listeners.
     */
    private boolean knownGoogleSubscriptionState;
    /**
     * Held as a copy, so the next comparison is against the contents seen when the last change was
     * reported, not against the provider's own list object.
     */
    private List<String> knownGoogleAllowedIssues;
    /**
     * Seeded in addAmazonStoreAuth and updated only after listeners have been told of a change.
     */
    private boolean knownAmazonSubscriptionState;
    private List<String> knownAmazonAllowedIssues;

    /**
     * Always created, even when no third-party provider is configured; its isEnabled tells whether
     * addPugpigAuth configured it.
     */
    private final PugpigAuthorisation pugpigAuthorisation;
    /**
     * Set to true by addPugpigAuth once its input is valid, and by either store setup; nothing
     * shown resets it.
     */
    private boolean enabled = false;

    /**
     * Configured instead of pugpigAuthorisation when a config entry's type is "PugpigVoucher".
     */
    private final PugpigVoucherAuthorisation pugpigVoucherAuthorisation;

    // At most one store authorisation is set up
    private AmazonAuthorisation amazonAuthorisation;
    /**
     * Stays null unless addStoreAuths picked Google Play and a base URL was configured.
     */
    private GooglePlayAuthorisation  googlePlayAuthorisation;

    /**
     * Child subscription SKUs from config; they are re-sent to the Amazon authorisation on access
     * changes and by updateSubscriptions.
     */
    private List<String> amazonSubscriptionIds;
    /**
     * Configured active Amazon SKUs; their count drives hasActiveStoreSubscriptions when Amazon is
     * the available store.
     */
    private List<String> activeAmazonSubscriptionIds;
    /**
     * Configured active Google base plans; counted by numberActiveStoreSubscriptions and handed to
     * getActiveSubscriptionIds.
     */
    private List<String> activeGoogleSubscriptionBasePlans;

    /**
     * Listeners keyed by a caller-chosen tag; each receives a user message, or null when only the
     * state changed.
     */
    private final Map<Integer, IRunnableWith<String>> onAuthChanged  = new HashMap<>();

    public Auth() {
        pugpigAuthorisation = new PugpigAuthorisation();
        pugpigVoucherAuthorisation = new PugpigVoucherAuthorisation();

        // The broadcast callback is posted to the main thread, so listener calls and the
        // registration dialog below run there.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        Map<AppBroadcastReceiver.Action, IRunnableWith<Bundle>> receivers = new HashMap<AppBroadcastReceiver.Action, IRunnableWith<Bundle>>();
        // Each broadcast carries the provider name and change type, plus a product identifier and
        // an extra value for purchases and subscriptions.
        receivers.put(AppBroadcastReceiver.Action.AuthorisationUpdated, a -> mainHandler.post(()->{
            String azn = a.getString("provider");
            Authorisation.ChangeType ct = (Authorisation.ChangeType)a.get("type");


            // Broadcasts without a provider name are ignored completely.
            if (azn != null) {
                if (azn.equals("amazon")) {
                    // On an access change the Amazon product list is re-requested with the
                    // configured SKUs when there are any, and then the catalogue's store product
                    // ids are refreshed.
                    if (ct == Authorisation.ChangeType.access) {
                        if (amazonSubscriptionIds != null && !amazonSubscriptionIds.isEmpty())
                            amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds));
                        storeRefreshProducts();
                    }

                    // If either the subscribed flag or the entitlements differ from what is known,
                    // listeners are told with a null message and the known values are replaced.
                    // For example, known false and new true notifies once; a repeat broadcast with
                    // the same values notifies nobody.
                    boolean newSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
                    List<String> newAllowedIssues = amazonAuthorisation.entitlements();
                    if (knownAmazonSubscriptionState != newSubscriptionState
                            || !Objects.equals(knownAmazonAllowedIssues, newAllowedIssues)) {
                        callbackAuthChanges(null);
                        knownAmazonSubscriptionState = newSubscriptionState;
                        knownAmazonAllowedIssues = newAllowedIssues == null ? null : new ArrayList<>(newAllowedIssues);
                    }
                } else if (azn.equals("googleplay")) {
                    // Google Play only refreshes the catalogue product ids on an access change; it
                    // is not sent a SKU list here.
                    if (ct == Authorisation.ChangeType.access) {
                        storeRefreshProducts();
                    }

                    boolean newSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
                    List<String> newAllowedIssues = googlePlayAuthorisation.allowedIssues();
                    if (knownGoogleSubscriptionState != newSubscriptionState
                        || !Objects.equals(knownGoogleAllowedIssues, newAllowedIssues)) {
                        callbackAuthChanges(null);
                        knownGoogleSubscriptionState = newSubscriptionState;
                        knownGoogleAllowedIssues = newAllowedIssues == null ? null : new ArrayList<>(newAllowedIssues);
                    }
                }

                // Single-purchase analytics: Amazon is reported with no currency, zero price and
                // no extra, while Google Play looks up the currency and value of the purchased
                // product.
                if (ct == Authorisation.ChangeType.purchase) {
                    String productIdentifier = a.getString("identifier");
                    if (azn.equals("amazon")) {
                        App.getAnalytics().trackSinglePurchase(productIdentifier, "", 0.0, "", azn);
                    } else if (azn.equals("googleplay")){
                        String extra = a.getString("extra");
                        App.getAnalytics().trackSinglePurchase(productIdentifier,
                                googlePlayAuthorisation.priceCurrency(productIdentifier),
                                googlePlayAuthorisation.priceValue(productIdentifier),
                                extra, azn);
                    }
                }

                // Subscription analytics follow the same split as single purchases; only Google
                // Play also offers to link the receipt.
                if (ct == Authorisation.ChangeType.subscribe) {
                    String productIdentifier = a.getString("identifier");
                    if (azn.equals("amazon")) {
                        App.getAnalytics().trackSubscriptionPurchase(productIdentifier, "", 0.0, "", azn);
                    } else if (azn.equals("googleplay")) {
                        String extra = a.getString("extra");
                        App.getAnalytics().trackSubscriptionPurchase(productIdentifier,
                                googlePlayAuthorisation.priceCurrency(productIdentifier),
                                googlePlayAuthorisation.priceValue(productIdentifier),
                                extra, azn);

                        // Offer registration on TabContainer
                        Activity currentActivity = App.foregroundActivity();
                        // The offer appears only when the foreground activity can navigate
                        // (TabContainerActivity) and canLinkSubscription holds; the dialog cannot
                        // be cancelled, so the user must pick one of the two buttons.
                        if (currentActivity instanceof TabContainerActivity && canLinkSubscription()) {
                            TabContainerActivity tabContainerActivity = (TabContainerActivity) currentActivity;
                            String title = StringUtils.getLocalisableString(R.string.pugpig_title_receiptregistration);
                            String message = StringUtils.getLocalisableString(R.string.pugpig_copy_receiptregistration);
                            String positive = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_register);
                            String negative = StringUtils.getLocalisableString(R.string.pugpig_button_receiptregistration_cancel);

                            AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity, R.style.ThemeOverlay_AppCompat_Dialog_Alert)
                                    .setCancelable(false)
                                    .setTitle(title)
                                    .setPositiveButton(positive, (dialog, which) -> {
                                        App.getAnalytics().trackSubscriptionLinkTapped("modal");
                                        // This is null when there is no receipt to link, and also
                                        // when the receipt was posted straight to the server
                                        // because the user is already signed in; then nothing
                                        // navigates.
                                        NavDirections linkDirections = getLinkSubscriptionNavDirections(currentActivity);
                                        if (linkDirections != null) {
                                            tabContainerActivity.navigate(linkDirections);
                                        }
                                    }).setNegativeButton(negative, (dialog, which) -> {
                                        App.getAnalytics().trackSubscriptionLinkDismissed();
                                    });

                            // The message string is optional; the dialog is shown with only a
                            // title when it is empty.
                            if (!TextUtils.isEmpty(message)) {
                                builder.setMessage(message);
                            }

                            AlertDialog alertDialog = builder.create();

                            // The display event is tracked when the dialog is actually shown, not
                            // when it is built.
                            alertDialog.setOnShowListener(dialog -> App.getAnalytics().trackSubscriptionLinkDisplayed());

                            alertDialog.show();
                        }
                    } else {
                        boolean newThirdPartyState = pugpigAuthorisation.hasPurchasedSubscription() || pugpigVoucherAuthorisation.hasPurchasedSubscription();
                        if (knownThirdPartySubscriptionState != newThirdPartyState) {
                            callbackAuthChanges(null);
                            knownThirdPartySubscriptionState = newThirdPartyState;
                        }
                    }
                }

                else if (ct == Authorisation.ChangeType.userinfo) {
                    callbackAuthChanges(null);
                }

                else if (ct == Authorisation.ChangeType.login){
                    callbackAuthChanges(null);
                }
            }
        }));
        // Registered with the application context, so the receiver does not depend on any single
        // activity.
        AppBroadcastReceiver.register(App.getContext(), receivers);
    }

    /**
     * Call once after construction. Each configured provider goes through addPugpigAuth; since
     * there are only two sign-in objects, a later entry of the same kind reconfigures the same
     * object.
     */
    public void addProviders() {

        List< BoltConfig.AuthConfig > boltAuthProviders = App.getConfig().authProviders;

        for (BoltConfig.AuthConfig boltAuthConfig : boltAuthProviders) {
            addPugpigAuth(boltAuthConfig.key, boltAuthConfig.type, boltAuthConfig.url, boltAuthConfig.allowRegistration, boltAuthConfig.getLoginProvider());
        }

        // The third-party baseline is taken only after every provider is configured, so the first
        // subscribe broadcast is compared against the real starting state.
        knownThirdPartySubscriptionState = pugpigAuthorisation.hasPurchasedSubscription() || pugpigVoucherAuthorisation.hasPurchasedSubscription();

        addStoreAuths();
    }


    /**
     * Entries with an empty name or a missing or empty endpoint are skipped without enabling auth.
     */
    private void addPugpigAuth(String namePugpig, String pugpigType, URL baseEndpoint, boolean allowRegistration, LoginProvider loginProvider) {

        if (TextUtils.isEmpty(namePugpig) || baseEndpoint == null || TextUtils.isEmpty(baseEndpoint.toExternalForm()))
            return;

        // When a custom module of that name is configured, it is created by reflection and asked
        // to migrate stored tokens for this provider name before the provider is initialised.
        if (App.getConfig().customModules.contains("BGArcTokenMigrator")) {
            TokenMigrator tokenMigrator = ClassUtils.instanceFromName("BGArcTokenMigrator","com.altero.pugpigbolt.net.custom", TokenMigrator.class);
            if (tokenMigrator != null) {
                tokenMigrator.migrateIfNeeded(namePugpig);
            }
        }

        PugpigAuthorisation.migratePublishAuthorisation(namePugpig);

        enabled = true;
        String baseEndpointExternalForm = baseEndpoint.toExternalForm();
        // A trailing slash is ensured so the paths below join cleanly: base "x/auth" becomes
        // "x/auth/", giving the sign-in format "x/auth/sign_in/?%s".
        if (!baseEndpointExternalForm.endsWith("/"))
            baseEndpointExternalForm += "/";

        // The sign-in format takes a query string; the renew and verify formats take a token.
        String subsPageFormat = baseEndpointExternalForm + "sign_in/?%s",
                renewPageFormat = baseEndpointExternalForm + "renew_token/?token=%s",
                verifyPageFormat = baseEndpointExternalForm + "verify_subscription/?token=%s";

        // Any type other than "PugpigVoucher" configures the main third-party authorisation.
        PugpigAuthorisation auth = pugpigType.equals("PugpigVoucher") ? pugpigVoucherAuthorisation : pugpigAuthorisation;

        auth.setDefaultParams(getDefaultParams());
        auth.initWithName(namePugpig, subsPageFormat, renewPageFormat, verifyPageFormat, "");
        auth.loginProvider = loginProvider;

        // The receipt postback endpoint is set only when registration is allowed and the main
        // authorisation's login provider is a WebLoginProvider; canLinkSubscription requires it.
        if (allowRegistration) {
            if (pugpigAuthorisationIsWebLoginProvider()) {
                auth.registerReceiptEndpoint = baseEndpointExternalForm + "receipt_postback_googleplay/";
            }
        }
    }

    /**
     * Result has the form "&uuid=" plus the URL-encoded device identity; the leading ampersand
     * lets it be appended to an existing query string.
     */
    public  String getDefaultParams() {
        if (defaultParams == null) {
            defaultParams = "&" + KGAuthDeviceIdParamName + "=" + DeprecatedUtils.urlEncode(DeviceIdentity.deviceIdentity());
        }

        return defaultParams;
    }

    // Sets up at most one store: a forced store setting wins, then the installing store,
    // then whichever store is configured, preferring Amazon on Amazon devices when both are.
    private void addStoreAuths() {
        BoltConfig boltConfig = App.getConfig();

        // The named string "forced_app_store" overrides detection; "amazon-test" also selects
        // Amazon, only logged differently.
        String forcedStore = StringUtils.getNamedLocalisableString("forced_app_store");
        boolean configureGooglePlay = false, configureAmazon = false;
        String which = null;

        if ("googleplay".equals(forcedStore) || "amazon".equals(forcedStore)) {
            which = "selected by force";
            configureGooglePlay = "googleplay".equals(forcedStore);
            configureAmazon     = "amazon".equals(forcedStore);
        } else if ("amazon-test".equals(forcedStore)) {
            configureAmazon = true;
            which = "selected App Tester by force";
        } else if (isInstallingStore("com.android.vending")) {
            configureGooglePlay = true;
            which = "selected from installer";
        } else if (isInstallingStore("com.amazon.venezia")) {
            configureAmazon = true;
            which = "selected from installer";
        } else {
            // Google subscription config needs both a base URL and at least one subscription id;
            // Amazon needs a non-empty map of active subscriptions.
            boolean hasGoogleConfig = boltConfig.googleStoreBaseUrl != null && boltConfig.googleSubscriptionIds.size() > 0;
            boolean hasAmazonConfig = !boltConfig.activeAmazonSubscriptions.isEmpty();

            if (hasGoogleConfig && hasAmazonConfig) {
                if (Device.isAmazonDevice) {
                    configureAmazon = true;
                    which = "selected from subscription config on an Amazon device";
                } else {
                    configureGooglePlay = true;
                    which = "selected from subscription default";
                }
            } else if (hasGoogleConfig) {
                configureGooglePlay = true;
                which = "selected from subscription config";
            } else if (hasAmazonConfig) {
                configureAmazon = true;
                which = "selected from subscription config";
            }

            // No subscription configuration: fall back to the general store configuration
            else if (boltConfig.hasGoogleConfig) {
                if (boltConfig.hasAmazonConfig && Device.isAmazonDevice) {
                    configureAmazon = true;
                    which = "selected from config on an Amazon device";
                } else {
                    configureGooglePlay = true;
                    which = "selected from config";
                }
            } else if (boltConfig.hasAmazonConfig) {
                configureAmazon = true;
                which = "selected from config";
            }
        }

        // addGoogleStoreAuth returns early when googleStoreBaseUrl is null, so a Google choice
        // made by force or by installer can still leave no store configured.
        if (configureGooglePlay) {
            App.getLog().d("Google Play Store - %s", which);
            addGoogleStoreAuth(boltConfig.googleStoreBaseUrl, boltConfig.googleSubscriptionIds, boltConfig.activeGoogleSubscriptionBasePlans);
        } else if (configureAmazon) {
            App.getLog().d("Amazon Store - %s", which);
            addAmazonStoreAuth(boltConfig.activeAmazonSubscriptions, boltConfig.amazonChildSubscriptionSkus, boltConfig.activeAmazonChildSubscriptionSkus);
        } else {
            App.getLog().d("No stores selected");
        }
    }

    /**
     * Enables auth and keeps both SKU lists, then captures the starting subscription state that
     * later broadcasts are compared with.
     */
    private void addAmazonStoreAuth(LinkedHashMap<String, List<String>> activeSubscriptions, List<String> subscriptionIds, List<String> activeChildSubscriptionSkus) {

        enabled = true;

        amazonAuthorisation = new AmazonAuthorisation(activeSubscriptions);
        amazonSubscriptionIds = subscriptionIds;
        activeAmazonSubscriptionIds = activeChildSubscriptionSkus;

        knownAmazonSubscriptionState = amazonAuthorisation.hasPurchasedSubscription();
        amazonAuthorisation.setDefaultParams(getDefaultParams());
    }

    /**
     * A null endpoint leaves the store unset and auth not enabled by this step.
     */
    private void addGoogleStoreAuth(URL googleEndpoint, List<String> subscriptionIds, List<String> activeBasePlans) {
        if (googleEndpoint == null)
            return;

        enabled = true;

        googlePlayAuthorisation = new GooglePlayAuthorisation(googleEndpoint, subscriptionIds);
        activeGoogleSubscriptionBasePlans = activeBasePlans;

        // Baseline for the googleplay branch of the broadcast handler.
        knownGoogleSubscriptionState = googlePlayAuthorisation.hasPurchasedSubscription();
        googlePlayAuthorisation.setDefaultParams(getDefaultParams());
    }

    // Is this a build where auth is possible?
    public boolean isEnabled() {
        return enabled;
    }

    // /////////////////////////////////////////////
    // Overall/common
    // /////////////////////////////////////////////
    public boolean isThirdPartyAuthEnabled() {
        return pugpigAuthorisation.isEnabled();
    }
    /**
     * Gates getLoginNavDirections: the provider must be configured and the user not yet logged in.
     */
    public boolean isEligibleForThirdPartySignIn() {
        return isThirdPartyAuthEnabled() && !isAuthorisedByThirdParty();
    }
    public boolean isVouchersEnabled() {
        return pugpigVoucherAuthorisation.isEnabled();
    }

    /**
     * Both checks require the store object to exist and the provider to report the store as
     * available.
     */
    public boolean isStoreEnabled() {
        return isGoogleStoreAvailable() || isAmazonStoreAvailable();
    }

    /**
     * Means logged in, not necessarily subscribed; isThirdPartySubscriptionActive is the
     * subscription check.
     */
    public boolean isAuthorisedByThirdParty() {
        return pugpigAuthorisation.hasLoggedIn();
    }
    public boolean isThirdPartySubscriptionActive() { return pugpigAuthorisation.hasPurchasedSubscription(); }

    public boolean isAuthorisedByVoucher() {
        return pugpigVoucherAuthorisation.hasLoggedIn();
    }

    // If any known store has any levels of subscription, the store is authorised
    public boolean isAuthorisedByStore() {
        return (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) ||
                isAuthorisedByGoogleStore();
    }

    /**
     * False whenever Google Play is not the available store, whatever purchases exist.
     */
    public boolean isAuthorisedByGoogleStore() { return isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription(); }

    /**
     * A third-party login alone is enough here, and vouchers are not considered; hasAccess instead
     * needs an actual subscription.
     */
    public boolean isAuthorised() { return isAuthorisedByStore() || isAuthorisedByThirdParty(); }

    /**
     * The sign-in and voucher providers are checked with the feed identifier itself, and only then
     * the store.
     */
    public boolean isAuthorisedForFeed(String identifier) {
        if (pugpigAuthorisation.hasPurchasedProductIdentifier(identifier) || pugpigVoucherAuthorisation.hasPurchasedProductIdentifier(identifier))
            return true;

        // Prefer the store's own product id for this feed when there is one
        String storeProductId = storeProductId(identifier);
        // For example, feed "f1" whose store identifiers map the active store's name to "sku1" is
        // checked as "sku1"; without a mapping the store is asked about "f1".
        if (!TextUtils.isEmpty(storeProductId))
            identifier = storeProductId;

        StoreAuthorisation storeAuthorisation = activeStore();
        return storeAuthorisation != null && storeAuthorisation.hasPurchasedProductIdentifier(identifier);
    }

    /**
     * Login provider settings come from the config entry applied in addPugpigAuth.
     */
    public boolean hasPPAuthLoginProvider() {
        return pugpigAuthorisation.loginProvider != null;
    }
    public boolean pugpigAuthorisationIsWebLoginProvider() {
        return hasPPAuthLoginProvider() && pugpigAuthorisation.loginProvider instanceof WebLoginProvider;
    }
    /**
     * Returns null unless the configured login provider is that PKCE provider.
     */
    public KGOAuth2PKCELoginProvider getKGOAuth2PKCELoginProvider() {
        return (hasPPAuthLoginProvider() && pugpigAuthorisation.loginProvider instanceof KGOAuth2PKCELoginProvider) ? ((KGOAuth2PKCELoginProvider) pugpigAuthorisation.loginProvider) : null;
    }

    /**
     * Requires a subscription from sign-in, voucher or store; being logged in without one gives
     * false.
     */
    public boolean hasAccess() {
        return pugpigAuthorisation.hasPurchasedSubscription() || pugpigVoucherAuthorisation.hasPurchasedSubscription() || isAuthorisedByStore();
    }

    /**
     * Any non-null value counts here, including an empty one, which requiresLogin treats as no
     * requirement.
     */
    public boolean hasRequiredAuthConfigured() {
        return App.getConfig().requiredAuth != null;
    }

    /**
     * Login is required only when the configured required name matches the main provider's name
     * and that provider has not logged in.
     */
    public boolean requiresLogin() {
        String requiredAuthName = App.getConfig().requiredAuth;
        return !TextUtils.isEmpty(requiredAuthName) && requiredAuthName.equals(pugpigAuthorisation.name) && !pugpigAuthorisation.hasLoggedIn();
    }

    /**
     * Decided by whether an active token exists, unlike isAuthorisedByThirdParty, which asks
     * hasLoggedIn.
     */
    public boolean isLoggedIn() {
        return !TextUtils.isEmpty(pugpigAuthorisation.activeToken());
    }

    public String activeThirdPartyToken() {
        return pugpigAuthorisation.activeToken();
    }

    /**
     * Builds a multi-line status text: an overall line, then a line for Google Play, sign-in and
     * voucher when each applies.
     */
    public String getLogAuthPreamble() {
        // Per-provider summary "logged, allowed, message"; for example, logged in and subscribed
        // with no issue grants and a null message gives "active, all, ".
        Function<PugpigAuthorisation, String> aza = authorisation -> {
            String logged, allowed;
            if (!authorisation.hasLoggedIn()) {
                logged = "uninitialised";
                allowed = "none";
            } else {
                logged = authorisation.hasPurchasedSubscription() ? "active" : "inactive";
                if (authorisation.hasIssueGrants()) {
                    allowed = "some";
                } else {
                    allowed = authorisation.hasPurchasedSubscription() ? "all" : "none";
                }
            }

            String msg = authorisation.subscriptionMessage();
            if (msg == null) msg = "";
            return String.format("%s, %s, %s", logged, allowed, msg);
        };

        StringBuilder sb = new StringBuilder();
        String aztnMessage = subscriptionMessage();
        Auth.VagueAuthState vagueAuthState = subscriberStatus();
        // The overall line combines subscriberStatus with the sign-in provider's subscription
        // message.
        sb.append(String.format("Authorisation (%s) %s\n", vagueAuthState, aztnMessage == null ? "" : aztnMessage));
        if (isGoogleStoreAvailable()) {
            String logged, allowed;
            logged = googlePlayAuthorisation.hasPurchasedSubscription() ? "active" : "inactive";
            // Any non-null allowed-issues list reports "some", even an empty one.
            allowed = googlePlayAuthorisation.allowedIssues() != null ? "some" :
                    googlePlayAuthorisation.hasPurchasedSubscription() ? "all" : "none";
            String msg = googlePlayAuthorisation.subscriptionMessage();
            if (msg == null) msg = "";
            sb.append(String.format("GooglePlay Authorisation %s, %s, %s\n", logged, allowed, msg));
        }
        if (pugpigAuthorisation.isEnabled()) {
            sb.append("3rd-party Authorisation ");
            sb.append(aza.apply(pugpigAuthorisation));
            sb.append("\n");
        }
        if (pugpigVoucherAuthorisation.isEnabled()) {
            sb.append("Voucher Authorisation ");
            sb.append(aza.apply(pugpigVoucherAuthorisation));
            sb.append("\n");
        }

        return sb.toString();
    }

    /**
     * Only Google Play keeps a receipts file; with any other store this is null.
     */
    public File getReceiptsFile() {
        return isGoogleStoreAvailable() ? googlePlayAuthorisation.getReceiptsFile() : null;
    }

    /**
     * Turns the receipts file into a shareable URI, or null when there is none.
     */
    public Uri getReceiptsExportUri() {
        File f = getReceiptsFile();
        return f != null ? App.getShare().externalUriForURL(FileUtils.fileURLWithPath(f.getPath())) : null;
    }

    /**
     * Compile a userInfo dictionary from all active auth endpoints.
     * <p>
     * Items are collected from potentially multiple sources in a particular order:
     * 1. Any embedded in pugpigAuthorisation
     * 2. Any embedded in voucherAuthorisation
     * 3. Any embedded in the store
     */
    public Map<String, String> userInfo() {
        // Keys are merged with putIfAbsent in input order, so the first provider to supply a key
        // wins.
        Map<String, String> map = new HashMap<>();
        List<Authorisation> inputs = new ArrayList<>();

        if (pugpigAuthorisation.isEnabled())
            inputs.add(pugpigAuthorisation);
        if (pugpigVoucherAuthorisation.isEnabled())
            inputs.add(pugpigVoucherAuthorisation);

        if (isGoogleStoreAvailable())
            inputs.add(googlePlayAuthorisation);
        if (isAmazonStoreAvailable())
            inputs.add(amazonAuthorisation);

        // Entries from authorisations with an active subscription take precedence
        for (Authorisation a : inputs) {
            if (!a.hasPurchasedSubscription()) continue;
            // Example: a subscribed voucher gives k=v1 and the unsubscribed sign-in gives k=v2;
            // this pass stores v1 and the next pass keeps it.
            Dictionary.toStringMap(a.userInfo()).forEach((k, v) -> map.putIfAbsent(k, v));
        }

        // Then fill in the remaining keys from all providers
        for (Authorisation a : inputs) {
            Dictionary.toStringMap(a.userInfo()).forEach((k, v) -> map.putIfAbsent(k, v));
        }

        // Side effect: each call overwrites collectionAccessToken, with null when the key is
        // absent.
        collectionAccessToken = map.get(CustomAttributeScheme + "collection_access_token");

        return map;
    }

    /**
     * Updated only as a side effect of userInfo, so it reflects the last time user info was built.
     */
    public String collectionAccessToken;

    /**
     * Null when the sign-in provider's config is not a PugpigAuthConfig.
     */
    public BoltConfig.PugpigAuthConfig getPupigAuthConfig() {
        return pugpigAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig ? (BoltConfig.PugpigAuthConfig) pugpigAuthorisation.getAuthConfig() : null;
    }
    public BoltConfig.PugpigAuthConfig getPugpigVoucherAuthConfig() {
        return pugpigVoucherAuthorisation.getAuthConfig() instanceof BoltConfig.PugpigAuthConfig ? (BoltConfig.PugpigAuthConfig) pugpigVoucherAuthorisation.getAuthConfig() : null;
    }

    // /////////////////////////////////////////////
    // Subscription-based functions
    // /////////////////////////////////////////////

    public VagueAuthState subscriberStatus(){
        // Checked in priority order: subscribed sign-in, then Google Play, then Amazon, then
        // signed in without a subscription. A user signed in without a subscription but subscribed
        // through Google Play is GooglePlaySubscriber.
        if (isAuthorisedByThirdParty() && pugpigAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.ExistingSubscriber;
        } else if (isGoogleStoreAvailable() && googlePlayAuthorisation.hasPurchasedSubscription()){
            return VagueAuthState.GooglePlaySubscriber;
        } else if (isAmazonStoreAvailable() && amazonAuthorisation.hasPurchasedSubscription()) {
            return VagueAuthState.AmazonSubscriber;
        } else if ((isAuthorisedByThirdParty() && !pugpigAuthorisation.hasPurchasedSubscription())) {
            return VagueAuthState.InactiveSubscriber;
        } else {
            return VagueAuthState.None;
        }
    }

    /**
     * Enum names become the prefix of string keys, and productPricingSubstitutions maps action
     * text to them with valueOf, so the names must match exactly, case included.
     */
    private enum PricingType { subscribe, thereafter, storefront, paywall }

    // Chooses the localisable string key, prefixed by the pricing type, and its arguments
    // describing a base plan's introductory and regular pricing phases.
    private Pair<String, String[]> googleOfferFromSubscription(ProductDetails.PricingPhase introPhase, ProductDetails.PricingPhase thereafterPhase, PricingType pricingType) {
        // A "thereafter" text only makes sense with an introductory phase; null here makes the
        // caller fall back to the plain "<action>_subscribe" string.
        if (pricingType == PricingType.thereafter && introPhase == null)
            return null;
        // Without an introductory phase the regular phase stands in, and its recurrence mode
        // decides the text.
        if (introPhase == null)
            introPhase = thereafterPhase;
        // A finite phase with 3 paid cycles under pricing type subscribe gives key
        // "subscribe_subscribe_price_introductory_pay_as_you_go"; a free finite or non-recurring
        // phase gives a free-trial key, and one paid cycle gives pay-up-front.
        switch (introPhase.getRecurrenceMode()) {
            case ProductDetails.RecurrenceMode.FINITE_RECURRING:
                if (introPhase.getPriceAmountMicros() == 0){
                    return introductoryFreeTrialSubscriptionString(pricingType, introPhase, thereafterPhase);
                } else if (introPhase.getBillingCycleCount() == 1){
                    return introductoryPayUpfrontSubscriptionString(pricingType, introPhase, thereafterPhase);
                }
                return introductoryPayAsYouGoSubscriptionString(pricingType, introPhase, thereafterPhase);

            case ProductDetails.RecurrenceMode.NON_RECURRING:
                if (introPhase.getPriceAmountMicros() == 0) {
                    return introductoryFreeTrialSubscriptionString(pricingType, introPhase, thereafterPhase);
                }
                return introductoryPayUpfrontSubscriptionString(pricingType, introPhase, thereafterPhase);

            default:
                // Every other recurrence mode is described only by the phase passed in, as a price
                // per cycle.
                return infiniteRecurringSubscriptionString(pricingType, introPhase);
        }
    }

    @NonNull
    private Pair<String, String[]> infiniteRecurringSubscriptionString(PricingType pricingType, ProductDetails.PricingPhase introPhase) {
        // For example, pricing type paywall gives "paywall_subscribe_from_every", with arguments
        // price then cycle.
        String key = String.format("%s_subscribe_from_every", pricingType);

        String price = introPhase.getFormattedPrice();
        String cycle = PricingPhaseExtensionKt.getCycle(introPhase);
        return new Pair<>(key, new String[]{price, cycle});
    }

    /**
     * thereafterPhase must be non-null; arguments are in the order the string expects: free
     * duration, regular price, regular cycle.
     */
    private Pair<String, String[]> introductoryFreeTrialSubscriptionString(PricingType pricingType, ProductDetails.PricingPhase freePhase, ProductDetails.PricingPhase thereafterPhase) {
        String key = String.format("%s_subscribe_price_introductory_free_trial", pricingType);

        String freeDuration = PricingPhaseExtensionKt.getDuration(freePhase);
        String regularPrice = thereafterPhase.getFormattedPrice();
        String regularCycle = PricingPhaseExtensionKt.getCycle(thereafterPhase);
        return new Pair<>(key, new String[]{freeDuration, regularPrice, regularCycle});
    }

    /**
     * Arguments: intro price, intro duration, regular price, regular cycle.
     */
    private Pair<String, String[]> introductoryPayUpfrontSubscriptionString(PricingType pricingType, ProductDetails.PricingPhase introPhase, ProductDetails.PricingPhase thereafterPhase) {
        String key = String.format("%s_subscribe_price_introductory_pay_up_front", pricingType);

        String introPrice = introPhase.getFormattedPrice();
        String introDuration = PricingPhaseExtensionKt.getDuration(introPhase);
        String regularPrice = thereafterPhase.getFormattedPrice();
        String regularCycle = PricingPhaseExtensionKt.getCycle(thereafterPhase);
        return new Pair<>(key, new String[]{introPrice, introDuration, regularPrice, regularCycle});
    }

    /**
     * Arguments: intro price, intro cycle, intro duration, regular price.
     */
    private Pair<String, String[]> introductoryPayAsYouGoSubscriptionString(PricingType pricingType, ProductDetails.PricingPhase introPhase, ProductDetails.PricingPhase thereafterPhase) {
        String key = String.format("%s_subscribe_price_introductory_pay_as_you_go", pricingType);

        String introPrice = introPhase.getFormattedPrice();
        String introCycle = PricingPhaseExtensionKt.getCycle(introPhase);
        String introDuration = PricingPhaseExtensionKt.getDuration(introPhase);
        String regularPrice = thereafterPhase.getFormattedPrice();
        return new Pair<>(key, new String[]{introPrice, introCycle, introDuration, regularPrice});
    }

    /**
     * Only with Google Play available; returns whatever the deep-link handler reports.
     */
    public boolean launchGooglePlayStoreSubscriptions(Context context) {
        if (isGoogleStoreAvailable()){
            return App.handleDeepLink(context, Uri.parse("https://play.google.com/store/account/subscriptions"));
        }
        return false;
    }

    public boolean hasActiveStoreSubscriptions() {
        return numberActiveStoreSubscriptions() > 0;
    }

    /**
     * Counts configured active ids for the available store, Google first, not purchases the user
     * owns.
     */
    private int numberActiveStoreSubscriptions() {
        if(isGoogleStoreAvailable()) {
            return activeGoogleSubscriptionBasePlans.size();
        } else if(isAmazonStoreAvailable()) {
            return activeAmazonSubscriptionIds.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns a new empty list, not null, when no store is available.
     */
    public List<String> getActiveSubscriptionIds() {
        if(isGoogleStoreAvailable()) {
            return googlePlayAuthorisation.getActiveSubscriptionIds(activeGoogleSubscriptionBasePlans);
        } else if(isAmazonStoreAvailable()) {
            return amazonAuthorisation.getActiveSubscriptionIds(activeAmazonSubscriptionIds);
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Looks the feed up synchronously in the catalogue and returns its identifier for the active
     * store's name; null when the feed is unknown or has no mapping.
     */
    public String storeProductId(String identifier) {
        String store = activeStoreName();
        String testStoreProductId = null;

        FeedReference entry = App.getCatalogFeed().getFeedByFeedIdSynchronously(identifier);
        if(entry != null) {
            testStoreProductId = entry.storeIdentifiers.get(store);
        }

        return testStoreProductId;
    }

    public String storeSubscriptionTitle(String identifier) {
        return isGoogleStoreAvailable() ? googlePlayAuthorisation.title(identifier) : null;
    }

    /**
     * Null with no available store; otherwise the store's own price text for that product.
     */
    public String storePrice(String identifier) {
        StoreAuthorisation storeAuthorisation = activeStore();
        if(storeAuthorisation == null) {
            return null;
        } else {
            return storeAuthorisation.productPrice(identifier);
        }
    }

    /**
     * The callback takes "action/placeholder", split at the first slash, so the placeholder may
     * contain more slashes. "subscribe/monthly" prices base plan "monthly"; text with no slash
     * yields null.
     */
    public ICallableWith<String, String> productPricingSubstitutions() {
        ICallableWith<String, String> callbackWith = substitutionString -> {

            int splitIndex = substitutionString.indexOf("/");
            if (splitIndex == -1) {
                return null;
            }

            String action = substitutionString.substring(0, splitIndex);
            String placeholder = substitutionString.substring(splitIndex + 1);

            Pair<String, String[]> sub = localizableStringNameFor(placeholder, action);

            if (sub != null) {
                // The named string is the format and the chosen phase values are its arguments.
                return String.format(StringUtils.getNamedLocalisableString(sub.first), sub.second);
            }

            // Fallback to something that takes no substitutions
            return StringUtils.getNamedLocalisableString(String.format("%s_subscribe", action));
        };

        return callbackWith;
    }

    @SuppressWarnings({"ConstantConditions", "UnnecessaryLabelOnBreakStatement"})
    private Pair<String, String[]> localizableStringNameFor(String placeholder, String action) {
        if (isGoogleStoreAvailable()) {
            Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> subscriptionFromBasePlanId = googlePlayAuthorisation.getSubscriptionPricingPhasesForBasePlan(placeholder);
            if (subscriptionFromBasePlanId == null) return null;
            try {
                PricingType enumAction = PricingType.valueOf(action);
                return googleOfferFromSubscription(subscriptionFromBasePlanId.first, subscriptionFromBasePlanId.second, enumAction);
            } catch (IllegalArgumentException iae) {
            }

        } else if (isAmazonStoreAvailable()) {
            // The placeholder is treated as a product identifier to price
            String price = storePrice(placeholder);
            if (price == null) return null;
            // Amazon has a single "<action>_subscribe_from" form that takes only the price.
            return new Pair<>(String.format("%s_subscribe_from", action), new String[]{price});
        }

        return null;
    }

    /**
     * Product ids are collected from the catalogue under the store's name and handed to the
     * store's updateProducts.
     */
    public void storeRefreshProducts() {
        StoreAuthorisation sa = activeStore();
        if (sa != null) {
            getProductIdsForStore(sa.storeName(), sa::updateProducts);
        }
    }

    /**
     * The observer acts once: on the first feed result it gathers non-empty store ids (an empty
     * set on error), calls back and removes itself.
     */
    private static void getProductIdsForStore(String ppIdentifierScheme, IRunnableWith<Set<String>> callback) {
        LiveData<FeedResult> store = App.getCatalogFeed().getState();

        Observer<FeedResult> callWhenReadyObserver = new Observer<FeedResult>() {
            @Override
            public void onChanged(FeedResult result) {
                Set<String> s = result.fold(items -> {
                            Set<String> out = new HashSet<>();
                            for (FeedReference item : items) {
                                String id = item.storeIdentifiers.get(ppIdentifierScheme);
                                if (!TextUtils.isEmpty(id)) out.add(id);
                            }
                            return out;
                        },
                        error -> new HashSet<>());
                callback.run(s);
                store.removeObserver(this);
            }
        };

        // observeForever must be called on the main thread, so callers on other threads post the
        // registration there.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(() -> {
                store.observeForever(callWhenReadyObserver);
            });
        } else {
            store.observeForever(callWhenReadyObserver);
        }
    }


    /**
     * Does nothing when there is no store or the catalogue entry has no identifier for that store.
     */
    public void storePurchase(Activity activity, FeedReference ci) {
        StoreAuthorisation storeAuthorisation = activeStore();
        if (storeAuthorisation == null) {
            return;
        }
        String store = storeAuthorisation.storeName();
        String testStoreProductId = ci.storeIdentifiers.get(store);
        if (!TextUtils.isEmpty(testStoreProductId))
            storeAuthorisation.purchaseProduct(activity, testStoreProductId);
    }

    /**
     * Google analytics use the product id parsed from the identifier and are skipped when parsing
     * fails; Amazon tracks the identifier as given.
     */
    public void storeSubscribe(Activity activity, String identifier) {

        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.subscribe(activity, identifier);

            GooglePlayAuthorisation.Subscription subscription = GooglePlayAuthorisation.Subscription.parse(identifier);
            if (subscription != null) {
                App.getAnalytics().trackSubscriptionChosen(subscription.getProductId());
            }
        } else if (isAmazonStoreAvailable()) {
            amazonAuthorisation.subscribe(identifier);
            App.getAnalytics().trackSubscriptionChosen(identifier);
        }
    }

    public String subscriptionMessage() {
        return pugpigAuthorisation.subscriptionMessage();
    }

    public String voucherMessage() {
        return pugpigVoucherAuthorisation.subscriptionMessage();
    }

    /**
     * Amazon shows a fixed localised "active" string; with no store the result is empty, not null.
     */
    public String storeMessage() {
        if (isGoogleStoreAvailable())
            return googlePlayAuthorisation.subscriptionMessage();
        else if (isAmazonStoreAvailable()) {
            return StringUtils.getLocalisableString(R.string.settings_subscribe_active);
        }
        return "";
    }

    /**
     * Tags must be unique: remove the old listener before adding another under the same tag.
     */
    public void addOnAuthChanged(int tag, IRunnableWith<String> onAuthChanged) throws IllegalArgumentException {
        if (this.onAuthChanged.containsKey(tag))
            throw new IllegalArgumentException("repeated auth monitoring for key " + tag);

        this.onAuthChanged.put(tag, onAuthChanged);
    }

    public void removeOnAuthChanged(int tag) {
        this.onAuthChanged.remove(tag);
    }

    public NavDirections getLoginNavDirections() {
        return getLoginNavDirections(PugpigAuthorisation.AuthSessionType.signIn);
    }

    /**
     * Null when sign-in is not configured or the user is already logged in; the completion is this
     * instance's run.
     */
    public NavDirections getLoginNavDirections(PugpigAuthorisation.AuthSessionType sessionType) {
        return getLoginNavDirections(sessionType, this);
    }

    private NavDirections getLoginNavDirections(PugpigAuthorisation.AuthSessionType sessionType, PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler completion) {
        if (isEligibleForThirdPartySignIn()) {
            return pugpigAuthorisation.loginNavDirection(sessionType, completion);
        }

        return null;
    }

    public NavDirections getVoucherCodeNavDirections() {
        return getVoucherCodeNavDirections(null);
    }

    /**
     * A null endpoint is what the no-argument overload passes, and no completion handler is given.
     */
    public NavDirections getVoucherCodeNavDirections(String endpoint) {
        return pugpigVoucherAuthorisation.loginNavDirection(endpoint, PugpigAuthorisation.AuthSessionType.signIn, null);
    }


    /**
     * Form fields are copied into a Dictionary for the sign-in provider; the result arrives at
     * run.
     */
    public void login(HashMap<String, String> formValues) {
        Dictionary subInput = new Dictionary();
        for (String k : formValues.keySet()) {
            subInput.setObject(formValues.get(k), k);
        }

        pugpigAuthorisation.loginWithSubscriberData(subInput, this);
    }

    public void submitVoucherCodeRequest(HashMap<String, String> formValues, IRunnableWith<? super Boolean> completion) {
        Dictionary subInput = new Dictionary();
        for (String k : formValues.keySet()) {
            subInput.setObject(formValues.get(k), k);
        }


        // The caller learns success as error == null first; run then produces the user message and
        // analytics.
        pugpigVoucherAuthorisation.loginWithSubscriberData(subInput, (AuthError error) -> {
            completion.run(error == null);

            this.run(error);
        });
    }

    /**
     * Listeners receive an empty string here rather than the null used for plain state changes.
     */
    public void logout() {
        App.getAnalytics().trackLogout();
        pugpigAuthorisation.logout();
        callbackAuthChanges("");
    }

    public void clearVouchers() {
        pugpigVoucherAuthorisation.logout();
        callbackAuthChanges("");
    }

    /**
     * Receipts must be a non-empty JSON array. A signed-in user's receipt is posted at once and
     * null is returned; otherwise the returned directions lead to registration, which links the
     * receipt afterwards.
     */
    private NavDirections linkSubscription(Context context) {
        String receiptStr = null;
        StoreAuthorisation storeAuth = activeStore();
        if (storeAuth != null) {
            receiptStr = storeAuth.receipts();
        }

        if (TextUtils.isEmpty(receiptStr) || JSONUtils.parseArray(receiptStr).length() == 0) {
            App.getLog().w("Link subscription failed: no receipt");

            return null;
        }

        // A final copy is needed for use inside the lambdas.
        String finalReceiptStr = receiptStr;
        // Both outcomes show an alert on the given context: the error's message, or a success
        // message.
        IRunnableWith<Exception> postBackCompletion = receiptPostBackException -> {
            if (receiptPostBackException != null) {
                String exceptionMessage = receiptPostBackException.getLocalizedMessage();
                AlertUtils.presentAuthErrorAlert(context, exceptionMessage == null ? "" : exceptionMessage);
            } else {
                AlertUtils.presentSuccessAlert(context, R.string.link_subscription_success);
            }
        };

        if (isAuthorisedByThirdParty()) {
            pugpigAuthorisation.linkTokenAndReceiptWithServer(finalReceiptStr, postBackCompletion);
        } else {
            return getLoginNavDirections(PugpigAuthorisation.AuthSessionType.register, (AuthError authError) -> {
                // Link the receipt once the registration has signed the user in
                if (authError == null && this.isAuthorisedByThirdParty()) {
                    pugpigAuthorisation.linkTokenAndReceiptWithServer(finalReceiptStr, postBackCompletion);
                }

                // Always report the login result so the user sees any error caused by the login itself
                this.run(authError);
            });
        }

        return null;
    }

    private boolean hasRegisterReceiptEndpoint() {
        return !TextUtils.isEmpty(pugpigAuthorisation.registerReceiptEndpoint);
    }

    /**
     * All four must hold: a postback endpoint, a web login provider, a Google Play subscription,
     * and receipt-linking eligibility.
     */
    public boolean canLinkSubscription() {
        return hasRegisterReceiptEndpoint() && pugpigAuthorisationIsWebLoginProvider() && isAuthorisedByGoogleStore() && isEligibleForLinkingReceipt();
    }

    /**
     * Linking is tried first; plain registration is offered only to a user not signed in with a
     * web login provider.
     */
    public NavDirections getAuthRegisterNavDirections(Context context) {
        NavDirections direction = null;

        if (context == null) {
            App.getLog().w("Link subscription failed: no context.");
            return null;
        }

        // Priority is given to linking receipt then to creating an account after this.
        direction = getLinkSubscriptionNavDirections(context);

        if (direction == null && !isAuthorisedByThirdParty() && pugpigAuthorisationIsWebLoginProvider()) {
            direction = getLoginNavDirections(PugpigAuthorisation.AuthSessionType.register);
        }

        if (direction == null) App.getLog().w("Link subscription failed: unlinkable or user already signed in.");

        return direction;
    }

    /**
     * Every failure, a null context included, is logged and returns null.
     */
    public NavDirections getLinkSubscriptionNavDirections(Context context) {
        if (context == null || !canLinkSubscription()) {
            App.getLog().w("Link subscription failed: unlinkable or no context");

            return null;
        }

        return linkSubscription(context);
    }

    /**
     * Listener order follows the HashMap and is unspecified; a listener must not add or remove
     * listeners during the call, or the iteration throws ConcurrentModificationException.
     */
    private void callbackAuthChanges(String s) {
        for (Object origListener : onAuthChanged.values()) {
            ((IRunnableWith<String>) origListener).run(s);
        }
    }

    // //////////////////////////////////////
    // PugpigAuthorisationLoginCompletionHandler
    // //////////////////////////////////////
    @Override
    public void run(AuthError authError) {
        // Messages resolve in order: fixed strings for codes -2, -9 and -1, then the server's
        // custom message, then fallbacks for -7 and -4. For example, -7 with custom text "x" gives
        // "x", and -7 without it gives the sign-in error string.
        String userMessage = null;
        if (authError != null) {
            if (authError.code() == -2) {
                userMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_networkfailure);
            } else if (authError.code() == -9) {
                userMessage = StringUtils.getLocalisableString(R.string.pugpig_error_no_internet_connection);
            } else if (authError.code() == -1) {
                String originalErrorMessage = authError.originalError() == null ? null : authError.originalError().getLocalizedMessage();
                // Code -1 uses the detailed string when the original exception has a message.
                userMessage = originalErrorMessage == null ? StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown) : StringUtils.getLocalisableString(R.string.pugpig_autherror_unknown_detailed, originalErrorMessage);
            }
        }

        // Custom server messages are passed on when no specific message applies
        if (authError != null && TextUtils.isEmpty(userMessage)) {
            userMessage = authError.customMessage();
        }

        if (authError != null && TextUtils.isEmpty(userMessage)) {
            if (authError.code() == -7) {
                userMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_signin);
            } else if (authError.code() == -4) {
                userMessage = StringUtils.getLocalisableString(R.string.pugpig_autherror_subscriptionexpired);
            }
        }

        // A null error gives a null message, so listeners can still see that something changed.
        callbackAuthChanges(userMessage);

        // Analytics look only at the main sign-in provider: logged in counts as a login, otherwise
        // a failure.
        if (pugpigAuthorisation.hasLoggedIn()) {
            App.getAnalytics().trackLogin();
        } else {
            if (authError == null) {
                // A missing error becomes code -1, so trackLoginFailed always receives an error
                // object.
                authError = new AuthError(-1);
            }

            Throwable originalError = authError.originalError();
            // A cancelled web login is reported as a dismissal, not as a failure.
            if (originalError instanceof WebLoginProvider.CancelledException) {
                App.getAnalytics().trackLoginDismissed();
            } else {
                App.getAnalytics().trackLoginFailed(authError);
            }
        }
    }

    // /////////////////////////////////////////////
    // Store-related
    // /////////////////////////////////////////////

    public boolean isGoogleStoreAvailable() {
        // Requires both that this store was set up and that the provider reports the store as
        // available.
        return googlePlayAuthorisation != null && googlePlayAuthorisation.isStoreAvailable();
    }

    public boolean isAmazonStoreAvailable() {
        return amazonAuthorisation != null && amazonAuthorisation.isStoreAvailable();
    }

    @Nullable
    private StoreAuthorisation activeStore() {
        if (isGoogleStoreAvailable()) {
            return googlePlayAuthorisation;
        } else if (isAmazonStoreAvailable()) {
            return amazonAuthorisation;
        }

        return null;
    }

    public String activeStoreName() {
        StoreAuthorisation a = activeStore();
        return a == null ? null : a.storeName();
    }

    /**
     * Any exception, or a null installer, gives false.
     */
    private boolean isInstallingStore(String pkgName) {
        try {
            String installer = App.getContext().getPackageManager().getInstallerPackageName(App.getContext().getPackageName());
            if (pkgName.equals(installer))
                return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Needs a configured external purchase URL and Google Play allowing external purchasing; the
     * el_subs_purchase_eligible user-info value then decides, and when absent the answer is true.
     */
    public boolean allowExternalPurchaseLink() {
        if (App.getConfig().externalLinkPurchaseURL == null) {
            return false;
        }

        if (isGoogleStoreAvailable() && googlePlayAuthorisation.allowsExternalPurchasing()) {
            String elSubsPurchaseEligible = userInfo().get("http://schema.pugpig.com/el_subs_purchase_eligible");
            if (!TextUtils.isEmpty(elSubsPurchaseEligible)) {
                return BooleanUtils.parsePermissive(elSubsPurchaseEligible);
            }

            return true;
        }

        return false;
    }

    /**
     * Requires a store and configured active subscriptions. A server eligibility flag, when
     * present, decides together with not being store-subscribed; otherwise an upgrade, or being
     * neither signed in nor store-subscribed, makes the user eligible.
     */
    public boolean isEligibleForStoreSubscriptionPurchase() {
        if (isStoreEnabled() && hasActiveStoreSubscriptions()) {
            String eligibleForPurchase = userInfo().get("http://schema.pugpig.com/store_subs_purchase_eligible");
            if (!TextUtils.isEmpty(eligibleForPurchase)) {
                return !isAuthorisedByStore() && BooleanUtils.parsePermissive(eligibleForPurchase);
            }
            return isSubscriptionUpgradeAvailable() || (!isAuthorisedByThirdParty() && !isAuthorisedByStore());
        }
        return false;
    }

    public Boolean isEligibleForLinkingReceipt() {
        // Users not signed in are always eligible; signed-in users depend on the
        // link_receipt_eligible user-info value.
        return !isAuthorisedByThirdParty() || BooleanUtils.parsePermissive(userInfo().get("http://schema.pugpig.com/link_receipt_eligible"));
    }

    public String getPaywallUpgradeMessage() {
        // Each call rebuilds the whole user-info map from every provider.
        return userInfo().get("http://schema.pugpig.com/paywall_upgrade_message");
    }

    public boolean isSubscriptionUpgradeAvailable() {
        // Only Google Play can offer an upgrade, and only when user info says one is available.
        return isGoogleStoreAvailable() && BooleanUtils.parsePermissive(userInfo().get("http://schema.pugpig.com/googleplay_subscription_upgrade_available"));
    }

    @Nullable
    public String paywallOverride() {
        return userInfo().get("http://schema.pugpig.com/paywall_override");
    }

    /**
     * Gets the Google Play subscribed level from the user info dictionary.
     */
    @Nullable
    private String getStoreSubscriptionLevel() {
        String storeSubscriptionLevel = null;

        // The level is read only for a Google Play subscriber; otherwise null.
        if (isGoogleStoreAvailable() && isAuthorisedByStore()) {
            storeSubscriptionLevel = userInfo().get("http://schema.pugpig.com/googleplay_subscribed_level");
        }

        return storeSubscriptionLevel;
    }

    /**
     * Gets the configured subscription level group for the active store.
     */
    @Nullable
    public BoltConfig.SubscriptionLevelGroup getSubscriptionLevelGroup() {
        // Google Play's group wins because activeStore checks it first; with no store the result
        // is null.
        if (isGoogleStoreAvailable()) {
            return App.getConfig().googleSubscriptionLevelGroup;
        } else if (isAmazonStoreAvailable()) {
            return App.getConfig().amazonSubscriptionLevelGroup;
        } else {
            return null;
        }
    }

    /**
     * Null when there is no group or no level; otherwise the first configured level whose name
     * equals the stored level name, or null if none does.
     */
    public BoltConfig.SubscriptionLevel getCurrentlySubscribedLevel() {

        BoltConfig.SubscriptionLevelGroup subscriptionLevelGroup = getSubscriptionLevelGroup();

        if (subscriptionLevelGroup == null) {
            return null;
        }

        String storeSubscriptionLevel = getStoreSubscriptionLevel();

        if (storeSubscriptionLevel == null) {
            return null;
        }

        return subscriptionLevelGroup.subscriptionLevels.stream().filter(subscriptionLevel -> storeSubscriptionLevel.equals(subscriptionLevel.name)).findFirst().orElse(null);
    }

    /** Checks whether a URL is a valid OAuth2 PKCE redirect URL */
    public boolean isRedirectUrl(Uri uri) {
        return pugpigAuthorisation.isRedirectUrl(uri);
    }

    /** Consumes URI if valid OAuth2 PKCE redirect URL - starts a new recipient activity to handle response */
    public boolean consumedWebAuthRedirectUrl(Context context, Uri uri) {

        // Only URLs accepted by the sign-in provider start the response-handling activity; others
        // are left for the caller.
        if (isRedirectUrl(uri)) {
            Intent intent = WebLoginProviderManagementActivity.createResponseHandlingIntent(context, uri);
            context.startActivity(intent);
            return true;
        }

        return false;
    }

    /**
     * The completion goes to the store's update; with no available store it is not called.
     */
    public void updateSubscriptions(Runnable completion) {
        if(isGoogleStoreAvailable()) {
            googlePlayAuthorisation.updateSubscriptions(completion);
        } else if(isAmazonStoreAvailable()) {
            amazonAuthorisation.updateProducts(new HashSet<>(amazonSubscriptionIds), completion);
        }
    }

    /**
     * Each signed-in account and voucher is verified again with the sign-in server, and the active
     * store reads its purchases again; changes reach the listeners through AuthorisationUpdated.
     */
    public void verifySubscriptions() {
        pugpigAuthorisation.verifySubscription();
        pugpigVoucherAuthorisation.verifySubscription();
        if (isGoogleStoreAvailable()) {
            googlePlayAuthorisation.updateStoreStatus(true);
        } else if (isAmazonStoreAvailable()) {
            amazonAuthorisation.updatePurchases();
        }
    }

    /**
     * The launcher icons the app offers: the names of its activity-aliases, "appicon" being the
     * default one.
     */
    public List<String> getAvailableIcons() {
        List<String> icons = new ArrayList<>();
        try {
            // Disabled components are included so aliases that are switched off are still listed.
            PackageInfo packageInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.MATCH_DISABLED_COMPONENTS);
            if (packageInfo.activities != null) {
                for (ActivityInfo activityInfo : packageInfo.activities) {
                    // Only activity-aliases have a target activity, and each is reduced to the
                    // part after its last dot: "a.b.appicon" becomes "appicon".
                    if (activityInfo.targetActivity != null) {
                        icons.add(activityInfo.name.substring(activityInfo.name.lastIndexOf('.') + 1));
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // With no package info the list is returned empty.
            App.getLog().w("No package info for the icons: %s", e.getMessage());
        }
        return icons;
    }

    /**
     * Values returned by subscriberStatus, listed in the order it checks them.
     */
    public enum VagueAuthState {
        ExistingSubscriber,
        GooglePlaySubscriber,
        AmazonSubscriber,
        InactiveSubscriber,
        None
    }

}
