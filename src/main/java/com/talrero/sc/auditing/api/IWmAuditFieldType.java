package com.talrero.sc.auditing.api;

/**
 * The type of an audit record field: its column name, SQL type (java.sql.Types), length and
 * whether it may be null.
 */
public interface IWmAuditFieldType {

    String getColumnName();

    int getJdbcType();

    int getLength();

    boolean isNullable();
}
