/*
 * Wraps Google Play Billing as a store authorisation provider: it connects a BillingClient, caches
 * subscription and one-time product details, collects current purchases and purchase history, and
 * posts that history as a receipt to a server whose XML reply decides the subscription state, the
 * allowed issues and the user info. That server-derived state is persisted in UserDefaults and
 * reloaded by the constructor, so getters answer before the store connects. Store work from buy,
 * updateStoreStatus and queryProductSkus goes through executeServiceRequest, which reconnects
 * first when the store is marked unavailable. Changes are announced through AuthorisationUpdated
 * broadcasts, and a background thread drains productRequestQueue so product lookups asked for by
 * updateProducts are issued off the caller's thread.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.altero.pugpig.net.AsynchronousDownloader;
import com.altero.pugpig.net.URLRequest;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpig.util.StringUtils;
import com.altero.pugpig.util.URLUtils;
import com.altero.pugpig.util.UserDefaults;
import com.altero.pugpig.util.XMLDOMParser;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.domain.BoltBundle;
import com.altero.pugpigbolt.domain.BoltConfig;
import com.altero.pugpigbolt.ui.webview.WebViewHelper;
import com.altero.pugpigbolt.util.FileUtils;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.stream.Collectors;

/**
 * The billing client is built with this object as its listener, so the results of every purchase
 * flow arrive in onPurchasesUpdated.
 */
public class GooglePlayAuthorisation implements StoreAuthorisation, PurchasesUpdatedListener {
    /**
     * Resolved once in the constructor as "verify_subscription" relative to the issues base URL;
     * updateSubscriptionState posts receipts here.
     */
    private final URL verifyEndpoint;
    /**
     * Mirrors the persisted active flag; only setSubscriptionActive changes it after construction,
     * and it is the fallback answer when no allowed-issue list exists.
     */
    private boolean subscriptionActive;
    /**
     * Product ids treated as subscriptions; the constructor substitutes an empty list for null.
     * Membership decides whether a purchase is broadcast as subscribe or purchase and whether its
     * token and details are tracked.
     */
    public List<String> subscriptionIds;
    /**
     * Stays null until a billing config query succeeds, so allowsExternalPurchasing answers false
     * before then.
     */
    private String storeCountryCode;
    /**
     * Filled only by querySubscriptionSkus, and only for ids in subscriptionIds;
     * getSubscriptionFromBasePlan looks products up here rather than in productCache.
     */
    public Map<String, ProductDetails> availableSubscriptions = new HashMap<>();

    /**
     * Pairs a product id with a base plan id, written as "productId/basePlanId"; parse and
     * toString round-trip well-formed ids such as "mag_sub/monthly".
     */
    public static class Subscription {
        @NonNull
        private final String productId;
        @NonNull
        private final String basePlanId;

        private Subscription(@NonNull String productId, @NonNull String basePlanId) {
            this.productId = productId;
            this.basePlanId = basePlanId;
        }

        @Override
        public String toString() {
            return productId + "/" + basePlanId;
        }

        @Nullable
        public static Subscription parse(String id) {
            // A null id gives zero parts, and exactly two non-empty parts are required: "a/b"
            // parses, while "a", "/b", "a/" (split drops the trailing empty part) and "a/b/c" all
            // give null.
            var parts = (id != null ? id.split("/") : new String[0]);
            return (
                parts.length == 2 && !TextUtils.isEmpty(parts[0]) && !TextUtils.isEmpty(parts[1]) ?
                 new Subscription(parts[0], parts[1]) :
                 null);
        }

        public String getProductId() { return productId; }
        public String getBasePlanId() { return basePlanId; }
    };

    /**
     * Maps each purchased subscription product id to its purchase token; subscribe reads it to
     * find the token being replaced when the user changes level.
     */
    private final HashMap<String, String> activeSubscriptionSkuTokens = new HashMap<>();

    private Dictionary activeUserInfo;
    private String activeSubscriptionMessage;
    /**
     * Null means the server sent no issues element, which makes hasPurchasedProductIdentifier fall
     * back to subscriptionActive; an empty list means no issue is allowed.
     */
    private ArrayList<String> allowedIssues;
    /**
     * Set true only by a successful billing setup and false on any disconnect; buy and
     * updateStoreStatus do nothing while it is false.
     */
    private boolean storeAvailable = false;
    /**
     * Re-entry guard for updateStoreStatus; cleared when the queries have been issued and on
     * disconnect, so a lost connection cannot leave it stuck.
     */
    private boolean updatingStoreStatus = false;
    private boolean updatingSubscriptionStatus = false;
    /**
     * Latches a request for server verification; it is set before updateStoreStatus checks its
     * guard, so a request made during a running update is still seen when that update's history
     * callback fires, and it is cleared only once verification finishes.
     */
    private boolean pendingVerifySubscriptionCheck = false;
    /**
     * Holds both one-time and subscription product details by product id; it is written from
     * billing callbacks and read by the price, title and purchase lookups.
     */
    public ConcurrentHashMap<String, ProductDetails> productCache = new ConcurrentHashMap<>();
    /**
     * Each element is a batch of product ids not yet cached; the updater thread started by the
     * constructor takes and queries them in arrival order.
     */
    final BlockingQueue<Set<String>> productRequestQueue = new LinkedBlockingQueue<>();
    /**
     * Latest history record per product id; a record covering several products is stored under
     * each, and entries are overwritten rather than removed. receipts() serialises this map.
     */
    private final Map<String, PurchaseHistoryRecord> purchaseHistory = new HashMap<>();
    private final BillingClient billingClient;
    /**
     * Appended verbatim after the encoded receipt parameter in the verification request body.
     */
    private String defaultParams;

