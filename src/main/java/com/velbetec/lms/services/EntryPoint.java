package com.velbetec.lms.services;

import com.velbetec.common.ApplicationDetails;
import com.velbetec.common.Configuration;

public class EntryPoint
{
	/**
	 * A static entry point to the VelbeTec LMS library.
	 * Needs to be initialized at the application startup.
	 * ApplicationDetails include specific details about the application / phone.
	 * 
	 * Configuration will contain general configuration needed for LMS calls
	 * 
	 */
	private static ApplicationDetails mAppDetails;
	/**
	 * Both fields stay null until the setters run. Authentication and Credentials read the
	 * application details, so set them at startup before any service call.
	 */
	private static Configuration mConfig;
	
	public static Configuration getConfig() {
		return mConfig;
	}

	public static void setConfiguration(Configuration config) 
	{
		EntryPoint.mConfig = config;
	}

	public static ApplicationDetails getAppDetails() {
		return mAppDetails;
	}

	public static void setApplicationDetails(ApplicationDetails mAppDetails) 
	{
		EntryPoint.mAppDetails = mAppDetails;
	}

}
