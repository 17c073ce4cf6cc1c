/*
 * Samsung in-app purchase provider. createPurchaseButton creates a Plasma client for the
 * configured item group and stores the listener, session, plan and a fresh transaction id in the
 * single shared instance. It then builds a button that requests the plan's BillerPlanId. Plasma
 * reports back through onPurchaseItemFinished: other transaction ids are ignored, status 0 leads
 * to verifyPayment and any other status to onBuyFailed. verifyPayment sends the receipt's payment
 * id to the LMS off the UI thread while a spinner shows. Because the state lives in one shared
 * instance, creating a new button replaces the pending purchase's listener, plan and transaction
 * id.
 */
package com.velbetec.payments.samsung;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.samsungapps.plasma.ItemInformation;
import com.samsungapps.plasma.Plasma;
import com.samsungapps.plasma.PlasmaListener;
import com.samsungapps.plasma.PurchasedItemInformation;
import com.velbetec.common.BuyResultListener;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.R;

import java.util.ArrayList;

public class PlasmaBillingServiceProvider extends BillingServiceProvider implements PlasmaListener {

	private static final String TAG = "SP_Plasma";
	private static final PlasmaBillingServiceProvider mInstance = new PlasmaBillingServiceProvider();

	private BuyResultListener mBuyListener;
	private PurchasePlan mPlan;
	private String mSessionId;
	private int mTransactionId;

	/**
	 * Created when the button is built; verifyPayment shows it, so the button must have been built
	 * before a purchase result arrives.
	 */
	private ProgressDialog mSpinner;

	/**
	 * Static, so the read-increment-write of the stored id is serialized across all callers.
	 */
	private static final Object mTransactionIdMonitor = new Object();

	public static PlasmaBillingServiceProvider getInstance() {
		return mInstance;
	}

	// this method increments the target app's SharedPreferences value
	//  (stored by the transactionId key) and returns its previous value
	private int getUniqueTransactionId(Context appContext) {
		// If the stored value is 5, it writes 6 and returns 5. A missing key starts at 0. commit
		// writes synchronously before the id is returned.
		String key = appContext.getResources().getString(R.string.samsung_transaction_id_key);
		synchronized (mTransactionIdMonitor) {
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
			int res = prefs.getInt(key, 0);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(key, res + 1);
			editor.commit();
			return res;
		}
	}

	//overriding
	@Override
	public View createPurchaseButton(Activity activity,
																	 final PurchasePlan plan,
																	 BuyResultListener listener,
																	 String lmsSessionId,
																	 String username,
																	 ViewGroup.LayoutParams buttonLP) {

		// Make sure we have a threads-safe Context
		final Context appContext = activity.getApplicationContext();
		// The Plasma client is tied to the calling activity and reports back to this provider.
		final Plasma plasma = new Plasma(appContext.getResources().getString(R.string.samsung_item_group_id),
																		 activity);
		plasma.setPlasmaListener(this);
		determineIfSandbox(appContext, plasma);

		mBuyListener = listener;
		// A new id on every button creation; callbacks carrying an older id are dropped in
		// onPurchaseItemFinished.
		mTransactionId = getUniqueTransactionId(appContext);
		mSessionId = lmsSessionId;
		mPlan = plan;

		//build a button for the purchase screen
		UiObjectCreator uiCreator = new UiObjectCreator() {
			@Override
			protected Object buildObjectNow(Activity activity) {

				mSpinner = SpinnerDialogCreator.createSpinnerDialog(
						0,
						activity,
						"",					//title
						activity.getText(R.string.purchase_spinner_text)//text
						);

				final Button paymentButton = new Button(appContext);
				paymentButton.setLayoutParams(buttonLP);
				paymentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// mTransactionId is read at click time, so the request uses the id from
						// the most recent createPurchaseButton call.
						plasma.requestPurchaseItem(mTransactionId, plan.BillerPlanId);
					}
				});
				paymentButton.setText(R.string.samsung_buy_button_text);

				return paymentButton;
			}
		};

		return (View)uiCreator.createObject(activity);
	}

	/**
	 * The developer flag is 1 when the sandbox preference is on and 0 otherwise.
	 */
	private void determineIfSandbox(Context appContext, Plasma plasma) {
		final boolean useSandbox = getUseSandboxPreferenceValue(appContext);
		SpLog.d(TAG, "Use Plasma sandbox = " + useSandbox + ".");
		plasma.setDeveloperFlag(useSandbox ? 1 : 0);
  }

	//overriding
	@Override
	public void onItemInformationListReceived(int transactionId, int statusCode, ArrayList<ItemInformation> itemInformationList) {
	}

  private void printReceipt(PurchasedItemInformation receipt) {
    SpLog.v(TAG, String.format("Plasma purchase complete: ItemName: %s ItemID: %s PaymentID: %s",
			  receipt.getItemName(),
                receipt.getItemId(),
			  receipt.getPaymentId()
		));
	}

	/**
	 * Logs the receipt and shows the spinner. The LMS call then runs in an AsyncTask, and the
	 * outcome goes to the listener in onPostExecute on the UI thread.
	 */
	public void verifyPayment(final PurchasedItemInformation receipt) {
		printReceipt(receipt);

		mSpinner.show();

		//do the validation in background, on completion take action in UI thread
		new AsyncTask<Void, Void, Exception>() {

			@Override
			protected Exception doInBackground(Void... params) {
				Exception res = null;

				try {
					// Make sure our LMS connection is up to speed
					waitInitialize();

				// verify payment and get result in a background thread to avoid ANR
					Purchase.SamsungInAppPurchaseDone(mSessionId, receipt.getPaymentId(), mPlan.PlanId);
				} catch (Exception e) {
					// Any exception, including one from waitInitialize, is turned into the task's
					// result rather than thrown.
					res = e;
					mSpinner.dismiss();
					e.printStackTrace();
				}

				// Non-null results are misleading in this context -- they represent an exception / failure result
				return res;
			}

			// Any exception becomes onBuyVelbeTecServerFailed with its message, which may be
			// null.
			protected void onPostExecute(Exception result) {
				super.onPostExecute(result);
				mSpinner.dismiss();
				if (result != null) {
					mBuyListener.onBuyVelbeTecServerFailed(result.getMessage());
				} else {
					mBuyListener.onBuySuccessful();
				}
			}
		}.execute();
	}

	//overriding
	@Override
	public void onPurchaseItemFinished(int transactionId,
									   int statusCode,
									   final PurchasedItemInformation receipt) {
    // Results whose transaction id differs from the current one are logged and ignored; the
    // listener is not called.
    if (transactionId != mTransactionId) {

      SpLog.w(TAG, "Current transaction ID is %s but received %s.", mTransactionId, transactionId);

      return;

    }
		// Only status 0 leads to server verification; every other status is reported as a plain
		// failure.
		switch (statusCode) {
			case 0:
				verifyPayment(receipt);
				break;
			default:
				SpLog.i(TAG, "Purchase unsuccessful - status " + statusCode);
				mBuyListener.onBuyFailed();
				break;
		}
	}

	//overriding
	@Override
	public void onPurchasedItemInformationListReceived(int transactionId,
													   int statusCode,
													   ArrayList<PurchasedItemInformation> purchasedItemInformationList) {
	}
}
