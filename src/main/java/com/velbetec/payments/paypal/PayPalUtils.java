/*
 * Provides the PayPal billing provider: it shows a PayPal checkout button and starts checkout when
 * the button is tapped. createPurchaseButton first calls restartIfToggledSandbox, which
 * initializes the PayPal library when needed, and only then asks PayPal.getInstance() for the
 * button. A tap runs startPayPalPayment, which builds the payment on a worker thread and then gets
 * and starts the checkout intent on the UI thread. The static fields are shared state: mIsSandbox
 * chooses the app ID and the recipient, and mActivity and mBuyListener are set just before
 * checkout so that ResultDelegate can report the result.
 */
package com.velbetec.payments.paypal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalInvoiceData;
import com.paypal.android.MEP.PayPalInvoiceItem;
import com.paypal.android.MEP.PayPalPayment;
import com.paypal.android.MEP.PayPalResultDelegate;
import com.velbetec.common.BuyResultListener;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.payments.R;

import java.util.ArrayList;

public class PayPalUtils extends BillingServiceProvider {

	private static final String TAG = "SP_PayPal";

	/**
	 * Set by createPayPalResultDelegate and read by ResultDelegate to post results on the UI
	 * thread; each checkout overwrites these, together with mBuyListener, so only the latest
	 * checkout's activity and listener get the result.
	 */
	static Activity mActivity;
	static BuyResultListener mBuyListener;
	/**
	 * Starts false so that the first restartIfToggledSandbox call initializes the library even
	 * when the preference matches the default mIsSandbox of false.
	 */
	private static boolean mIsInitialized = false;

	/**
	 * The environment the library was last initialized for; createPayPalPayment also reads it to
	 * choose the recipient, so a payment should be built only after initialization.
	 */
	private static boolean mIsSandbox;

	
	/**
	 * Chooses the app ID string by the sandbox flag and initializes the library. It then sets the
	 * language from the device locale's toString form (for example "en_US"), and turns shipping on
	 * and dynamic amount calculation off.
	 */
	private static PayPal getInitializedInstance(Context appContext, boolean isSandbox) {
		Resources resources = appContext.getResources();
		mIsSandbox = isSandbox;
		PayPal pp = PayPal.initWithAppID(appContext,
				isSandbox ? resources.getString(R.string.paypal_buy_sandbox_app_id) : 
								resources.getString(R.string.paypal_buy_app_id),
				isSandbox ? 0 : 1 );

		pp.setLanguage(appContext.getResources().getConfiguration().locale.toString());
		pp.setFeesPayer(0);
		pp.setShippingEnabled(true);
		pp.setDynamicAmountCalculationEnabled(false);
		mIsInitialized = true;
		return pp;
	}
	
	/**
	 * Besides building the delegate, this stores the activity and listener in the static fields,
	 * because the delegate itself carries only the session id and the plan.
	 */
	private static PayPalResultDelegate createPayPalResultDelegate(final Activity activity,
																																		BuyResultListener listener,
																																		String sessionId,
																																		PurchasePlan plan){
		mActivity = activity;
		mBuyListener = listener;

		return new ResultDelegate(sessionId, plan);
	}
	
