/*
 * Defines the Status field of the service-monitor record, read from the status key and typed
 * Types.DECIMAL, with flag false and length 38.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class StatusFieldMonitorType 
extends AuditFieldType
{
    public StatusFieldMonitorType()
    {
		super(ServiceMonitorRecordType.STATUS_SRC_KEY,
			  "Status",
        	  Types.DECIMAL, 
			  false,
              38);
    }
}
