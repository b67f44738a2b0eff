/*
 * Holds a record type's name and field types, and reports the concrete subclass's class name as
 * its type name.
 */
package com.talrero.sc.auditing.api;

/**
 * Base of the audit record types.
 */
public abstract class WmAuditRecordType implements IWmAuditRecordType {

    private final String name;
    private final IWmAuditFieldType[] fieldTypes;

    protected WmAuditRecordType(String name, IWmAuditFieldType[] fieldTypes) {
        this.name = name;
        // A null array becomes empty, so getFieldTypes never returns null.
        this.fieldTypes = fieldTypes == null ? new IWmAuditFieldType[0] : fieldTypes;
    }

    public String getName() {
        return name;
    }

    public String getTypeName() {
        return getClass().getName();
    }

    public IWmAuditFieldType[] getFieldTypes() {
        return fieldTypes;
    }
}
