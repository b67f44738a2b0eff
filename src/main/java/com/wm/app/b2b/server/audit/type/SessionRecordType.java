/*
 * Describes the WMSESSION audit record from seven field types (session state, user, session name,
 * Rpcs, age, session ID, client application), resolved by class name once at class initialization
 * and passed as the same array by every instance.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class SessionRecordType
extends WmAuditRecordType
{
    /**
     * The six index literals follow the first six entries of flds in order;
     * ClientApplicationFieldType at position six has no constant.
     */
    public static final int SESSIONSTATE_IDX = 0;
    public static final int USERID_IDX = 1;
    public static final int SESSIONNAME_IDX = 2;
    public static final int RPCS_IDX = 3;
    public static final int AGE_IDX = 4;
    public static final int SESSIONID_IDX = 5;

    /**
     * Declared above flds because static fields initialize in source order and the lookups below
     * dereference it.
     */
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    private static IWmAuditFieldType[] flds =
        {
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionStateFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserIdFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionNameFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.RpcsFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.AgeFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SessionIdFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientApplicationFieldType")
        };

	public SessionRecordType()
    {
        super("WMSESSION", flds);
    }
}
