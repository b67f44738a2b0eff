package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the document type name of a published document, read from the "DocumentName" entry of an audit event.
 */
public class DocumentNameFieldType extends AuditFieldType {

    public DocumentNameFieldType() {
        super("DocumentName", Types.VARCHAR, true, 256);
    }
}
