package com.velbetec.speechtrainer.ui.helpers;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.Utils;
import com.velbetec.speechtrainer.ui.ProductDescriptionUiActivity;
import com.velbetec.speechtrainer.unit.UnitMetadata;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * Static class for needed tools during the UI of the app. 
 */
public class UiTools {

	private static final String TAG = "SP_UiTools";
	
	/**
	 * Set the image of the poster of the unit in the given view (image view).
	 * @param poster the image resource view that will contain the image.
	 * @param unitMd the unit metadata (it contains the image location path).
	 */
	public static void setUnitPosterImage(ImageView poster, UnitMetadata unitMd) {
		String posterImage = unitMd.PosterImage;
		Utils.GCUtils.getInstance().reset();
		boolean tryGC = true;
		// Up to 5 attempts. An OutOfMemoryError asks GCUtils to collect or wait, and its result
		// decides whether to retry. If every attempt fails, the poster is left unchanged.
		for (int i = 0; i < 5 && tryGC; i++) {
			try {
				Bitmap back = new File(posterImage).exists() ? BitmapFactory.decodeFile(posterImage) : null;
				
				// A missing file and an undecodable one both show the placeholder and queue the
				// poster for download.
				if (back == null) {
					int missingImage = R.drawable.unit_missing_image;
					SpLog.d(TAG, "Unit image is not here (looked at " + posterImage + ". Will use missing image: " + missingImage);
					poster.setImageResource(missingImage);
					// let the downloader know the source was missing
					TrainerApplication.getDownloader().addUnitPosterForDownload(unitMd);
				}
				else {
					SpLog.d(TAG, "Unit image path: " + posterImage);
					poster.setImageBitmap(back);
				}
				tryGC = false;
			} catch (OutOfMemoryError e) {
				tryGC = Utils.GCUtils.getInstance().tryGCOrWait(TAG, e);
			}
		}
		
		 
	}
	
	/**
	 * Callback for user purchase plan selection.
	 */
	public static interface PurchasePlanSelectionListener {
		
		/**
		 * Dialog finished and user selected a plan to buy. 
		 * @param selection The selected plan to buy
		 */
		public void onPurchasePlanSelected(PurchasePlan selection);
		
		/** Dialog has been cancaled */
		public void onPurchasePlanSelectionCancaled();
	}

