/*
 * Defines the ServiceName field of the service-monitor record, read from the serviceName key, with
 * type code 12, flag true and length 256.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ServiceNameFieldMonitorType 
extends AuditFieldType
{
    public ServiceNameFieldMonitorType()
    {
		super(ServiceMonitorRecordType.SERVICENAME_SRC_KEY,
			"ServiceName",
			12,
			true,
			256);
    }
}
