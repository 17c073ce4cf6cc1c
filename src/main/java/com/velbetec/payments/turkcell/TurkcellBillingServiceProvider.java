/*
 * Offers a Turkcell purchase through one shared provider. createPurchaseButton stores the
 * activity, listener, session id and plan in fields, looks up the plan's asset with the Turkcell
 * SDK, and returns a button that starts buyAsset. The SDK reports back through success, error or
 * cancel on this same object. On success, verifyPayment records the payment with the LMS in the
 * background and tells the listener the outcome; error and cancel report onBuyFailed. Because the
 * fields are overwritten on every call, a later createPurchaseButton changes which listener and
 * plan a pending purchase reports to.
 */
package com.velbetec.payments.turkcell;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velbetec.common.BuyResultListener;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.R;
import com.ralvetro.turkcellsdk.exception.SdkException;
import com.ralvetro.turkcellsdk.listener.PurchaseListener;
import com.ralvetro.turkcellsdk.manager.PurchaseManager;
import com.ralvetro.turkcellsdk.model.Asset;

public class TurkcellBillingServiceProvider extends BillingServiceProvider implements PurchaseListener {

	private static final String TAG = "SP_Turkcell";

	/**
	 * A single instance is shared by every caller, so the four fields below hold the values from
	 * the most recent createPurchaseButton call.
	 */
	private static final TurkcellBillingServiceProvider mInstance = new TurkcellBillingServiceProvider();

	private BuyResultListener mBuyListener;
	private String mSessionId;
	private PurchasePlan mPlan;
	private Activity mActivity;

	public static TurkcellBillingServiceProvider getInstance() {
		return mInstance;
	}

	/**
	 * Records a completed Turkcell purchase with the LMS off the UI thread, behind a spinner. A
	 * failure passes the exception message to onBuyVelbeTecServerFailed. Depends on the fields
	 * set by createPurchaseButton.
	 */
	public void verifyPayment() {
		
		new AsyncTask<Void, Void, Exception>() {
			
			ProgressDialog mSpinner;
			
			@Override
			protected void onPreExecute() {
				mSpinner = SpinnerDialogCreator.createSpinnerDialog(0,
						mActivity, "", mActivity.getText(R.string.purchase_spinner_text));
				mSpinner.show();
			}

			@Override
			protected Exception doInBackground(Void... params) {
				Exception error = null;
				try {
					waitInitialize();
					Purchase.Payment(mSessionId,
							mActivity.getString(R.string.billing_service_id), mPlan.PlanId, "");
				} catch (Exception e) {
					error = e;
					mSpinner.dismiss();
					e.printStackTrace();
				}

				// A null return means the payment call finished without throwing, and
				// onPostExecute treats that as success.
				return error;
			}

			@Override
			protected void onPostExecute(Exception result) {
				super.onPostExecute(result);
				mSpinner.dismiss();
				if (null != result) {
					mBuyListener.onBuyVelbeTecServerFailed(result.getMessage());
				} else {
					mBuyListener.onBuySuccessful();
				}
			}
		}.execute();
	}

	@Override
	public View createPurchaseButton(final Activity activity, PurchasePlan plan,
			BuyResultListener buyListener, String lmsSessionId,
			String userName, final ViewGroup.LayoutParams buttonLP) {
		mActivity = activity;
		mBuyListener = buyListener;
		mSessionId = lmsSessionId;
		mPlan = plan;
		final Context appContext = activity.getApplicationContext();
	    try {
	    	final PurchaseManager manager = PurchaseManager.newInstance();
	    	// The asset lookup happens before the button exists. An SdkException or any other
	    	// exception here makes the method log it and return null instead of a view.
	    	final Asset asset = manager.getAssetInfo(appContext.getString(R.string.turkcell_application_id), plan.BillerPlanId);
	    	UiObjectCreator uiCreator = new UiObjectCreator() {
				@Override
				protected Object buildObjectNow(final Activity activity) {
					Button paymentButton = new Button(appContext);
					paymentButton.setLayoutParams(buttonLP);
					paymentButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							try {
								// Passes this provider as the listener, so the SDK's result
								// arrives at success, error or cancel below.
								manager.buyAsset(asset, activity, TurkcellBillingServiceProvider.this);
							} catch (SdkException e) {
								SpLog.exception(TAG, e);
							}
						}
					});
					paymentButton.setText(R.string.turkcell_buy_button_text);
					return paymentButton;
				}
			};
			return (View)uiCreator.createObject(activity);
	    } catch (SdkException e) {
			SpLog.exception(TAG, e);
		} catch (Exception e) {
			SpLog.exception(TAG, e);
		}
		return null;
	}

	@Override
	public void success() {
		// The listener hears onBuySuccessful only after verifyPayment has recorded the payment
		// without an exception.
		verifyPayment();
	}

	@Override
	public void error(String description) {
		SpLog.e(TAG, "Turkcell Purchase failed: "+description);
		// Error and cancellation both lead to the same onBuyFailed callback; only the log line
		// tells them apart.
		mBuyListener.onBuyFailed();
	}

	@Override
	public void cancel() {
		SpLog.i(TAG, "Turkcell Purchase canceled.");
		mBuyListener.onBuyFailed();
	}
}
