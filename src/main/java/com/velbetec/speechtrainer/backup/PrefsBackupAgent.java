package com.velbetec.speechtrainer.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * The backup agent that the requests of CloudBackupRequester reach: backs up the app's default
 * shared preferences.
 */
public class PrefsBackupAgent extends BackupAgentHelper {

	@Override
	public void onCreate() {
		addHelper("prefs", new SharedPreferencesBackupHelper(this, getPackageName() + "_preferences"));
	}
}
