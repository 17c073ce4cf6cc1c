/*
 * Defines the screen-side operations that a dialog flow drives: showing media with subtitles,
 * recording state, user answer options, sentence scores and alert dialogs. Most operations report
 * back through an OnOperationCompletedListener instead of returning a value, and runForMe moves
 * work onto the UI thread.
 */
package com.velbetec.speechtrainer.managers;

import android.content.Context;
import android.os.IBinder;

import com.velbetec.speechtrainer.unit.DialogNodeUserSide;
import com.velbetec.speechtrainer.unit.Subtitle;

public interface DialogFlowUi {
    // Shows the media; onOperationCompleted is called once the media is ready.
    void showMedia (final Media media, final Subtitle[] subtitles, int w, int h,
            final MediaProgressNotification mediaProgressNotification,
            final OnOperationCompletedListener onOperationCompleted);

    void notifyRecordingReady();
    void setKeepScreenOn(boolean keepOn);
    void notifyRecordingDone();

    void clearUserOptions(final OnOperationCompletedListener onOperationCompleted);
    void showUserOptions(DialogNodeUserSide[] nodes, OnOperationCompletedListener onInitilized);
    void highlightUserOption(int iOptionIndex, OnOperationCompletedListener onHighlightDone);

    void showSentenceScore(final int score, final OnOperationCompletedListener onDone);

    public static interface AlertDialogButtonListener
    {
    	/**
    	 * Each button id is a single bit, so several can be OR-ed into buttonIdsFlags; for
    	 * example, OK | RETRY = 1 | 8 = 9.
    	 */
    	public static final int BUTTON_ID_OK_FLAG = (1 << 0);
    	public static final int BUTTON_ID_CANCEL_FLAG = (1 << 1);
    	public static final int BUTTON_ID_SKIP_FLAG = (1 << 2);
    	public static final int BUTTON_ID_RETRY_FLAG = (1 << 3);
    	public static final int BUTTON_ID_TIPS_FLAG = (1 << 4);
    	
    	void onAlertDialogButtonPressed(final int buttonId);
    }
    
    void showAlertDialog(final CharSequence title, final CharSequence text, final AlertDialogButtonListener alertButtonListener, final int buttonIdsFlags);
    void showAlertDialog(final int layoutId, final CharSequence title, final CharSequence text, final AlertDialogButtonListener alertButtonListener, final int buttonIdsFlags);
    /**
     * failed tells the UI whether the flow ended in failure or completed normally.
     */
    void doneFlow(boolean failed);
    // Runs the job on the Ui thread.
    void runForMe(Runnable job);

    Context getApplicationContext();

    IBinder getWindowToken();
}
