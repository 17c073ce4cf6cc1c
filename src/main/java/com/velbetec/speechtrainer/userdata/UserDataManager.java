package com.velbetec.speechtrainer.userdata;

import java.util.Set;

/**
 * Access to stored login credentials, license state and per-message seen flags.
 */
public interface UserDataManager {
	
	/**
	 * Checks if the user credentials should be considered being default (and not something the user has 
	 * specified) 
	 */
	boolean isDefaultCredentials();
	
	String getUsername();
	String getPassword();
	
	String getLicenseSignature();
	long getLicenseExpirationUtcTime();
	Set<Long> getLicensedUnits();
	
	boolean isLicenseExpired();
	
	/**
	 * Checks if the license given is a trial license
	 */
	boolean isTrialLicense();
	
	/**
	 * Narrower than clearUserData, which also clears login credentials.
	 */
	void clearLicenseData();
	
	/**
	 * Clears all user data: License validity information and login credentials
	 */
	void clearUserData();
		

	/**
	 * Gets a text summary of the user data. Used for diagnostics purposes
	 */
	String getUserDataSummary();

	/**
	 * Checks whether the message with the given id has been seen
	 */
	boolean hasMessageSeen(long messageId);

	/**
	 * Marks the message with the given id as seen
	 */
	void setMessageAsSeen(long messageId);

	
	String getSipAuthenticationKey();
	String getSipAuthenticationSig();

	String getCurrentLmsSessionId();
	
	
	void setCredentials(String username, String password, boolean isDefaultCred);
}
