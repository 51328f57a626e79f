/*
 * Builds and holds the app's set of authorisation providers, read from a saved provider list in
 * user defaults or, failing that, from the app config. Each provider dictionary becomes either a
 * Pugpig sign-in authorisation or an entry in one of two shared in-app store authorisations, one
 * for single issues and one for subscriptions, and these are registered in the shared provider
 * list from PPDocumentUtils. The purchase and login queries, pricing and the subscription purchase
 * flow all read the fields that applyProviders fills in, so they report nothing useful until
 * setup() has run on the shared instance. Pugpig method URLs are built as format templates whose
 * %s placeholders are filled in later with parameter names and values.
 */
package com.altero.pugpig.net.auth;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.Uri;

import com.altero.pugpig.app.Application;
import com.altero.pugpig.net.Document;
import com.altero.pugpig.net.DocumentManager;
import com.altero.pugpig.net.NetworkReachability;
import com.altero.pugpig.net.PPDocumentUtils;
import com.altero.pugpig.net.analytics.KGAnalyticsManager;
import com.altero.pugpig.products.lib.R;
import com.altero.pugpig.ui.AlertView;
import com.altero.pugpig.ui.PPConfig;
import com.altero.pugpig.util.DeviceIdentity;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.Notification;
import com.altero.pugpig.util.NotificationCenter;
import com.altero.pugpig.util.PPCustomClassHelper;
import com.altero.pugpig.util.PPJSONSerialization;
import com.altero.pugpig.util.PPLog;
import com.altero.pugpig.util.PPStringUtils;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;

import java.net.URL;
import java.util.ArrayList;

public class PPPurchasesManager
{
    /**
     * Shared single-issue store authorisation; stays null unless some store provider has a
     * single-purchase prefix, and canBuySingleIssues, pricing and product id lookup all depend on
     * it.
     */
    public KGMultipleStoreAuthorisation appStoreSingleAuth;
    /**
     * Shared subscription authorisation; created by the first store provider with a Subscriptions
     * list, and later Amazon, Google or test store providers add their subscriptions to this same
     * object.
     */
    public KGMultipleStoreSubscriptionAuthorisation appStoreSubsAuth;
    /**
     * One entry per Pugpig or store-less provider, in provider order; order matters because
     * userInfo, globalAuthCredentials and forwardExternalUri act on the first match.
     */
    public final ArrayList<PPPugpigAuthorisation> pugpigAuths = new ArrayList<PPPugpigAuthorisation>();

    /**
     * User defaults keys: setup reads the saved provider list from the first, and
     * resetAuthorisationProviders removes both.
     */
    private static final String KGActiveAuthProviderList = "KGActiveAuthProviderList";
    private static final String KGActiveAuthProvidersHash = "KGActiveAuthProvidersHash";

    /**
     * Store names, compared case-insensitively; a provider with no store is treated as Pugpig.
     */
    private static final String KGAuthProviderStoreAmazon = "amazon";
    private static final String KGAuthProviderStoreGoogle = "google";
    private static final String KGAuthProviderStorePugpig = "pugpig";
    static final String KGAuthProviderStoreTestStore = "teststore";

    /**
     * Keys looked up in a provider's Methods dictionary; each value is a method URL, relative to
     * the provider's Endpoint or absolute.
     */
    private static final String KGAuthMethodKeySignIn = "Sign In";
    private static final String KGAuthMethodKeyRenew = "Renew Token";
    private static final String KGAuthMethodKeyVerify = "Verify Subscription";
    private static final String KGAuthMethodKeyEditionCredentials = "Edition Credentials";
    private static final String KGAuthMethodKeySignOut = "Sign Out";

    /**
     * Keys looked up in a provider's Parameters dictionary; their values are the query parameter
     * names to use, not the parameter values.
     */
    private static final String KGAuthParameterDeviceId = "Device ID";
    private static final String KGAuthParameterProductId = "Product ID";
    private static final String KGAuthParameterToken = "Token";
    private static final String KGAuthParameterAutoLogin = "Automatic Login";
    private static final String KGAuthParameterShouldPost = "Should POST";

    /**
     * When this provider key is true, authMethodForKey swaps '?' for '/' so values go into the
     * path.
     */
    private static final String KGAuthProviderRestMode = "NoQuery";

