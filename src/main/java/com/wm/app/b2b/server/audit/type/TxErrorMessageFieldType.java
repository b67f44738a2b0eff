package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the error message of a guaranteed delivery transaction, read from the "ErrorMessage" entry of an audit event.
 */
public class TxErrorMessageFieldType extends AuditFieldType {

    public TxErrorMessageFieldType() {
        super("ErrorMessage", Types.VARCHAR, true, 1024);
    }
}
