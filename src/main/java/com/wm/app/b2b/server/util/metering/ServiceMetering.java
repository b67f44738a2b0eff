/*
 * Meters top-level service calls through one UsageMeasurement shared by all instances. initUsage
 * must run first to build it from the product code, the license key file and four measures; until
 * then no instance becomes active. The constructor starts metering only when transaction metering
 * is enabled, a state is given, the call is a top-level or top-level SOAP service, and the service
 * counts as transactional. publishMetering then completes that measurement once.
 */
package com.wm.app.b2b.server.util.metering;

import com.zallador.metering.agent.Measure;
import com.zallador.metering.agent.UsageMeasurement;
import com.zallador.metering.agent.measures.CountMeasure;
import com.zallador.metering.agent.measures.CpuMeasure;
import com.zallador.metering.agent.measures.TimeMeasure;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;

public class ServiceMetering {
    
    private boolean active = false;
    private boolean isTopSoapService;
    private boolean isTopService;
    private InvokeState state = null;
    /**
     * Set only by initUsage; while it is null the constructor returns before starting anything.
     */
    private static UsageMeasurement usage = null;
    private String tenant;
    private boolean isExcludePkg = false;
    private String svcName;
    
    private static String ENV_TENANT_ID = "TENANT_ID";
    public static final int DEFAULT_TRANSACTION_PERIOD_IN_SECONDS = 3;
    private int txnTimer = -1;

    public boolean isExcludePkg() {
        return isExcludePkg;
    }

    public static void initUsage() throws Exception {
        String productCode = KeyInfo.getISProductCode();
        String licFile = KeyInfo.getLicenseKeyFile();

        usage = UsageMeasurement.builder()
                .forProduct(productCode)
                .licenseFileInfo(licFile)
                .measure(new Measure[]{new CountMeasure("ServiceInvoke")})
                .measure(new Measure[]{new CpuMeasure()})
                .measure(new Measure[]{new TimeMeasure("WallClockDuration")})
                .measure(new Measure[]{new ISTransactionMeasure(getTxnTimer())})
                .build();        
    }
    
    public ServiceMetering(InvokeState state, boolean isTopService, boolean isTopSoapService) {
        
        this.state = state;
        
        if (!Server.isTransactionMeteringEnabled()) {
            return;
        }

        if (state == null) {
            return;
        }

        if (!isTopService && !isTopSoapService) {
            return;
        }
        
        if (usage == null) {
            return;
        }
        this.isTopService = isTopService;
        this.isTopSoapService = isTopSoapService;
        // Package and service name are read before the transactional check, so isExcludePkg and
        // svcName are set even for calls that are not metered.
        NSService svc = state.getService();
        NSPackage pkg = svc.getPackage();
        String pkgName = pkg.getName();
        this.isExcludePkg = ServiceMeteringExceptionList.isExcludePackage(pkgName);
        this.svcName = svc.getNSName().toString();

        if (!isTransactional(pkgName, svcName)) {
            return;            
        }

        this.tenant = state.getTenantID();
        
        // When the invoke state has no tenant, TENANT_ID from the environment is used if it is
        // non-empty; otherwise the tenant stays null.
        if (tenant == null) {
            String env = System.getenv(ENV_TENANT_ID);
            if (env != null && env.length() > 0)
                tenant = env;
        }
        
        JournalLogger.logDebugPlus(9999, 14, "Transaction started for service: " + svcName);
        
        // active is set before starting so that publishMetering knows to complete, and the same
        // tenant value is passed to both start and complete.
        this.active = true;
        usage.start(tenant);
        
    }
    
    /**
     * Completes at most once per instance, because active is cleared after the first call and
     * later calls do nothing.
     */
    public void publishMetering() {
        if (active) {
            usage.complete(tenant);
            active = false;
        }
    }

    public static int getTxnTimer() {
        int txnTimer = KeyInfo.getISComponentInfo().getTxnTimer();

        // A negative timer from the license component falls back to 3 seconds; zero is passed
        // through unchanged.
        if ( txnTimer < 0) {
            txnTimer = DEFAULT_TRANSACTION_PERIOD_IN_SECONDS;
        }
        return txnTimer;
    }
    
    /**
     * A service is metered unless its package is on the exclude list, and a service on the include
     * list is metered even inside an excluded package.
     */
    public static boolean isTransactional(String pkgName, String svcName) {
        return !ServiceMeteringExceptionList.isExcludePackage(pkgName) || ServiceMeteringExceptionList.isIncludeService(svcName);
    }
}
