package com.talrero.sc.auditing.api;

/**
 * A field of an audit record: the name of its field type and its value.
 */
public interface IWmAuditField {

    /** The class name of the field's type, by which the type manager knows it. */
    String getTypeName();

    IWmAuditFieldType getFieldType();

    Object getValue();

    void setValue(Object value);

    void setValue(String value);

    void setValue(byte[] value);

    /** Whether the value fits the type: not null unless nullable, not longer than the length. */
    boolean validate();
}
