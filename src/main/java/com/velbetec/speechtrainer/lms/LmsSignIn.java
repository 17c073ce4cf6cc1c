/*
 * Runs LMS sign-in on one background thread: it waits for application initialization to settle,
 * optionally registers a user, authenticates for an LMS session, then fetches license data and
 * reports it to the listener, possibly activating a trial license. The thread writes the result
 * fields and the hasFinished getters read them. Those getters throw until mPollerRunning turns
 * false in the thread's finally block, right before onFinished is called. setParams changes the
 * values the thread reads, so it belongs before doLoginAsync.
 */
package com.velbetec.speechtrainer.lms;

import android.content.Context;
import android.text.TextUtils;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Licensing;
import com.velbetec.speechtrainer.ApplicationInitializer;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 *  This asynchronous task is responsible for performing the LMS sign in/sign
 *  up and post processing tasks. It optionally registers a new user, then
 *  authenticates for an LMS session.<br/>
 *  Next it will try to refresh the license data.
 * 
 * @see UserDataManager
 */
public class LmsSignIn {
	private static final String TAG = "LmsSignIn";

	/**
	 * Besides receiving server messages, the listener supplies the Context used for string
	 * resources and license date formatting.
	 */
	public static interface LmsSignInListener extends LmsConnector.LmsMessageListener {
		/**
		 * Called when the sign in process is done. It will be done if some
		 * kind of odd situation occurs (like network errors or invalid signin)
		 * or if it was completed successfully. It will be called regardless 
		 * whether license initialization was successful and MRCP server
		 * connection was successful
		 * @param originator the object that just finished.
		 */
		void onFinished(LmsSignIn originator);
		Context getAppContext();
	}

	/**
	 * An empty or null username means no registration is attempted; the password, email and
	 * default flag are then unused.
	 */
	private String mUsernameForRegisterring;
	private String mPasswordForRegisterring;
	private String mUserEmail;
	private boolean mIsDefaultRegisterring;
	private final LmsSignInListener mUiInteractions;

	public LmsSignIn(LmsSignInListener messagesListener,
			final String usernameForRegister,
			final String passwordForRegister,
			final String email,
			boolean defaultRegister) {
		mUsernameForRegisterring = usernameForRegister;
		mPasswordForRegisterring = passwordForRegister;
		mUserEmail = email;
		mIsDefaultRegisterring = defaultRegister;
		mUiInteractions = messagesListener;
	}

	public LmsSignIn(LmsSignInListener messagesListener) {
		// With a null username the run skips registration and only authenticates.
		this(messagesListener, null, null, null, false);
	}

	public void setParams(final String usernameForRegister,
			final String passwordForRegister,
			final String email,
			boolean defaultRegister) {
		mUsernameForRegisterring = usernameForRegister;
		mPasswordForRegisterring = passwordForRegister;
		mUserEmail = email;
		mIsDefaultRegisterring = defaultRegister;
	}

	public void doLoginAsync() {
		// Always starts the same Thread object, so a second call on one instance throws
		// IllegalThreadStateException.
		mSignInThread.start();
	}

	/**
	 * Volatile, and cleared only after all result fields are written, so a thread that sees
	 * isFinished() true also sees those results.
	 */
	private volatile boolean mPollerRunning = true;
	/**
	 * First holds whether initialization finished without failure, then is narrowed by login
	 * success, and ends as the overall result.
	 */
	private boolean mPollerSuccess = false;
	private boolean mNetworkError = false;
	private boolean mLoginSuccess = false;
	private boolean mRegisterSuccess = false;
	/**
	 * Set only from a FailedLmsServiceCallException and stays 0 on every other path.
	 */
	private int mLmsErrorCode = 0;

