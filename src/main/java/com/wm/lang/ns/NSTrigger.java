/*
 * Builds the part shared by every trigger from its IData node definition: the node type, the
 * trigger kind read from trigger_type, and the audit option and settings, on which subclasses
 * build their own fields.
 */
package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A trigger: a node that subscribes to messages and runs services for them. Its node definition
 * is kept as given (nodeDef); the kinds of trigger read their settings from it.
 */
public abstract class NSTrigger extends NSNode implements AuditableNSNode {

    private static final long serialVersionUID = 1L;

    public static final NSType TYPE = NSType.create("trigger");

    protected IData nodeDef;
    protected NSTriggerType triggerType;
    protected int auditOption;
    protected AuditSettings auditSettings;

    protected NSTrigger(Namespace ns, NSType type, IData data) {
        // A null type falls back to the generic trigger type; a null definition is passed on as
        // null rather than wrapped in Values.
        super(ns, type == null ? TYPE : type, data == null ? null : Values.use(data));
        nodeDef = data;
        Values v = data == null ? null : Values.use(data);
        // A missing trigger_type, or a null definition, yields the broker-trigger kind through
        // NSTriggerType.create.
        triggerType = NSTriggerType.create(v == null ? null : v.getString("trigger_type"));
        if (v != null) {
            // auditoption defaults to 0; audit settings are created here only when the definition
            // carries auditsettings.
            auditOption = v.getInt("auditoption", 0);
            IData as = v.getIData("auditsettings");
            if (as != null) {
                getAuditSettings().setFromData(as);
            }
        }
    }

    protected NSTrigger(Namespace ns, IData data) {
        this(ns, TYPE, data);
    }

    public NSTriggerType getTriggerType() {
        return triggerType;
    }

    public IData getNodeDef() {
        return nodeDef;
    }

    public int getAuditOption() {
        return auditOption;
    }

    public void setAuditOption(int auditOption) {
        this.auditOption = auditOption;
    }

    public AuditSettings getAuditSettings() {
        if (auditSettings == null) {
            auditSettings = new AuditSettings();
        }
        return auditSettings;
    }
}
