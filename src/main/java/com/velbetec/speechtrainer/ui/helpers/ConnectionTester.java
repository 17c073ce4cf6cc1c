/*
 * Checks whether the recognizer channel is connected and, if not, forces one reconnect attempt
 * behind a spinner, then optionally tells the user why the connection failed. startTest drives the
 * flow. It calls checkThereIsConnection, which does a short wait, then shows the shared spinner
 * dialog on the UI thread, recreates the connections and waits again before dismissing it. For a
 * failed state, getErrorMessageForConnectionState picks the title and text resources, and
 * startTest blocks its own thread until the user closes the alert. Because of that wait, startTest
 * must run on a worker thread, never on the activity's UI thread.
 */
package com.velbetec.speechtrainer.ui.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.WindowManager;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.R;
import com.velbetec.speechtrainer.recognizer.RecognizerChannelProvider;

/**
 * Helper class to check the connection to the recognizer, reconnecting and reporting errors to the user.
 */
public class ConnectionTester {
    private final String TAG = "SP_ST ConnectionTester";
    private final Activity mActivity;
    /**
     * Built once in the constructor and reused for every reconnect attempt; it is shown and
     * dismissed only through runOnUiThread.
     */
    private final ProgressDialog mProgresDialog;

    public ConnectionTester(final Activity activity) {
        mActivity = activity;

        mProgresDialog = PopupsCreator.createSpinnerDialog(mActivity, mActivity.getText(R.string.error_connecting_title),
                mActivity.getText(R.string.error_connection_error_try_to_reconnect));
    }

    /**
     * Returns true only when the final state is Connected. With showErrorMessage false, a failure
     * returns false at once. With it true, the method returns false only after the alert is closed
     * by OK or cancel, or after the wait is interrupted.
     */
    public boolean startTest(boolean showErrorMessage) {
        final RecognizerChannelProvider.RecognizerChannelState connectionState;
        boolean result = false;
        connectionState = checkThereIsConnection();
        if (connectionState != RecognizerChannelProvider.RecognizerChannelState.Connected && showErrorMessage) {
            final Object waiter = new Object();
            // The lock is taken before the dialog is posted, so the dialog's listeners cannot
            // reach notifyAll until wait has released the lock; otherwise a fast close could
            // notify before anyone waits and leave this thread blocked.
            synchronized (waiter) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int[] popText = getErrorMessageForConnectionState(connectionState);
                        final AlertDialog.Builder builder = new AlertDialog.Builder(mActivity).setTitle(popText[0])
                                .setIcon(R.drawable.icon_launcher)
                                .setMessage(popText[1])
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        dialog.dismiss();
                                        synchronized (waiter) {
                                            waiter.notifyAll();
                                        }
                                    }
                                })
                                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(final DialogInterface dialog, final int which) {
                                        dialog.dismiss();
                                        synchronized (waiter) {
                                            waiter.notifyAll();
                                        }
                                    }
                                });
                        builder.show();
                    }
                });

                try {
                    // Releases the lock and parks this thread until the OK or cancel listener
                    // calls notifyAll; an interrupt also ends the wait, and the method then
                    // returns false.
                    waiter.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else if (connectionState == RecognizerChannelProvider.RecognizerChannelState.Connected) {
            result = true;
        }

        return result;
    }

    private RecognizerChannelProvider.RecognizerChannelState checkThereIsConnection() {
        // A quick first check; the second wait after recreateConnections is given 15 * 1000, which
        // is 300 times this budget.
        RecognizerChannelProvider.RecognizerChannelState connectionState = RecognizerChannelProvider.getChannel()
                .waitForConnection(50);
        if (connectionState != RecognizerChannelProvider.RecognizerChannelState.Connected) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A BadTokenException here means the activity window is no longer valid;
                        // it is logged and the reconnect still proceeds.
                        mProgresDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        SpLog.exception(TAG, e);
                    }
                }
            });
            RecognizerChannelProvider.getChannel().recreateConnections();
            connectionState = RecognizerChannelProvider.getChannel().waitForConnection(15 * 1000);
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mProgresDialog.dismiss();
                    } catch (WindowManager.BadTokenException e) {
                        SpLog.exception(TAG, e);
                    }
                }
            });
        }
        return connectionState;
    }

    /**
     * Helper function to get Error message title and text ids for connection error.
     */
    private int[] getErrorMessageForConnectionState(RecognizerChannelProvider.RecognizerChannelState connectionState) {
        int title;
        int text;
        // Only called for states other than Connected, so the Connected case throws; Disconnected
        // and any unlisted state share the same generic title and text.
        switch (connectionState) {
            case Connected:
                throw new RuntimeException("This is not possible! There is no error message for Connected state!!");
            case Disconnected:
                title = R.string.error_oops_title;
                text = R.string.error_unable_to_connect;
                break;
            case NetworkError:
                title = R.string.error_unable_to_connect_cause_network_error_title;
                text = R.string.error_unable_to_connect_cause_network_error_text;
                break;
            case NoLicenseError:
                title = R.string.error_oops_title;
                text = R.string.no_license_for_speaking_no_license;
                break;
            case NoSessionKeyError:
                title = R.string.error_oops_title;
                text = R.string.no_license_for_speaking_no_session;
                break;
            default:
                title = R.string.error_oops_title;
                text = R.string.error_unable_to_connect;
        }
        return new int[] { title, text };
    }
}
