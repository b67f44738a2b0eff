/*
 * Stores and reads account-locking records in one table through the pooled JDBC alias ISInternal.
 * init builds the single instance once, and construction fails unless a count query on the table
 * succeeds, so getInstance returns null until init has succeeded. Each data method borrows a
 * connection, builds its SQL with getSQL, binds values in the AccountDetails column order, and
 * returns the connection in finally. Write methods that fail remove the connection from the pool
 * instead of releasing it, so it is not handed out again.
 */
package com.wm.app.b2b.server.accountlocking;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.accountlocking.cache.LockedAccountsCacheCallbackHandler;
import com.wm.app.b2b.server.accountlocking.resources.AccountLockingExceptionBundle;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Class interface to JDBC based storage for Account Locking Details. The
 * database(JDBC) connection is referenced by the JDBC alias ISInternal.
 */
public class AccountLockingDB {

	/**
	 * Alias passed to JDBCConnectionManager on every get, release and remove.
	 */
	private static final String JDBC_FN_NAME = "ISInternal";

	/** SQL Insert Statement */
	private static final String OPERATION_INSERT = "INSERT";

	/** SQL Update Statement */
	private static final String OPERATION_UPDATE = "UPDATE";

	/** SQL Select Statement */
	private static final String OPERATION_SELECT = "SELECT";

	/** SQL Select Statement with Where clause */
	private static final String OPERATION_SELECT_WITH_WHERE = "SELECTwithWHERE";
	
	/** SQL Delete Statement with Where clause*/
	private static final String OPERATION_DELETE = "DELETE";
	
	/** SQL Delete Statement with IN clause*/
	private static final String OPERATION_DELETE_WITH_IN = "DELETEwithIN";

	/**
	 * Get a connection to the database (JDBC) referenced by the alias.
	 */
	static Connection getConnection() throws SQLException {
		return JDBCConnectionManager.getConnection(JDBC_FN_NAME);
	}

