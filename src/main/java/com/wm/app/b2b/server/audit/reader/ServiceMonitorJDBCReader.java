/*
 * Reads service monitor audit rows over JDBC from the table named by the record type and turns
 * them into lists of IData. read builds a SELECT with createSqlString, binds the optional filters
 * in the order the WHERE clause lists them, and joins each end row to its start row by contextID
 * through mergeRow, which adds duration, final status, message and millisecond timestamps.
 * getContextId does a lighter join of start and end times through mergeRowsforEndDate. readBar
 * counts non-start rows per status in a time window. Each query takes a pooled connection, then
 * commits and releases it in a finally block.
 */
package com.wm.app.b2b.server.audit.reader;

import com.zallador.g11n.text.DateUtils;
import com.zallador.util.IDataMap;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.Config;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Reads service monitor records from an RDBMS audit log table.
 */
public class ServiceMonitorJDBCReader {
    /** The primary pool name we know about */
    public static final String JDBC_POOL_NAME = "ISCoreAudit";

    /** Status value in DB indicating a start event */
    public static final String STATUS_START = "1";

    /** Status value in DB indicating an end event */
    public static final String STATUS_END = "2";

    private static final Calendar gmtCal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

    private final String _name;

    /**
     * Supplies both the table name used in every FROM clause and the field types that decide which
     * columns are selected and which IData keys they fill.
     */
    private final IWmAuditRecordType _recordType;

    /**
     * Source of every connection; each public query method returns its connection here after
     * committing.
     */
    private final IJDBCConnPool _pool;
    
    /**
     * Pattern used to format and parse timestamps in getContextId, getDateTime and dateToLong.
     */
    public static final String DATE_FORMAT = "yyyy/MM/dd HH:mm:ss.SSS";
    /**
     * Config property that, when true, adds a SERVERID = ? filter bound to the audit server id in
     * read and readBar.
     */
    public static final String WATT_SERVER_SERVICEMONITOR_QUERYONSERVERID = "watt.server.serviceMonitor.queryOnServerId";

    public ServiceMonitorJDBCReader(IJDBCConnPool pool, String name, IWmAuditRecordType recordType) {
        _pool = pool;
        _name = name;
        _recordType = recordType;
    }

