/*
 * Stores, looks up and removes rows of the WM_IDR_MSG_HST table, each keyed by a trigger name and
 * a UUID and carrying a one-character processing state and an expiration time. A single shared
 * handler is created when the class loads, and the static block then maps five statement handles
 * to their SQL and reads the trigger and UUID column limits from server configuration. Each data
 * method takes a pooled connection from the DocumentHistory alias, gets a cached or newly prepared
 * statement for its handle, runs it, and returns the connection to the pool. On failure the
 * connection is removed from the pool instead of returned, the error is logged, and an
 * SQLException is rethrown or other errors are wrapped in InDoubtException.
 */
package com.wm.app.b2b.server.indoubtresolver.jdbc;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.resources.InDoubtExceptionBundle;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.ResourceBundle;



/**
 * This class provides all functionality to manage the Message History
 * table for the in doubt resolver service
 *
 */
public class MessageHistoryJDBCHandler {
    
    // Diagnostic flag
    private static final boolean _debug = false;
    
    // jdbc pool alias name
    public static final String IDR_ALIAS = "DocumentHistory";
    // table name reference
    public static final String IDR_TABLE_NAME = "WM_IDR_MSG_HST";
    // column name for entry
    public static final String COLUMN_TRIGGERNAME = "TRIGGERNAME";
    // column name for entry
    public static final String COLUMN_UUID = "UUID";
    // column name for entry
    public static final String COLUMN_P_STATE = "P_STATE";
    // column name for entry
    public static final String COLUMN_EXPIRATION_TIME = "EXP_TIME";
    
    /**
     * Configuration keys that can override the maximum trigger name and UUID lengths which
     * insertUUID and deleteUUID accept.
     */
    public static final String WATT_KEY_TRIGGER_COLUMN_SIZE = "watt.server.indoubtresolver.triggerColumnSize";
    public static final String WATT_KEY_UUID_COLUMN_SIZE = "watt.server.indoubtresolver.uuidColumnSize";
    
    /**
     * Fallback trigger name limit, used when the configured value is missing or not a whole
     * number.
     */
    public static final int DEFAULT_TRIGGER_COLUMN_SIZE = 36;
    
    /**
     * Not final: the static block overwrites both limits from configuration, so they hold their
     * final values only after class initialization completes.
     */
    public static int TRIGGER_COLUMN_SIZE = 36;
    public static int UUID_COLUMN_SIZE = 96;
    
    /**
     * Fixed maximum lengths for the processing state and expiration time arguments of insertUUID;
     * a non-negative long has at most 19 decimal digits, which fits the expiration limit.
     */
    public static final int PSTATE_COLUMN_SIZE = 1;
    public static final int EXPTIME_COLUMN_SIZE = 19;
    
    // Handle references for statements within a connection
    private static final String FIND_UUID_HANDLE = "IDRFindUUIDHandle";
    /**
     * Keys into handleCache and into the pool's per-connection statement cache;
     * getPreparedStatement accepts only these five.
     */
    private static final String INSERT_UUID_HANDLE = "IDRInsertUUIDHandle";
    private static final String DELETE_WITH_UUID_HANDLE = "IDRDeleteUUIDHandle";
    private static final String DELETE_WITH_TRIGGER_NAME_HANDLE = "IDRDeleteTriggerHandle";
    private static final String DELETE_EXPIRED_UUIDS_HANDLE = "IDRDeleteExpiredHandle";
    
    /**
     * Selects every row matching both trigger name and UUID; getUUID reads the four columns back
     * by name.
     */
    private static final String QUERY_FIND_UUID = "select " + COLUMN_TRIGGERNAME + ", " +
    COLUMN_UUID + ", " +
    COLUMN_P_STATE + ", " +
    COLUMN_EXPIRATION_TIME + " " +
    "from " + IDR_TABLE_NAME +
    " where " + COLUMN_TRIGGERNAME + " = ? and " + COLUMN_UUID + " = ? ";
    /**
     * Binds values by position with no column list, so the table's column order must be trigger
     * name, UUID, state, expiration time to match the bindings in insertUUID.
     */
    private static final String INSERT_UUID = "insert into " +
    IDR_TABLE_NAME + " values (?, ?, ?, ?)";
    /**
     * Deletes one trigger's rows for a single UUID; deleteUUID uses it only when a non-empty UUID
     * is given.
     */
    private static final String DELETE_WITH_UUID = "delete from " + IDR_TABLE_NAME +
    " where " + COLUMN_TRIGGERNAME + " = ? and " + COLUMN_UUID + " = ? ";
    /**
     * Deletes every row for a trigger, whatever its UUID.
     */
    private static final String DELETE_WITH_TRIGGER_NAME = "delete from " + IDR_TABLE_NAME +
    " where " + COLUMN_TRIGGERNAME + " = ? ";
    /**
     * Deletes every row whose expiration time is at or before the bound value; deleteExpiredUUID
     * binds the current time as text.
     */
    private static final String DELETE_EXPIRED_UUIDS = "delete from " + IDR_TABLE_NAME + " where " + COLUMN_EXPIRATION_TIME + " <= " + " ?";
    
    
    /**
     * Static, so expired-row deletes run one at a time across every caller in this process.
     */
    private static final Object _deleteLock = new Object();
    
