/*
 * Defines the service-monitor field read from isPipelineCaptured and named PIPELINEFLAG, both
 * taken from ServiceMonitorRecordType, typed Types.DECIMAL with length 38.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class PipelineFlagMonitorType 
extends AuditFieldType
{
    public PipelineFlagMonitorType()
    {
       super(ServiceMonitorRecordType.PIPELINE_FLAG_SRC_KEY,
             ServiceMonitorRecordType.PIPELINE_FLAG_DBCOLUMN_KEY,
             Types.DECIMAL, 
             true,
             38);
    }
}
