/*
 * Defines the clientApplication audit field with literal type code 12, flag true and length 128,
 * listed by the service, service-monitor and session records.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ClientApplicationFieldType 
extends AuditFieldType
{
    public ClientApplicationFieldType()
    {
        super(
            "clientApplication",
            12,
            true,
            128);
    }
}
