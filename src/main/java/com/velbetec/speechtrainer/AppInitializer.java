/*
 * Runs the app's start-up work on its own thread in a fixed order: copy the bundled unit files,
 * resume downloads, create the codec, then load the user's sounds. The published state advances
 * before each step, so other threads can poll getInitializationState and the flags while the
 * thread runs; the volatile fields let those reads see current values. stopInit lets the current
 * step finish and stops before the next one. An exception, or a stop before the end, leaves the
 * state at STATE_FAILED; only an exception also calls onInitializationFatalFailure.
 */
package com.velbetec.speechtrainer;

import android.content.Context;
import android.content.SharedPreferences;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.codecs.CodecFactory;
import com.velbetec.speechtrainer.downloader.Downloader;

import java.io.IOException;

class AppInitializer extends Thread implements ApplicationInitializer {
	
	private static final String TAG = "SP_ST AppInit";

	interface ApplicationMembersSetter {
		Context getApplicationContext();
		void onInitializationFatalFailure();
	}
	
	private final ApplicationMembersSetter mApp;

	private volatile int mState = STATE_NO_STARTED;
	private volatile boolean mShouldRun = true;
	private volatile boolean mCopyingAssetsFiles = false;

	public AppInitializer(ApplicationMembersSetter app) {
		mApp = app;
	}
	
	@Override
	public void run() {
		super.run();
		mCopyingAssetsFiles = false;
		
		try {
			// copy units assets and resume downloads
			setInitState(STATE_COPY_ASSETS);
			copyAssetsFiles();
			if (!mShouldRun) return;

			setInitState(STATE_UNITS_PROVIDER);
			TrainerApplication.getDownloader().resumeDownloads();

			if (!mShouldRun) return;

			setInitState(STATE_CODEC_FACTORY);
			CodecFactory.createCodec();

			if (!mShouldRun) return;

			setInitState(STATE_MY_SOUNDS);
			initMySounds();

			if (!mShouldRun) return;

			setInitState(STATE_DONE);

		} catch (Exception ex) {
			SpLog.e(TAG, "Failed to initialize!!! ", ex);
			mState = STATE_FAILED;
			mApp.onInitializationFatalFailure();
		} finally {
			// This also covers the early returns after stopInit, so a stopped run reads as failed
			// instead of staying at an intermediate step.
			if (mState != STATE_DONE)
				mState = STATE_FAILED;
		}		
	}
	
	public void stopInit() {
		mShouldRun = false;
	}

	private void initMySounds() {
		try {
			// An IOException while loading sounds is printed and swallowed, so it does not fail
			// initialization.
			MySounds.getInstance().loadSounds(getApplicationContext());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private Context getApplicationContext() {
		return mApp.getApplicationContext();
	}

	private void copyAssetsFiles() {
		SharedPreferences SPUnits = getApplicationContext().getSharedPreferences(SHARED_PREFS_UNITS, Context.MODE_PRIVATE);

		int unitsVersion = getApplicationContext().getResources().getInteger(R.integer.units_zip_version);
		// Units are extracted again only when the stored version differs; the -1 default forces
		// the first copy, and a failed extraction stores no version, so it is tried again.
		boolean unitsCopied = SPUnits.getInt("assets_units_version_copied", -1) == unitsVersion;
		
		if (!unitsCopied) {
			// Set only when extraction is needed, and not cleared again in this run, so
			// isCopyingAssetsFiles stays true after the copy ends.
			mCopyingAssetsFiles = true;
			Downloader.deleteFile(TrainerApplication.getConfig().getStoragePath());

			if (AssetsDataAccess.copyUnitsFromAssetsToCard(getApplicationContext())) {
				SharedPreferences.Editor e = SPUnits.edit();
				e.putInt("assets_units_version_copied", unitsVersion);
				e.commit();
			}
		}
		
		AssetsDataAccess.checkWelcomeFolder(getApplicationContext());
	}

	private void setInitState(int state) {
		mState = state;
	}

	@Override
	public int getInitializationState() {
		return mState;
	}

	@Override
	public boolean isInitializationDone() {
		return mState == STATE_DONE;
	}

	@Override
	public boolean isInitializationFailed() {
		return mState == STATE_FAILED;
	}

	@Override
	public boolean isCopyingAssetsFiles() {
		return mCopyingAssetsFiles;
	}
}
