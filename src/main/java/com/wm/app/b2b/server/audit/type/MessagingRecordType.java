/*
 * Describes the WMMESSAGING audit record as seven field types, from mode through trigger, looked
 * up by class name once at class initialization and shared by every instance. The three index
 * constants are plain literals; nothing here ties them to positions in flds, so reordering the
 * array leaves them unchanged.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class MessagingRecordType
extends WmAuditRecordType
{
    public static final int STATUS_IDX = 0;
    public static final int MESSAGE_IDX = 1;
    public static final int ERRMESSAGE_IDX = 2;

    /**
     * Declared above flds so the static initializer assigns it before the lookups below
     * dereference it.
     */
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    private static IWmAuditFieldType[] flds =
        {
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.MessagingModeFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.MessagingMessageFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.MessagingUUIDFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.MessagingAliasFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.MessagingDestinationFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.MessagingMessageIdFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.MessagingTriggerFieldType")
        };

    public MessagingRecordType()
    {
        super("WMMESSAGING", flds);
    }
}
