/*
 * Shared base for the credentials screens that drives an asynchronous LmsSignIn and turns its
 * outcome into navigation or popups. onUserClickedRegisterUser shows a progress spinner, remembers
 * the registration values and starts the sign-in; LmsSignIn then calls onFinished on this activity
 * as its listener. onFinished hides the spinner and then finishes with result 0, offers Retry or
 * Settings after a network problem, or shows an error popup chosen by the server error code.
 * Server messages are forwarded to an LmsServerMessagesListener built in onCreate, so those
 * callbacks need onCreate to have run. It also supplies email-format validation and the support
 * and Previous handlers.
 */
package com.velbetec.speechtrainer.ui.credentials;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsConnector;
import com.velbetec.speechtrainer.lms.LmsSignIn;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.ui.SettingsUiActivity;
import com.velbetec.speechtrainer.ui.UiActivityBase;
import com.velbetec.speechtrainer.ui.helpers.LmsServerMessagesListener;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base class for the credentials screens of this package
 *
 */
public abstract class CredentialsUiActivityBase extends UiActivityBase 
	implements LmsSignIn.LmsSignInListener {
	
	/**
	 * Taken from TrainerApplication in onCreate; null until then.
	 */
	private LmsConnector mLms;
	private LmsServerMessagesListener mMessagesListner;
	/**
	 * Set by showSpinningProgressWindow and dismissed by hideProgressSpinner; stays null if no
	 * spinner was ever shown.
	 */
	private ProgressDialog mSpinnerWindow = null;
	/** The registration parameters of the last sign-in, which Retry passes again */
	private String mUsernameForRegister;
	private String mPasswordForRegister;
	private String mEmailForRegister;
	private boolean mDefaultRegister;

    /**
     * Accepts a local part that starts with a word character or hyphen and ends with a word
     * character, then '@', one or more domain labels each followed by a dot, and a final suffix of
     * 2 to 4 letters. A host with no dot after '@' fails, as does a 5-letter or numeric suffix;
     * letter case is ignored by the compiled pattern.
     */
    private final static String EMAIL_REGEX_EXPRESSION = "^[\\w_\\-]([\\w_\\-\\.\\+])*[\\w]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
	private static final Pattern EMAIL_REGEX_PATTERN = Pattern.compile(EMAIL_REGEX_EXPRESSION, Pattern.CASE_INSENSITIVE);

	
	@Override
	protected int getTopRowViewResourceId() {
		return -1; // Default view uses the default layout
	}
	
	@Override
	protected int getFormTitleResourceId() {
		return -1; // Using default layout that lacks title
	}
	
	@Override
	protected int getProgressImageResourceId() {
		return -1; // Independent of this activity
	}
	
	/**
	 * @return Same as {@link TrainerApplication#getLmsConnector()}
	 */
	protected LmsConnector getLmsConnector() {
		return mLms;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mMessagesListner = new LmsServerMessagesListener(this);

		mLms = TrainerApplication.getLmsConnector();
	}
	
	/**
	 * Call only once the layout holding support_text is inflated, since findViewById returns null
	 * otherwise and the listener call throws; a click only reports a Login feedback event.
	 */
	protected void setSupportAnalytics() {
		// On support on-click
		TextView supportText = (TextView)findViewById(R.id.support_text);
		supportText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v){
				SpAnalytics.onFeedback(SpAnalytics.FeedbackAction.Login, 0);
			}
		});
	}
	
	/**
	 * Small helper method to check if a CharSequence
	 * is made of a valid email string
	 * @return true if it's so
	 */
	public static boolean checkUserNameValidity(CharSequence testSubject) {
		// matches() requires the whole sequence to fit the pattern, not just a substring; a null
		// argument makes Pattern.matcher throw.
		Matcher matcher = EMAIL_REGEX_PATTERN.matcher(testSubject);
		return (matcher.matches());
	}

	protected void showSpinningProgressWindow() {
    	// Replaces any earlier reference, so hideProgressSpinner dismisses only the dialog stored
    	// last.
    	mSpinnerWindow = PopupsCreator.createSpinnerDialog(this, 
    			getText(R.string.sign_in_progress_title), getText(R.string.sign_in_progress_message));
    	mSpinnerWindow.show();
	}

	

	@Override
	protected void onUserClickedPrevious() {
		// Reports StartupUserSelectionUiActivity's result code to the calling activity before
		// closing.
		setResult(StartupUserSelectionUiActivity.RESULT_CODE_GO_StartupSelectionType);
		finish();
	}

	
	@Override
	public void onLmsMessage(int titleResourceId, int messageResourceId,
			Object... formatArgs) {
		mMessagesListner.onLmsMessage(titleResourceId, messageResourceId, formatArgs);		
	}

	@Override
	public void onLmsMessage(int errorCode, String message) {
		mMessagesListner.onLmsMessage(errorCode, message);		
	}

	@Override
	public void onLmsMessage(String title, String message) {
		mMessagesListner.onLmsMessage(title, message);		
	}

	@Override
	public Context getAppContext() {
		return getApplicationContext();
	}


	
	@Override
	public void onFinished(LmsSignIn signer) {
		// Hidden before any outcome branch so the spinner is gone whether sign-in succeeded or
		// failed.
		hideProgressSpinner();

		if (signer.hasFinishedSuccessfully()) {
			// The sign-in operation has finished successfully. This screen is done!
			
			// Report the client progress to the server from the UI thread
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TrainerApplication.getLmsConnector().reportClientProgress(CredentialsUiActivityBase.this.getApplicationContext());
				}
			});
			setResult(0);
			finish(); // finish this activity
		} else if (signer.hasFinishedWithNetworkProblem()) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PopupsCreator.showPopup(CredentialsUiActivityBase.this,
							R.drawable.icon_launcher,
							getText(R.string.sign_in_failed_network_title),
							getText(R.string.sign_in_failed_network_body),
							PopupsCreator.POPUP_DISMISS_BY_YES_NO_BUTTON, new PopupsCreator.OnPopupClosedListener() {
								
								@Override
								public void onPopupClosed(int action) {
									// Yes carries the Retry label and No the Settings label, from
									// the two trailing arguments. Retry builds a fresh LmsSignIn
									// from the values saved in onUserClickedRegisterUser, with
									// this activity again as listener, so its result returns
									// through onFinished; any other dismissal ends the screen.
									if (action == PopupsCreator.POPUP_DISMISSED_BY_YES_BUTTON) {
										// Retry button was clicked
										LmsSignIn signiner = new LmsSignIn(CredentialsUiActivityBase.this,
												mUsernameForRegister, mPasswordForRegister, mEmailForRegister, mDefaultRegister);
										signiner.doLoginAsync();										
									}
									else if (action == PopupsCreator.POPUP_DISMISSED_BY_NO_BUTTON) {
										Intent i = new Intent(getApplicationContext(),SettingsUiActivity.class);
										startActivity(i);
									}
									else
									{									
										finish(); // This is a final failure
									}
								}
							}, getText(R.string.retry), getText(R.string.settings));
				}
			});
			
		} else {
			CharSequence title;
			CharSequence message;
			// The server error code picks the texts: an existing user name gets the register title
			// and message, which subclasses can override, and any unlisted code falls back to the
			// generic sign-in failure text.
			switch(signer.getLmsErrorCode()) {
				case LmsErrorCodes.ERROR_User_credentials_invalid:
					title = getLoginFailedTitle();
					message = getText(R.string.sign_in_failed_credentials_body);
					break;
				case LmsErrorCodes.ERROR_User_has_too_many_devices:
					title = getLoginFailedTitle();
					message = getText(R.string.sign_in_failed_too_many_devices_body);
					break;
				case LmsErrorCodes.ERROR_Existing_user_name:
					title = getRegisterFailedTitle();
					message = getRegisterFailedMessage();
					break;
				default:
					title = getLoginFailedTitle();
					message = getText(R.string.sign_in_failed_body);
			}
			final CharSequence popupTitle = title;
			final CharSequence popupMessage = message;
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PopupsCreator.showPopup(CredentialsUiActivityBase.this,
							popupTitle, popupMessage,
							PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON, null /* Only one button to close the popup */);
					// The recognizer channel is released only on this failure path, after the
					// popup is shown.
					RecognizerChannelProvider.releaseChannel();
				}
			});
		}
	}
	
	protected CharSequence getLoginFailedTitle() {
		return getText(R.string.sign_in_failed_title);
	}
	
	protected CharSequence getRegisterFailedTitle() {
		return getText(R.string.register_failed_title);
	}
	
	protected CharSequence getRegisterFailedMessage() {
		// Formats the support email from resources into the message.
		return getString(R.string.sign_in_failed_register_body, getString(R.string.support_email));
	}

	protected void hideProgressSpinner() {
    	// Hide the spinning wheel
		if (mSpinnerWindow != null) {
			mSpinnerWindow.dismiss();
		}		
	}
	
	protected void onUserClickedRegisterUser(String username, String password, String email, boolean defaultUser) {
		// Start showing spinning window - notifying user that we're doing something
		showSpinningProgressWindow();
		// Saved before the sign-in starts so a Retry in onFinished can resend the same values.
		mUsernameForRegister = username;
		mPasswordForRegister = password;
		mEmailForRegister = email;
		mDefaultRegister = defaultUser;
		LmsSignIn signer = new LmsSignIn(this,username,password,email,defaultUser);
		signer.doLoginAsync();
	}
}
