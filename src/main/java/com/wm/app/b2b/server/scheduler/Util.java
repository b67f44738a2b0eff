/*
 * Helpers for the scheduler's JDBC access and configuration: reading and binding timestamps
 * through a UTC calendar, dumping the scheduler table into nested maps for inspection, looking up
 * an installed component's level, turning version strings into comparable numbers, and reading or
 * saving configuration properties. Queries run through QueryTransaction, which is closed after a
 * successful read and removed on failure.
 */
package com.wm.app.b2b.server.scheduler;

import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util
{
    public static Calendar getUTCCalendar()
    {
        // A fresh calendar each call, so callers never share one; JDBC uses its zone to read and
        // write timestamps as UTC instead of in the JVM default zone.
        Calendar cal = Calendar.getInstance();
        cal.setTimeZone(TimeZone.getTimeZone("UTC"));
        return cal;
    }
    
    public static Timestamp getUTCTimestamp(ResultSet rs, int column) throws SQLException
    {
        Calendar utcCal = getUTCCalendar();
        return rs.getTimestamp(column, utcCal);
    }
    
    public static Timestamp getUTCTimestamp(ResultSet rs, String columnName) throws SQLException
    {
        Calendar utcCal = getUTCCalendar();
        return rs.getTimestamp(columnName, utcCal);
    }
    
    public static void setUTCTimestamp(PreparedStatement ps, int column, Timestamp ts) throws SQLException
    {
        Calendar utcCal = getUTCCalendar();
        ps.setTimestamp(column, ts, utcCal);
    }
    
    public static void setUTCTimestamp(PreparedStatement ps, int column, long time) throws SQLException
    {
        Timestamp ts = new Timestamp(time);
        Calendar utcCal = getUTCCalendar();
        ps.setTimestamp(column, ts, utcCal);
    }
    
    /**
     * Reads all rows of the scheduler table, keyed by row number.
     * 
     * @return the rows, or null on error
     */
    public static IDataMap fetchDatabase()
    {
    	IDataMap data = new IDataMap();
    	QueryTransaction t = null;
        try
        {
    		t = new QueryTransaction(ScheduleDB.dumpString());
    		ResultSet rs = t.execute();
            // Keys are "0", "1", … in the order the dump query returns rows.
            int rowNum = 0;
            while (rs.next())
            {
            	IDataMap rowData = fetchRow(rs);
                data.put(String.valueOf(rowNum), rowData);
                rowNum++;
            }
			t.close();
            return data;
        }
        catch(Exception e)
        {
        	// The error is logged here, so callers see only the null return.
        	handleException(e);
        	Transaction.remove(t);
            return null;
        }
    }
    
    public static IDataMap fetchRow(ResultSet rs) throws SQLException {
        IDataMap rowData = new IDataMap();
        // Result column i is stored under DBType.COLUMNS[i-1], so the dump query must return
        // columns in exactly that order and count.
        for (int columnIndex = 1; columnIndex <= DBType.COLUMNS.length; columnIndex++)
        {
            String columnName = DBType.COLUMNS[columnIndex - 1];
            Object value = fetchValue(rs, columnIndex);
            rowData.put(columnName, value);
        }
        return rowData;
	}

	public static Object fetchValue(ResultSet rs, int columnIndex) throws SQLException {
		// SQL NULL yields null; any other value becomes a map describing it.
		Object o = rs.getObject(columnIndex);
		if (o == null) return null;
		IDataMap dm = new IDataMap();
		dm.put("o.string", o.toString());
		dm.put("o.class", o.getClass().toString());
		// Timestamps are recorded twice, as read in the default zone (ts.*) and with a UTC
		// calendar (tx.*), so a time-zone shift shows as a difference between the two millis.
		if (o instanceof Timestamp) {
			Timestamp ts = (Timestamp) o;
			dm.put("ts.time", Long.valueOf(ts.getTime()));
			dm.put("ts.gmt", ts.toGMTString());
			Timestamp tx = getUTCTimestamp(rs, columnIndex);
			dm.put("tx.time", Long.valueOf(tx.getTime()));
			dm.put("tx.gmt", tx.toGMTString());
		}
		return dm.getIData();
	}

	public static void handleException(Exception ex) {
		if (ScheduleManager.debugEnabled()) {
			ScheduleManager.debug("Util.fetchDatabase: exception: " + ex.getMessage());
		}
		Server.logError(ex);
	}
    
    public static String getStackTrace(Throwable t)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }
    
	public static Boolean getBooleanProperty(String propertyName, boolean defaultValue) {
		return Config.getBooleanProperty(defaultValue, propertyName);
	}
	
	public static void updateConfig(String propertyName, Object value) {
		Config.setProperty(propertyName, value);
		try {
            // The property is set in memory first; a failed save is only logged and not thrown.
            Server.saveConfiguration();
        }
        catch(IOException ioe)
        {
            Server.logError(ioe);
        }
	}
	
	public static String getInstalledComponentLevel(String desc) {
        boolean debugEnabled = ScheduleManager.debugEnabled();
        // escape quotes so the description cannot break out of the SQL literal
        String safeDesc = String.valueOf(desc).replace("'", "''");
        // Newest event first by COMPONENT_EVENT_ID, so only the latest INSTALL or UNINSTALL row
        // decides the result.
        String q = "SELECT COMPONENT_EVENT,COMPONENT_LEVEL FROM COMPONENT_EVENT WHERE COMPONENT_DESC = '" + safeDesc + "' AND (COMPONENT_EVENT = 'INSTALL' OR COMPONENT_EVENT = 'UNINSTALL') ORDER BY COMPONENT_EVENT_ID DESC";
        QueryTransaction t = null;
        try
        {
            t = new QueryTransaction(q); 
            if (debugEnabled)
                ScheduleManager.debug("t: " + t);
            
            ResultSet r = t.execute();
            if (r.next()) {
            	String evt = r.getString("COMPONENT_EVENT");
            	if (debugEnabled)
            		ScheduleManager.debug("evt: " + evt);
            	// A latest INSTALL gives its level; a latest UNINSTALL gives null even when an
            	// older install exists.
            	if (evt.equals("INSTALL")) {
            		String level = r.getString("COMPONENT_LEVEL");
            		if (debugEnabled)
            			ScheduleManager.debug("level: " + level);
            		return level;
            	}
            	else {
            		if (debugEnabled)
            			ScheduleManager.debug("no installed: " + desc);
            		return null;
            	}
            }
            else {
            	if (debugEnabled)
            		ScheduleManager.debug("no components installed");
            	return null;
            }
        }
        catch (Exception ex)
        {
        	if (debugEnabled)
        		ScheduleManager.debug(ex);
            Transaction.remove(t);
            throw new RuntimeException(ex);
        }
        finally
        {
            // The finally block closes t on every path, including after a failure.
            if (t !=null)
                t.close();
        }	
	}
	
	public static Long versionToNumber(String str) {
		// Up to four number groups: major, optional minor and third part, optional fix number;
		// absent groups count as 0.
		String re = "v?(\\d+)(?:\\.(\\d+)(?:\\.(\\d+))?)?(?:.fix(\\d+))?";
		Pattern pat = Pattern.compile(re);
		Matcher matcher = pat.matcher(str);
		if (matcher.matches()) {
			Long number = 0L;
			int n = matcher.groupCount();
			for (int i = 1; i <= n; i++ ){
				String s =  matcher.group(i);
				// Each group takes three decimal places: v10.5.2.fix3 gives 10, 5, 2, 3 and so
				// 10005002003; v9.10 gives 9010000000. A group of 1000 or more carries into the
				// group before it.
				number = number * 1000 + ((s == null || s.isEmpty()) ? 0 : Integer.valueOf(s)); 
			}
			return number;
		}
		// Strings that do not match the whole pattern give null.
		return null;
	}
	
	public static Long getMinuteMask(ResultSet rs, int columnIndex) throws SQLException
    {
        Object obj = rs.getObject(columnIndex);
        
        // Under the standard JDBC mapping NUMERIC columns come back as BigDecimal; longValue drops
        // any fraction.
        if (obj instanceof BigDecimal)
        {
            BigDecimal bd = (BigDecimal)obj;
            return bd.longValue();
        }
        
        // Other types go through getLong, which gives 0 for SQL NULL.
        return rs.getLong(columnIndex);
    }
}
