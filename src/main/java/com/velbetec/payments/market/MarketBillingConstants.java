package com.velbetec.payments.market;

/**
 * Names and codes of the Android Market billing service: the bind action, the keys of the
 * request and response bundles, and the response codes and purchase states it sends.
 */
public class MarketBillingConstants {
	public static final String MARKET_BILLING_SERVICE_ACTION = "com.android.vending.billing.MarketBillingService.BIND";

	// Request bundle keys and request types
	public static final String BILLING_REQUEST = "BILLING_REQUEST";
	public static final String ITEM_ID = "ITEM_ID";
	public static final String DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	public static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	public static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	public static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	// Response bundle keys
	public static final String REQUEST_ID = "REQUEST_ID";
	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	public static final String INAPP_SIGNATURE = "inapp_signature";

	/** The response codes of a request, in the order of their numbers in the store's answers. */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The states of an order, in the order of their numbers in the store's answers. NOT_VERIFIED
	 * is this app's own: the store says PURCHASED but the LMS did not confirm the purchase.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED,
		NOT_VERIFIED;

		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}
}