    /**
     * Persists and synchronises only on an actual change; unlike allowed issues and user info, no
     * broadcast is sent here.
     */
    private void setSubscriptionActive(boolean isActive) {
        if(subscriptionActive != isActive) {
            subscriptionActive = isActive;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setBool(subscriptionActive, "KGPPSubscriptionActiveGooglePlay");
            userDefaults.synchronize();
        }
    }

    /**
     * Restores persisted state before anything else, then builds the billing client and starts
     * connecting; a successful connection runs updateStoreStatus(false), which refreshes store
     * data without asking the server to verify.
     */
    public GooglePlayAuthorisation(URL baseIssuesUrl, List<String> subscriptionIds) {
        UserDefaults userDefaults = new UserDefaults();
        activeUserInfo = userDefaults.dictionaryForKey("KGPPUserInfoGooglePlay");
        activeSubscriptionMessage = userDefaults.stringForKey("KGPPSubscriptionMessageGooglePlay");
        subscriptionActive = userDefaults.boolForKey("KGPPSubscriptionActiveGooglePlay");
        allowedIssues = userDefaults.stringsForKey("KGPPAllowedIssuesGooglePlay");
        // Substituting an empty list lets the contains and isEmpty calls elsewhere run without
        // null checks.
        this.subscriptionIds = subscriptionIds != null ? subscriptionIds : new ArrayList<>();
        verifyEndpoint = URLUtils.URLWithString("verify_subscription", baseIssuesUrl);

        // Add listener so can report transaction states
        billingClient = BillingClient.newBuilder(App.getContext()).setListener(this).enablePendingPurchases().build();
        // Start listener to retrieve store config state
        startBillingClient(() -> updateStoreStatus(false));

        // The updater thread blocks on take() and hands each batch to queryProductSkus, which only
        // issues an asynchronous request; the loop ends only when the thread is interrupted.
        new Thread(() -> {
            try {
                Thread.currentThread().setName("GooglePlay product updater thread");
                while(true) {
                    Set<String> newProductIds = productRequestQueue.take();
                    queryProductSkus(newProductIds);
                }
            }catch (InterruptedException e) {
                // We have been interrupted, so we'll exit
            }
        }).start();
    }

    @Override
    public String storeName() {
        // Same value as the "provider" entry in this class's broadcasts.
        return "googleplay";
    }

    @Override
    public boolean isStoreAvailable() {
        return storeAvailable;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        return subscriptionActive;
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // The null-list check comes first, so with no list even a null identifier returns
        // subscriptionActive.
        if(allowedIssues == null) return subscriptionActive;

        if(productIdentifier == null) return false;

        // An entry ending in "*" is a prefix: "mag-issue-*" allows "mag-issue-12"; any other entry
        // must equal the identifier exactly.
        for(String issue : allowedIssues) {
            if(issue.endsWith("*")) {
                if(productIdentifier.startsWith(issue.substring(0, issue.length() -1))) return true;

            } else {
                if(issue.equals(productIdentifier)) return true;
            }
        }
        return false;
    }

    public String subscriptionMessage() {
        return activeSubscriptionMessage;
    }

    public boolean allowsExternalPurchasing() {
        // True only when the Play billing config reported the country code "US".
        return "US".equals(storeCountryCode);
    }

    @Override
    public Dictionary userInfo() {
        return activeUserInfo;
    }

    /**
     * Compares by reference, and each server reply builds a new list, so every reply with an
     * issues element is persisted and broadcast even when its contents are unchanged; two nulls
     * count as no change.
     */
    private void setAllowedIssues(ArrayList<String> issues) {
        if(allowedIssues != issues) {
            allowedIssues = issues;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(allowedIssues, "KGPPAllowedIssuesGooglePlay");
            userDefaults.synchronize();

            broadcastAuthorisationUpdated(Authorisation.ChangeType.access, null, issues);
        }
    }

    public ArrayList<String> allowedIssues() {
        return allowedIssues;
    }

    /**
     * Compares by value, null-safe, so an identical message is not rewritten.
     */
    private void setActiveSubscriptionMessage(String message) {
        if(!Objects.equals(activeSubscriptionMessage, message)) {
            activeSubscriptionMessage = message;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(activeSubscriptionMessage, "KGPPSubscriptionMessageGooglePlay");
            userDefaults.synchronize();
        }
    }

