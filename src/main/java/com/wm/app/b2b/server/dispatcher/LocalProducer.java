package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.util.sync.LatchedSemaphore;

/**
 * Producer of local publishes: the message goes straight to the trigger stores of this server,
 * and the latch wakes the dispatchers that wait for new messages.
 */
public class LocalProducer extends Producer {

    private final LatchedSemaphore _arrivalLatch;

    public LocalProducer(LatchedSemaphore arrivalLatch) {
        _arrivalLatch = arrivalLatch;
        _active = 1;
    }

    public void start() throws CommException {
        _active = 1;
    }

    public void stop() throws CommException {
        _active = 0;
    }

    public void persist(String msgId, long seqno, DispatcherMessage msg) throws CommException {
        TriggerManager tm = TriggerManager.getDefault();
        if (tm == null) {
            throw new PersistenceException(new IllegalStateException("trigger manager not initialized"));
        }
        // the stores keep a copy: the publisher takes its envelope back off the document once the call returns
        DispatcherMessage copy;
        try {
            copy = DispatcherMessage.deepClone(msg);
        } catch (java.io.IOException e) {
            throw new PersistenceException(e);
        }
        if (tm.deliverToTriggers(copy, msgId, seqno) && _arrivalLatch != null) {
            _arrivalLatch.semPost();
        }
    }
}
