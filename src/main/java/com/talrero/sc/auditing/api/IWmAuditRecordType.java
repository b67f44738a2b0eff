package com.talrero.sc.auditing.api;

/**
 * The type of an audit record: its name (the table or file it is stored in) and its field types.
 */
public interface IWmAuditRecordType {

    String getName();

    /** The class name of the type, by which the type manager knows it. */
    String getTypeName();

    IWmAuditFieldType[] getFieldTypes();
}