    /**
     * Reference comparison as in setAllowedIssues; the broadcast carries the dictionary's map, or
     * null when the user info was cleared.
     */
    private void setActiveUserInfo(Dictionary dict) {
        if(activeUserInfo != dict) {
            activeUserInfo = dict;
            UserDefaults userDefaults = new UserDefaults();
            userDefaults.setObject(activeUserInfo, "KGPPUserInfoGooglePlay");
            userDefaults.synchronize();

            broadcastAuthorisationUpdated(Authorisation.ChangeType.userinfo, null, activeUserInfo != null ? activeUserInfo.map : null);
        }
    }

    /**
     * Takes a "productId/basePlanId" id and returns (trial, standard) phases: with phases [7 days
     * free, 4.99 monthly] it gives (free, 4.99), with only [4.99] it gives (null, 4.99), and
     * phases after the second are ignored. Returns null for a malformed id, an unknown product or
     * an empty phase list.
     */
    public Pair<ProductDetails.PricingPhase, ProductDetails.PricingPhase> getSubscriptionPricingPhasesForBasePlan(@NonNull String basePlanId) {
        Pair<ProductDetails, ProductDetails.SubscriptionOfferDetails> subscription = getSubscriptionFromBasePlan(basePlanId);
        if (subscription == null) return null;

        var pricingPhases = subscription.second.getPricingPhases().getPricingPhaseList();

        if (pricingPhases.isEmpty()) return null;

        ProductDetails.PricingPhase trialPricingPhase = null, standardPricingPhase;
        if (pricingPhases.size() > 1) {
            trialPricingPhase = pricingPhases.get(0);
            standardPricingPhase = pricingPhases.get(1);
        } else {
            standardPricingPhase = pricingPhases.get(0);
        }

        return new Pair<>(trialPricingPhase, standardPricingPhase);
    }

    /**
     * Prefers the first, introductory phase, so for [7 days free, 4.99 monthly] the free phase is
     * used for displayed price, micros and currency.
     */
    private ProductDetails.PricingPhase getBestSubscriptionPricingPhaseForBasePlan(@NonNull String basePlanId) {
        var pricePhases = getSubscriptionPricingPhasesForBasePlan(basePlanId);
        return pricePhases == null ? null : pricePhases.first != null ? pricePhases.first : pricePhases.second;
    }

    /**
     * Works only once querySubscriptionSkus has filled availableSubscriptions; returns the product
     * details and the chosen offer of the requested base plan, or null after logging why.
     */
    private Pair<ProductDetails, ProductDetails.SubscriptionOfferDetails> getSubscriptionFromBasePlan(@NonNull String basePlanId) {
        var subscription = Subscription.parse(basePlanId);
        if (subscription == null) {
            App.getLog().d("Google Play - failed to retrieve base plan '%s' : is malformed", basePlanId);
            return null;
        }

        var productId      = subscription.getProductId();
        var actualBasePlanId = subscription.getBasePlanId();

        var productDetails = availableSubscriptions.get(productId);
        if (productDetails == null || productDetails.getSubscriptionOfferDetails() == null) {
            App.getLog().d("Google Play - failed to retrieve to '%s' : doesn't exist or have base plan '%s'", productId, actualBasePlanId);
            return null;
        }

        // Stop at the first entry of the base plan with an offer id, else keep the last entry
        ProductDetails.SubscriptionOfferDetails offerDetails = null;
        // Example: offers for the plan [base with no offer id, intro with an offer id] select the
        // intro offer; if the base plan has only its own entry, that entry is kept.
        Iterator<ProductDetails.SubscriptionOfferDetails> offerIterator = productDetails.getSubscriptionOfferDetails().stream()
                                         .filter(item -> item.getBasePlanId().equals(actualBasePlanId))
                                         .collect(Collectors.toList())
                                         .iterator();
        while (offerIterator.hasNext()) {
            offerDetails = offerIterator.next();
            if (offerDetails.getOfferId() != null) break;
        }

        // Reached only when no offer at all belongs to the requested base plan.
        if(offerDetails == null) {
            App.getLog().d("Google Play - failed to retrieve to '%s' : base plan '%s' doesn't exist", productId, actualBasePlanId);
            return null;
        }

        return new Pair<>(productDetails, offerDetails);
    }

