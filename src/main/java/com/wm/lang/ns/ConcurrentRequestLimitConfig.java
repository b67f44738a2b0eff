/*
 * Holds whether a service's concurrent request limit is on and its maximum, read from and written
 * to an IData of strings under concurrentRequestLimitEnabled and maxConcurrentRequests.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

import java.io.Serializable;

/**
 * How many requests a service may run at the same time.
 */
public class ConcurrentRequestLimitConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    private String serviceName;
    private boolean enabled;
    /**
     * Null means no maximum has been given; getMaxConcurrentRequests reports that as 0 and
     * getAsData leaves the key out.
     */
    private Long maxConcurrentRequests;

    public void setFromData(IData data) {
        if (data == null) {
            return;
        }
        Values v = Values.use(data);
        // A missing flag keeps the current setting.
        enabled = v.getBoolean("concurrentRequestLimitEnabled", enabled);
        String max = v.getString("maxConcurrentRequests");
        // Missing or blank text keeps the current maximum; the text is trimmed before parsing, so
        // " 10 " gives 10.
        if (max != null && max.trim().length() > 0) {
            try {
                maxConcurrentRequests = Long.valueOf(max.trim());
            } catch (NumberFormatException e) {
                // keeps the previous limit
            }
        }
    }

    public IData getAsData() {
        Values v = new Values();
        v.put("concurrentRequestLimitEnabled", Boolean.toString(enabled));
        if (maxConcurrentRequests != null) {
            v.put("maxConcurrentRequests", maxConcurrentRequests.toString());
        }
        return v;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public boolean isConcurrentRequestLimitEnabled() {
        return enabled;
    }

    public void setConcurrentRequestLimitEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public long getMaxConcurrentRequests() {
        // Unboxes the stored maximum, with null read as 0.
        return maxConcurrentRequests == null ? 0 : maxConcurrentRequests;
    }

    public void setMaxConcurrentRequests(Long max) {
        maxConcurrentRequests = max;
    }
}
