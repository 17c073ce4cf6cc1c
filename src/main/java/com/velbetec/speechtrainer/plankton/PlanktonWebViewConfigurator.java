package com.velbetec.speechtrainer.plankton;

import android.app.Activity;
import android.webkit.WebView;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

/**
 * A utility class to configure a WebView to be used with Plankton.
 */
public class PlanktonWebViewConfigurator {

	private final static String TAG = "PlanktonWebViewConfigurator";

	/**
	 * Performs all needed configurations to a WebView, so it can be used with Plankton
	 *
	 * @param webView WebView instance about to be used with Plankton
	 * @param owningActivity activity hosting the WebView
	 * @param onJSAction listener to actions from JavaScript that are listening in Plankton
	 */
	public static void configureWebView(WebView webView, Activity owningActivity, PlanktonJavaScript.OnPlanktonActionsListener onJSAction) {
		webView.setBackgroundColor(0x00000000);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setSupportZoom(true);
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setPluginsEnabled(true);
		webView.getSettings().setSaveFormData(false);
		webView.getSettings().setSavePassword(false);
		webView.setVerticalScrollBarEnabled(true);
		webView.setHorizontalScrollBarEnabled(true);

		// Adding our specific UA to agent string
		String newUA = webView.getSettings().getUserAgentString() + " " + TrainerApplication.getApplicationDetails().getClientUserAgent();
		SpLog.d(TAG, "Replacing UA " + webView.getSettings().getUserAgentString() + " with " + newUA);
		webView.getSettings().setUserAgentString(newUA);
		
		webView.setWebViewClient(new VelbeTecWebViewClient(owningActivity));
		webView.setWebChromeClient(new VelbeTecWebChromeClient(owningActivity));
		
		if(onJSAction != null) {
			webView.addJavascriptInterface(new PlanktonJavaScript(onJSAction), PlanktonJavaScript.IntefaceName);
		}
	}
}
