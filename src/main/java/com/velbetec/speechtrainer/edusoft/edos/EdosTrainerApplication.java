/*
 * Connects EDO-S to the shared trainer by supplying its own SQLite connection, EdosBranding, and
 * EdosMainActivity as the entry activity. Both EDO-S activities call recreateAppDetails from
 * setAppId to change the application id at run time.
 */
package com.velbetec.speechtrainer.edusoft.edos;

import android.content.Context;

import com.velbetec.lms.services.EntryPoint;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.TrainerApplicationDetails;
import com.velbetec.speechtrainer.branding.Branding;
import com.velbetec.speechtrainer.edusoft.sqlite.MedoSQLiteConnection;
import com.velbetec.speechtrainer.sqlite.VelbeTecSQLiteConnection;

public class EdosTrainerApplication extends TrainerApplication {
    @Override
    protected VelbeTecSQLiteConnection createSqliteSingleton () {
        // setAppId casts the user data to VelbeTecSQLiteConnection, so this connection must
        // remain that type.
        return new MedoSQLiteConnection (getApplicationContext ());
    }

    @Override
    protected Branding createBrandingSingleton () {
        return new EdosBranding ();
    }

    @Override
    protected Class<?> getMainActivityClass () {
        return EdosMainActivity.class;
    }

    /**
     * Replaces the static details and hands the same object to EntryPoint, so the trainer and the
     * LMS layer see the new id together. The callers clear session and license data afterwards.
     */
    public static void recreateAppDetails (Context appContext, String requiredAppId,
            int requiredPlatformId) {
        mAppDetails = new TrainerApplicationDetails (appContext, requiredAppId, requiredPlatformId);
        EntryPoint.setApplicationDetails (mAppDetails);
    }
}