    // Maps statement handles to their SQL text
    private static Hashtable handleCache;
    
   
    
    // Single message repository handler instance
    private static MessageHistoryJDBCHandler _instance = new MessageHistoryJDBCHandler(null);
    
    /*
     * Internationalization Message bundle
     */
    
    private static ResourceBundle bundle;
    
    /**
     * Connection supplied at construction; the shared instance is built with null here.
     */
    private Connection con;
    
    static {
        // handle references
        handleCache = new Hashtable(6);
        
        // Each handle maps to the SQL text that getPreparedStatement prepares on a statement cache
        // miss.
        handleCache.put(FIND_UUID_HANDLE, QUERY_FIND_UUID);
        handleCache.put(INSERT_UUID_HANDLE, INSERT_UUID);
        handleCache.put(DELETE_WITH_UUID_HANDLE, DELETE_WITH_UUID);
        handleCache.put(DELETE_WITH_TRIGGER_NAME_HANDLE, DELETE_WITH_TRIGGER_NAME);
        handleCache.put(DELETE_EXPIRED_UUIDS_HANDLE, DELETE_EXPIRED_UUIDS);
       
        
        // create a resource bundle for localization
        bundle = ResourceBundle.getBundle("com.wm.resources.B2BServMsgBundle");
        
            
       
        // An unparsable or absent value throws inside the block and leaves the default; for
        // example a configured "64" raises the trigger limit from 36 to 64, while "abc" keeps 36.
        try {
            // The call is given the default size as text along with the property key.
            String strinSize = Config.getProperty(String.valueOf(DEFAULT_TRIGGER_COLUMN_SIZE), WATT_KEY_TRIGGER_COLUMN_SIZE);
            TRIGGER_COLUMN_SIZE = Integer.parseInt(strinSize);
         
        }  catch (Throwable t) {
            TRIGGER_COLUMN_SIZE =  DEFAULT_TRIGGER_COLUMN_SIZE;
        }
        
        try {
            // The UUID fallback is the field's own initial value of 96, read before it is
            // overwritten.
            String strinSize = Config.getProperty(String.valueOf(UUID_COLUMN_SIZE), WATT_KEY_UUID_COLUMN_SIZE);
            UUID_COLUMN_SIZE = Integer.parseInt(strinSize);
            
        }  catch (Throwable t) {
            UUID_COLUMN_SIZE =  96;
        }
        
    }
    
    /**
     * Get the single instance for the repository handler.
     *
     * @return a reference to the repository handler class.
     */
    
    public static MessageHistoryJDBCHandler getInstance(Connection con) {
        // Because _instance is created during class initialization, this branch runs only if it is
        // null at call time, so the connection argument normally has no effect.
        if (_instance == null) {
            _instance = new MessageHistoryJDBCHandler(con);
        }
        
        // Every caller shares this one handler and its static statement map and delete lock.
        return _instance;
    }
    
