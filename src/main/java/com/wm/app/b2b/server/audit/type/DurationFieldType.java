package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the duration of a service in milliseconds, read from the "Duration" entry of an audit event.
 */
public class DurationFieldType extends AuditFieldType {

    public DurationFieldType() {
        super("Duration", Types.DECIMAL, true, 38);
    }
}
