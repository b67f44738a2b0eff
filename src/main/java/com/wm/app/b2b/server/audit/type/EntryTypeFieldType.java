package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the type of a service activity entry, read from the "EntryType" entry of an audit event.
 */
public class EntryTypeFieldType extends AuditFieldType {

    public EntryTypeFieldType() {
        super("EntryType", Types.DECIMAL, true, 38);
    }
}
