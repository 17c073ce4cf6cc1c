// Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager (no Appstore here). Requests
// answer on the main thread, as the SDK's do, to the registered observer: registering reports the
// SDK available, the user id request answers with this stand-in's one user id, and a purchase
// answers FAILED unless a test calls setPaidForTests(true); then it is SUCCESSFUL with a receipt,
// or ALREADY_ENTITLED for a SKU bought before.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager {
    private static final String USER_ID = UUID.randomUUID().toString();
    private static PurchasingObserver sObserver;
    private static boolean sPaidForTests;
    /** SKUs this user has bought; buying one again answers ALREADY_ENTITLED. */
    private static final Set<String> sEntitlements = new HashSet<>();

    private PurchasingManager() {
    }

    /** For tests only: makes purchase requests answer SUCCESSFUL with a receipt. */
    public static void setPaidForTests(boolean paid) {
        sPaidForTests = paid;
    }

    public static void registerObserver(PurchasingObserver observer) {
        sObserver = observer;
        post(() -> observer.onSdkAvailable(true));
    }

    public static String initiateGetUserIdRequest() {
        String requestId = UUID.randomUUID().toString();
        GetUserIdResponse response =
                new GetUserIdResponse(requestId, GetUserIdResponse.GetUserIdRequestStatus.SUCCESSFUL, USER_ID);
        post(() -> sObserver.onGetUserIdResponse(response));
        return requestId;
    }

    public static String initiatePurchaseRequest(String sku) {
        String requestId = UUID.randomUUID().toString();
        PurchaseResponse response;
        if (!sPaidForTests) {
            response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null);
        } else if (!sEntitlements.add(sku)) {
            response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.ALREADY_ENTITLED, null);
        } else {
            response = new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL,
                    new Receipt(sku, "ENTITLED", UUID.randomUUID().toString()));
        }
        post(() -> sObserver.onPurchaseResponse(response));
        return requestId;
    }

    private static void post(Runnable answer) {
        if (sObserver != null) {
            new Handler(Looper.getMainLooper()).post(answer);
        }
    }
}
