package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.ControlStrategy;

/**
 * Groups the output controls of the triggers (how many services each trigger runs at once).
 * Its maximum is the trigger execution threads throttle, in percent.
 */
public class TriggerDispatcherStrategy extends ControlStrategy {

    public static final String IDENTITY = "TriggerDispatcherStrategy";

    private static TriggerDispatcherStrategy _instance;

    private TriggerDispatcherStrategy() {
        super(IDENTITY, Configurator.getTiggerExecutionThreadsThrottle());
    }

    public static synchronized TriggerDispatcherStrategy getInstance() {
        if (_instance == null) {
            _instance = new TriggerDispatcherStrategy();
        }
        return _instance;
    }
}
