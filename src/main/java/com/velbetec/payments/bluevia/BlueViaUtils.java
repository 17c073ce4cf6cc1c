package com.velbetec.payments.bluevia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velbetec.common.BuyResultListener;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.R;

/**
 * A utilities class to create BlueVia payment buttons
 */
public class BlueViaUtils extends BillingServiceProvider {

	/**
	 * Intent extra keys, shared with BlueViaPurchaseActivity, which reads them back.
	 */
	public static final String PURCHASE_PLAN_KEY = "PURCHASE_PLAN_KEY";
	public static final String LMS_SESSION_ID = "LMS_SESSION_ID";
	public static final String IS_SANDBOX_KEY = "IS_SANDBOX_KEY";

	// Remembers the listener so the purchase activity can report the result
	// of its asynchronous calls
	static BuyResultListener msListener = null;

	/**
	 * Access the singleton.
	 * 
	 * @return the singleton instance
	 */
	public static BlueViaUtils getInstance() {
		return mInstance;
	}

	private static final BlueViaUtils mInstance = new BlueViaUtils();

	/**
	 * Create the purchase button and link it with an action.
	 * 
	 * @param parentActivity
	 *            the activity that hosts the button. Clicking on the button
	 *            starts the purchase activity.
	 * @param plan
	 *            the plan to purchase.
	 * @param listener
	 *            the listener that should be triggered when the purchase
	 *            operation is complete.
	 * @param credentialsId
	 *            the LMS session id passed to the purchase activity
	 * @param username
	 *            not used by this provider
	 * @param buttonLayoutParams
	 *            the layout parameters of the button to be created.
	 * @return the newly created button.
	 */
	@Override
	public View createPurchaseButton(Activity parentActivity,
			PurchasePlan plan, BuyResultListener listener, String credentialsId,
			String username, ViewGroup.LayoutParams buttonLayoutParams) {

		// The button is created with the application context, while the purchase activity is
		// launched from the host activity.
		final Context context = parentActivity.getApplicationContext();
		final ViewGroup.LayoutParams buttonLP = buttonLayoutParams;
		final Activity activity = parentActivity;
		final PurchasePlan plan_ = plan;
		// The credentials id is passed on as the LMS session id. The username is not used.
		final String lmsSessionId = credentialsId;
		final BuyResultListener listener_ = listener;

		// Every new button replaces the shared listener. Only one listener is held at a time.
		BlueViaUtils.msListener = listener_;
		
		UiObjectCreator creator = new UiObjectCreator() {
			@Override
			protected Object buildObjectNow(final Activity activity) {
				Button b = new Button(context);
				b.setLayoutParams(buttonLP);
				b.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						Intent pActivity = new Intent(activity, BlueViaPurchaseActivity.class);
						pActivity.putExtra(BlueViaUtils.PURCHASE_PLAN_KEY, plan_);
						pActivity.putExtra(BlueViaUtils.LMS_SESSION_ID, lmsSessionId);
						// The sandbox preference is read at click time, so a change applies
						// without rebuilding the button.
						boolean isSandbox = BlueViaUtils.getUseSandboxPreferenceValue(activity);
						pActivity.putExtra(BlueViaUtils.IS_SANDBOX_KEY, isSandbox);
						
						// Resetting the listener on click makes sure the result goes to the
						// listener of the button that was clicked.
						BlueViaUtils.msListener = listener_;
						
						activity.startActivity(pActivity);
					}
				});
				// TODO: extract the resource ID from the button

				b.setText(R.string.blue_via_buy_button_text);
				return b;
			}

		};

		Object buttonView = creator.createObject(activity);

		// buildObjectNow returns a Button, so the cast holds.
		return (View) buttonView;
	}

}
