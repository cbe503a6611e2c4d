package com.fenvolio.dm.smr.common.util;

/**
 * Does the work for the items of a FIFOQueue.
 */
public interface QueueProcessor {

    /** Id of the current version. */
    String VERSION_ID = "$Id: QueueProcessor.java 1 2026-12-12 00:00:00Z devuser $";

    /**
     * Process one item taken from the queue.
     * @param object The item.
     */
    void process(Object object);
}
