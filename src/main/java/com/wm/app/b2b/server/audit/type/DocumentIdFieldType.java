package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the id of a published document, read from the "DocumentID" entry of an audit event.
 */
public class DocumentIdFieldType extends AuditFieldType {

    public DocumentIdFieldType() {
        super("DocumentID", Types.VARCHAR, false, 64);
    }
}
