package com.wm.app.b2b.server;

import java.io.PrintWriter;

/**
 * The server's JDBC connection of the DB connection manager. gDebugStream is the JDBC debug
 * stream: while it is set, the JDBC helpers write their debug output (stored procedure
 * signatures) to the DriverManager log; while null they write none.
 */
public class JDBCConnection {

    public static PrintWriter gDebugStream = null;
}
