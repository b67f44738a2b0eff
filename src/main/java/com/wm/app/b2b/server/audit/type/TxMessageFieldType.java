package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the message of a guaranteed delivery transaction, read from the "Message" entry of an audit event.
 */
public class TxMessageFieldType extends AuditFieldType {

    public TxMessageFieldType() {
        super("Message", Types.VARCHAR, true, 1024);
    }
}
