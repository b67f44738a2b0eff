package com.wm.app.b2b.server.jca;

/** Implemented by a managed connection factory that names itself in the connection pool's log. */
public interface LogDescriptor {

    String getLoggableName();
}
