package com.wm.jdbc;

import com.wm.data.IData;

/**
 * Settings of a JDBC driver: its alias and the driver class.
 */
public interface IJDBCDriverConfig {

    void setFromData( IData data );
    IData getAsData();
    String getName();
    String getDriverClass();
    String getDescription();
}
