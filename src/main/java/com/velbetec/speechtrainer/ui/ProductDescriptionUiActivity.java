package com.velbetec.speechtrainer.ui;

import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.BuyResultListener;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Licensing;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.BillingServiceProvider;
import com.velbetec.speechtrainer.ChewbaccaUncaughtExceptionHandler;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.TrainerApplicationDetails;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.UiTools;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Activity to describe the available product purchase options
 * 
 * Listens for buy results; after a successful purchase the license is refreshed
 *
 */
public class ProductDescriptionUiActivity extends ListActivity implements BuyResultListener {
	
	private static final String TAG = "SP_ST ProductDescription";
	/**
	 * Dialog id requested when the chosen plan does not have exactly one buy option.
	 */
	private static final int DIALOG_SELECT_BILLER = 1213;
	
	private long	mUnitId;
	private List<View> mBuyOptions;
	private PurchasePlan mSelectedPurchasePlan;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		/** Initialize the selected billing provider. */
		String billerProviderId = getResources().getString(R.string.billing_service_id);
		// The provider is looked up by the id held in resources, and initialized on every start.
		// If the lookup returns null, initialization is skipped.
		BillingServiceProvider billingProvider = BillingServiceProvider.get(billerProviderId);
		if(null != billingProvider){
			billingProvider.initProvider(this);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		Intent caller = getIntent();
		// Defaults to 0 when the extra is absent. It is only used for the Canceled analytics event
		// on back press.
		mUnitId = caller.getLongExtra("unitId", 0);
		
		Object[] plans = (Object[]) caller.getSerializableExtra("plans");
		// Sorts the array in place, cheapest PlanPrice first. The rows are built from this same
		// sorted array, so adapter position i matches plans[i] in the click handler.
		Arrays.sort(plans, new Comparator<Object>() {

			@Override
			public int compare(Object lhs, Object rhs) {
				
				PurchasePlan p1 = (PurchasePlan)lhs;
				PurchasePlan p2 = (PurchasePlan)rhs;
				return p1.PlanPrice.compareTo(p2.PlanPrice);
			}
		});
		List<Map<String, String>> list = new ArrayList<Map<String,String>>();
		for (final Object obj : plans) {
			final Map<String, String> planMap = new TreeMap<String, String>();
			final PurchasePlan plan = (PurchasePlan) obj;
			planMap.put("Title", plan.PlanName);
			planMap.put("Description", plan.PlanDescription);
			planMap.put("Price", TrainerApplication.getBranding().buyButtonTextForPlan(plan));
			list.add(planMap);
		}
		
		SimpleAdapter adapter = new SimpleAdapter(this, list, R.layout.product_description, new String[] {"Title", "Description", "Price"}, new int [] {R.id.plan_title, R.id.plan_description, R.id.plan_buy}) {

			@Override
			public View getView(final int position, View convertView,ViewGroup parent) {
				ViewGroup view = (ViewGroup)super.getView(position, convertView, parent);
				// Each row is stretched to the list width, whatever width the row layout declares.
				view.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
				View button = view.findViewById(R.id.plan_buy);
				// The listener is set again on every getView, so a recycled row's button buys the
				// plan at its current position.
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// User clicked the buy button
						PurchasePlan plan = (PurchasePlan) plans[position];
						onUserChosePlan(plan);
					}
				});
				return view;
			}
		};
		this.setListAdapter(adapter);
		SpAnalytics.trackPageView(getAnalyticsPageName());
	}

	protected String getAnalyticsPageName() {
		return "products";
	}

	/**
	 * When the user selected a purchase plan, this will be called
	 * <p>Show a spinning progress dialog, and fetch the buy options
	 * <p>If more than one buy option is available, show a biller selection dialog.
	 * <p>Otherwise initiate purchase of the plan on the only option available
	 * @param plan - The chosen purchase plan
	 */
	private void onUserChosePlan(PurchasePlan plan) {
		
		// Keep selected purchase
		mSelectedPurchasePlan = plan;
		
		// PlanId is narrowed to int for analytics.
		SpAnalytics.onPurchase(SpAnalytics.PurchaseAction.Selected, (int)plan.PlanId);
		
		SpLog.d(TAG, "onUserChosePlan with purchase plan: %s", plan);
		
		final ProgressDialog spinning = 
				PopupsCreator.createSpinnerDialog
					(ProductDescriptionUiActivity.this, "", 
						getText(R.string.please_wait));
		spinning.show();
		
		// getBuyOptions runs off the UI thread, and the result is handled back on the UI thread.
		// The finally dismisses the spinner even if getBuyOptions throws.
		new Thread() {
			public void run() {
				try {
					mBuyOptions = TrainerApplication.getBranding().getBuyOptions(mSelectedPurchasePlan, ProductDescriptionUiActivity.this, ProductDescriptionUiActivity.this);
					runOnUiThread(new Runnable() {
						public void run() {	
							// With exactly one option it is clicked directly. Any other count
							// shows the biller selection dialog.
							if (mBuyOptions.size() == 1) {
								// No need to show dialog - just buy using the only and obvious option
								mBuyOptions.get(0).performClick();
							} else {
								showDialog(DIALOG_SELECT_BILLER);
							}
						}
					});
				} finally {
					spinning.dismiss();
				}
			}
		}.start();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_SELECT_BILLER) {
			return UiTools.createBuyOptionsDialog(null, this, mBuyOptions);
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// The dialog is kept after its first showing: it gets the options of the plan chosen now.
		if (id == DIALOG_SELECT_BILLER) {
			UiTools.createBuyOptionsDialog(dialog, this, mBuyOptions);
		}
	}

	@Override
	public void onBuySuccessful() {
		SpLog.i(TAG, "Buy successful");
		performLicenseUpdateInThread();
	}

	@Override
	public void onBuyFailed() {
		PopupsCreator.showPopup(this, getText(R.string.buy_canceled_title), getText(R.string.buy_canceled_message), -1);
		SpLog.i(TAG, "Buy failed");
	}

	@Override
	public void onBuySilentFinish() {
		SpLog.i(TAG, "Buy silently finished");
	}
	
	@Override
	public void onBuyVelbeTecServerFailed(final String message)
	{
		PopupsCreator.showPopup(this, getString(R.string.buy_server_failed_title), 
				getString(R.string.buy_server_failed_message), -1, 
				new PopupsCreator.OnPopupClosedListener() {
					@Override
					public void onPopupClosed(int buttonId) {
						Intent sendMail = new Intent();
						sendMail.setAction(Intent.ACTION_SEND);
						sendMail.setType("message/rfc822");
						sendMail.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(R.string.support_email) });
						final TrainerApplicationDetails details = TrainerApplication.getApplicationDetails();
						// The subject and the tail are joined into one format string before
						// formatting. Their placeholders together take app name, version name and
						// vendor id, in that order.
						final String subject = String.format(getString(R.string.lms_failed_purchase_subject) + getString(R.string.support_subject_tail), getText(R.string.app_name), 
								details.getApplicationVersionName(), details.getVendorId());
						
						sendMail.putExtra(Intent.EXTRA_SUBJECT, subject);
						
						final String text = getString(R.string.lms_failed_purchase_email) + message + TrainerApplication.getLmsConnector().getUserData().getUserDataSummary();
						sendMail.putExtra(Intent.EXTRA_TEXT, text);
						// The logcat file is attached as the stream extra of the mail.
						sendMail.putExtra(android.content.Intent.EXTRA_STREAM, ChewbaccaUncaughtExceptionHandler.getLogcatFile());
	
						SpLog.i(TAG, "Will send purchase_failed_report using " + sendMail);
						
						// The toast is shown when no installed app handles ACTION_SEND.
						try {
							startActivity(sendMail);
						}
						catch (ActivityNotFoundException e) {
							Toast.makeText(getApplicationContext(), "Unable to send report via e-mail!", Toast.LENGTH_LONG).show();
						}
					}
				});
	}
	
	/**
	 * Tells the LmsConnector to update the license, using an independent thread (since this means network operations)
	 * This will show a spinner while doing this, and will popup a dialog when done
	 */
	protected void performLicenseUpdateInThread() {
		
		new AsyncTask<Void,Void,Void>() {
			// Prepare for the final popup
			CharSequence runnableText = null;
			CharSequence runnableTitle = null;
			// These fields are written in the finally of doInBackground and read in onPostExecute,
			// which runs after it.
			boolean runnableRefreshRequired;
			String runnableErrMsg;
			
			ProgressDialog waitDialog;

			@Override
			protected void onPreExecute() {
				super.onPreExecute();

				// Show the wait spinner
				waitDialog = PopupsCreator.createSpinnerDialog(
						ProductDescriptionUiActivity.this, "", 
						ProductDescriptionUiActivity.this.getText(R.string.updating_license_information));
				waitDialog.show();
				
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Will hold the error message, if any
				String errMsg = null;
				// Will hold the success popup text
				String successMsg = null;

				// License refresh not needed
				boolean refreshRequired = false;
				int lmsErrorCode = 0;
				
				String licenseExpiration = null;

				try {
					// Refresh the user's data once more, we may want to show new license info to the user
					final LmsConnector lmsConnector = TrainerApplication.getLmsConnector();
					// userData is cast to VelbeTecSQLiteConnection below. A ClassCastException
					// is not among the caught types and leaves doInBackground after the finally
					// runs.
					final UserDataManager userData = lmsConnector.getUserData();

					// License refresh is needed
					refreshRequired = true;
					// First - clear the current license from storage
					((VelbeTecSQLiteConnection)userData).clearLicenseData();
					// Clear the current session from storage as well
					((VelbeTecSQLiteConnection)userData).clearLmsSessionData();
					
					// Now request a new license
					Licensing.LicenseDataResponse lic = lmsConnector.requestLicense();
					if (lic != null && lic.ResultCode != 0) {
						// The LMS still answers with no valid licence (3: expired)
						errMsg = getString(R.string.error_lms_error_code, lic.ResultCode);
					} else if (lic != null)
					{
						// Expiration time is converted to a display string for the success popup.
						licenseExpiration = Licensing.getVelbeTecDateString(getApplicationContext(), lic.ExpirationUtcTime);
						successMsg = getString(R.string.bought_new_license_body, licenseExpiration);
					}
				} catch (IOException e) {
					e.printStackTrace();
					errMsg = getString(R.string.error_unable_to_connect);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					errMsg = getString(R.string.error_can_not_understand_server_response);
				} catch (FailedLmsServiceCallException e) {
					// We have an LMS service error here - create a user-friendly error message out of it
					lmsErrorCode = e.getLmsErrorCode();
					e.printStackTrace();
					// LMS code 7 has its own message. Any other code is shown by number in the
					// generic LMS error message.
					switch(e.getLmsErrorCode())
					{
					case 7:
						// License rejected
						errMsg = getString(R.string.error_lms_error_license_rejected);
						break;
					
					default:
						errMsg = getString(R.string.error_lms_error_code, e.getLmsErrorCode()); 
						break;
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					errMsg = getString(R.string.error_can_not_understand_server_response);
				} catch (SAXException e) {
					e.printStackTrace();
					errMsg = getString(R.string.error_can_not_understand_server_response);
				} finally{
					// Fill the runnable parameters
					// Will be used even if exceptions was thrown
					runnableRefreshRequired = refreshRequired;
					
					if (TextUtils.isEmpty(errMsg)) {
						runnableTitle = getString(R.string.bought_new_license_title, getString(R.string.app_name));
						runnableText = successMsg;
						// Success is tracked with the plan id. FailedLMS is tracked with the LMS
						// error code, which stays 0 for network and parsing failures.
						SpAnalytics.onPurchase(SpAnalytics.PurchaseAction.Success, (int)(mSelectedPurchasePlan.PlanId));
					} else {
						SpAnalytics.onPurchase(SpAnalytics.PurchaseAction.FailedLMS, lmsErrorCode);
						runnableErrMsg = errMsg;
					}
				}
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				
				// Dismiss the wait dialog
				waitDialog.dismiss();
				if (runnableErrMsg != null) {
					onBuyVelbeTecServerFailed(runnableErrMsg);
				}
				
				// Show the popup
				if (!TextUtils.isEmpty(runnableText)) {
					PopupsCreator.showPopup(ProductDescriptionUiActivity.this, 
							runnableTitle, 
							runnableText, -1, new PopupsCreator.OnPopupClosedListener() {
									@Override
									public void onPopupClosed(int buttonId) {
										// If done with refresh - exit
										if (runnableRefreshRequired) {
											ProductDescriptionUiActivity.this.finish();
										}
									}
								});
				}
			}
		}.execute();
	}

	@Override
	public void onBackPressed() {
		// mUnitId is narrowed to int for the Canceled event. It is 0 if the caller sent no unitId.
		SpAnalytics.onPurchase(SpAnalytics.PurchaseAction.Canceled, (int)mUnitId);
		super.onBackPressed();
	}
}
