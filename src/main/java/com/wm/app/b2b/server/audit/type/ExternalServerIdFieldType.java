package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the server that published a document, read from the "ExternalServerID" entry of an audit event.
 */
public class ExternalServerIdFieldType extends AuditFieldType {

    public ExternalServerIdFieldType() {
        super("ExternalServerID", Types.VARCHAR, true, 128);
    }
}
