/*
 * Builds the application identity from branding resources and the installed package: vendor,
 * platform and app ids, the version name and the client user agent string. A missing id in the
 * resources stops construction with a RuntimeException.
 */
package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.velbetec.common.SimpleApplicationDetails;
import com.velbetec.common.SpLog;

public class TrainerApplicationDetails extends SimpleApplicationDetails {
    private final static String TAG = "SP_ST APP_details";


    private final String mApplicationVersion;
    private final String mUserAgent;

    /**
     * Reads the app id and platform from resources; either check can throw before the other
     * constructor runs.
     */
    public TrainerApplicationDetails(Context cntxt) {
        this(cntxt, getAppIdFromResources(cntxt.getResources()),
                getPlatformIdFromResources(cntxt.getResources()));
    }

    public TrainerApplicationDetails(Context cntxt, String appId, int platform) {
        super(cntxt, getVendorIdFromResources(cntxt.getResources()), platform, appId, null);
        // Kept if the package lookup fails. In that case the user agent stays as the application
        // id plus "/Android".
        String appVersionName = "v1";

        String userAgent = getApplicationId() + "/Android";
        try {
            PackageInfo pInfo = cntxt.getPackageManager().getPackageInfo(cntxt.getPackageName(), 0);
            appVersionName = pInfo.versionName;
            // Example: with application id x, version name 2.3, version code 45, vendor 7,
            // platform 3 and Android 10, the agent becomes x/Android/v2.3.VC45.L13.M5.V7.P3
            // (Android 10).
            userAgent += "/v" + pInfo.versionName + ".VC" + pInfo.versionCode + ".L13.M5.V" + getVendorId() + ".P" + getPlatform() +
                    " (Android " + Build.VERSION.RELEASE + ")";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        mApplicationVersion = appVersionName;
        mUserAgent = userAgent;

        SpLog.i(TAG, "** Application version name " + appVersionName);
        SpLog.i(TAG, "** User agent " + mUserAgent);
    }

    /**
     * Zero or a negative value means the id was not set, so construction is refused.
     */
    private static int getPlatformIdFromResources(Resources res) {
        int result = res.getInteger(R.integer.platform_id);
        if (result <= 0) {
            throw new RuntimeException("You have not specified the platform ID in the 'branding.xml' file!");
        }
        return result;
    }

    private static int getVendorIdFromResources(Resources res) {
        int result = res.getInteger(R.integer.vendor_id);
        if (result <= 0) {
            throw new RuntimeException("You have not specified the vendor ID in the 'branding.xml' file!");
        }
        return result;
    }

    /**
     * A null or empty app id also refuses construction.
     */
    private static String getAppIdFromResources(Resources res) {
        String result = res.getString(R.string.app_id);
        if (TextUtils.isEmpty(result)) {
            throw new RuntimeException("You have not specified the app ID in the 'branding.xml' file!");
        }
        return result;
    }

    public String getApplicationVersionName() {
        return mApplicationVersion;
    }

    @Override
    public String getClientUserAgent() {
        return mUserAgent;
    }
}
