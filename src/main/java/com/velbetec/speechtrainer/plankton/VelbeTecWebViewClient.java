/*
 * Handles page-load failures and link clicks for a WebView hosted by an activity. A load error
 * hides the view and shows an error popup, and closing that popup finishes the activity. Links
 * with the velbetec scheme go to handleVelbeTecUrl, which takes the host as a method name and the
 * query as parameters. Other links load in the same view, unless a subclass makes
 * shouldOpenUrlsByIntent return true, in which case they are sent out as an ACTION_VIEW intent.
 */
package com.velbetec.speechtrainer.plankton;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;
import com.velbetec.speechtrainer.ui.helpers.UiTools;

import java.util.HashMap;
import java.util.Map;

public class VelbeTecWebViewClient extends WebViewClient {
	private final static String TAG = "VelbeTecWebViewClient";
	private final Activity mActivity;
	
	public VelbeTecWebViewClient(Activity activity) {
		mActivity = activity;
	}
	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		SpLog.i(TAG, "Failed to load HTML from URL: '%s'! Error code %d, message: '%s'.", failingUrl, errorCode, description);
		super.onReceivedError(view, errorCode, description, failingUrl);
		view.clearView();
		view.invalidate();
		view.setVisibility(View.INVISIBLE);
		// The activity is finished only after the user closes the popup, so the message is seen
		// before leaving.
		PopupsCreator.showPopup(mActivity, mActivity.getText(R.string.error_oops_title), mActivity.getText(R.string.error_plankton_failed_to_communicate), PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON, new PopupsCreator.OnPopupClosedListener() {
			@Override
			public void onPopupClosed(int chosenButton) {
				mActivity.finish();
			}
		});
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		
		final Uri uri = Uri.parse(url);
		
		SpLog.d(TAG, "User clicked URL: '%s', which is schema '%s'", url, uri.getScheme());
		
		if (uri.getScheme().equals("velbetec")) {
			handleVelbeTecUrl(mActivity, uri);
		} else if (shouldOpenUrlsByIntent()) {
			Intent bannerUrl = new Intent(Intent.ACTION_VIEW, uri);
			mActivity.startActivity(bannerUrl);
		} else {
			view.loadUrl(url);
		}
		// Returning true tells the WebView the URL was handled here, so velbetec links are never
		// loaded as pages.
		return true;
	}
	
	/**
	* @return should this client open all links as "android.intent.action.VIEW"
	 * or just open the URL
	 */
	protected boolean shouldOpenUrlsByIntent() {
		return false;
	}
	
	private void handleVelbeTecUrl(Activity currentActivity, final Uri uri) {
		String methodName = null;
		try {
			methodName = uri.getHost();
		} catch (Exception ex) {
			SpLog.e(TAG, "Couldn't parse velbetec URL in web-url: " + uri);
		}
		
		if (TextUtils.isEmpty(methodName)) {
			SpLog.e(TAG, "No method was found in URL! URL " + uri);
			return;
		}
		
		Map<String, String> parameters = new HashMap<String, String>();
		String encodedQuery = uri.getEncodedQuery();
		String[] queryParams = encodedQuery == null ? new String[0] : encodedQuery.split("&");
		for(String param: queryParams) {
			String[] keyValue = param.split("=");
			if(keyValue.length <= 0) {
				continue;
			}
			
			final String aKey = keyValue[0];
			final String value = uri.getQueryParameter(aKey);
			parameters.put(aKey, value);
		}
		if(methodName.equals("PurchasePlan")) {
			UiTools.showProductActivity(mActivity, parameters);
		} else if(methodName.equals("User")) {
		}
	}
	
}
