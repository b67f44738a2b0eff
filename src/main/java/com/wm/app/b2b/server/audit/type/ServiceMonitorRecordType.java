/*
 * Describes the WMSERVICE audit record built from the monitor field types, and holds the key names
 * those types share. Each SRC_KEY constant is passed as the first constructor argument of a
 * monitor field type; for context ID and pipeline flag the matching DBCOLUMN_KEY constant is the
 * second. The ServiceName, Status, ErrorMessage, Pipeline and AuditTimestamp monitor types spell
 * their second name as a literal instead. The nine field types are looked up by class name once at
 * class initialization.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class ServiceMonitorRecordType extends WmAuditRecordType
{
    /**
     * These are compile-time String constants, so Java copies their values into every class that
     * references them; after changing one, recompile those field types too or they keep the old
     * key.
     */
    public static final String CTXID_SRC_KEY = "contextID";
    public static final String CTXID_DBCOLUMN_KEY = "CONTEXTID";

    public static final String USERID_SRC_KEY = "executedBy";
    public static final String USERID_DBCOLUMN_KEY = "USERID";

    public static final String DURATION_SRC_KEY = "duration";

    public static final String SERVICENAME_SRC_KEY = "serviceName";
    public static final String SERVICENAME_DBCOLUMN_KEY = "SERVICENAME";

    public static final String STATUS_SRC_KEY = "status";
    public static final String STATUS_DBCOLUMN_KEY = "STATUS";

    public static final String ERRORMESSAGE_SRC_KEY = "message";

    public static final String PIPELINE_SRC_KEY = "businessData";
    public static final String PIPELINE_DBCOLUMN_KEY = "PIPELINE";

    public static final String PIPELINE_FLAG_SRC_KEY = "isPipelineCaptured";
    public static final String PIPELINE_FLAG_DBCOLUMN_KEY = "PIPELINEFLAG";

    public static final String AUDIT_TS_DBCOLUMN_KEY = "AUDITTIMESTAMP";
  	/**
  	 * Passed to AuditTimeStampIDFieldMonitorType, so the audit timestamp field takes the value
  	 * under startTimestamp rather than endTimestamp.
  	 */
  	public static final String AUDITTS_SRC_KEY = "startTimestamp"; 

    public static final String AUDITTS_END_SRC_KEY = "endTimestamp";

    public static final String CLIENTAPP_SRC_KEY = "invocationChannel";
    public static final String CLIENTAPP_DBCOLUMN_KEY = "CLIENTAPPLICATION";

    public static final String PARENT_CTX_DBCOLUMN_KEY = "PARENTCONTEXTID";
    public static final String MSGID_DBCOLUMN_KEY = "MSGID";
    public static final String SERVERID_DBCOLUMN_KEY = "SERVERID";
 
    public static final String INSERT_TS_DBCOLUMN_KEY = "INSERTTIMESTAMP";

    /**
     * Declared before flds so it is assigned by the time the static array initializer below calls
     * it.
     */
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    /**
     * This order is the field order handed to WmAuditRecordType; ClientApplicationFieldType also
     * appears in the service and session records.
     */
    private static IWmAuditFieldType[] flds =
        {
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ContextIDFieldMonitorType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserIdFieldMonitorType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceNameFieldMonitorType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.StatusFieldMonitorType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ErrorMessageFieldMonitorType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.PipelineFlagMonitorType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.PipelineFieldMonitorType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.AuditTimeStampIDFieldMonitorType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientApplicationFieldType")
        };

	public ServiceMonitorRecordType()
    {
        // Uses the same record name, WMSERVICE, as ServiceRecordType, which builds it from a
        // different field list.
        super("WMSERVICE", flds);
    }
}
