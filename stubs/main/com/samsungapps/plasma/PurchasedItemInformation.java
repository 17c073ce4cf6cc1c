// Stand-in for the Samsung Apps Plasma SDK's receipt of a bought item: the item and its payment id.
package com.samsungapps.plasma;

public class PurchasedItemInformation extends ItemInformation {
    private final String mPaymentId;

    PurchasedItemInformation(String itemId, String paymentId) {
        super(itemId);
        mPaymentId = paymentId;
    }

    public String getPaymentId() {
        return mPaymentId;
    }
}
