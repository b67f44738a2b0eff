/*
 * Defines the MODE field, first in the messaging record, with type code 12, flag false and length
 * 16.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class MessagingModeFieldType
extends AuditFieldType
{
    public MessagingModeFieldType()
    {
        super(
            "MODE",
            12,
            false,
            16);
    }
}
