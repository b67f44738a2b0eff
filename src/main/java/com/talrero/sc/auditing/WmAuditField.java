package com.talrero.sc.auditing;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;

import java.nio.charset.StandardCharsets;
import java.sql.Types;

/**
 * A field of an audit record: its type (known to the type manager by class name) and value.
 */
public class WmAuditField implements IWmAuditField {

    private final IWmAuditFieldType type;
    private Object value;

    public WmAuditField(IWmAuditFieldType type) {
        this.type = type;
    }

    public String getTypeName() {
        return type.getClass().getName();
    }

    public IWmAuditFieldType getFieldType() {
        return type;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setValue(byte[] value) {
        this.value = value;
    }

    /**
     * A null value only where the type allows it; text no longer than the type's length, in
     * characters for character columns and in bytes for binary ones.
     */
    public boolean validate() {
        if (value == null) {
            return type.isNullable();
        }
        int len = type.getLength();
        if (len <= 0) {
            return true;
        }
        if (value instanceof byte[]) {
            return ((byte[]) value).length <= len;
        }
        switch (type.getJdbcType()) {
            case Types.CHAR:
            case Types.VARCHAR:
            case Types.NCHAR:
            case Types.NVARCHAR:
                return value.toString().length() <= len;
            case Types.BINARY:
            case Types.VARBINARY:
                return value.toString().getBytes(StandardCharsets.UTF_8).length <= len;
            default:
                return true;
        }
    }

    public String toString() {
        if (value instanceof byte[]) {
            return new String((byte[]) value, StandardCharsets.UTF_8);
        }
        return value == null ? "" : value.toString();
    }
}
