package com.wm.app.b2b.server;

import com.zallador.util.DebugLogger;
import com.talrero.sc.distributedlocking.Lock;
import com.talrero.sc.distributedlocking.LockManager;
import com.talrero.sc.distributedlocking.LockType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class provides basic data storage services -- providing a set of
 * database backed simple string to document maps.
 * 
 * No data interpretation or manipulation should be expected.  The concepts of data store, storage context, storage key, and 
 * storage value form a simple hierarchical data structure like... 
 * 
 * datastore.ctx1
 *     key1 - value1 (IData)
 *     key2 - value2 (IData)
 *     ...
 * datastore.ctx2
 *     key1 - value2 (IData)
 *     key2 - value2 (IData)
 *     ...
 *     
 * The storage value is kept as a binary encoded document.
 * 
 */
public class DataStore {
	public static final String WATT_SERVER_STORAGE_ADDKEYTOSTOREIFNOTPRESENT = "watt.server.storage.addKeyToStoreIfNotPresent";
    public static final String WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE = "watt.server.storage.optimizeForStandalone";
    public static final String WATT_DEBUG_STORAGE = "watt.debug.storage";
    
    
    /**
     * Lock holder string identifier prefix.  Helps identify a datastore lock.
     */
    private static final String LOCKHOLDER_PREFIX = "_DataStore_";
    
    /**
     * Context target in locking reference.
     */
    private static final int TARGETTYPE_CTX = 0;
    
    /**
     * Key target in locking reference.
     */
    private static final int TARGETTYPE_KEY = 1;
    
    /**
     * Maximum length allowed for storage context and lock target with context 
     * reference.
     */
    private static final int MAX_CTX_LENGTH = 225;
    
    /**
     * Maximum length allowed for lock target with context and storage key
     * reference.
     */
    private static final int MAX_TARGET_LENGTH = 255;
    
    /**
     * Flag meaning implicit context unlock check.
     */
    private static final boolean IMPLICIT = true;
    
    /**
     * Flag meaning explicit context unlock.
     */
    private static final boolean EXPLICIT = false;
    
    /**
     * The resource bundle for the B2B server for internationalized messages.
     */
    private final static ResourceBundle _bundle = new B2BServMsgBundle();
    
    /**
     * The single table global jdbcfn that serves the integration server
     */
    static final String DATASTORE_FN_ALIAS = "ISInternal";
    
    /**
     * Manager to coordinate shared access.
     */
    protected static LockManager _lockMgr;
    
    /**
     * Periodic task used to free long held locks.
     */
    protected static LockSweeper _lockSweeper = null;
    
    /**
     * Connection pool from jdbcfn used to get connections.
     */
    private static IJDBCConnPool _connPool = null;
    
    /**
     * For optimization we may keep track of actual helper row id in the DB.
     * This will speed up select and updates.  This only will be used if
     * we are in a stand-alone server but it is not enforced.
     */
    private static ConcurrentHashMap<String, Integer> _rowIds = null;
    
    /**
     * Listener for managing shared lockManager database resource.
     */
    private static DataStoreDBListener _dbListener = null;
    
    // debugging stuff
    private static File dfile = null;
    private static DebugLogger dlog ;
    
    private static DebugLogger getDebugLogger(){
    	// The property is read on every call, so logging can be switched on or off at runtime;
    	// switching it off closes the log file.
    	String dl = System.getProperty( WATT_DEBUG_STORAGE, "false" );
    	if( "true".equalsIgnoreCase(dl)|| 
    		"brief".equalsIgnoreCase(dl) ||
    		"verbose".equalsIgnoreCase(dl) ) {
    		if(dlog == null){
    			dfile = new File(".", "storage_debug.log");
    			try{
    				// Rotation interval in minutes, default 360 (six hours), read from the
    				// .rotationMinutes system property.
    				long minutes = Long.getLong(WATT_DEBUG_STORAGE + ".rotationMinutes", 6 * 60);//default is 6 hours
    				 dlog = new DebugLogger(dfile, minutes);
    			}catch(Exception ex){
    				JournalLogger.logError(9999, 33, "Cannot create storage_debug.log file");
    				JournalLogger.logError(9999, 33, Server.getErrorText(ex));
    			}
    		}
    	}
    	else {
    		if(dlog != null ) {
    			dlog.close();
    			dlog = null;
    		}
    	}
    	return dlog;
    }
    
    public static void debugLog(String msg){
    	debugLog(msg, false);
    }
    
    public static void debugLogVerbose(String msg){
    	if("verbose".equalsIgnoreCase(System.getProperty(WATT_DEBUG_STORAGE))){
    		debugLog(msg, false);
    	}
    }
    
    public static void debugLog(String msg, boolean logStack){
    	getDebugLogger();
    	if(dlog != null)
    		dlog.log(msg, logStack);
    }
    
    public static void debugLogVerbose(String msg, boolean logStack){
    	if("verbose".equalsIgnoreCase(System.getProperty(WATT_DEBUG_STORAGE))){
    		getDebugLogger();
    		if(dlog != null)
    			dlog.log(msg, logStack);
    	}
    }
    