    /**
     * Constructs a repository handler using the supplied connection.
     */
    private MessageHistoryJDBCHandler(Connection con) {
        // test for validity of the specified jdbc pool
 
        this.con = con;
   
        // Runs before the static block fills handleCache and reads the column sizes, so it must
        // not depend on either. It only checks configuration and logs; any exception is logged,
        // not thrown, so construction does not fail here.
        try {
            // Check to see if the IDR_ALIAS is defined to the server through JDBCAdapter.
            // If not, defaults will be used.
            IJDBCConnPoolAdmin poolAdmin = JDBCConnectionManager.getConnPoolAdmin();
            if(poolAdmin != null) {
                // Looks for a function config named DocumentHistory; when that config has an empty
                // or null pool alias, the constructor returns early without looking up a pool.
                IJDBCFunctionConfig[] functions = poolAdmin.getAllFunctionConfig();
                if (functions != null) {
                    // To support the DocumentHistory alias, the alias pool name must be defined, not null
                    boolean functionFound = false;
                    for(int i=0;i<functions.length;i++) {
                        if(IDR_ALIAS.equals(functions[i].getName())) {
                            if(functions[i].getConnPoolAlias()!=null && functions[i].getConnPoolAlias().length()>0) {
                                functionFound = true;
                                break;
                            } else {
                                // Defaults will be used
                                return;
                            }
                        }
                    }
                    // The alias is mapped to a pool name, yet no pool exists for it, so the
                    // missing pool is logged as an error.
                    if(functionFound) {
                        IJDBCConnPool pool = JDBCConnectionManager.getConnPool(IDR_ALIAS);
                        if(pool==null) {
                            JournalLogger.logError(15,128,Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.NO_JDBC_POOL));
                        }
                    }
                }
            }
        } catch (Exception sqle) {
            JournalLogger.logError(15,128,sqle.getMessage());
        }
    }
    
    /**
     * Get a connection from the cache pool or new connection.
     */
    public Connection getConnection() throws ConnectionException,SQLException {
        
        Connection con1 = null;
        
        try {
            // Callers still test the result for null and raise ConnectionException themselves if
            // it is null.
            con1 = JDBCConnectionManager.getConnection(IDR_ALIAS);
            
            return con1;
        } catch(SQLException sqle) {
            
            JournalLogger.logError(1, 128,getFullMessage(sqle));
            // SQL failures are logged with their code and state and rethrown unchanged; any other
            // failure becomes a ConnectionException with the NO_CONNECTION message.
            throw sqle;
        } catch(Exception ex) {
            
            JournalLogger.logError(2, 128, ex.getLocalizedMessage(),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.GETTING_CONNECTION));
            
            throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            
        }
    }
    
    /**
     * Release the connection back to the cache pool
     */
    public void releaseConnection(ResultSet rset, Connection con1) throws InDoubtException {
        
        try {
            // The result set is closed before the connection goes back to the pool; a null result
            // set, as passed by the update methods, is skipped.
            if ( null != rset ) {
                rset.close();
            }
            
            JDBCConnectionManager.releaseConnection(IDR_ALIAS, con1);
            
            
        } catch(SQLException sqle) {
            JournalLogger.logError(3, 128,getFullMessage(sqle),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.REMOVING_CONNECTION));
            // A failure to close or release is logged and wrapped in InDoubtException.
            throw new InDoubtException(getFullMessage(sqle));
            
        }
    }
    
    /**
     * Remove a bad connection
     */
    public void removeConnection(ResultSet rset, Connection con1) {
        
        // Used on failure paths: discards the connection from the pool instead of returning it,
        // and ignores every error, so cleanup never masks the exception the caller is about to
        // throw.
        try {
            if ( null != rset ) {
                try {
                    rset.close();
                }    catch (Exception e) {}
            }
            
            // A null connection, when getConnection failed before assignment, is not passed to the
            // pool.
            if ( null != con1 ) {
                JDBCConnectionManager.removeConnection(IDR_ALIAS, con1);
            }
            
        }   catch (SQLException  se) {}   // We ignore SQL exceptions here and not throw or make any logs.
    }
    
    
    /**
     * Get the precompiled statement reference
     */
    public PreparedStatement getPreparedStatement(String handle, Connection con1) throws InDoubtException {
        
        PreparedStatement pstmt = null;
        
        try {
            // Statements are cached per alias, handle and connection, so each pooled connection
            // prepares a given statement at most once.
            pstmt = (PreparedStatement) JDBCConnectionManager.getCacheStatement(IDR_ALIAS, handle, con1);
            
            if ( null == pstmt) {
                // On a cache miss the SQL comes from handleCache, and the new statement is
                // registered so later calls on the same connection reuse it.
                pstmt = con1.prepareStatement( (String) handleCache.get(handle));
                JDBCConnectionManager.addCacheStatement(IDR_ALIAS, handle, con1, pstmt);
                
            }
            return pstmt;
        } catch(SQLException sqle) {
            // We catch the SQL exceptions, so that we can throw our custom exception instead
            throw new InDoubtException(sqle.getMessage());
        }
    }
    
    public void shutdown() throws InDoubtException {
     
    }
    
    /**
     * Returns UUIDs related to the trigger
     */
    public ArrayList getUUID(String triggerName, String UUID) throws SQLException, InDoubtException {
        // Returns null when no row matches; otherwise a list of rows, each a four-element list of
        // strings in the order trigger name, UUID, state, expiration time.
        Connection con1 = null;
        ResultSet rset  = null;
        ArrayList uuids = null;
        try {
            
            con1 = getConnection();
            if ( con1 == null ) {
                JournalLogger.logError(9, 128);
                throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            }
            PreparedStatement stmtFindUUIDQuery = getPreparedStatement(FIND_UUID_HANDLE, con1);
            stmtFindUUIDQuery.setString(1, triggerName);
            stmtFindUUIDQuery.setString(2, UUID);
            rset = stmtFindUUIDQuery.executeQuery();
            // The first next() call decides whether any row exists, so the list is created only
            // when there is at least one result; the do-while then reads that first row before
            // advancing.
            if (rset.next()) {
                uuids = new ArrayList(2);
                do {
                    List l = new ArrayList(4);
                    l.add(rset.getString(COLUMN_TRIGGERNAME));
                    l.add(rset.getString(COLUMN_UUID));
                    l.add(rset.getString(COLUMN_P_STATE));
                    l.add(rset.getString(COLUMN_EXPIRATION_TIME));
                    uuids.add(l);
                } while (rset.next());
                
            }
            
            // Released only after every row has been copied into plain lists, since closing the
            // result set ends access to it.
            releaseConnection(rset, con1);
            return uuids;
            
        } catch (SQLException se) {
            // Any failure discards the connection rather than returning it; SQL errors are logged
            // at debug level and rethrown, other errors are wrapped in InDoubtException.
            removeConnection(rset, con1);
            JournalLogger.logDebugPlus(2, 3, 128, getFullMessage(se),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.QUERYING_UUIDS));
            throw se;
        } catch (Exception e) {
            removeConnection(rset, con1);
            JournalLogger.logError(2,128,e.toString(),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.QUERYING_UUIDS));
            throw new InDoubtException(e);
        }
    }
    
    /**
     * Insert Trigger Entry in the Message history
     */
    public int insertUUID(String triggerName, String UUID, String processingState, String expirationTime) throws SQLException, InDoubtException,ConnectionException {
        Connection con1 = null;
        ResultSet rset  = null;
        ArrayList uuids = null;
        // Arguments are checked before a connection is taken, so a bad call costs no pool access;
        // for example, a 40-character trigger name is rejected under the default limit of 36. An
        // empty processing state passes, since only null and lengths above one are refused.
        if ( triggerName == null || triggerName.length() > TRIGGER_COLUMN_SIZE ) throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, null, "triggerName");
        if ( UUID == null || UUID.length() > UUID_COLUMN_SIZE ) throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, null, "UUID");
        if ( processingState == null || processingState.length() > PSTATE_COLUMN_SIZE) throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, null, "processingState");
        if ( expirationTime == null || expirationTime.length() > EXPTIME_COLUMN_SIZE) throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, null, "expirationTime");
        try {
            con1 = getConnection();
            if ( con1 == null ) {
                JournalLogger.logError(9, 128);
                throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            }
            // insert the trigger, uuid and process state
            PreparedStatement stmtInsertUUID = getPreparedStatement(INSERT_UUID_HANDLE, con1);
            
            // Bound in the same order as the columns, which the column-list-free insert requires.
            stmtInsertUUID.setString(1, triggerName);
            stmtInsertUUID.setString(2, UUID);
            stmtInsertUUID.setString(3, processingState);
            stmtInsertUUID.setString(4, expirationTime);
            
            // execute the statement
            int rows = stmtInsertUUID.executeUpdate();
            
            releaseConnection(rset, con1);
            // Returns the row count reported by executeUpdate, one for a successful single-row
            // insert.
            return rows;
        } catch (SQLException se) {
            // Unlike the other methods, an SQL failure here returns the connection to the pool
            // rather than removing it.
            if (con1!=null)
                releaseConnection(rset, con1);
            JournalLogger.logDebugPlus(2, 3, 128, getFullMessage(se),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.INSERTING_UUIDS));
            throw se;
        } catch (ConnectionException ce) {
            // A connection failure is rethrown as is, so callers see ConnectionException instead
            // of a wrapped InDoubtException.
            removeConnection(rset, con1);
            throw ce;
        }catch (Exception e) {
            removeConnection(rset, con1);
            JournalLogger.logError(2,128,e.toString(),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.INSERTING_UUIDS));
            throw new InDoubtException(e);
        }
    }
    
    /**
     * Delete UUID related entries for the trigger
     */
    public int deleteUUID(String triggerName, String UUID) throws SQLException, InDoubtException {
        Connection con1 = null;
        ResultSet rset  = null;
        ArrayList uuids = null;
        // Only the trigger name is validated; the UUID decides which delete runs.
        if ( triggerName == null || triggerName.length() > TRIGGER_COLUMN_SIZE ) throw new InDoubtException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.INVALID_ARGUEMENT, "triggerName");
        
        try {
            con1 = getConnection();
            if ( con1 == null ) {
                JournalLogger.logError(9, 128);
                throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            }
            PreparedStatement stmtInsertUUID = null;
            // A null or empty UUID falls through to the trigger-wide delete; for example
            // deleteUUID("T1", "") removes every row for T1, while deleteUUID("T1", "u1") removes
            // only T1's u1 rows.
            if (UUID != null && UUID.length() > 0) {
                // delete the trigger and uuid
                stmtInsertUUID = getPreparedStatement(DELETE_WITH_UUID_HANDLE, con1);
                stmtInsertUUID.setString(1, triggerName);
                stmtInsertUUID.setString(2, UUID);
            } else {
                // delete the trigger
                stmtInsertUUID = getPreparedStatement(DELETE_WITH_TRIGGER_NAME_HANDLE, con1);
                stmtInsertUUID.setString(1, triggerName);
            }
            // execute the statement
            int rows = stmtInsertUUID.executeUpdate();
            
            releaseConnection(rset, con1);
            // Returns the number of deleted rows, which is zero when nothing matched.
            return rows;
        } catch (SQLException se) {
            removeConnection(rset, con1);
            JournalLogger.logDebugPlus(2, 3, 128, getFullMessage(se),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.DELETING_UUIDS));
            throw se;
        } catch (Exception e) {
            removeConnection(rset, con1);
            JournalLogger.logError(2,128,e.toString(),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.DELETING_UUIDS));
            throw new InDoubtException(e);
        }
    }
    
    /**
     * Delete entries whose expiration time has been reached
     */
    public int deleteExpiredUUID(long currentTime) throws SQLException, InDoubtException,ConnectionException {
        Connection con1 = null;
        ResultSet rset  = null;
        ArrayList uuids = null;
        
        try {
            con1 = getConnection();
            if ( con1 == null ) {
                JournalLogger.logError(9, 128);
                throw new ConnectionException(InDoubtExceptionBundle.class, InDoubtExceptionBundle.NO_CONNECTION, "");
            }
            PreparedStatement stmtInsertUUID = null;
            // Delete the trigger entry whose expiration date is exceeded
            stmtInsertUUID = getPreparedStatement(DELETE_EXPIRED_UUIDS_HANDLE, con1);
           
            // The time is bound as its decimal string, matching the text form in which insertUUID
            // receives expiration times.
            stmtInsertUUID.setString(1, String.valueOf(currentTime));
            
            int rows = 0;
            // Only the execution is serialized; the connection and statement were obtained outside
            // the lock.
            synchronized(_deleteLock)
            {
            // execute the statement
             rows = stmtInsertUUID.executeUpdate();

            }            
            releaseConnection(rset, con1);
            return rows;
        } catch (SQLException se) {
            removeConnection(rset, con1);
            JournalLogger.logDebugPlus(2, 3, 128, getFullMessage(se),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.DELETING_EXPIRED_UUIDS));
            throw se;
        } catch (Exception e) {
            removeConnection(rset, con1);
            JournalLogger.logError(2,128,e.toString(),Util.getStringFromBundle(InDoubtExceptionBundle.class.getName(),InDoubtExceptionBundle.DELETING_EXPIRED_UUIDS));
            throw new InDoubtException(e);
        }
    }
    
    /*------------------------------*
     *   Utility Methods.           *
     *------------------------------*/
    
    private String getFullMessage(SQLException sqle) {
        // Builds one log line from localized labels, the driver message, the vendor error code and
        // the SQLState; the bundle is looked up again on each call.
        StringBuffer message = new StringBuffer();
        ResourceBundle mbundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.InDoubtExceptionBundle");
        message.append(mbundle.getString(InDoubtExceptionBundle.ERROR_MESSAGE));
        message.append(sqle.getMessage());
        message.append(mbundle.getString(InDoubtExceptionBundle.ERROR_CODE));
        message.append(sqle.getErrorCode());
        message.append(mbundle.getString(InDoubtExceptionBundle.ERROR_STATE)+sqle.getSQLState());
        return message.toString();
    }
    
    
    /**
     * Returns the message, vendor error code as text and SQLState as a three-element array, in
     * that order.
     */
    private Object[] getFullErrorMessage(SQLException sqle) {
        Object[] parameters = new Object[3];
        parameters[0] = sqle.getMessage();
        parameters[1] = String.valueOf(sqle.getErrorCode());
        parameters[2] = sqle.getSQLState();
        return parameters;
    }
    
    
   
}
