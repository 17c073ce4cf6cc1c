/*
 * Signs the user in against the LMS. On resume the username and password fields are filled from
 * the stored user data, or left blank while the default anonymous credentials are in use, and Sign
 * In is enabled only when the password is non-empty and the username passes checkUserNameValidity.
 * A click saves the stored credentials, writes the entered ones into the user data and starts
 * LmsSignIn asynchronously. onFinished then either keeps the entered credentials or puts the saved
 * ones back before handing the signer to the base class. Forgot credentials opens the reset screen
 * for a result, and Previous finishes with RESULT_OK, which the startup selection screen does not
 * pass on.
 */
package com.velbetec.speechtrainer.ui.credentials;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsSignIn;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.userdata.UserDataManager;

public class UserLoginUiActivity extends CredentialsUiActivityBase {
    @SuppressWarnings("unused")
    private static final String TAG = "SP_ST UserLoginUiActivity";

    /**
     * Result code for this screen; the reset screen's Previous button reports it as its result.
     */
    public static final int RESULT_CODE_GO_UserLogin = getActivity_Go_ResultCode();
    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_UserLogin;
    }
    @Override
    protected String getTag() {
        return TAG;
    }
    @Override
    protected int getContentViewResourceId() {
        return R.layout.login_layout;
    }
    @Override
    protected int getBottomRowViewResourceId() {
        return R.layout.bottom_row_just_previous;

    }

    /**
     * The button's enabled state is recomputed after every edit to either field.
     */
    private EditText mSignInUsername;
    private EditText mSignInPassword;
    private Button mSignInButton;
    /** The credentials stored before the entered ones, put back when the LMS refuses those */
    private String mPreviousUsername;
    /**
     * Set on each sign-in click and read in onFinished to decide what to restore.
     */
    private String mPreviousPassword;
    /**
     * Whether the saved credentials were the default anonymous ones, so that a restore brings back
     * that flag as well.
     */
    private boolean mPreviousDefault;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSignInUsername = (EditText)findViewById(R.id.signin_username_input);
        mSignInPassword = (EditText)findViewById(R.id.signin_password_input);
        mSignInButton = (Button)findViewById(R.id.btn_login);
        mSignInButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                onUserClickedSignIn();
            }
        });

        findViewById(R.id.btn_forgot_credentials).setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                onUserClickedForgotCredentials();
            }
        });

        TextWatcher credentialsVerifier = new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }            
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }            
            @Override
            public void afterTextChanged(Editable s) {
                verifyValidCredentials();
            }
        };

        // A single watcher serves both fields because the button depends on both of them.
        mSignInUsername.addTextChangedListener(credentialsVerifier);
        mSignInPassword.addTextChangedListener(credentialsVerifier);
        
        setSupportAnalytics();
    }

    @Override   
    protected void onResume() {
        super.onResume();
        SpAnalytics.trackPageView(getAnalyticsPageName());
        if (getLmsConnector().getUserData().isDefaultCredentials()) {
            // If the user was logged in as an anonymous user - the default user - we zero the current credentials text
            mSignInUsername.setText("");
            mSignInPassword.setText("");
        }
        else {
            mSignInUsername.setText(getLmsConnector().getUserData().getUsername());
            mSignInPassword.setText(getLmsConnector().getUserData().getPassword());
        }
        verifyValidCredentials();
    }

    @Override
    protected String getAnalyticsPageName() { return "login"; }

    private void verifyValidCredentials() {
        // Both conditions must hold: for example, username "abc" with an empty password keeps the
        // button disabled, and checkUserNameValidity runs only on a non-empty username.
        boolean passwordOk = !TextUtils.isEmpty(mSignInPassword.getText());
        boolean usernameOk = !TextUtils.isEmpty(mSignInUsername.getText()) && checkUserNameValidity(mSignInUsername.getText().toString());
        mSignInButton.setEnabled(passwordOk && usernameOk);
    }

    private void onUserClickedSignIn() {
        // The entered credentials are written into the user data before LmsSignIn starts. This
        // assumes getUserData() returns a VelbeTecSQLiteConnection; anything else throws
        // ClassCastException on the cast.
        showSpinningProgressWindow();
        // The snapshot must be taken before setCredentials below, or it would record the entered
        // values and onFinished could not undo them.
        UserDataManager userData = TrainerApplication.getLmsConnector().getUserData();
        mPreviousUsername = userData.getUsername();
        mPreviousPassword = userData.getPassword();
        mPreviousDefault = userData.isDefaultCredentials();
        
        ((VelbeTecSQLiteConnection)TrainerApplication.getLmsConnector().getUserData()).setCredentials(mSignInUsername.getText().toString(),mSignInPassword.getText().toString(),false);
        
        // Sign in asynchronously with the entered credentials
        LmsSignIn signer = new LmsSignIn(this);
        signer.doLoginAsync();
    }

    @Override
    public void onFinished(LmsSignIn signer) {
        // Entered credentials the LMS refused give way to the ones stored before them (none: no
        // user), so a later sign-in does not retry them. After a network problem they stay for Retry.
        if (!signer.hasFinishedSuccessfully() && !signer.hasFinishedWithNetworkProblem()) {
            // For example, a refused password with saved "alice"/"pw" restores that pair with its
            // default flag; a saved empty username clears the user data instead.
            VelbeTecSQLiteConnection userData = (VelbeTecSQLiteConnection) TrainerApplication.getLmsConnector().getUserData();
            // If either saved value is empty there was no complete earlier user, so the data is
            // cleared rather than restored as half a pair.
            if (TextUtils.isEmpty(mPreviousUsername) || TextUtils.isEmpty(mPreviousPassword))
                userData.clearUserData();
            else
                userData.setCredentials(mPreviousUsername, mPreviousPassword, mPreviousDefault);
        }
        // The restore happens before this call, so whatever the base class does with the result
        // runs after the user data is settled.
        super.onFinished(signer);
    }

    private void onUserClickedForgotCredentials()
    {
        // This class does not override onActivityResult, so the reset screen's result goes to the
        // base class's handling.
        startActivityForResult(new Intent(this,ForgotCredentialsUiActivity.class),1);
    }

    @Override
    protected void onUserClickedPrevious() {
        // RESULT_OK is the code the startup selection screen ignores, which leaves that screen
        // open so the user can choose again.
        setResult(RESULT_OK);
        finish();
    }    
}
