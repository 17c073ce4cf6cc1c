/*
 * Shows the username stored in the LMS connector's user data in a text field. It reads the value
 * on every resume, so the field reflects changes made while another screen was in front, and it
 * logs a page view each time. The bottom row holds only a Previous button.
 */
package com.velbetec.speechtrainer.ui.credentials;

import android.widget.EditText;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.ui.UiActivityBase;

public class ShowCredentialsUiActivity extends UiActivityBase {
    
    @SuppressWarnings("unused")
    private static final String TAG = "ShowCredentialsUiActivity";

    /**
     * Result code for this screen, returned by getThisActivityResultCode and obtained from the
     * base helper when the class is initialised.
     */
    public static final int  GO_RESULT_CODE = getActivity_Go_ResultCode();
    
    @Override
    protected int getThisActivityResultCode() {
        return GO_RESULT_CODE;
    }

    @Override
    protected int getContentViewResourceId() {
        return R.layout.show_creds_layout;
    }

    @Override
    protected int getBottomRowViewResourceId() {
        return R.layout.bottom_row_just_previous;
    }

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected String getAnalyticsPageName() {
        return "show_user";
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpAnalytics.trackPageView(getAnalyticsPageName());
        EditText username = (EditText) findViewById(R.id.username_input);
        username.setText(TrainerApplication.getLmsConnector().getUserData().getUsername());
    }
}
