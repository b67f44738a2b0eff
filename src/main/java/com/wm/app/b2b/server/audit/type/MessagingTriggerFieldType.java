/*
 * Defines the TRIGGER field, last in the messaging record, with type code 12, flag true and length
 * FIELD_LENGTH.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class MessagingTriggerFieldType
extends AuditFieldType
{
    public static final int FIELD_LENGTH = 100;
    
    public MessagingTriggerFieldType()
    {
        super(
            "TRIGGER",
            12,
            true,
            FIELD_LENGTH);
    }
}
