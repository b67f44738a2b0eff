package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the number of requests of a session, read from the "Rpcs" entry of an audit event.
 */
public class RpcsFieldType extends AuditFieldType {

    public RpcsFieldType() {
        super("Rpcs", Types.DECIMAL, true, 38);
    }
}
