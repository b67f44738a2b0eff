/*
 * Handles SQL errors that the auditing framework reports for a database destination. It probes the
 * failing connection with a test query, then either closes it or reinitializes the JDBC pool named
 * by the destination's URI. It then publishes an AuditErrorEvent if anything subscribes. Failures
 * during this handling are written to the journal log and never thrown back to the framework.
 */
package com.wm.app.b2b.server.audit;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.event.AuditErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.jdbc.JDBCConnection;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Database destination failure listener for IS.
 * Treats errors with destination for retaining the connection. In cases of error, invokes the reinit pool method on JDBCConnectionManager.
 * 
 */

public class AuditDBDestinationListener implements IWmAuditDatabaseDestinationListener {

	private IWmAuditingAdministrator _admin;

	/**
	 * Fetched once from WmAuditingComponent and reused afterwards.
	 */
	private IWmAuditingAdministrator getAuditAdmin() {
		if (_admin == null) {
			_admin = WmAuditingComponent.getAdministrator();
		}
		return _admin;
	}

	// the pool alias is the last path segment of the destination URI
	private String getJDBCPoolAlias(String destinationName) {
		IWmAuditDestinationAdmin destAdmin = getAuditAdmin().getAuditDestinationAdmin(destinationName);
		IWmDestinationConfig destCfg = destAdmin.getConfiguration();
		String uri = destCfg.getUri();
		int lastSlash = uri.lastIndexOf('/');
		// Example: a URI ending "/x/AuditPool" yields "AuditPool"; with no slash lastIndexOf gives
		// -1 and the whole URI is returned.
		return uri.substring(lastSlash + 1);
	}

	@Override
	public void logInvokeSQLError(String destinationName, Connection conn, SQLException exception) {
		try {
			boolean validConn = false;
			try {
				if (conn != null) {
					// Any throwable from the probe leaves validConn false, which routes control to
					// the pool reinit.
					validConn = isConnectionValid(conn);
				}
			} catch (Throwable t) {
				// do nothing, just to cover the incorrect connections
			}

			// close a usable connection, otherwise reinit the pool
			if (validConn && conn != null && (!(conn instanceof JDBCConnection) || ((JDBCConnection) conn).isDirty())) {
				// Reached only when the probe succeeded and the connection is not a JDBCConnection
				// or is one flagged dirty; a null connection, a failed probe or a clean
				// JDBCConnection takes the else branch.
				conn.close();
			} else {
				String poolAlias = getJDBCPoolAlias(destinationName);
				JDBCConnectionManager.reinitPool(poolAlias);
			}

			// publish error event now
			if (EventManager.hasSubscribers(AuditErrorEvent.class.getName())) {
				String exMsg = exception.getLocalizedMessage();
				String stack = Strings.getErrorText(exception, false);
				// Carries the error code of the original exception, not of any failure while
				// closing or reinitializing.
				int errCode = exception.getErrorCode();

				AuditErrorEvent event = new AuditErrorEvent(destinationName, exMsg, stack, errCode);
				EventManager.sendEvent(event);
			}

		} catch (SQLException sqle) {
			// Both handlers log under the same codes, 9998 and facility 95.
			String ex = Strings.getErrorText(sqle, false);
			JournalLogger.logError(9998, 95, ex);
		} catch (Throwable t) {
			String tx = Strings.getErrorText(t, false);
			JournalLogger.logError(9998, 95, tx);
		}
	}

	private boolean isConnectionValid(Connection conn) {
		Statement stmt = null;
		try {
			if (conn != null) {
				stmt = conn.createStatement();
				// Success means the connection works; the result set is never read.
				stmt.executeQuery("SELECT CONTEXTID FROM WMSERVICE WHERE CONTEXTID='0'");
				return true;
			}
		} catch (SQLException e) {
			return false;
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					// do nothing
				}
			}
		}
		// Reached only when conn is null.
		return false;
	}

}
