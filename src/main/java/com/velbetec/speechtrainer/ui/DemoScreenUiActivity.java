package com.velbetec.speechtrainer.ui;

import android.os.Bundle;
import android.view.View;

import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.main.MainMenuUiActivity;

public class DemoScreenUiActivity extends UiActivityBase {
	private static final String TAG = "SP_ST DEMO";
    protected int getThisActivityResultCode()
    {
        return 0;
    }
    
	public static final String FORM_BACKGROUND_IMAGE_RES_ID = "FORM_BACKGROUND_IMAGE_RES_ID";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The caller picks the form background through FORM_BACKGROUND_IMAGE_RES_ID. Without it the
		// id is 0 and the form has no background.
		int contentBackgroundImageResId = getIntent().getIntExtra(FORM_BACKGROUND_IMAGE_RES_ID, 0);
		View formLayout = findViewById(R.id.base_main_layout);
		formLayout.setBackgroundResource(contentBackgroundImageResId);
	}
	
	@Override
	protected int getBottomRowViewResourceId() { return R.layout.bottom_row_just_previous; }
	
	@Override
	protected int getContentViewResourceId() { return R.layout.demo_form; }
	
	@Override
	protected int getFormTitleResourceId() { return R.string.progress_title; }

	@Override
	protected String getTag() { return TAG; }
	
	@Override
	protected void onUserClickedPrevious() {
		// Finishes with the home result (the base would replace it with its step-back code), so the
		// caller is told to go home.
		setResult(MainMenuUiActivity.RESULT_CODE_GO_HOME);
		finish();
	}
}
