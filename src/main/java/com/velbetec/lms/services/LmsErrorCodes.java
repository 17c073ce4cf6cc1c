/*
 * Holds the integer result codes found in LMS replies, where 0 means success. Each response class
 * chooses which other codes still count as success: authentication accepts 3 and 11, registration
 * and credential changes accept 1, and licensing accepts 3.
 */
package com.velbetec.lms.services;

public class LmsErrorCodes
{
	//General errors.
	
	public static final int SUCCESS = 0;

	// Registration errors.
	public static final int ERROR_Credentials_already_exist = 1;
	public static final int ERROR_User_credentials_invalid = 2;

	// Authentication errors.
	public static final int ERROR_License_Expired = 3;
	/**
	 * The values are grouped by topic, not in numeric order, so 10 sits here among the
	 * authentication codes.
	 */
	public static final int ERROR_Unit_does_not_exist = 10;

	// Credentials errors.
	public static final int ERROR_Existing_user_name = 4;
	public static final int ERROR_Invalid_user_name = 5;
	public static final int ERROR_Invalid_password = 6;
	public static final int ERROR_Session_id_is_invalid = 12;

	// License update errors
	public static final int ERROR_Session_expired = 18;
	public static final int ERROR_License_update_rejected = 7;
	public static final int ERROR_License_already_exists = 8;
	public static final int ERROR_License_is_stale = 9;
	
	//VelbeTec errors
	public static final int ERROR_IMEI_UDID_Invalid = 16;
	public static final int ERROR_Platform_invalid = 17;
	
	public static final int ERROR_Transaction_already_exists = 13;
	public static final int ERROR_user_device_does_not_have_a_version_for_this_unit = 14;
	public static final int ERROR_user_license_does_not_include_this_unit = 15;
	
	// User already logged in.
	public static final int ERROR_User_already_logged_in = 11;

	//In app billing errors
	public static final int ERROR_Biller_payment_not_verified = 104;
	public static final int ERROR_No_such_plan_id = 103;
	
	/**
	 * This code lies far outside the small range used by the other errors.
	 */
	public static final int ERROR_User_has_too_many_devices = 10001;
	
	//catchall
	public static final int ERROR_General = 0xff;
}
