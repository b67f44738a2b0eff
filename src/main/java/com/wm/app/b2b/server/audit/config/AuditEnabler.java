package com.wm.app.b2b.server.audit.config;

/**
 * Says whether an audit logger is enabled when its defaults do not say.
 */
public abstract class AuditEnabler {

    public abstract boolean isEnabled();

    /**
     * A system property in the spelling given or with "auditLog" and "auditlog" swapped, since
     * both were in use.
     */
    static String property(String name) {
        String v = System.getProperty(name);
        if (v == null) {
            v = System.getProperty(name.contains("auditlog") ? name.replace("auditlog", "auditLog") : name.replace("auditLog", "auditlog"));
        }
        return v;
    }
}
