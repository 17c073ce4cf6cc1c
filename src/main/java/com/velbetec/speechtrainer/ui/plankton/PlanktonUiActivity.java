/*
 * Base screen that hosts a WebView for plankton pages. onCreate wires the WebView through
 * PlanktonWebViewConfigurator. onResume loads the address that each subclass builds in getWebUrl.
 * When the page reports an action through the listener, the screen sets that as its activity
 * result and closes, so subclasses differ only in the URL they build.
 */
package com.velbetec.speechtrainer.ui.plankton;

import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.plankton.PlanktonJavaScript;
import com.velbetec.speechtrainer.plankton.PlanktonWebViewConfigurator;
import com.velbetec.speechtrainer.ui.credentials.CredentialsUiActivityBase;

public abstract class PlanktonUiActivity extends CredentialsUiActivityBase {

	private static final String TAG = "SP_ST PlanktonUiActivity";

	// bounding with XML
	private WebView mWebViewRegisterAtPlankton;
	
	public final static int RESULT_CODE_GO_CreateUser = getActivity_Go_ResultCode();

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_CreateUser;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected int getContentViewResourceId() {
		return R.layout.web_plankton_layout;
	}

	@Override
	protected int getBottomRowViewResourceId() {
		return R.layout.bottom_row_just_previous;
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mWebViewRegisterAtPlankton = (WebView)findViewById(R.id.activity_web_view);
		PlanktonWebViewConfigurator.configureWebView(mWebViewRegisterAtPlankton, this, new PlanktonJavaScript.OnPlanktonActionsListener() {
			@Override
			public void onPlanktonDone(final int resultCode) {
				// The result code comes from the page, so the caller receives whatever code the
				// page reported.
				setResult(resultCode);
       		    finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Just track page view for Analytics and then go straight to Plankton
		SpAnalytics.trackPageView(getAnalyticsPageName());
		// Load only while nothing is loaded yet, so resuming after a pause keeps the current page
		// instead of reloading it.
		if (mWebViewRegisterAtPlankton.getUrl() == null) {
			mWebViewRegisterAtPlankton.loadUrl(getWebUrl());
		}
	}
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Halts any pending page load before the default back handling runs.
			mWebViewRegisterAtPlankton.stopLoading();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shared by every subclass that does not override it.
	 */
	@Override
	protected String getAnalyticsPageName() {
		return "register";
	}

	/**
	 * Called from onResume whenever the WebView has no page yet; the result goes straight to
	 * loadUrl.
	 */
	protected abstract String getWebUrl();
}
