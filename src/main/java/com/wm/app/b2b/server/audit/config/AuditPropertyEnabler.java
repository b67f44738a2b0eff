package com.wm.app.b2b.server.audit.config;

/**
 * An audit logger enabled by a true or false system property, with a default for when it is
 * not set (true unless given).
 */
public class AuditPropertyEnabler extends AuditEnabler {

    private final String property;
    private final boolean dflt;

    public AuditPropertyEnabler(String property) {
        this(property, true);
    }

    public AuditPropertyEnabler(String property, boolean dflt) {
        this.property = property;
        this.dflt = dflt;
    }

    public boolean isEnabled() {
        String v = property(property);
        return v == null || v.trim().isEmpty() ? dflt : Boolean.parseBoolean(v.trim());
    }
}
