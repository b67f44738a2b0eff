package com.wm.app.b2b.server.scheduler;

/**
 * Base of the database types whose scheduler statements are the common ones.
 */
public class DBCommonType extends DBType {

    public DBCommonType(String name) {
        super(name);
    }
}
