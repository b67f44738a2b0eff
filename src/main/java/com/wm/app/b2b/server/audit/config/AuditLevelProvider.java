package com.wm.app.b2b.server.audit.config;

import com.wm.app.audit.config.AuditConfigConstants;

/**
 * An audit logger enabled by the service audit level that a system property names: off, brief,
 * verbose or perSvc (each service decides). The logger is enabled unless the level is off.
 */
public class AuditLevelProvider extends AuditEnabler {

    private final String property;

    public AuditLevelProvider(String property) {
        this.property = property;
    }

    public boolean isEnabled() {
        return !AuditConfigConstants.LOGLEVEL_OFF.equalsIgnoreCase(level(property));
    }

    static String level(String property) {
        String v = property(property);
        return v == null || v.trim().isEmpty() ? AuditConfigConstants.LOGLEVEL_PERSVC : v.trim();
    }

    /**
     * The service audit level of watt.server.auditLog, perSvc when it is not set.
     */
    public static String getLevel() {
        return level(AuditConfigConstants.SERVICE_LOG_PROP);
    }
}
