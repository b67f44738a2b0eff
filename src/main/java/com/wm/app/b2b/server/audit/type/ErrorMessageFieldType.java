package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the error message of a service, read from the "ErrorMessage" entry of an audit event.
 */
public class ErrorMessageFieldType extends AuditFieldType {

    public ErrorMessageFieldType() {
        super("ErrorMessage", Types.VARCHAR, true, 1024);
    }
}
