package com.velbetec.speechtrainer.backup;

import android.app.backup.BackupManager;

import com.velbetec.common.SpLog;

/**
 * This class provide basic compatibility to Cloud Backup (Backup Agent Manager)
 * for Android platforms starting from API Level 8. 
 */
public class CloudBackupRequesterApi8 extends CloudBackupRequester{

	private static final String TAG = "SP_ST BKUP";

	public CloudBackupRequesterApi8(String packageName) {
		super(packageName);
		SpLog.d(TAG, "Created an API8 compatible CloudBackupRequester.");
	}

	@Override
	void notifyBackupManager() {
		BackupManager.dataChanged(mPackageName);
	}

}
