package com.talrero.sc.auditing.api;

import com.talrero.sc.auditing.WmAuditingImpl;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;

/**
 * Entry point of the auditing system of this process.
 */
public class WmAuditingComponent {

    public static IWmAuditingAdministrator getAdministrator() {
        return WmAuditingImpl.getInstance();
    }

    public static IWmAuditTypeManager getTypeManager() {
        return WmAuditingImpl.getInstance();
    }

    /** Gives the audit logger of a name through getAuditLogger(String). */
    public static WmAuditingImpl getLoggerProvider() {
        return WmAuditingImpl.getInstance();
    }

    public static IWmAuditingConfigurator getConfigurator() {
        return WmAuditingImpl.getInstance();
    }
}
