package com.fenvolio.dm.smr.common.util;

import com.fenvolio.dm.util.logging.Logger;

import java.util.LinkedList;

/**
 * A queue whose worker threads hand each item to a QueueProcessor in the order the items were
 * added.
 */
public class FIFOQueue {

    /** The logger. */
    private static final Logger LOG = Logger.getLogger(FIFOQueue.class);

    /** Id of the current version. */
    public static final String VERSION_ID = "$Id: FIFOQueue.java 1 2026-12-12 00:00:00Z devuser $";

    /** The items waiting; guarded by this queue. */
    private final LinkedList items = new LinkedList();

    /** What each item is handed to. */
    private final QueueProcessor processor;

    /** Set once the queue is closed; guarded by this queue. */
    private boolean closed = false;

    /**
     * Create the queue and start its workers.
     * @param processor What each item is handed to.
     * @param threads The number of worker threads.
     * @param name The name the worker threads are named after.
     */
    FIFOQueue(final QueueProcessor processor, final int threads, final String name) {
        this.processor = processor;
        for (int i = 0; i < threads; i++) {
            // Workers are named like "name:0", "name:1".
            final Thread worker = new Thread(new Worker(), name + ":" + i);
            // Daemon workers do not keep the JVM running.
            worker.setDaemon(true);
            worker.start();
        }
    }

    /**
     * Add an item behind all that wait.
     * @param item The item.
     */
    public synchronized void add(final Object item) {
        items.addLast(item);
        // notifyAll wakes every waiting worker; those that find the list empty wait again in take.
        notifyAll();
    }

    /**
     * Add an item ahead of all that wait.
     * @param item The item.
     */
    public synchronized void addToFront(final Object item) {
        // Items are taken in order, but with more than one worker they can finish out of order.
        items.addFirst(item);
        notifyAll();
    }

    /**
     * End the workers; items still waiting are dropped.
     */
    public synchronized void close() {
        closed = true;
        // Once closed, take returns null even if items are added later, so such items are never
        // processed.
        items.clear();
        notifyAll();
    }

    /**
     * Wait for the next item.
     * @return The item, or null once the queue is closed.
     * @throws InterruptedException If the worker is interrupted.
     */
    private synchronized Object take() throws InterruptedException {
        // A loop rather than an if, because another worker may take the item first, and because
        // wait can return without a notify.
        while (!closed && items.isEmpty()) {
            wait();
        }
        return closed ? null : items.removeFirst();
    }

    /** Hands items to the processor until the queue closes. */
    private class Worker implements Runnable {
        public void run() {
            try {
                for (Object item = take(); item != null; item = take()) {
                    try {
                        processor.process(item);
                    } catch (Throwable t) {
                        LOG.error(new StringBuffer().append("Failed to process a queued item [")
                            .append("thread=").append(Thread.currentThread().getName())
                            .append("]").toString(), t);
                    }
                }
            } catch (InterruptedException e) {
                LOG.debug("Queue worker interrupted, ending", e);
            }
        }
    }
}
