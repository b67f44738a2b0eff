package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ContextIDFieldMonitorType 
extends AuditFieldType
{
    public ContextIDFieldMonitorType()
    {
        // This field reads the contextID source key and writes it to the CONTEXTID column. The 36
        // matches the length used for the timestamp field in the same record.
        super(ServiceMonitorRecordType.CTXID_SRC_KEY, 
				ServiceMonitorRecordType.CTXID_DBCOLUMN_KEY,
        	  12,
              true,
              36);
        //36 is the maximum length for any context id
    }
}
