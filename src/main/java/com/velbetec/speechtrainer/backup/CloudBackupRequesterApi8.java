package com.velbetec.speechtrainer.backup;

import com.velbetec.common.SpLog;

/**
 * This class provide basic compatibility to Cloud Backup (Backup Agent Manager)
 * for Android platforms starting from API Level 8. 
 * Note: Does nothing for now.
 */
public class CloudBackupRequesterApi8 extends CloudBackupRequester{

	private static final String TAG = "SP_ST BKUP";

	public CloudBackupRequesterApi8(String packageName) {
		super(packageName);
		SpLog.d(TAG, "Created an API8 compatible CloudBackupRequester. NOTE: Not supported at this time!");
	}

	/**
	 * Empty body, so backup requests made through this class never reach the backup manager.
	 */
	@Override
	void notifyBackupManager() {
	}

}
