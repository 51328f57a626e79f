// Stand-in for the Amazon Appstore purchasing SDK (not served by any registry): it always answers "not supported", so nothing is ever purchased or subscribed.
package com.amazon.device.iap.model;

public final class UserDataResponse {
    /**
     * The SDK also has FAILED and getUserData.
     */
    public enum RequestStatus { SUCCESSFUL, NOT_SUPPORTED }

    private final RequestStatus requestStatus;

    public UserDataResponse(RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
}
