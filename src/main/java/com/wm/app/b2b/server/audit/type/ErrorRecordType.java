/*
 * Describes the WMERROR audit record from four field types (message, stack trace, service name,
 * service stack), looked up by class name once at class initialization and shared by every
 * instance.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class ErrorRecordType extends WmAuditRecordType
{
    public static final int ERRORMESSAGE_IDX = 0;
    public static final int STACKTRACE_IDX = 1;
	public static final int SERVICENAME_IDX = 2;
    public static final int SERVICESTACK_IDX = 3;

    /**
     * Declared before flds so static initialization assigns it before the lookups below use it;
     * otherwise they would hit a null.
     */
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    private static IWmAuditFieldType[] flds =
        {
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ErrorMessageFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.StackTraceFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceNameFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceStackFieldType")
        };

	public ErrorRecordType()
    {
        super("WMERROR", flds);
    }
}
