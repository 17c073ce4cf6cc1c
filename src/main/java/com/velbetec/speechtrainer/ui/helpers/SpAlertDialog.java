/*
 * An AlertDialog that reports, through GotFocusListener, the first time its window gains focus;
 * PopupsCreator uses this to start its auto-dismiss timer.
 */
package com.velbetec.speechtrainer.ui.helpers;

import android.app.AlertDialog;
import android.content.Context;

public class SpAlertDialog extends AlertDialog {

    public static interface GotFocusListener {
        public void onShown();
    }

    private boolean mOnShowCalled = false;
    private GotFocusListener mListener = null;

    public SpAlertDialog(Context context) {
        super(context);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // mOnShowCalled makes this fire only once, so a listener set after the first focus is
        // never called.
        if (hasFocus && !mOnShowCalled) {
            mOnShowCalled = true;
            if (mListener != null) {
                mListener.onShown();
            }
        }
    }

    public void setOnMyGotFocusListener(GotFocusListener listener) {
        mListener = listener;
    }
}
