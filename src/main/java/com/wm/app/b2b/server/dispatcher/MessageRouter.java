package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.msg.IMessage;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
 * Listener of the inbound store: fans each message that arrived from the messaging server out
 * to the stores of the triggers that subscribe to it, then wakes the trigger dispatchers.
 */
public class MessageRouter implements IMessageListener {

    private final LatchedSemaphore _arrivalLatch;
    private final BrokerTransport _transport;

    public MessageRouter(LatchedSemaphore arrivalLatch, BrokerTransport transport) {
        _arrivalLatch = arrivalLatch;
        _transport = transport;
    }

    public BrokerTransport getTransport() {
        return _transport;
    }

    public void handleMessage(Object msg, IMessageState state, IMessageCB cb) throws Exception {
        if (!(msg instanceof IMessage)) {
            JournalLogger.logDebug(62, 98, "MessageRouter: not a message: " + msg);
            return;
        }
        IMessage m = (IMessage) msg;
        TriggerManager tm = TriggerManager.getDefault();
        if (tm != null && tm.deliverToTriggers(m, m.getMsgID(), 1) && _arrivalLatch != null) {
            _arrivalLatch.semPost();
        }
    }
}
