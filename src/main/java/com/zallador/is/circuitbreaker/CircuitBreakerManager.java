package com.zallador.is.circuitbreaker;

import com.zallador.is.resources.CircuitBreakerResourceBundle;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.lang.ns.CircuitBreakerConfig;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleCancelEvent;
import com.wm.util.lifecycle.LifecycleHandler;
import com.wm.util.lifecycle.LifecycleManager;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Description: Circuit Breaker feature keeps a circuit state for a service. When the service is invoked, the state is checked before invoking the service.
 * This class behaves as a Circuit Breaker manager. It holds all important information and performs logic as:
 * 1.Initializing Circuit Breaker. 
 * 2.Checking CB status(set or update states(Open, Closed, Half-Open))
 * 3.Collecting CB statistics. 
 * 4.Stopping Circuit Breaker.
 * 5.Cancelling service run by circuit breaker. 
*/
public class CircuitBreakerManager {
    /**
     * Keyed by service name; the concurrent map lets lookups, enables and disables run from
     * different threads without external locking.
     */
    private Map<String, CircuitBreaker> circuitBreakers;
    public final CircuitBreakerState openState = CircuitBreakerState.OPEN;
    public final CircuitBreakerState closedState = CircuitBreakerState.CLOSED;
    public final CircuitBreakerState halfOpenState = CircuitBreakerState.HALF_OPEN;
    /**
     * Assigned once under the class lock by getInstance; the field is not volatile, so the first
     * null check outside the lock may see a stale value on some threads.
     */
    private static CircuitBreakerManager circuitBreakerManager;
    private boolean isMicroservicesLicensed;

    public static CircuitBreakerManager getInstance() {
        if (circuitBreakerManager == null) {
            synchronized (CircuitBreakerManager.class) {
                if (circuitBreakerManager == null) {
                    circuitBreakerManager = new CircuitBreakerManager();
                }
            }
        }
        return circuitBreakerManager;
    }

    private CircuitBreakerManager() {
        circuitBreakers = new ConcurrentHashMap<>();
        // Read once from the license key at construction; later changes come only through
        // setMicroservicesLicensed.
        isMicroservicesLicensed = KeyInfo.getISComponentInfo().isMicroservicesLicensed();
    }

    /**
     * setMicroservicesLicensed
     * 
     * @param isMicroservicesLicensed
     */
    public void setMicroservicesLicensed(boolean isMicroservicesLicensed) {
        this.isMicroservicesLicensed = isMicroservicesLicensed;
    }

    /**
     * getCircuitBreakerState
     * 
     * @param serviceName
     * @return CircuitBreakerState
     */
    private CircuitBreakerState getCircuitBreakerState(String serviceName) {
        CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
        if (circuitBreaker == null) {
            return null;
        }
        return circuitBreaker.getState();
    }

