package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.ControlStrategy;

/**
 * Groups the thread pools that run trigger services; its maximum is the trigger execution
 * threads throttle, in percent.
 */
public class TriggerSvcThreadPoolStrategy extends ControlStrategy {

    public static final String IDENTITY = "TriggerSvcThreadPoolStrategy";

    private static TriggerSvcThreadPoolStrategy _instance;

    private TriggerSvcThreadPoolStrategy() {
        super(IDENTITY, Configurator.getTiggerExecutionThreadsThrottle());
    }

    public static synchronized TriggerSvcThreadPoolStrategy getInstance() {
        if (_instance == null) {
            _instance = new TriggerSvcThreadPoolStrategy();
        }
        return _instance;
    }
}
