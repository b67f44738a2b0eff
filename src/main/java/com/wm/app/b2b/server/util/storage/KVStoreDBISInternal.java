/*
 * Keeps Values entries in a static in-memory map shared by every instance, keyed as context, "/"
 * and key, and mirrors each change to a database table whose rows are scoped to this server's
 * logical name. Reads (get, contains, getAll) use only the map, while put and remove also touch
 * the database when the server is running. The boolean constructor fills the map from the table at
 * startup. Each database step opens a short-lived DBConnResource, which prepares one statement,
 * encodes or decodes Values as IDataBinCoder bytes, and is closed in a finally block.
 */
package com.wm.app.b2b.server.util.storage;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.storage.IKVStore;
import com.wm.util.storage.IKVStoreFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements IKVStore interface to support Database based
 * storage.
 *
 */
public class KVStoreDBISInternal implements IKVStore, IKVStoreFactory {

    public static final String WATT_SERVER_LOGICAL_HOSTNAME = "watt.server.logical.hostname";
    public static  final String KVSTORE_TABLE_NAME = "IS_KV_STORE";
    private static final String JDBC_FN_NAME = "ISInternal";

    /**
     * Resolved on first use by getLogicalServerName and kept for all later calls; it forms the
     * first column of every row written, deleted or read.
     */
    public static String logicalServerName = null;

    /**
     * Positional insert, so the table's column order must be logical server name, entry name, then
     * the encoded value.
     */
    private static final String insertSQL = "INSERT INTO "+KVSTORE_TABLE_NAME+" VALUES( ?,?,?)";

    private static final String selectAll = "SELECT * FROM "+KVSTORE_TABLE_NAME+" WHERE LOGICALSERVERNAME=?";

    private static final String deleteEntry = "DELETE FROM "+KVSTORE_TABLE_NAME+" WHERE LOGICALSERVERNAME=? AND ENTRYNAME=?";

    /**
     * Static, so all instances, including those made by getInstance, see the same entries.
     */
    private static ConcurrentHashMap<String, Values> lockManagerCache = new ConcurrentHashMap<String, Values>();

    public KVStoreDBISInternal() {

    }

    /**
     * Loads every row stored for this logical server into the shared map; the flag's value is not
     * read, and a load failure leaves the map as it was.
     */
    public KVStoreDBISInternal(boolean init) {
        try {
            loadPersistedLocks();
        } catch (Exception ex) {

        }
    }

    @Override
    public IKVStore getInstance() {
        return new KVStoreDBISInternal();
    }

    @Override
    public boolean put(String context, String key, Values value) throws Exception {
        boolean rc = false;
        lockManagerCache.put(catKey(context,key), value);
        rc = true;
        if(Server.isRunning()) {
            // Any existing row for the key is deleted first, and the result reflects only the
            // database insert.
            removeLock(context, key);
            rc = persistLock(context, key, value);
        }
        return rc;
    }

    /**
     * Opens a fresh connection for a single insert and always releases it, even when the insert
     * throws.
     */
    private boolean persistLock(String context, String key, Values value) throws Exception {
        boolean rc = false;
        DBConnResource dbSource = null;

        try {
            dbSource = new DBConnResource();
            rc = dbSource.put(catKey(context,key), value);
        }
        finally {
            if(dbSource != null) dbSource.close();
        }
        return rc;
    }

    /**
     * Returns true only if at least one row for this server and key was deleted; false when no row
     * existed.
     */
    private boolean removeLock(String context, String key) throws Exception {
        boolean rc = false;
        DBConnResource dbSource = null;

        try {
            dbSource = new DBConnResource();
            rc = dbSource.remove(catKey(context,key));
        } finally {
            if(dbSource != null) dbSource.close();
        }
        return rc;
    }

    /**
     * Keys in the table already carry the context prefix, so they go into the map unchanged.
     */
    private void loadPersistedLocks()throws Exception {
        Values val = null;
        DBConnResource dbSource = null;

        try {
            dbSource = new DBConnResource();
            val = dbSource.getAll();
            Enumeration<String> keys= val.keys();
            while(keys.hasMoreElements()) {
                String k = keys.nextElement();
                Values v = val.getValues(k);
                lockManagerCache.put(k,v);
            }
        } finally {
            if(dbSource!= null)dbSource.close();
        }
    }

    @Override
    public boolean remove(String context, String key) throws Exception {
        boolean rc = false;
        lockManagerCache.remove(catKey(context,key));
        rc = true;
        if(Server.isRunning()) {
            removeLock(context, key);
        }
        return rc;
    }

