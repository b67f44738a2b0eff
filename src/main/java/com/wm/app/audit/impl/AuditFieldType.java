package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.WmAuditFieldType;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.JournalLogger;
import com.wm.util.text.Strings;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

/**
 * An Audit Field Type describes the table columns that will be used to store the
 * Audit data for a particular Audit Record Type.
 * 
 * Extends {@link com.talrero.sc.auditing.api.WmAuditFieldType}.
 */
public class AuditFieldType extends WmAuditFieldType
{
    /**
     * This static field is never read; both methods use a local of the same name.
     */
    private static String schemaName = null;
    private String sourceKey;
    
    public AuditFieldType(String sourceKey, String colName, int type, boolean nullOk, int len) {
        super(colName, type, nullOk, len);
        this.sourceKey = sourceKey;
    }
    
    
    public AuditFieldType(String sourceKey, int type, boolean nullOk, int len) {
        // The column name defaults to the upper-cased source key, e.g. "duration" gives column
        // DURATION.
        super(sourceKey.toUpperCase(), type, nullOk, len);
        this.sourceKey = sourceKey;
    }

    public String getSourceKey() {
        return sourceKey;
    }

     
    /**
     * Returns the database's CHAR_OCTET_LENGTH for the column when the
     * watt.server.audit.schemaName property is set, else defaultLength. A reported length of 0 or
     * any failure also falls back to the default; failures are logged, not thrown.
     */
    protected static int getColumnLength(String funcAlias, String tblName, String colName, int defaultLength)
    {
        int len = defaultLength;
        Connection conn = null;
        try {
            // retrieve the length from the JDBC connection metadata
            // if the schemaName property was set.
            String schemaName = System.getProperty("watt.server.audit.schemaName");
            if ((schemaName != null) && (schemaName.length() > 0)) {
                conn = JDBCConnectionManager.getConnection(funcAlias);
                if (conn != null) {
                    len = getLengthFromDBMetaData(schemaName, tblName, colName, conn);
                    if (0 == len) {
                        len = defaultLength;
                    }
                }
            }
        }
        catch (Throwable t) {
            JournalLogger.logError(9998, 
                    95, 
                    t.getLocalizedMessage(), 
                    Strings.getErrorText(t, false));
        }
        finally {
            // release the connection
            if (conn != null) {
                // Release errors are logged so that a computed length is still returned.
                try {
                    JDBCConnectionManager.releaseConnection(funcAlias, conn);
                }
                catch (SQLException se) {
                    JournalLogger.logError(9998, 
                            95, 
                            se.getLocalizedMessage(), 
                            Strings.getErrorText(se, false));
                }
            }                
        }

        return len;
    }
    
    
    /**
     * Need to check if the CHAR_OCTET_COLUMN is not set by the jdbc driver
     * @return true if the driver reports no CHAR_OCTET_LENGTH or the metadata lookup failed
     * 
     */
    public static boolean databaseDoesNotSetCharOctetLength()
    {
        String schemaName = System.getProperty("watt.server.audit.schemaName");
        if ((schemaName != null) && (schemaName.length() != 0)) {
            String funcAlias = "ISCoreAudit";
            Connection conn = null;
            try {
                conn = JDBCConnectionManager.getConnection(funcAlias);
                if (conn != null) {
                    int len = getLengthFromDBMetaData(schemaName, "WMSERVICEACTIVITYLOG", "FULLMESSAGE", conn);
                    if (0 == len) {
                        return true;
                    }
                }
            }
            catch (SQLException se) {
                JournalLogger.logError(9998, 
                        95, 
                        se.getLocalizedMessage(), 
                        Strings.getErrorText(se, false));
                return true;
            }
            finally {
                // release the connection
                if (conn != null) {
                    try {
                        JDBCConnectionManager.releaseConnection(funcAlias, conn);
                    }
                    catch (SQLException se) {
                        JournalLogger.logError(9998, 
                                95, 
                                se.getLocalizedMessage(), 
                                Strings.getErrorText(se, false));
                    }
                }                
            }
        }
        
        return false;
    }
    
    
    /**
     * Throws when the column is not found or the driver answers for another schema, table or
     * column; names are compared case-insensitively. Returns 0 when CHAR_OCTET_LENGTH is SQL NULL,
     * since getInt maps NULL to 0.
     */
    private static int getLengthFromDBMetaData(String schemaName, String tblName, String colName, Connection conn)
        throws SQLException
    {
        int len = 0;
        
        DatabaseMetaData dbmd = conn.getMetaData();
        ResultSet rs = null;
        try {
            rs = dbmd.getColumns(null, schemaName, tblName, colName);
            if (rs.next()) {
                // Checks the first row only; if the schema, table or column names hold LIKE
                // wildcards, the driver may return other rows first.
                if (!rs.getString(2).equalsIgnoreCase(schemaName)) {
                    throw new SQLException("Requested metadata for schema " + schemaName 
                            + ". Recevied metadata for " + rs.getString(2));
                }
                
                if (!rs.getString(3).equalsIgnoreCase(tblName)) {
                    throw new SQLException("Requested metadata for table " + tblName
                            + ". Recevied metadata for " + rs.getString(3));
                }
                
                if (!rs.getString(4).equalsIgnoreCase(colName)) {
                    throw new SQLException("Requested metadata for column " + colName 
                            + ". Recevied metadata for " + rs.getString(4));
                }

                // JDBC API Metadata column 16 is the CHAR_OCTET_LENGTH
                len = rs.getInt(16);
            }
            else {
                throw new SQLException("Requested metadata for schema " + schemaName
                        + "." + tblName
                        + "." + colName
                        + " but none was returned.");
            }
        }
        finally {
            // rs stays null when getColumns throws, so it is closed only when it was set.
            if (rs != null) {
                rs.close();
            }
        }
        
        return len;
    }
    
    
    /**
     * gets the JDBCConnPoolConfig assigned to the ISCoreAudit JDBC function alias.
     *
     * @return the pool configuration, or null if none is assigned
     * @throws SQLException
     */
    private static IJDBCConnPoolConfig getPoolConfig() throws SQLException {
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        IJDBCFunctionConfig funcCfg = admin.getFunctionConfig("ISCoreAudit");
        IJDBCConnPoolConfig poolCfg = null;
        if (funcCfg != null) {
            String poolAlias = funcCfg.getConnPoolAlias();
            if (poolAlias != null) {
                poolCfg = admin.getConnPoolConfig(poolAlias);
            }
        }
        return poolCfg;
    }

    /**
     * check that if the DB vendor id of the ISCoreAudit pool is 8 and the javaSqlType = BLOB,
     * then map it to LONGVARBINARY
     * @param javaSqlType the java.sql.Types value to map
     * @return the mapped java.sql.Types value
     */
    public static int setBlobJDBCTypeForVendor(int javaSqlType) {
        // Only vendor id 8 with BLOB is remapped; any lookup error is logged and the input type is
        // returned unchanged.
        int sqlType = javaSqlType; //no mapping by default
        try 
        {
            IJDBCConnPool pool = JDBCConnectionManager.getConnPool("ISCoreAudit");
            if (pool != null) {
                int dbVendorID = pool.getDBVendor();
                if (dbVendorID == 8) {
                    if (javaSqlType == Types.BLOB) { //map BLOB to LONGVARBINARY
                        sqlType = Types.LONGVARBINARY;
                    }
                }
                
            }
        }
        catch(Exception ex) {
            Server.logError(ex);
        }
        
        return sqlType;
    }

}