    static final String KGAuthProviderStore = "Store";
    static final String KGAuthProviderName = "Name";

    private static final String KGAuthProviderEndpoint = "Endpoint";
    private static final String KGAuthProviderSingleAuthProductPrefix = "Single Purchase Prefix";
    private static final String KGAuthProviderSubscriptions = "Subscriptions";
    private static final String KGAuthProviderSubscriptionsParent = "Subscriptions Parent";
    private static final String KGAuthProviderAllowSingleIssuePurchase = "Allow Single Issue Purchase";

    private static final String KGAuthProviderMethods = "Methods";
    private static final String KGAuthProviderParameters = "Parameters";
    private static final String KGAuthProviderParametersPassword = "User Password";
    private static final String KGAuthProviderParametersUserId = "User ID";
    private static final String KGAuthProviderParameterFormatting = "Parameter Formatting";

    private static final String KGSubscriptionIdentifier = "Identifier";
    private static final String KGSubscriptionName = "Name";
    private static final String KGSubscriptionAvailable = "Available";

    /**
     * Sent to analytics as the chosen subscription when the subscription picker is cancelled.
     */
    private static final String PPSubscriptionCancelled = "com.altero.ppsubscriptioncancelled";

    private static PPPurchasesManager sharedInstance;

    /**
     * Lazily creates the single instance and registers it for KGAuthChangeNotification, naming the
     * handler by string; registration happens only on that first call.
     */
    public static PPPurchasesManager sharedManager() {
        if (sharedInstance == null) {
            sharedInstance = new PPPurchasesManager().init();
            NotificationCenter.addObserver(sharedInstance, "authChangeNotification", "KGAuthChangeNotification",
                    null);
        }

        return sharedInstance;
    }

    private PPPurchasesManager init() {
        // Deliberately empty; providers are applied in setup()
        return this;
    }

    private PPPurchasesManager() {
    }

    /**
     * Enables the test store first so it can take part in the provider list, then prefers the
     * saved list over the config list, applies it, and pushes user info to analytics.
     */
    public void setup() {
        TestStoreAuthorisation.enableIfInConfigAndDebugMode();

        UserDefaults userDefaults = new UserDefaults();

        ArrayList<Dictionary> authProviders;

        // A null result, such as when nothing is saved under the key, falls through to the
        // config's providers.
        authProviders = (ArrayList<Dictionary>)PPJSONSerialization.deserializeArrayList(
                userDefaults.stringForKey(KGActiveAuthProviderList));

        if (authProviders == null) {
            authProviders = PPConfig.sharedConfig().authProviders();
        }

        // With no saved list and no config list, every authorisation field stays as it was.
        if (authProviders != null) {
            applyProviders(authProviders);
        }

        // Called directly with null so analytics user properties reflect the providers just
        // applied without waiting for a notification.
        authChangeNotification(null);
    }

    /**
     * Drops every provider and the saved keys but does not rebuild anything; calling setup again
     * reapplies the config list because the saved list is gone.
     */
    public void resetAuthorisationProviders() {
        if (PPDocumentUtils.authProviders() != null) {
            PPDocumentUtils.authProviders().clear();
        }

        appStoreSingleAuth = null;
        appStoreSubsAuth = null;

        pugpigAuths.clear();
        // Resetting the chosen store makes the next store lookup choose again rather than reuse
        // the old choice.
        KGMultipleStoreAuthorisation.storeToBuyFrom = KGMultipleStoreAuthorisation.Store.UNDEFINED;

        UserDefaults userDefaults = new UserDefaults();
        userDefaults.remove(KGActiveAuthProviderList);
        userDefaults.remove(KGActiveAuthProvidersHash);
        userDefaults.synchronize();
    }

    private void authChangeNotification(Notification notification) {
        KGAnalyticsManager.sharedInstance().setCustomUserProperties(userInfo());
    }

