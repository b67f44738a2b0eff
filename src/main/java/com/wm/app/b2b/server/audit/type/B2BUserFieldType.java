package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the user of a service activity entry, read from the "UserName" entry of an audit event.
 */
public class B2BUserFieldType extends AuditFieldType {

    public B2BUserFieldType() {
        super("UserName", Types.VARCHAR, true, 64);
    }
}