	/**
	 * Release a database connection back to the pool, for the given alias.
	 */
	static void releaseConnection(Connection conn) throws SQLException {
		if (conn != null) {
			JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, conn);
		}
	}

	/**
	 * Remove a database connection that the pool should not attempt to reuse,
	 * for the given alias.
	 */
	static void removeConnection(Connection conn) throws SQLException {
		if (conn != null) {
			JDBCConnectionManager.removeConnection(JDBC_FN_NAME, conn);
		}
	}

	/**
	 * Stays null if construction throws, so a later init call tries again.
	 */
	private static AccountLockingDB instance;

	/**
	 * Initialize the Account Locking database connection. This will verify that
	 * the required tables exist and can be accessed using the JDBC configured
	 * connection.
	 */
	public static synchronized void init() throws Exception {
		// The null check inside this synchronized method lets concurrent callers create at most
		// one instance.
		if (null == instance) {
			instance = new AccountLockingDB();
		}
	}

	/** Returns the single instance of AccountLockingDB */
	public static AccountLockingDB getInstance() {
		// Not synchronized; returns null before init has succeeded.
		return instance;
	}

	/** Constructor of private scope */
	private AccountLockingDB() throws Exception {
		// Throws exception in case table doesn't exist
		checkAccountLockingTablesExist();
	}

	/**
	 * Streams every row to the callback one at a time instead of collecting them, with a new
	 * AccountDetails per row; LOCKING_STATUS must be non-null and non-empty for charAt(0) to
	 * succeed.
	 */
	public void loadAccountDetails(
			LockedAccountsCacheCallbackHandler<AccountDetails> callbackHandler)
			throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		AccountDetails account = null;
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			// Builds "SELECT
			// USER_ID,FIRST_LOGIN_FAILED_TIME,LAST_LOGIN_FAILED_TIME,NUMBER_OF_FAILED_ATTEMPTS,LOCKING_STATUS
			// FROM IS_ACCOUNT_LOCKING_DETAILS", with no WHERE clause.
			rs = stmt.executeQuery(getSQL(OPERATION_SELECT,
					AccountDetails.ACCOUNT_LOCKING_TABLE,
					AccountDetails.ACCOUNT_LOCKING_TABLE_COLUMNS));
			while (rs.next()) {
				account = new AccountDetails();
				account.setUpdate(true);
				account.setUserId(rs.getString(1));
				account.setFirstLoginFailedTime(rs.getLong(2));
				account.setLastLoingFailedTime(rs.getLong(3));
				account.setNumberOfFailedAttempts(rs.getInt(4));
				account.setIsAccoutLocked(rs.getString(5).charAt(0));
				callbackHandler.process(account);
			}
		} finally {
			// Read failures release the connection back to the pool; only the write methods remove
			// it.
			closeResultset(rs);
			closeStatement(stmt);
			releaseConnection(conn);
		}
	}

	/**
	 * Runs the same full select but returns a map keyed by user id; an empty table gives an empty
	 * map, and a repeated id keeps its last row.
	 */
	public Map<String, AccountDetails> listAccountDetails() throws SQLException {
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		AccountDetails account = null;
		Map<String, AccountDetails> accouts = new HashMap<String, AccountDetails>();
		try {
			conn = getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(getSQL(OPERATION_SELECT,
					AccountDetails.ACCOUNT_LOCKING_TABLE,
					AccountDetails.ACCOUNT_LOCKING_TABLE_COLUMNS));
			while (rs.next()) {
				account = new AccountDetails();
				account.setUpdate(true);
				account.setUserId(rs.getString(1));
				account.setFirstLoginFailedTime(rs.getLong(2));
				account.setLastLoingFailedTime(rs.getLong(3));
				account.setNumberOfFailedAttempts(rs.getInt(4));
				account.setIsAccoutLocked(rs.getString(5).charAt(0));
				accouts.put(account.getUserId(), account);
			}
		} finally {
			closeResultset(rs);
			closeStatement(stmt);
			releaseConnection(conn);
		}
		return accouts;
	}

	private static void closeResultset(ResultSet rs) throws SQLException {
		if (rs != null) {
			rs.close();
		}
	}

	/**
	 * Returns null when no row matches the user id; if several rows match, one object is
	 * overwritten each time, so the last row's values win.
	 */
	public AccountDetails getAccountDetails(String userid) throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		AccountDetails account = null;
		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_SELECT_WITH_WHERE,
					AccountDetails.ACCOUNT_LOCKING_TABLE,
					AccountDetails.ACCOUNT_LOCKING_TABLE_COLUMNS));
			stmt.setString(1, userid);

			rs = stmt.executeQuery();
			account = new AccountDetails();
			int count = 0;
			while (rs.next()) {
				count++;
				account.setUpdate(true);
				account.setUserId(rs.getString(1));
				account.setFirstLoginFailedTime(rs.getLong(2));
				account.setLastLoingFailedTime(rs.getLong(3));
				account.setNumberOfFailedAttempts(rs.getInt(4));
				account.setIsAccoutLocked(rs.getString(5).charAt(0));
			}

			// The counter tells "no row" apart from a found row, since the object is created
			// before the loop.
			if (count == 0)
				account = null;
		} finally {
			// Only the statement is closed here; under JDBC, closing a statement also closes its
			// result set.
			closeStatement(stmt);
			releaseConnection(conn);
		}
		return account;
	}

	/**
	 * Binds in table column order, user id first, for "INSERT INTO IS_ACCOUNT_LOCKING_DETAILS
	 * (USER_ID,...,LOCKING_STATUS) VALUES(?,?,?,?,?)".
	 */
	public void insertAccountDetails(AccountDetails accountDetails)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;

		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_INSERT,
					AccountDetails.ACCOUNT_LOCKING_TABLE,
					AccountDetails.ACCOUNT_LOCKING_TABLE_COLUMNS));

			stmt.setString(1, accountDetails.getUserId());
			stmt.setLong(2, accountDetails.getFirstLoginFailedTime());
			stmt.setLong(3, accountDetails.getLastLoingFailedTime());
			stmt.setInt(4, accountDetails.getNumberOfFailedAttempts());
			// Appending an empty string turns the status char into a one-character string such as
			// "Y".
			stmt.setString(5, accountDetails.getIsAccoutLocked() + "");
			stmt.executeUpdate();
			success = true;
		} finally {
			closeStatement(stmt);
			// On failure the connection is removed and nulled, so the releaseConnection call below
			// does nothing because of its null guard.
			if (success == false) {
				removeConnection(conn);
				conn = null;
			}
			releaseConnection(conn);
		}
	}

	/**
	 * The SQL sets the four non-key columns and matches on USER_ID, so the user id is bound last
	 * at index 5; if no row matches, nothing changes and no error is raised.
	 */
	public void updateAccoutDetails(AccountDetails accountDetails)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;

		try {
			conn = getConnection();
			// With auto-commit on, the update is committed when executeUpdate returns.
			conn.setAutoCommit(true);
			stmt = conn.prepareStatement(getSQL(OPERATION_UPDATE,
					AccountDetails.ACCOUNT_LOCKING_TABLE,
					AccountDetails.ACCOUNT_LOCKING_TABLE_COLUMNS));

			stmt.setLong(1, accountDetails.getFirstLoginFailedTime());
			stmt.setLong(2, accountDetails.getLastLoingFailedTime());
			stmt.setInt(3, accountDetails.getNumberOfFailedAttempts());
			stmt.setString(4, accountDetails.getIsAccoutLocked() + "");
			stmt.setString(5, accountDetails.getUserId());
			stmt.executeUpdate();
			success = true;
		} finally {
			closeStatement(stmt);
			if (success == false) {
				removeConnection(conn);
				conn = null;
			}
			releaseConnection(conn);
		}
	}
	
	/**
	 * Runs "DELETE FROM IS_ACCOUNT_LOCKING_DETAILS WHERE USER_ID = ?"; a user id with no row is
	 * not an error.
	 */
	public void deleteAccoutDetails(String userid)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;

		try {
			conn = getConnection();
			stmt = conn.prepareStatement(getSQL(OPERATION_DELETE,
					AccountDetails.ACCOUNT_LOCKING_TABLE,
					AccountDetails.ACCOUNT_LOCKING_TABLE_COLUMNS));
			stmt.setString(1, userid);
			stmt.executeUpdate();
			success = true;
		} finally {
			closeStatement(stmt);
			if (success == false) {
				removeConnection(conn);
				conn = null;
			}
			releaseConnection(conn);
		}
	}
	
	public void deleteAccoutDetails(List<String> users)
			throws SQLException {
		Connection conn = null;
		PreparedStatement stmt = null;
		boolean success = false;

		// Returns before borrowing a connection, since an empty list would leave the IN list with
		// no placeholders.
		if (users.isEmpty()) {
			return;
		}
		try {
			conn = getConnection();
			// one placeholder per user in the IN clause
			String sql = getSQL(OPERATION_DELETE_WITH_IN,
					AccountDetails.ACCOUNT_LOCKING_TABLE,
					AccountDetails.ACCOUNT_LOCKING_TABLE_COLUMNS).replace("( ? )",
					"(" + String.join(",", Collections.nCopies(users.size(), "?")) + ")");
			// getSQL ends with the text "( ? )", which is replaced by one placeholder per user,
			// e.g. three users give "IN (?,?,?)"; the two texts must stay identical for the
			// replacement to happen.
			stmt = conn.prepareStatement(sql);
			for (int i = 0; i < users.size(); i++) {
				// JDBC parameters are 1-based, so list index i binds to position i + 1.
				stmt.setString(i + 1, users.get(i));
			}
			stmt.executeUpdate();
			success = true;
		} finally {
			closeStatement(stmt);
			if (success == false) {
				removeConnection(conn);
				conn = null;
			}
			releaseConnection(conn);
		}
	}

	/**
	 * Check if account locking tables exists
	 */
	private static void checkAccountLockingTablesExist() throws Exception {
		// Throws a ServiceException with bundle message ISS.0169.9001 when the alias yields no
		// connection, and passes on the SQLException if the count query fails; the count itself is
		// discarded.
		Connection conn = null;
		Statement stmt = null;

		try {
			// Verify that table is created and is accessible using the JDBC
			// function alias ISInternal.
			conn = getConnection();
			if (conn == null) {
				AccountLockingExceptionBundle bundle = new AccountLockingExceptionBundle();
				String msg = bundle.getString("ISS.0169.9001");
				throw new ServiceException(msg);
			}
			stmt = conn.createStatement();
			// Check if the tables exist
			stmt.execute("SELECT COUNT(*) FROM "
					+ AccountDetails.ACCOUNT_LOCKING_TABLE);
		} finally {
			// close all resources associated
			if (stmt != null) {
				closeStatement(stmt);
			}
			if (conn != null) {
				releaseConnection(conn);
			}
		}
	}

	/**
	 * Swallows close failures so they neither replace the operation's own exception nor skip the
	 * connection release that follows.
	 */
	private static void closeStatement(Statement stmt) {
		if (stmt == null)
			return;
		try {
			if (!stmt.isClosed())
				stmt.close();
		} catch (SQLException e) {
			// just eat this exception
		}
	}

	/**
	 * Column and table names are pasted into the text as given, and only values are bound as
	 * parameters.
	 */
	private static String getSQL(String operation, String TABLENAME,
			String[] COLUMNS) {
		StringBuilder sb = new StringBuilder();
		boolean insert = false, update = false, select = false, selectwWhere = false;
		if (OPERATION_INSERT.equals(operation)) {
			sb.append(OPERATION_INSERT);
			sb.append(" INTO");
			insert = true;
		} else if (OPERATION_UPDATE.equals(operation)) {
			sb.append(OPERATION_UPDATE);
			update = true;
		} else if (OPERATION_SELECT.equals(operation)
				|| OPERATION_SELECT_WITH_WHERE.equals(operation)) {
			sb.append(OPERATION_SELECT);
			sb.append(" ");
			select = true;
			if (OPERATION_SELECT_WITH_WHERE.equals(operation))
				selectwWhere = true;
		} else if (OPERATION_DELETE.equals(operation)){
			// Both delete forms return early and use only COLUMNS[0], the user id column.
			sb.append(OPERATION_DELETE);
			sb.append(" FROM ");
			sb.append(TABLENAME);
			sb.append(" WHERE ");
			sb.append(COLUMNS[0]);
			sb.append(" = ?");
			return sb.toString();
		} else if (OPERATION_DELETE_WITH_IN.equals(operation)) {
			sb.append(OPERATION_DELETE);
			sb.append(" FROM ");
			sb.append(TABLENAME);
			sb.append(" WHERE ");
			sb.append(COLUMNS[0]);
			sb.append(" IN ");
			sb.append("( ? )");
			return sb.toString();
		}

		if (insert) {
			sb.append(" ");
			sb.append(TABLENAME);
			sb.append(" (");
		} else if (update) {
			sb.append(" ");
			sb.append(TABLENAME);
			sb.append(" SET ");
		}

		// Placeholders are collected here but appended only for insert.
		StringBuilder sb_values = new StringBuilder("VALUES(");
		// Update starts at index 1 because the user id goes in the WHERE clause, giving "UPDATE
		// ... SET
		// FIRST_LOGIN_FAILED_TIME=?,LAST_LOGIN_FAILED_TIME=?,NUMBER_OF_FAILED_ATTEMPTS=?,LOCKING_STATUS=?
		// WHERE USER_ID = ?".
		int startIndex = update ? 1 : 0;
		for (int i = startIndex; i < COLUMNS.length; i++) {
			if (i != startIndex) {
				sb.append(',');
				if (insert) {
					sb_values.append(',');
				}
			}
			sb.append(COLUMNS[i]);
			if (insert) {
				sb_values.append('?');
			}
			if (update) {
				sb.append("=" + "?");
			}
		}

		if (select) {
			sb.append(" FROM ");
			sb.append(TABLENAME);
		} else if (insert) {
			sb.append(") ");
			sb.append(sb_values.toString());
			sb.append(")");
		}

		// Update and the keyed select share the same trailing "WHERE USER_ID = ?", which is why
		// the user id is always their last parameter.
		if (update || selectwWhere) {
			sb.append(" WHERE ");
			sb.append(COLUMNS[0]);
			sb.append(" = ?");
		}

		return sb.toString();
	}

}