	public static void init() throws Exception{
		// All storage goes through the ISInternal pool; without it the class cannot be used and
		// init fails here.
		_connPool = JDBCConnectionManager.getConnPool(DATASTORE_FN_ALIAS);
    	if(_connPool==null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 48, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	_lockMgr = LockManager.defaultInstance();
    	_dbListener = new DataStoreDBListener();
    	_lockMgr.setDatabaseConnectionListener(_dbListener);
    	
    	//if we are in stand-alone mode then our database is exclusive for the use of this server
    	if(Boolean.getBoolean(WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE)){
    		// The row-id cache exists only if the standalone property is set at init; setting it
    		// later makes every cache access fail on null.
    		_rowIds = new ConcurrentHashMap<String, Integer>();
    	}
    	
    	// thread which clears stale locks
    	startLockSweeper();
    }
    
    public static void shutdown() throws Exception{
    	if(_lockSweeper != null){
    		// The sweeper is cancelled and interrupted so it does not touch locks after the
    		// database listener is removed.
    		_lockSweeper.cancel();
    		_lockSweeper.interrupt();
    	}
    	_lockMgr.removeDatabaseConnectionListener();
    }
    
    /**
     * Removes a storage context and all of its values. 
     * 
     * @param context
     * @param wait - how long in millis to wait for an exclusive lock on the context.
     * @return number of rows deleted
     * @throws Exception
     */
    public static int deleteContext(String context, int wait) throws Exception{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	if(context == null) {
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{context});
    		 throw new IllegalStateException(msg);
    	}        
        
    	String holder = getLockHolder();
    	String ctxLockId = null;
    	
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
        	String internalNm = context;
        	// Rows store a shortened context name, but the lock and the cache purge below use the
        	// full name.
        	if(context.length() > MAX_CTX_LENGTH) {
        		internalNm = shortenLongString(context, MAX_CTX_LENGTH);
        		DataStore.debugLogVerbose("* mapped name: " + internalNm);
        	}
        	// obtain write lock on context to ensure delete is isolated
        	LockData lockData = lockContext(LockType.EXCLUSIVE, context, holder, wait);
        	ctxLockId = lockData.lockId;
        	
        	DataStore.debugLogVerbose("* deleteContext proceeding to delete");
              conn = _connPool.getConnection();
              // first, remove any data
              stmt = conn.prepareStatement("DELETE FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
              stmt.setString(1,internalNm);
              int rows = stmt.executeUpdate();
        	DataStore.debugLogVerbose("* deleted " + rows + " rows ");
        	
        	// remove references
        	if( Boolean.getBoolean(WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE)){
              // Cache keys start with the context length and the context, so startsWith removes
              // only entries of this context.
              Set<String> keys = _rowIds.keySet();
              Iterator<String> iter = keys.iterator();
              while(iter.hasNext()){
              	String key = iter.next();
              	if(key.startsWith(rowIdKey(context, ""))){
              		_rowIds.remove(key);
              	}
              }
        	}
        	return rows;
        }catch(SQLException ex){
        	_dbListener.notifySQLError(conn, ex);
        	throw ex;
        }catch(Throwable t){
        	// the connection is likely corrupt, remove it from the pool
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw t;
        }finally{
          if(rs!=null){
            rs.close();
          }
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
          // The context lock is released even on failure because it was taken only for this
          // delete.
          if(ctxLockId != null) {
        	  _lockMgr.releaseLock(ctxLockId);
          }
          DataStore.debugLogVerbose("* deleteContext in finally block");
        }
    }
    
    /**
     * Returns a list of the all storage contexts.
     * 
     * @return string array containing all storage contexts; null if none currently exist
     */
    public static String[] getContexts() throws SQLException{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	ArrayList<String> contexts = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
        	conn =_connPool.getConnection();
        	// For stored long contexts the query returns shortened names.
        	stmt = conn.prepareStatement("SELECT DISTINCT STORAGE_CONTEXT FROM IS_DATASTORE");
        	stmt.execute();
        	rs = stmt.getResultSet();
        	while(rs.next()){
        		contexts.add(rs.getString(1));
        	}
        	
        	// No contexts gives null, not an empty array.
        	if(contexts.size() > 0){
        		return contexts.toArray(new String[contexts.size()]);
        	}
        	return null;
        }catch(SQLException e){
        	if(conn!=null){
        		_dbListener.notifySQLError(conn, e);
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw e;
        }catch(Throwable t){
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw new SQLException(t);
        }finally{
          if(rs!=null){
            rs.close();
          }
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
        }
    }
    
    /**
     * Checks for existence of a storage context.
     * 
     * @param context
     * @return true if the store context exists
     */
    public static boolean contextExists(String context) throws SQLException{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	if(context == null) {
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{context});
    		 throw new IllegalStateException(msg);
    	}        
    	// hash long strings, rather than truncate
    	String internalNm = context;
    	if(context.length()>MAX_CTX_LENGTH) {
    		internalNm = shortenLongString(context, MAX_CTX_LENGTH);
    		DataStore.debugLogVerbose("* mapped name: " + internalNm);
    	}
    	
    	int count = 0;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
            conn =_connPool.getConnection();
        	stmt = conn.prepareStatement("SELECT COUNT(*) FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
        	stmt.setString(1, internalNm);
            stmt.execute();
            rs = stmt.getResultSet();
        	if(rs.next()){
              count = rs.getInt(1);
        	}
        	
           if(count > 0){
             return true;
           }
           return false;
        }catch(SQLException e){
        	// As in the other read methods, an SQLException removes the connection from the pool.
        	if(conn!=null){
        		_dbListener.notifySQLError(conn, e);
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw e;
        }catch(Throwable t){
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw new SQLException(t);
        }finally{
          if(rs!=null){
            rs.close();
          }
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
        }
    }
    
    
    /**
     * Returns the all store keys under a store context.
     * 
     * @param context
     * @return array of string store keys
     */
    public static String[] getKeys(String context) throws SQLException{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	if(context == null) {
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{context});
    		 throw new IllegalStateException(msg);
    	}   
    	
