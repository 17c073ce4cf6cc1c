// Stand-in for the Amazon In-App Purchasing SDK's answer to a purchase updates request (the app
// only logs it; this stand-in is never asked for updates).
package com.amazon.inapp.purchasing;

public class PurchaseUpdatesResponse {
    public enum PurchaseUpdatesRequestStatus { SUCCESSFUL, FAILED }

    private final String mRequestId;
    private final PurchaseUpdatesRequestStatus mStatus;

    PurchaseUpdatesResponse(String requestId, PurchaseUpdatesRequestStatus status) {
        mRequestId = requestId;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
        return mStatus;
    }
}
