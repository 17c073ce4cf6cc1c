/*
 * Holds the shared log tag and the LMS API version number.
 */
package com.velbetec.lms.services;

public class Constants
{
	public static final String TAG = "SP";
	public static final int LMS_API_VERSION = 13;

}
