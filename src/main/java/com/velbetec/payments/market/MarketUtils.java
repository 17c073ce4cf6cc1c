/*
 * Supplies the Market billing provider as a single shared instance and builds the button that
 * starts a purchase. A click stores the caller's listener in the static msListener, which
 * MarketBuyingActivity reports results to. The click then starts that activity with the plan,
 * session id and user name under the keys defined here. Because the listener is static, the most
 * recent click decides who hears any result.
 */
package com.velbetec.payments.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.velbetec.common.BuyResultListener;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.UiObjectCreator;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;

@SuppressWarnings("unused")
public class MarketUtils extends BillingServiceProvider {
	
	private static final String TAG = "MarketUtils";
	
	public static final String PURCHASE_PLAN_KEY = "PURCHASE_PLAN_KEY";
	public static final String LMS_SESSION_ID_KEY = "LMS_SESSION_ID";
	public static final String USER_NAME_KEY = "USER_NAME_KEY";
	
	/**
	 * Only one listener is held at a time; a second click replaces the first listener before the
	 * earlier purchase reports.
	 */
	public static BuyResultListener msListener; 
	/**
	 * Created eagerly when the class loads and returned unchanged by getInstance.
	 */
	private static final MarketUtils mInstance = new MarketUtils();
	
	public static MarketUtils getInstance() {
        return mInstance;
    }
	
	@Override
	public View createPurchaseButton(final Activity activity, final PurchasePlan plan, final BuyResultListener listener, final String lmsSessionId, final String username, ViewGroup.LayoutParams buttonLP) {
		final Context appContext = activity.getApplicationContext();
		final ViewGroup.LayoutParams buttonLPFinal = buttonLP;
		UiObjectCreator uiMarketCreator = new UiObjectCreator() {
			
			@Override
			protected Object buildObjectNow(final Activity activity) {
				// The button and the intent use the application context, while the launch itself
				// goes through the calling activity.
				Button marketPaymentButton = new Button(appContext);
				marketPaymentButton.setLayoutParams(buttonLPFinal);
				marketPaymentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent i = new Intent(appContext, MarketBuyingActivity.class);
						msListener = listener;
						SpLog.d(TAG, "Starting MarketBuyingActivity with purchase plan: %s", plan);
						i.putExtra(PURCHASE_PLAN_KEY, plan);
						i.putExtra(LMS_SESSION_ID_KEY, lmsSessionId);
						i.putExtra(USER_NAME_KEY, username);
						activity.startActivity(i);
					}
				});
				marketPaymentButton.setText("Buy via Android Market");
				return marketPaymentButton;
			}
		};
		
		// The button is built in buildObjectNow, which createObject drives; its result is cast
		// back to View.
		return (View) uiMarketCreator.createObject(activity);
	}
}
