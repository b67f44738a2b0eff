package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;
import com.wm.app.b2b.server.dispatcher.Configurator;

/**
 * The share of the server thread pool that runs trigger services. Singleton; its limit is the
 * configured percentage of the server pool size.
 */
public class ControlledTriggerSvcThreadPool extends ControlledThreadPool {

    private static ControlledTriggerSvcThreadPool _instance;

    private ControlledTriggerSvcThreadPool(int maxLimit) {
        super("ControlledTriggerSvcThreadPool", maxLimit, maxLimit - 1, ThreadManager.getThreadPool().getMaxSize());
    }

    public static synchronized ControlledTriggerSvcThreadPool getInstance() {
        if (_instance == null) {
            // e.g. 100 percent of 200 threads gives 200
            int maxLimit = Math.round(Configurator.getMaxTriggerExecutionThreads() / 100.0F
                    * ThreadManager.getThreadPool().getMaxSize());
            _instance = new ControlledTriggerSvcThreadPool(Math.max(1, maxLimit));
        }
        return _instance;
    }
}
