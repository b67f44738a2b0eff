package com.wm.app.jdbc;

import com.wm.util.Values;

/**
 * The record in which the settings of a JDBC driver, pool or function are kept in their
 * configuration files.
 */
public class JDBCBasicData extends Values {

    private static final long serialVersionUID = 1L;

    public JDBCBasicData() {
        super();
    }

    public static JDBCBasicData create() {
        return new JDBCBasicData();
    }
}
