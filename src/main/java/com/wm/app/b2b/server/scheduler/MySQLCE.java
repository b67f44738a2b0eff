/*
 * A database type named "mysqlce" that adds nothing to DBCommonType beyond that name.
 */
package com.wm.app.b2b.server.scheduler;

public class MySQLCE extends DBCommonType {
    public MySQLCE() {
        super("mysqlce");
    }
}
