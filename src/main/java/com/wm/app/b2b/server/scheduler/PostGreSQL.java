package com.wm.app.b2b.server.scheduler;

/**
 * A database type named "postgresql" that adds nothing to DBType beyond that name.
 */
public class PostGreSQL extends DBType {
    public PostGreSQL() {
        super("postgresql");
    }
}
