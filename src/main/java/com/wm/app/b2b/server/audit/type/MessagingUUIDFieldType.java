/*
 * Defines the UUID field of the messaging record with type code 12, flag true and length 128.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class MessagingUUIDFieldType
extends AuditFieldType
{
    public MessagingUUIDFieldType()
    {
        super(
            "UUID",
            12,
            true,
            128);
    }
}
