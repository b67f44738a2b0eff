package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of whether the system data of a service was saved, read from the "SystemDataFlag" entry of an audit event.
 */
public class SystemDataFlagFieldType extends AuditFieldType {

    public SystemDataFlagFieldType() {
        super("SystemDataFlag", Types.DECIMAL, true, 38);
    }
}
