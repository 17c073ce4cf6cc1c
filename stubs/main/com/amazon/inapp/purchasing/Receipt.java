// Stand-in for the Amazon In-App Purchasing SDK's receipt of a purchase.
package com.amazon.inapp.purchasing;

public class Receipt {
    private final String mSku;
    private final String mItemType;
    private final String mPurchaseToken;

    Receipt(String sku, String itemType, String purchaseToken) {
        mSku = sku;
        mItemType = itemType;
        mPurchaseToken = purchaseToken;
    }

    public String getSku() {
        return mSku;
    }

    public String getItemType() {
        return mItemType;
    }

    /** Only subscriptions have a period; this stand-in sells none. */
    public String getSubscriptionPeriod() {
        return null;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }
}
