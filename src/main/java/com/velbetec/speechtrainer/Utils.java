package com.velbetec.speechtrainer;

import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.velbetec.common.SpLog;

public class Utils {

    public static boolean isOnWifiNetwork(Context ctx){
    	WifiManager wifiManager = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
    	WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    	return (wifiInfo != null && wifiInfo.getNetworkId() >= 0 &&
    	       (wifiInfo.getSupplicantState() == SupplicantState.ASSOCIATED ||
    	        wifiInfo.getSupplicantState() == SupplicantState.COMPLETED ));
     }

    /**
     * Helper class that allows trying to recover from memory errors by calling GC and waiting for a bit.
     */
    public static class GCUtils {
        private static final String TAG = "GCUtils";

        private int mGCTryCount = 0;

        public static final int GC_TRY_LOOP_MAX = 5;

        public static final int GC_TRY_COUNT = 2;

        // interval to wait after each try
        private static final long GC_INTERVAL = 1000;

        static private GCUtils sInstance = new GCUtils();

        public static GCUtils getInstance() {
            return sInstance;
        }

        public void reset() {
            mGCTryCount = 0;
        }

        /**
         * a helper method for recovering when OOM error is thrown.
         * Call this method when OOM occurs and let the method try to recover from the error by calling
         * GC and wait for a bit.
         * @param metaData - any useful information about the failure.
         * @param t - the exception thrown.
         * @return true if it waited and recovery may be retried. False once the try count is exceeded
         * or the wait was interrupted.
         */
        public boolean tryGCOrWait(String metaData, Throwable t) {
            boolean result = false;
            if (mGCTryCount == 0){
                System.gc();
            }

            mGCTryCount++;
            if (mGCTryCount <= GC_TRY_COUNT) {
                try {
                    Thread.sleep(GC_INTERVAL);
                    result = true;
                } catch (InterruptedException e) {
                    SpLog.e(TAG, "Sleep was interrupted.");
                }
            }
            return result;
        }
    }
}
