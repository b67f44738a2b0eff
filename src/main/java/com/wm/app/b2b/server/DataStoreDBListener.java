/*
 * Handles SQL errors reported on connections from the ISInternal pool. It probes the failing
 * connection with a query against the lock table, and if the probe fails it logs the problem and
 * reinitializes that pool. An SQLException thrown during reinitialization is logged as an error
 * text, and a connection that still works is only noted at debug level.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.distributedlocking.DatabaseConnectionListener;
import com.wm.app.jdbc.JDBCPooledConnection;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class DataStoreDBListener implements DatabaseConnectionListener{
	
	private static final String POOL_ALIAS = "ISInternal";
    public void notifySQLError(Connection connection, SQLException exception) {
    	
    	//Check Connection from pool and reset the pool if dead
    	Strings.getErrorText(exception, false);

		if (!isConnectionValid(connection)) {
			// A reset happens for a null connection, a JDBCConnection not marked dirty, or any
			// pooled connection; a dirty JDBCConnection is left as it is.
			if ((connection == null)
					|| (((connection instanceof com.wm.app.jdbc.JDBCConnection)) && (!((com.wm.app.jdbc.JDBCConnection) connection)
							.isDirty()))
					|| ((connection instanceof JDBCPooledConnection))) {
				try {
					JournalLogger.logError(10, 96, POOL_ALIAS);
					JDBCConnectionManager.reinitPool(POOL_ALIAS);
				} catch (SQLException e) {
					String exText = Strings.getErrorText(e, false);
					JournalLogger.logError(9999, 96, exText);
				}

			}

		} else
			JournalLogger.logDebugPlus(2, 11, 96, POOL_ALIAS);

    }
	
	
	/**
	 * Any answer, even one with no rows, counts as valid because the rows are never read; a null
	 * connection or any SQLException yields false, and a failure to close the statement is
	 * ignored.
	 */
	private boolean isConnectionValid(Connection connection) {
		boolean isValid = false;
		Statement st = null;
		try {
			if (connection != null) {
				st = connection.createStatement();
				st.executeQuery("SELECT SHAR_LOCK_ID FROM WM_SHAR_DIST_LOCK WHERE SHAR_LOCK_ID='0'");
				/*
				 * This pool is used for distributed locks only, so there is no
				 * expectation that the query above will return any results.
				 */
				isValid = true;
			}
		} catch (SQLException e) {
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {

				}
			}
		}

		return isValid;

	}
               
}
