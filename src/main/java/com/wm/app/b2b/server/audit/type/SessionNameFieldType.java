package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the name of a session, read from the "SessionName" entry of an audit event.
 */
public class SessionNameFieldType extends AuditFieldType {

    public SessionNameFieldType() {
        super("SessionName", Types.VARCHAR, true, 256);
    }
}
