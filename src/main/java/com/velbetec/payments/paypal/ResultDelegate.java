/*
 * Receives the PayPal checkout outcome and passes it to the listener stored in PayPalUtils, always
 * on the stored activity's UI thread. Cancel and failure go straight to onBuyFailed. On success, a
 * worker thread asks the LMS server to verify the pay key for up to 30 seconds. It then reports
 * either success or a server failure with a text summary. PayPalUtils.mActivity and mBuyListener
 * must already be set, which createPayPalResultDelegate does.
 */
package com.velbetec.payments.paypal;

import com.paypal.android.MEP.PayPalResultDelegate;
import com.velbetec.common.SpLog;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.lms.services.PurchasePlan;

import java.io.IOException;
import java.io.Serializable;

import org.xmlpull.v1.XmlPullParserException;

class ResultDelegate implements PayPalResultDelegate, Serializable {

	private static final String TAG = "SP_PayPal";
	/**
	 * The plan id is sent to the server check and appears in the failure summary.
	 */
	private final PurchasePlan mPlan;
	private String mSessionId;
	private static final long serialVersionUID = -334102299550653417L;

	public ResultDelegate(String sessionId, final PurchasePlan plan) {
		mPlan = plan;
		mSessionId = sessionId;
	}

	@Override
	public void onPaymentCanceled(final String paymentStatus) {
		SpLog.w(TAG, "PayPal payment canceled. paymentStatus:" + paymentStatus);

		PayPalUtils.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PayPalUtils.mBuyListener.onBuyFailed();
			}
		});
	}

	@Override
	public void onPaymentFailed(final String paymentStatus, final String correlationID, String payKey,
			final String errorID, final String errorMessage) {

		SpLog.w(TAG, String.format("PayPal payment failed!. paymentStatus: %s, correlationID: %s, payKey: %s, " +
				"errorID: %s, errorMessage: %s", paymentStatus, correlationID, payKey, errorID, errorMessage));

		PayPalUtils.mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				PayPalUtils.mBuyListener.onBuyFailed();
			}
		});
	}

  @Override
  public void onPaymentSucceeded(final String payKey, final String paymentStatus) {
    SpLog.i(TAG, String.format("PayPal payment success!. paymentStatus: %s, payKey: %s", paymentStatus, payKey));

		new Thread(){
		  @Override
		  public void run() {
			  // Keep trying to verify the purchase on the server for up to 30 seconds
			  // after the success response from PayPal
			  boolean success = false;
			  long startQueryTime = System.currentTimeMillis();
			  Exception failReason = null;

			  // The deadline is checked before each attempt, and every attempt sleeps 2.5 s before
			  // its call. With instant replies, that gives about 12 attempts starting at 0, 2.5, …
			  // 27.5 s. A false result or an exception both lead to another try. failReason keeps
			  // the last exception and is not cleared by later false results. An interrupted sleep
			  // is ignored.
			  while (!success && System.currentTimeMillis() < startQueryTime + (1000 * 30)) {
				  try {
					  try {
						  Thread.sleep(2500);
					  } catch (InterruptedException e) {
					  }
					  success = PayPalWebCalls.verifyPayPalPayment(mSessionId, payKey, mPlan.PlanId);
				  } catch (FailedLmsServiceCallException e) {
					  SpLog.w(TAG, "Error verifying key '%s': %s", payKey, e.getLmsErrorCode());
					  SpLog.exception(TAG, e);
					  failReason = e;
				  } catch (XmlPullParserException e) {
					  SpLog.e(TAG, "Error parsing LMS result:", e);
					  failReason = e;
				  } catch (IOException e) {
					  SpLog.e(TAG, "Error connecting to LMS:", e);
					  failReason = e;
				  }
			  }

			  // Copied into final locals so that the UI-thread Runnable can read them.
			  final boolean finalSuccess = success;
			  final Exception e = failReason;

			  PayPalUtils.mActivity.runOnUiThread(
					  new Runnable() {
						  @Override
						  public void run() {
							  if (finalSuccess) {
								  PayPalUtils.mBuyListener.onBuySuccessful();
							  } else {
								  // If every attempt returned false without throwing, e is null
								  // and the summary shows "Failure reason: null".
								  String message = failedLMSTransactionSummary(payKey, paymentStatus, e, mPlan.PlanId);
								  PayPalUtils.mBuyListener.onBuyVelbeTecServerFailed(message);
							  }
						  }
					  }
			  );
		  }
	  }.start();
	}

	/**
	 * Formats a starred block for the listener; for plan 7 it begins "Plan ID: 7", followed by the
	 * status, the key and the exception's text.
	 */
	private String failedLMSTransactionSummary(String payKey, String paymentStatus,
                                             Exception failReason, long planId) {
		return String.format("********\nPaypal transaction details:\nPlan ID: %d\nPayment status: %s\nPayment key: %s\nFailure reason: %s\n********\n",
				planId, paymentStatus, payKey, failReason);
	}
}
