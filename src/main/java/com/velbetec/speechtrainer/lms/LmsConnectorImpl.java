package com.velbetec.speechtrainer.lms;

import android.content.Context;
import android.text.TextUtils;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.Authentication;
import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.Licensing;
import com.velbetec.lms.services.LmsErrorCodes;
import com.velbetec.lms.services.UnitsData;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.unit.UnitsProvider;
import com.velbetec.speechtrainer.userdata.UserDataManager;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Default implementation of {@link LmsConnector} that works against the VelbeTec LMS services.
 */
public class LmsConnectorImpl implements LmsConnector {

	private static final String TAG = "SP_ST LmsCnct";

	private LmsMessageListener mServerMessagesListener;
	
	@Override
	public void setOnServerMessageListener(LmsMessageListener listener) {
		mServerMessagesListener = listener;
	}

	/* (non-Javadoc)
	 * @see com.velbetec.speechtrainer.lms.LmsConnector#getUserData()
	 */
	@Override
	public UserDataManager getUserData() {
		// Each call goes to the application-wide instance. The casts to
		// VelbeTecSQLiteConnection elsewhere in this class assume it is that type.
		return TrainerApplication.getUserData();
	}
	
	/* (non-Javadoc)
	 * @see com.velbetec.speechtrainer.lms.LmsConnector#registerNewUser(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	@Override
	public boolean registerNewUser(String usernameForRegisterring, String passwordForRegisterring, String email, boolean isDefaultRegisterring) throws IOException, XmlPullParserException, FailedLmsServiceCallException {
		String imei = TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
		SpLog.i(TAG, "I'll try to register with IMEI " + imei + " and username "+usernameForRegisterring+"...");
		Credentials.CredentialsResponse regResponse = Credentials.register(usernameForRegisterring, passwordForRegisterring, email);
		// The server-returned username and password are stored as they are. Unlike
		// changeCredentials, there is no fallback to the entered values.
		String serverUsername = regResponse.Username;
		String serverPassword = regResponse.Password;
		((VelbeTecSQLiteConnection)getUserData()).setCredentials(serverUsername, serverPassword, isDefaultRegisterring);
		// Always returns true; failures surface only as exceptions.
		return true;
	}
	
	/* (non-Javadoc)
	 * @see com.velbetec.speechtrainer.lms.LmsConnector#Logout()
	 */
	@Override
	public void Logout(){
	}

	/* (non-Javadoc)
	 * @see com.velbetec.speechtrainer.lms.LmsConnector#requestLicense()
	 */
	@Override
	public Licensing.LicenseDataResponse requestLicense() throws IOException, XmlPullParserException, FailedLmsServiceCallException,ParserConfigurationException, SAXException {
		// Only request a new license if the stored one has expired;
		// otherwise there is nothing to do and null is returned:
		Licensing.LicenseDataResponse data = null;
		long expirationTime = getUserData().getLicenseExpirationUtcTime();
		// A stored expiration equal to the current time is not yet treated as expired, so no
		// request is made.
		if (timePassed(expirationTime)) {
			SpLog.i(TAG, "License is invalid (expiration time: "+expirationTime+", while now it is "+System.currentTimeMillis()+"). Retreiving new license...");
			if( ensureAuthenticatedForLmsSessionId() ) {
				// We now have a valid session ID, so we can contine with the request:
				SpLog.i(TAG, "Requesting a license data....");
				// This reads the session ID that ensureAuthenticatedForLmsSessionId may have just
				// stored.
				data = Licensing.requestLicense(getUserData().getCurrentLmsSessionId());
				SpLog.d(TAG, "License signature is " + data.Signature
						+ " for units '" + longArrayToString(data.Units)
						+ "' result: " + data.ResultCode);
				// Update the license data (0 = success):
				if (data.ResultCode == 0) {
					((VelbeTecSQLiteConnection)getUserData()).setLicenseData(data.Signature, data.ExpirationUtcTime, data.Units,data.TrialLicense);
				} else
					((VelbeTecSQLiteConnection)getUserData()).clearLicenseData();
				// report the new license state to analytics.
				SpAnalytics.LicenseState licenseState;
				// The analytics state is read back from the stored data after the update or clear
				// above, not taken directly from the response.
				if (getUserData().isLicenseExpired())
					licenseState = SpAnalytics.LicenseState.Expired;
				else if (getUserData().isTrialLicense())
					licenseState = SpAnalytics.LicenseState.Trial;
				else
					licenseState = SpAnalytics.LicenseState.Licensed;
				SpAnalytics.setLicenseState(licenseState);
			}
		}
		// Returns null when the license has not expired or no session could be obtained. A
		// non-zero ResultCode still returns the response, after the stored license has been
		// cleared.
		return data;
	}

