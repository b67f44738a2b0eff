/*
 * Defines the Pipeline field of the service record, typed via
 * setBlobJDBCTypeForVendor(Types.BLOB), with flag true and length 0.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class PipelineFieldType 
extends AuditFieldType
{
    public PipelineFieldType()
    {
        super("Pipeline",
			  setBlobJDBCTypeForVendor(Types.BLOB),
			  true,
              0);
    }
}
