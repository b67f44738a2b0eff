/*
 * Names the SQL Server database type by handing the key "sqlserver" to DBCommonType.
 */
package com.wm.app.b2b.server.scheduler;

public class SQLServer extends DBCommonType {
    public SQLServer() {
        super("sqlserver");
    }
}
