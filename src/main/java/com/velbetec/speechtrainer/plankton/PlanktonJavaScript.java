package com.velbetec.speechtrainer.plankton;

import android.os.AsyncTask;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.unit.UnitsProvider;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * JavaScript to register into Plankton and be able to talk back to the application
 */
public class PlanktonJavaScript {
	public static final String IntefaceName = "PlanktonClient";
	private static final String TAG = "PlanktonJavaScript";
	private final OnPlanktonActionsListener mListener;

	public PlanktonJavaScript(OnPlanktonActionsListener listener) {
		mListener = listener;
	}
	
	/**
	 * Allows JavaScript to get physical identification of Android phone
	 * @return the phone's physical identification
	 */
	public String getDevicePhysicalIdentification() {
		return TrainerApplication.getApplicationDetails().getPhonePhysicalIdentification();
	}

	/** Allows JavaScript to set user's credentials
	 * @param username
	 * @param password
	 * @param defaultCredentials
	 */
	@SuppressWarnings("unused")
	public void setCredentials(String username, String password, boolean defaultCredentials) {
		SpLog.i(TAG, "Setting credentials from JS. Username: " + username);
		VelbeTecSQLiteConnection userData = (VelbeTecSQLiteConnection) TrainerApplication.getUserData();
		userData.setCredentials(username, password, defaultCredentials);
	}

	/**
	 * Allows JavaScript to store LMS session key in the client
	 * @param sessionKey
	 * @param remoteResourceKey
	 * @param remoteResourceSignature
	 */
	@SuppressWarnings("unused")
	public void setLmsSessionData(String sessionKey, String remoteResourceKey, String remoteResourceSignature) {
		SpLog.i(TAG, "Setting LMS session data from JS.");
		VelbeTecSQLiteConnection userData = (VelbeTecSQLiteConnection) TrainerApplication.getUserData();
		userData.setNewLmsSessionData(sessionKey, remoteResourceKey, remoteResourceSignature);
	}

	/**
	 * To update the metadata version into the client's DB
	 * @param mdVersion metadata version to update
	 */
	@SuppressWarnings("unused")
	public void setMetadataVersion(String mdVersion) {
		new AsyncTask<String, Object, Object>(){
			@Override
			protected Object doInBackground(String... params) {
				try {
					UnitsProvider.getInstance().notifyMostRecentMetadataVersion(params[0]);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				} catch (FailedLmsServiceCallException e) {
					e.printStackTrace();
				} catch (ParserConfigurationException e) {
					e.printStackTrace();
				} catch (SAXException e) {
					e.printStackTrace();
				}
				return null;
			}
			
		}.execute(mdVersion);
	}
	
	/**
	 * This is a placeholder method, if licensing data is ever passed via JavaScript into the application.
	 *
	 * @param licenseExpirationUtcMSec
	 * @param licenseSignature
	 */
	@SuppressWarnings("unused")
	public void setUserLicense(long licenseExpirationUtcMSec, String licenseSignature, boolean trialLicense) {
		SpLog.i(TAG, "Setting User License data from JS. expirationUtcMSec: " + licenseExpirationUtcMSec + " signature: " + licenseSignature + " isTrial:" + trialLicense);
	}

	/**
	 * Indicates that Plankton has done with it's work and client can now close the web-view
	 * @param statusCode application status code
	 */
	public void onPlanktonDone(int statusCode) {
		mListener.onPlanktonDone(statusCode);
	}

	/**
	 * A listener to Plankton's actions that the client may be interested in
	 */
	static public interface OnPlanktonActionsListener {
		/**
		 * Event denoting that Plankton is done with it's work
		 * @param statusCode status code
		 */
		public void onPlanktonDone(int statusCode);
	}
}
