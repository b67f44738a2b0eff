package com.wm.app.b2b.server.dispatcher;

import com.wm.app.store.IConsumer;
import com.wm.util.sync.LatchedSemaphore;

/**
 * Hands the messages left in the default inbound store from an earlier run to the dispatchers:
 * it keeps the store and wakes the dispatchers that wait on the arrival latch so they read it.
 */
public class DefaultStoreMigrator {

    private static IConsumer _consumer;
    private static LatchedSemaphore _arrivalLatch;

    private DefaultStoreMigrator() {
    }

    public static synchronized void init(IConsumer consumer, LatchedSemaphore arrivalLatch) {
        _consumer = consumer;
        _arrivalLatch = arrivalLatch;
        if (_consumer != null && _arrivalLatch != null) {
            _arrivalLatch.semPost();
        }
    }

    public static synchronized IConsumer getConsumer() {
        return _consumer;
    }
}
