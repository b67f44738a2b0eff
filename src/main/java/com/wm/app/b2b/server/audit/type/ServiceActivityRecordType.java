/*
 * Describes the WMSERVICEACTIVITYLOG audit record from five field types (entry type, full message,
 * brief message, B2B user, process step context), resolved by class name once at class
 * initialization and passed as the same array by every instance.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class ServiceActivityRecordType
extends WmAuditRecordType
{
    public static final int ENTRYTYPE_IDX = 0;
    public static final int FULLMSG_IDX = 1;
    public static final int BRIEFMSG_IDX = 2;
	public static final int B2BUSER_IDX = 3;
	public static final int PROCSTEPCTX_IDX = 4;

    /**
     * Must precede flds: static fields initialize in source order, and each lookup below calls it.
     */
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    private static IWmAuditFieldType[] flds =
        {
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.EntryTypeFieldType"),
			mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.FullMessageFieldType"),
			mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.BriefMessageFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.B2BUserFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ProcessStepContextFieldType")
   		};

	public ServiceActivityRecordType()
    {
        super("WMSERVICEACTIVITYLOG", flds);
    }
}
