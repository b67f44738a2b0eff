package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the full message of a service activity entry, read from the "FullMessage" entry of an audit event.
 */
public class FullMessageFieldType extends AuditFieldType {

    public FullMessageFieldType() {
        super("FullMessage", Types.VARCHAR, true, 4000);
    }
}
