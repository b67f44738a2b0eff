package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Record type for the WMSERVICECUSTOMFLDS audit table: one row a value of a custom pipeline field
 * that the service logger audits (its name, alias, row index, whether it is an input, the value's
 * type and the value as text, number or date), from the entries that ServiceAuditLogger puts on
 * each record.
 */
public class ServiceCustomFldRecordType extends WmAuditRecordType
{
    private static IWmAuditFieldType[] flds =
        {
            new AuditFieldType("FieldName", Types.VARCHAR, false, 512),
            new AuditFieldType("FieldAlias", Types.VARCHAR, true, 512),
            new AuditFieldType("FieldIndex", Types.INTEGER, false, 0),
            new AuditFieldType("InputField", Types.INTEGER, false, 0),
            new AuditFieldType("FieldType", Types.INTEGER, true, 0),
            new AuditFieldType("StringValue", Types.VARCHAR, true, 4000),
            new AuditFieldType("NumberValue", Types.FLOAT, true, 0),
            new AuditFieldType("DateValue", Types.TIMESTAMP, true, 0)
        };

    public ServiceCustomFldRecordType()
    {
        super("WMSERVICECUSTOMFLDS", flds);
    }
}
