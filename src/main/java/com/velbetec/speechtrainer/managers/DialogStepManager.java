/*
 * Runs one dialog step and receives completion, media progress and MRCP client events through the
 * interfaces it extends.
 */
package com.velbetec.speechtrainer.managers;

import com.velbetec.speechtrainer.mrcp.MrcpClient;
import com.velbetec.speechtrainer.unit.UserDialogNodeScores;

public interface DialogStepManager extends OnOperationCompletedListener,
                                           MediaProgressNotification,
                                           MrcpClient.MrcpClientEventsListner {
    UserDialogNodeScores doStep(); // Returns with the current step scores or null.

    void endManager();

    boolean isCanceled();

    boolean isSkipped();
}
