package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of the short message of a service activity entry, read from the "BriefMessage" entry of an audit event.
 */
public class BriefMessageFieldType extends AuditFieldType {

    public BriefMessageFieldType() {
        super("BriefMessage", Types.VARCHAR, true, 240);
    }
}
