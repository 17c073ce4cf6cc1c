/*
 * Holds the table name and column names of the table that keeps the current user's general data as
 * string constants, so code building or querying that table shares one spelling of each name.
 */
package com.velbetec.speechtrainer.sqlite;

/**
 * Schema of the table in which general information about the current user is stored. 
 *
 */
class TableUserData
{
	/**
	 * The class is package-private, so these public constants can still only be reached from
	 * inside the sqlite package.
	 */
	public static final String NAME = 	        "UserData";
	
	public static final String COLUMN_USER_ID = 					"UserId";
	public static final String COLUMN_SESSION_ID = 					"SessionId";
	public static final String COLUMN_USERNAME = 					"Username";
	public static final String COLUMN_PASSWORD =			"Password";
	public static final String COLUMN_REMOTE_RESOURCE_SIGNATURE = "RemoteResourceSignature";
	public static final String COLUMN_REMOTE_RESOURCE_KEY = "RemoteResourceKey";
	public static final String COLUMN_LICENSED_UNITS_CSV =		"LicensedUnitsCSV";
	public static final String COLUMN_LICENSE_SIGNATURE =		"LicenseSignature";
	public static final String COLUMN_LICENSE_EXPIRATION = 		"LicenseExpirationUtcTime";
	public static final String COLUMN_LICENSE_IS_TRIAL = 		"TrialLicense";
}
