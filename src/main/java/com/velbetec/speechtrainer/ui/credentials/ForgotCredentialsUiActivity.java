/*
 * Lets the user request a credentials reset for an email address. The field is refilled from the
 * stored username on every resume, and the Reset button is enabled only while the text is
 * non-empty and passes checkUserNameValidity. A click shows a spinner and sends the text to
 * Credentials.forgotCredentials on an AsyncTask. onPostExecute then runs on the UI thread, hides
 * the spinner and chooses a popup: on success the screen closes with RESULT_CANCELED once OK is
 * pressed, while a service refusal and an I/O or XML failure each get their own message naming the
 * support address. Previous reports the login screen's result code.
 */
package com.velbetec.speechtrainer.ui.credentials;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.lms.services.Credentials;
import com.velbetec.lms.services.FailedLmsServiceCallException;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.ui.helpers.PopupsCreator;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class ForgotCredentialsUiActivity extends CredentialsUiActivityBase {
    @SuppressWarnings("unused")
    private static final String TAG = "SP_ST ForgotCredentialsUiActivity";

    /**
     * Result code this screen reports for itself through getThisActivityResultCode; it is set
     * once, when the class is initialised, from the base helper.
     */
    public static final int RESULT_CODE_GO_ForgotCredentials = getActivity_Go_ResultCode();
    @Override
    protected int getThisActivityResultCode() {
        return RESULT_CODE_GO_ForgotCredentials;
    }
    @Override
    protected String getTag() {
        return TAG;
    }
    @Override
    protected int getContentViewResourceId() {
        return R.layout.forgot_credentials_layout;
    }
    @Override
    protected int getBottomRowViewResourceId() {
        return R.layout.bottom_row_just_previous;
    }

    /**
     * The button's enabled state is recomputed from this field's text by verifyValidCredentials.
     */
    private EditText mEmail;
    private Button mResetButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mEmail = (EditText)findViewById(R.id.reset_email_input);
        mResetButton = (Button)findViewById(R.id.btn_reset);

        mResetButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                onUserClickedForgotCredentials();
            }
        });

        // Only afterTextChanged does work, so every edit re-evaluates the button, including
        // programmatic setText calls.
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

        mEmail.addTextChangedListener(credentialsVerifier);
        setSupportAnalytics();
    }

    @Override   
    protected void onResume() {
        super.onResume();
        SpAnalytics.trackPageView(getAnalyticsPageName());
        // Replaces whatever was typed with the stored username each time the screen comes back to
        // the foreground; the explicit check after it sets the button for that prefilled value.
        mEmail.setText(getLmsConnector().getUserData().getUsername());
        verifyValidCredentials();
    }   

    @Override
    protected String getAnalyticsPageName() { return "forgot_pass"; }

    private void verifyValidCredentials() {
        // Empty text short-circuits before checkUserNameValidity, so that check only ever sees
        // non-empty strings; an empty field leaves the button disabled.
        boolean canReset = !TextUtils.isEmpty(mEmail.getText());
        canReset = canReset && checkUserNameValidity(mEmail.getText().toString());    
        mResetButton.setEnabled(canReset);
    }

    private void onUserClickedForgotCredentials() {
        // The spinner stays up until onPostExecute hides it, whether the request succeeded or
        // failed.
        showSpinningProgressWindow();
        (new AsyncTask<String, Void, Exception>(){
            @Override
            protected Exception doInBackground(String... params) {
                Exception error = null;
                try
                {
                    Credentials.forgotCredentials(params[0]);
                }
                catch (IOException | XmlPullParserException | FailedLmsServiceCallException ex) {
                    error = ex;
                }
                return error;
            }            
            @Override
            protected void onPostExecute(Exception result) {
                super.onPostExecute(result);
                hideProgressSpinner();
                if (result == null)
                {
                    // On success the message is formatted with the field's current text, and
                    // closing the popup finishes the screen with RESULT_CANCELED.
                    PopupsCreator.showPopup(ForgotCredentialsUiActivity.this,
                            getText(R.string.reset_done_title),
                            getString(R.string.reset_done_message,mEmail.getText()),
                            PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON,
                            new PopupsCreator.OnPopupClosedListener() {
                                @Override
                                public void onPopupClosed(int buttonId) {
                                    setResult(RESULT_CANCELED);
                                    finish();
                                }
                            }
                            );
                }
                else
                {
                    String title;
                    String message;
                    // A FailedLmsServiceCallException is shown as an unknown email, and
                    // IOException or XmlPullParserException falls to the server-error texts; both
                    // messages take the support email string as their format argument.
                    if (result instanceof FailedLmsServiceCallException)
                    {
                        title = getString(R.string.reset_fail_title_unknwon_email);
                        message = getString(R.string.reset_fail_message_unknwon_email,getString(R.string.support_email));
                    }
                    else
                    {
                        title = getString(R.string.reset_fail_title_server_error);
                        message = getString(R.string.reset_fail_message_server_error,getString(R.string.support_email));                        
                    }
                    PopupsCreator.showPopup(ForgotCredentialsUiActivity.this,title,message,PopupsCreator.POPUP_DISMISS_BY_OK_BUTTON);                                                
                }
            }
        }).execute(mEmail.getText().toString());
    }

    @Override
    protected void onUserClickedPrevious() {
        // Previous reports the login screen's code rather than a plain cancel.
        setResult(UserLoginUiActivity.RESULT_CODE_GO_UserLogin);
        finish();
    }    
}
