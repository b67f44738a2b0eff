package com.wm.lang.ns;

/**
 * A node whose runs can be audited: services and triggers.
 */
public interface AuditableNSNode {

    /** 0 never audit, 1 always, 2 only at top level. */
    int getAuditOption();

    AuditSettings getAuditSettings();
}