	/**
	 * Re-initializes for the given environment and discards the returned instance.
	 */
	public static void restart(Context appContext, boolean isSandbox) {
		getInitializedInstance(appContext, isSandbox);
	}

	
	/**
	 * Builds a payment for a single invoice item with quantity 1, whose unit and total price both
	 * equal the plan price, so the subtotal matches the item total. For a plan named "Gold" with
	 * id 42, the item is named "Gold #42" and has ID "42". The memo carries BillerPlanId and the
	 * custom ID carries the LMS username.
	 */
	public static PayPalPayment createPayPalPayment(final Context appContext, PurchasePlan plan, String lmsUsername) {
		PayPalPayment payment = new PayPalPayment();
		payment.setCurrencyType(plan.PlanPriceCurrency);
		Resources resources = appContext.getResources();
		payment.setRecipient(mIsSandbox ? resources.getString(R.string.paypal_buy_sandbox_recipient) :
				resources.getString(R.string.paypal_buy_recipient));
		payment.setSubtotal(plan.PlanPrice);
		payment.setPaymentType(1);
		payment.setPaymentSubtype(8);

		PayPalInvoiceItem item1_ = new PayPalInvoiceItem();
		item1_.setName(plan.PlanName + " #" + Long.toString(plan.PlanId));
		item1_.setID(Long.toString(plan.PlanId));
		item1_.setTotalPrice(plan.PlanPrice);
		item1_.setUnitPrice(plan.PlanPrice);
		item1_.setQuantity(1);

		final ArrayList<PayPalInvoiceItem> items = new ArrayList<PayPalInvoiceItem>();
		items.add(item1_);

		final PayPalInvoiceData invoice = new PayPalInvoiceData();
		invoice.setInvoiceItems(items);
		payment.setInvoiceData(invoice);

		payment.setMerchantName(resources.getString(R.string.paypal_merchant_name));
		payment.setMemo(plan.BillerPlanId);
		payment.setCustomID(lmsUsername);


		// Reads the values back from the payment object, so the log shows what the payment
		// actually holds.
		SpLog.d(TAG, "PayPay payment details:\n" +
				  "Cost: %s %s\n" +
					"For: %s\n" +
					"To: %s (%s)\n" +
					"Type: %d, %d\n" +
					"Custom ID: %s\n" +
					"IPN: %s",
				payment.getSubtotal().toPlainString(),
				payment.getCurrencyType(),
				payment.getMemo(),
				payment.getMerchantName(),
				payment.getRecipient(),
				payment.getPaymentType(),
				payment.getPaymentSubtype(),
				payment.getCustomID(),
				payment.getIpnUrl());
		return payment;
	}

	/**
	 * createPayPalPayment runs on a new thread. The checkout call and startActivity are posted
	 * back to the activity's UI thread.
	 */
	public static void startPayPalPayment(final PurchasePlan plan, final Activity currentActivity,
																				BuyResultListener listener,
			String sessionId, String lmsUsername) {

		new Thread() {
			@Override
			public void run() {
				PayPal pp = PayPal.getInstance();
				final PayPalPayment payment = createPayPalPayment(currentActivity, plan, lmsUsername);

				currentActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The delegate is created here, just before checkout, so the static
						// activity and listener refer to this purchase.
						Intent checkoutIntent = pp.checkout(payment, currentActivity,
								createPayPalResultDelegate(currentActivity, listener, sessionId, plan));
						currentActivity.startActivity(checkoutIntent);
					}
				});
			}
		}.start();
	}

	public static PayPalUtils getInstance() {
		return mInstance;
	}

	/**
	 * PayPal calls get the application context. Inside the click handler, activity is
	 * buildObjectNow's parameter, not this method's. The cast relies on createObject returning the
	 * CheckoutButton that buildObjectNow built.
	 */
	@Override
	public View createPurchaseButton(final Activity activity,
																	 final PurchasePlan plan,
																	 final BuyResultListener listener,
																	 final String lmsSessionId,
																	 final String username,
																	 final ViewGroup.LayoutParams buttonLP) {
		// make sure we have a threads-safe Context
		final Context appContext = activity.getApplicationContext();

		restartIfToggledSandbox(appContext);

		final PayPal pp = PayPal.getInstance();
		UiObjectCreator uiPpCreator = new UiObjectCreator() {

			@Override
			protected Object buildObjectNow(Activity activity) {
				CheckoutButton launchSimplePayment = pp.getCheckoutButton(appContext, 1, 0);
				launchSimplePayment.setLayoutParams(buttonLP);
				launchSimplePayment.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						startPayPalPayment(plan, activity, listener, lmsSessionId, username);
					}
				});

				return launchSimplePayment;
			}
		};

		return (CheckoutButton)uiPpCreator.createObject(activity);
	}

	/**
	 * Re-initializes only if the preference differs from mIsSandbox or nothing is initialized yet.
	 * On the first call with the preference false, it initializes for production. If the
	 * preference later becomes true, it re-initializes for sandbox. Further calls with true do
	 * nothing.
	 */
	protected void restartIfToggledSandbox(Context appContext) {
		final boolean useSandbox = getUseSandboxPreferenceValue(appContext);
		if (useSandbox != mIsSandbox || !mIsInitialized) {
			SpLog.d(TAG, "Use Paypal sandbox = " + useSandbox + ", used to be " + mIsSandbox);
			mIsSandbox = useSandbox;
			PayPalUtils.restart(appContext, mIsSandbox);
		}
	}

	/**
	 * The shared instance that getInstance returns.
	 */
	private static final PayPalUtils mInstance = new PayPalUtils();
}
