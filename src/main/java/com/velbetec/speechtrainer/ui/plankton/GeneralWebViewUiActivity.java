/*
 * Shows a web page whose address comes from the launching intent's EXTRA_KEY_URL_STRING extra,
 * under the forum title, in the shared WebView screen of PlanktonUiActivity.
 */
package com.velbetec.speechtrainer.ui.plankton;

import com.velbetec.speechtrainer.R;

public class GeneralWebViewUiActivity extends PlanktonUiActivity {
	private static final String TAG = "SP_ST Web";
	public static final String EXTRA_KEY_URL_STRING = "EXTRA_KEY_URL_STRING";
	public final static int	RESULT_CODE_GO_Web = getActivity_Go_ResultCode();

	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_Web;
	}

	@Override
	protected String getTag() {
		return TAG;
	}

	@Override
	protected int getFormTitleResourceId() {
		return R.string.forum_title;
	}

	@Override
	protected String getWebUrl() {
		// Null when the launching intent carries no such extra.
		return getIntent().getStringExtra(EXTRA_KEY_URL_STRING);
	}
}