    /**
     * Returns one IData per start row, with its matching end row merged in. minEntries acts as an
     * offset: the first minEntries rows are skipped. After that, count grows only on non-start
     * rows, so maxEntries limits end rows, not results. For example, with minEntries 2 and
     * maxEntries 3, rows 1 and 2 are skipped, and the loop stops right after the second end row
     * pushes count to 4. A maxEntries of 0 means no limit. Start rows have no limit of their own.
     */
    public List<IData> read(String serviceName, String contextId, Date startDate, Date endDate, int minEntries, int maxEntries, String sortBy, String order, boolean pipeline, boolean parent) throws Exception {
    	List<IData> entries = new ArrayList<>();
    	// Holds end rows read before their start row, so they can be matched once all rows are in.
    	List<IData> unProcessed = new ArrayList<>();

        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;

        try {
            conn = _pool.getConnection();

            // Form query with wild cards in here.
            String sqlCmdPrepared = createSqlString(serviceName, contextId, startDate, endDate, sortBy, order, pipeline, parent);
            statement = conn.prepareStatement(sqlCmdPrepared);

            // Add the value in for the wild cards
            int paramIndex = 1;
            // Check if the server id is required in the query.
            boolean queryOnServerId = Config.getBooleanProperty(false, WATT_SERVER_SERVICEMONITOR_QUERYONSERVERID); 
            if (queryOnServerId) {
            	statement.setString(paramIndex++ , AuditLogManager.getAuditServerId());
            }
            
            if (serviceName != null) {
                statement.setString(paramIndex++, serviceName);
            }

            if (contextId != null) {
                statement.setString(paramIndex++, contextId);
            }

            if (startDate != null) {
                statement.setTimestamp(paramIndex++, new Timestamp(startDate.getTime()));
            }

            if (endDate != null) {
                statement.setTimestamp(paramIndex++, new Timestamp(endDate.getTime()));
            }

            rs = statement.executeQuery();
            IWmAuditFieldType[] fieldTypes;
            int count = 0;
            while (rs.next()) {
                if (count < minEntries) { 
                    count++;
                    continue; 
                }
                IDataMap entry = new IDataMap();
                // Field types are read again for each row. Those that are not AuditFieldType give
                // a null key, so readField ignores them.
                fieldTypes = _recordType.getFieldTypes();

                for (IWmAuditFieldType fieldType : fieldTypes){
                    // Calculate the field to put data in on the IData
                    String dataFieldName = null;
                    if (fieldType instanceof AuditFieldType) {
                        dataFieldName = ((AuditFieldType)fieldType).getSourceKey();
                    }                    
                    
                    // Skip blob unless the pipeline was requested
                    if (Types.BLOB != fieldType.getJdbcType()) {
                        readField(rs, entry, fieldType, dataFieldName, fieldType.getColumnName());
                    } else if (pipeline) {
                        // Pipeline column is a blob.
                        setPipeline(rs, entry, dataFieldName, fieldType.getColumnName());    
                    }
                }
                
                // Relies on one field type having the source key "status". getAsNonEmptyString's
                // result is used with no null check.
                String status = entry.getAsNonEmptyString("status");
                
                // A start row opens a new result entry. Any other status is treated as an end row
                // and merged into the first entry with the same contextID.
                if (status.equalsIgnoreCase(STATUS_START)) {
                    entries.add(entry.getIData());
                }
                else { // Find the row it belongs to and add the ending data
                    	if(!mergeRow(entries,entry.getIData())) {
                    		unProcessed.add(entry.getIData());
                          	}
                    	// Only end rows count toward the maxEntries limit once the minEntries
                    	// offset has been passed.
                    	count++;
                }
                if((maxEntries !=0 ) && count > maxEntries) {
                	break ; 
                }	
            }
            
            // Second pass for end rows whose start row came later in result order. Rows that still
            // find no match are not added to the results.
            if (!unProcessed.isEmpty()) {
            	for (IData entry : unProcessed) {
            		mergeRow(entries,entry);
            	}

            }

        }
        finally {
            if (rs != null) rs.close();
            if (statement != null) statement.close();
            if (conn != null) {
                // The commit runs even when the query failed, before the connection goes back to
                // the pool. The result set and statement are closed first.
                conn.commit();
                _pool.releaseConnection(conn);
            }
        }
        return entries;

    }


