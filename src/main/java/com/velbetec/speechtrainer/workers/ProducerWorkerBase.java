package com.velbetec.speechtrainer.workers;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps produced items in a lock-free queue; consumers poll it and wait on the monitor when it is
 * empty.
 */
public abstract class ProducerWorkerBase<E> extends WorkerBase implements ProducerWorker<E> {

    private final Object mMonitor = new Object();
    private final ConcurrentLinkedQueue<E> mBuffers = new ConcurrentLinkedQueue<E>();


    /**
     * Produce the next item to be queued, or null if there is none
     */
    protected abstract E produceItem();

    /**
     * Get all current buffers
     */
    @Override
    public ConcurrentLinkedQueue<E> getItemsReadyQueue() {
        return mBuffers;
    }

    /**
     * Get monitor to synchronize on
     */
    @Override
    public Object getQueueMonitor() {
        return mMonitor;
    }

    @Override
    protected void threadJob() {
        // A null result is dropped by addItemToQueue.
        addItemToQueue(produceItem());
    }


    protected void addItemToQueue(E item) {
        if (item != null) {
            // The item is added before the notify, so a woken consumer's poll sees it.
            mBuffers.add(item);
            // notify in case anyone is waiting
            synchronized (mMonitor) {
                mMonitor.notifyAll();
            }
        }
    }

    public void stop() {
        // Joins the thread first, so consumers woken here already find isWorking false.
        super.stop();

        // notify in case anyone is waiting
        synchronized (mMonitor) {
            mMonitor.notifyAll();
        }
    }
}
