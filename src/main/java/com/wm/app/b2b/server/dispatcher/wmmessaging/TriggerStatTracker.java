package com.wm.app.b2b.server.dispatcher.wmmessaging;

/**
 * Counters of a messaging trigger (received, processed, errors, acknowledgements), the same
 * statistics that the common messaging triggers keep.
 */
public class TriggerStatTracker extends com.wm.app.b2b.server.cm.consumer.TriggerStatTracker {

    public TriggerStatTracker() {
        super();
    }
}
