package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the time a document was queued, read from the "EnqueueTimestamp" entry of an audit event.
 */
public class EnqueueTimestampFieldType extends AuditFieldType {

    public EnqueueTimestampFieldType() {
        super("EnqueueTimestamp", Types.TIMESTAMP, true, 0);
    }
}