    	String internalNm = context;
    	if(context.length()>MAX_CTX_LENGTH) {
    		internalNm = shortenLongString(context, MAX_CTX_LENGTH);
    		DataStore.debugLogVerbose("* mapped name: " + internalNm);
    	}
    	
    	ArrayList<String> keys = new ArrayList<String>();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs =null;
        try{
        	conn =_connPool.getConnection();
        	stmt = conn.prepareStatement("SELECT STORAGE_KEY FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
        	stmt.setString(1, internalNm);
        	stmt.execute();
        	rs = stmt.getResultSet();
        	while(rs.next()){
        		keys.add(rs.getString(1));
        	}
        	
        	// A context with no keys gives null, not an empty array.
        	if(keys.size() > 0){
           	  return keys.toArray(new String[keys.size()]);
        	}
        	return null;
        }catch(SQLException e){
        	if(conn!=null){
        		_dbListener.notifySQLError(conn, e);
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw e;
        }catch(Throwable t){
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw new SQLException(t);
        }finally{
          if(rs!=null){
            rs.close();
          }
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
        }
    }
    
    /**
     * Checks for existence of a store key and its associated value.
     * 
     * @param context
     * @param key
     * @return true if the store key exists
     */
    public static boolean keyExists(String context, String key) throws SQLException{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	if(context == null) {
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{context});
    		 throw new IllegalStateException(msg);
    	}   
    	
    	if(key==null){
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{key});
    		 throw new IllegalStateException(msg);
    	}

    	// A cached row id is taken as proof the key exists without asking the database.
    	if( Boolean.getBoolean(WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE) && 
              _rowIds.containsKey(rowIdKey(context, key))){
              	return true;
        }
            
    	String internalNm = context;
    	if(context.length()>MAX_CTX_LENGTH) {
    		internalNm = shortenLongString(context, MAX_CTX_LENGTH);
    		DataStore.debugLogVerbose("* mapped name: " + internalNm);
    	}
    	
    	boolean rc = false;
        Connection conn = null;
        ResultSet rs =null;
        PreparedStatement stmt = null;
        try{
        	conn =_connPool.getConnection();
        	stmt = conn.prepareStatement("SELECT DATASTORE_ID FROM IS_DATASTORE WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?");
            stmt.setString(1,internalNm);
            stmt.setString(2,key);
            stmt.execute();
            rs = stmt.getResultSet();
            if(rs.next()){
              if( Boolean.getBoolean(WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE)){
                _rowIds.put(rowIdKey(context, key), rs.getInt(1));
              }
              rc = true;
            }
            return rc;
        }catch(SQLException e){
        	if(conn!=null){
        		_dbListener.notifySQLError(conn, e);
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw e;
        }catch(Throwable t){
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw new SQLException(t);
        }finally{
          if(rs!=null){
            rs.close();
          }
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
        }
    }
    
    /**
     * Obtains document from store specified context with the given key and acquires requested lock type. 
     * 
     * @param context
     * @param key
     * @param type
     * @param wait
     * @return an IData instance corresponding to the specified store key
     */
	public static IData select(String context, String key, LockType type, int wait) throws Exception{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	if(context == null) {
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{context});
    		 throw new IllegalStateException(msg);
    	}   
    	
