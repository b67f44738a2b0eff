/*
 * Computes metering figures for top-level service calls and writes them to the journal log instead
 * of reporting them. It runs only when the system property watt.server.metering.simulator.enabled
 * is true, and it needs initUsage to have run first, because the transaction measure is created
 * there. The constructor applies the same top-level, exclusion and tenant rules as ServiceMetering
 * and starts the CPU, duration and transaction measures. publishMetering completes all three and
 * logs their values once.
 */
package com.wm.app.b2b.server.util.metering;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.measures.CpuMeasure;
import com.zallador.metering.agent.measures.TimeMeasure;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;

public class ServiceMeteringSimulator {
    
    private boolean active = false;
    private boolean isTopSoapService;
    private boolean isTopService;
    private InvokeState state = null;
    private String tenant;
    private boolean isExcludePkg = false;
    private String svcName;
    
    private static String ENV_TENANT_ID = "TENANT_ID";
    
    /**
     * These measures are shared by every instance; ISTransactionMeasure keeps start times per
     * thread, so start and complete must run on the same thread for the transaction count to be
     * right.
     */
    private static Measure cpuTime = new CpuMeasure();
    private static Measure durTime = new TimeMeasure();
    private static Measure transCount;

    public static void initUsage() {
        int txnTimer = KeyInfo.getISComponentInfo().getTxnTimer();

        if ( txnTimer < 0) {
            // Same fallback as ServiceMetering.getTxnTimer: a negative timer becomes 3 seconds.
            txnTimer = 3;
        }
        transCount = new ISTransactionMeasure(txnTimer);
    }
    
    public ServiceMeteringSimulator(InvokeState state, boolean isTopService, boolean isTopSoapService) { 
        this.state = state;
        
        String prop = "watt.server.metering.simulator.enabled";
        // Read on every construction, so changing the property affects later calls; any value
        // other than "true", ignoring case, leaves the simulator off.
        boolean simulateEnabled = Boolean.valueOf(System.getProperty(prop, "false"));

        if (!simulateEnabled) {
            return;
        }

        this.isTopService = isTopService;
        this.isTopSoapService = isTopSoapService;

        if (state == null) {
            return;
        }

        if (!isTopService && !isTopSoapService) {
            return;
        }
        
        NSService svc = state.getService();
        NSPackage pkg = svc.getPackage();
        this.isExcludePkg = ServiceMeteringExceptionList.isExcludePackage(pkg.getName());
        this.svcName = svc.getNSName().toString();
        // Same rule as ServiceMetering.isTransactional: an excluded package is skipped unless the
        // service is on the include list.
        if (isExcludePkg && !ServiceMeteringExceptionList.isIncludeService(svcName)) {
            return;    
        }
        
        this.tenant = state.getTenantID();
        
        if (tenant == null) {
            String env = System.getenv(ENV_TENANT_ID);
            if (env != null && env.length() > 0)
                tenant = env;
        }
        
        this.active = true;
        cpuTime.start(tenant);
        durTime.start(tenant);
        transCount.start(tenant);
    }
    
    /**
     * Completes the measures in the order they were started and clears active, so a second call
     * logs nothing.
     */
    public  void publishMetering() {
        if (active) {
            long cpu = cpuTime.complete(tenant);
            long dur = durTime.complete(tenant);
            long count = transCount.complete(tenant);
            
            this.active = false;
            JournalLogger.logInfo(9999, 176,"Simulated metering metrics for service: " + svcName + ", tenant=" + tenant + ", cpu=" + cpu + "(ns), duration=" + dur + "(ms), transactions=" + count);
        }
    }
}