    @Override
    public Values getAll(String context) throws Exception {
        Values val = new Values();
        // The map's key enumeration tolerates concurrent puts and removes while the loop runs.
        Enumeration<String> keys= lockManagerCache.keys();

        while(keys.hasMoreElements()) {
            String k = keys.nextElement();
            // Matching is by the context followed by "/", so context "ab" does not pick up keys under "abc/".
            if(k.startsWith(context + "/")) {
                String kv = stripContext(context,k);
                Values v = lockManagerCache.get(k);
                val.put(kv ,v);
            }
        }
        return val;
    }

    @Override
    public Values get(String context, String key) throws Exception {
        return lockManagerCache.get(catKey(context, key));
    }

    @Override
    public boolean contains(String context, String key) throws Exception {
        return lockManagerCache.containsKey(catKey(context, key));
    }

    /**
     * If the property is empty, the cluster manager supplies the name; if that call or the isEmpty
     * check throws, for example because the property is absent, the name becomes "Unknown".
     */
    String getLogicalServerName() {
        if(logicalServerName == null) {
            logicalServerName = Config.getProperty(WATT_SERVER_LOGICAL_HOSTNAME);
            try {
                if(logicalServerName.isEmpty())
                    logicalServerName= ClusterManager.getLogicalServerName();
            }catch(Exception ex) {
                logicalServerName="Unknown";
            }
        }
        return logicalServerName;
    }

    private String catKey(String context, String key) {
        return context+"/"+key;
    }

    /**
     * Drops the context and its separator: context "locks" and key "locks/job1" give substring(6),
     * which is "job1".
     */
    private String stripContext(String context, String key) {
        String k = key.substring(context.length()+1);
        return k;
    }

    /**
     * Holds at most one connection, statement and result set; each operation overwrites stmt, so
     * one instance is meant for a single call followed by close.
     */
    class DBConnResource {
        Connection connection = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean open = true;

        /**
         * If getting a connection fails, the exception is absorbed and connection stays null, so a
         * later call on this resource fails when it uses the connection.
         */
        DBConnResource() throws Exception {
            try {
                connection = JDBCConnectionManager.getConnection(JDBC_FN_NAME);
            } catch(Exception ex) {
                try {
                    if(connection != null)
                        JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, connection);
                    connection= null;
                } catch(Exception e){}
            }
        }

        /**
         * The open flag makes repeated calls, such as from finalize after an explicit close, do
         * nothing; any error during cleanup still marks the resource closed and drops its
         * references.
         */
        void close() {
            try {
                if(open) {
                    if ( rs != null) rs.close();
                    rs=null;
                    if ( stmt != null) stmt.close();
                    stmt=null;
                    if (connection != null)
                        JDBCConnectionManager.releaseConnection(JDBC_FN_NAME, connection);
                    connection = null;
                    open = false;
                }
            }catch(Exception ex) {
                connection = null;
                stmt=null;
                rs=null;
                open = false;
            }
        }

        boolean put(String key, Values value) throws Exception {
            int cnt = 0;
            stmt = connection.prepareStatement(insertSQL);
            stmt.setString(1,getLogicalServerName());
            stmt.setString(2,key);
            // The value is sent as a stream over its binary encoding, built fully in memory by
            // encode.
            stmt.setBinaryStream(3,encode(value));
            cnt = stmt.executeUpdate();
            if(cnt > 0)
                return true;
            return false;
        }

        /**
         * Matches on both logical server name and entry name, so rows written by other servers
         * sharing the table are untouched.
         */
        boolean remove(String key) throws Exception {
            int cnt = 0;
            stmt = connection.prepareStatement(deleteEntry);
            stmt.setString(1, getLogicalServerName());
            stmt.setString(2, key);
            cnt = stmt.executeUpdate();
            if(cnt > 0)
                return true;
            return false;
        }

        Values getAll() throws Exception {
            Values details = new Values();

            stmt = connection.prepareStatement(selectAll);
            stmt.setString(1, getLogicalServerName());
            rs = stmt.executeQuery();
            while(rs.next()) {
                String key = rs.getString("ENTRYNAME");
                // Each row's bytes are decoded as they are read; a row that fails to decode aborts
                // the whole load.
                InputStream sin = rs.getBinaryStream("VALUESOBJECT");
                Values val = decode(sin);
                details.put(key,val);
            }
            return details;
        }

        /**
         * Wraps the decoded IData with Values.use instead of copying its entries.
         */
        private Values decode(InputStream out) throws Exception {
            Values val = null;
            IDataBinCoder coder = new IDataBinCoder();
            IData data = coder.decode(out);
            val= Values.use(data);
            return val;
        }

        /**
         * Encodes the whole Values to a byte array first and returns a stream over that array for
         * the insert.
         */
        private InputStream encode(Values val) throws Exception {
            byte[] buf = null;
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            IDataBinCoder coder = new IDataBinCoder();
            coder.encode(bout, val.getIData());
            buf = bout.toByteArray();
            return new ByteArrayInputStream(buf);
        }

        @Override
        public void finalize() {
            close();
        }
    }
}
