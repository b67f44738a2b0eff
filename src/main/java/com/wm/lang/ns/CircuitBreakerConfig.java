/*
 * Holds a service's circuit breaker settings, with defaults in the field initializers, and
 * converts them to and from an IData of string values. setFromData falls back to the current value
 * for most keys, so it overlays what the data holds. getAsData writes the failure events as one
 * comma-joined string and the open action as its raw text, which the action checks compare against
 * "exception" and "invokeService".
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.Serializable;

/**
 * The circuit breaker settings of a service: which failures count (exceptions, timeouts), how many
 * within what period open the circuit, what an open circuit does (throw, or invoke another
 * service) and when it is tried again.
 */
public class CircuitBreakerConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serviceName;
    private boolean enabled;
    /**
     * By default exceptions count as failures and timeouts do not; 5 failures within a period of
     * 60 open the circuit, and the reset period is 300.
     */
    private boolean failureEventException = true;
    private boolean failureEventTimeout;
    private int timeoutPeriod = 60;
    private boolean cancelThreadOnTimeout;
    private int failureThreshold = 5;
    private int failurePeriod = 60;
    private String openAction = "exception";
    private String serviceToInvoke;
    private int resetPeriod = 300;

    public void setFromData(IData data) {
        if (data == null) {
            return;
        }
        Values v = Values.use(data);
        enabled = v.getBoolean("enabled", enabled);
        String fe = v.getString("failureEvent");
        if (fe != null) {
            // Substring match: "exception,timeout" turns both on, "timeout" alone turns exceptions
            // off, and text with neither word turns both off.
            failureEventException = fe.contains("exception");
            failureEventTimeout = fe.contains("timeout");
        }
        timeoutPeriod = v.getInt("timeoutPeriod", timeoutPeriod);
        cancelThreadOnTimeout = v.getBoolean("cancelThreadOnTimeout", cancelThreadOnTimeout);
        failureThreshold = v.getInt("failureThreshold", failureThreshold);
        failurePeriod = v.getInt("failurePeriod", failurePeriod);
        String oa = v.getString("circuitOpenAction");
        if (oa != null) {
            // Any text is accepted as the action; text other than the two checked values makes
            // both action checks false.
            openAction = oa;
        }
        // Unlike the other keys this one has no fallback to the current value, so it is taken from
        // the data as it stands.
        serviceToInvoke = v.getString("circuitOpenService");
        resetPeriod = v.getInt("circuitResetPeriod", resetPeriod);
    }

    public IData getAsData() {
        Values v = new Values();
        v.put("enabled", Boolean.toString(enabled));
        // Example: exception and timeout both on give "exception,timeout", timeout only gives
        // "timeout", and both off also gives "exception", so reading that back turns exception
        // counting on.
        v.put("failureEvent", failureEventException && failureEventTimeout ? "exception,timeout"
                : failureEventTimeout ? "timeout" : "exception");
        v.put("timeoutPeriod", Integer.toString(timeoutPeriod));
        v.put("cancelThreadOnTimeout", Boolean.toString(cancelThreadOnTimeout));
        v.put("failureThreshold", Integer.toString(failureThreshold));
        v.put("failurePeriod", Integer.toString(failurePeriod));
        v.put("circuitOpenAction", openAction);
        // The service key is written only when one is set.
        if (serviceToInvoke != null) {
            v.put("circuitOpenService", serviceToInvoke);
        }
        v.put("circuitResetPeriod", Integer.toString(resetPeriod));
        return v;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isFailureEventException() {
        return failureEventException;
    }

    public boolean isFailureEventTimeout() {
        return failureEventTimeout;
    }

    public int getTimeoutPeriod() {
        return timeoutPeriod;
    }

    public boolean isCancelThreadOnTimeout() {
        return cancelThreadOnTimeout;
    }

    public int getFailureThreshold() {
        return failureThreshold;
    }

    public int getFailurePeriod() {
        return failurePeriod;
    }

    public boolean isOpenActionException() {
        // An exact, case-sensitive match: "Exception" matches neither check.
        return "exception".equals(openAction);
    }

    public boolean isOpenActionInvokeService() {
        return "invokeService".equals(openAction);
    }

    public String getServiceToInvoke() {
        return serviceToInvoke;
    }

    public int getResetPeriod() {
        return resetPeriod;
    }
}
