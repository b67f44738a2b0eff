package com.wm.app.b2b.server.quiesce.framework;

/**
 * The state the server is in when a quiesce handler is called: starting up, or running.
 */
public enum IS_STATUS {
    START_UP,
    ACTIVE
}
