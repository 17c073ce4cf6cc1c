package com.velbetec.payments.amazon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.velbetec.common.BuyResultListener;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.R;

import java.net.SocketTimeoutException;

/**
 * Amazon live installation billing plug in implementation.
 * This class only works on Amazon installations.
 */
public class AmazonBillingServiceProvider extends BillingServiceProvider {
	private static final String TAG = "Amazon";

	/**
	 * Created eagerly. BillingServiceProvider.initialize reaches this instance through
	 * getInstance(), which is the getter named in the resources.
	 */
	private static final AmazonBillingServiceProvider mInstance = new AmazonBillingServiceProvider();

	/** 
	 * Instance getter
	 * @return this class's singleton instance.
	 */
	public static AmazonBillingServiceProvider getInstance() {
		return mInstance;
	}
	
	private BuyResultListener mListener;
	private PurchasePlan mPlan;
	private String mSessionId;
	public AmazonPurchasingObserver mObserver;
	public static final String LMS_SESSION_ID_KEY = "LMS_SESSION_ID";
	public static final String USER_NAME_KEY = "USER_NAME_KEY";
	public static final String PURCHASE_PLAN_KEY = "PURCHASE_PLAN_KEY";
	
	private ProgressDialog mSpinner;
	/**
	 * Guards mUserId between the observer callback that sets it and threads waiting in
	 * waitInitialize().
	 */
	private Object mUserIdSync = new Object();
	private String mUserId = null;
	
	@Override
	public boolean initProvider(Context context) {
		mObserver = new AmazonPurchasingObserver(context, this);

		// The observer must be registered before the request is sent, or the user ID response has
		// nowhere to go.
		PurchasingManager.registerObserver(mObserver);
		
		// This call sends an IPC message to Amazon Appstore to get the user ID
		synchronized (mUserIdSync) {
			// Clearing the ID first makes waitInitialize() block until a new response arrives,
			// rather than reuse an old one.
			mUserId = null;
			PurchasingManager.initiateGetUserIdRequest();
			return true;
		}
	}
	
	@Override
	public void waitInitialize() throws SocketTimeoutException {
		// Wait for user ID retrieval.
		synchronized (mUserIdSync) {
			if (mUserId == null) {
				try {
					// Waits once for up to 5000 ms. A wake-up that still leaves the ID null counts
					// as a timeout. An interrupt is logged and swallowed, so the method returns
					// normally with the ID possibly null.
					mUserIdSync.wait(5000);
					if (mUserId == null) {
						throw new SocketTimeoutException();
					}
				} catch (InterruptedException e) {
					SpLog.e(TAG, "Interrupted while waiting for user ID", e);
				}
			}
		}
	}

	/**
	 * Internal use: set the user ID and notify waiting threads.
	 * @param userId
	 */
	void setUserId(String userId) {
		synchronized (mUserIdSync) {
			mUserId = userId;
			mUserIdSync.notifyAll();
		}
	}
	
	@Override
	public String getUserId() { return mUserId; }
	
	@Override
	public View createPurchaseButton(Activity activity,
									 PurchasePlan purchasePlan,
									 BuyResultListener listener,
									 String lmsSessionId,
									 String userName,
									 final ViewGroup.LayoutParams buttonLP)
	{
		// These are fields of the singleton, so each new button replaces the plan, listener and
		// session that any pending purchase response will use.
		mPlan = purchasePlan;
		mListener = listener;
		mSessionId = lmsSessionId;

		final Context appContext = activity.getApplicationContext();

		@SuppressWarnings("unchecked")
		UiObjectCreator uiCreator = new UiObjectCreator() {
			@Override
			protected Object buildObjectNow(Activity activity) {
		    	// Create the spinner
		    	mSpinner = SpinnerDialogCreator.createSpinnerDialog(0,
		    			activity,
		    			"",
		    			activity.getText(R.string.purchase_spinner_text));
		    	
				// Create buy button
		    	Button button = new Button(appContext);
				button.setLayoutParams(buttonLP);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Start the purchasing sequence, giving the item's
						// Amazon Appstore SKU as the key.
						PurchasingManager.initiatePurchaseRequest(mPlan.BillerPlanId);
					}
				});
				button.setText(R.string.amazon_buy_button_text);

				return button;
			}
		};
		
		return (View)uiCreator.createObject(activity);
	}
	
	public void verifyPayment(final Receipt receipt)
	{
    	printReceipt(receipt);
    	
		mSpinner.show();
		
		AsyncTask<Void, Void, Exception> purchaseTask = new AsyncTask<Void, Void, Exception>() {
			@Override
			protected Exception doInBackground(Void... params) {
				try {
					// Wait for user ID retrieval, if necessary
					waitInitialize();
					// Send request to LMS to verify purchase
					Purchase.AmazonInAppPurchaseDone(mSessionId, getUserId(), receipt.getPurchaseToken(), mPlan.PlanId);
					return null;
				} catch (Exception ex) {
					mSpinner.dismiss();
					ex.printStackTrace();
					return ex;
				}
			}
		
			@Override
			protected void onPostExecute(Exception error) {
				super.onPostExecute(error);
				
				mSpinner.dismiss();
				
				// A null result means the server accepted the purchase. Otherwise the exception
				// message goes to the listener.
				if(error != null) {
					mListener.onBuyVelbeTecServerFailed(error.getMessage());
				}
				else {
					mListener.onBuySuccessful();
				}
			} 
		};
		
		purchaseTask.execute();
	}
	
	public void handlePurchaseResponse(PurchaseResponse purchaseResponse) {
		switch (purchaseResponse.getPurchaseRequestStatus()) {
		case FAILED:
		case INVALID_SKU:
			mListener.onBuyFailed();
			break;
		case SUCCESSFUL:
			// Only a successful purchase is sent to the server for verification.
			verifyPayment(purchaseResponse.getReceipt());
			break;
		// Bought before: the listener refreshes the licence from the LMS. Unknown statuses do not
		// notify the listener at all.
		case ALREADY_ENTITLED:
			mListener.onBuySuccessful();
			break;
		default:
			break;
		}
	}
	
	private void printReceipt(Receipt receipt)
	{
		SpLog.v(TAG, String.format("Receipt: ItemType: %s Sku: %s SubscriptionPeriod: %s",
			receipt.getItemType(),
			receipt.getSku(),
			receipt.getSubscriptionPeriod()));
	}	
}
