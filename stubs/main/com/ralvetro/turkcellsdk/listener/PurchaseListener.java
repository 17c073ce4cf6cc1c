// Stand-in for the Turkcell SDK's PurchaseListener: the outcome of PurchaseManager.buyAsset.
package com.ralvetro.turkcellsdk.listener;

public interface PurchaseListener {
    void success();

    void error(String description);

    void cancel();
}
