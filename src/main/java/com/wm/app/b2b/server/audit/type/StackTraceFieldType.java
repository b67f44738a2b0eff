/*
 * Defines the ErrStackTrace field of the error record with type code 12, flag true and length
 * 4000.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class StackTraceFieldType
extends AuditFieldType
{
    public StackTraceFieldType()
    {
        super(
            "ErrStackTrace",
            12,
            true,
            4000);
    }
}
