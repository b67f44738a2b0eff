package com.wm.app.b2b.server;

import java.util.Properties;

/**
 * A provider of database connections named by watt.server.db.provider. The DB connection manager
 * asks it first; a null answer leaves the connection to the manager's own JDBC connection.
 */
public interface DBConnectionFactoryIf {

    /** Prepares the factory; false drops it. */
    boolean init();

    DBConnection getConnection(String url, String user, String pass, Object adata) throws DBConnectionException;

    DBConnection getConnection(String url, Properties props, Object adata) throws DBConnectionException;
}
