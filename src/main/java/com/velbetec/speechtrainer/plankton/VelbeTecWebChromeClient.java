/*
 * Shows a "please wait" spinner dialog while a WebView page loads and hides it once progress
 * reaches 100. The mShowing flag keeps show and hide from being repeated on every progress
 * callback, and closing the window dismisses the dialog.
 */
package com.velbetec.speechtrainer.plankton;

import android.app.Activity;
import android.app.ProgressDialog;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.velbetec.common.SpLog;
import com.velbetec.common.ui.SpinnerDialogCreator;
import com.velbetec.speechtrainer.R;

public class VelbeTecWebChromeClient extends WebChromeClient {
	private static final String TAG = "VelbeTecWebChromeClient";
	private final ProgressDialog mSpinner;
	private boolean mShowing=false;
	public VelbeTecWebChromeClient(Activity activity) {
		mSpinner = SpinnerDialogCreator.createSpinnerDialog(0, activity,"",activity.getText(R.string.please_wait));
	}
	
	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		super.onProgressChanged(view, newProgress);
		// Progress 40 then 70 shows the spinner once, 100 hides it, and a later 30 shows it again.
		if (newProgress < 100 && !mShowing ) {
			mShowing = true;
			mSpinner.show();
			
		} else if (newProgress >= 100 && mShowing) {
			mShowing = false;
			mSpinner.hide();
		}
	}
	
	@Override
	public void onCloseWindow(WebView window) {
		super.onCloseWindow(window);
		mShowing = false;
		SpLog.d(TAG, "Closing spinner");
		mSpinner.dismiss();
	}
}
