package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the user that ran a service or session, read from the "UserID" entry of an audit event.
 */
public class UserIdFieldType extends AuditFieldType {

    public UserIdFieldType() {
        super("UserID", Types.VARCHAR, true, 64);
    }
}