	/**
	 * Create a dialog that shows all the available plans that one may buy.  
	 * By choosing a plan, the PurchasePlan selection listener will be called. 
	 * @param originalDialog if given, it will be used instead of creating a new popup
	 * @param c The context to create the popup in
	 * @param plans plans to choose from
	 * @param listener will be called whenever a plan has been chosen
	 * @return a dialog being created to show the available options 
	 */
	public static Dialog createBuyPlansSelectionDialog(Dialog originalDialog, Context c, PurchasePlan[] plans, final PurchasePlanSelectionListener listener) {
		// A passed-in dialog must already contain R.id.buy_buttons_layout. Its title and
		// cancelable flag are kept as given.
		if (originalDialog == null) {
			originalDialog = new Dialog(c);
			originalDialog.setCancelable(true);
			originalDialog.setTitle(R.string.buy_plan_selection_dialog_title);
			originalDialog.setContentView(R.layout.custom_buy_dialog);
		}
		final Dialog buyDialog = originalDialog;
		
		// adding the buttons
		final int margin = c.getResources().getDimensionPixelSize(R.dimen.buy_method_button_margin);
		
		final ViewGroup buyMethodLayout = (ViewGroup)buyDialog.findViewById(R.id.buy_buttons_layout);
		// Clears earlier buttons so a reused dialog doesn't collect duplicates.
		buyMethodLayout.removeAllViews();
		
		LayoutInflater inflator = (LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		for (final PurchasePlan plan : plans) {
			Button b = (Button)inflator.inflate(R.layout.buy_purchase_plan_button, null);
			String buttonText;
			if (plan.PlanPrice.floatValue() < 0.0f) { 
				// a negative price means the plan is shown by name only, without a price
				buttonText = plan.PlanName;
			}
			else {
				buttonText = c.getResources().getString(R.string.buy_plan_template, plan.PlanName, plan.PlanPrice, plan.PlanPriceCurrency);
			}
			b.setText(buttonText);
			b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// dismiss() does not fire the cancel listener, so choosing a plan reports only
					// onPurchasePlanSelected.
					buyDialog.dismiss();
					if (listener != null) { listener.onPurchasePlanSelected(plan); }
				}
			});
			buyMethodLayout.addView(b);
			// Read after addView, because a button inflated with a null root gets its layout
			// params from the parent. The cast requires the buttons layout to be a LinearLayout.
			LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)b.getLayoutParams();
			lp.leftMargin = margin;
			lp.rightMargin = margin;
			// The child count already includes this button, so only the first button gets no top
			// margin.
			lp.topMargin = buyMethodLayout.getChildCount() > 1 ? margin : 0;
			lp.bottomMargin = 0;
			lp.gravity = Gravity.CENTER_HORIZONTAL;
			b.setLayoutParams(lp);
		}
		// Fires on the back key or a touch outside, since the dialog is cancelable.
		buyDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) { listener.onPurchasePlanSelectionCancaled(); }
			}
		});
		
		// Adding the cancel button, which isn't necessarily located at the X of the popup.
		// TODO: consider making this code below into some function that adds a button..
		Button cancelButton =  (Button)inflator.inflate(R.layout.buy_purchase_plan_button, null);
		cancelButton.setText(c.getText(R.string.buy_cancel_button_text));
		cancelButton.setBackgroundResource(R.drawable.button_background);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The cancel button dismisses rather than cancels, so it reports the cancellation
				// itself. The cancel listener is not called a second time.
				buyDialog.dismiss();
				if (listener != null) { listener.onPurchasePlanSelectionCancaled(); }
			}
		});
		buyMethodLayout.addView(cancelButton);
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)cancelButton.getLayoutParams();
		lp.width = (LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.height = (LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = margin;
		lp.rightMargin = margin;
		lp.topMargin = margin;
		lp.bottomMargin = margin;
		lp.gravity = Gravity.CENTER_HORIZONTAL;
		cancelButton.setLayoutParams(lp);
		cancelButton.setPadding(margin * 2, cancelButton.getPaddingTop(), margin * 2, cancelButton.getPaddingBottom());
		
		// Request relayout because this can be set without calling it (when only views change)
		buyDialog.getWindow().getDecorView().requestLayout();
		return buyDialog;
	}

	/**
	 * Show the user the dialog with the buy options that he can choose from when he wants to buy the app. 
	 * @param originalDialog this is the original dialog that was already created
	 * @param c The context and activity to show this to
	 * @param buyOptions The view objects to be added to the popup as-is
	 * @return the dialog used for the purpose of showing the buy options
	 */
	public static Dialog createBuyOptionsDialog(Dialog originalDialog, Context c, List<View> buyOptions) {
		
		if (originalDialog == null) {
			originalDialog = new Dialog(c);
			originalDialog.setContentView(R.layout.custom_buy_dialog);
			originalDialog.setCancelable(true);
			originalDialog.setTitle(R.string.buy_biller_selection_dialog_title);
		}
		final Dialog buyDialog = originalDialog;
		final ViewGroup buyMethodLayout = (ViewGroup)buyDialog.findViewById(R.id.buy_buttons_layout);
		// Each view must not already have a parent, or addView throws.
		buyMethodLayout.removeAllViews(); // clear from the xml all examples
		for (View buyMethod : buyOptions) {
			buyMethodLayout.addView(buyMethod);
		}
		return buyDialog;
	}
	
	
	/**
	 * Shows the product activity when necessary data is acquired, or shows an error popup if it failed.
	 * @param parent The parent (calling) activity to use as the context
	 * @param parameters Scheme-dependant parameters of the operation.
	 */
    public static void showProductActivity(final Activity parent, final Map<String, String> parameters) {    	
    	
    	new AsyncTask<Void, Void, PurchasePlan[]>()
    	{
    		ProgressDialog spinner;
    		// Kept so onPostExecute can tell a failed request (error popup) from one that returned
    		// no plans ("available soon" popup).
    		Exception ex = null;
    		
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			spinner = PopupsCreator.createSpinnerDialog(parent, parent.getText(R.string.buy_searching_plan_wait_title), parent.getText(R.string.buy_searching_plan_wait_message));
    			spinner.show();
    		};
    		
			@Override
			protected PurchasePlan[] doInBackground(Void... params) {
	            Context appCtx = parent.getApplicationContext();
	            PurchasePlan[] plans;
	            try {
					String lmsSessionId = TrainerApplication.getLmsConnector().getUserData().getCurrentLmsSessionId();
					String billerId = parent.getString(R.string.billing_service_id);
					plans = TrainerApplication.getBranding().getPurchasePlans(appCtx, lmsSessionId, billerId, parameters);
				} catch (Exception e) {
					SpLog.exception(TAG, e);
					plans = null;
					ex = e;
				}
	            return plans;
			}

			@Override
			protected void onPostExecute(PurchasePlan[] plans) {
				// onPostExecute runs on the UI thread, so the spinner and popups are handled
				// there.
				spinner.dismiss();
				if (ex != null) {
					PopupsCreator.showPopup(parent, parent.getText(R.string.error_title), parent.getString(R.string.error_connection_error_try_again_unknown_error), -1);
				}
				else if (plans == null || plans.length == 0) {
	                PopupsCreator.showPopup(parent, parent.getText(R.string.buy_available_soon_title), parent.getText(R.string.buy_available_soon_text), -1);
	            }
	            else {
		            Intent i = new Intent(parent.getApplicationContext(), ProductDescriptionUiActivity.class);
		            i.putExtra("plans", plans);
		            parent.startActivityForResult(i, 0);
	            }
			}
    	}.execute();
    }
	
    /**
     * Start the buy activity (the product description activity) with the application's plans only.
     * @param parent The parent (calling) activity to use as the context
     */
    public static void showProductActivity(final Activity parent) {
    	
    	// 0 means no unit, so only the application plans are requested.
    	UiTools.showProductActivity(parent, 0L);
    }
    
	/**
	 * Start the buy activity (the product description activity) with the given unit ID.
	 * @param parent The parent (calling) activity to use as the context
	 * @param unitId Id of the unit whose plans are listed before the application's plans (0 for none)
	 */
    public static void showProductActivity(final Activity parent, final long unitId) {
    	new AsyncTask<Void, Void, PurchasePlan[]>()
    	{
    		ProgressDialog spinner;
    		
    		@Override
    		protected void onPreExecute() {
    			super.onPreExecute();
    			spinner = PopupsCreator.createSpinnerDialog(parent, parent.getText(R.string.buy_searching_plan_wait_title), parent.getText(R.string.buy_searching_plan_wait_message));
    			spinner.show();
    		};
    		
			@Override
			protected PurchasePlan[] doInBackground(Void... params) {
	            Context appCtx = parent.getApplicationContext();
	            PurchasePlan[] plans;
	            try {
					String lmsSessionId = TrainerApplication.getLmsConnector().getUserData().getCurrentLmsSessionId();
					String billerId = parent.getString(R.string.billing_service_id);
					PurchasePlan[] unitsPlans = null;
					// Only a positive unit id requests unit plans. The application plans,
					// requested with id 0, always come after them.
					if (unitId > 0) {
						unitsPlans = TrainerApplication.getBranding().getPurchasePlans(appCtx, lmsSessionId, billerId, unitId);
					}
					PurchasePlan[] appPlans = TrainerApplication.getBranding().getPurchasePlans(appCtx, lmsSessionId, billerId, 0L);
					// append each to its arrays
					int count = (unitsPlans != null ? unitsPlans.length : 0) + (appPlans != null ? appPlans.length : 0);
					plans = new PurchasePlan[count];
					if (unitsPlans != null) { System.arraycopy(unitsPlans, 0, plans, 0, unitsPlans.length); }
					if (appPlans != null) { System.arraycopy(appPlans, 0, plans, (unitsPlans != null ? unitsPlans.length : 0), appPlans.length); }
				} catch (Exception e) {
					SpLog.exception(TAG, e);
					// Any failure here leads to the "available soon" popup, not the error popup.
					plans = null;
				}
	            return plans;
			}

			@Override
			protected void onPostExecute(PurchasePlan[] plans) {
				spinner.dismiss();
				if (plans == null || plans.length == 0) {
	                PopupsCreator.showPopup(parent, parent.getText(R.string.buy_available_soon_title), parent.getText(R.string.buy_available_soon_text), -1);
	            }
	            else {
		            Intent i = new Intent(parent.getApplicationContext(), ProductDescriptionUiActivity.class);
		            i.putExtra("plans", plans);
		            parent.startActivityForResult(i, 0);
	            }
			}
    	}.execute();
    }
}
