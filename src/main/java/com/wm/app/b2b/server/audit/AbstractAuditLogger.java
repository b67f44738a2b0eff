package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditReader;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.audit.reader.AuditLogReader;
import com.wm.data.IData;

/**
 * Base of the server's audit loggers: a logger name, whether it is enabled, and the reader of
 * its entries.
 */
public abstract class AbstractAuditLogger {

    protected final AuditConfigurator auditConfigurator = AuditConfigurator.instance();
    protected final String loggerName;
    protected final IAuditReader auditReader;

    protected AbstractAuditLogger(String loggerName) throws AuditException {
        this.loggerName = loggerName;
        this.auditReader = AuditLogReader.create(loggerName);
    }

    public String getLoggerName() {
        return loggerName;
    }

    public boolean isLoggerEnabled() {
        return AuditLogManager.isLoggerEnabled(loggerName);
    }

    public boolean isDestinationDatabase() throws AuditException {
        return auditReader != null && auditReader.isDestinationDatabase();
    }

    /**
     * The logger's entries, newest first when reverse is true, between the dates when given.
     */
    public abstract IData[] getLogEntries(int count, boolean reverse, String startDate, String endDate) throws AuditException;
}
