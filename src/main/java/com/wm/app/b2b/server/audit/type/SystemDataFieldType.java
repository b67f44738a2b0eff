/*
 * Defines the SystemData field of the service record, typed via
 * setBlobJDBCTypeForVendor(Types.BLOB), with flag true and length 0.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class SystemDataFieldType
extends AuditFieldType
{
    public SystemDataFieldType()
    {
        super("SystemData",  setBlobJDBCTypeForVendor(Types.BLOB), true, 0); 
    }
}
