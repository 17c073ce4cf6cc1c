package com.velbetec.speechtrainer.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Licensing;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.lms.LmsConnectorImpl;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.UiTools;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

public class LicenseInfoUiActivity extends UiActivityBase {
	
	/**
	 * Dialog ids handled by onCreateDialog; each builds its dialog with an empty set of choices.
	 */
	private static final int DIALOG_SELECT_BILLER = 1213;
	private static final int DIALOG_SELECT_PURCHASE_PLAN = 1212;
	private static final String TAG = "SP_ST LicenseUi";
	public static final int RESULT_CODE_GO_License = getActivity_Go_ResultCode();


	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_License;
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	/**
	 * Assigned in onCreate and read by refreshLicenseInformation, which the lifecycle first
	 * reaches through onResume, after onCreate.
	 */
	private LmsConnector mLms;
	
	@Override
    protected int getContentViewResourceId() { return R.layout.license_information; }
	
	@Override
    protected int getBottomRowViewResourceId() { return R.layout.bottom_row_just_previous; }
	
	@Override
	protected int getFormTitleResourceId() { return R.string.license_activity_title; }

	@Override
	protected int getProgressImageResourceId() { return -1; }

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mLms = TrainerApplication.getLmsConnector();

		findViewById(R.id.enter_license_code_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onUserClickedEnterLicenseCode();
			}
		});
		
        View btn = findViewById(R.id.buy_license_button);
        btn.setEnabled(true);
        btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UiTools.showProductActivity(LicenseInfoUiActivity.this);
			}
		});

		
		// Update license with a key received through a license URI
		if(getIntent() != null)
    	{
			// We navigated from a URI
			if(getIntent().getData() != null)
			{
				Uri receivedLicenseScheme = getIntent().getData();
				// Validate host and scheme
				if("license".equals(receivedLicenseScheme.getHost()))
				{
					if("velbetec".equals(receivedLicenseScheme.getScheme()))
					{
						// The key is applied only if platform and vendor match this application
						String licenseKey = receivedLicenseScheme.getQueryParameter("key");
						String licensePlatform = receivedLicenseScheme.getQueryParameter("platform");
						String licenseVendor = receivedLicenseScheme.getQueryParameter("vendor");
						String platformString = Integer.toString(TrainerApplication.getApplicationDetails().getPlatform());
                        String vendorString = Integer.toString(TrainerApplication.getApplicationDetails().getVendorId());
                        
                        // A missing parameter comes back as null, so equals fails and the link is
                        // ignored. A mismatch is dropped without logging.
                        if(platformString.equals(licensePlatform) && vendorString.equals(licenseVendor))
                        {
                        	// licenseKey is null when the link has no key parameter. In that case
                        	// the update skips sending a key but still clears cached license data
                        	// and fetches the license again.
                        	performLicenseUpdateInThread(licenseKey);
                        }
					}
					else
					{
						// not valid scheme
						SpLog.d(getTag(), "Not a valid scheme (not velbetec)");
					}
				}
				else
				{
					// not valid host
					SpLog.d(getTag(), "Not a valid host (not license)");
				}
			}
			else
			{
				// unknown navigation
				SpLog.d(getTag(), "No data");
			}
    	}
    	else
    	{
    		// unknown navigation
    		SpLog.d(getTag(), "No intent");
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Refreshing on every resume updates the labels when the user returns from the product or
		// settings screens.
		SpAnalytics.trackPageView(getAnalyticsPageName());
		
		refreshLicenseInformation();
	}
	
	@Override
	protected String getAnalyticsPageName() { return "license_info"; }

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;

		switch(id)
		{
		case DIALOG_SELECT_PURCHASE_PLAN:
			result = UiTools.createBuyPlansSelectionDialog(null, this, new PurchasePlan[0], null);
			break;
		case DIALOG_SELECT_BILLER:
			result = UiTools.createBuyOptionsDialog(null, this, new ArrayList<>());
			break;
		default:
			result = super.onCreateDialog(id);
			break;
		}

		return result;
	}
	
	private void onUserClickedEnterLicenseCode()
	{
		ViewGroup viewGroup = (ViewGroup)this.getLayoutInflater().inflate(R.layout.custom_dialog_license_update, null);
				
		// Declared final so the OK listener below can read the typed code.
		final EditText input = (EditText)viewGroup.findViewById(R.id.input);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
	        .setIcon(R.drawable.icon_launcher)
	        .setTitle(R.string.license_enter_code_button_text)
	        .setView(viewGroup)
	        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {

	                // The special codes are matched case-insensitively, so "DEBUG" also opens the
	                // debug preferences. These codes are never sent for licensing.
	                String licenseCode = input.getText().toString();
					// Special codes: open debug preferences or show the easter egg
					if(licenseCode.equalsIgnoreCase("debug"))
					{
						Intent debug_prefs = new Intent(LicenseInfoUiActivity.this, SettingsUiActivity.class);
						debug_prefs.putExtra("PREFS_ID", R.layout.debug_prefs);
						startActivity(debug_prefs);
					}
					else if(licenseCode.equalsIgnoreCase("chewbacca"))
					{
						Toast note = Toast.makeText(getApplicationContext(), getString(R.string.easter_toast_message, getString(R.string.app_name)), Toast.LENGTH_LONG);
						note.show();
						SpLog.i(TAG, getString(R.string.easter_log_message, getString(R.string.easter_url)));
						Intent easterEgg = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.easter_url)));
						startActivity(easterEgg);
					}
					else
					{
						performLicenseUpdateInThread(licenseCode);
					}

	                // The dialog closes right away, and the update continues under its own
	                // spinner.
	                dialog.dismiss();
	            }
	        })
	        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int whichButton) {
	                dialog.dismiss();
	            }
	        })
	        .create();
        
        alertDialog.show();

	}
    
    protected void performLicenseUpdateInThread(final CharSequence newLicenseKey) {
		// Created and shown on the UI thread before the worker starts. Only the Runnable posted
		// from the finally block dismisses it.
		final ProgressDialog waitDialog = PopupsCreator.createSpinnerDialog(this, "", getText(R.string.updating_license_information));
		waitDialog.show();

		new Thread(){
			public void run() {
				boolean refreshRequired = false;
				CharSequence errorMessage = null;
				CharSequence successMessage = null;
				CharSequence runnableText = null;
				CharSequence runnableTitle = null;

				try
				{
					super.run();

					LmsConnector lms = TrainerApplication.getLmsConnector();
					UserDataManager userData = lms.getUserData();
					// A null or empty key skips the server update, so the run only reloads the
					// current license.
					if (!TextUtils.isEmpty(newLicenseKey))
					{
						Licensing.updateLicense(userData.getCurrentLmsSessionId(), newLicenseKey.toString(), "Vendor");
					}
					// Set before the cached data is cleared. If updateLicense throws, the labels
					// are not reloaded. If clearing or requestLicense throws, they are, because
					// the cache may already be empty.
					refreshRequired = true;
					((VelbeTecSQLiteConnection)userData).clearLicenseData();
					((VelbeTecSQLiteConnection)userData).clearLmsSessionData();
					// A null response sets neither message. The finally block then picks the
					// success title with null text, and the popup is skipped because the text is
					// empty.
					Licensing.LicenseDataResponse lic  = lms.requestLicense();
					if(lic != null && lic.ResultCode != 0)
					{
						// The LMS still answers with no valid licence (3: expired)
						errorMessage = LicenseInfoUiActivity.this.getString(R.string.error_lms_error_code, lic.ResultCode);
					} else if(lic != null)
					{
						Context context = getApplicationContext();
						// ExpirationUtcTime is formatted the same way refreshLicenseInformation
						// formats the stored expiration time.
						String expirationDate = Licensing.getVelbeTecDateString(context, lic.ExpirationUtcTime);
						successMessage = LicenseInfoUiActivity.this.getString(
								R.string.bought_new_license_body, expirationDate);
					}
				} catch (IOException e) {
					e.printStackTrace();
					errorMessage = LicenseInfoUiActivity.this.getText(R.string.error_unable_to_connect);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					errorMessage = LicenseInfoUiActivity.this.getText(R.string.error_can_not_understand_server_response);
				} catch (FailedLmsServiceCallException e) {
					e.printStackTrace();
					// Code 7 gets its own rejection message. Any other code, for example 5, is
					// shown as a number in the generic LMS error text.
					switch(e.getLmsErrorCode())
					{
					case 7: // license rejected
						errorMessage = LicenseInfoUiActivity.this.getString( R.string.error_lms_error_license_rejected);
						break;
					default:
						errorMessage = LicenseInfoUiActivity.this.getString( R.string.error_lms_error_code, e.getLmsErrorCode());
						break;
					}
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
					errorMessage = LicenseInfoUiActivity.this.getText(R.string.error_can_not_understand_server_response);
				} catch (SAXException e) {
					e.printStackTrace();
					errorMessage = LicenseInfoUiActivity.this.getText(R.string.error_can_not_understand_server_response);
				} finally
				{
					// The finally block also runs when an exception escapes the catches, so the
					// spinner is still dismissed in that case. An empty errorMessage selects the
					// success title.
					if(TextUtils.isEmpty(errorMessage)) {
					runnableTitle = getString(R.string.bought_new_license_title, getString(R.string.app_name));
					runnableText = successMessage;
					} else
					{
						runnableTitle = getText(R.string.error_oops_title);
						runnableText = errorMessage;
					}

					// Copied into final locals so the anonymous Runnable can capture them.
					final boolean runnableRefreshRequired = refreshRequired;
					final CharSequence runnableText2 = runnableText;
					final CharSequence runnableTitle2 = runnableTitle;

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Views may only be touched on the UI thread, so dismissing,
							// refreshing and the popup all run inside this Runnable.
							waitDialog.dismiss();
							if (runnableRefreshRequired)
								refreshLicenseInformation();
							if(!TextUtils.isEmpty(runnableText2)) {
								PopupsCreator.showPopup(LicenseInfoUiActivity.this, runnableTitle2, runnableText2, -1);
							}
						}
					});
				}
				};
			}.start();
	}
	
    private void refreshLicenseInformation() {
    	TextView expireDateTextView = (TextView)findViewById(R.id.license_expire_date);
    	TextView expireLicenseTextView = (TextView)findViewById(R.id.license_will_expire_text);
    	// Stored as UTC milliseconds and compared with System.currentTimeMillis(). A time one
    	// second in the past counts as expired, while a time equal to now does not.
    	long expireTime_ms = mLms.getUserData().getLicenseExpirationUtcTime();
		String licenseText;
        String expireDateText;
    	if(expireTime_ms < System.currentTimeMillis())
    	{
    		licenseText = getString(R.string.license_expired);
    		expireDateText = getString(R.string.license_expired_some_features_will_not_work);
    		expireDateTextView.setTextColor(Color.RED);
    		expireDateTextView.setTypeface(expireDateTextView.getTypeface(), Typeface.BOLD);
    	}
    	else
    	{
    		expireDateText = Licensing.getVelbeTecDateString(getApplicationContext(), expireTime_ms);
    		// A license that is still valid is labelled as either a full license or a trial.
    		if(LmsConnectorImpl.isApplicationContentFullyLicensed()) {
				licenseText = getString(R.string.license_expire_on);
			} else {
				licenseText = getString(R.string.license_trial_expire_on);
			}
    		// Color and weight are reset because an earlier refresh may have left this same view
    		// red and bold.
    		expireDateTextView.setTextColor(getResources().getColor(R.color.sub_title_text));
    		expireDateTextView.setTypeface(expireDateTextView.getTypeface(), Typeface.NORMAL);
    	}
    	
    	expireDateTextView.setText(expireDateText);
    	expireDateTextView.invalidate();
    	expireLicenseTextView.setText(licenseText);
    	expireLicenseTextView.invalidate();
    }


	@Override
	protected void onUserClickedPrevious() {
		// Going back reports RESULT_CANCELED to the caller and closes the screen.
		setResult(Activity.RESULT_CANCELED);
		finish();
	}

}
