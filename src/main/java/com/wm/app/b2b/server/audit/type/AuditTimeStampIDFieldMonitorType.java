/*
 * Defines the AuditTimestamp field of ServiceMonitorRecordType, read from the startTimestamp key
 * and typed Types.TIMESTAMP, with flag false and length 36.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class AuditTimeStampIDFieldMonitorType 
extends AuditFieldType
{
    public AuditTimeStampIDFieldMonitorType()
    {
    	super(ServiceMonitorRecordType.AUDITTS_SRC_KEY,
			    "AuditTimestamp",
    		    Types.TIMESTAMP,
                false,
                36);
    }
}
