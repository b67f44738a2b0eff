/*
 * Runs trigger tasks for the messages of one store kind, chosen by the flag given at construction.
 * That flag picks the dispatcher name, the message arrival latch the dispatcher waits on, the
 * store read from each trigger's processing state and the helper each task gets. The base
 * dispatcher calls getMessageStore and createTriggerTask, and each helper receives this dispatcher
 * together with the store.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.DefaultTriggerTaskHelper;
import com.wm.app.b2b.server.dispatcher.trigger.ExactlyOnceTriggerTaskHelper;
import com.wm.app.b2b.server.dispatcher.trigger.ProcessingState;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerTask;
import com.wm.app.b2b.server.dispatcher.trigger.VolatileTriggerTaskHelper;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;

/**
 * Reads one kind of store of the triggers, the persistent or the volatile one, and runs a trigger
 * task for each message with the helper that acknowledges that kind of message.
 */
public class TriggerStoreDispatcher extends AbstractTriggerOutputDispatcher {

    /**
     * Fixed at construction; every later choice of store and helper follows from it.
     */
    private final boolean _volatile;

    public TriggerStoreDispatcher(boolean isVolatile, IDispatcherManager dm) {
        // The latch is requested with the negated flag: a persistent dispatcher (false) asks for
        // getMessageArrivalLatch(true) and a volatile one asks for false.
        super(isVolatile ? "VolatileTriggerDispatcher" : "TriggerDispatcher", dm.getMessageArrivalLatch(!isVolatile), dm);
        _volatile = isVolatile;
    }

    protected Object getMessageStore(Trigger trigger) {
        ProcessingState ps = trigger.getProcessingState();
        return _volatile ? ps.getVolatileMessageStore() : ps.getMessageStore();
    }

    protected TriggerTask createTriggerTask(DispatcherMessage msg, Trigger trigger, TriggerOutputControl control,
            IMessageState msgState) {
        Object store = getMessageStore(trigger);
        // The store reaches the helper only when it implements IMessageStore; otherwise the helper
        // gets null.
        IMessageStore ims = store instanceof IMessageStore ? (IMessageStore) store : null;
        TriggerTask task = new TriggerTask(_dm, msg, control, trigger);
        // Persistent messages always get the default helper. Volatile ones get the exactly-once
        // helper only when the manager's type equals the string EXACTLY_ONCE, and the volatile
        // helper otherwise.
        if (!_volatile) {
            task.setHelper(new DefaultTriggerTaskHelper(msg, trigger, msgState, _dm, ims, this));
        } else if ("EXACTLY_ONCE".equals(_dm.getType())) {
            task.setHelper(new ExactlyOnceTriggerTaskHelper(msg, trigger, msgState, _dm, ims, this));
        } else {
            task.setHelper(new VolatileTriggerTaskHelper(msg, trigger, msgState, _dm, ims, this));
        }
        return task;
    }
}