    /**
     * The offer token of the chosen offer tells Play which base plan and offer to sell.
     */
    public void subscribe(Activity activity, @NonNull String basePlanId) {
        var subscriptionData = getSubscriptionFromBasePlan(basePlanId);
        if (subscriptionData == null) {
            App.getLog().d("Google Play - failed to subscribe to '%s'", basePlanId);
            return;
        }

        // Set the parameters for the purchase
        BillingFlowParams.Builder purchaseParamsBuilder = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(Collections.singletonList(
                BillingFlowParams.ProductDetailsParams.newBuilder()
                                                      .setProductDetails(subscriptionData.first)
                                                      .setOfferToken(subscriptionData.second.getOfferToken())
                                                      .build()));

        // Without a subscription level group the purchase stays a plain new subscription and no
        // replacement parameters are added.
        var subscriptionCategory = App.getAuth().getSubscriptionLevelGroup();
        if (subscriptionCategory != null) {
            var targetLevel = subscriptionLevelForSku(subscriptionData.first.getProductId(), subscriptionCategory);
            String oldProductId = null;
            String oldPurchaseToken = null;
            BoltConfig.SubscriptionLevel activeLevel = null;
            // Takes the first tracked subscription whose product belongs to some level; the map is
            // a HashMap, so with several tracked subscriptions which one is picked is not fixed.
            for (var entry : activeSubscriptionSkuTokens.entrySet()) {
                oldProductId = entry.getKey();
                oldPurchaseToken = entry.getValue();
                activeLevel = subscriptionLevelForSku(oldProductId, subscriptionCategory);
                if (activeLevel != null) {
                    break;
                }
            }
            // Replacement parameters are added only when both products have levels and the levels
            // differ; otherwise Play runs an ordinary purchase flow.
            if(targetLevel != null && activeLevel != null) {
                if (!targetLevel.equals(activeLevel)) {
                    // A later position in subscriptionLevels means an upgrade: with levels [basic,
                    // premium], basic to premium applies at once with time proration, while
                    // premium to basic is deferred to the next renewal.
                    var isUpgrade = subscriptionCategory.subscriptionLevels.indexOf(targetLevel) > subscriptionCategory.subscriptionLevels.indexOf(activeLevel);
                    purchaseParamsBuilder.setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                            .setOldPurchaseToken(oldPurchaseToken)
                            .setSubscriptionReplacementMode(isUpgrade ? BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION : BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.DEFERRED)
                            .build());
                    App.getLog().d("Google Play - purchase will %s from %s to %s", isUpgrade ? "upgrade" : "downgrade", oldProductId, subscriptionData.first.getProductId());
                }
            }
        }

