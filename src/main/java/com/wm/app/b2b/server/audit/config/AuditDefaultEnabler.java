package com.wm.app.b2b.server.audit.config;

/**
 * An audit logger enabled or not by a fixed default.
 */
public class AuditDefaultEnabler extends AuditEnabler {

    private final boolean enabled;

    public AuditDefaultEnabler(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
