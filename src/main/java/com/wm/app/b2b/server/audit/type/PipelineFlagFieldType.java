package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

import java.sql.Types;

/**
 * Audit field of whether the pipeline of a service was saved, read from the "PipelineFlag" entry of an audit event.
 */
public class PipelineFlagFieldType extends AuditFieldType {

    public PipelineFlagFieldType() {
        super("PipelineFlag", Types.DECIMAL, true, 38);
    }
}
