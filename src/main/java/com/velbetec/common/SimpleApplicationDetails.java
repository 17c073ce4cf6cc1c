/*
 * Collects device and app identity once at construction and serves it through the
 * ApplicationDetails getters. calculatePhoneId tries each of these sources in turn and takes the
 * first usable value: the telephony device id, then ANDROID_ID, then the ro.serialno system
 * property. If all of them fail, it uses a random id kept in the default shared preferences.
 */
package com.velbetec.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.Random;

public class SimpleApplicationDetails implements ApplicationDetails {
	private final static String TAG = "SimpleApplicationDetails";
	private final static String GENERATED_DEVICE_ID_KEY = "GENERATED_DEVICE_ID_KEY";
	private final int mVendor;
	private final int mPlatform;
	private final String mAppId;
	private final String mUserAgent;
	private final String mPhoneId;
	private final String mAndroidId;

	/**
	 * All values are fixed here. The Android ID is read separately from the phone id, so
	 * getAndroidId returns it even when the phone id came from telephony.
	 */
	public SimpleApplicationDetails(Context cntxt, int vendor, int platform, String applicationId , String androidUserAgent){
		mVendor = vendor;
		mPlatform = platform;
		mAppId = applicationId;
		mPhoneId = calculatePhoneId(cntxt, vendor, platform);
		mUserAgent = androidUserAgent;
        mAndroidId = android.provider.Settings.Secure.getString(cntxt.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
	}
	
		public static String calculatePhoneId(Context cntxt, int vendor, int platform){
			String deviceId;
			
			{
				TelephonyManager telManager = (TelephonyManager)cntxt.getSystemService(Context.TELEPHONY_SERVICE);
				// Without a telephony service the id is null, and the next source is tried.
				deviceId = telManager!=null?telManager.getDeviceId():null;
			}
			
			// A missing, too short or all-zero telephony id is treated as unavailable.
			if(TextUtils.isEmpty(deviceId) || deviceId.length() < 4 || (deviceId.charAt(0)=='0' && deviceId.charAt(1)=='0' && deviceId.charAt(2)=='0' && deviceId.charAt(3)=='0')){
				SpLog.w(TAG, "Could not detect Telphoney device ID! Trying something else...");
                deviceId = android.provider.Settings.Secure.getString(cntxt.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);

				if(TextUtils.isEmpty(deviceId)){
					SpLog.w(TAG, "Could not detect ANDROID_ID! Trying something else...");
					deviceId = null;
					{
						try
						{
							// android.os.SystemProperties is reached by reflection; any failure
							// leaves deviceId null, and the stored random id is used instead.
							Class<?> c = Class.forName("android.os.SystemProperties");
							Method get = c.getMethod("get", String.class);
							String serialString = "ro.serialno";
							deviceId = (String) (get.invoke(c, serialString));
						}
						catch (Exception e) {}
					}
					if(TextUtils.isEmpty(deviceId)){
						SpLog.w(TAG, "Could not detect 'ro.serialno'! Trying a random generated ID (a static).");
						SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(cntxt);
						// A previously generated id is reused, so the fallback value stays the
						// same across runs.
						deviceId = sp.getString(GENERATED_DEVICE_ID_KEY, "");
						if(TextUtils.isEmpty(deviceId)){
							Random r = new Random();
							// Four random ints are written in hex, each 1 to 8 characters with no
							// leading zeros (for example, 255 gives "ff"), so the id is 4 to 32
							// characters long.
							deviceId = Integer.toHexString(r.nextInt()) + Integer.toHexString(r.nextInt()) + Integer.toHexString(r.nextInt()) + Integer.toHexString(r.nextInt());
							SpLog.w(TAG, "No generated ID found, so I'll create one: " + deviceId);
							SharedPreferences.Editor e = sp.edit();
							e.putString(GENERATED_DEVICE_ID_KEY, deviceId);
							// commit() writes synchronously, so later calls read the same id.
							e.commit();						
						}
					}
				}
			}
			return deviceId;
		}
		
	@Override
	public String getApplicationId() {
		return mAppId;
	}

	@Override
	public String getClientUserAgent() {
		return mUserAgent;
	}

	@Override
	public String getPhonePhysicalIdentification() {
		return mPhoneId;
	}

	@Override
	public int getPlatform() {
		return mPlatform;
	}

	@Override
	public int getVendorId() {
		return mVendor;
	}

	@Override
	public String getAndroidId() {
		return mAndroidId;
	}
}
