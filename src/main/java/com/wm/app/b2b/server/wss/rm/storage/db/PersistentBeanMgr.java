package com.wm.app.b2b.server.wss.rm.storage.db;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.util.DBUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Locale;

import org.apache.sandesha2.storage.beans.RMBean;

/**
 * Typical repository for objects such as SequenceBean.
 * 
 *
 */
public abstract class PersistentBeanMgr<T extends RMBean> {

	/**
	 * The manager supplies the database type and the shared connection.
	 */
	PersistentStorageManager pmgr = null;

	
	/* Row-locking query with UPDLOCK, only set for DB type 2 */
	private String updLockSql;
	
	public PersistentBeanMgr(PersistentStorageManager pmgr) {
		this.pmgr = pmgr;
	}

	/**
	 * Builds the row-locking query for the table, if the DB type supports it
	 * @param tableName
	 * @param primaryKeyColumnName
	 */
	void initUpdLockSql(String tableName, String primaryKeyColumnName) {
		// Only database type 2 gets the UPDLOCK query. Other types rely on updatable result sets
		// in lockRow.
		if (pmgr.getDbType() == 2)
			updLockSql =
				String.format(Locale.ROOT, "SELECT * FROM %s WITH (UPDLOCK) WHERE %s=?",
					tableName, primaryKeyColumnName);	
	}
	
	public Connection getDbConnection() {
		return pmgr.getDbConnection();
	}

	QueryBuilder query(String sql) {
		return newQueryBuilder(sql);
	}

	QueryBuilder newQueryBuilder(String sql) {
		return new QueryBuilder(sql).withDbType(pmgr.getDbType());
	}
	
	/*
	 * Locks the current row, using its first column as key
	 */
	T lockRow(ResultSet rs) throws Exception { // generic => lock normal table row
		T rmBean;
		if (updLockSql != null) {
			Connection con = rs.getStatement().getConnection();
			PreparedStatement stmt = con.prepareStatement(updLockSql);
			try {
				stmt.setObject(1, rs.getObject(1));
				ResultSet current = stmt.executeQuery();
				current.next();
				rmBean = getBean(current);
				current.close();
			} finally {
				stmt.close();
			}
		} else {
			if (rs.getConcurrency() == ResultSet.CONCUR_UPDATABLE) {
				// The bean is read before updateRow, so the row's current values are loaded.
				rmBean = getBean(rs); // load the transient fields
				rs.updateObject(1, rs.getObject(1)); // lock the row using the 1st column
				rs.updateRow();
			} else {
				new Exception("Can't lock row of read-only result set; dbType=" + pmgr.getDbType()).printStackTrace();
				rmBean = getBean(rs);
			}
		}
		return rmBean;
	}
	
	/*
	 * Must be overridden
	 */
	abstract T getBean(ResultSet rs) throws Exception;
	
	/**
	 * Without matchInfo the row is read unlocked. With it, the row is locked before matching, so a
	 * non-matching row stays locked and null is returned.
	 */
	T getBean(ResultSet rs, RMBean matchInfo) throws Exception {
		if (matchInfo == null)
			return getBean(rs);
		T candidate = lockRow(rs);
		return candidate.match(matchInfo) ? candidate : null;
	}
	
	T getBean(ResultSet rs, boolean withLock) throws Exception {
		return withLock ? lockRow(rs) : getBean(rs);
	}
	
	/**
	 * Deserializing serialization-independent types without a defined wrapper
	 * @param rs
	 * @param field
	 * @return the deserialized object, or null if the column is null
	 * @throws Exception
	 */
	protected Object getObject(ResultSet rs, String field) throws Exception {
		// A SQL NULL column gives a null stream, which is returned as null instead of being
		// deserialized.
		InputStream bs = rs.getBinaryStream(field);
		if (bs == null) return null;
		ObjectInputStream os = new ObjectInputStream(bs);
		return os.readObject();
	}

	/**
	 * The stream is closed before the buffer is read so that all serialized bytes are flushed. The
	 * input stream wraps the internal buffer directly, limited to size().
	 */
	protected ByteArrayInputStream serialize(Object obj) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ObjectOutputStream oos = new ObjectOutputStream(baos);
		oos.writeObject(obj);
		oos.close();
		ByteArrayInputStream bais = new ByteArrayInputStream(baos.array(), 0, baos.size());
		return bais;
	}

    /**
     * Method that closes a statement.
     * @param stmt statement to be closed
     */
    public static void close(Statement stmt) {
    	DBUtil.close(stmt);
    }

    /**
     * Method that removes a connection from the connection pool and ignores any exceptions.
     * Optionally closes the statement associated with the connection
     * @param stmt statement associated with connection
     * @param con connection to be removed from the pool
     */
    public static void removeConnection(Statement stmt, Connection con) {
        removeConnection(null, stmt, con);
    }

    /**
     * Method that closes a ResultSet.
     *
     * @param rs ResultSet to be closed
     */
    public static void close(ResultSet rs) {
    	DBUtil.close(rs);
    }

    /**
     * Method that closes the ResultSet and Statement, removes the connection
     * from the pool and ignores any exceptions
     *
     * @param rs ResultSet to be closed
     * @param con Connection to be removed
     */

    public static void removeConnection(ResultSet rs, Statement stmt, Connection con) {
        close(rs); // close the DB rs
        close(stmt); // close the DB statement
        try {
            if (JDBCConnectionManager.getConnPoolMgr() != null) {
                DBUtil.removeConnection(JDBCConnectionManager.getConnPool("ISInternal"), con);
            }
        } catch (Exception e) {
            Server.logError( e );
        }
    }
    /**
	 * Removes the connection used for a generic SQL call from the pool.
	 * @param con
	 */
	protected void releaseConnection(java.sql.Connection con) {
		// The connection is removed from the pool, not returned to it. Nothing happens when no
		// pool manager exists.
		try {
			// remove connection from the pool
			if (JDBCConnectionManager.getConnPoolMgr() != null) {
				DBUtil.removeConnection(JDBCConnectionManager.getConnPool("ISInternal"), con);
			}
		} catch (Exception e) {
			// just print the stack trace. Not much you can do if this fails
			e.printStackTrace();
		}
	}
}
