// Stand-in for the Samsung Apps Plasma in-app purchase SDK's Plasma class (no Samsung Apps here).
// A purchase request answers the listener on the main thread, as the SDK does, with a non-zero
// status (not paid), unless a test calls setPaidForTests(true): then status 0 and a receipt. The
// developer flag (test mode) changes nothing, since this stand-in never charges anyone.
package com.samsungapps.plasma;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class Plasma {
    private static final int STATUS_SUCCESS = 0;
    private static final int STATUS_NOT_PAID = 1;
    private static boolean sPaidForTests;

    private PlasmaListener mListener;

    /** For tests only: makes purchases finish with status 0 and a receipt. */
    public static void setPaidForTests(boolean paid) {
        sPaidForTests = paid;
    }

    public Plasma(String itemGroupId, Activity activity) {
    }

    public void setPlasmaListener(PlasmaListener listener) {
        mListener = listener;
    }

    public void setDeveloperFlag(int flag) {
    }

    public boolean requestPurchaseItem(final int transactionId, final String itemId) {
        final PlasmaListener listener = mListener;
        if (listener == null) {
            return false;
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (sPaidForTests) {
                listener.onPurchaseItemFinished(transactionId, STATUS_SUCCESS,
                        new PurchasedItemInformation(itemId, UUID.randomUUID().toString()));
            } else {
                listener.onPurchaseItemFinished(transactionId, STATUS_NOT_PAID, null);
            }
        });
        return true;
    }
}
