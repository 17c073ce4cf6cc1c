/*
 * Decides, when MainActivity's delayed spinner message arrives, whether to show a spinner and
 * which one. MainActivity posts SHOW_SPINNER_MESSAGE_ID with its LmsSignIn as obj and removes the
 * message in onPause through clearAllPendingMessages.
 */
package com.velbetec.speechtrainer.main;

import android.os.Handler;
import android.os.Message;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.ApplicationInitializer;
import com.velbetec.speechtrainer.TrainerApplication;
import com.velbetec.speechtrainer.lms.LmsSignIn;

public class MainActivityHandler extends Handler {
	private static final String TAG = "MainActivityHandler";
	public static final int SHOW_SPINNER_MESSAGE_ID = 78922;
	private final MainActivity mMainActivity;
	
	/**
	 * The default Handler constructor binds to the current thread's Looper. MainActivity creates
	 * this handler in onCreate, on the main thread.
	 */
	public MainActivityHandler (MainActivity mainActivity) {
		mMainActivity = mainActivity;
	}
	
	public void clearAllPendingMessages() {
		removeMessages(SHOW_SPINNER_MESSAGE_ID);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case SHOW_SPINNER_MESSAGE_ID:
			LmsSignIn signiner = (LmsSignIn) msg.obj;
			ApplicationInitializer init = TrainerApplication.getIniter();
			// A spinner shows if app init has neither finished nor failed, or if sign-in is still
			// running.
			if ((!init.isInitializationDone() && !init.isInitializationFailed()) || !signiner.isFinished()) {
				SpLog.d(TAG, "AppInit did not finished yet. Showing spinner.");
	        	// The copying spinner shows only while init is in progress and copying asset
	        	// files; otherwise the general waiting spinner shows.
	        	if (init.isCopyingAssetsFiles() && !init.isInitializationDone() && !init.isInitializationFailed()) {
	        		SpLog.d(TAG, "AppInit is copying files.");
	        		mMainActivity.setWaitingSpinnerVisibility(MainActivity.SpinnerType.FirstRunWaiting);
	        	} else {
    	    		SpLog.d(TAG, "AppInit is delaying.... (it's OK).");
	        		mMainActivity.setWaitingSpinnerVisibility(MainActivity.SpinnerType.Waiting);
	        	}
			} else {
	    		SpLog.d(TAG, "AppInit finished.");
			}
			break;
		default:
			super.handleMessage(msg);
			break;
		}
	}
}
