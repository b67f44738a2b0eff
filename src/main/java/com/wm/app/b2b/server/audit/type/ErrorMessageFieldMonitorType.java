package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

/**
 * Error message for the service monitor record: it reads the "message" source key and holds a
 * VARCHAR of up to 1024.
 */
public class ErrorMessageFieldMonitorType 
extends AuditFieldType
{
    public ErrorMessageFieldMonitorType()
    {
        super(ServiceMonitorRecordType.ERRORMESSAGE_SRC_KEY,
			"ErrorMessage",
			12, 
			true,
			1024);
    }
}
