package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the id of a session, read from the "SessionID" entry of an audit event.
 */
public class SessionIdFieldType extends AuditFieldType {

    public SessionIdFieldType() {
        super("SessionID", Types.VARCHAR, true, 64);
    }
}