        // The base plan id is passed only for the failure log inside buy.
        buy(activity, basePlanId, purchaseParamsBuilder.build());
    }


    @Override
    public void purchaseProduct(Activity activity, String skuId) {
        // Only one-time products are bought here, and their details must already be cached,
        // normally through updateProducts.
        var productDetails = productCache.get(skuId);
        if (productDetails != null && productDetails.getOneTimePurchaseOfferDetails() != null) {
            BillingFlowParams purchaseParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                                                          .setProductDetails(productDetails)
                                                          .build()))
                .build();
            buy(activity, skuId, purchaseParams);
        } else {
            App.getLog().d("Google Play - failed to purchase '%s' : product doesn't exist", skuId);
        }
    }

    private void buy(Activity activity, String skuName, BillingFlowParams params) {
        // Does nothing while the store is unavailable; when available, executeServiceRequest runs
        // the flow at once. The launch result is only logged, and the purchase outcome arrives
        // later in onPurchasesUpdated.
        if(isStoreAvailable()) {
            executeServiceRequest(() -> {
                BillingResult result = billingClient.launchBillingFlow(activity, params);
                if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    App.getLog().d("Google Play - failed to buy to %s : (%d)", skuName, result.getResponseCode());
                }
            });
        }
    }

    @Nullable
    private BoltConfig.SubscriptionLevel subscriptionLevelForSku(final String productId, final BoltConfig.SubscriptionLevelGroup subscriptionLevelGroup) {
        // Returns the first level with any entry that starts with the product id, so an entry
        // written as "product/basePlan" matches the bare product id; null when no level matches.
        return subscriptionLevelGroup
            .subscriptionLevels
            .stream()
            .filter(subscriptionLevel -> subscriptionLevel.subs.stream().anyMatch(i -> i.startsWith(productId)))
            .findFirst()
            .orElse(null);
    }

    @Override
    public String receipts() {
        // Builds a JSON array with one {"r": original purchase JSON, "s": signature} object per
        // history entry; an empty history gives "[]".
        StringBuilder jsonStringBuilder = new StringBuilder();
        jsonStringBuilder.append('[');

        for (String sku : purchaseHistory.keySet()) {
            // Any length above 1 means an object follows the opening bracket, so a separating
            // comma is needed.
            if (jsonStringBuilder.length() > 1) {
                jsonStringBuilder.append(',');
            }

            var purchaseHistoryRecord = purchaseHistory.get(sku);

            jsonStringBuilder.append("{\"r\":");
            jsonStringBuilder.append(purchaseHistoryRecord.getOriginalJson());
            jsonStringBuilder.append(",\"s\":\"");
            jsonStringBuilder.append(purchaseHistoryRecord.getSignature());
            jsonStringBuilder.append("\"}");
        }

        jsonStringBuilder.append(']');

        return jsonStringBuilder.toString();
    }

    private void writeReceipt(String filename) {
        String jsonPayload = receipts();

        try {
            // The false flag truncates any earlier receipt; closing the channel also closes its
            // stream.
            FileOutputStream fileStream = new FileOutputStream(filename, false);
            FileChannel channel = fileStream.getChannel();
            channel.write(ByteBuffer.wrap(jsonPayload.getBytes(StandardCharsets.UTF_8)));
            channel.close();
        } catch (IOException e) {
            // A failed write removes the partial file rather than leave a truncated receipt
            // behind.
            FileUtils.removeItemAtPath(new File(filename));
        }
    }

    /**
     * Rewrites the receipt on every call; the returned File points at the path even if the write
     * failed and the file was removed.
     */
    public File getReceiptsFile() {
        String filename = FileUtils.appendPath(App.getContext().getFilesDir().getAbsolutePath(), "googlereceipt.txt");
        writeReceipt(filename);
        return new File(filename);
    }

    public String title(String identifier) {
        // Null until the product's details have been cached.
        ProductDetails product = productCache.get(identifier);
        if (product != null) {
            return product.getTitle();
        }

        return null;
    }

    @Override
    public String productPrice(String identifier) {
        // The identifier is first tried as a "productId/basePlanId" subscription; a plain product
        // id fails that parse (and is logged) and falls through to the one-time price.
        var subscriptionPricePhase = getBestSubscriptionPricingPhaseForBasePlan(identifier);
        if (subscriptionPricePhase != null) {
            return subscriptionPricePhase.getFormattedPrice();
        }

        ProductDetails product = productCache.get(identifier);
        if (product != null && product.getOneTimePurchaseOfferDetails() != null) {
            return product.getOneTimePurchaseOfferDetails().getFormattedPrice();
        }
        return null;
    }

    /**
     * Converts micro units to currency units: 4990000 micros becomes 4.99; an unknown product
     * yields 0.
     */
    public double priceValue(String identifier) {
        double priceValue = priceValueMicro(identifier);
        // Do nothing if price is 0
        if(priceValue == 0) return priceValue;
        // Convert micro units to full currency
        return priceValue / 1000000;
    }

    /**
     * Same lookup order as productPrice, returning 0 when neither a subscription phase nor
     * one-time details exist.
     */
    private double priceValueMicro(String identifier) {
        var subscriptionPricePhase = getBestSubscriptionPricingPhaseForBasePlan(identifier);
        if (subscriptionPricePhase != null) {
            return subscriptionPricePhase.getPriceAmountMicros();
        }

        ProductDetails product = productCache.get(identifier);
        if (product != null && product.getOneTimePurchaseOfferDetails() != null) {
            return product.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
        }
        return 0;
    }

    /**
     * Same lookup order as productPrice, but returns an empty string instead of null when nothing
     * is known.
     */
    public String priceCurrency(String identifier) {
        var subscriptionPricePhase = getBestSubscriptionPricingPhaseForBasePlan(identifier);
        if (subscriptionPricePhase != null) {
            return subscriptionPricePhase.getPriceCurrencyCode();
        }

        ProductDetails product = productCache.get(identifier);
        if (product != null && product.getOneTimePurchaseOfferDetails() != null) {
            return product.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
        }
        return "";
    }

    @Override
    public void updateProducts(Set<String> identifiers) {
        // Only ids missing from the cache are queued; an id whose lookup is still in flight is
        // missing too, so it may be queued again.
        Set<String> newProductIds = new HashSet<>();
        for(String identifier : identifiers) {
            if(!productCache.containsKey(identifier)) {
                newProductIds.add(identifier);
            }
        }

        // An empty batch is never queued, so the updater thread is not woken for nothing.
        if (!newProductIds.isEmpty()) {
            productRequestQueue.add(newProductIds);
        }
    }

    /**
     * Entry point without a completion handler.
     */
    public void updateStoreStatus(boolean verifySubscriptionChanges) {
        updateStoreStatus(verifySubscriptionChanges, null);
    }

    protected void updateStoreStatus(boolean verifySubscriptionChanges, IRunnableWith<Boolean> completionHandler) {
        // Setting the latch before the guard means a verification request is remembered even when
        // this call returns early.
        if(verifySubscriptionChanges) pendingVerifySubscriptionCheck = true;

        // Returns without reconnecting when an update is running or the store is down, and in that
        // case completionHandler is never run.
        if(updatingStoreStatus || !storeAvailable) return;

        updatingStoreStatus = true;

        // The four queries are all issued asynchronously; only the history callback decides
        // whether the server is asked to verify.
        executeServiceRequest(() -> {
            queryStoreConfig();
            querySubscriptionSkus(null);
            queryAllPurchases();
            queryPurchaseHistory(success -> {
                // Verification runs only after both history queries succeed and a verification is
                // pending; otherwise completionHandler is not run.
                if(success && pendingVerifySubscriptionCheck) {
                    updatingSubscriptionStatus = true;
                    updateSubscriptionState(new IRunnableWith<>() {
                        @Override
                        public void run(Boolean success) {
                            pendingVerifySubscriptionCheck = false;
                            updatingSubscriptionStatus = false;
                            if (completionHandler != null) completionHandler.run(success);
                        }
                    });
                }
            });

            // Cleared once the requests have been issued, not when their callbacks return, so
            // another update can start while callbacks are still pending.
            updatingStoreStatus = false;
        });
    }

    /**
     * Posts the Base64 receipt JSON to the verify endpoint and applies the XML reply;
     * completionHandler gets false for a network error, missing data or missing state, and true
     * for a recognised state.
     */
    private void updateSubscriptionState(@Nullable IRunnableWith<Boolean> completionHandler) {

        URLRequest request = new URLRequest(verifyEndpoint, false, 30);
        request.setHTTPMethod("POST");
        request.setHTTPHeaderField("User-Agent", WebViewHelper.getUserAgent());
        if (!TextUtils.isEmpty(BoltBundle.activeBundle.localeTag)) {
            request.setHTTPHeaderField("Accept-Language", BoltBundle.activeBundle.localeTag);
        }

        Uri.Builder uriBuiilder = new Uri.Builder();
        // NO_WRAP keeps the Base64 text on one line, and the builder percent-encodes characters
        // such as "+", "/" and "=" for the form body.
        uriBuiilder.appendQueryParameter("receipt", Base64.encodeToString(StringUtils.stringDataUsingEncoding(receipts(), "UTF-8"), Base64.NO_WRAP));
        String requestBody = uriBuiilder.build().getEncodedQuery();

        // defaultParams follows the receipt parameter with no separator added, so any "&" has to
        // be part of defaultParams itself; a null value is appended as the text "null".
        requestBody = String.format("%s%s", requestBody, getDefaultParams());

        request.setHTTPBody(StringUtils.stringDataUsingEncoding(requestBody, "UTF-8"));

        App.getLog().d("Google Play - Store UpdateSubscription %s :\n%s", String.format(verifyEndpoint.toString(), "???"), requestBody);

        AsynchronousDownloader downloader = new AsynchronousDownloader(request, (response, data, errorResponse) -> {
            if (errorResponse != null) {
                App.getLog().d("Google Play - Store UpdatedSubscription error: %s", errorResponse.getLocalizedMessage());
                if (completionHandler != null) completionHandler.run(false);
            } else if(data == null) {
                App.getLog().d("Google Play - Store UpdatedSubscription error: No data");
                if (completionHandler != null) completionHandler.run(false);
            } else {
                App.getLog().d("Google Play - Store UpdatedSubscription: %s", StringUtils.stringWithData(data, "UTF-8"));

                XMLDOMParser xmlDOMParser = new XMLDOMParser(data);
                String subscriptionState = xmlDOMParser.stringFromQuery("/subscription/@state");
                String message = xmlDOMParser.stringFromQuery("/subscription/@message");

                ArrayList<String> issuesArray = null;
                // An issues element yields a list, possibly empty; no element leaves null, which
                // restores the fallback to subscriptionActive.
                if (xmlDOMParser.stringFromQuery("/subscription/issues") != null) {
                    issuesArray = xmlDOMParser.stringsFromXPath("/subscription/issues/issue");
                    if (issuesArray == null) issuesArray = new ArrayList<>();
                }

                Dictionary userInfoDict = null;
                if(xmlDOMParser.stringFromQuery("/subscription/userinfo") != null) {
                    userInfoDict = xmlDOMParser.categoriesFromQuery("/subscription/userinfo/category");
                }

                // Only "active", "inactive" and "suspended" change stored state; any other state
                // value changes nothing and completionHandler is not run.
                if(subscriptionState != null) {
                    List<String> validStates = Arrays.asList("active", "inactive", "suspended");
                    if(validStates.contains(subscriptionState)) {
                        // Message, user info and allowed issues are replaced before the active
                        // flag, so their broadcasts go out before the flag changes.
                        setActiveSubscriptionMessage(message);
                        setActiveUserInfo(userInfoDict);
                        setAllowedIssues(issuesArray);

                        switch (subscriptionState) {
                            case "active":
                                setSubscriptionActive(true);
                                break;
                            case "inactive":
                            case "suspended":
                                setSubscriptionActive(false);
                                break;
                        }
                        if (completionHandler != null) completionHandler.run(true);
                    }
                } else {
                    App.getLog().d("Google Play - Store UpdatedSubscription error: Could not parse response");
                    if (completionHandler != null) completionHandler.run(false);
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> purchases) {
        int responseOK = BillingClient.BillingResponseCode.OK;

        int responseCode = billingResult.getResponseCode();
        if (responseCode == responseOK && purchases != null) {
            // A null product type keeps activeSubscriptionSkuTokens, so newly bought subscriptions
            // are added to the tokens already tracked.
            processPurchases(true, purchases, null);
        } else if(responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
            App.getLog().d("Google Play - Store unavailable for purchase updates");
            storeAvailable = false;
            updatingStoreStatus = false;
        } else {
            App.getLog().d("Google Play - failed to update purchases (%d)", responseCode);
        }
    }

    /**
     * Only purchases in the PURCHASED state are acknowledged, tracked and collected for broadcast;
     * pending and unspecified ones are only logged.
     */
    private void processPurchases(boolean updateSubscriptionInfo, List<Purchase> purchases, String productType) {
        StringBuilder processedPurchaseNames = new StringBuilder();
        List<Purchase> allowedPurchases = new ArrayList<>();

        // A subscription query describes every current subscription, so its tokens replace the old
        // set; one-time queries and flow results only add.
        if(BillingClient.ProductType.SUBS.equals(productType)) {
            activeSubscriptionSkuTokens.clear();
        }

        for (Purchase purchase : purchases) {
            String skuNames = String.join(":", purchase.getProducts());
            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.PURCHASED:
                    if (processedPurchaseNames.length() != 0) {
                        processedPurchaseNames.append(':');
                    }
                    processedPurchaseNames.append(skuNames);

                    // Play Billing refunds purchases that are never acknowledged, so each
                    // unacknowledged purchase is acknowledged here; the result is only logged.
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();
                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                            int responseCode = billingResult.getResponseCode();
                            if (responseCode == BillingClient.BillingResponseCode.OK) {
                                App.getLog().d("Google Play - %s purchase was acknowledged", skuNames);
                            } else {
                                App.getLog().d("Google Play - Failed to acknowledge purchase %s", skuNames);
                            }
                        });
                    }

                    // Only products listed in subscriptionIds get a token, since only those can be
                    // replaced by a later subscription change.
                    for (var productId : purchase.getProducts()) {
                        if (subscriptionIds.contains(productId)) {
                            activeSubscriptionSkuTokens.put(productId, purchase.getPurchaseToken());
                        }
                    }

                    allowedPurchases.add(purchase);
                    break;
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    App.getLog().d("Google Play - %s purchase is in unspecified state", skuNames);
                    break;
                case Purchase.PurchaseState.PENDING:
                    App.getLog().d("Google Play - %s purchase is in pending state", skuNames);
                    break;
            }
        }

        // Only notify that subscriptions have updated AFTER verifying this with the server
        if (updateSubscriptionInfo && !allowedPurchases.isEmpty()) {
            // Broadcasts one event per product, whether or not verification succeeded, but only if
            // updateStoreStatus actually runs verification; subscription ids become subscribe
            // events and others purchase events, each carrying the order id.
            updateStoreStatus(true, success -> {
                for(Purchase purchase : allowedPurchases) {
                    for(var productId : purchase.getProducts()) {
                        broadcastAuthorisationUpdated(
                                subscriptionIds.contains(productId) ? Authorisation.ChangeType.subscribe : Authorisation.ChangeType.purchase,
                                productId,
                                purchase.getOrderId());
                    }
                }
            });
        }

        App.getLog().d("Google Play - validated skus %s", processedPurchaseNames.toString());
    }

    private void queryStoreConfig() {
        GetBillingConfigParams storeConfigParams = GetBillingConfigParams.newBuilder().build();
        // The country code is kept for allowsExternalPurchasing; a failed query leaves any earlier
        // value.
        billingClient.getBillingConfigAsync(storeConfigParams, new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(@NonNull BillingResult result, BillingConfig billingConfig) {
                if(result.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                    storeCountryCode = billingConfig.getCountryCode();
                }
            }
        });
    }

    private void queryAllPurchases() {
        // Both queries are issued without waiting, so their callbacks may return in either order.
        queryPurchases(BillingClient.ProductType.SUBS);
        queryPurchases(BillingClient.ProductType.INAPP);
    }

    private void queryPurchases(String productType) {
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(productType).build();

        // Passing false means these results only acknowledge and track purchases; no server
        // verification or purchase broadcasts follow.
        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            int responseCode = billingResult.getResponseCode();

            if (responseCode == BillingClient.BillingResponseCode.OK) {
                processPurchases(false, purchases, productType);
            } else if(responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                App.getLog().d("Google Play - Store unavailable for %s queryPurchases", productType);
                storeAvailable = false;
                updatingStoreStatus = false;
            } else {
                App.getLog().d("Google Play - failed to query %s purchases (%d)", productType, responseCode);
            }
        });
    }

    private void queryPurchaseHistory(IRunnableWith<Boolean> completionHandler) {
        // Subscription history is fetched first and one-time history only after it succeeds; the
        // access broadcast fires after the one-time attempt either way, but not when the
        // subscription query fails.
        queryPurchaseHistory(BillingClient.ProductType.SUBS, subscriptionOK -> {
            if(subscriptionOK) {
                queryPurchaseHistory(BillingClient.ProductType.INAPP, oneTimeOK -> {
                    if (oneTimeOK) {
                        App.getLog().d("Google Play - updated purchase history: %s", purchaseHistory.keySet().toString());
                        completionHandler.run(true);
                    } else {
                        completionHandler.run(false);
                    }
                    broadcastAuthorisationUpdated(Authorisation.ChangeType.access, null, null);
                });
            } else {
                completionHandler.run(false);
            }
        });
    }

    private void queryPurchaseHistory(String productType, IRunnableWith<Boolean> completionHandler) {
        QueryPurchaseHistoryParams purchaseHistoryQueryParams = QueryPurchaseHistoryParams.newBuilder().setProductType(productType).build();
        // A null record list still counts as success, since having no purchases of a type is
        // normal.
        billingClient.queryPurchaseHistoryAsync(purchaseHistoryQueryParams, (billingResult, histories) -> {
            int responseCode = billingResult.getResponseCode();
            if (responseCode  == BillingClient.BillingResponseCode.OK) {
                if(histories != null) {
                    for (PurchaseHistoryRecord history : histories) {
                        for(var productId : history.getProducts()) {
                            purchaseHistory.put(productId, history);
                        }
                    }
                }
                completionHandler.run(true);
                // No purchases found for sub is fine
            }else {
                App.getLog().d("Google Play - failed to update %s purchase history (%d)", productType, responseCode);
                completionHandler.run(false);
            }
        });
    }

    private void queryProductSkus(Set<String> skuIds) {
        // An empty batch sends no request.
        if (skuIds.isEmpty()) return;

        executeServiceRequest(() -> {
            List<QueryProductDetailsParams.Product> products = new ArrayList<>();
            for (String skuId : skuIds) {
                // Every id is queried as a one-time product, so subscription details come only
                // from querySubscriptionSkus.
                products.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(skuId)
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build());
            }
            var params = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(products)
                    .build();
            billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsList) -> {
                int responseCode = billingResult.getResponseCode();

                // On failure nothing is cached, so the ids stay missing and a later updateProducts
                // call queues them again.
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    StringBuilder logSkuIds = new StringBuilder("Google Play - Updated details for ");
                    for (ProductDetails productDetail : productDetailsList) {
                        productCache.put(productDetail.getProductId(), productDetail);

                        logSkuIds.append(productDetail.getProductId());
                        logSkuIds.append("; ");
                    }
                    App.getLog().d("%s", logSkuIds.toString());

                }
            });
        });
    }

    private void querySubscriptionSkus(Runnable completionHandler) {
        // With no subscription ids nothing is requested and completionHandler is never run.
        if (!subscriptionIds.isEmpty()) {
            List<QueryProductDetailsParams.Product> subProducts = new ArrayList<>();
            for (String productId : subscriptionIds) {
                subProducts.add(QueryProductDetailsParams.Product.newBuilder()
                        .setProductId(productId)
                        .setProductType(BillingClient.ProductType.SUBS)
                        .build());
            }
            var subParams = QueryProductDetailsParams
                    .newBuilder()
                    .setProductList(subProducts)
                    .build();
            billingClient.queryProductDetailsAsync(subParams, (billingResult, productDetailsList) -> {
                int responseCode = billingResult.getResponseCode();
                if (responseCode == BillingClient.BillingResponseCode.OK) {
                    StringBuilder logSkuIds = new StringBuilder("Google Play - Updated details for ");
                    // Every returned product goes into productCache; only those listed in
                    // subscriptionIds also become available subscriptions.
                    for (ProductDetails productDetail : productDetailsList) {
                        String id = productDetail.getProductId();
                        productCache.put(id, productDetail);

                        if (subscriptionIds.contains(id)) {
                            logSkuIds.append(id);
                            logSkuIds.append("; ");
                            availableSubscriptions.put(id, productDetail);
                        }
                    }
                    App.getLog().d("%s", logSkuIds.toString());
                }

                // Runs after any response, successful or not.
                if(completionHandler != null) completionHandler.run();
            });
        }
    }

    private void startBillingClient(Runnable completionHandler) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Only a successful setup marks the store available, broadcasts an access change
                // and runs completionHandler; on any other result the handler is dropped.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    App.getLog().d("Google Play - Store ready");
                    storeAvailable = true;
                    broadcastAuthorisationUpdated(Authorisation.ChangeType.access, null, null);
                    completionHandler.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Clearing both flags lets the next executeServiceRequest reconnect and the next
                // updateStoreStatus start fresh.
                App.getLog().d("Google Play - Store unavailable");
                storeAvailable = false;
                updatingStoreStatus = false;
            }
        });

    }

    private void executeServiceRequest(Runnable completionHandler) {
        // Runs the request at once when connected; otherwise it runs only after a successful
        // reconnection.
        if (storeAvailable) {
            completionHandler.run();
        } else {
            startBillingClient(completionHandler);
        }
    }

    protected static void broadcastAuthorisationUpdated(Authorisation.ChangeType changeType, @Nullable String identifier, @Nullable Serializable extra) {
        // Identifier and extra are left out of the bundle when null, so receivers must treat both
        // keys as optional.
        Bundle bundle = new Bundle();
        bundle.putString("provider", "googleplay");
        bundle.putSerializable("type", changeType);
        if(identifier != null) {
            bundle.putString("identifier", identifier);
        }
        if(extra != null) {
            bundle.putSerializable("extra", extra);
        }

        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);
    }

    public String getDefaultParams() {
        return defaultParams;
    }
    @Override
    public void setDefaultParams(String defaultParams) {
        this.defaultParams = defaultParams;
    }

    /**
     * Refreshes subscription details on demand; the runnable runs after the store replies, and
     * never when there are no subscription ids.
     */
    public void updateSubscriptions(Runnable runnable) {
        querySubscriptionSkus(runnable);
    }

    public List<String> getActiveSubscriptionIds(List<String> ids) {
        // Keeps only well-formed "productId/basePlanId" ids whose product details are cached,
        // normalised through toString: ["a/m", "b", "c/y"] with only "a" cached gives ["a/m"]. The
        // test is cached details, not purchases.
        return ids
            .stream()
            .map(Subscription::parse)
            .filter(sub -> sub != null && productCache.containsKey(sub.productId))
            .map(Subscription::toString)
            .collect(Collectors.toList());
    }

}
