/*
 * Help screen with two tabs, each a WebView that loads a bundled HTML asset over a transparent
 * background. A tab is chosen when its button gains focus. selectTab gives the chosen WebView full
 * height, collapses the other to zero height, and marks only the matching button as selected.
 */
package com.velbetec.speechtrainer.ui;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.speechtrainer.R;

public class HelpUiActivity extends UiActivityBase
{
	private static final String TAG = "SP_ST Help";
    public static final int RESULT_CODE_GO_Help = getActivity_Go_ResultCode();
    
    protected int getThisActivityResultCode() { return RESULT_CODE_GO_Help; }
    

	/**
	 * Both arrays are indexed alike, with 0 for help and 1 for about, and selectTab depends on
	 * them having the same length and order.
	 */
	private WebView[] mTabsContent = new WebView[2];
	private Button[] mTabsButton = new Button[2];
	
	@Override
	protected String getTag() { return TAG; }
	
	@Override
	protected int getContentViewResourceId()
	{
		return R.layout.help;
	}
	
	@Override
	protected int getBottomRowViewResourceId() { return R.layout.bottom_row_just_previous; }
	
	@Override
	protected int getFormTitleResourceId() { return R.string.inforamtion_title; }
	
	@Override
	protected int getProgressImageResourceId() { return -1; }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		mTabsContent[0] = (WebView)findViewById(R.id.help_webview);
		mTabsContent[0].setBackgroundColor(0x0);
		mTabsContent[0].loadUrl("file:///android_asset/html/Help.htm");
		mTabsContent[1] = (WebView)findViewById(R.id.about_webview);
		mTabsContent[1].setBackgroundColor(0x0);
		mTabsContent[1].loadUrl("file:///android_asset/html/About.htm");
		
		mTabsButton[0] = (Button)findViewById(R.id.tab_help_icon);
		// Tabs switch when a button gains focus, not on a click, so a button has to take focus
		// before its tab is shown.
		mTabsButton[0].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					selectTab(0);
				}
			}
		});
		mTabsButton[1] = (Button)findViewById(R.id.tab_about_icon);
		mTabsButton[1].setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					selectTab(1);
				}
			}
		});
		
		// Called only after both arrays are filled, because selectTab reads every entry.
		selectTab(0); // show the help tab first
	}
	
	@Override 
	protected void onResume()
	{
		super.onResume();
		SpAnalytics.trackPageView(getAnalyticsPageName());
	}
	
	@Override
	protected String getAnalyticsPageName() { return "help"; }
	
	/**
	 * Shows the content of the given tab and collapses the other tabs.
	 * @param tabIndex
	 */
	private void selectTab(int tabIndex) {
		// Both WebViews are assumed to share the LinearLayout parent of the first one.
		LinearLayout parent = (LinearLayout)mTabsContent[0].getParent();
		
		for (int i = 0; i < mTabsContent.length; i++) {
			WebView tabContent = mTabsContent[i];
			Button tabButton = mTabsButton[i];

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)tabContent.getLayoutParams();
			if (i != tabIndex) {
				tabButton.setSelected(false);
				// A hidden tab is collapsed to zero height rather than having its visibility
				// changed.
				params.height = 0;
				tabButton.setTextColor(0x50ffffff);
			}
			else {
				tabButton.setSelected(true);
				parent.bringChildToFront(tabContent);
				params.height = LinearLayout.LayoutParams.MATCH_PARENT;
				tabButton.setTextColor(0xffffffff);
			}
			// The layout params were changed in place, so each WebView needs a new layout pass
			// before its new height takes effect.
			tabContent.requestLayout();
		}
		
		parent.requestLayout();
		parent.invalidate();
	}
}
