package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.InputControl;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;

/**
 * Input control of one trigger: how many documents it keeps in its store (its prefetch
 * capacity) and the refill mark below which more are fetched. Its identity is the trigger name.
 */
public class TriggerInputControl extends InputControl {

    private final Trigger _trigger;

    public TriggerInputControl(Trigger trigger, int capacity, int refillLevel) {
        super(trigger.getName(), capacity, refillLevel);
        _trigger = trigger;
    }

    public Trigger getTrigger() {
        return _trigger;
    }

    /** Called when documents were processed: wakes the dispatchers to fetch more. */
    public void reschedule() throws CommException {
        TriggerManager.postAllLatches();
    }
}