	/**
	 * Builds a short string describing the given array of long values.
	 */
	private String longArrayToString(long[] units) {
		// For units {3, 7} this builds ", 3, 7"; an empty array gives "".
		String result = "";
		for (long unit : units) {
			result += ", " + unit;
		}
		return result;
	}
	
	@Override
	public boolean authenticateForLmsSessionId() throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException {
		// Forces a new server session even if one is stored.
		return ensureLmsSessionIdExists(true);
	}
	
	@Override
	public boolean ensureAuthenticatedForLmsSessionId() throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException {
		// Reuses a stored session ID and contacts the server only when none is stored.
		return ensureLmsSessionIdExists(false);
	}

	/**
	 * Ensures (if requested also forces if there is a previous session) that we have a session with the server, by authenticating using the user's credentials.
	 * 
	 * @param doAuthenticateAnyhow whether if an LMS session ID already exists - we should force a new one or not.
	 * If forcing is not requested, and an LMS session ID is previously present - it is used and no authentication with server is performed.
	 * @return true if a session ID exists or was acquired, or false if there are no local credentials.
	 * Invalid login details and other failures are thrown as either an IOException or a FailedLmsServiceCallException.
	 */
	private boolean ensureLmsSessionIdExists(boolean doAuthenticateAnyhow) throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException {
		// Authenticate if forced or if no session ID exists yet:
		if( doAuthenticateAnyhow || TextUtils.isEmpty(getUserData().getCurrentLmsSessionId()) ) {
			// Only the username is checked for emptiness; an empty password is still sent to the
			// server.
			String username = getUserData().getUsername();
			String password = getUserData().getPassword();

			// Needing to authenticate - but making sure we have existing user data at the end of it: 
			if( TextUtils.isEmpty(username) ) {
				SpLog.i(TAG, "No user credentials found in local database! Can't sign-into LMS.");
				return false;
			} else {
				VelbeTecSQLiteConnection sql = (VelbeTecSQLiteConnection) getUserData();
				SpLog.i(TAG, "Authenticating with user '" + username + "'....");
				// Set the user-id for analytics reporting:
				SpAnalytics.setUserId(getUserData().getUsername());
				SpAnalytics.onStartupEvent(getUserData().isDefaultCredentials());
				
				Authentication.AuthenticationResponse authResponse;
				try {
					// Any service error, such as error code 2, and any IOException, reaches the
					// caller and no session data is written.
					authResponse = Authentication.authenticate(username, password);
				} catch (FailedLmsServiceCallException lmsError) {
					// 2 = invalid username/password
					if( lmsError.getLmsErrorCode() == LmsErrorCodes.ERROR_User_credentials_invalid ) {
						SpLog.w(TAG, "Have invalid login details. Can't sign-into LMS.");
					} // else - something else was invalid:
					throw lmsError; // send it along.
				}
				// The session is stored before the license and message handling below, so later
				// calls to getCurrentLmsSessionId return the new ID even if a listener callback
				// throws.
				sql.setNewLmsSessionData(authResponse.SessionId, authResponse.RemoteResourceKey, authResponse.RemoteResourceSignature);
				SpLog.i(TAG, "Got session id :" + authResponse.SessionId);
				UnitsProvider.getInstance().notifyMostRecentMetadataVersion(authResponse.MetadataVersion);
				
				// Only remove the old license data if we receive the specific "license expired" code (3):
				if( authResponse.ResultCode == 3 ) {
					// Code 3 still counts as a successful sign-in: the session stored above is
					// kept and true is returned.
					sql.clearLicenseData();
					if( mServerMessagesListener != null )
						mServerMessagesListener.onLmsMessage(R.string.no_license_title, R.string.license_expired_some_features_will_not_work);
				}
				
				// Check if the signature (if returned) is new, and if so - delete the cached license, so the request will happen:
				if( !TextUtils.isEmpty(authResponse.LicenseSignature) ) {
					if( !authResponse.LicenseSignature.equals(sql.getLicenseSignature()) ) {
						sql.clearLicenseData();
					}
				}

				// Check if server notifications exist for us:
				if( authResponse.ServerMessages != null && authResponse.ServerMessages.length > 0 ) {
					SpLog.d(TAG, "Got " + authResponse.ServerMessages.length + " messages from server:");
					for(Authentication.AuthenticationResponse.ServerMessage message : authResponse.ServerMessages) {
						SpLog.d(TAG, "Got a message from server: " + message);
						// Without a listener, messages are neither shown nor marked as seen, so
						// ShowOnce messages are still shown after a listener is set and the next
						// authentication runs.
						if( mServerMessagesListener != null ) {
							// Check if it was already seen:
							if( message.ShowOnce && sql.hasMessageSeen(message.MessageId) ) {
								SpLog.d(TAG, "Already seen message %d: '%s'. Skipping it.", message.MessageId, message.Message);
							} else {
								// Add it to the seen table:
								sql.setMessageAsSeen(message.MessageId);
								// Now consume the message itself:
								if( TextUtils.isEmpty(message.Title) )
									mServerMessagesListener.onLmsMessage(R.string.server_message_title, message.Message);
								else
									mServerMessagesListener.onLmsMessage(message.Title, message.Message);
							}
						}
					}
				}
			}
		} // else - we already have a session to use.
		return true;
	}

