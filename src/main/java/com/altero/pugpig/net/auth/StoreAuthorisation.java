/*
 * Describes an app-store authorisation: it reports whether its store is available, buys a product
 * from an activity, answers ownership and price by product identifier, and returns receipts.
 */
package com.altero.pugpig.net.auth;

import android.app.Activity;

import java.util.Set;

/**
 * An app-store authorisation (Google Play, Amazon).
 */
public interface StoreAuthorisation extends Authorisation {

    String storeName();

    boolean isStoreAvailable();

    boolean hasPurchasedProductIdentifier(String productIdentifier);

    void purchaseProduct(Activity activity, String productId);

    String receipts();

    String productPrice(String identifier);

    void updateProducts(Set<String> identifiers);

    void setDefaultParams(String defaultParams);
}
