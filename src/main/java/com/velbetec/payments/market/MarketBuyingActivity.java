/*
 * Runs one in-app purchase of a plan through the Market billing service and then closes itself.
 * onCreate reads the plan, session id and user name from the launching intent, registers an
 * observer with ResponseHandler and asks the billing service whether billing is supported. When
 * the observer hears that billing is supported, it runs a one-time transaction restore and sends
 * the purchase request. The purchase and request callbacks dismiss the spinner, report to the
 * static listener in MarketUtils and finish. The observer is registered on create and start and
 * unregistered on stop, and the service is unbound on destroy.
 */
package com.velbetec.payments.market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.R;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class MarketBuyingActivity extends Activity {
	private static final String TAG = "SP MarketBuyingActivity";
	/**
	 * Dialog ids passed to showDialog and built in onCreateDialog; both dialogs finish the
	 * activity once they are dismissed.
	 */
	private static final int DIALOG_CANNOT_CONNECT_ID = 1;
	private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
	
	/**
	 * Preference key recording that a restore succeeded; restoreDatabase reads it and
	 * onRestoreTransactionsResponse sets it.
	 */
	private static final String DB_INITIALIZED = "db_initialized";
	
	private MyPurchaseObserver mPurchaseObserver;
    private Handler mHandler;
    private BillingService mBillingService;
    private PurchasePlan mPlanToBuy;
    private String mLmsSessionId;
    private String mUsername;
    private ProgressDialog mProgressDialog;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These extras are the ones MarketUtils puts when its button is clicked; onNewIntent can
		// later replace the plan.
		mPlanToBuy = (PurchasePlan)getIntent().getSerializableExtra(MarketUtils.PURCHASE_PLAN_KEY);
		mLmsSessionId = getIntent().getStringExtra(MarketUtils.LMS_SESSION_ID_KEY);
		mUsername = getIntent().getStringExtra(MarketUtils.USER_NAME_KEY);
		
		mHandler = new Handler();
        // The handler belongs to the thread running onCreate and is passed to the observer's base
        // class.
        mPurchaseObserver = new MyPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        
        //prepare the billing service
        mBillingService.setContext(this);
        
        // The observer is registered before the support check so that the check's reply has an
        // observer to reach; the plan and session id are those known at this moment.
        ResponseHandler.register(mPurchaseObserver, mLmsSessionId, mPlanToBuy);
        
		// A false return is treated as a connection failure, and the dialog finishes the activity
		// when dismissed.
		if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        String pageName = getAnalyticsPageName();
        SpAnalytics.trackPageView(pageName);
    }

    /**
     * Protected so that a subclass can report a different page name from onResume.
     */
    protected String getAnalyticsPageName() {
        return "market_buying";
    }
	
	@Override
    protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			SpLog.d(TAG, "onNewIntent was called with new purchase plan");
			// Only the plan is replaced; the session id and user name keep their first values, and
			// ResponseHandler receives the new plan at the next onStart.
			mPlanToBuy = (PurchasePlan)intent.getSerializableExtra(MarketUtils.PURCHASE_PLAN_KEY);
		}
	}
	
	/**
	 * Sends the purchase with a JSON payload naming the user and both plan ids. A JSONException is
	 * only printed, so the payload may be partial. The spinner stays up until the request fails at
	 * once or an observer callback dismisses it.
	 */
	public void onUserClickedBuyButton() {
		JSONObject jObject = new JSONObject();
		try {
			jObject.put("user", mUsername);
			//add both the numeric plan id (PlanId) and the plan id from the Market (BillerPlanId)
			jObject.put("plan_id", mPlanToBuy.PlanId);
			jObject.put("biller_plan_id", mPlanToBuy.BillerPlanId);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		mProgressDialog = SpinnerDialogCreator.createSpinnerDialog(0, this, "", getText(R.string.purchase_spinner_text));
		mProgressDialog.show();
        // A false return dismisses the spinner and shows the not-supported dialog, which finishes
        // the activity.
        if (!mBillingService.requestPurchase(mPlanToBuy.BillerPlanId, jObject.toString())) {
            mProgressDialog.dismiss();
        	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
        }
	}
	
	/**
	 * Getting preferences this way gives a file private to this activity. The flag is set only
	 * after a successful restore, so a failed restore is tried again on the next supported-billing
	 * callback.
	 */
	private void restoreDatabase() {
	    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	    boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
	    if (!initialized) {
	        mBillingService.restoreTransactions();
	    }
	}
	
	@Override
    protected void onStart() {
        super.onStart();
        // onStop unregisters, so each start registers again, passing the current plan, including
        // any plan set by onNewIntent.
        ResponseHandler.register(mPurchaseObserver, mLmsSessionId, mPlanToBuy);
    }

    @Override
    protected void onStop() {
        super.onStop();
        ResponseHandler.unregister(mPurchaseObserver);
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// The spinner is null unless a purchase was attempted.
    	if (mProgressDialog != null) {
    		mProgressDialog.dismiss();
    	}
    	
    	if (mBillingService != null) {
    		mBillingService.unbind();
    	}
    }
    
    /**
     * The purchase observer for this activity that receives callbacks from the
     * Android Market.
     */
    private class MyPurchaseObserver extends PurchaseObserver {
    	
        public MyPurchaseObserver(Handler handler) {
            super(MarketBuyingActivity.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            // On success the purchase starts right after the restore request, with no separate
            // user click; on failure the dialog is shown and finish is called at once.
            SpLog.d(TAG, "supported: " + supported);
            
            if (supported) {
            	restoreDatabase();
            	onUserClickedBuyButton();
            }
            
            else {
            	showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            	finish(); //close this activity
            }
        }

        @Override
        public void onPurchaseStateChange(MarketBillingConstants.PurchaseState purchaseState, String itemId,
                int quantity, long purchaseTime, String developerPayload) {
        	
            // PURCHASED, CANCELED and NOT_VERIFIED each report to the listener and finish; any
            // other state only dismisses the spinner and leaves the activity open.
            SpLog.d(TAG, "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);
            
            if (mProgressDialog != null) {
            	mProgressDialog.dismiss();
            }

            if (purchaseState == MarketBillingConstants.PurchaseState.PURCHASED) {
            	// msListener is the static field that the MarketUtils button click sets.
            	MarketUtils.msListener.onBuySuccessful();
            	finish(); //close this activity
            }
            
            else if (purchaseState == MarketBillingConstants.PurchaseState.CANCELED) {
            	MarketUtils.msListener.onBuyFailed();
            	finish(); //close this activity
            }
            
            else if (purchaseState == MarketBillingConstants.PurchaseState.NOT_VERIFIED) {
            	MarketUtils.msListener.onBuyVelbeTecServerFailed(null);
            	finish(); //close this activity
            }
            
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
                MarketBillingConstants.ResponseCode responseCode) {
        	// RESULT_OK only logs, because the outcome arrives later through
        	// onPurchaseStateChange; every other code is reported as a failed purchase and closes
        	// the activity.
        	SpLog.d(TAG, request.mProductId + ": " + responseCode);
        	
            if (responseCode == MarketBillingConstants.ResponseCode.RESULT_OK) {
            	SpLog.d(TAG, "purchase was successfully sent to server");
            } 
            
            else if (responseCode == MarketBillingConstants.ResponseCode.RESULT_USER_CANCELED) {
            	SpLog.d(TAG, "user canceled purchase");
            	if (mProgressDialog != null) {
                	mProgressDialog.dismiss();
                }
            	MarketUtils.msListener.onBuyFailed();
            	finish(); //close this activity
            }
            
            else {
            	SpLog.d(TAG, "purchase failed");
            	if (mProgressDialog != null) {
                	mProgressDialog.dismiss();
                }
            	MarketUtils.msListener.onBuyFailed();
            	finish(); //close this activity
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
                MarketBillingConstants.ResponseCode responseCode) {
            if (responseCode == MarketBillingConstants.ResponseCode.RESULT_OK) {
            	SpLog.d(TAG, "completed RestoreTransactions request");
                
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                // Once this is stored, restoreDatabase skips the restore on later runs.
                edit.commit();
            } else {
            	SpLog.d(TAG, "RestoreTransactions error: " + responseCode);
                // The purchase request sent right after the restore may still be pending when the
                // activity finishes here.
                finish();
            }
        }
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	// Unknown ids leave d null and return null; finish is true only when d was built.
    	boolean finish = false;
    	Dialog d = null;
        switch (id) {
            case DIALOG_CANNOT_CONNECT_ID:
            	d = createDialog(R.string.market_cannot_connect_title, R.string.market_cannot_connect_message);
            	finish = true;
            	break;
            case DIALOG_BILLING_NOT_SUPPORTED_ID:
            	d = createDialog(R.string.market_billing_not_supported_title, R.string.market_billing_not_supported_message);
            	finish = true;
            	break;
            default:
                break;
        }
        
        if (finish) {
        	d.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					//finish the activity after an error dialog is dismissed
					finish();
				}
			});
        }

        return d;
    }
    
    /**
     * Fills the placeholders from the default locale, lowercased; for example,
     * "help/%lang%-%region%" under an English, US locale becomes "help/en-us". A string with
     * neither placeholder is returned unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        
        // Substitute language and or region if present in string
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }
    
    private Dialog createDialog(int titleId, int messageId) {
    	String helpUrl = replaceLanguageAndRegion(getString(R.string.market_help_url));
    	final Uri helpUri = Uri.parse(helpUrl);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled with Back, so only a button closes it. OK has no listener
        // and just dismisses, which fires the finishing dismiss listener set in onCreateDialog.
        builder.setTitle(titleId)
        .setIcon(android.R.drawable.stat_sys_warning)
        .setMessage(messageId)
        .setCancelable(false)
        .setPositiveButton(android.R.string.ok, null)
        .setNegativeButton(R.string.market_learn_more_button, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the help page; the button also dismisses the dialog, so the activity
				// finishes as well.
				Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
			    startActivity(intent);
			}
		});
        return builder.create();
    }
    
}
