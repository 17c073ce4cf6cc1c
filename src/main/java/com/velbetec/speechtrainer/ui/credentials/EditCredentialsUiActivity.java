/*
 * Change-credentials screen that reuses the registration form and its validation, relabels it, and
 * puts a logout link in the bottom row. onCreate keeps the screen only for the sp_login and
 * must_login authentication types and sends users still on default credentials to the startup
 * selection screen. onResume fills the username from stored user data. Submitting calls
 * changeCredentials in a background AsyncTask instead of signing in. It then shows a success popup
 * that closes the screen, or an error popup chosen by exception type and server error code.
 */
package com.velbetec.speechtrainer.ui.credentials;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Screen for changing the user's credentials
 */
public class EditCredentialsUiActivity extends CreateUserUiActivity {

	static private final String TAG = "SP_ST EditCredentialsUiActivity";
	public static final int RESULT_CODE_GO_EditUser = getActivity_Go_ResultCode();
	/**
	 * Intent extra that, when false, hides and disables the logout link; a missing extra counts as
	 * true.
	 */
	public static final String KEY_ALLOW_LATER = "KEY_ALLOW_LATER";
	
	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_CreateUser;
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected int getBottomRowViewResourceId() {
		return R.layout.bottom_row_previous_logout;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		TextView title = (TextView) findViewById(R.id.register_title);
		title.setText(R.string.change_creds_title);
		Button regButton = (Button) findViewById(R.id.btn_register_new_user);
		regButton.setText(R.string.change_creds_button_text);

    	boolean allowLater = getIntent().getBooleanExtra(KEY_ALLOW_LATER, true);

    	// Handling the logout button
		View logouter = findViewById(R.id.bottom_signout_link);		
		if (allowLater) {
			logouter.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Throws away all current user configuration and restarts the application
					SpLog.d(TAG, "Signing out user, and clearing user-data");
					// User data is cleared first and the restart comes last in the handler.
					TrainerApplication.getLmsConnector().getUserData().clearUserData();
					SpLog.d(TAG, "Restarting application...");
					TrainerApplication.restart();
				}
			});
		} else {
			logouter.setEnabled(false);
			logouter.setVisibility(View.INVISIBLE);
		}
		
    	// Any other authentication_type value closes the screen at once.
    	if (getString(R.string.authentication_type).equals("sp_login") || 
    		(getString(R.string.authentication_type).equals("must_login"))) {
    		// Classic behavior this is fine
			LmsConnector lms = TrainerApplication.getLmsConnector();
	    	
			if (lms.getUserData().isDefaultCredentials()) {
				// Default credentials mean that the user hasn't selected a permanent
				// account on the register/create user screen. Redirect him there.
				Intent i = new Intent(getApplicationContext(),StartupUserSelectionUiActivity.class);
				// finish() does not return from onCreate, so setSupportAnalytics below still runs
				// after the redirect.
				startActivity(i);
				finish();
			}
			
			setSupportAnalytics();
    	} else {
    		// Bad configuration
    		finish();
    	}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		SpAnalytics.trackPageView(getAnalyticsPageName());
		// Setting the text fires the shared TextWatcher, so the form is revalidated with the
		// stored username.
		mRegisterUsername.setText(getLmsConnector().getUserData().getUsername());
	}
	
	@Override
	protected String getAnalyticsPageName() {
		return "edit_user";
	}	
	
	@Override
	protected void onUserClickedRegisterUser(String username, String password, String email, boolean defaultUser) {
    	showSpinningProgressWindow();
		// The task reads the form fields when execute is called, passing the username field as the
		// new email in params[0] and the password in params[1].
		new AsyncTask<String, Void, Exception>() {
			
			// Written in doInBackground and read in onPostExecute, which AsyncTask runs on the UI
			// thread after the background work ends.
			boolean mSameUsername = false;

			@Override
			protected Exception doInBackground(String... params) {
				try {
					String newEmail = params[0];
					String newPassword = params[1];
					LmsConnector lms = TrainerApplication.getLmsConnector();
					UserDataManager userData = lms.getUserData();
					String oldUsername = userData.getUsername();
					Credentials.CredentialsResponse response = lms.changeCredentials(newEmail, newPassword, false);
					// The comparison ignores case, so a change that only alters letter case counts
					// as the same username and shows the not-changed message.
					mSameUsername = oldUsername.equalsIgnoreCase(response.Username);
					return null;
				} catch (IOException | XmlPullParserException | FailedLmsServiceCallException
						| ParserConfigurationException | SAXException e) {
					// Failures are returned rather than thrown so onPostExecute can choose the
					// popup on the UI thread.
					return e;
				}
			}
			
			protected void onPostExecute(Exception result) {
				super.onPostExecute(result);
				hideProgressSpinner();
				// null means changeCredentials returned; when the username changed, the message
				// names the username field's current text.
				if (result == null) {
					PopupsCreator.showPopup(EditCredentialsUiActivity.this,
							getText(R.string.change_creds_done_title),
							mSameUsername
							? getText(R.string.change_creds_done_email_not_changed_message)
							: getString(R.string.change_creds_done_email_changed_message, mRegisterUsername.getText()),
							PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON,
							new PopupsCreator.OnPopupClosedListener() {
								
								@Override
								public void onPopupClosed(int action) {
									setResult(0);
									finish();
								}
								
							});
				} else {
					result.printStackTrace();
					String message;
					String title;
					// Server-reported failures map by error code to specific messages, each
					// formatted with the support email, and every other exception gets the generic
					// server-error texts.
					if (result instanceof FailedLmsServiceCallException) {	
						title = getString(R.string.change_creds_failed_title);
						FailedLmsServiceCallException e = (FailedLmsServiceCallException)result;
						switch (e.getLmsErrorCode()) {
						case LmsErrorCodes.ERROR_Existing_user_name:
							message = getString(R.string.change_creds_failed_message_username_taken, getString(R.string.support_email));
							break;
						case LmsErrorCodes.ERROR_Invalid_user_name:
							message = getString(R.string.change_creds_failed_message_invalid_user, getString(R.string.support_email));
							break;
						case LmsErrorCodes.ERROR_Invalid_password:
							message = getString(R.string.change_creds_failed_message_invalid_password, getString(R.string.support_email));
							break;
						case LmsErrorCodes.ERROR_User_credentials_invalid:
							message = getString(R.string.change_creds_failed_message_user_does_not_exist, getString(R.string.support_email));
							break;
						default:
							message = getString(R.string.change_creds_failed_message, getString(R.string.support_email));
							break;
						}
					} else {	
						// Unknown error
						title = getString(R.string.reset_fail_title_server_error);
						message = getString(R.string.reset_fail_message_server_error, getString(R.string.support_email));
					}
					
					// Unlike the success path, this branch passes no close listener and does not
					// call finish.
					PopupsCreator.showPopup(EditCredentialsUiActivity.this,
							title,message,PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON);


				}
			}

		}.execute(mRegisterUsername.getText().toString(), mRegisterPassword.getText().toString());
	}

}
