package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.config.IWmQueueProvider;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.config.IAuditConfigurator;
import com.wm.app.b2b.server.Server;

import java.io.File;
import java.io.IOException;

/**
 * Keeps the server's audit configurator and reaches it for the audit runtime.
 */
public class AuditConfigUtil {

    static final String AUDIT_CONFIG_FILE = "AuditConfig.xml";

    private static IAuditConfigurator configurator;

    public static void setAuditConfigurator(IAuditConfigurator c) {
        configurator = c;
    }

    /**
     * Writes the audit configuration (AuditConfig.xml) and the logger defaults (auditing.cnf) in
     * the config directory where they are missing.
     */
    public static void ensureConfigFilesExist() throws IOException {
        File dir = Server.getConfDir();
        configurator.createAuditConfigFile(new File(dir, AUDIT_CONFIG_FILE), new File(dir, AuditConfigConstants.AUDIT_CFG_DEFAULTS_FILE));
    }

    public static boolean loggerExists(String loggerName) {
        return configurator != null && configurator.loggerExists(loggerName);
    }

    public static void addLogger(AuditLoggerDefaultConfig cfg) throws AuditException {
        if (configurator == null) {
            throw new AuditException("The audit configuration is not initialized.");
        }
        configurator.addLogger(cfg);
    }

    /**
     * The name of a queue provider type in the logger configuration: "um" or "lwq".
     */
    public static String getQueueProviderType(IWmQueueProvider.QueueProviderType type) {
        return type == IWmQueueProvider.QueueProviderType.UM ? AuditConfigConstants.QUEUE_PROVIDER_TYPE_UM
                : AuditConfigConstants.QUEUE_PROVIDER_TYPE_LWQ;
    }
}
