// Stand-in for the DataDirect JDBC driver extensions (com.ddtek), which no registry serves.
package com.ddtek.jdbc.extensions;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Stand-in for the connection extension of the DataDirect JDBC drivers (com.ddtek), which no
 * registry serves. Only connections of those drivers implement it; no such driver is present
 * here, so no connection does.
 */
public interface ExtEmbeddedConnection extends Connection {

    /** Unlocks a connection of an embedded (OEM) driver with the key of the product. */
    boolean unlock(String key) throws SQLException;
}
