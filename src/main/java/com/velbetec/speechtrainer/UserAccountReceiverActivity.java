/*
 * Receives new account credentials from another app through an Intent. If every extra is present
 * and the vendor, platform and package match this installation, it clears the stored license, LMS
 * session and user data, then saves the new user name and password. A missing extra or a mismatch
 * instead ends the activity with an ERROR_MESSAGE extra in the result. All the work happens in
 * onCreate, which always finishes the activity.
 */
package com.velbetec.speechtrainer;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.UiActivityBase;

public class UserAccountReceiverActivity extends UiActivityBase {

    @Override
    protected int getThisActivityResultCode() {
        return 0;
    }

    @Override
    protected int getContentViewResourceId() {
        return -1;
    }

    @Override
    protected int getBottomRowViewResourceId() {
        return R.layout.bottom_row_empty;
    }

    @Override
    protected String getTag() {
        return "SP_ST UARec";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent lauchArgs = getIntent();

        // Empty means no error; each check below can only replace it.
        String errorMessage = "";

        String userName = null, password = null;
        // -1 marks a missing extra, because getIntExtra returns it when the key is absent.
        int vendorId = -1, platform = -1;

        if (lauchArgs != null) {
            vendorId = lauchArgs.getIntExtra("vendor_id", -1);
            platform = lauchArgs.getIntExtra("platform_id", -1);
            String appId = lauchArgs.getStringExtra("application_id");
            userName = lauchArgs.getStringExtra("user_name");
            password = lauchArgs.getStringExtra("password");

            // Each failing check overwrites the message, so only the last failure in this order is
            // reported. With no vendor id and no password, for example, the result says "No new
            // password".
            if (vendorId == -1) {
                errorMessage = "Missing Vendor ID";
            }
            if (platform == -1) {
                errorMessage = "Missing Platform ID";
            }
            if (TextUtils.isEmpty(appId)) {
                errorMessage = "Missing Platform ID";
            }
            if (!getPackageName().equals(appId)) {
                errorMessage ="Incorrect package name";
            }
            if (TextUtils.isEmpty(userName)) {
                errorMessage =  "No new username";
            }
            if (TextUtils.isEmpty(password)) {
                errorMessage =  "No new password";
            }

            if (TextUtils.isEmpty(errorMessage)) {
                    SpLog.i(getTag(), "Notification about vendor " + vendorId + " application " + appId + " platform " + platform);

                    // Runs only when every extra passed. The platform and vendor are then compared
                    // with this installation's own details.
                    if (TrainerApplication.getApplicationDetails().getPlatform() == platform) {
                        if (getPackageName().equals(appId)) {
                            if (TrainerApplication.getApplicationDetails().getVendorId() == vendorId) {
                                // Assumes the LMS connector's user data is the SQLite connection;
                                // any other type makes the cast fail.
                                VelbeTecSQLiteConnection sqlite = (VelbeTecSQLiteConnection) TrainerApplication.getLmsConnector().getUserData();
                                // Old license, session and user data are wiped first, so nothing
                                // from the previous account is left beside the new credentials.
                                sqlite.clearLicenseData();
                                sqlite.clearLmsSessionData();
                                sqlite.clearUserData();
                                sqlite.setCredentials(userName, password, false);

                                // all is set - finish with a go
                                setResult(RESULT_CANCELED);
                                finish();
                                // Returning here skips the error result below.
                                return;
                            } else {
                                errorMessage = "Vendor ID is incorrect";
                            }
                        } else {
                            errorMessage = "Package name is incorrect";
                        }
                    } else {
                        errorMessage = "Platform ID is incorrect";
                    }
            }
        } else {
            errorMessage = "No new license data received";
        }

        Intent errorIntent = null;
        // Reached on every failure path, including a null launch Intent.
        if (!TextUtils.isEmpty(errorMessage)) {
            SpLog.w(getTag(), "Got problematic input. Error: " + errorMessage);
            errorIntent = new Intent();
            errorIntent.putExtra("ERROR_MESSAGE", errorMessage);
        }

        if (errorIntent != null) {
            setResult(RESULT_OK, errorIntent);
        } else {
            setResult(RESULT_OK);
        }
        finish();
    }
}