	/**
	 * Returns whether or not the given UTC time is entering the past (believe me, it makes sense) which is decided by checking if the local device time passed the given time.   
	 * By that we decide if the time has expired locally, reducing the amount of calls to the server.
	 */
	public static boolean timePassed(long sessionExpirationUtcTime) {
		long currentUtcTime = TrainerApplication.getCurrentUtcTimeInMillis();
		// The comparison is strict. With an expiration of 1000, a current time of 1000 gives false
		// and 1001 gives true.
		return currentUtcTime > sessionExpirationUtcTime;
	}

	/* (non-Javadoc)
	 * @see com.velbetec.speechtrainer.lms.LmsConnector#getMetadataListXml()
	 */
	@Override
	public String getMetadataListXml() throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException {
		UnitsData.MetadataListResponse mdResponse;
		try {
			mdResponse = UnitsData.getUnitsMetadataList(getUserData().getCurrentLmsSessionId());
		} catch (FailedLmsServiceCallException fex) {
			// 12 and 18 = session ID not found / wrong session ID info
			if ((fex.getLmsErrorCode() != LmsErrorCodes.ERROR_Session_id_is_invalid) && (fex.getLmsErrorCode() != LmsErrorCodes.ERROR_Session_expired)) {
				// send it along.
				throw fex;
			}
			// We require a new session:
			SpLog.w(TAG, "My session ID is invalid! I'll try to aquire a new one...");
			((VelbeTecSQLiteConnection) getUserData()).clearLmsSessionData();
			// Only one retry is made; the result of re-authentication is not checked, so the
			// second call runs with whatever session ID is stored afterwards and any failure it
			// raises reaches the caller.
			ensureAuthenticatedForLmsSessionId();

			// Again try to get course units with the new session ID:
			mdResponse = UnitsData.getUnitsMetadataList(getUserData().getCurrentLmsSessionId());
		}
		return mdResponse.MetadataListXml;
	}
	
	/**
	 * Resets the user's current credentials with the ones provided here and uses them for future authentications with the LMS,
	 * until newer credentials are received. The credentials are saved locally, as well as changed on the server side.
	 * 
	 * @param isDefaultCreds whether these are the default credentials assigned to the current installation / account.
	 * @return full response, to be used especially by signup wizards.
	 */
	@Override
	public Credentials.CredentialsResponse changeCredentials(String enteredUsername, String enteredPassword, boolean isDefaultCreds) throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException {
		Credentials.CredentialsResponse credResponse;
		try {
			credResponse = Credentials.changeCredentials(getUserData().getCurrentLmsSessionId(), enteredUsername, enteredPassword);
		} catch (FailedLmsServiceCallException fex) {
			// 12 and 18 = session ID not found / wrong session ID info
			if ((fex.getLmsErrorCode() != LmsErrorCodes.ERROR_Session_id_is_invalid) && (fex.getLmsErrorCode() != LmsErrorCodes.ERROR_Session_expired)) {
				// send it along.
				throw fex;
			}
			// We require a new session:
			SpLog.w(TAG, "My session ID is invalid! I'll try to aquire a new one...");
			((VelbeTecSQLiteConnection) getUserData()).clearLmsSessionData();
			// As in getMetadataListXml, the changeCredentials call is retried once after
			// re-authenticating, and a second failure is thrown to the caller.
			ensureAuthenticatedForLmsSessionId();

			// Again try to update credentials with the new session ID:
			credResponse = Credentials.changeCredentials(getUserData().getCurrentLmsSessionId(), enteredUsername, enteredPassword);
		}
		
		// If the server changed the username/password - we use what it advised us:
		String username = TextUtils.isEmpty(credResponse.Username) ? enteredUsername : credResponse.Username;
		String password = TextUtils.isEmpty(credResponse.Password) ? enteredPassword : credResponse.Password;
		((VelbeTecSQLiteConnection) getUserData()).setCredentials(username, password, isDefaultCreds);
		return credResponse;
	}

