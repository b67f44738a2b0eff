/*
 * Defines the MESSAGE field of the messaging record with type code 12, flag false and length 64.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class MessagingMessageFieldType
extends AuditFieldType
{
    public MessagingMessageFieldType()
    {
        super(
            "MESSAGE",
            12,
            false,
            64);
    }
}
