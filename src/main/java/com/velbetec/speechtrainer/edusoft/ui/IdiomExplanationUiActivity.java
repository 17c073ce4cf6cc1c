/*
 * Shows an idiom explanation and records a visit as an idiom session each time the screen resumes.
 */
package com.velbetec.speechtrainer.edusoft.ui;

import android.os.AsyncTask;

import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.edusoft.sqlite.MedoScoresStorageManager;
import com.velbetec.speechtrainer.unit.UnitMetadata;

public class IdiomExplanationUiActivity extends ExplanationUiActivity {
	
	/**
	 * Writes through the MEDO storage, then posts the LMS progress report to the UI thread.
	 */
	protected void saveSession()
	{
		UnitMetadata md = getUnit().Metadata;

        MedoScoresStorageManager sm = (MedoScoresStorageManager) TrainerApplication.getSessionsScoresStorage();             
        sm.addIdiomSessionScore(md);
        
        runOnUiThread(new Runnable() {
            public void run() {
                TrainerApplication.getLmsConnector().reportClientProgress(getApplicationContext());                	
            }
        });		
	}
	
	@Override
    protected void onResume()
    {
		super.onResume();
		
		// The save runs on a background thread because the storage call does database work; each
		// return to this screen records another session.
		new AsyncTask<Void, Void, Void> () {
			@Override 
			protected Void doInBackground(Void... v) {
				saveSession();
				return null;
			}
		}.execute();
		
    }

}
