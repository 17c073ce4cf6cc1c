// Stand-in for the Amazon In-App Purchasing SDK's BasePurchasingObserver: an observer bound to a
// Context whose callbacks do nothing until overridden.
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver implements PurchasingObserver {
    /** The stand-in answers through PurchasingManager and needs nothing from the context. */
    public BasePurchasingObserver(Context context) {
    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {
    }

    @Override
    public void onItemDataResponse(ItemDataResponse response) {
    }

    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    }
}
