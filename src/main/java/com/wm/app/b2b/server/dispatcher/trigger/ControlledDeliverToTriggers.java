package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.exceptions.OutOfStorageException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.ControlException;
import com.wm.util.Config;

/**
 * Checks, before a message is written to a trigger's store, that the store has room for it
 * (its capacity is the trigger's prefetch setting).
 */
public class ControlledDeliverToTriggers {

    /** Whether a local publish is rejected when a trigger store is full. */
    public static final boolean REJECT_LOCAL_OOS = Config.getBooleanProperty(false, "watt.server.publish.local.rejectOOS");

    private static final ControlledDeliverToTriggers _instance = new ControlledDeliverToTriggers();

    public static ControlledDeliverToTriggers getInstance() {
        return _instance;
    }

    public void prepareToDeliver(Trigger trigger, int count) throws OutOfStorageException, ControlException {
        if (trigger == null) {
            throw new ControlException("no trigger");
        }
        Object store = trigger.getMessageStore();
        int capacity = trigger.getMaxDocsPrefetch();
        if (capacity > 0 && store instanceof SimpleQueue && ((SimpleQueue) store).size() + count > capacity) {
            throw new OutOfStorageException(DispatchExceptionBundle.class, DispatchExceptionBundle.UNABLE_TO_DELIVER, "",
                    trigger.getName());
        }
    }
}