    /**
     * Lists every start row for the service, keyed by contextID and parentContextId, with
     * startTime in epoch millis. A matching end row, found by contextID, adds endTime. This query
     * has no server-id filter. A null INSERTTIMESTAMP would fail at ts.getTime(), and a null
     * STATUS at equalsIgnoreCase.
     */
    public List<IData> getContextId(String serviceName) throws SQLException, ParseException {
    	List<IData> entries = new ArrayList<>();
    	List<IData> unProcessed = new ArrayList<>();
    	
    	 Connection conn = null;
         PreparedStatement statement = null;
         ResultSet rs = null;
         
         try {
        	 conn = _pool.getConnection();
        	 String sqlCmdPrepared = "select CONTEXTID, PARENTCONTEXTID, INSERTTIMESTAMP, STATUS from " + _recordType.getName() + " where SERVICENAME = ?";
        	 statement = conn.prepareStatement(sqlCmdPrepared);
        	 statement.setString(1, serviceName);
             rs = statement.executeQuery();
             
             while (rs.next()) {
            	 IDataMap entry = new IDataMap();
            	 String contextId = rs.getString("CONTEXTID");
            	 entry.put("contextID", contextId);
            	 
            	 String parentContextId = rs.getString("PARENTCONTEXTID");
            	 entry.put("parentContextId", parentContextId);
            	 
            	 Timestamp ts = rs.getTimestamp("INSERTTIMESTAMP");
            	 Date date = new Date(ts.getTime());
            	 // The timestamp is formatted in GMT, as dateToLong parses the text, so the stored
            	 // millis are those of the timestamp whatever the default zone.
            	 SimpleDateFormat sd = new SimpleDateFormat(DATE_FORMAT);
            	 sd.setTimeZone(TimeZone.getTimeZone("GMT"));
            	 String dateStr = sd.format(date);
            	 long auditTime = dateToLong(dateStr);
            	 String status = rs.getString("STATUS");
            	 if (status.equalsIgnoreCase(STATUS_START)) {
            		 entry.put("startTime", auditTime);
            		 
            		 entries.add(entry.getIData());
            	 }
            	 else {
            		 entry.put("endTime", auditTime);
            		 // End rows with no start row yet are held back and retried after the loop.
            		 // Those that still find no match are dropped.
            		 if(!mergeRowsforEndDate(entries, entry.getIData())) {
                 		unProcessed.add(entry.getIData());
                       	}

            	 }
             }
             
             if (!unProcessed.isEmpty()) {
             	for (IData entry : unProcessed) {
             		mergeRowsforEndDate(entries,entry);
             	}


             }
         }
         finally {
             if (rs != null) rs.close();
             if (statement != null) statement.close();
             if (conn != null) {
                 conn.commit();
                 _pool.releaseConnection(conn);
             }
         }
         
    	return entries;
    }
    
    /**
     * Copies endTime from the end entry onto the first entry in the list with the same contextID,
     * defaulting to 0 when absent. Returns false when no entry matches, so the caller can retry
     * later.
     */
    public boolean mergeRowsforEndDate(List<IData> entries, IData entry) throws ParseException {
    	IDataCursor edc = entry.getCursor();
    	String contextId = IDataUtil.getString(edc, "contextID");
    	Iterator<IData> it = entries.iterator(); 
       
    	
    	while (it.hasNext()) {
		      IData firstRow = it.next(); 
                    IDataCursor edcfirstRow = firstRow.getCursor();
		      String contextIdOrg = IDataUtil.getString(edcfirstRow, "contextID");
		      
		      if (contextId.equals(contextIdOrg)) {				    
			    	  long endTimeStampString = IDataUtil.getLong(edc, "endTime", 0l);
			    	  IDataUtil.put(edcfirstRow, "endTime", endTimeStampString);
			    	  return true;
		      }

	}
	return false;
    }

