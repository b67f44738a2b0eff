/*
 * Runs circuit breaker service threads on thread pools: one static global pool sized from system
 * properties, plus optional pools registered under a circuit breaker name. A lazily created shared
 * instance is what CircuitBreakerManager uses to find the thread serving a job when it cancels a
 * service. executeService and getServerThread use only the global pool. The name-based methods
 * fall back to the global pool when no named pool exists.
 */
package com.zallador.is.circuitbreaker;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ThreadManagerImpl;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CircuitBreakerThreadManager {
    private Map<String, ThreadManagerImpl> circuitBreakerPools;
    /**
     * Static, so every instance of this class shares it; the constructor sizes it.
     */
    private static ThreadManagerImpl globalCBThreadMgr = new ThreadManagerImpl();
    private static CircuitBreakerThreadManager circuitBreakerThreadManager;

    public static CircuitBreakerThreadManager getInstance() {
        if (circuitBreakerThreadManager == null) {
            synchronized (CircuitBreakerThreadManager.class) {
                if (circuitBreakerThreadManager == null) {
                    circuitBreakerThreadManager = new CircuitBreakerThreadManager();
                }
            }
        }
        return circuitBreakerThreadManager;
    }

    public CircuitBreakerThreadManager() {
        int tPoolMax = 0, tPoolMin = 0;
        // If either property does not parse as an int, both bounds go back to 10 and 75. For
        // example, min "abc" with max "100" gives 10 and 75.
        try {
            tPoolMin = Integer.parseInt(System.getProperty("watt.server.circuitBreaker.threadPoolMin", "10"));
            tPoolMax = Integer.parseInt(System.getProperty("watt.server.circuitBreaker.threadPoolMax", "75"));
        } catch (Exception e) {
            tPoolMin = Integer.parseInt("10");
            tPoolMax = Integer.parseInt("75");
        }
        // The bounds actually used are written back to the server config.
        Config.setProperty("watt.server.circuitBreaker.threadPoolMin", String.valueOf(tPoolMin));
        Config.setProperty("watt.server.circuitBreaker.threadPoolMax", String.valueOf(tPoolMax));
        globalCBThreadMgr.init(tPoolMin, tPoolMax);
        circuitBreakerPools = new ConcurrentHashMap<String, ThreadManagerImpl>();
    }

    public ThreadManagerImpl getThreadPool() {
        return globalCBThreadMgr;
    }

    public String executeService(final NSName svc, final IData input, final long time, CircuitBreakerThread serviceThread) throws ISRuntimeException {
        serviceThread.init(svc, InvokeState.getCurrentSession(), input);
        // The time argument is multiplied by 1000 before it reaches runTarget, so 30 becomes
        // 30000. The global pool is used even when a named pool exists.
        return getThreadPool().runTarget(serviceThread, time * 1000);

    }

    public ThreadManagerImpl getThreadPool(String cbName) {
        ThreadManagerImpl threadPool = circuitBreakerPools.get(cbName);
        if (threadPool != null) {
            return threadPool;
        } else {
            return globalCBThreadMgr;
        }
    }

    public void addThreadPool(String cbName, int minThreads, int maxThreads) {
        ThreadManagerImpl threadPool = new ThreadManagerImpl();
        // putIfAbsent makes the first registration win: for a name already present, the new pool
        // is dropped without init and the existing pool keeps its sizes.
        if (circuitBreakerPools.putIfAbsent(cbName, threadPool) == null) {
            threadPool.init(minThreads, maxThreads);
        }
    }

    public void removeThreadPool(String cbName) {
        ThreadManagerImpl threadPool = circuitBreakerPools.remove(cbName);
        if (threadPool != null) {
            // Removing an unknown name does nothing; otherwise all threads of the removed pool are
            // released.
            threadPool.getThreadPool().releaseAll();
        }
    }

    public void stepUp(String cbName, int units) throws ControlException {
        // With no pool registered under cbName, this resizes the global pool; stepDown below
        // behaves the same way.
        ThreadManagerImpl threadPool = getThreadPool(cbName);
        threadPool.stepUp(units);
    }

    public void stepUp(int units) throws ControlException {
        globalCBThreadMgr.stepUp(units);
    }

    public void stepDown(String cbName, int units) throws ControlException {
        ThreadManagerImpl threadPool = getThreadPool(cbName);
        threadPool.stepDown(units);
    }

    public void stepDown(int units) throws ControlException {
        globalCBThreadMgr.stepDown(units);
    }

    /**
     * Method used to get the thread reference 
     * which is currently serving the current job
     * denoted as jobId
     * @param jobId
     * @return thread
     */
    public Thread getServerThread(String jobId) {
        // Looks only in the global pool; cancelService in CircuitBreakerManager relies on this
        // lookup.
        return globalCBThreadMgr.getThread(jobId);
    }
}
