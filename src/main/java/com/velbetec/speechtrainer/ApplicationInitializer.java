/*
 * Holds shared constants and a read-only view of start-up progress. The state codes rise from
 * STATE_NO_STARTED to STATE_DONE in step order, and STATE_FAILED is a negative end state.
 */
package com.velbetec.speechtrainer;

public interface ApplicationInitializer {
	
	final static String SHARED_PREFS_UNITS = "units";

	final static int STATE_NO_STARTED = 0;
	final static int STATE_COPY_ASSETS = 1;
	final static int STATE_UNITS_PROVIDER = 3;
	final static int STATE_CODEC_FACTORY = 4;
	final static int STATE_MY_SOUNDS = 5;
	final static int STATE_DONE = 6;
	final static int STATE_FAILED = -1;
	
	int getInitializationState();

	boolean isInitializationDone();

	boolean isInitializationFailed();
	
	boolean isCopyingAssetsFiles();
}
