package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the state of a session, read from the "SessionState" entry of an audit event.
 */
public class SessionStateFieldType extends AuditFieldType {

    public SessionStateFieldType() {
        super("SessionState", Types.DECIMAL, true, 38);
    }
}
