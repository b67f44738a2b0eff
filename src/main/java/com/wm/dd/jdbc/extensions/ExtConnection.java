package com.wm.dd.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * The connection extension of the JDBC drivers embedded with the server: a connection of such a
 * driver can switch the database user it works as (re-authentication). No such driver is present
 * here, so no connection implements it.
 */
public interface ExtConnection extends Connection {

    /** Makes the connection work as the database user given. */
    void setCurrentUser(String user) throws SQLException;
}
