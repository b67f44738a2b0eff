/*
 * Defines the WMSERVICE audit record type. When the class loads, it asks the auditing type manager
 * for thirteen field types by class name and hands that ordered array to the base record type. The
 * index constants name positions in that array.
 */
package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

public class ServiceRecordType
extends WmAuditRecordType
{
    /**
     * Indices 1 to 11 match the positions in flds. Position 0 (the custom context ID) and position
     * 12 (the client application) have no constant.
     */
    public static final int USERID_IDX = 1;
    public static final int RESUBMITTABLE_IDX = 2;
    public static final int DURATION_IDX = 3;
    public static final int SERVICENAME_IDX = 4;
    public static final int STATUS_IDX = 5;
    public static final int ERRORMESSAGE_IDX = 6;
    public static final int PIPELINE_IDX = 7;    
    public static final int PIPELINEFLAG_IDX = 8;
    public static final int SYSTEMDATA_IDX = 9;
    public static final int SYSTEMDATAFLAG_IDX = 10;
    public static final int AUDITEDPARENTID_IDX = 11;
 
    /**
     * Must stay above flds: static initializers run in textual order, so if the two were swapped,
     * mgr would still be null when the array is built.
     */
    private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
    private static IWmAuditFieldType[] flds =
        {
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.CustomContextIDFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserIdFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ResubmittableFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.DurationFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceNameFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.StatusFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ErrorMessageFieldType"),            
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.PipelineFieldType"),            
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.PipelineFlagFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SystemDataFieldType"),            
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SystemDataFlagFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.AuditedParentContextIDFieldType"),
            mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ClientApplicationFieldType")
        };

	/**
	 * Every instance passes the same static flds array, which is built once at class load.
	 */
	public ServiceRecordType()
    {
        super("WMSERVICE", flds);
    }
}
