package com.velbetec.payments.market;

import android.app.Activity;
import android.os.Handler;

/**
 * Receives the Android Market billing answers that ResponseHandler passes on. Every callback
 * runs through the handler given here, so on the thread that owns it.
 */
public abstract class PurchaseObserver {
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(MarketBillingConstants.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			MarketBillingConstants.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			MarketBillingConstants.ResponseCode responseCode);

	void post(Runnable callback) {
		mHandler.post(callback);
	}
}
