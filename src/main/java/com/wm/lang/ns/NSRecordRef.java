package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A field that stands for a document type defined elsewhere: it names its target and takes its
 * fields from it.
 */
public class NSRecordRef extends NSRecord {

    private static final long serialVersionUID = 1L;

    protected NSName targetName;
    protected transient NSRecord target;

    public NSRecordRef(Namespace ns, String name, NSName targetName, int dimensions) {
        super(ns, TYPE, name, FIELD_RECORDREF, dimensions);
        this.targetName = targetName;
    }

    public NSRecordRef(Namespace ns, String name, NSRecord target, int dimensions) {
        this(ns, name, target == null ? null : target.getNSName(), dimensions);
        this.target = target;
    }

    /** A reference without a name of its own goes by the name of the document type it refers to. */
    @Override
    public NSName getNSName() {
        return nsName != null ? nsName : targetName;
    }

    public NSName getTargetName() {
        return targetName;
    }

    public void setTargetName(NSName targetName) {
        this.targetName = targetName;
        this.target = null;
    }

    /**
     * The record referred to: the one given, or the one the namespace holds under the target name.
     */
    public NSRecord getNSRecord() {
        if (targetName != null && ns != null) {
            NSRecord r = ns.getRecord(targetName);
            if (r != null) {
                return r;
            }
        }
        return target;
    }

    /**
     * Whether the namespace holds a document type under the target name.
     */
    public boolean targetReallyExistsInNamespace() {
        return targetName != null && ns != null && ns.getRecord(targetName) != null;
    }

    @Override
    public NSField[] getFields() {
        NSRecord r = getNSRecord();
        return r == null || r == this ? new NSField[0] : r.getFields();
    }

    @Override
    public NSField getField(int i) {
        NSRecord r = getNSRecord();
        return r == null || r == this ? null : r.getField(i);
    }

    @Override
    public int getFieldCount() {
        NSRecord r = getNSRecord();
        return r == null || r == this ? 0 : r.getFieldCount();
    }

    @Override
    public NSField getFieldByName(String name) {
        NSRecord r = getNSRecord();
        return r == null || r == this ? null : r.getFieldByName(name);
    }

    @Override
    public NSField[] getFieldsByName(String name) {
        NSRecord r = getNSRecord();
        return r == null || r == this ? null : r.getFieldsByName(name);
    }

    @Override
    public boolean isClosed() {
        NSRecord r = getNSRecord();
        return r != null && r != this && r.isClosed();
    }

    @Override
    public void setValues(Values vals) {
        if (vals == null) {
            return;
        }
        super.setValues(vals);
        targetName = NSName.create(vals.getString("rec_ref"));
        target = null;
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        v.remove("rec_fields");
        if (targetName != null) {
            v.put("rec_ref", targetName.getFullName());
        }
        return v;
    }
}
