/*
 * Runs a carrier-billing purchase in three steps, each on its own AsyncTask, and shows progress
 * with one shared spinner dialog. onCreate sets up the spinner and web view and takes the plan,
 * amount, currency and session id from the intent. onResume picks sandbox or live mode and asks
 * for a request token, whose verification page then loads in the web view. When a loaded page's
 * URL contains "/success/", its last segment becomes the verifier, which phase 2 exchanges for an
 * access token before paying and polling until the payment is no longer pending. A successful
 * payment is reported to the LMS purchase service in phase 3.
 */
package com.velbetec.payments.bluevia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bluevia.android.rest.commons.client.AbstractRestClient;
import com.bluevia.android.rest.oauth.data.RequestToken;
import com.bluevia.android.rest.oauth.data.Token;
import com.bluevia.android.rest.payment.client.BlueviaPaymentClient;
import com.bluevia.android.rest.payment.data.PaymentResult;
import com.bluevia.android.rest.payment.data.PaymentStatus;
import com.bluevia.android.rest.payment.data.ServiceInfo;
import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.lms.services.Purchase;
import com.velbetec.lms.services.PurchasePlan;
import com.velbetec.payments.R;

public class BlueViaPurchaseActivity extends Activity {

	private static final String TAG = "BlueViaPurchaseActivity";

