/*
 * Suspends and resumes queues by name within a store that QueueStoreFactory already has open.
 * getInstance builds a new instance each call, holding only the store id. queue() looks the store
 * up without creating it and opens the queue, reloading it if closed. It accepts only FifoQueue,
 * the type that offers setSuspended.
 */
package com.talrero.lwq.management;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.ext.FifoQueue;

/**
 * Administration of the queues of one store: a suspended queue hands out no message until it
 * is resumed.
 */
public class LwqAdmin {

    private final String _storeId;

    private LwqAdmin(String storeId) {
        _storeId = storeId;
    }

    public static LwqAdmin getInstance(String storeId) {
        return new LwqAdmin(storeId);
    }

    public void suspendQueue(String queueName) throws LwqException {
        queue(queueName).setSuspended(true);
    }

    public void resumeQueue(String queueName) throws LwqException {
        queue(queueName).setSuspended(false);
    }

    private FifoQueue queue(String queueName) throws LwqException {
        QueueStore store = QueueStoreFactory.getInstance().findQueueStore(_storeId);
        // findQueueStore never creates a store, so a store that nobody has opened is an error
        // here.
        if (store == null) {
            throw new LwqException("queue store " + _storeId + " is not open");
        }
        ExplicitAckQueue q = store.openExplicitAckQueue(queueName);
        if (!(q instanceof FifoQueue)) {
            throw new LwqException("queue " + queueName + " cannot be suspended");
        }
        return (FifoQueue) q;
    }
}
