package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;

/**
 * The run state of a trigger: whether it takes (delivery) and processes (execute) documents,
 * its message stores and the batch of transport acknowledgements it collects.
 */
public class ProcessingState {

    private final Trigger _trigger;
    private volatile boolean _deliveryEnabled = true;
    private volatile boolean _executeEnabled = true;
    private TriggerBatchACK _batchAck;

    /** The persistent store of the trigger's documents. */
    Object messageStore;

    /** The store of the trigger's volatile documents. */
    Object volatileMessageStore;

    public ProcessingState(Trigger trigger) {
        _trigger = trigger;
    }

    public Trigger getTrigger() {
        return _trigger;
    }

    public boolean isDeliveryEnabled() {
        return _deliveryEnabled;
    }

    public void setDeliveryEnabled(boolean flag) {
        _deliveryEnabled = flag;
    }

    public boolean isExecuteEnabled() {
        return _executeEnabled;
    }

    public void setExecuteEnabled(boolean flag) {
        _executeEnabled = flag;
    }

    public TriggerBatchACK getTriggerBatchACK() {
        return _batchAck;
    }

    public void setTriggerBatchACK(TriggerBatchACK batchAck) {
        _batchAck = batchAck;
    }

    public Object getMessageStore() {
        return messageStore;
    }

    public void setMessageStore(Object store) {
        messageStore = store;
    }

    public Object getVolatileMessageStore() {
        return volatileMessageStore;
    }

    public void setVolatileMessageStore(Object store) {
        volatileMessageStore = store;
    }

    /** Starts the trigger's stores once the trigger manager is started. */
    public void startMessageStores(int managerState) throws CommException {
        if (managerState != TriggerManager.STARTED) {
            return;
        }
        try {
            if (messageStore instanceof IMessageStore) {
                ((IMessageStore) messageStore).start();
            }
            if (volatileMessageStore instanceof IMessageStore) {
                ((IMessageStore) volatileMessageStore).start();
            }
        } catch (TSException tse) {
            throw new PersistenceException(tse);
        }
    }
}