	/**
	 * The client, mode and request token are set in phase 1 and read by phase 2, so phase 2 must
	 * run after phase 1 has filled them.
	 */
	BlueviaPaymentClient mPaymentClient;
	AbstractRestClient.Mode mMode;
	RequestToken mRequestToken;
	/**
	 * Holds only the most recent phase's task; each phase replaces it.
	 */
	private AsyncTask<Void, Void, Void> mTask;
	private ProgressDialog mSpinner;
	private WebView mWebView;
	private PurchasePlan mPlan;
	/**
	 * Price in hundredths of the currency unit, as sent to the payment client.
	 */
	private int mBlueViaAmount;
	private String mBlueViaCurrency;
	private String mLmsSessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bluevia_purchase_activity);

		mSpinner = SpinnerDialogCreator.createSpinnerDialog(0, this, "",
				getText(R.string.purchase_spinner_text));
		mSpinner.show();
		mWebView = (WebView) findViewById(R.id.web_view);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setSupportZoom(false);
		mWebView.getSettings().setBuiltInZoomControls(false);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				super.onPageStarted(view, url, favicon);

				SpLog.d(TAG, "Started loading page: %s", url);

				// Shown on every page start and dismissed in onPageFinished, so the spinner covers
				// each navigation.
				mSpinner.show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {

				mSpinner.dismiss();
				// Reads the web view's current URL rather than the url argument, and only this URL
				// is searched for the success marker.
				String actualUrl = view.getUrl();

				if (actualUrl != null) {
					SpLog.d(TAG, "Finished loading page: %s", actualUrl);
					// A successful URL has the form
					// <scheme>://<host>/v1/success/<token>/<verifier>
					// separated by "/", so :
					// the verifier is the last label
					if (actualUrl.contains("/success/")) {
						String[] parts = actualUrl.split("/");
						String verifier = parts[parts.length - 1];
						SpLog.d(TAG, "Got verifier: %s", verifier);
						// Stops and hides the page so it is not shown or used while phase 2 runs.
						view.stopLoading();
						// Hide the webview
						view.setVisibility(View.INVISIBLE);
						phase2_getAccessToken(verifier);
					}
				} else {
					super.onPageFinished(view, url);
				}
			}

		});

		mPlan = (PurchasePlan) getIntent().getSerializableExtra(
				BlueViaUtils.PURCHASE_PLAN_KEY);
		// Rounds up to whole hundredths; a price whose value times 100 is 250.5 becomes 251.
		mBlueViaAmount = (int) Math.ceil(mPlan.PlanPrice.doubleValue() * 100);
		mBlueViaCurrency = mPlan.PlanPriceCurrency;
		mLmsSessionId = getIntent().getStringExtra(BlueViaUtils.LMS_SESSION_ID);

	}

	@Override
	protected void onResume() {
		super.onResume();

		// A missing flag means live mode.
		boolean isSandbox = getIntent().getBooleanExtra(
				BlueViaUtils.IS_SANDBOX_KEY, false);

		mMode = isSandbox ? AbstractRestClient.Mode.SANDBOX : AbstractRestClient.Mode.LIVE;

		// Runs on every resume, so coming back to the activity requests a fresh token and reloads
		// the verification page.
		phase1_getRequestToken();
	}

	private void phase1_getRequestToken() {
		mSpinner.show();
		mTask = new AsyncTask<Void, Void, Void>() {

			Exception mError;

			@Override
			protected Void doInBackground(Void... params) {

				try {
					SpLog.d(TAG, "Creating client in mode: %s",
							mMode.toString());
					// Key and secret come from string resources; the client uses whichever mode
					// onResume chose.
					mPaymentClient = new BlueviaPaymentClient(
							getApplicationContext(),
							mMode,
							getApplicationContext().getString(
									R.string.bluevia_testing_key),
							getApplicationContext().getString(
									R.string.bluevia_testing_secret)

					);
					ServiceInfo serviceInfo = new ServiceInfo(
							mPlan.BillerPlanId, mPlan.PlanName);
					// The token is tied to this amount, currency and plan, and phase 2 pays the
					// same amount and currency.
					mRequestToken = mPaymentClient.getRequestToken(
							mBlueViaAmount, mBlueViaCurrency, serviceInfo);

				} catch (Exception e) {

					mSpinner.dismiss();
					SpLog.exception(TAG, e);
					mError = e;
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				mSpinner.dismiss();
				super.onPostExecute(result);
				// An exception and a null token both end the activity with onBuyFailed.
				if (mError != null) {
					finish();
					// TODO: extract infomration from the error object (class?)
					// and
					// pass to listener
					BlueViaUtils.msListener.onBuyFailed();
				} else {
					if (mRequestToken == null) {
						finish();
						// TODO: make this a different input of the listener
						BlueViaUtils.msListener.onBuyFailed();
					} else {
						mSpinner.show();
						Uri verificationUrl = Uri
								.parse(mRequestToken.getVerificationUrl());
						// From here the web view client drives the flow until a success URL
						// finishes loading.
						mWebView.loadUrl(verificationUrl.toString());

					}
				}
			}
		};

		mTask.execute();
	}

	private void phase2_getAccessToken(String verifier) {
		mSpinner.show();
		mTask = new AsyncTask<Void, Void, Void>() {

			PaymentResult mResult;
			Exception mError;
			Token mToken;

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// The token and secret come from phase 1's request token.
					String token = mRequestToken.getToken();
					String secret = mRequestToken.getSecret();
					Token newToken = mPaymentClient.getAccessToken(token,
							secret, verifier);
					mToken = newToken;
					mResult = mPaymentClient.payment(mBlueViaAmount,
							mBlueViaCurrency);

					PaymentStatus paymentStatus;
					// Poll until the payment is no longer pending
					while (true) {
						try {
							// Waits 1.5 seconds before each status query; an interrupt ends the
							// task without setting mError.
							Thread.sleep(1500);
						} catch (InterruptedException e) {
							e.printStackTrace();
							return null;
						}
						paymentStatus = mPaymentClient
								.getPaymentStatus(mResult.getTransactionId());
						SpLog.d(TAG, "Got payment status :%s",
								paymentStatus.getTransactionStatus());
						// Any status other than PENDING ends the loop, and that status is then
						// copied into mResult.
						if (paymentStatus.getTransactionStatus() != PaymentStatus.TransactionStatusType.PENDING)
							break;
					}

					// TODO: what happens in case of failure?
					mResult.setTransactionStatus(paymentStatus
							.getTransactionStatus());
					mResult.setTransactionStatusDescription(paymentStatus
							.getTransactionStatusDescription());

				} catch (Exception e) {

					mSpinner.dismiss();
					e.printStackTrace();
					mError = e;

				} finally {
					// The client is closed after this phase whatever the outcome, so a later phase
					// 1 builds a new one.
					mPaymentClient.close();
				}

				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mSpinner.dismiss();

				if (mError != null) {
					finish();
					// TODO: Extract error values
					BlueViaUtils.msListener.onBuyFailed();
				} else {
					if (mToken == null) {
						finish();
						// TODO: Extract error values
						BlueViaUtils.msListener.onBuyFailed();
					} else {
						if (mResult != null) {
							// The payment counts only when its final status is SUCCESS and the
							// result is also valid; anything else reports onBuyFailed.
							if (mResult.getTransactionStatus() != com.bluevia.android.rest.payment.data.PaymentStatus.TransactionStatusType.SUCCESS
									|| !mResult.isValid()) {

								// TODO: extract information from this error
								// (class?) and pass it with the callback.
								finish();
								// TODO: extract information from the result
								// object
								BlueViaUtils.msListener.onBuyFailed();
							} else {
								phase3_getApprovePayment(mResult);
							}
						} else {
							finish();
							BlueViaUtils.msListener.onBuyFailed();
						}

					}

				}

			}

		};
		mTask.execute();

	}

	/**
	 * The result is final so the anonymous task can read its transaction id.
	 */
	private void phase3_getApprovePayment(final PaymentResult result) {
		mSpinner.show();
		mTask = new AsyncTask<Void, Void, Void>() {

			Exception mError;

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// Only reached after a successful payment. A failure here is therefore
					// reported through onBuyVelbeTecServerFailed with the message, not
					// onBuyFailed.
					Purchase.BlueInAppPurchaseDone(mLmsSessionId,
							result.getTransactionId(), mPlan.BillerPlanId,
							mPlan.PlanId);
				} catch (Exception e) {
					mSpinner.dismiss();
					e.printStackTrace();
					mError = e;
				}
				return null;

			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				mSpinner.dismiss();

				if (mError != null) {
					finish();
					// Server-side failures pass the exception message instead of using
					// onBuyFailed.
					BlueViaUtils.msListener.onBuyVelbeTecServerFailed(mError
							.getMessage());
				} else {
					finish();
					// TODO: pass BillingConfirmation
					BlueViaUtils.msListener.onBuySuccessful();
				}

			}

		};
		mTask.execute();
	}

}
