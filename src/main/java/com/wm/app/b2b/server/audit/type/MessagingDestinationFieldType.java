/*
 * Defines the DESTINATION field of the messaging record with type code 12 and flag true.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class MessagingDestinationFieldType
extends AuditFieldType
{
    /**
     * Length passed as the last constructor argument; being public, other code can reuse the same
     * value.
     */
    public static final int FIELD_LENGTH = 100;
    
    public MessagingDestinationFieldType()
    {
        super(
            "DESTINATION",
            12,
            true,
            FIELD_LENGTH);
    }
}