	/* (non-Javadoc)
	 * @see com.velbetec.speechtrainer.lms.LmsConnector#getUnitZipUrl(long)
	 */
	@Override
	public String getUnitZipUrl(long id) throws IOException, XmlPullParserException, FailedLmsServiceCallException, ParserConfigurationException, SAXException {
		UnitsData.UrlResponse unitResponse;
		try {
			unitResponse = UnitsData.getUnitDownloadUrl(getUserData().getCurrentLmsSessionId(), id);
		} catch (FailedLmsServiceCallException fex) {
			// 12 and 18 = session ID not found / wrong session ID info
			if ((fex.getLmsErrorCode() != LmsErrorCodes.ERROR_Session_id_is_invalid) && (fex.getLmsErrorCode() != LmsErrorCodes.ERROR_Session_expired)) {
				// send it along.
				throw fex;
			}
			// We require a new session:
			SpLog.w(TAG, "My session ID is invalid! I'll try to aquire a new one...");
			((VelbeTecSQLiteConnection) getUserData()).clearLmsSessionData();
			// Same single-retry rule: a second failure of getUnitDownloadUrl is thrown to the
			// caller.
			ensureAuthenticatedForLmsSessionId();

			// Again try to get the unit URL with the new session ID:
			unitResponse = UnitsData.getUnitDownloadUrl(getUserData().getCurrentLmsSessionId(), id);
		}
		return unitResponse.Url;

	}

	/**
	 * Determines whether or not VelbeTec should use the LMS' own ASR features or not, depending on the
	 * existence of appropriate SIP authentication data. If SIP auth. data exists and the session is present, then it returns true.
	 * If no auth. data exists - or if there is no session - then it defaults to false.
	 * 
	 * @return true if should use SIP, or false otherwise.
	 */
	public static boolean isApplicationAsrLicensed() {
		// These static checks go through the connector registered in TrainerApplication, not
		// through a particular instance of this class.
		UserDataManager userData = getUserDataManager();
		boolean result = false;
		if( userData != null ) {
			// Check if we have the needed authentication info at all:
			boolean hasSipAuthentication = !TextUtils.isEmpty(userData.getSipAuthenticationSig());
			if( hasSipAuthentication ) {
				// Check that the user currently has a session:
				if( !TextUtils.isEmpty(userData.getCurrentLmsSessionId())) {
					// True requires both a SIP signature and a session ID. Whether that session is
					// still valid on the server is not checked here.
					result = true;
				} // else - session error
				else {
					SpLog.w(TAG, "User's session has expired! Will not be albe to use SIP.");
				}
			} else {
				SpLog.w(TAG, "User does not have a SIP authentication token! Will not be able to use SIP!");
			}
		}
		return result;
	}

	/**
	 * Determines whether or not VelbeTec should allow full content to be shown (versus showing only free demo-content).
	 */
	public static boolean isApplicationContentFullyLicensed() {
		// With no connector or no user data, content counts as not fully licensed.
		UserDataManager userData = getUserDataManager();
		// trial = no full content, non-trial => content unlocked!
		return ((userData != null) && !(userData.isTrialLicense()));
	}
	
	/**
	 * Determines whether or not VelbeTec's license has expired.
	 */
	public static boolean isApplicationLicenseExpired() {
		UserDataManager userData = getUserDataManager();
		// With no user data, the license is reported as not expired.
		boolean result = false;
		if( userData != null ) {
			// Check whether the license expiration time has passed:
			if (timePassed(userData.getLicenseExpirationUtcTime())) {
				result = true;
			}
			else {
				SpLog.w(TAG, "User's session has expired! Will not be albe to use SIP.");
			}
		}
		return result;
	}

	/**
	 * Returns the {@link UserDataManager} instance for the currently used LMS (retrieved from {@link TrainerApplication#getLmsConnector()}).
	 * @return user-data for the current LMS, or null if either has no LMS connector or it does not have a user-data instance.
	 */
	private static UserDataManager getUserDataManager() {
		// Returns null when no connector is registered or it has no user data, and logs which one
		// was missing.
		LmsConnector lms = TrainerApplication.getLmsConnector();
		if( lms != null ) {
			UserDataManager userData = lms.getUserData();
			if( userData != null ) {
				return userData;
			}
			else
				SpLog.d(TAG, "No LMS user-data instance!");
		}
		else
			SpLog.d(TAG, "No LMS connector instance!");
		return null;
	}

	@Override
	public void reportClientProgress(Context appContext) {
		// The report runs as an asynchronous task, so this returns before the report is sent.
		new ReportClientProgressTask().execute(new ReportClientProgressTask.ReportInput[] {new ReportClientProgressTask.ReportInput(appContext, this,((VelbeTecSQLiteConnection) TrainerApplication.getUserData()))});
	}

}
