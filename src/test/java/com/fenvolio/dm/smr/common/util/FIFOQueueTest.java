package com.fenvolio.dm.smr.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The queues that carry every send and every received frame.
 */
public class FIFOQueueTest {

    @Test
    public void itemsGoInOrderFrontFirstAndAFailureDoesNotStopTheWorker() throws Exception {
        final CountDownLatch busy = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);
        final CountDownLatch done = new CountDownLatch(5);
        final List processed = Collections.synchronizedList(new ArrayList());
        final FIFOQueue queue = FIFOQueueFactory.create(new QueueProcessor() {
            public void process(final Object item) {
                if ("first".equals(item)) {
                    busy.countDown();
                    try {
                        release.await();
                    } catch (InterruptedException e) {
                        throw new IllegalStateException(e);
                    }
                }
                processed.add(item);
                done.countDown();
                if ("bad".equals(item)) {
                    throw new IllegalStateException("bad item");
                }
            }
        }, 1, "test");
        queue.add("first");
        // Wait until the worker holds "first", so the adds below queue behind it and addToFront
        // really jumps ahead instead of racing the worker.
        busy.await();
        queue.add("b");
        queue.add("bad");
        queue.add("c");
        queue.addToFront("a");
        release.countDown();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        queue.close();
        // "a" was added last but runs right after "first". "c" still runs after "bad" threw.
        assertEquals(Arrays.asList(new Object[] {"first", "a", "b", "bad", "c"}), processed);
    }
}
