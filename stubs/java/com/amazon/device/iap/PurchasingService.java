// Stand-in for the Amazon Appstore purchasing SDK (not served by any registry): it always answers "not supported", so nothing is ever purchased or subscribed.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.Set;

/**
 * Every request is answered NOT_SUPPORTED on the main thread, through the registered listener.
 */
public final class PurchasingService {
    private static PurchasingListener listener;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    /**
     * Returns nothing, where the SDK's request methods, this and the three below, return a
     * RequestId.
     */
    public static void getUserData() {
        answer(() -> listener.onUserDataResponse(new UserDataResponse(UserDataResponse.RequestStatus.NOT_SUPPORTED)));
    }

    public static void getPurchaseUpdates(boolean reset) {
        answer(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(PurchaseUpdatesResponse.RequestStatus.NOT_SUPPORTED)));
    }

    public static void getProductData(Set<String> skus) {
        answer(() -> listener.onProductDataResponse(new ProductDataResponse(ProductDataResponse.RequestStatus.NOT_SUPPORTED)));
    }

    public static void purchase(String sku) {
        answer(() -> listener.onPurchaseResponse(new PurchaseResponse(PurchaseResponse.RequestStatus.NOT_SUPPORTED)));
    }

    /**
     * Does nothing, where the SDK reports the fulfillment to the Appstore.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    private static void answer(Runnable response) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(response);
        }
    }
}
