/*
 * Tracks Amazon Appstore purchases for the app. The constructor registers this object as the
 * purchasing listener and asks for user data. A successful answer marks the store available and
 * starts a full receipt fetch, whose pages are merged into receiptsById until the store reports no
 * more. Product data answers fill productCache and release waiting completions. Purchases add
 * their receipt, report fulfilment and broadcast the change. Access checks read only the cached
 * receipts, so they answer false until the first fetch has delivered them.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;
import android.os.Bundle;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.UserDataResponse;
import com.altero.pugpig.util.Dictionary;
import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

/**
 * Amazon Appstore authorisation. The store is available once it answers the user data request;
 * access follows the receipts it reports: a subscription counts when an uncancelled subscription
 * receipt is for one of the configured subscription SKUs.
 */
public class AmazonAuthorisation implements StoreAuthorisation, PurchasingListener {

    /**
     * Subscription SKUs and all their term SKUs are kept in one flat set, so a receipt for any of
     * them counts.
     */
    private final Set<String> subscriptionSkus = new HashSet<>();
    /**
     * Keyed by receipt id, so a receipt the store reports again replaces the earlier copy instead
     * of being counted twice.
     */
    private final Map<String, Receipt> receiptsById = new ConcurrentHashMap<>();
    private final Map<String, Product> productCache = new ConcurrentHashMap<>();
    /**
     * Completions waiting for the next product data answer; one answer releases all of them,
     * whichever request queued them.
     */
    private final List<Runnable> productCompletions = new ArrayList<>();
    /**
     * Set only by the user data answer; false before it and after any unsuccessful one.
     */
    private boolean storeAvailable = false;

    /**
     * @param activeSubscriptions subscription SKUs mapped to their term SKUs
     */
    public AmazonAuthorisation(LinkedHashMap<String, List<String>> activeSubscriptions) {
        // For a map {sub: [sub_1m, sub_12m]}, the set ends up holding sub, sub_1m and sub_12m.
        activeSubscriptions.forEach((sku, termSkus) -> {
            subscriptionSkus.add(sku);
            subscriptionSkus.addAll(termSkus);
        });

        // The listener is registered first, so the user data answer that starts everything else
        // has somewhere to go.
        PurchasingService.registerListener(App.getContext(), this);
        PurchasingService.getUserData();
    }

    @Override
    public String storeName() {
        return "amazon";
    }

    @Override
    public boolean isStoreAvailable() {
        return storeAvailable;
    }

    @Override
    public boolean hasPurchasedSubscription() {
        // All three conditions must hold, so neither a cancelled subscription nor an entitlement
        // with a listed SKU grants subscription access.
        return receiptsById.values().stream().anyMatch(receipt -> !receipt.isCanceled()
                && receipt.getProductType() == ProductType.SUBSCRIPTION && subscriptionSkus.contains(receipt.getSku()));
    }

    /** The SKUs of the uncancelled one-off (entitlement) purchases. */
    public List<String> entitlements() {
        // One entry per receipt, so a SKU bought on several receipts appears more than once.
        return receiptsById.values().stream()
                .filter(receipt -> !receipt.isCanceled() && receipt.getProductType() == ProductType.ENTITLED)
                .map(Receipt::getSku)
                .collect(Collectors.toList());
    }

    @Override
    public boolean hasPurchasedProductIdentifier(String productIdentifier) {
        // Any active subscription unlocks every identifier; otherwise the identifier must equal an
        // entitlement SKU exactly.
        return hasPurchasedSubscription() || entitlements().contains(productIdentifier);
    }

    /** Amazon has no user info. */
    @Override
    public Dictionary userInfo() {
        return null;
    }

    /** Purchases are not checked with a server, so there is nothing to send these with. */
    @Override
    public void setDefaultParams(String defaultParams) {
    }

    /** Keeps the ids the store has product data for. */
    public List<String> getActiveSubscriptionIds(List<String> ids) {
        // Keeps the order of ids and drops those with no cached product, so the result is empty
        // before any product data arrives.
        return ids.stream().filter(productCache::containsKey).collect(Collectors.toList());
    }

    @Override
    public String productPrice(String identifier) {
        Product product = productCache.get(identifier);
        // Null until a successful product data answer has included this identifier.
        return product != null ? product.getPrice() : null;
    }

    @Override
    public void updateProducts(Set<String> identifiers) {
        updateProducts(identifiers, null);
    }

