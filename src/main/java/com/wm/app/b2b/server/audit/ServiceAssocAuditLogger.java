/*
 * Reads back the records that associate services with contexts, through the base reader under the
 * ServiceAssoc logger name; it writes nothing itself.
 */
package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

/**
 * Reads the associations of services with their contexts, which the service logger writes.
 */
public class ServiceAssocAuditLogger extends AbstractAuditLogger {

    public ServiceAssocAuditLogger() throws AuditException {
        super("ServiceAssoc Logger");
    }

    @Override
    public IData[] getLogEntries(int count, boolean reverse, String startDate, String endDate) throws AuditException {
        IData[] entries = auditReader.readAuditEntries(count, reverse, startDate, endDate);
        // When the reader returns null, nothing is tidied and null is returned.
        if (entries != null) {
            for (IData entry : entries) {
                IDataCursor cursor = entry.getCursor();
                // An absent or null ParentContextID becomes an empty string, so every returned
                // entry carries that key.
                AuditUtils.replaceNullValue(cursor, "ParentContextID");
                cursor.destroy();
            }
        }
        return entries;
    }
}
