package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * Utility for managing trigger state and document information for a Join
 * trigger in a relational database.
 */
public class JoinDBUtil {

    /** Database connection pool to use */
    private static IJDBCConnPool _connPool;
    
    /** Are we using the embedded derby database? */
    private static boolean _usingDerby = false;
    
    /**
     * Localization
     */
    private static final ResourceBundle _bundle = new B2BServMsgBundle();
    
    /**
     * Separator for writing thread ID. <br>
     * This is necessary to handle multiple concurrent threads using the document table. Same documentType from different threads should be written in different rows.
     */
    private static final String THREADID = "_TID::";
    
    //Private Constructor.
    private JoinDBUtil() {
    }
    
    /**
     * ServerInit callback.
     */
    public static void init() throws Exception {
        // This must run before any other method, since every method uses _connPool without a null
        // check.
        _connPool = JDBCConnectionManager.getConnPool("ISInternal");
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 106, 11, (Object[])null);
            throw new IllegalStateException(msg);
        }
        
        // Vendors that need the binary stream written with an explicit length
        _usingDerby = ((_connPool.getDBVendor() == 0) || 
                       (_connPool.getDBVendor() == 5) ||
                       (_connPool.getDBVendor() == 6) ||
                       (_connPool.getDBVendor() == 8));
        
    }
    
    /**
     * Is there state data already saved for the specified trigger id?
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     */
    public static boolean triggerStateExists(String key)
    throws SQLException {
        int count = 0;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String sql = "SELECT COUNT(*) FROM IS_TRIGGER_STATE "
                     + "WHERE TRIGGER_ID=?";
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,key);
            rs = stmt.executeQuery();
            if (rs.next()) {
                count = rs.getInt(1);
            }
            return (count > 0);
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (rs != null) { rs.close(); }
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Store trigger state information, either by creating a new row
     * (if one does not already exist) or by overwriting an existing
     * one.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @param msgType msgType of the document
     * @param state The state information.
     */    
    public static void putTriggerState(String key,
                                       String msgType,
                                       Values state)
    throws SQLException {                                   
        // This check-then-write is not atomic; two concurrent callers for a new key can both
        // choose insert, and the second insert fails with an SQLException.
        if (triggerStateExists(key)) {
            updateTriggerState(key, msgType, state);
        } else {
            insertTriggerState(key, msgType, state);
        }
    }

    /**
     * Store trigger state information only if no row exists yet for the key.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @param msgType msgType of the document
     * @param state The state information.
     * @return true if the state was inserted, false if a state already existed.
     */
    public static boolean addTriggerState(String key, String msgType, Values state)
    throws SQLException {            
        if (triggerStateExists(key)) {
            return false;
        }
        // Another thread can insert the same key between the existence check and this insert. An
        // insert failure is therefore read as "someone else added it" when the row now exists, and
        // rethrown otherwise.
        try {
            insertTriggerState(key, msgType, state);
            return true;
        } catch (SQLException sqle) {
            // if trigger state exists, then there's some other 'add' operation
            // that snuck in and added that state
            if (triggerStateExists(key)) {
                return false;
            }
            throw sqle;
        }
    }
    /**
     * Update an existing TriggerState.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @param msgType msgType of the document
     * @param state The state information.
     */
    public static void updateTriggerState(String key,
                                          String msgType,
                                          Values state)
    throws SQLException {
        // A negative timeout is clamped to 0. A timeout of 0 makes the expire time equal to now,
        // and deleteExpiredAndFinishedTriggers never purges such a row by time, because it
        // requires TRIGGER_TIMEOUT > 0.
        long timeout = state.getLong("timeout");
        if (timeout < 0) { timeout = 0; }
        // An update always restamps from the current clock, unlike the insert methods, which honor
        // a positive "timestamp" from state.
        long currMillis = System.currentTimeMillis();
        Timestamp now = new Timestamp(currMillis);
        // For example, currMillis 1000 with timeout 5000 gives an expire time of 6000 ms.
        long expire = currMillis + timeout;
        Timestamp expireTime = new Timestamp(expire);
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE IS_TRIGGER_STATE ");
        sql.append("SET TRIGGER_STATE=?, TRIGGER_TIMESTAMP=?, TRIGGER_TIMEOUT=?, ");
        sql.append("TRIGGER_EXPIRE_TIME=?, TRIGGER_SERVER=?, TRIGGER_VDOC_ID=?, ");
        sql.append("TRIGGER_TYPE=?, TRIGGER_MSG_ID=?, CTRL_UPDATE_DT=? ");
        sql.append("WHERE TRIGGER_ID=?");
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setInt(1, state.getInt("state"));
            stmt.setTimestamp(2, now);
            stmt.setLong(3, timeout);
            stmt.setTimestamp(4, expireTime);
            stmt.setString(5, state.getString("serverid"));
            String vdocid = state.getString("virtualdoc");
            if (vdocid == null) {
                stmt.setNull(6, Types.VARCHAR);
            } else {
                stmt.setString(6, vdocid);
            }
            String msgId = null;
            if (msgType == null) {
                stmt.setNull(7, Types.VARCHAR);
            } else { 
                stmt.setString(7, msgType);
                // The message id is read from state under the msgType key itself; a missing entry
                // is stored as NULL.
                msgId = state.getString(msgType);
            }
            if (msgId == null) {
                stmt.setNull(8, Types.VARCHAR);
            } else {
                stmt.setString(8, msgId);
            }
            stmt.setTimestamp(9, now);
            stmt.setString(10, key);                    
            stmt.execute();
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }                                   
    
    }

    /**
     * Insert an InitialTriggerState. Boolean indicates if insert was successful
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @param msgType msgType of the document
     * @param state The state information.
     */
    public static boolean insertInitialTriggerState(String key,
                                              String msgType,
                                              Values state) throws SQLException {
                                              
        long timestamp = state.getLong("timestamp");
        // A missing or non-positive "timestamp" falls back to the current time, and the expire
        // time is measured from whichever base is chosen.
        if (timestamp <= 0) { timestamp = System.currentTimeMillis(); }
        Timestamp now = new Timestamp(timestamp);
        long timeout = state.getLong("timeout");
        if (timeout < 0) { timeout = 0; }
        long expire = timestamp + timeout;
        Timestamp expireTime = new Timestamp(expire);
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO IS_TRIGGER_STATE ");
        sql.append("(TRIGGER_ID, TRIGGER_STATE, TRIGGER_TIMESTAMP, TRIGGER_TIMEOUT, ");
        sql.append("TRIGGER_EXPIRE_TIME, TRIGGER_SERVER, TRIGGER_VDOC_ID, ");
        sql.append("TRIGGER_TYPE, TRIGGER_MSG_ID, TRIGGER_NAME, CTRL_INSERT_DT) ");
        sql.append("VALUES(?,?,?,?,?,?,?,?,?,?,?)");
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, key);
            stmt.setInt(2, state.getInt("state"));
            stmt.setTimestamp(3, now);
            stmt.setLong(4, timeout);
            stmt.setTimestamp(5, expireTime);
            stmt.setString(6, state.getString("serverid"));
            String vdocid = state.getString("virtualdoc");
            if (vdocid == null) {
                stmt.setNull(7, Types.VARCHAR);
            } else {
                stmt.setString(7, vdocid);
            }
            String msgId = null;
            if (msgType == null) {
                stmt.setNull(8, Types.VARCHAR);
            } else { 
                stmt.setString(8, msgType);
                msgId = state.getString(msgType);
            }
            if (msgId == null) {
                stmt.setNull(9, Types.VARCHAR);
            } else {
                stmt.setString(9, msgId);
            }
            stmt.setString(10, state.getString("name"));
            stmt.setTimestamp(11, now);
            stmt.execute();
            return true;
        } catch (SQLException e) {
            // Any SQL failure, including a duplicate key, is reported as false without being
            // logged, unlike insertTriggerState, which logs and rethrows.
            return false;
        } finally {
            try {
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Store the initial trigger state information.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @param msgType msgType of the document
     * @param state The state information.
     */
    public static void insertTriggerState(String key,
                                          String msgType,
                                          Values state) throws SQLException {
    long timestamp = state.getLong("timestamp");
    // The same timestamp and timeout rules as insertInitialTriggerState apply here.
    if (timestamp <= 0) { timestamp = System.currentTimeMillis(); }
    Timestamp now = new Timestamp(timestamp);
    long timeout = state.getLong("timeout");
    if (timeout < 0) { timeout = 0; }
    long expire = timestamp + timeout;
    Timestamp expireTime = new Timestamp(expire);

    StringBuffer sql = new StringBuffer();
    sql.append("INSERT INTO IS_TRIGGER_STATE ");
    sql.append("(TRIGGER_ID, TRIGGER_STATE, TRIGGER_TIMESTAMP, TRIGGER_TIMEOUT, ");
    sql.append("TRIGGER_EXPIRE_TIME, TRIGGER_SERVER, TRIGGER_VDOC_ID, ");
    sql.append("TRIGGER_TYPE, TRIGGER_MSG_ID, TRIGGER_NAME, CTRL_INSERT_DT) ");
    sql.append("VALUES(?,?,?,?,?,?,?,?,?,?,?)");
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
     
        conn = _connPool.getConnection();
        stmt = conn.prepareStatement(sql.toString());
        stmt.setString(1, key);
        stmt.setInt(2, state.getInt("state"));
        stmt.setTimestamp(3, now);
        stmt.setLong(4, timeout);
        stmt.setTimestamp(5, expireTime);
        stmt.setString(6, state.getString("serverid"));
        String vdocid = state.getString("virtualdoc");
        if (vdocid == null) {
            stmt.setNull(7, Types.VARCHAR);
        } else {
            stmt.setString(7, vdocid);
        }
        String msgId = null;
        if (msgType == null) {
            stmt.setNull(8, Types.VARCHAR);
        } else { 
            stmt.setString(8, msgType);
            msgId = state.getString(msgType);
        }
        if (msgId == null) {
            stmt.setNull(9, Types.VARCHAR);
        } else {
            stmt.setString(9, msgId);
       }
       stmt.setString(10, state.getString("name"));
       stmt.setTimestamp(11, now);
       stmt.execute();
    } catch (SQLException e) {
       AuditLogManager.errorLog(e);
       throw e;
    } finally {
        try {
            if (stmt != null) { stmt.close(); }
            if (conn != null) { _connPool.releaseConnection(conn); }
        } catch (SQLException e) {
        }
    }
    }

    /**
     * Get the trigger state information for the specified id. The
     * returned data includes only the following keys:
     * "state", "timestamp", "timeout", "serverid", "virtualdoc", "name",
     * and the msgType key for any trigger document stored for the
     * specified message type.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @return a Values object containing the saved state, or null
     * if no state has been saved for the specified id.
     */    
    public static Values getTriggerState(String key)
    throws SQLException {
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT TRIGGER_STATE, TRIGGER_TIMESTAMP, TRIGGER_TIMEOUT, "); 
        sql.append("TRIGGER_SERVER, TRIGGER_VDOC_ID, TRIGGER_TYPE, TRIGGER_MSG_ID, ");
        sql.append("TRIGGER_NAME FROM IS_TRIGGER_STATE ");
        sql.append("WHERE TRIGGER_ID=?");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, key);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // The returned Values never contains "expire"; callers get "timeout" and
                // "timestamp" instead.
                Values vals = new Values(7);
                vals.put("state", rs.getInt(1));
                // This assumes TRIGGER_TIMESTAMP is never NULL; every insert here sets it.
                vals.put("timestamp", rs.getTimestamp(2).getTime());
                vals.put("timeout", rs.getLong(3));
                vals.put("serverid", rs.getString(4));
                String vdocid = rs.getString(5);
                // An empty or NULL virtual doc id is omitted rather than stored as an empty value.
                if (vdocid != null && vdocid.length() > 0) {           
                    vals.put("virtualdoc", vdocid);
                }
                String msgType = rs.getString(6);
                String msgId = rs.getString(7);
                // The msgType entry is returned only when both the type and the id are non-empty.
                if (msgType != null && msgType.length() > 0 &&
                    msgId != null && msgId.length() > 0) {
                    vals.put(msgType, msgId);
                }
                vals.put("name", rs.getString(8));
                return vals;
            }
            return null;
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (rs != null) { stmt.close(); }
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }
        
    /**
     * Delete the stored trigger state information.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     */
    public static void deleteTriggerState(String key)
    throws SQLException {
        String sql = "DELETE FROM IS_TRIGGER_STATE WHERE TRIGGER_ID=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, key);
            stmt.execute();
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Delete the trigger rows where the TRIGGER_NAME and TRIGGER_SERVER
     * match the name and server args passed in.
     */
    public static void deleteTriggerByName(String name, String server) 
    throws SQLException {
        // This deletes every state row for the name on that server, whatever its state.
        String sql = "DELETE FROM IS_TRIGGER_STATE "+
                     "WHERE TRIGGER_NAME=? AND TRIGGER_SERVER=?";

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, name);
            stmt.setString(2, server);
            stmt.execute();
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Delete all trigger state rows that have a timeout and are past their
     * expire date, OR where TRIGGER_STATE=4 (TRIGGER_FINISHED), in a single
     * statement.
     * @return the number of rows actually deleted from the table.
     */        
    public static int deleteExpiredAndFinishedTriggers() throws SQLException {
        long ms = System.currentTimeMillis();
        Timestamp now = new Timestamp(ms);
        StringBuffer sql = new StringBuffer();
        sql.append("DELETE FROM IS_TRIGGER_STATE ");
        // TRIGGER_TIMEOUT > 0 keeps rows with no timeout alive until they are finished (state 4)
        // or deleted explicitly.
        sql.append("WHERE (TRIGGER_TIMEOUT > 0 AND");
        sql.append("      TRIGGER_EXPIRE_TIME <=?) ");
        //TRIGGER_FINISHED is currently 4.
        sql.append("   OR TRIGGER_STATE=4");
        Connection conn = null;
        PreparedStatement stmt = null;
        try {        
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            // The parameter is compared against TRIGGER_EXPIRE_TIME, so a row expiring exactly now
            // is deleted.
            stmt.setTimestamp(1, now);
            int count = stmt.executeUpdate();
            return count;
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Return a list of the triggerId keys from the saved state info.
     */
    public static List<String> triggerStateKeys()
    throws SQLException {
        String sql = "SELECT TRIGGER_ID FROM IS_TRIGGER_STATE";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            rs = stmt.executeQuery();
            List<String> list = new ArrayList<String>();
            while (rs.next()) {
                list.add(rs.getString(1));
            }                    
            return list;
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (rs != null) { stmt.close(); }
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Is there trigger document data saved for the specified id?
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     */
    public static boolean triggerDocExists(String key)
    throws SQLException {
        String sql = "SELECT COUNT(*) FROM IS_TRIGGER_DOC "
                     + "WHERE TRIGGER_ID=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,key);
            rs = stmt.executeQuery();
            int count = 0;
            if (rs.next()) {
                count = rs.getInt(1);
            }
            return (count > 0);
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (rs != null) { stmt.close(); }
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Returns the number of trigger document rows saved for the specified id.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     */
    public static int triggerDocCount(String key)
    throws SQLException {
        String sql = "SELECT COUNT(*) FROM IS_TRIGGER_DOC "
                     + "WHERE TRIGGER_ID=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1,key);
            rs = stmt.executeQuery();
            int count = 0;
            if (rs.next()) {
                count = rs.getInt(1);
            }
            return count;
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (rs != null) { stmt.close(); }
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /** 
     * Store trigger document information, either by creating a new row
     * (if one does not already exist) or by overwriting an existing
     * one.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @param msgType msgType of the document
     * @param doc A Values object containing the document data.
     */        
    public static void putTriggerDoc(String key, String msgType, Values doc)
    throws SQLException, IOException {
        // Same check-then-write race as putTriggerState; a concurrent caller may insert a second
        // document row for the key.
        if (triggerDocExists(key)) {
            updateTriggerDoc(key, msgType, doc);     
        } else {
            insertTriggerDoc(key, msgType, doc);
        }
    }

    /**
     * Update an existing TriggerDoc with the provided document.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @param msgType msgType of the document
     * @param doc A Values object containing the document data.
     */
    private static void updateTriggerDoc(String key,
                                         String msgType,
                                         Values doc) 
    throws SQLException, IOException {
        StringBuffer sql = new StringBuffer();
        sql.append("UPDATE IS_TRIGGER_DOC ");
        sql.append("SET TRIGGER_DOCUMENT=?, CTRL_UPDATE_DT=? ");
        sql.append("WHERE TRIGGER_ID=?");
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            // Only the presence of the msgType entry is checked, but the whole doc is encoded, so
            // the stored BLOB keeps the same shape as insertTriggerDoc writes.
            Values msg = doc.getValues(msgType);
            if (msg == null) {
                stmt.setNull(1, Types.BLOB);
            } else {
                InputStream is = iDataToStream(doc.getIData());
                // These vendors get the stream with an explicit length. available() equals the
                // full length here because iDataToStream returns a ByteArrayInputStream.
                if (_usingDerby) {
                    stmt.setBinaryStream(1, is, is.available());
                } else {
                    stmt.setObject(1, is, Types.BLOB);
                }
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            stmt.setTimestamp(2, now);
            stmt.setString(3, key);
            stmt.executeUpdate();
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Store trigger document information by inserting a new row.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @param msgType msgType of the document
     * @param msg A Values object containing the document data.
     */    
    public static void insertTriggerDoc(String key, String msgType, Values msg)
    throws SQLException, IOException {
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO IS_TRIGGER_DOC ");
        sql.append("(TRIGGER_ID, TRIGGER_DOCUMENT, ");
        sql.append("MSG_ID, CTRL_INSERT_DT) ");
        sql.append("VALUES(?,?,?,?)");
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, key);
            if (msg == null) {
                stmt.setNull(2, Types.BLOB);
            } else {
                InputStream is = iDataToStream(msg.getIData());
                if (_usingDerby) {
                    stmt.setBinaryStream(2, is, is.available());
                } else {
                    stmt.setObject(2, is, Types.BLOB);
                }
            }
            // When msgType is null this reads msg, so a null msg with a null msgType throws a
            // NullPointerException even though the BLOB was already set to null.
            String msgId = (msgType != null) ? msgType : msg.getString("msgId");
            
            //Append the thread ID and audit server id to handle multiple concurrent threads.
            msgId = msgId + THREADID + String.valueOf(Thread.currentThread().getId()) + "@" + AuditLogManager.getAuditServerId();

            if (msgId == null) {
                stmt.setNull(3, Types.VARCHAR);
            } else {
                stmt.setString(3, msgId);
            }
            Timestamp now = new Timestamp(System.currentTimeMillis());
            stmt.setTimestamp(4, now);
            stmt.executeUpdate();
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Get the trigger document information for the specified id. 
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     * @return a Values object containing the document data or null
     * if no data has been saved for the specified id.
     */
    public static Values getTriggerDoc(String key)
    throws SQLException, IOException {
        Values val = null;
        String sql = "SELECT TRIGGER_DOCUMENT FROM IS_TRIGGER_DOC WHERE TRIGGER_ID=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, key);
            rs = stmt.executeQuery();
            if (rs.next()) {
                // Only the first matching row is decoded, even if several document rows share the
                // key.
                InputStream is = rs.getBinaryStream(1);
                IDataBinCoder coder = new IDataBinCoder();
                IData data = coder.decode(is);
                val = Values.use(data);
            }
            return val;
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (rs != null) { stmt.close(); }
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Get the trigger documents for the specified id. If not all the 
     * doctypes have been received, or another thread is to process them,
     * return null. Otherwise return one document per doctype, keyed by doctype.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id
     * @param currentDocType msgType of the current document
     * @param doctypes Array of doctypes
     * @return a Values object containing the document data or null
     * if the join is not ready to be invoked by this thread.
     */
     public static Values getTriggerDocs(String key, String currentDocType, String[] doctypes)
    throws SQLException, IOException {
        logJOIN("Calling getTriggerDocs", key, currentDocType, null);

        // key = doctype, value = first document read for that doctype
        HashMap<String, Values> map = new HashMap<String, Values>();

        Values values = null; 

        // Get the current thread ID
        String currentThread = String.valueOf(Thread.currentThread().getId()) + "@" + AuditLogManager.getAuditServerId();
        // This must be built the same way as the MSG_ID written in insertTriggerDoc, or no row
        // will ever match this thread.
        String currentDocTypeID = currentDocType + THREADID + currentThread;
        
        // Fetch the documents in the order they were put into the table.
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT TRIGGER_DOC_ID, MSG_ID, TRIGGER_DOCUMENT ");
        sql.append("FROM IS_TRIGGER_DOC ");
        // TRIGGER_DOC_ID ascending is taken as arrival order; which row completes the set depends
        // on it.
        sql.append("WHERE TRIGGER_ID=? ORDER BY TRIGGER_DOC_ID ASC");

        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, key);
            rs = stmt.executeQuery();

            // Once ready, the remaining rows are only logged, so the map holds at most one
            // document per doctype.
            boolean readyToInvoke = false;
            boolean isFirst = true;
            // Gather the documents
            while (rs.next()) {
                // Determine the current doc type
                String documentTypeID = rs.getString(2);
        
                // A row without MSG_ID cannot be assigned to a doctype, so it is logged and
                // skipped.
                if (documentTypeID == null) {
                    JournalLogger.logCritical(12, 106, 
                        "JOIN: Internal Error: Row in the document DB with key = " + key + " does not have a documentType assigned to it. Rejecting document.");
                    continue;
                }
                int documentID = rs.getInt(1);

                // The doc type ID is the combination of doctype + thread ID.
                logJOIN("READ-DOC-ROW: Current = " + currentDocTypeID + ", LastRow = " + documentTypeID + ", documentID=" + documentID, key, null, null);

                if (!readyToInvoke) {           
                    String lastRowDocType = "";
                    String lastRowThread = "";
                    // Split the row's doc type ID into doctype and thread ID
                    int index = documentTypeID.indexOf(THREADID);
                    // An id without the separator is logged as malformed and ignored.
                    if (index > -1) {
                        lastRowDocType = documentTypeID.substring(0, index);
                        lastRowThread = documentTypeID.substring(index + THREADID.length());
                        // A doctype already read from an earlier row is skipped
                        if (map.containsKey(lastRowDocType)) {
                            if (currentThread.equals(lastRowThread)) {                        
                                JournalLogger.logDebugPlus(2, 4, 106, new String[] {currentDocType, key + "."});
                            }
                            continue;
                        } else { // This is a new doctype
                                InputStream is = rs.getBinaryStream(3);
                                IDataBinCoder coder = new IDataBinCoder();
                                IData data = coder.decode(is);                    
                                Values val = Values.use(data);                        
                                map.put(lastRowDocType, val);
                                // Only the row that completes the set decides readiness: rows are
                                // read in TRIGGER_DOC_ID order, so the last new doctype to arrive
                                // is the one whose thread may invoke the join.
                                if (map.size() == doctypes.length) { // We have all the documents from the join

                                    // Confirm correct thread
                                    if (currentThread.equals(lastRowThread)) {
                                        readyToInvoke = true;
                                        continue;

                                    } else { // Multiple threads accessing document table concurrently. Re-check status.
                                        logJOIN("Multiple threads accessing document table concurrently. Current thread ID: " + currentThread + ", Row thread ID: " + lastRowThread, key, null, null);
                                        // Wait briefly, then re-read the trigger state.
                                        try {
                                            Thread.sleep(200);
                                        } catch (InterruptedException ignored) {}
                                        // This opens a second pooled connection while the outer
                                        // result set is still open, so it needs a spare connection
                                        // in the pool.
                                        Values state = getTriggerState(key);

                                        if (state != null) {
                                            int status = state.getInt("state");
                                            if (status == 0) {
                                                readyToInvoke = true; 
                                                logJOIN("Re-checking state. Status is 0. OK to proceed.", key, null, null);
                                            } else {
                                                logJOIN("Re-checking state. Status = " + status + ". This thread will not process the messages.", key, null, null);
                                            }
                                        }
                                    }
                                }                                    
                        }            
                    } else {
                         JournalLogger.logCritical(12, 106, 
                         "JOIN: Internal Error: documentTypeID is improperly formed for key " + key);
                    }   
                } else { // Extra rows after all doctypes have been gathered.
                    JournalLogger.logDebugPlus(2, 4, 106, new String[] {currentDocType, key});
                } // end if (!readyToInvoke
        
            } // end while (rs.next())

            // When readyToInvoke is false the method returns null, meaning either not all doctypes
            // are present yet or another thread owns the join.
            if (readyToInvoke) {
                // Assemble the gathered documents, keyed by doctype
                values = new Values(); 
                Iterator<Map.Entry<String, Values>> iterator = map.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, Values> entry = iterator.next();
                    String t = entry.getKey();
                    Values v = entry.getValue();
                    if (v != null) {
                        // Each stored document is the whole Values passed to putTriggerDoc; the
                        // inner entry under the doctype key is the actual message.
                        Values msg = v.getValues(t);
                        values.put(t, msg);
                    } 
                }                
            }
            return values;
        } catch (SQLException e) {
            logJOIN("getTriggerDocs failed: " + e, key, null, null);
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (rs != null) { stmt.close(); }
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }

    /**
     * Write a JOIN debug message to the journal log.
     * @param logMsg is the text to print
     * @param key is the trigger name + documentID identifier
     * @param msgType message type, will be included if not null
     * @param doc  document, will be included if not null (includes full contents of doc)
     */
    private static void logJOIN(String logMsg, String key, String msgType, Values doc) {
        StringBuffer sb = new StringBuffer();
        sb.append("JOIN: " + logMsg + " [key: " + key + "(" + Thread.currentThread().getId()+")");
        if (msgType != null) { sb.append(", msgType: " + msgType);}
        if (doc != null) { sb.append(", document: " + doc);}
        sb.append("]");
        JournalLogger.logDebugPlus(4, 12, 106, sb.toString());
    }
    /**
     * Delete the stored trigger document information for the specified id.
     * @param key The key used to identify this data set, typically
     * a concatenation of the trigger name and the trigger document id.
     */
    public static void deleteTriggerDoc(String key)
    throws SQLException {
        String sql = "DELETE FROM IS_TRIGGER_DOC WHERE TRIGGER_ID=?";
        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            stmt.setString(1, key);
            stmt.executeUpdate();
        } catch (SQLException e) {
            AuditLogManager.errorLog(e);
            throw e;
        } finally {
            try {
                if (stmt != null) { stmt.close(); }
                if (conn != null) { _connPool.releaseConnection(conn); }
            } catch (SQLException e) {
            }
        }
    }    

    /**
     * Convert an IData object into an InputStream. The utility method 
     * is used when writing trigger document data into the database table. 
     */
    private static InputStream iDataToStream(IData data)
    throws IOException {
        // A null IData yields a null stream.
        if (data == null) return null;
        IDataBinCoder coder = new IDataBinCoder();
        // 4096 is only the starting buffer size; the stream grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
        coder.encode(os, data);
        byte[] bytes = os.toByteArray();
        InputStream is = new ByteArrayInputStream(bytes);
        return is;
    }
    
}
