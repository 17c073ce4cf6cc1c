/*
 * Entry screen that offers sign-up or sign-in. Its two buttons start CreateUserUiActivity with
 * request code 1 and UserLoginUiActivity with request code 2, each for a result. onActivityResult
 * hands every result except RESULT_OK to the base class and closes this screen on RESULT_CANCELED.
 * The screen also supplies its own title and body for the base class's registration-failure texts,
 * and logs a page view on each resume.
 */
package com.velbetec.speechtrainer.ui.credentials;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.speechtrainer.R;

public class StartupUserSelectionUiActivity extends CredentialsUiActivityBase {
    @SuppressWarnings("unused")
    private static final String TAG = "SP_ST StartupUserSelectionUiActivity";
    
    /**
     * Result code identifying this screen, obtained from the base helper at class initialisation.
     */
    public static final int RESULT_CODE_GO_StartupSelectionType = getActivity_Go_ResultCode();

    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_StartupSelectionType;
    }

    @Override
    protected String getTag() {
        return TAG;
    }
    @Override
    protected int getContentViewResourceId() {
        return R.layout.startup_user_sign_in_layout;
    }
    @Override
    protected int getBottomRowViewResourceId() {
        return R.layout.bottom_row_just_previous;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.btn_goto_signup).setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // This class's onActivityResult never reads the request codes 1 and 2; it only
                // forwards them to the base class, and the result code alone decides whether this
                // screen closes.
                startActivityForResult(new Intent(StartupUserSelectionUiActivity.this,CreateUserUiActivity.class),1);
            }
        });

        findViewById(R.id.btn_goto_signin).setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(StartupUserSelectionUiActivity.this,UserLoginUiActivity.class),2);
            }
        });

        
        setSupportAnalytics();
    }

    
    @Override
    protected void onResume() {
        super.onResume();
        // Logged on every resume, so returning from either child screen counts as another page
        // view.
        SpAnalytics.trackPageView(getAnalyticsPageName());
    }

    @Override
    protected String getAnalyticsPageName() { 
        return "login_signup"; 
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,Intent data) {
        // RESULT_OK, from the login screen's Previous, is not passed on, so it leaves this
        // screen open.
        if (resultCode != RESULT_OK)
            super.onActivityResult(requestCode, resultCode, data);
        // A child that returns RESULT_CANCELED makes this screen finish with RESULT_CANCELED too,
        // which passes the cancel on to its own caller.
        if (resultCode == RESULT_CANCELED)
        {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Replaces the base class's registration-failure title and body with this screen's "register
     * later" texts.
     */
    @Override
    protected CharSequence getRegisterFailedTitle() {
        return getText(R.string.register_later_failed_title);
    }
    
    @Override
    protected CharSequence getRegisterFailedMessage() {
        return getText(R.string.sign_in_failed_register_later_body);
    }
}
