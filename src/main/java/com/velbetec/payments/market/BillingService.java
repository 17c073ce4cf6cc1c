/*
 * Sends requests to the Android Market billing service over a Messenger. A request binds on first
 * use and waits in mPendingRequests until onServiceConnected supplies the store Messenger. It is
 * then sent as a Bundle with a fresh request id and kept in mSentRequests. Replies arrive on the
 * main thread through mReplies: signed purchase data goes to ResponseHandler.purchaseResponse, and
 * any other reply is matched by request id and handed to that request's responseCodeReceived.
 * setContext must run before the first request, as binding and unbinding use the context.
 */
package com.velbetec.payments.market;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.velbetec.common.SpLog;
import com.velbetec.payments.market.MarketBillingConstants.ResponseCode;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Talks to the Android Market billing service. It binds to the store on the first request, sends
 * each request as a Bundle, and passes the store's answers on through ResponseHandler.
 */
public class BillingService implements ServiceConnection {
	private static final String TAG = "BillingService";

	private Context mContext;
	private Messenger mStore;
	private boolean mBound;
	/**
	 * Ids start at 1 and grow by one per sent request, so each sent request gets its own key in
	 * mSentRequests.
	 */
	private long mNextRequestId = 1;
	/** Requests waiting for the store connection. */
	private final LinkedList<BillingRequest> mPendingRequests = new LinkedList<BillingRequest>();
	/** Requests sent, by request id, waiting for their response code. */
	private final Map<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	/**
	 * Handles the store's replies on the main looper's thread.
	 */
	private final Messenger mReplies = new Messenger(new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Bundle answer = msg.getData();
			// A reply with signed purchase data goes to ResponseHandler whole; it is not matched
			// to a request.
			if (answer.containsKey(MarketBillingConstants.INAPP_SIGNED_DATA)) {
				ResponseHandler.purchaseResponse(answer.getString(MarketBillingConstants.INAPP_SIGNED_DATA),
						answer.getString(MarketBillingConstants.INAPP_SIGNATURE));
			} else {
				// Removing the entry means a second reply with the same id is ignored, and so is
				// an unknown id; an out-of-range int code maps to RESULT_ERROR.
				BillingRequest request = mSentRequests.remove(answer.getLong(MarketBillingConstants.REQUEST_ID));
				if (request != null) {
					request.responseCodeReceived(ResponseCode.valueOf(answer.getInt(MarketBillingConstants.RESPONSE_CODE)));
				}
			}
		}
	});

	abstract class BillingRequest {
		private final String mRequestType;

		BillingRequest(String requestType) {
			mRequestType = requestType;
		}

		/** @return false when the store cannot be reached. */
		boolean runRequest() {
			// If connected, the request is sent now. If bound but not yet connected, or if binding
			// just started, it waits in the queue. If binding is impossible, it returns false and
			// nothing is kept.
			if (mStore != null) {
				return send();
			}
			// mBound stays true after onServiceDisconnected, so requests made then are queued
			// until onServiceConnected runs again rather than starting a second bind.
			if (mBound || bindToMarketBillingService()) {
				mPendingRequests.add(this);
				return true;
			}
			return false;
		}

		boolean send() {
			Bundle request = new Bundle();
			request.putString(MarketBillingConstants.BILLING_REQUEST, mRequestType);
			long requestId = mNextRequestId++;
			request.putLong(MarketBillingConstants.REQUEST_ID, requestId);
			addParams(request);
			Message msg = Message.obtain();
			msg.setData(request);
			msg.replyTo = mReplies;
			// The request is stored before sending so that the reply, which the main looper may
			// handle as soon as the store answers, finds it; it is removed again when the send
			// fails.
			mSentRequests.put(requestId, this);
			try {
				mStore.send(msg);
				return true;
			} catch (RemoteException e) {
				SpLog.exception(TAG, e);
				mSentRequests.remove(requestId);
				return false;
			}
		}

		/**
		 * Adds nothing by default; RequestPurchase overrides it to add the item id and payload.
		 */
		void addParams(Bundle request) {
		}

		abstract void responseCodeReceived(ResponseCode responseCode);
	}

	class CheckBillingSupported extends BillingRequest {
		CheckBillingSupported() {
			super(MarketBillingConstants.CHECK_BILLING_SUPPORTED);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.checkBillingSupportedResponse(responseCode == ResponseCode.RESULT_OK);
		}
	}

	public class RequestPurchase extends BillingRequest {
		public final String mProductId;
		final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			super(MarketBillingConstants.REQUEST_PURCHASE);
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void addParams(Bundle request) {
			request.putString(MarketBillingConstants.ITEM_ID, mProductId);
			request.putString(MarketBillingConstants.DEVELOPER_PAYLOAD, mDeveloperPayload);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public class RestoreTransactions extends BillingRequest {
		RestoreTransactions() {
			super(MarketBillingConstants.RESTORE_TRANSACTIONS);
		}

		@Override
		void responseCodeReceived(ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
	}

	public boolean checkBillingSupported() {
		return new CheckBillingSupported().runRequest();
	}

	public boolean requestPurchase(String productId, String developerPayload) {
		return new RequestPurchase(productId, developerPayload).runRequest();
	}

	public boolean restoreTransactions() {
		return new RestoreTransactions().runRequest();
	}

	/**
	 * Clearing mStore means the next request binds again through runRequest.
	 */
	public void unbind() {
		if (mBound) {
			mContext.unbindService(this);
			mBound = false;
		}
		mStore = null;
	}

	private boolean bindToMarketBillingService() {
		Intent intent = new Intent(MarketBillingConstants.MARKET_BILLING_SERVICE_ACTION);
		// A service intent must name its component, so take the one the store declares.
		ResolveInfo store = mContext.getPackageManager().resolveService(intent, 0);
		if (store == null) {
			SpLog.w(TAG, "No billing service found");
			return false;
		}
		intent.setClassName(store.serviceInfo.packageName, store.serviceInfo.name);
		// bindService's result is kept as mBound; false means no connection will come, so
		// runRequest returns false and queues nothing.
		mBound = mContext.bindService(intent, this, Context.BIND_AUTO_CREATE);
		return mBound;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		SpLog.d(TAG, "Billing service connected");
		mStore = new Messenger(service);
		// Sends the queued requests in the order they were queued.
		while (!mPendingRequests.isEmpty()) {
			mPendingRequests.removeFirst().send();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		SpLog.w(TAG, "Billing service disconnected");
		// Only the Messenger is dropped; requests already in mSentRequests stay there.
		mStore = null;
	}
}