    /** The completion runs once the store has answered, whatever the answer. */
    public void updateProducts(Set<String> identifiers, Runnable completion) {
        if (completion != null) {
            // With a null completion nothing is queued, but the request is still sent.
            productCompletions.add(completion);
        }
        PurchasingService.getProductData(identifiers);
    }

    /** Asks the store for the purchases changed since it last answered. */
    public void updatePurchases() {
        // false asks only for changes, while the full history was requested with true after user
        // data arrived.
        PurchasingService.getPurchaseUpdates(false);
    }

    @Override
    public void purchaseProduct(Activity activity, String productId) {
        // The result arrives later through onPurchaseResponse.
        PurchasingService.purchase(productId);
    }

    public void subscribe(String sku) {
        PurchasingService.purchase(sku);
    }

    /** A JSON array of the receipt ids. */
    @Override
    public String receipts() {
        // Lists only receipt ids, in the map's iteration order, so an empty map gives "[]".
        return new JSONArray(receiptsById.keySet()).toString();
    }

    // //////////////////////////////////////
    // PurchasingListener (called on the main thread)
    // //////////////////////////////////////

    @Override
    public void onUserDataResponse(UserDataResponse response) {
        // Any non-successful status, including a later one, turns availability back off.
        storeAvailable = response.getRequestStatus() == UserDataResponse.RequestStatus.SUCCESSFUL;
        App.getLog().d("Amazon - user data: %s", response.getRequestStatus());
        if (storeAvailable) {
            // Access is announced before receipts load, so listeners may see an available store
            // with no purchases yet; a second access broadcast follows when the fetch completes.
            broadcastAuthorisationUpdated(ChangeType.access, null);
            // true requests the whole receipt history rather than only changes.
            PurchasingService.getPurchaseUpdates(true);
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        // A failed page stops the fetch: receipts already merged stay, and no access broadcast is
        // sent.
        if (response.getRequestStatus() != PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            App.getLog().d("Amazon - purchase updates failed: %s", response.getRequestStatus());
            return;
        }

        for (Receipt receipt : response.getReceipts()) {
            receiptsById.put(receipt.getReceiptId(), receipt);
        }
        // Later pages are fetched with false, continuing from the last answer, and only the final
        // page sends the access broadcast.
        if (response.hasMore()) {
            PurchasingService.getPurchaseUpdates(false);
        } else {
            broadcastAuthorisationUpdated(ChangeType.access, null);
        }
    }

    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            // Merges into the cache, so products from earlier answers remain.
            productCache.putAll(response.getProductData());
        } else {
            App.getLog().d("Amazon - product data failed: %s", response.getRequestStatus());
        }

        // Copied and cleared before running, so a completion that calls updateProducts again waits
        // for the next answer instead of being run by this one.
        List<Runnable> completions = new ArrayList<>(productCompletions);
        productCompletions.clear();
        completions.forEach(Runnable::run);
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        if (response.getRequestStatus() != PurchaseResponse.RequestStatus.SUCCESSFUL) {
            App.getLog().d("Amazon - purchase failed: %s", response.getRequestStatus());
            return;
        }

        Receipt receipt = response.getReceipt();
        // Stored before fulfilment and broadcast, so access checks already see the purchase when
        // receivers react.
        receiptsById.put(receipt.getReceiptId(), receipt);
        // Every successful purchase is reported fulfilled, whatever its product type.
        PurchasingService.notifyFulfillment(receipt.getReceiptId(), FulfillmentResult.FULFILLED);
        // Subscriptions broadcast subscribe; entitlements and any other type broadcast purchase,
        // each carrying the SKU.
        broadcastAuthorisationUpdated(receipt.getProductType() == ProductType.SUBSCRIPTION ? ChangeType.subscribe : ChangeType.purchase, receipt.getSku());
    }

    /**
     * Static, so the provider field is always the literal "amazon", never a per-instance name.
     */
    private static void broadcastAuthorisationUpdated(ChangeType changeType, String identifier) {
        Bundle bundle = new Bundle();
        bundle.putString("provider", "amazon");
        bundle.putSerializable("type", changeType);
        if (identifier != null) {
            bundle.putString("identifier", identifier);
        }
        AppBroadcastReceiver.sendBroadcast(App.getBroadcastManager(), AppBroadcastReceiver.Action.AuthorisationUpdated, bundle);
    }
}
