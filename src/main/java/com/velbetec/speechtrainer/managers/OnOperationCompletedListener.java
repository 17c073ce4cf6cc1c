/*
 * A single callback signalling that an asynchronous UI operation has finished.
 */
package com.velbetec.speechtrainer.managers;

public interface OnOperationCompletedListener {

    void onOperationCompleted();

}
