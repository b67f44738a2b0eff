/*
 * Defines the WMDOCUMENT audit record type. When the class loads, it looks up six field types from
 * the auditing type manager and passes them, in a fixed order, to the base record type; the index
 * constants name positions in that array.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class DocumentRecordType
extends WmAuditRecordType
{
    /**
     * Each index equals the field's position in flds, so STATUS_IDX 2 and ENQTIMESTAMP_IDX 3 come
     * before DOC_IDX 4 whatever the declaration order.
     */
    public static final int DOCID_IDX = 0;
    public static final int DOCNAME_IDX = 1;
    public static final int DOC_IDX = 4;
    public static final int STATUS_IDX = 2;
    public static final int ENQTIMESTAMP_IDX = 3;
    public static final int EXTSERVERID_IDX = 5;

    /**
     * Declared before flds because static initializers run top to bottom, and flds calls mgr.
     */
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    private static IWmAuditFieldType[] flds =
        {
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.DocumentIdFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.DocumentNameFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.DocumentStatusFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.EnqueueTimestampFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.DocumentFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ExternalServerIdFieldType")
        };

    public DocumentRecordType()
    {
        super("WMDOCUMENT", flds);
    }
}
