package com.wm.app.b2b.server.scheduler;

/**
 * A database type named "mysqlee" that adds nothing to DBType beyond that name.
 */
public class MySQLEE extends DBType {
    public MySQLEE() {
        super("mysqlee");
    }
}
