/*
 * Defines the MESSAGEID field of the messaging record with type code 12, flag true and length 64.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class MessagingMessageIdFieldType
extends AuditFieldType
{
    public MessagingMessageIdFieldType()
    {
        super(
            "MESSAGEID",
            12,
            true,
            64);
    }
}
