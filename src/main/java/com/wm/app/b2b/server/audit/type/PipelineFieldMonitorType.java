/*
 * Defines the Pipeline field of the service-monitor record, read from the businessData key and
 * typed via setBlobJDBCTypeForVendor(Types.BLOB), length 0.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class PipelineFieldMonitorType 
extends AuditFieldType
{
    public PipelineFieldMonitorType()
    {
   		super(ServiceMonitorRecordType.PIPELINE_SRC_KEY,
			  "Pipeline",
    		  setBlobJDBCTypeForVendor(Types.BLOB),
			  true,
              0);
    }
}
