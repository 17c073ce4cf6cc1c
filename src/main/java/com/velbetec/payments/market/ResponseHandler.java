package com.velbetec.payments.market;

import com.velbetec.common.SpLog;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.market.MarketBillingConstants.PurchaseState;
import com.velbetec.payments.market.MarketBillingConstants.ResponseCode;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes the answers of the Android Market billing service to the one registered observer. A
 * purchase the store reports is first reported to the LMS, with the plan of its order's payload (the
 * plan given at registration where it has none) and the session given at registration; the observer
 * hears PURCHASED only when the LMS confirms it, else NOT_VERIFIED.
 */
public class ResponseHandler {
	private static final String TAG = "ResponseHandler";

	private static PurchaseObserver sObserver;
	private static String sLmsSessionId;
	private static PurchasePlan sPlan;

	public static synchronized void register(PurchaseObserver observer, String lmsSessionId, PurchasePlan plan) {
		sObserver = observer;
		sLmsSessionId = lmsSessionId;
		sPlan = plan;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		if (sObserver == observer) {
			sObserver = null;
		}
	}

	private static synchronized PurchaseObserver observer() {
		return sObserver;
	}

	static void checkBillingSupportedResponse(final boolean supported) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onBillingSupported(supported);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RequestPurchase request, final ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRequestPurchaseResponse(request, responseCode);
				}
			});
		}
	}

	static void responseCodeReceived(final BillingService.RestoreTransactions request, final ResponseCode responseCode) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onRestoreTransactionsResponse(request, responseCode);
				}
			});
		}
	}

	/**
	 * Handles the store's signed list of orders. The LMS call is a network call, so this works on
	 * a thread of its own.
	 */
	static void purchaseResponse(final String signedData, final String signature) {
		final String lmsSessionId;
		final PurchasePlan plan;
		synchronized (ResponseHandler.class) {
			lmsSessionId = sLmsSessionId;
			plan = sPlan;
		}
		new Thread() {
			@Override
			public void run() {
				try {
					JSONArray orders = new JSONObject(signedData).optJSONArray("orders");
					if (orders == null) {
						return;
					}
					for (int i = 0; i < orders.length(); ++i) {
						JSONObject order = orders.getJSONObject(i);
						PurchaseState state = PurchaseState.valueOf(order.getInt("purchaseState"));
						String developerPayload = order.optString("developerPayload", null);
						if (state == PurchaseState.PURCHASED
								&& !verify(lmsSessionId, signedData, signature, planIdOf(developerPayload, plan))) {
							state = PurchaseState.NOT_VERIFIED;
						}
						postPurchaseStateChange(state, order.getString("productId"), order.getLong("purchaseTime"),
								developerPayload);
					}
				} catch (Exception e) {
					SpLog.exception(TAG, e);
				}
			}
		}.start();
	}

	/**
	 * The plan id that MarketBuyingActivity wrote into an order's payload; the registered plan's
	 * where the order has none.
	 */
	private static long planIdOf(String developerPayload, PurchasePlan plan) {
		if (developerPayload != null) {
			try {
				return new JSONObject(developerPayload).getLong("plan_id");
			} catch (JSONException e) {
				SpLog.d(TAG, "No plan in the payload: " + developerPayload);
			}
		}
		return plan.PlanId;
	}

	private static boolean verify(String lmsSessionId, String signedData, String signature, long planId) {
		try {
			return Purchase.AndroidMarketInAppPurchaseDone(lmsSessionId, signedData, signature, planId);
		} catch (Exception e) {
			SpLog.exception(TAG, e);
			return false;
		}
	}

	private static void postPurchaseStateChange(final PurchaseState state, final String itemId,
			final long purchaseTime, final String developerPayload) {
		final PurchaseObserver observer = observer();
		if (observer != null) {
			observer.post(new Runnable() {
				public void run() {
					observer.onPurchaseStateChange(state, itemId, 1, purchaseTime, developerPayload);
				}
			});
		}
	}
}
