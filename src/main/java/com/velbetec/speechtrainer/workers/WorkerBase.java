/*
 * Runs a subclass's threadJob in a loop on one dedicated thread until shouldRun turns false. start
 * sets both flags before starting the thread. stop clears mShouldRun and blocks until the loop
 * ends. On exit the thread calls onThreadEnd, clears mWorking and fires the finish listener.
 */
package com.velbetec.speechtrainer.workers;

import com.velbetec.common.SpLog;
import com.velbetec.speechtrainer.TrainerApplication;

public abstract class WorkerBase implements Worker {

    private static final String TAG = "SP_ST WorkerBase";

    /**
     * Volatile because these flags are written by the calling thread and read by the worker
     * thread; mWorking stays true until the loop has fully ended.
     */
    private volatile boolean mWorking = false;
    private volatile boolean mShouldRun = false;
    private OnFinishedListener mFinishedListener;
    private final WorkerThread mWorkerThread;

    protected WorkerBase() {
        // getThreadName runs before subclass constructors, so it must not depend on subclass
        // fields.
        SpLog.d(TAG, "Creating " + getThreadName());
        // Created once, so start may be called only once per instance; a second Thread.start
        // throws IllegalThreadStateException.
        mWorkerThread = new WorkerThread();
    }

    @Override
    public final boolean isWorking() {
        return mWorking;
    }

    protected boolean shouldRun() {
        return mShouldRun;
    }

    protected abstract void onThreadStart();

    protected abstract void onThreadEnd();

    protected abstract void threadJob();

    protected abstract String getThreadName();

    /**
     * Start the job
     */
    public void start() {

        SpLog.d(TAG, "Starting " + getThreadName());

        mWorking = true;
        mShouldRun = true;
        mWorkerThread.start();
    }

    /**
     * Stop the job
     */
    public void stop() {
        SpLog.d(TAG, "Stopping " + getThreadName());

        mShouldRun = false;

        try {
            // stop must not be called from the worker thread itself, since it would then wait for
            // its own end.
            mWorkerThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }


        SpLog.d(TAG, "Stopped " + getThreadName());
    }

    @Override
    public void setOnFinishedListener(OnFinishedListener listener) {
        mFinishedListener = listener;
    }

    private void fireOnFinished() {
        OnFinishedListener listner = mFinishedListener;

        if (listner != null) {
            listner.onWorkerFinished();
        }

        System.gc();
    }

    private class WorkerThread extends Thread {

        @Override
        public void run() {
            super.run();
            // The finally block runs onThreadEnd, clears mWorking and notifies the listener even
            // if onThreadStart or threadJob throws. An exception from onThreadEnd is only printed,
            // so these steps still happen.
            try {
                if (TrainerApplication.getConfig().DEBUG())
                    SpLog.d(TAG, "Starting worker thread: " + getThreadName());
                onThreadStart();
                while (shouldRun()) {
                    threadJob();
                }

            }  finally {
                try {
                    if (TrainerApplication.getConfig().DEBUG())
                        SpLog.d(TAG, "Worker thread ended: " + getThreadName());
                    onThreadEnd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWorking = false;
                fireOnFinished();
            }
        }
    }


}
