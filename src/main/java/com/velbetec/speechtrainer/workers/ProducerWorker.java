package com.velbetec.speechtrainer.workers;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Consumers wait on the monitor, and producers notify it after queuing.
 */
public interface ProducerWorker<E> extends Worker {

    /**
     * Get buffers source
     */
    ConcurrentLinkedQueue<E> getItemsReadyQueue();

    /**
     * Get monitor to synchronize on
     */
    Object getQueueMonitor();

}
