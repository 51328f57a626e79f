// Stand-in for the Amazon Appstore purchasing SDK (not served by any registry): it always answers "not supported", so nothing is ever purchased or subscribed.
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    /**
     * The SDK also has FAILED, INVALID_SKU and ALREADY_PURCHASED.
     */
    public enum RequestStatus { SUCCESSFUL, NOT_SUPPORTED }

    private final RequestStatus requestStatus;

    public PurchaseResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    /** There is never a receipt: nothing is purchased. */
    public Receipt getReceipt() {
        return null;
    }
}
