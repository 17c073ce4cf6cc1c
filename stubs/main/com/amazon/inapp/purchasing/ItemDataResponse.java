// Stand-in for the Amazon In-App Purchasing SDK's answer to an item data request (the app only
// logs it; this stand-in is never asked for item data).
package com.amazon.inapp.purchasing;

public class ItemDataResponse {
    public enum ItemDataRequestStatus { SUCCESSFUL, FAILED }

    private final String mRequestId;
    private final ItemDataRequestStatus mStatus;

    ItemDataResponse(String requestId, ItemDataRequestStatus status) {
        mRequestId = requestId;
        mStatus = status;
    }

    public String getRequestId() {
        return mRequestId;
    }

    public ItemDataRequestStatus getItemDataRequestStatus() {
        return mStatus;
    }
}