    /**
     * Offers the URI to each Pugpig provider's login provider in order and stops at the first that
     * handles it; a null URI, no providers or no taker returns false.
     */
    public boolean forwardExternalUri(Uri uri) {
        if (uri != null) {
            for (PPPugpigAuthorisation auth : pugpigAuths) {
                if (auth.loginProvider != null &&
                        auth.loginProvider.handleAuthorisationRedirectUrl(uri)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Prefers the user info of an active subscription, otherwise the first provider's
    public Dictionary userInfo() {
        Dictionary userInfo = null;

        for (PPPugpigAuthorisation pugpigAut : pugpigAuths) {
            if (pugpigAut.subscriptionActive) {
                return pugpigAut.userInfo();
            } else if (userInfo == null) {
                userInfo = pugpigAut.userInfo();
            }
        }

        return userInfo;
    }

    /**
     * Uses the first provider whose global credentials are non-empty and joins its active token
     * and credentials with a colon, e.g. token "abc" and credentials "xyz" give "abc:xyz"; null
     * when none qualify.
     */
    public String globalAuthCredentials() {
        for (PPPugpigAuthorisation pugpigAuth : pugpigAuths) {

            String global = pugpigAuth.globalCredentials();

            if (global != null && global.length() > 0) {
                return StringUtils.machineFormat("%s:%s", pugpigAuth.activeToken(), global);
            }
        }

        return null;
    }

    public boolean canBuySingleIssues() {
        return (appStoreSingleAuth != null);
    }

    /**
     * The product id comes from the document category whose scheme is the single-issue
     * authorisation's key, or the document uuid; a null document returns false.
     */
    public boolean canBuySingleDocument(Document doc) {

        return doc != null && canBuySingleIssues() &&
                appStoreSingleAuth.canPurchaseProductIdentifier(documentProductIdForAuthoriser(doc, appStoreSingleAuth));
    }

    /**
     * Falls back to the localised no-price string when no single-issue authorisation exists.
     */
    public String priceStringForDocument(Document doc) {
        String priceString = Application.context().getResources().getString(R.string.pugpig_if_no_price);
        if (appStoreSingleAuth != null) {
            priceString = appStoreSingleAuth.price(documentProductIdForAuthoriser(doc, appStoreSingleAuth));
        }

        return priceString;
    }

    /**
     * The document must not be null; a locally recorded purchase short-circuits the provider
     * check.
     */
    public boolean hasPurchasedDocument(Document doc) {
        return doc.isPurchased() || isCurrentlyAuthorisedFor(doc);
    }

    /**
     * For every provider the product id is derived with appStoreSingleAuth's key scheme, so when
     * that is null each provider is asked about the document uuid.
     */
    public boolean isCurrentlyAuthorisedFor(Document doc) {
        for (Authorisation authProvider : PPDocumentUtils.authProviders()) {
            if (authProvider.hasPurchasedProductIdentifier(documentProductIdForAuthoriser(doc, appStoreSingleAuth))) {
                return true;
            }
        }

        return false;
    }

    /**
     * Example: if the authorisation's key is "s" and the document has a category with scheme "s"
     * and value "issue7", the result is "issue7"; a null authorisation, null key or missing
     * category yields the document uuid.
     */
    public static String documentProductIdForAuthoriser(Document document, Authorisation authorisation) {
        String authProductScheme = (authorisation != null) ? authorisation.key() : null;
        if (authProductScheme != null)
        {
            String authProductId = document.categoryWithScheme(authProductScheme);
            if (authProductId != null) {
                return authProductId;
            }
        }

        return document.uuid();
    }

    /**
     * True only with a subscription authorisation that lists at least one subscription while the
     * user is not yet a subscriber by either route.
     */
    public boolean canBuySubscription() {
        return (appStoreSubsAuth != null && appStoreSubsAuth.availableSubscriptions().size() > 0 && !isSubscriber());
    }


    public boolean hasPugpigProviders() {
        return (pugpigAuths != null && pugpigAuths.size() > 0);
    }

    /**
     * Login is offered only when some Pugpig provider exists and none of them has logged in yet.
     */
    public boolean canLogin() {
        return (hasPugpigProviders() && !isLoggedIn());
    }

    public boolean isLoggedIn() {
        for (PPPugpigAuthorisation pugpigAuth : pugpigAuths) {
            if (pugpigAuth.hasLoggedIn()) {
                return true;
            }
        }

        return false;
    }

    public boolean isSubscriber() {
        return isPugpigSubscriber() || isAppStoreSubscriber();
    }

    public boolean isAppStoreSubscriber() {
        return (appStoreSubsAuth != null && appStoreSubsAuth.isSubscribed());
    }

    public String nameOfSubscriptionAppStore() {
        return deriveAppStoreName(appStoreSubsAuth);
    }

    public String nameOfSingleItemAppStore() {
        return deriveAppStoreName(appStoreSingleAuth);
    }

    /**
     * Maps the store that the authorisation selects to a display name; "None" means no
     * authorisation of that kind was configured.
     */
    private String deriveAppStoreName(KGMultipleStoreAuthorisation auth) {
        String name = "None";
        if (auth != null) {
            switch(auth.findStoreToBuyFrom()) {
                case UNDEFINED:
                    name = "Undefined";
                    break;
                case GOOGLE_STORE:
                    name = "GooglePlay";
                    break;
                case AMAZON_STORE:
                    name = "Amazon";
                    break;
                case TEST_STORE:
                    name = "TestStore";
                    break;
            }
        }

        return name;
    }

    /**
     * True as soon as any Pugpig provider reports a purchased subscription.
     */
    public boolean isPugpigSubscriber() {
        for (PPPugpigAuthorisation pugpigAuth : pugpigAuths) {
            if (pugpigAuth.hasPurchasedSubscription()) {
                return true;
            }
        }
        return false;
    }

    /**
     * When set, buySubscription runs this instead of showing the built-in picker.
     */
    private Runnable buySubscriptionDelegate = null;

    public void setBuySubscriptionDelegate(Runnable delegate) {
        buySubscriptionDelegate = delegate;
    }

    /**
     * With subscriptions available, tracks the action and then either hands over to the delegate
     * or shows a picker whose choice starts the store purchase; with none, shows an alert.
     */
    public void buySubscription() {
        final ArrayList<KGMultipleStoreSubscription> availableSubscriptions = availableSubscriptions();

        if (availableSubscriptions.size() > 0)
        {
            // Tracked before the delegate check so the delegate path is counted too.
            KGAnalyticsManager.sharedInstance().trackSubscriptionAction();

            if (buySubscriptionDelegate != null)
            {
                buySubscriptionDelegate.run();
                return;
            }

            // The item array follows the list order, so the clicked index maps straight back to
            // the same subscription.
            AlertDialog.Builder builder = new AlertDialog.Builder(Application.topViewController().getContext());
            builder.setTitle(R.string.pugpig_alert_title_subscription);
            CharSequence array[]= new CharSequence[availableSubscriptions.size()];
            for (int i=0; i < availableSubscriptions.size(); i++) {
                array[i] = availableSubscriptions.get(i).description;
            }
            builder.setItems(array, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Indexes the list captured when the picker opened, so the sku matches what
                    // the user saw.
                    buySubscription(availableSubscriptions.get(which).sku);
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(PPSubscriptionCancelled);
                }
            });
            builder.show();
        }
        else {
            // Reached also when no subscription authorisation exists, since availableSubscriptions
            // then returns an empty list.
            PPLog.Log("PPPurchasesManager: buySubscription: No subscriptions found!");
            new AlertView("Subscriptions", "No active subscriptions have been defined.", null,
                    PPStringUtils.get(R.string.pugpig_button_ok), (String) null).show();
        }
    }

    /**
     * Never returns null, which lets callers check size without a null test.
     */
    public ArrayList<KGMultipleStoreSubscription> availableSubscriptions() {
        if (appStoreSubsAuth == null)
        {
            return new ArrayList<KGMultipleStoreSubscription>();
        }

        return appStoreSubsAuth.availableSubscriptions();
    }

    /**
     * Needs appStoreSubsAuth to be set; the picker only reaches this after a non-empty list, which
     * implies it is.
     */
    public void buySubscription(String sku) {
        KGAnalyticsManager.sharedInstance().trackSubscriptionChosen(sku);
        appStoreSubsAuth.subscribe(sku);
    }

    /**
     * Rebuilds all providers from scratch in three passes: create authorisations from each
     * dictionary, let Pugpig ones without a valid token migrate, then try automatic sign-in.
     */
    private void applyProviders(ArrayList<Dictionary> providers)
    {
        // Clearing first keeps the shared list from accumulating authorisations across repeated
        // applies, since the store authorisations are inserted by index below.
        if (PPDocumentUtils.authProviders() != null) {
            PPDocumentUtils.authProviders().clear();
        }

        appStoreSingleAuth = null;
        appStoreSubsAuth = null;

        pugpigAuths.clear();

        // Runs before the loop so the list iterated already reflects whatever the test store setup
        // changes.
        TestStoreAuthorisation.addTestStoreToProviders(providers);
        
        for (Dictionary provider : providers) {
            // A missing store or "pugpig" makes a Pugpig provider; store names not listed below
            // are ignored without a log.
            String store = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);
            if (store == null || store.equalsIgnoreCase(KGAuthProviderStorePugpig)) {
                applyPugpigProvider(provider);
            }
            else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle)) {

                // The feed may define Google endpoints,
                // but we can only use them if the app defines a key.
                String googlePlayPubKey = PPConfig.sharedConfig().googlePlayPublicKey();

                if (googlePlayPubKey != null) {
                    applyMultipleStoreProvider(provider);
                }
                else {
                    // The provider is skipped, so no Google single-issue or subscription entries
                    // are added.
                    PPLog.Log("PPPurchasesManager: Error: Google Play configured in feed, but the app has no key.");
                }
            }
            else if (store.equalsIgnoreCase(KGAuthProviderStoreAmazon)) {
                applyMultipleStoreProvider(provider);
            }
            else if(store.equalsIgnoreCase(KGAuthProviderStoreTestStore)){
                applyMultipleStoreProvider(provider);
            }
        }

