package com.fenvolio.dm.smr.common.util;

/**
 * Makes FIFOQueues.
 */
public final class FIFOQueueFactory {

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: FIFOQueueFactory.java 1 2026-12-12 00:00:00Z devuser $";

    /** No instances. */
    private FIFOQueueFactory() {
        super();
    }

    /**
     * Create a queue and start its workers.
     * @param processor What each item is handed to.
     * @param threads The number of worker threads.
     * @param name The name the worker threads are named after.
     * @return The running queue.
     */
    public static FIFOQueue create(final QueueProcessor processor, final int threads,
        final String name) {
        // The workers are running before the queue is returned. A thread count of 0 or less starts
        // none, and then added items are never processed.
        return new FIFOQueue(processor, threads, name);
    }
}