	private Thread mSignInThread = new Thread() {
		@Override
		public void run() {
			ApplicationInitializer init = TrainerApplication.getIniter();
			// Polls every 250 ms with no timeout; an interrupt is only printed and the loop keeps
			// waiting.
			while (!init.isInitializationDone() && !init.isInitializationFailed()) {
				try {
					Thread.sleep(250);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			final LmsConnector lms = TrainerApplication.getLmsConnector();
			// Attached before any LMS call so messages produced during registration and login
			// reach the listener.
			lms.setOnServerMessageListener(mUiInteractions);
			try {
				mPollerSuccess = init.isInitializationDone();
				// Registration runs only if initialization succeeded and a username was given;
				// otherwise registration counts as passed so the login check can proceed.
				if (mPollerSuccess && !TextUtils.isEmpty(mUsernameForRegisterring)) {
					SpLog.i(TAG, "Will first try to register a new user with username " + mUsernameForRegisterring);
					mRegisterSuccess = (mPollerSuccess && lms.registerNewUser(mUsernameForRegisterring, mPasswordForRegisterring, mUserEmail, mIsDefaultRegisterring));
				}
				else
					mRegisterSuccess = true;	// No registration needed
				// Short-circuit evaluation means authentication is attempted only when both
				// earlier steps succeeded.
				mLoginSuccess = (mPollerSuccess && mRegisterSuccess && lms.authenticateForLmsSessionId());
				mPollerSuccess = (mPollerSuccess && mLoginSuccess);
				if (mPollerSuccess) {
					// Pull license data to obtaining license unit types and
					// session
					Licensing.LicenseDataResponse lic;
					try {
						lic = lms.requestLicense();
						// Check whether the MRCP connection is ready
						RecognizerChannelProvider.RecognizerChannelState 	mrcpState = RecognizerChannelProvider.getChannel().waitForConnection(500);
						if (mrcpState == RecognizerChannelProvider.RecognizerChannelState.Connected)
							SpLog.d(TAG, "MRCP connection is ready.");
						else
							// Not fatal here, the connection may become ready later
							SpLog.d(TAG, "MRCP connection is not ready, but it is not important now, it may be ready later.");
					} finally {
						lms.setOnServerMessageListener(null);
					}
					if (lic != null) {
						// ExpirationUtcTime is compared with System.currentTimeMillis(), so it is
						// epoch milliseconds; an expired license is only logged and no message is
						// sent.
						if (lic.ExpirationUtcTime < System.currentTimeMillis())
							SpLog.w(TAG, "New license information has been received (it is expired!):\n" +
									"Result: " + lic.ResultCode + "\n" + 
									"ExperationUtcTime: " + lic.ExpirationUtcTime + "\n" +
									"Username: " + lic.Username + "\n" +
									"Signature: " + lic.Signature + "\n" +
									"Units count: " + lic.Units.length + "\n" +
									"Trial: " + lic.TrialLicense);
						else {
							SpLog.i(TAG, "New license information has been received:\n" +
									"Result: " + lic.ResultCode + "\n" + 
									"ExperationUtcTime: " + lic.ExpirationUtcTime + "\n" +
									"Username: " + lic.Username + "\n" +
									"Signature: " + lic.Signature + "\n" +
									"Units count: " + lic.Units.length + "\n" +
									"Trial: " + lic.TrialLicense);
							Context ctx = mUiInteractions.getAppContext();
							final String dateString = Licensing.getVelbeTecDateString(ctx, lic.ExpirationUtcTime);
							// For a trial license, a non-empty
							// automatic_new_user_license_activation resource is used as the
							// activation value; an empty one leads to the trial notice instead.
							if (lic.TrialLicense) {
								// If automatic license activation is required...
								String automaticLicenseActivation = ctx.getString(R.string.automatic_new_user_license_activation);
								if (!TextUtils.isEmpty(automaticLicenseActivation)) {
									SpLog.i(TAG, "Activating user license....");
									UserDataManager userData = lms.getUserData();
									// Activate the new license.
									Licensing.updateLicense(userData.getCurrentLmsSessionId(),
											automaticLicenseActivation, 
											"Appstore");
									// Drop the cached license and session data, and refresh all licensing data to get the new one
									((VelbeTecSQLiteConnection)userData).clearLicenseData();
									((VelbeTecSQLiteConnection)userData).clearLmsSessionData();
									// Because the cached license and session data were just
									// cleared, this request fetches the license again from the
									// server; a null reply sends no message.
									lic = lms.requestLicense();
									if (lic != null) {
										// Will report the (fresh) license data to the user.
										SpLog.i(TAG, "License activation information has been received:\n" +
												"Result: " + lic.ResultCode + "\n" + 
												"ExperationUtcTime: " + lic.ExpirationUtcTime + "\n" +
												"Username: " + lic.Username + "\n" +
												"Signature: " + lic.Signature + "\n" +
												"Units count: " + lic.Units.length + "\n" +
												"Trial: " + lic.TrialLicense);
										// The body resource is formatted with the new expiry date
										// and the app name.
										mUiInteractions.onLmsMessage(R.string.new_license_title, 
												R.string.new_license_body,
												Licensing.getVelbeTecDateString(ctx, lic.ExpirationUtcTime),
												ctx.getString(R.string.app_name));
									}
								}
								else {
									mUiInteractions.onLmsMessage(R.string.new_trial_license_title, 
											ctx.getString(R.string.new_trial_license_body, dateString, ctx.getString(R.string.app_name)));
								}
							}
							else {
								mUiInteractions.onLmsMessage(R.string.new_license_title, 
								R.string.new_license_body,
								Licensing.getVelbeTecDateString(ctx, lic.ExpirationUtcTime),
								ctx.getString(R.string.app_name));
							}
						}
					}
				}
			} catch (IOException e) {
				// Only an IOException marks a network problem; parser failures below fail the
				// sign-in without setting it.
				mNetworkError = true;
				mPollerSuccess = false;
				// Zero is reported as the error code whenever no LMS error code is available.
				SpAnalytics.onSigninFailed(0);
				e.printStackTrace();
			} catch (XmlPullParserException e) {
				mPollerSuccess = false;
				SpAnalytics.onSigninFailed(0);
				e.printStackTrace();
			} catch (FailedLmsServiceCallException e) {
				// An LMS service failure clears register and login success even if registration
				// had already succeeded, and records the server's code.
				mPollerSuccess = false;
				mLoginSuccess = false;
				mRegisterSuccess = false;
				mLmsErrorCode = e.getLmsErrorCode();
				SpAnalytics.onSigninFailed(mLmsErrorCode);
				e.printStackTrace();
			} catch (ParserConfigurationException e) {
				mPollerSuccess = false;
				SpAnalytics.onSigninFailed(0);
				e.printStackTrace();
			} catch (SAXException e) {
				mPollerSuccess = false;
				SpAnalytics.onSigninFailed(0);
				e.printStackTrace();
			} finally {
				// Runs on every outcome, including unchecked exceptions, and clears the flag
				// before onFinished so the listener may call the getters.
				mPollerRunning = false;
				mUiInteractions.onFinished(LmsSignIn.this);
			}
		}
	};

	public boolean isFinished() {
		return !mPollerRunning;
	}

	public boolean hasFinishedWithNetworkProblem() {
		// Each result getter throws while the thread is still running.
		if (!isFinished())
			throw new RuntimeException("Sign-in still in progress!");
		return mNetworkError;
	}

	public boolean hasFinishedSuccessfully() {
		if (!isFinished())
			throw new RuntimeException("Sign-in still in progress!");
		return mPollerSuccess;
	}

	public boolean hasFinishedWithLoginSuccess() {
		if (!isFinished())
			throw new RuntimeException("Sign-in still in progress!");
		return mLoginSuccess;
	}

	public boolean hasFinishedWithRegisterSuccess() {
		if (!isFinished())
			throw new RuntimeException("Sign-in still in progress!");
		return mRegisterSuccess;
	}
	
	/**
	 * Unlike the other getters, this one does not check that the run has finished.
	 */
	public int getLmsErrorCode() {
		return mLmsErrorCode;
	}
}