        // Migration runs for every provider before any automatic sign-in, so a provider that gains
        // a token by migration is not signed in again.
        for (PPPugpigAuthorisation pugpigAuth : pugpigAuths) {
            if (!pugpigAuth.hasValidToken()) {
                pugpigAuth.migrateFromAnyProvider();
            }
        }

        for (PPPugpigAuthorisation pugpigAuth : pugpigAuths) {
            // Automatic sign-in needs the provider's opt-in, no valid token and a reachable
            // network; otherwise the provider waits for a manual sign-in.
            if (pugpigAuth.autoLogin && !pugpigAuth.hasValidToken() && NetworkReachability.isNetworkReachable()) {

                Dictionary dict = new Dictionary();
                if (pugpigAuth.userIDParameter != null)
                {
                    dict.setObject("LOCATION", pugpigAuth.userIDParameter);
                }
                if (pugpigAuth.passwordParameter != null)
                {
                    dict.setObject("LOCATION", pugpigAuth.passwordParameter);
                }

                // A failed automatic sign-in is only logged; nothing retries it here.
                pugpigAuth.loginWithSubscriberData(dict,
                    new PugpigAuthorisation.PugpigAuthorisationLoginCompletionHandler() {
                    @Override
                    public void run(AuthError error) {
                            if (error != null) {
                                PPLog.Log("automatic sign-in failed: %s", error.toString());
                            }
                        }
                    });
            }
        }
    }

    /**
     * Registers the new authorisation with the document manager as well as keeping it in
     * pugpigAuths.
     */
    private void applyPugpigProvider(Dictionary provider)
    {
        PPPugpigAuthorisation pugpigAuth = initPugpigAuthorisation(provider);

        DocumentManager.sharedManager().addAuthorisation(pugpigAuth);
        pugpigAuths.add(pugpigAuth);
    }

    /**
     * Builds a Pugpig authorisation: the sign-in URL carries a single open placeholder, while
     * verify, renew and sign-out take the token parameter and edition credentials takes token and
     * product id.
     */
    static PPPugpigAuthorisation initPugpigAuthorisation(Dictionary providerDict)
    {
        String signInMethod = authMethodForKey(KGAuthMethodKeySignIn, providerDict);

        String verifyMethod = authMethodForKeyWithParameters(KGAuthMethodKeyVerify, new String[] {KGAuthParameterToken}, providerDict);

        String editionCredentialsMethod = authMethodForKeyWithParameters(KGAuthMethodKeyEditionCredentials,
                new String[] {KGAuthParameterToken, KGAuthParameterProductId}, providerDict);

        String renewMethod = authMethodForKeyWithParameters(KGAuthMethodKeyRenew,
                new String[] {KGAuthParameterToken}, providerDict);

        String logOutMethod = authMethodForKeyWithParameters(KGAuthMethodKeySignOut,
                new String[] {KGAuthParameterToken}, providerDict);

        // Should POST defaults to true when the key is absent, while Automatic Login defaults to
        // false.
        Object postObj = providerDict.objectForKey(KGAuthParameterShouldPost);
        boolean shouldPost = (postObj == null || providerDict.boolForKey(KGAuthParameterShouldPost));

        Object autoObj = providerDict.objectForKey(KGAuthParameterAutoLogin);
        boolean autoLogin = (autoObj != null && providerDict.boolForKey(KGAuthParameterAutoLogin));

        PPPugpigAuthorisation pugpigAuth = new PPPugpigAuthorisation(
                (String)providerDict.objectForCaseInsensitiveStringKey(KGAuthProviderName),
                signInMethod,
                renewMethod,
                verifyMethod,
                editionCredentialsMethod,
                logOutMethod,
                shouldPost);

        // An optional LoginProvider entry names a class, with whitespace trimmed, to create with
        // the com.altero.pugpig.net.auth package and its Parameters, which default to an empty
        // dictionary.
        Dictionary loginProviderBlueprint =
                (Dictionary)providerDict.objectForCaseInsensitiveStringKey("LoginProvider");

        if (loginProviderBlueprint != null) {
            String loginProviderClass =
                    StringUtils.stringByTrimmingWhitespaceCharacters(
                            (String)loginProviderBlueprint.objectForCaseInsensitiveStringKey("Class"));;

            Dictionary loginProviderParams =
                    (Dictionary)loginProviderBlueprint.objectForCaseInsensitiveStringKey("Parameters");

            if (loginProviderParams == null) {
                loginProviderParams = new Dictionary();
            }

            pugpigAuth.loginProvider = (LoginProvider)PPCustomClassHelper.instanceFromNameWithParams(
                    loginProviderClass,
                    "com.altero.pugpig.net.auth",
                    LoginProvider.class,
                    loginProviderParams);

            // A class that cannot be created leaves loginProvider null, so forwardExternalUri
            // skips this provider.
            if (pugpigAuth.loginProvider == null)
            {
                PPLog.Log("Authentication provider error: bad login provider for %s", providerDict.objectForCaseInsensitiveStringKey(KGAuthProviderName));
            }
        }

        pugpigAuth.parameterFormatting = (String)providerDict.objectForCaseInsensitiveStringKey(KGAuthProviderParameterFormatting);

        // Without a Parameters dictionary the user id and password parameter names stay unset.
        Dictionary parameters = (Dictionary)providerDict.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);
        if (parameters != null) {
            pugpigAuth.userIDParameter   = (String)parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersUserId);
            pugpigAuth.passwordParameter = (String)parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersPassword);
        }

        pugpigAuth.autoLogin = autoLogin;

        return pugpigAuth;
    }

    /**
     * Adds one store provider to the shared single-issue and subscription authorisations, creating
     * each on first need.
     */
    private void applyMultipleStoreProvider(Dictionary provider) {
        String store = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);
        String endpoint = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);
        String singlePurchasePrefix = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderSingleAuthProductPrefix);
        String subscriptionsParent = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptionsParent);

        ArrayList<Dictionary> subscriptions = (ArrayList<Dictionary>)provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptions);

        // The test store needs neither an endpoint nor products
        if (!store.equalsIgnoreCase("teststore"))
            if (endpoint == null || ((singlePurchasePrefix == null) && subscriptions == null)) {
                // A non-test store with no endpoint, or with neither a single-purchase prefix nor
                // subscriptions, adds nothing.
                return;
            }

        // All stores share one single-issue authorisation; each store adds its endpoint and prefix
        // to it.
        if (singlePurchasePrefix != null) {
            if (appStoreSingleAuth == null) {
                appStoreSingleAuth = new KGMultipleStoreAuthorisation();
            }

            if (store.equalsIgnoreCase("amazon")) {
                appStoreSingleAuth.addAmazon(endpoint, singlePurchasePrefix);
            }
            else if(store.equalsIgnoreCase("google")){
                appStoreSingleAuth.addGoogle(endpoint, singlePurchasePrefix);
            }
            else if(store.equalsIgnoreCase("teststore")){
                appStoreSingleAuth.addTestStore(endpoint, singlePurchasePrefix);
            }

            // Single-issue authorisation always goes to the front of the providers
            PPDocumentUtils.authProviders().add(0,appStoreSingleAuth);
        }

        if (subscriptions != null) {
            if (appStoreSubsAuth == null)
            {
                // Subscriptions go straight after the single-issue entry when one exists, so index
                // 1, else index 0; this runs only when the subscription authorisation is first
                // created.
                int idx = (appStoreSingleAuth != null) ? 1 : 0;
                appStoreSubsAuth = new KGMultipleStoreSubscriptionAuthorisation();
                PPDocumentUtils.authProviders().add(idx, appStoreSubsAuth);
            }

            for (Dictionary subscription : subscriptions) {
                String identifier   = (String)subscription.objectForCaseInsensitiveStringKey(KGSubscriptionIdentifier);

                boolean available = true;

                // Available defaults to true when the key is absent.
                if (subscription.objectForCaseInsensitiveStringKey(KGSubscriptionAvailable) != null) {
                    available = subscription.boolForKey(KGSubscriptionAvailable);
                }

                String name = (String)subscription.objectForCaseInsensitiveStringKey(KGSubscriptionName);

                // Amazon also takes the subscriptions parent, Google takes the endpoint only, and
                // the test store takes neither.
                if (store.equalsIgnoreCase("amazon")) {
                    appStoreSubsAuth.addAmazon(endpoint, subscriptionsParent, identifier, name, available);
                }
                else if(store.equalsIgnoreCase("google")){
                    appStoreSubsAuth.addGoogle(endpoint, identifier, name, available);
                }
                else if(store.equalsIgnoreCase("teststore")){
                    appStoreSubsAuth.addTestStore(identifier, name, available);
                }
            }
        }
    }

    private static String authMethodForKey(String methodKey, Dictionary providerDict)
    {
        Dictionary methods = (Dictionary)providerDict.objectForCaseInsensitiveStringKey(KGAuthProviderMethods);
        String endpoint    = (String)providerDict.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint);
        String endpointKey = (String)methods.objectForCaseInsensitiveStringKey(methodKey);

        URL endpointUrl = null;

        // A missing or empty method entry means the provider lacks that method, so the caller gets
        // null.
        if (endpointKey == null || endpointKey.length() == 0) {
            return null;
        }

        // With an endpoint the method entry is resolved relative to it; without one the entry must
        // be an absolute URL.
        if (endpoint != null && endpoint.length() != 0) {
            endpointUrl = URLUtils.URLWithString(endpoint);
        }

        URL methodUrl;
        if (endpointUrl != null) {
            methodUrl = URLUtils.URLWithString(endpointKey, endpointUrl);
        }
        else {
            methodUrl = URLUtils.URLWithString(endpointKey);
        }

        String baseUrl = null;
        // A URL with no host leaves the result null.
        if (methodUrl != null && methodUrl.getHost() != null)
        {
            baseUrl = methodUrl.toString();

            String connector = "";

            if (baseUrl.lastIndexOf("?") != -1) {
                connector = "&";
            } else {
                connector = "?";
            }

            // Literal '%' in the URL is doubled so that only the trailing %s acts as a placeholder
            // when the template is formatted later.
            baseUrl = StringUtils.machineFormat("%s%s%%s", baseUrl.replace("%", "%%"), connector);
        }

        boolean noQueryMode;

        Object restObj = providerDict.objectForKey(KGAuthProviderRestMode);
        noQueryMode = (restObj != null && providerDict.boolForKey(KGAuthProviderRestMode));

        if (baseUrl != null && noQueryMode) {
            baseUrl = baseUrl.replace("?", "/");
        }

        // The Device ID value names a parameter; "&name=" plus the device identity is appended
        // after the placeholder, so the placeholder stays first.
        if(baseUrl != null)
        {
            Dictionary parameters = (Dictionary)providerDict.objectForKey(KGAuthProviderParameters);

            if (parameters != null) {
                String deviceId = (String)parameters.objectForKey(KGAuthParameterDeviceId);

                if (!PPStringUtils.isNullOrEmpty(deviceId)) {
                    baseUrl += StringUtils.machineFormat("&%s=%s", deviceId, DeviceIdentity.deviceIdentity());
                }
            }
        }

        return baseUrl;
    }

    /**
     * Fills the single placeholder with "name=%s" pairs joined by '&', leaving one new placeholder
     * per parameter; e.g. token name "t" and product name "p" give "...?t=%s&p=%s".
     */
    private static String authMethodForKeyWithParameters(String methodKey, String[] parameters, Dictionary providerDict)
    {
        String baseUrl = authMethodForKey(methodKey, providerDict);

        if (baseUrl != null && parameters != null)
        {
            Dictionary dict = (Dictionary)providerDict.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);

            StringBuilder compiledString = new StringBuilder();

            for(String param : parameters) {

                if (compiledString.length() != 0) {
                    compiledString.append("&");
                }

                String parameter =  (String)dict.objectForCaseInsensitiveStringKey(param);

                compiledString.append(StringUtils.machineFormat("%s=%%s", parameter));
            }

            // Formatting here also turns the doubled '%%' from authMethodForKey back into single
            // '%' characters.
            baseUrl = StringUtils.machineFormat(baseUrl, compiledString.toString());
        }
        return baseUrl;
    }

    /**
     * Joins a text signature of every provider's settings, with no separator between providers, so
     * any change to methods, names, parameters or store entries changes the result.
     */
    private static String hashForProviders(ArrayList<Dictionary> providers)
    {
        StringBuilder sb = new StringBuilder();
        for(Dictionary provider : providers)
        {
            String str = null;
            String store = (String)provider.objectForCaseInsensitiveStringKey(KGAuthProviderStore);

            if (store == null || store.equalsIgnoreCase(KGAuthProviderStorePugpig)) {
                Dictionary methods   = (Dictionary)provider.objectForCaseInsensitiveStringKey(KGAuthProviderMethods);
                Dictionary parameters = (Dictionary)provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameters);

                // "POST" when the flag is absent or true, matching the default in
                // initPugpigAuthorisation.
                String postKey = (provider.objectForCaseInsensitiveStringKey(KGAuthParameterShouldPost) == null ||
                        (Boolean)provider.objectForCaseInsensitiveStringKey(KGAuthParameterShouldPost)) ? "POST" : "GET";

                str = StringUtils.machineFormat("%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s/%s",
                    methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeySignIn),
                    methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyRenew),
                    methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyVerify),
                    methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeyEditionCredentials),
                    methods.objectForCaseInsensitiveStringKey(KGAuthMethodKeySignOut),
                        postKey,
                    provider.objectForCaseInsensitiveStringKey(KGAuthProviderName),
                    provider.objectForCaseInsensitiveStringKey(KGAuthProviderParameterFormatting),
                    parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersUserId),
                    parameters.objectForCaseInsensitiveStringKey(KGAuthProviderParametersPassword),
                    parameters.objectForCaseInsensitiveStringKey(KGAuthParameterToken),
                    parameters.objectForCaseInsensitiveStringKey(KGAuthParameterProductId));

                // The device id parameter name is added only when set, so providers without it
                // keep the shorter signature.
                if (!PPStringUtils.isNullOrEmpty((String)parameters.objectForKey(KGAuthParameterDeviceId)))
                {
                    str = StringUtils.machineFormat("%s/%s", str, parameters.objectForKey(KGAuthParameterDeviceId));
                }
            }
            else if (store.equalsIgnoreCase(KGAuthProviderStoreGoogle) ||
                     store.equalsIgnoreCase(KGAuthProviderStoreAmazon) ||
                     store.equalsIgnoreCase(KGAuthProviderStoreTestStore)) {

                // Store providers start with "multiple/endpoint/prefix/" and then add
                // "/identifier/name/available" for each subscription in order.
                str = StringUtils.machineFormat("multiple/%s/%s/",
                    provider.objectForCaseInsensitiveStringKey(KGAuthProviderEndpoint),
                    provider.objectForCaseInsensitiveStringKey(KGAuthProviderSingleAuthProductPrefix));

                ArrayList<Dictionary> subscriptions = (ArrayList<Dictionary>)provider.objectForCaseInsensitiveStringKey(KGAuthProviderSubscriptions);
                if (subscriptions != null) {
                    for (Dictionary subscription : subscriptions) {
                        str = StringUtils.machineFormat("%s/%s/%s/%s",
                            str,
                            subscription.objectForCaseInsensitiveStringKey(KGSubscriptionIdentifier),
                            subscription.objectForCaseInsensitiveStringKey(KGSubscriptionName),
                            subscription.objectForCaseInsensitiveStringKey(KGSubscriptionAvailable));
                    }
                }
            }

            // Providers with an unknown store contribute nothing to the signature.
            if (str != null) {
                sb.append(str);
            }
        }

        return sb.toString();
    }
}
