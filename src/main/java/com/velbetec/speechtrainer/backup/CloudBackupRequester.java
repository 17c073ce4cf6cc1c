package com.velbetec.speechtrainer.backup;

/**
 * Asks the platform to back up the app's preferences to the cloud, through the requester made at
 * application start.
 */
public abstract class CloudBackupRequester {

	private static CloudBackupRequester msInstance;

	protected final String mPackageName;

	protected CloudBackupRequester(String packageName) {
		mPackageName = packageName;
	}

	abstract void notifyBackupManager();

	public static void createRequesterInstance(String packageName) {
		msInstance = new CloudBackupRequesterApi8(packageName);
	}

	/**
	 * Does nothing before createRequesterInstance.
	 */
	public static void requestPrefsBackupToTheCloud() {
		if (msInstance != null) {
			msInstance.notifyBackupManager();
		}
	}
}