    	if(key==null){
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{key});
    		 throw new IllegalStateException(msg);
    	}
    	
    	String internalNm = context;
    	if(context.length()>MAX_CTX_LENGTH) {
    		internalNm = shortenLongString(context, MAX_CTX_LENGTH);
    		DataStore.debugLogVerbose("* mapped name: " + internalNm);
    	}
    	    	
    	// if this server is not clustered there is no concern for another server
    	// editing the table in the interim - and we can optimize a little.
    	Integer id = null;
    	if( Boolean.getBoolean(WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE)){
    		id = _rowIds.get(rowIdKey(context, key));
    	}
    	
    	// flexible query string... if we have id.. great .. otherwise get it
    	String sql;
    	if(id == null){
    		sql = "SELECT DATASTORE_ID,VALUE FROM IS_DATASTORE WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?";
    		DataStore.debugLogVerbose("* select is using STORAGE_CONTEXT and STORAGE_KEY");
    	}else {
    		sql = "SELECT DATASTORE_ID,VALUE FROM IS_DATASTORE WHERE DATASTORE_ID=?";
    		DataStore.debugLogVerbose("* select is using ISDATASTORE_ID of " + id);
    	}
    	
    	// acquire requested type lock
    	String lockId = lock(type, context, key, wait);
    	
    	Connection conn = null;
        ResultSet rs =null;
        PreparedStatement stmt = null;
        try{
        	conn =_connPool.getConnection();
        	stmt = conn.prepareStatement(sql);
        	// The SQL text was chosen from the cached row id, so the bound parameters must follow
        	// the same choice.
        	if(id == null){
        		stmt.setString(1, internalNm);
            	stmt.setString(2, key);
        	}else {
        		// Vendor code 4 binds the row id as an integer; every other vendor gets its string
        		// form.
        		if(_connPool.getDBVendor() == 4){
                    stmt.setInt(1, id);
        		}
        		else {
        			stmt.setString(1, id.toString());
        		}
        	}
        	stmt.execute();
        	rs = stmt.getResultSet();
        	if(rs.next()){
            // Only a row found by context and key is cached, keyed by the unshortened context
            // together with the key.
            if(Boolean.getBoolean(WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE)){
           	 int rowID = rs.getInt(1);
           	 if(id == null){
           		 // we didn't have a row id so save this one
           		 _rowIds.put(rowIdKey(context, key), rowID);
           	 }
            }
        		 
        	  byte[] bytes = rs.getBytes(2);
        	  // A SQL NULL or empty VALUE, as written by update with a null value, is returned as
        	  // an empty document, not null.
        	  if(bytes == null || bytes.length == 0){
        		  return IDataFactory.create();
        	  }
        	  
        	  // values are stored binary encoded
          	  IDataBinCoder coder = new IDataBinCoder();
 	          return  coder.decodeFromBytes(bytes);
           }
           else {
        	  // Did not find row - done.. unlock and return null
        	  _lockMgr.releaseLock(lockId);
        	  unlockContext(context, getLockHolder(), IMPLICIT);
              return null;
           }
        }catch(Throwable t){
        	// make sure exception is classified to manage JDBC resource
        	// and remove a corrupt connection if necessary
        	if(t instanceof SQLException){
           	 _dbListener.notifySQLError(conn, (SQLException)t);
        	}
        	// Any failure drops the connection from the pool instead of returning it; the key lock
        	// stays held.
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw t;
        }
        finally{
          if(rs!=null){
            rs.close();
          }
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
        }
    }
    
    /**
     * Inserts an IData document into the store with the specified context and key.  
     * 
     * @param context
     * @param key
     * @param value
     */
    public static void insert(String context, String key, IData value) throws SQLException, IOException{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	if(context == null) {
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{context});
    		 throw new IllegalStateException(msg);
    	}   
    	
    	if(key==null){
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{key});
    		 throw new IllegalStateException(msg);
    	}
    	
    	// Encoding runs before any connection is taken, so an encoding failure uses no database
    	// resource.
    	IDataBinCoder coder = new IDataBinCoder();
    	byte[] bytes = coder.encodeToBytes(value);
    	
    	String internalNm = context;
    	if(context.length()>MAX_CTX_LENGTH) {
    		internalNm = shortenLongString(context, MAX_CTX_LENGTH);
    		DataStore.debugLogVerbose("* mapped name: " + internalNm);
    	}
    	
        Connection conn = null;
        PreparedStatement stmt = null;

        try{
          conn =_connPool.getConnection();
          // Insert takes no lock and does not check for an existing key; duplicates depend on the
          // table's constraints.
          stmt = conn.prepareStatement("INSERT INTO IS_DATASTORE (STORAGE_CONTEXT,STORAGE_KEY,VALUE,CTRL_INSERT_DT) VALUES(?,?,?,?)");
          stmt.setString(1,internalNm);
          stmt.setString(2,key);
          stmt.setBytes(3, bytes);
          stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
          
          int rows = stmt.executeUpdate();
      	DataStore.debugLogVerbose("* inserted " + rows + " rows ");
        }catch(SQLException e){
        	if(conn!=null){
        		_dbListener.notifySQLError(conn, e);
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw e;
        }catch(Throwable t){
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw new SQLException(t);
        }finally{
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
        }
    }
    
    /**
     * Updates the specified document in the store.
     * 
     * @param context
     * @param key
     * @param value
     * @param wait - how long in millis to wait for an exclusive lock on the document
     */
    public static void update(String context, String key, IData value, int wait) throws Exception{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	if(context == null) {
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{context});
    		 throw new IllegalStateException(msg);
    	}   
    	
    	if(key==null){
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{key});
    		 throw new IllegalStateException(msg);
    	}
    	   
    	String internalNm = context;
    	if(context.length()>MAX_CTX_LENGTH) {
    		internalNm = shortenLongString(context, MAX_CTX_LENGTH);
    		DataStore.debugLogVerbose("* mapped name: " + internalNm);
    	}
    	
    	byte[] bytes = null;
    	if(value!=null){
        	IDataBinCoder coder = new IDataBinCoder();
    		bytes = coder.encodeToBytes(value);
    	}
    	
    	Integer id = null;
    	if( Boolean.getBoolean(WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE)){
    		id = _rowIds.get(rowIdKey(context, key));
    	}
    	
    	// flexible query, if we don't have a row id at this time we condition
    	// on the context and key.
    	StringBuffer sql = new StringBuffer();
    	sql.append("UPDATE IS_DATASTORE SET VALUE=?,CTRL_UPDATE_DT=?");
    	if( id == null ) {
    		sql.append(" WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?");
    		DataStore.debugLogVerbose("* update is using STORAGE_CONTEXT and STORAGE_KEY");
    	}else {
    		sql.append(" WHERE DATASTORE_ID=?");
    		DataStore.debugLogVerbose("* update is using DATASTORE_ID of " + id);
    	}

    	// The exclusive key lock is taken before the connection and released in finally, so update
    	// does not keep the lock beyond the call.
    	String lockId = lock(LockType.EXCLUSIVE, context, key, wait);
    	
        Connection conn = null;
        PreparedStatement stmt = null;

        try{
          conn =_connPool.getConnection();
          stmt = conn.prepareStatement(sql.toString());
          // A null value writes SQL NULL, which select later reads back as an empty document.
          if(bytes == null){
             stmt.setNull(1, Types.BINARY);
          }else{
             stmt.setBytes(1, bytes);
          }
          stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
          if(id == null){
          	stmt.setString(3, internalNm);
          	stmt.setString(4, key);
          }else {
              // The cached row id is always bound as an integer here, unlike select which checks
              // the database vendor.
              stmt.setInt(3, id);
          }
          int rows = stmt.executeUpdate();
          DataStore.debugLogVerbose("* updated " + rows + " row(s)");
        }catch(Throwable t){
        	// make sure exception is classified to manage JDBC resource
        	// and remove a corrupt connection if necessary
        	if(t instanceof SQLException){
           	 _dbListener.notifySQLError(conn, (SQLException)t);
        	}
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw t;
        }finally{
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
          // Releasing by lock id also drops a lock the caller held before this call, such as one
          // from select.
          _lockMgr.releaseLock(lockId);
          // Implicit release drops one shared context lock but keeps an exclusive context lock the
          // caller holds.
          unlockContext(context, getLockHolder(), IMPLICIT);
        }	
    }
    
    /**
     * Removes the specified document from the store.
     * 
     * @param context
     * @param key
     * @param wait - how long in millis to wait for an exclusive lock on the document
     */
    public static void delete(String context, String key, int wait) throws Exception{
    	if(_connPool == null) {
   		 	String msg = JournalLogger.getString(_bundle, 14, 47, (Object[])null);
   		 	throw new java.lang.IllegalStateException(msg);
    	}
    	
    	if(context == null) {
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{context});
    		 throw new IllegalStateException(msg);
    	}   
    	
    	if(key==null){
    		 String msg = JournalLogger.getString(_bundle, 14, 50, new Object[]{key});
    		 throw new IllegalStateException(msg);
    	}
    	
    	String internalNm = context;
    	if(context.length()>MAX_CTX_LENGTH) {
    		internalNm = shortenLongString(context, MAX_CTX_LENGTH);
    		DataStore.debugLogVerbose("* mapped name: " + internalNm);
    	}
    	
    	Integer id = null;
    	if(Boolean.getBoolean(WATT_SERVER_STORAGE_OPTIMIZE_STANDALONE)){
    			id = _rowIds.get(rowIdKey(context, key));
    	}
    	
    	StringBuffer sql = new StringBuffer();
    	sql.append("DELETE FROM  IS_DATASTORE");
		if(id == null){
			sql.append(" WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?");
		}
		else{
			sql.append(" WHERE DATASTORE_ID=?");
			// The cache entry is removed before the delete runs, so a failed delete still loses
			// its cached row id.
			_rowIds.remove(rowIdKey(context, key));
		}
		
		String lockId = lock(LockType.EXCLUSIVE, context, key, wait);
        Connection conn = null;
   	    PreparedStatement stmt = null;
        try{
        	conn =_connPool.getConnection();
        	stmt = conn.prepareStatement(sql.toString());
        	if(id == null){
        		stmt.setString(1, internalNm);
            	stmt.setString(2, key);
        	}else {
        		stmt.setInt(1, id);
        	}
        	int rows = stmt.executeUpdate();
            DataStore.debugLogVerbose("* deleted " + rows + " rows ");
           
        }catch(Throwable t){
        	// make sure exception is classified to manage JDBC resource
        	// and remove a corrupt connection if necessary
        	if(t instanceof SQLException){
           	 _dbListener.notifySQLError(conn, (SQLException)t);
        	}
        	if(conn!=null){
        		_connPool.removeConnection(conn);
        		conn=null;
        	}
        	throw t;
        }finally{
          if(stmt!=null){
            stmt.close();
          }
          if(conn!=null){
            _connPool.releaseConnection(conn);
          }
          _lockMgr.releaseLock(lockId);
          unlockContext(context, getLockHolder(), IMPLICIT);
        }
	}
	
    /**
     * Obtains a shared or exclusive lock on the specified context and key.
     * 
     * @param type - SHARED or EXCLUSIVE
     * @param context
     * @param key - when null or of zero length, will lock on context
     * @param wait - how long in millis to wait for the lock
     * @return the associated lock id
     */
    public static String lock(LockType type, String context, String key, int wait) throws Exception{
    	DataStore.debugLogVerbose("* lock called: type=" + type.getAbbrev() + ", ctx="+context + ", key="+key + ", wait="+wait);
    	if(_lockMgr == null){
    		return null;
    	}
    	String ctxLockId = null;
    	boolean gotNewCtxLock = false;
    	
    	String holder = getLockHolder();
    	
    	String target;

    	// A null or empty key locks the whole context with the requested type and takes no
    	// separate key lock.
    	if(key==null||key.length()==0){
    		// no key, we'll just lock the context
    		LockData lockData = lockContext(type, context, holder, wait);
    		ctxLockId = lockData.lockId;
    		return ctxLockId;
    	}
    	else{
    		// Acquire a shared lock on the context in order to prevent exclusive lock on context
    		// from occurring.
        	LockData lockData = lockContext(LockType.SHARED, context, holder, wait);
        	ctxLockId = lockData.lockId;
        	// isNew tells whether this call added a context lock; only then is it released again
        	// when the key lock is reused or fails.
        	gotNewCtxLock = lockData.isNew;
    		
        	// Determine target and evaluate source lock given target and holder
    		target = getLockTarget(TARGETTYPE_KEY, context, key);
    		
        	DataStore.debugLogVerbose("* acquiring lock: type=" + type.getAbbrev() + ", target=" + target + ", holder=" + holder + ", wait=" + wait);
    	}
    	
		Lock lock = null;
		try{
			lock = getExistingLock(holder, target);
    		if(lock!=null){
    			DataStore.debugLogVerbose("* lock found:  id=" + lock.getLockId() + ", type=" + lock.getType() + ", target=" + lock.getTargetId());
    			// A request for SHARED is satisfied by any lock this holder already has on the
    			// target, shared or exclusive.
    			if(type == LockType.SHARED){
               	 DataStore.debugLogVerbose("* shared lock found for requested target & holder");
               	 if(gotNewCtxLock){
			    		 _lockMgr.releaseLock(ctxLockId);
               	 }
               	 return lock.getLockId();
    			}else if(lock.getType().equals(LockType.EXCLUSIVE)){
               	 DataStore.debugLogVerbose("* exclusive lock found for requested target & holder");
               	 if(gotNewCtxLock){
			    		 _lockMgr.releaseLock(ctxLockId);
               	 }
               	 return lock.getLockId();
    			}else {
               	 // we have a shared lock, we want exclusive, try to promote
               	 DataStore.debugLogVerbose("* existing lock needs to be promoted");
               	 // Promotion may wait up to wait milliseconds; a null result means another holder
               	 // kept a conflicting lock.
               	 lock = _lockMgr.promoteLock(lock, wait);
               	 if(lock == null){
           		 	 String msg = JournalLogger.getString(_bundle, 14, 55, (Object[])null);
  		 	         throw new java.lang.IllegalStateException(msg);
                 }
               	 if(gotNewCtxLock){
			    		 _lockMgr.releaseLock(ctxLockId);
               	 }
               	 return lock.getLockId();
    			}
    		}
			
	    	// nothing found above, we'll be creating one.
			lock = _lockMgr.acquireLock(type, target, holder, wait);
	    	DataStore.debugLogVerbose("* no existing lock found. acquired type=" + type.getAbbrev() + ", target=" + target + ", holder=" + holder);

	    	// A null lock means the wait ran out; the catch below then drops the context lock
	    	// taken for it.
	    	if(lock == null){
	    		DataStore.debugLogVerbose("* Can't aquire " +type+" lock on " + target +" for "+holder);
	    		String msg = JournalLogger.getString(_bundle, 14, 51, (Object[])null);
	    		throw new IllegalStateException(msg);
	    	}
	    	DataStore.debugLogVerbose("* acquired " +lock.getType()+" lock " + lock.getTargetId() +" for "+holder);
		}catch(Exception e){
			// Either a lock or promotion failed, context lock release is warranted.
    		if(key != null && key.length()>0) { // key is assumed at this point
     		   if(gotNewCtxLock){
	    			_lockMgr.releaseLock(ctxLockId);
	    		}
    		}
    		throw e;
		}finally{
			// Restarts the sweeper if it is missing or inactive, so stale locks keep being cleared
			// after the first lock request.
			if(_lockSweeper == null || !_lockSweeper.isActive())
				startLockSweeper();
		}
    	return lock==null?null:lock.getLockId();
    }
    
    /**
     * Acquires a context lock
     * 
     * @param type
     * @param context
     * @param holder
     * @return the context lock Id
     * @throws Exception
     */
    private static LockData lockContext(LockType type, String context, String holder, int wait) throws Exception{
    	DataStore.debugLogVerbose("* lockContext called: type=" + type.getAbbrev() + ", ctx="+context + ", wait="+wait);
    	if(_lockMgr == null){
    		// Callers read lockData.lockId directly, so with no lock manager this null return
    		// causes a NullPointerException in lock and deleteContext.
    		return null;
    	}
    	String lockId = null;
    	boolean gotNewLock = false;
    	String target = getLockTarget(TARGETTYPE_CTX, context, null);
    	Lock lock = getExistingLock(holder, target);
        if(lock == null){
        	// no existing context lock for this holder, acquire a new one
            lock = _lockMgr.acquireLock(type, target, holder, wait);
        	gotNewLock = true;
        	if(lock == null){
        		DataStore.debugLogVerbose("* Can't aquire " +type+" context lock on " + target +" for "+holder);
        		String msg = JournalLogger.getString(_bundle, 14, 51, (Object[])null);
        		throw new IllegalStateException(msg);
        	}
        	DataStore.debugLogVerbose("* acquired " +lock.getType()+" context lock " + lock.getTargetId() +" for "+holder);
        }else {
           DataStore.debugLogVerbose("* context lock found:  id=" + lock.getLockId() + ", type=" + lock.getType() + ", target=" + lock.getTargetId());
           // A shared request under an existing exclusive context lock reuses it; under an
           // existing shared lock a further shared lock is taken, so each keyed lock adds one
           // share.
           if(type == LockType.SHARED){
        	  if(lock.getType().equals(LockType.EXCLUSIVE)){
            	 DataStore.debugLogVerbose("* exclusive context lock found for requested target & holder.");
            	 // exclusive lock is favorable in shared context requests. Use the existing lock.
        	  }else {
            	 DataStore.debugLogVerbose("* shared context lock found for requested target & holder. getting another.");
          		 lock = _lockMgr.acquireLock(type, target, holder, wait);
                 gotNewLock = true;
        	  }
           }else {
        	  if(lock.getType().equals(LockType.EXCLUSIVE)){
            	 DataStore.debugLogVerbose("* exclusive context lock found for requested target & holder");
        	  }else {
            	 // we have a shared lock, we want exclusive, try to promote            	 
            	 DataStore.debugLogVerbose("* existing context lock needs to be promoted");
            	 // Promotion may return null when another holder keeps a conflicting lock.
            	 lock = _lockMgr.promoteLock(lock, wait);
            	 if(lock == null){
            		 String msg = JournalLogger.getString(_bundle, 14, 55, (Object[])null);
            		 throw new java.lang.IllegalStateException(msg);
            	 }
        	  }
           }
        }
        
        if(lock!=null){
      	 lockId = lock.getLockId();
        }
        
        // gotNewLock is true only when acquireLock was called here, not when an existing lock was
        // reused or promoted.
        return new LockData(lockId, gotNewLock);
    }
    
    /**
     * Releases locks at context and/or key level. When key is null (or zero-length),
     * the context lock is released. 
     * 
     * @param context
     * @param key - (optional)
     */
    public static void unlock(String context, String key) throws Exception{
    	DataStore.debugLogVerbose("* unlock called: ctx="+context + " key="+key);
    	if(_lockMgr == null){
    		return;
    	}
    	
    	String holder = getLockHolder();
		int count = 0;
		String target;
		if(key != null && key.length()!=0){
			target = getLockTarget(TARGETTYPE_KEY, context, key);
	        count = _lockMgr.releaseLocksByHolder(holder, target);
        	DataStore.debugLogVerbose("* unlock released "+count+" locks on " + target +" for holder "+ holder);
        	unlockContext(context, holder, IMPLICIT);
		}else {
			unlockContext(context, holder, EXPLICIT);
		}
    }
    
    /**
     * Utility to release a single context lock of the given holder. When the implicit 
     * flag is set, an exclusive context lock is kept.
     * 
     * @param context
     * @param holder
     * @param implicit - keep an exclusive context lock
     */
    private static void unlockContext(String context, String holder, boolean implicit) throws Exception{
    	if(_lockMgr == null){
    		return;
    	}

		String target = getLockTarget(TARGETTYPE_CTX, context, null);
		// Lists this holder's locks on the context target; a holder may hold several shared
		// context locks, one per keyed lock taken.
		Lock[] locks = _lockMgr.listLocksForTargetAndHolder(target, holder);
	   	for (Lock lock : locks){
	    	 // For implicit unlock operations an exclusive context lock is not released
	   		 if(implicit && lock.getType() == LockType.EXCLUSIVE){
	   			 // Stops at the first exclusive lock found, so any shared context locks listed
	   			 // after it stay held in this call.
	   			 return; 
	   		 }
	    	 // At most one context lock is released per call, balancing the one shared context
	    	 // lock added by each keyed lock.
	    	 _lockMgr.releaseLock(lock);
	    	 DataStore.debugLogVerbose("* unlockContext released lock on " + target + " for holder " + holder);
	    	 // only one context lock is released per call
	    	 return;
	     }
    }
    
    /**
     * Returns a list of locks held by the given holder, or if it is null,
     * all lock holders. When the list is not empty, the available data
     * includes:
     * 
     * - type: SHARE | EXCLUSIVE
     * - target: the single target identifier
     * - count: may indicate multiple shared locks
     * 
     * @param holder - (optional)
     * @return a list of locks held by given holder, or if it is null return all locks
     */
    public static IData[] listLocksByHolder(String holder) throws ServiceException{
    	if(_lockMgr == null){
    		return null;
    	}
    	
    	Lock[] locks = null;
    	if(holder == null || holder.length() == 0){
    		locks = _lockMgr.listLocks();
    	}else{
    		locks = _lockMgr.listLocksByHolder(holder);
    	}
    	// No locks gives null, not an empty array.
    	if(locks == null || locks.length == 0){
    		return null;
    	}
    	return formatLockList(locks);
    }
    
    /**
     * Returns a list of locks for the given datastore document, or if it is null,
     * returns all locks. When the list is not empty, the available data
     * includes:
     * 
     * - type: SHARE | EXCLUSIVE
     * - holder: the single lock holder
     * - count: may indicate multiple shared locks
     * 
     * @param target
     * @return a list of locks for the given datastore document, or if it is null returns all locks held
     */
    public static IData[] listLocksForTarget(String target) throws ServiceException{
    	if(_lockMgr == null){
    		return null;
    	}
    	
    	Lock[] locks = null;
    	if(target == null || target.length() == 0){
    		locks = _lockMgr.listLocks();
    	}else{
    		locks = _lockMgr.listLocksForTarget(target);
    	}
    	if(locks == null || locks.length == 0){
    		return null;
    	}
    	return formatLockList(locks);
    }
    
    /**
     * Utility to build a list of lock docs from the Locks.
     * 
     * @param locks
     * @return the list of locks as IData
     */
	private static IData[] formatLockList(Lock[] locks){
		ArrayList<IData> list = new ArrayList<IData>();
    	
    	for(int i = 0; i < locks.length; i++){
			IData idata = IDataFactory.create();
			IDataCursor cur = idata.getCursor();
			cur.insertAfter("id", locks[i].getLockId());
			cur.insertAfter("target", locks[i].getTargetId());
			cur.insertAfter("holder", locks[i].getLockHolder());
			cur.insertAfter("type", locks[i].getType()==LockType.SHARED?"SHARE":"EXCLUSIVE");
			cur.insertAfter("count", locks[i].getShareCount());
			cur.insertAfter("time", locks[i].getLockTime());
			cur.destroy();
			
			list.add(idata);
		}
		  
		int size = list.size();
		if(size > 0){
			return list.toArray(new IData[size]);
		}
		return null;
	}
	
    /**
     * Releases all locks for specified lock holder; returns number of locks released.
     * 
     * @param holder
     * @return the number of locks released for the given holder
     */
    public static int releaseLocksByHolder(String holder){
    	// A null or empty holder releases nothing, so this can never release every holder's locks.
    	if(_lockMgr == null || holder == null || holder.length() <= 0){
    		return 0;
    	}
    	
    	return _lockMgr.releaseLocksByHolder(holder);
    }
	
    /**
     * Release a single lock with matching id.
     * 
     * @param id
     * @return true if the given lock id was released
     */
    public static boolean releaseLockById(String id){
    	boolean released = false;
    	// The lookup returns false for unknown ids instead of asking the manager to release them.
    	if(_lockMgr != null && id != null){
        	Lock lock = _lockMgr.lookupLock(id);
        	if(lock != null){
        		_lockMgr.releaseLock(id);
        		released = true;
        	}
    	}
    	return released;
    }
    
    /**
     * If the string is not shorter than the max permitted length, then
     * keep its beginning and append a hash code of the whole string. We
     * use a hash code instead of simple truncation to minimize the
     * possibility of collisions.
     */
    private static String shortenLongString(String longString, int maxLength){
    	// Strings of exactly maxLength are still rewritten; only strictly shorter strings pass
    	// through unchanged.
    	if(longString.length() < maxLength) {
    		return longString;
		}
	   
	    // Keeps maxLength - 16 leading characters, then '_' and the signed decimal hashCode (up to
	    // 11 chars), so the result is at most maxLength - 4 long; e.g. a 300-char context with max
	    // 225 keeps 209 chars plus suffix.
	    int cutoff = maxLength - 16; // space on end for separator and hashcode
	   
	    // save the part of string before cutoff
	    StringBuffer shortString = new StringBuffer();
	    shortString.append(longString.substring(0, cutoff));
	    shortString.append('_');

	    // substitute the rest with hash code
	    shortString.append(Integer.toString(longString.hashCode()));
	   
	    return shortString.toString();
   	}
    
    /**
     * Builds the row id cache key from the context length, the context and the key.
     */
    private static String rowIdKey(String context, String key){
    	return context.length() + ":" + context + key;
    }
    
    /**
     * Constructs the lock holder from the session id and thread id where available.
     * 
     * @return the lock holder name
     */
    private static final String getLockHolder(){
    	// Holder is "_DataStore_" plus session id and thread id, or thread id alone, so locks
    	// belong to one thread of one session; another thread cannot release them through unlock.
    	String lockHolder = null;
    	Session ssn = InvokeState.getCurrentSession();
	    if(ssn != null){
	      StringBuffer sb = new StringBuffer();
	      sb.append(ssn.getSessionID());
	      sb.append(':');
	      sb.append(Long.toString(Thread.currentThread().getId()));
	      lockHolder = sb.toString();
	    }else {
	      lockHolder = Long.toString(Thread.currentThread().getId());
	    }
		StringBuffer sb = new StringBuffer(LOCKHOLDER_PREFIX);
		sb.append(lockHolder);
          boolean limitHolderLength = Boolean.getBoolean("watt.server.storage.lock.restriction");
	    // When the restriction property is set, holders are cut to 60 characters, which may make
	    // two long session ids map to the same holder.
	    if (limitHolderLength && sb.length() > 60) {
				sb.setLength(60);
		}
		return sb.toString();
    }
    
    /**
     * Builds the lock-manager target id; the same context and key must always yield the same id or
     * an existing lock will not be found for its holder.
     */
    private static final String getLockTarget(int type, String context, String key){
    	if(context == null || context.length()==0){
    		throw new IllegalArgumentException("context cannot be null");
    	}
    	if(type == TARGETTYPE_CTX){
    		// Context targets use MAX_TARGET_LENGTH while table rows use MAX_CTX_LENGTH, so a
    		// context of 225 to 254 characters maps to different strings for locking and for
    		// storage.
    		return shortenLongString(context, MAX_TARGET_LENGTH);
    	}
    	else {
    		StringBuffer target = new StringBuffer();
    		// The context part is shortened the same way as the stored context name, and the whole
    		// target is shortened again so a long key cannot exceed MAX_TARGET_LENGTH.
    		target.append(shortenLongString(context, MAX_CTX_LENGTH));
    		target.append('_');
    		target.append(key);
    		return shortenLongString(target.toString(), MAX_TARGET_LENGTH);
    	}
    }
    
    /**
     * Retrieves existing lock for specified holder and target;
     * 
     * @param holder requesting holder
     * @param target for a given lock
     * @return existing lock instance; null if not found
     */
    private static Lock getExistingLock(String holder, String target){
    	if(holder == null || target == null){
    		throw new IllegalArgumentException("Both holder and target must be supplied.");
    	}

       Lock[] locks = _lockMgr.listLocksForTargetAndHolder(target, holder);
       if(locks.length > 0){
      	 DataStore.debugLogVerbose("* found lock on " + target + " for " + holder);
      	 return locks[0];
       }
       
       DataStore.debugLogVerbose("* no lock found on " + target + " for " + holder);
       return null;
    }
           
   public static void createDistributedLockingTables(){
	  Connection conn = null;
	  try {
		 // Errors while creating the tables are logged and not rethrown; a failed release is
		 // ignored.
		 conn = JDBCConnectionManager.getConnection(DataStore.DATASTORE_FN_ALIAS);
		 if(conn!=null)
		 LockManager.initDerbyTables(conn);
	   } catch (SQLException sqle){
	      JournalLogger.logError(2, 14, new Object[]{sqle.getLocalizedMessage()});
	   } finally{
	      if(conn!=null){
		      try{
			      JDBCConnectionManager.releaseConnection(DataStore.DATASTORE_FN_ALIAS, conn);
		      } catch(Exception ex){ // ignore
		      }
	      }
	   }
  }

  public static DataStoreDBListener getDBListener(){
      return _dbListener;
  }
  
   private static void startLockSweeper(){
      // Creates the sweeper on first use and otherwise only reactivates it, so at most one sweeper
      // thread is started.
      if(_lockSweeper == null){
		_lockSweeper = new LockSweeper();
		_lockSweeper.start();
	}else{
	if(!_lockSweeper.isActive())
		_lockSweeper.activate();
	}
   }
}
