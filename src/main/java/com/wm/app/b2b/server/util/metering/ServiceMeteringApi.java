/*
 * Exposes metering status, both exception lists, the transaction period and the transactional
 * check as static calls that forward to Server, ServiceMeteringExceptionList and ServiceMetering.
 */
package com.wm.app.b2b.server.util.metering;

import com.wm.app.b2b.server.Server;

import java.util.List;

public class ServiceMeteringApi {
    
    public static boolean isTransactionMeteringEnabled() {
        return Server.isTransactionMeteringEnabled();
    }

    /**
     * Returns the list held by ServiceMeteringExceptionList itself, so changes made through it
     * affect later checks.
     */
    public static List<String> getExcludedPackages() {
        return ServiceMeteringExceptionList.getExcludedPackages();
    }

    public static List<String> getExceptionServices() {
        return ServiceMeteringExceptionList.getExceptionServices();
    }

    public static long getTransactionPeriod() {
        return ServiceMetering.getTxnTimer();
    }

    public static boolean isTransactional(String packageName, String serviceName) {
        return ServiceMetering.isTransactional(packageName, serviceName);
    }
}
