/*
 * Describes the WMSERVICEASSOC audit record with a single field type resolved by class name at
 * class initialization; EXTERNALID_IDX is a literal not computed from that array.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class ServiceAssocRecordType
extends WmAuditRecordType
{
    public static final int EXTERNALID_IDX = 4;
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    private static IWmAuditFieldType[] flds =
        {
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ExternalIdFieldType")
        };

	public ServiceAssocRecordType()
    {
        super("WMSERVICEASSOC", flds);
    }
}
