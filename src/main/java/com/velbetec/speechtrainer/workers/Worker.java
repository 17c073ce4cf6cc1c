/*
 * Lifecycle contract for background workers: start, stop, a running flag and a finish callback.
 */
package com.velbetec.speechtrainer.workers;

/**
 * Common interface for all workers
 */
public interface Worker {
    void start();

    void stop();

    boolean isWorking();
    void setOnFinishedListener(OnFinishedListener listener);

    interface OnFinishedListener {
        void onWorkerFinished();
    }
}
