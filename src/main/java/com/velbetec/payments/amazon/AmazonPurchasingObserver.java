/*
 * Receives Amazon Appstore SDK callbacks, logs them and forwards two of them to the owning
 * AmazonBillingServiceProvider. A user ID response goes to setUserId, which wakes threads blocked
 * in waitInitialize. A purchase response goes to handlePurchaseResponse. Item data and purchase
 * update responses are only logged.
 */
package com.velbetec.payments.amazon;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.velbetec.common.SpLog;

/**
 * Observer to receive messages from the Amazon Appstore in response to requests.
 */
public class AmazonPurchasingObserver extends BasePurchasingObserver {
	private static final String TAG = "Amazon response";
	
	/**
	 * Provider that receives the forwarded user IDs and purchase results.
	 */
	private AmazonBillingServiceProvider mProvider;
	
	public AmazonPurchasingObserver(Context context, AmazonBillingServiceProvider provider) {
		super(context);
		mProvider = provider;
	}

	@Override
	public void onSdkAvailable(final boolean isSandboxMode) {
		// This user ID request comes on top of the one initProvider sends; each response
		// overwrites the provider's stored ID.
		SpLog.d(TAG, "onSdkAvailable: isSandboxMode = " + isSandboxMode);

		// Ask Amazon Appstore for the Amazon user ID associated with the person
		// using the app.
		PurchasingManager.initiateGetUserIdRequest();
	}
	
	@Override
	public void onGetUserIdResponse(final GetUserIdResponse getUserIdResponse)
	{
		SpLog.d(TAG, "onGetUserIdResponse: " + getUserIdResponse);
		
		SpLog.d(TAG, "RequestId:" + getUserIdResponse.getRequestId());
		SpLog.d(TAG, "IdRequestStatus:" + getUserIdResponse.getUserIdRequestStatus());
		
        // The ID is stored whatever the request status; a null ID still wakes waitInitialize,
        // which then throws SocketTimeoutException at once.
        mProvider.setUserId(getUserIdResponse.getUserId());
	}
	
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse)
	{
		SpLog.d(TAG, "onItemDataResponse:");
		
		SpLog.d(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
		SpLog.d(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
	}
	
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
		SpLog.d(TAG, "onPurchaseResponse:");

		SpLog.d(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
		
		// Success starts LMS verification, failure or an invalid SKU reports onBuyFailed, and
		// already-entitled reports success.
		mProvider.handlePurchaseResponse(purchaseResponse);
	}
	
	@Override
	public void onPurchaseUpdatesResponse(final PurchaseUpdatesResponse purchaseUpdatesResponse) {
		SpLog.d(TAG, "onPurchaseUpdatesResponse: " + purchaseUpdatesResponse);

		SpLog.d(TAG, "PurchaseUpdatesRequestStatus:" + purchaseUpdatesResponse.getPurchaseUpdatesRequestStatus());
		SpLog.d(TAG, "RequestID:" +purchaseUpdatesResponse.getRequestId());
	}
}
