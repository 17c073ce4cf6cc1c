package com.velbetec.speechtrainer.edusoft.edos;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import standin.LmsStandIn;
import standin.TurkcellProxyStandIn;

/**
 * EDOS's Application as the device hosts it (robolectric.properties): before the app's own
 * onCreate, the host does what an install of this old-target app does - it grants the manifest's
 * permissions and gives the phone a device id. With -Dlms.port the LMS address setting names the
 * stand-in's port. When a test ends the app's process ends for the host: its crash handler goes with
 * it, so work the app left running cannot end the test JVM.
 */
public class HostedApplication extends EdosTrainerApplication {
	public static final String DEVICE_ID = "356938035643809";

	@Override
	public void onCreate() {
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			shadowOf(this).grantPermissions(info.requestedPermissions);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		shadowOf((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(DEVICE_ID);
		if (AppHost.lmsPort() != LmsStandIn.PORT) {
			// The LMS address setting points at the stand-in's port.
			PreferenceManager.getDefaultSharedPreferences(this).edit()
					.putString(getString(R.string.settings_lms_server_address_key), AppHost.lms().address()).commit();
		}
		// The Turkcell SDK's proxy address setting points at the proxy's stand-in.
		System.setProperty("turkcellsdk.proxy", TurkcellProxyStandIn.get().address());
		super.onCreate();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		Thread.setDefaultUncaughtExceptionHandler(null);
	}
}
