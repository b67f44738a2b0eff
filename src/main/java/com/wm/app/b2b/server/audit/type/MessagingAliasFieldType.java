/*
 * Defines the ALIAS field of the messaging record with type code 12, flag true and length 64.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class MessagingAliasFieldType
extends AuditFieldType
{
    public MessagingAliasFieldType()
    {
        super(
            "ALIAS",
            12,
            true,
            64);
    }
}
