/*
 * Holds the four fixed properties of an audit field type, set once by a subclass constructor and
 * returned unchanged by the getters that IWmAuditFieldType requires.
 */
package com.talrero.sc.auditing.api;

/**
 * Base of the audit field types.
 */
public abstract class WmAuditFieldType implements IWmAuditFieldType {

    private final String columnName;
    /**
     * A java.sql.Types code, stored as given without checking.
     */
    private final int jdbcType;
    private final boolean nullable;
    private final int length;

    protected WmAuditFieldType(String columnName, int jdbcType, boolean nullable, int length) {
        this.columnName = columnName;
        this.jdbcType = jdbcType;
        this.nullable = nullable;
        this.length = length;
    }

    public String getColumnName() {
        return columnName;
    }

    public int getJdbcType() {
        return jdbcType;
    }

    public int getLength() {
        return length;
    }

    public boolean isNullable() {
        return nullable;
    }
}
