/*
 * Registration screen that collects an email-style username, a password and its confirmation, and
 * enables the Register button only while all three fields pass validation. One TextWatcher re-runs
 * verifyCreateNewUserAllowed after every edit in any field, and onResume runs it again so the
 * button matches the current text. A click passes the username as both username and email to the
 * base class's onUserClickedRegisterUser, which runs the asynchronous sign-in and handles its
 * outcome.
 */
package com.velbetec.speechtrainer.ui.credentials;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.velbetec.analytics.SpAnalytics;
import com.velbetec.speechtrainer.R;

public class CreateUserUiActivity extends CredentialsUiActivityBase {
	static private final String TAG = "SP_ST CreateUserUiActivity";
	/**
	 * Computed once at class load by getActivity_Go_ResultCode and returned from
	 * getThisActivityResultCode.
	 */
	public static final int RESULT_CODE_GO_CreateUser = getActivity_Go_ResultCode();
	
	@Override
	protected int getThisActivityResultCode() {
		return RESULT_CODE_GO_CreateUser;
	}
	
	@Override
	protected String getTag() {
		return TAG;
	}
	
	@Override
	protected int getContentViewResourceId() {
		return R.layout.native_register_layout;
	}
	
	@Override
	protected int getBottomRowViewResourceId() {
		return R.layout.bottom_row_previous_privacy;
	}
	
	
	/**
	 * Protected rather than private so EditCredentialsUiActivity can fill the username in onResume
	 * and read both fields when submitting.
	 */
	protected EditText mRegisterUsername;
	protected EditText mRegisterPassword;
	private EditText mRegisterPasswordVerify;
	private TextView mInvalidUsername;
	private TextView mInvalidPassword;
	private TextView mInvalidVerifyPassword;
	private Button mRegisterCreateNewUser;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mRegisterUsername = (EditText)findViewById(R.id.register_username_input); 
		mInvalidUsername = (TextView)findViewById(R.id.register_username_invalid_text);
		
		mRegisterPassword = (EditText)findViewById(R.id.register_password_input);
		mInvalidPassword = (TextView)findViewById(R.id.register_password_invalid_text);
		
		mRegisterPasswordVerify = (EditText)findViewById(R.id.register_password_verify_input);
		mInvalidVerifyPassword = (TextView)findViewById(R.id.register_password_verify_invalid_text);
		
		mRegisterCreateNewUser = (Button)findViewById(R.id.btn_register_new_user);

		// Add handler for "Register" button
		mRegisterCreateNewUser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The username doubles as the email
				String username = mRegisterUsername.getText().toString();
				String password = mRegisterPassword.getText().toString();
				// false is passed as the defaultUser argument; the base stores all four values so
				// a Retry after a network failure resends exactly these.
				onUserClickedRegisterUser(username, password, username, false);
			}
		});

		View privacy = findViewById(R.id.bottom_privacy_link);
		// The bottom row comes from getBottomRowViewResourceId and a subclass's layout may lack
		// this link, so the listener is attached only when the view exists.
		if (privacy != null) {
			privacy.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					userClickedOnPrivacyPolicy();					
				}
			});
		}

		
		// The watcher is shared by all three fields; it ignores which field changed and
		// revalidates the whole form after every edit.
		TextWatcher newUserDetailsVerifier = new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) { }
			
			@Override
			public void afterTextChanged(Editable s) {
				verifyCreateNewUserAllowed();	
			}
		};
		mRegisterUsername.addTextChangedListener(newUserDetailsVerifier);
		mRegisterPassword.addTextChangedListener(newUserDetailsVerifier);
		mRegisterPasswordVerify.addTextChangedListener(newUserDetailsVerifier);
		
		setSupportAnalytics();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		SpAnalytics.trackPageView(getAnalyticsPageName());
		// Revalidating on each resume keeps the button in step with text that was restored or set
		// without a user edit.
		verifyCreateNewUserAllowed();
	}

	@Override
	protected String getAnalyticsPageName() {
		return "register";
	}	
	
	/**
	 * Clears all three notices and rebuilds them, so a notice disappears as soon as its problem is
	 * fixed, while empty fields disable the button without any notice. Example: a valid username,
	 * password "abc" and an empty confirmation give the too-short notice and the mismatch notice,
	 * and the button stays disabled; an eight-character password repeated exactly enables it.
	 */
	private void verifyCreateNewUserAllowed() {
		Editable username = mRegisterUsername.getText();
		Editable password = mRegisterPassword.getText();
		Editable passwordVerify = mRegisterPasswordVerify.getText();
		boolean canSignUp = true;
		
		mInvalidUsername.setText("");
		mInvalidPassword.setText("");
		mInvalidVerifyPassword.setText("");
		
		// Check username is non empty
		if (TextUtils.isEmpty(username)) {
			canSignUp = false;
		}
		else {
			// Non empty - better be valid
			if (!checkUserNameValidity(username)) {
				canSignUp = false;
				mInvalidUsername.setText(R.string.credentials_user_name_invalid_notice);
			}
		}
		
		// Check password match and non empty
		if (TextUtils.isEmpty(password) && TextUtils.isEmpty(passwordVerify)) {
			canSignUp = false;
		}
		else {
			// Minimum length is 8 characters, so a 7-character password shows the too-short
			// notice.
			if (!TextUtils.isEmpty(password) && (password.length() <8)) {
				canSignUp = false;
				mInvalidPassword.setText(R.string.credentials_password_too_short_notice);
			}
			
			if (!TextUtils.isEmpty(password) && !TextUtils.isEmpty(passwordVerify)) {
				if (!password.toString().equals(passwordVerify.toString())) {
					canSignUp = false;
					mInvalidVerifyPassword.setText(R.string.credentials_password_dont_match_notice);
				}
			}			
			else
			{
				canSignUp = false;
				if (!TextUtils.isEmpty(password)) {
					mInvalidVerifyPassword.setText(R.string.credentials_password_dont_match_notice);
				}
			}
		} 
		
		mRegisterCreateNewUser.setEnabled(canSignUp);
	}
	
	private void userClickedOnPrivacyPolicy() {
		// Opens the policy address from resources in whatever app handles ACTION_VIEW;
		// startActivity throws ActivityNotFoundException if no app can.
		Intent privacy = new Intent (Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy_policy_link)));
		startActivity(privacy);		
	}


}