    /**
     * isCircuitOpen this method is used to check whether the circuit is open or not.
     * 
     * @param serviceName
     * @return boolean
     */
    public boolean isCircuitOpen(String serviceName) {
        CircuitBreakerState state = getCircuitBreakerState(serviceName);
        // Without a microservices license every circuit reports as not open, so callers never
        // block a service on an unlicensed server.
        if (isMicroservicesLicensed && state != null && CircuitBreakerState.OPEN.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * isCircuitClosed this method is used to check whether the circuit is closed or not
     * 
     * @param serviceName
     * @return boolean
     */
    public boolean isCircuitClosed(String serviceName) {
        CircuitBreakerState state = getCircuitBreakerState(serviceName);

        if (isMicroservicesLicensed && state != null && CircuitBreakerState.CLOSED.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * isCircuitHalfOpen this method is used to check whether the circuit is halfOpen or not
     * 
     * @param serviceName
     * @return boolean
     */
    public boolean isCircuitHalfOpen(String serviceName) {
        CircuitBreakerState state = getCircuitBreakerState(serviceName);

        if (isMicroservicesLicensed && state != null && CircuitBreakerState.HALF_OPEN.equals(state)) {
            return true;
        }
        return false;
    }

    /**
     * proceedWithExecution this method returns whether the half open circuit admits the request;
     * for any other state it returns true
     * 
     * @param serviceName
     * @return boolean
     */
    public boolean proceedWithExecution(String serviceName) {
        CircuitBreakerState state = getCircuitBreakerState(serviceName);
        // Only half-open circuits gate requests; a missing breaker or an open or closed one always
        // lets the call through here, so open circuits must be rejected by the caller through
        // isCircuitOpen.
        if (state != null && CircuitBreakerState.HALF_OPEN.equals(state)) {
            CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
            // The breaker decides whether this request may take a half-open trial slot; false
            // means the caller should not run the service.
            return circuitBreaker.enterHalfOpenState();
        }
        return true;
    }

    /**
     * exitHalfOpenState
     * 
     * @param serviceName
     * @return boolean
     */
    public boolean exitHalfOpenState(String serviceName) {
        // Assumes a breaker exists for the service; an unknown or already disabled name throws
        // NullPointerException.
        CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
        return circuitBreaker.exitHalfOpenState();
    }

    /**
     * Method sets state of the circuit breaker depending upon the value of the state
     * 
     * @param serviceName
     * @param state
     */
    public void setState(String serviceName, String state) {
        if (!isMicroservicesLicensed) {
            return;
        }

        // Matching is case-insensitive against the display strings, so "open", "OPEN" and "Open"
        // all work; "Half-Open" needs the hyphen, and any other text is ignored without error.
        if (CircuitBreakerState.CLOSED.getStateTypeAsString().equalsIgnoreCase(state)) {
            closeCircuit(serviceName);
        } else if (CircuitBreakerState.OPEN.getStateTypeAsString().equalsIgnoreCase(state)) {
            openCircuit(serviceName);
        } else if (CircuitBreakerState.HALF_OPEN.getStateTypeAsString().equalsIgnoreCase(state)) {
            halfOpenCircuit(serviceName);
        }
    }

    /**
     * openCircuit this method is used to open circuit
     * 
     * @param serviceName
     */
    public void openCircuit(String serviceName) {
        if (!isMicroservicesLicensed) {
            return;
        }
        CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
        if (circuitBreaker != null) {
            // Changes the breaker without checking the current state; repeating the same state
            // still writes the journal entry below.
            circuitBreaker.setState(openState);
            JournalLogger.logInfo(7001, 20, serviceName);
        }
    }

    /**
     * closeCircuit this method is used to close circuit
     * 
     * @param serviceName
     */
    public void closeCircuit(String serviceName) {
        if (!isMicroservicesLicensed) {
            return;
        }
        CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
        if (circuitBreaker != null) {
            circuitBreaker.setState(closedState);
            JournalLogger.logInfo(7002, 20, serviceName);
        }
    }

    /**
     * halfOpenCircuit this method is used to half open circuit
     * 
     * @param serviceName
     */
    public void halfOpenCircuit(String serviceName) {
        if (!isMicroservicesLicensed) {
            return;
        }
        CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
        if (circuitBreaker != null) {
            circuitBreaker.setState(halfOpenState);
            JournalLogger.logInfo(7003, 20, serviceName);
        }
    }

    /**
     * getStatistics based on serviceName ,statistics is rendered
     * 
     * @param serviceName
     * @return CircuitBreakerStatistics
     */
    public CircuitBreakerStatistics getStatistics(String serviceName) {
        if (!isMicroservicesLicensed) {
            return null;
        }
        CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
        // A breaker that exists but is not enabled reports no statistics, the same as an unknown
        // service.
        if (circuitBreaker != null && circuitBreaker.isEnabled()) {
            return circuitBreaker.getStatistics();
        }

        return null;
    }

    /**
     * getCircuitBreakerConfig returns the circuit breaker configuration of the service.
     * 
     * @param serviceName
     * @return CircuitBreakerConfig
     */
    public CircuitBreakerConfig getCircuitBreakerConfig(String serviceName) {
        if (!isMicroservicesLicensed) {
            return null;
        }
        CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
        if (circuitBreaker != null) {
            return circuitBreaker.getConfig();
        }
        return null;
    }

    /**
     * this method returns the statistics of all enabled circuit breakers as a list.
     * 
     * @return List<CircuitBreakerStatistics>
     */
    public List<CircuitBreakerStatistics> getAllStatistics() {
        List<CircuitBreakerStatistics> stats = new ArrayList<CircuitBreakerStatistics>();
        // An unlicensed server returns an empty list rather than null, so callers can iterate
        // without a check.
        if (!isMicroservicesLicensed) {
            return stats;
        }
        Collection<CircuitBreaker> values = circuitBreakers.values();
        for (CircuitBreaker breaker : values) {
            if (breaker.isEnabled()) {
                stats.add(breaker.getStatistics());
            }
        }
        return stats;
    }

    /**
     * disableCircuitBreaker this method disables Circuit Breaker and remove it from list.
     * 
     * @param serviceName
     * @return boolean
     */
    public boolean disableCircuitBreaker(String serviceName) {
        if (serviceName == null) {
            return false;
        }

        // Removal happens even without a license; only the journal logging depends on it, with
        // separate messages for a removed breaker and for one that was never registered.
        CircuitBreaker circuitBreaker = circuitBreakers.remove(serviceName);
        if (isMicroservicesLicensed) {
            if (circuitBreaker != null) {
                JournalLogger.logInfo(7005, 20, serviceName);
            } else {
                JournalLogger.logInfo(7026, 20, serviceName);
            }
        }
        return circuitBreaker != null;
    }

    /**
     * enableCircuitBreaker creates a Circuit Breaker for the service, replacing an enabled one.
     * 
     * @param serviceName
     * @param config
     * @return boolean
     */
    public boolean enableCircuitBreaker(String serviceName, CircuitBreakerConfig config) {
        if (serviceName == null || config == null) {
            return false;
        }

        CircuitBreaker circuitBreaker = circuitBreakers.get(serviceName);
        // Only an enabled breaker goes through disableCircuitBreaker, so its removal is logged; a
        // disabled one is simply overwritten by the put below.
        if (circuitBreaker != null && circuitBreaker.isEnabled()) {
            disableCircuitBreaker(serviceName);
        }

        // A fresh breaker starts with its own state and counters, so re-enabling a service
        // discards its earlier statistics.
        circuitBreaker = new CircuitBreaker(config);

        circuitBreakers.put(serviceName, circuitBreaker);

        if (isMicroservicesLicensed) {
            JournalLogger.logInfo(7004, 20, serviceName);
        }

        return true;
    }

    /**
     * Cancels a running service invocation identified by its job id.
     * Requires lifecycle support and a microservices license. The thread serving the job
     * is looked up and, if it can be cancelled, a cancel event is sent to it.
     * 
     * @param jobId
     * @return boolean
     */
    public boolean cancelService(String jobId) {
        // Both lifecycle support and the license are required; without either the request is
        // refused before any thread lookup.
        if (!(LifecycleManager.isLifecycleSupported() && isMicroservicesLicensed))
            return false;

        // only threads implementing LifecycleHandler can be cancelled
        CircuitBreakerThreadManager threadManager = CircuitBreakerThreadManager.getInstance();
        // Jobs are looked up only in the global circuit-breaker pool, never in per-breaker pools
        // added through addThreadPool.
        Thread t = threadManager.getServerThread(jobId);
        if (!(t instanceof LifecycleHandler)) {
            return false;
        }

        LifecycleHandler lifecycleHandler = (LifecycleHandler) t;
        // A thread with no service name has no job to cancel here.
        if (lifecycleHandler.getServiceName() == null)
            return false;

        if (lifecycleHandler.canCancel()) {
            ResourceBundle bundle = ResourceBundle.getBundle(CircuitBreakerResourceBundle.class.getName());
            String message = bundle.getString("20.7029");
            MessageFormat format = new MessageFormat(message);
            StringBuffer formattedMsg = new StringBuffer();
            // The message template takes the service name as its single argument.
            format.format(new Object[] { lifecycleHandler.getServiceName() }, formattedMsg, null);
            message = formattedMsg.toString();
            LifecycleCancelEvent interruptEvent = new LifecycleCancelEvent(message);
            lifecycleHandler.processEvent(interruptEvent);
            try {
                // Pauses one second after sending the cancel event so the target thread can react
                // before true is returned; an interrupt during the wait is ignored.
                Thread.sleep(1000);
            } catch (InterruptedException e) {

            }
            return true;
        }
        return false;
    }
}
