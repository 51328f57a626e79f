// Stand-in for the Amazon Appstore purchasing SDK (not served by any registry): it always answers "not supported", so nothing is ever purchased or subscribed.
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.List;

public final class PurchaseUpdatesResponse {
    /**
     * The SDK's enum also has FAILED.
     */
    public enum RequestStatus { SUCCESSFUL, NOT_SUPPORTED }

    private final RequestStatus requestStatus;

    public PurchaseUpdatesResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public List<Receipt> getReceipts() {
        // Empty whatever the status.
        return Collections.emptyList();
    }

    public boolean hasMore() {
        return false;
    }
}