    /**
     * Finds the first entry with the same contextID and fills it in from the end row. The end
     * row's own startTimestamp string serves as the end time. Duration is taken from the two
     * strings before they are parsed. Status and message are overwritten with the end row's
     * values. Both timestamps are then replaced by epoch millis via dateToLong, so after a merge
     * the entry holds longs, not strings.
     */
    public boolean mergeRow(List<IData> entries, IData entry) throws ParseException {
    	IDataCursor edc = entry.getCursor();
    	String contextId = IDataUtil.getString(edc, "contextID");
    	Iterator<IData> it = entries.iterator(); 
       
    	
    	while (it.hasNext()) {
		      IData firstRow = it.next(); 
                    IDataCursor edcfirstRow = firstRow.getCursor();
		      String contextIdOrg = IDataUtil.getString(edcfirstRow, "contextID");
		      
		      if (contextId.equals(contextIdOrg)) {				    
			    	  String startTimeStampString = IDataUtil.getString(edcfirstRow, "startTimestamp");
			    	  String endTimeStampString = IDataUtil.getString(edc, "startTimestamp");
			    	  // Both timestamps must still be strings in DATE_FORMAT here. The next lines
			    	  // swap them for longs, so this call has to come first.
			    	  String executionDuration =getExecutionDuration(startTimeStampString, endTimeStampString);
			    	  IDataUtil.put(edcfirstRow, "duration", executionDuration);
			    	  IDataUtil.put(edcfirstRow, "status", IDataUtil.getString(edc, "status"));
			    	  IDataUtil.put(edcfirstRow, "startTimestamp", dateToLong(startTimeStampString));
			    	  IDataUtil.put(edcfirstRow, "endTimestamp", dateToLong(endTimeStampString));
			    	  IDataUtil.put(edcfirstRow, "message", IDataUtil.getString(edc, "message"));
			    	  return true;
		      }

	}
	return false;
    }

    
    /**
     * Returns one IData per distinct non-start STATUS, with the number of rows in the
     * AUDITTIMESTAMP window. The document counts are always 0. The window is open at both ends:
     * rows exactly at startDate or endDate are excluded.
     */
    public List<IData> readBar(String serviceName, Date startDate, Date endDate, boolean isprocessed) throws Exception {
        List<IData> resultStatusList = new ArrayList<IData>();
        Connection conn = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
            conn = _pool.getConnection();
            // Form query with wild cards in here.
            StringBuilder queryString = new StringBuilder();
            queryString.append("select STATUS") ;
            queryString.append(", count(STATUS) as STATUS_COUNT");
            queryString.append(" from " + _recordType.getName()) ;
            // Excludes start events, so each execution is counted once, by its end status.
            queryString.append(" where STATUS <> 1" );
            // Check if the server id is required in the query.
            boolean queryOnServerId = Config.getBooleanProperty(false, WATT_SERVER_SERVICEMONITOR_QUERYONSERVERID); 
            if (queryOnServerId) {
            	queryString.append(" AND SERVERID = ? ");
            }
            
            // Unlike read, a blank or whitespace-only service name adds no filter here, and the
            // same test guards the bind below so placeholders stay in step.
            if(serviceName != null && serviceName.trim().length() > 0) {
                queryString.append(" AND SERVICENAME = ? ");
            }
            // Both timestamp placeholders are always in the SQL, so binding below matches only
            // when both dates are given.
            queryString.append("  AND AUDITTIMESTAMP > ? AND AUDITTIMESTAMP < ? group by STATUS");
            statement = conn.prepareStatement(queryString.toString());
            // Add the value in for the wild cards
            int paramIndex = 1;
            if (queryOnServerId) {
            	statement.setString(paramIndex++ , AuditLogManager.getAuditServerId());
            }
            if(serviceName != null && serviceName.trim().length() > 0) {
                statement.setString(paramIndex++, serviceName);
            }
            if (startDate != null) {
                statement.setTimestamp(paramIndex++, new Timestamp(startDate.getTime()));
            }
            if (endDate != null) {
                statement.setTimestamp(paramIndex++, new Timestamp(endDate.getTime()));
            }
            rs = statement.executeQuery();
            while (rs.next()) {
                IDataMap resultStatusValue = new IDataMap();
                resultStatusValue.put("status", rs.getInt("STATUS"));
                resultStatusValue.put("numberOfExecutions", rs.getInt("STATUS_COUNT"));
                resultStatusValue.put("successfulDocumentCount", 0);
                resultStatusValue.put("failedDocumentCount", 0);
                resultStatusList.add(resultStatusValue.getIData());
            }
        }
        finally {
            if (rs != null) rs.close();
            if (statement != null) statement.close();
            if (conn != null) {
                conn.commit();
                _pool.releaseConnection(conn);
            }
        }
        return resultStatusList;
    }


    /**
     * Copies one column into the entry under dataFieldName. VARCHAR and CHAR are copied as
     * strings, TIMESTAMP as a GMT date-time string, and DECIMAL as the string form of its int
     * value, so fractions are dropped. Any other JDBC type is left out.
     */
    protected void readField(ResultSet rs, IDataMap entry, IWmAuditFieldType fieldType, String dataFieldName, String dbColumnName) throws SQLException {
        // Skip fields we don't put on the IData
        if (dataFieldName == null) {
            return;
        }
        int jdbcType = fieldType.getJdbcType();
        if ((jdbcType == Types.VARCHAR) || (jdbcType == Types.CHAR)) {
            String value = rs.getString(dbColumnName);
            entry.put(dataFieldName, value);
        }
        else if (jdbcType == Types.TIMESTAMP) {
            // A per-call GMT calendar makes the driver read the stored value as GMT, matching the
            // GMT string produced below. A null column would fail at ts.getTime().
            Timestamp ts = rs.getTimestamp(dbColumnName, Calendar.getInstance(TimeZone.getTimeZone("GMT")));
            Date date = new Date(ts.getTime());
            // Format as a GMT date time string
            String dateStr = DateUtils.getGmtDateTimeString(date);
            entry.put(dataFieldName, dateStr);
        }
        else if (jdbcType == Types.DECIMAL) {
            // getInt returns 0 for SQL NULL, so a null DECIMAL column becomes "0".
            int intValue = rs.getInt(dbColumnName);
            entry.put(dataFieldName, String.valueOf((intValue)));
        }

    }

    /**
     * Builds the SELECT for read. Columns come from the record type's field types; blob columns
     * are included only when pipeline is true, and null column names are skipped. Filters are
     * joined with AND in a fixed order: SERVERID, SERVICENAME, CONTEXTID or PARENTCONTEXTID, then
     * the INSERTTIMESTAMP bounds. For example, serviceName "svc" plus a startDate gives "SELECT
     * c1, c2 FROM T WHERE SERVICENAME = ? AND INSERTTIMESTAMP > ?".
     */
    protected String createSqlString(String serviceName, String contextId, Date startDate, Date endDate, String sortBy, String order, boolean pipeline, boolean parent) {
        boolean queryOnServerId = Config.getBooleanProperty(false, WATT_SERVER_SERVICEMONITOR_QUERYONSERVERID);
    	StringBuilder sb = new StringBuilder("SELECT ");
        List<String> fields = new ArrayList<String>();
        IWmAuditFieldType[] fieldTypes = _recordType.getFieldTypes();
        for (IWmAuditFieldType fieldType : fieldTypes){
            // Skip blob unless the pipeline was requested
            if (pipeline || Types.BLOB != fieldType.getJdbcType()) {
                fields.add(fieldType.getColumnName());
            }
        }

        // sb is SELECT fieldname1, fieldname2, fieldnameN
        boolean isFirst = true;
        for (String field : fields) {
            if (field != null) {
                if (isFirst) {
                    isFirst = false;
                }
                else {
                    sb.append(", ");
                }
                sb.append(field);
            }
        }

        sb.append(" FROM ");
        sb.append(_recordType.getName());
        boolean isAndRequiredOnQuery = false;

        // The WHERE clause is added when the SERVERID filter or at least one of these filters
        // is given.
        if (queryOnServerId || (serviceName != null) || (startDate != null) || (endDate != null) || (contextId != null)) {
            sb.append(" WHERE ");
            // isAndRequiredOnQuery records that a condition has been written, so each later one is
            // prefixed with AND and the clause never starts with one.
            if(queryOnServerId) {
            	sb.append("SERVERID");
                sb.append("= ?");
                isAndRequiredOnQuery = true;
            }
            
            if (serviceName != null) {
            	if (isAndRequiredOnQuery) {
            		sb.append(" AND ");
            	}
                sb.append("SERVICENAME");
                sb.append(" = ?");
                isAndRequiredOnQuery = true;
            }

            if (contextId != null) {
            	if (isAndRequiredOnQuery) {
                    sb.append(" AND ");
                }
                // parent switches the contextId filter to PARENTCONTEXTID, which finds the rows
                // started under that context.
                if(parent) {
                    sb.append("PARENTCONTEXTID");
                }
                else {
                    sb.append("CONTEXTID");
                }
                sb.append(" = ?");
                isAndRequiredOnQuery = true;
            }

            if (startDate != null) {
            	if (isAndRequiredOnQuery) {
            		sb.append(" AND ");
                }
                sb.append("INSERTTIMESTAMP");
                sb.append(" > ?");
                isAndRequiredOnQuery = true;
            }

            // This is the last condition, so the flag is not updated after it.
            if (endDate != null) {
            	if (isAndRequiredOnQuery) {
            		sb.append(" AND ");
                }
                sb.append("INSERTTIMESTAMP");
                sb.append(" < ?");
            }
        }
        // Any non-empty sortBy other than START_TIMESTAMP (case ignored) sorts by SERVICENAME. An
        // order that is neither ASC nor DESC leaves the database default direction.
        if ((sortBy != null) && (!sortBy.isEmpty())) {
            sb.append(" ORDER BY ");
            if (sortBy.equalsIgnoreCase("START_TIMESTAMP")) {
                sb.append("INSERTTIMESTAMP");
            }
            else {
                sb.append("SERVICENAME");
            }
            if ((order != null) && (!order.isEmpty())){
                String direction = order.trim();
                if (direction.equalsIgnoreCase("ASC")) {
                    sb.append(" ASC");
                }
                else if (direction.equalsIgnoreCase("DESC")) {
                    sb.append(" DESC");
                }
            }
        }
        return sb.toString();
    }

    // check if it is Pipeline column and if so, put it in iData
    private void setPipeline(ResultSet rs, IDataMap entry, String dataFieldName, String dbColumnName) throws SQLException {
        String pipelineStr = null;
        // Only the column named PIPELINE is read; any other blob column is ignored even when
        // pipeline is requested.
        if (!dbColumnName.equalsIgnoreCase("PIPELINE")) {
            return;
        }
        Blob blob = rs.getBlob(dbColumnName);
        if (blob != null) {
            // Reads the whole blob, casting its length to int, and decodes the bytes with the
            // platform default charset.
            byte[] bytes = blob.getBytes(1, (int)blob.length());
            pipelineStr = new String(bytes);
            entry.put(dataFieldName, pipelineStr);
        }
    }


    /**
     * Formats end minus start as hours:minutes:seconds.millis. For example, 3,725,042 ms gives 1
     * h, 62 − 60 = 2 min, 3725 − 3720 = 5 s and 42 ms, so "01:02:05.42". The millisecond field is
     * padded to only two digits, so 7 ms shows as "07" and 123 ms as "123". A negative duration
     * yields negative fields.
     */
    private static String getExecutionDuration(String startTimeStampString, String endTimeStampString) throws ParseException {
        DateTime startTimeStamp = getDateTime(startTimeStampString);
        DateTime endTimeStamp = getDateTime(endTimeStampString);
        Duration executionDuration = new Duration(startTimeStamp, endTimeStamp);
        long durationInMilli = executionDuration.getMillis();

        return String.format("%02d:%02d:%02d.%02d",
                TimeUnit.MILLISECONDS.toHours(durationInMilli),
                TimeUnit.MILLISECONDS.toMinutes(durationInMilli) -
                TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(durationInMilli)),
                TimeUnit.MILLISECONDS.toSeconds(durationInMilli) -
                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(durationInMilli)),
                TimeUnit.MILLISECONDS.toMillis(durationInMilli) -
                TimeUnit.SECONDS.toMillis(TimeUnit.MILLISECONDS.toSeconds(durationInMilli)));
    }

    /**
     * Parses in the default time zone, unlike dateToLong. Both ends of a duration are parsed the
     * same way.
     */
    private static DateTime getDateTime(String startTimeStampString) throws ParseException {
        SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
        Date date = format.parse(startTimeStampString);
        return new DateTime(date.getTime());
    }
    
    /**
     * Parses a DATE_FORMAT string as GMT and returns epoch millis. For example, "1970/01/01
     * 00:00:01.500" gives 1500. Text that does not match throws ParseException.
     */
    public static long dateToLong(String dateStr) throws ParseException {
        SimpleDateFormat sd = new SimpleDateFormat(DATE_FORMAT);
        sd.setTimeZone(TimeZone.getTimeZone("GMT"));
		Date date = sd.parse(dateStr);
		
		return date.getTime();
	}

}
