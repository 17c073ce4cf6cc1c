// Stand-in for the Android Market's in-app billing service (the store side, which cannot be had
// here). A bound Service for the action com.android.vending.billing.MarketBillingService.BIND that
// takes request Bundles through a Messenger and answers each one to the sender's replyTo. It
// answers unpaid: billing is supported, a purchase request comes back RESULT_USER_CANCELED and no
// order reaches the PURCHASED state, unless a test calls setPaidForTests(true).
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends Service {
    private static final int RESULT_OK = 0, RESULT_USER_CANCELED = 1, RESULT_DEVELOPER_ERROR = 5;
    private static final int PURCHASED = 0;

    private static boolean sPaidForTests;
    /** Orders this store has charged; restoring transactions sends them again. */
    private final List<JSONObject> mOrders = new ArrayList<>();

    /** For tests only: makes purchase requests end PURCHASED. */
    public static void setPaidForTests(boolean paid) {
        sPaidForTests = paid;
    }

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            answer(msg.getData(), msg.replyTo);
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }

    private void answer(Bundle request, Messenger replyTo) {
        String type = request.getString("BILLING_REQUEST");
        int code = RESULT_OK;
        List<JSONObject> orders = new ArrayList<>();
        try {
            if ("REQUEST_PURCHASE".equals(type)) {
                if (sPaidForTests) {
                    JSONObject order = new JSONObject().put("orderId", "order." + (mOrders.size() + 1))
                            .put("productId", request.getString("ITEM_ID"))
                            .put("purchaseState", PURCHASED)
                            .put("purchaseTime", System.currentTimeMillis())
                            .put("developerPayload", request.getString("DEVELOPER_PAYLOAD"));
                    mOrders.add(order);
                    orders.add(order);
                } else {
                    code = RESULT_USER_CANCELED; // nobody here pays
                }
            } else if ("RESTORE_TRANSACTIONS".equals(type)) {
                orders.addAll(mOrders);
            } else if (!"CHECK_BILLING_SUPPORTED".equals(type)) {
                code = RESULT_DEVELOPER_ERROR;
            }
            Bundle response = new Bundle();
            response.putLong("REQUEST_ID", request.getLong("REQUEST_ID"));
            response.putInt("RESPONSE_CODE", code);
            reply(replyTo, response);
            if (!orders.isEmpty()) {
                Bundle changed = new Bundle();
                // The stand-in holds no signing key, so the signature stays empty.
                changed.putString("inapp_signed_data", new JSONObject().put("orders", new JSONArray(orders)).toString());
                changed.putString("inapp_signature", "");
                reply(replyTo, changed);
            }
        } catch (JSONException | RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(Messenger replyTo, Bundle data) throws RemoteException {
        Message msg = Message.obtain();
        msg.setData(data);
        replyTo.send(msg);
    }
}
