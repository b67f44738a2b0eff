/*
 * Per-service statistics for one tenant. The run counter is swapped for a TenantEventStats
 * carrying tenant, stage and domain labels, and a separate execution count is kept.
 */
package com.wm.app.b2b.server.stats.v1;

import com.wm.lang.ns.NSName;

import java.util.concurrent.atomic.AtomicLong;

public class TenantServiceStats  extends ServiceStats{

    /**
     * Independent of the run counters; reset() leaves it untouched.
     */
    AtomicLong numServiceExecutions = new AtomicLong ( 0 );
    /**
     * This constructor sets tenant specific attributes.
     * @param svc  Service Name
     * @param now   Starting time
     * @param tenantID   TenantID
     * @param stageID    StageID
     * @param domain     Domain
     */
    TenantServiceStats(NSName svc, long now,String tenantID, String stageID, String domain) {
        super(svc,now);
        // Replaces the EventStats built by the superclass, so the service name must be set again.
        // Without it, updateStats returns early and no per-protocol figures are recorded.
        run =  new TenantEventStats();
        run.setService(svc);
        ((TenantEventStats)run).setTenantID(tenantID);
        ((TenantEventStats)run).setStageID(stageID);
        ((TenantEventStats)run).setSubDomain(domain);
    }

    public String getTenantID() {
        return((TenantEventStats)run).getTenantID();
    }

    public String getStageID() {
        return((TenantEventStats)run).getStageID();
    }

    public String getSubDomain() {
        return((TenantEventStats)run).getSubDomain ();
    }

    void addServiceExecution() {
        numServiceExecutions.incrementAndGet ();
    }
    long getNumServiceExecutions() {
        return numServiceExecutions.get ();
    }


}
