/*
 * Defines the Document field, whose type code comes from setBlobJDBCTypeForVendor(Types.BLOB),
 * with flag true and length 0.
 */
package com.wm.app.b2b.server.audit.type;

import java.sql.Types;

import com.wm.app.audit.impl.AuditFieldType;

public class DocumentFieldType
extends AuditFieldType
{
    public DocumentFieldType()
    {
        super("Document",  setBlobJDBCTypeForVendor(Types.BLOB), true, 0); 
    }
}
