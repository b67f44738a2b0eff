package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.control.ControlledThreadPool;

/**
 * The share of the server thread pool that runs the services of JMS triggers.
 */
public class ControlledConsumerThreadPool extends ControlledThreadPool {

    private ControlledConsumerThreadPool(int maxLimit) {
        super("ControlledConsumerThreadPool", maxLimit, maxLimit - 1, ThreadManager.getThreadPool().getMaxSize());
    }

    /** A pool limited to the percentage of the server thread pool, e.g. 100 percent of 200 threads gives 200. */
    public static ControlledConsumerThreadPool create(int throttlePercent) {
        int maxLimit = Math.round(throttlePercent / 100.0F * ThreadManager.getThreadPool().getMaxSize());
        return new ControlledConsumerThreadPool(Math.max(1, maxLimit));
    }
}
