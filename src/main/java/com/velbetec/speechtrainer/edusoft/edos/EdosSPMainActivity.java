package com.velbetec.speechtrainer.edusoft.edos;

import android.content.Intent;
import android.os.Bundle;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.EdusoftMainActivity;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;
import com.velbetec.speechtrainer.ui.ContentCatalogUiActivity;

/**
 * The activity for VelbeTec-Plus content inside EDOS.
 * It opens the speaking content catalog and finishes once the catalog returns.
 */
public class EdosSPMainActivity extends EdusoftMainActivity {
    private static final String TAG = "SP_ST MedoSPMainActivity";


    @Override
    protected String getRequiredAppId () {
        // The app id and platform are fixed here rather than read from resources, so setAppId
        // switches away from the EDOS id while this activity is active.
        return "VelbeTecPlus";
    }
    @Override
    protected int getRequiredPlatformId () {
        return 27;
    }
    /**
     * opens the speaking content catalog instead of the main menu
     */
    @Override
    protected void gotoMainMenu () {
        Intent i = new Intent (getApplicationContext (), ContentCatalogUiActivity.class);
        // Extras from the menu command are forwarded first. filter_type and the other puts then
        // override any keys with the same name.
        i.putExtras (getIntent ().getExtras ());
        i.putExtra ("filter_type", "Speaking");

        i.putExtra ("form_title_id", R.string.speaking_title);
        i.putExtra ("KEY_PROGRESS_ID", R.drawable.progress_speak_select);
        // MAIN_MENU_REQUEST_CODE is matched in onActivityResult to recognise the catalog's return.
        startActivityForResult (i, MAIN_MENU_REQUEST_CODE);

    }

    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        SpLog.d ("*****************", "Got back to Main Activity requestCode:" + requestCode
                + " resultCode:" + resultCode);

        // Whatever resultCode the catalog returns, this activity reports CHILD_REQUESTED_RE_SIGNING to
        // its caller and finishes.
        if (requestCode == MAIN_MENU_REQUEST_CODE) {
            setResult (CHILD_REQUESTED_RE_SIGNING);
            finish ();
        } else {

            // Other requests go to the base, which re-applies the app id first.
            super.onActivityResult (requestCode, resultCode, data);
        }
    }

    @Override
    protected void setAppId () {
        String requiredAppId = getRequiredAppId ();
        if (!TrainerApplication.getApplicationDetails().getApplicationId().equals (requiredAppId)) {
            SpLog.i (TAG, "Change of APP_ID is required. The new APP_ID will be "+requiredAppId);
            EdosTrainerApplication.recreateAppDetails (getAppContext (), requiredAppId, getRequiredPlatformId ());
            ((VelbeTecSQLiteConnection) TrainerApplication.getLmsConnector ().getUserData ()).clearLmsSessionData ();
            ((VelbeTecSQLiteConnection) TrainerApplication.getLmsConnector ().getUserData ()).clearLicenseData ();
        }
    }
    
    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate (savedInstanceState);   
        // Assigned after super.onCreate, which sets it to true. An expired license therefore does
        // not close this activity in onFinished.
        LICENSE_IS_MANDATORY = false;
    }
}
