/*
 * The EDO-S main activity, whose own logic keeps the process-wide application id equal to the one
 * in resources. EdusoftMainActivity calls setAppId before sign-in, creation, resume and activity
 * results, so the id switches back after EdosSPMainActivity changes it to VelbeTecPlus.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.EdusoftMainActivity;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;

/**
 * the main activity class for EDO-S
 */
public class EdosMainActivity extends EdusoftMainActivity {
    private static final String TAG = "SP_ST EdosMainActivity";
    @Override
    protected void setAppId () {
        String requiredAppId = getRequiredAppId ();
        if (!TrainerApplication.getApplicationDetails().getApplicationId().equals (requiredAppId)) {
            SpLog.i (TAG, "Change of APP_ID is required. The new APP_ID will be "+requiredAppId);
            // Session and license data are cleared after the swap, so data stored under the
            // previous id is not reused.
            EdosTrainerApplication.recreateAppDetails (getAppContext (), requiredAppId, getRequiredPlatformId ());
            ((VelbeTecSQLiteConnection) TrainerApplication.getLmsConnector ().getUserData ()).clearLmsSessionData ();
            ((VelbeTecSQLiteConnection) TrainerApplication.getLmsConnector ().getUserData ()).clearLicenseData ();
        }
    }
}
