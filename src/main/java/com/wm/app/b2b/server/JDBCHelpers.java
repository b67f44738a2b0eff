/*
 * Helpers for calling stored procedures and handling SQL text over JDBC. A procedure signature is
 * built into an Arg array, either from the rows of a getProcedureColumns result or from Values
 * records. getCallSql turns that array into a JDBC call escape string, and setParameter binds each
 * value with the setter that fits its SQL type. resultSetToTable copies query rows into a Table of
 * strings. Three scanners walk SQL text and count, highlight or replace the ? markers that lie
 * outside single-quoted literals. All methods are static and share no state.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.util.Table;
import com.wm.util.Values;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

/**
 * Static utility class; getCallSql treats only the first Arg of an array as a possible return
 * value, so both signature builders must keep the return argument in front.
 */
public class JDBCHelpers {
  //Describes one argument of a stored procedure signature: its name,
  //SQL type and direction.
  public static class Arg {
    public String name;
    /**
     * A java.sql.Types code, stored as the int that setParameter switches on.
     */
    public int sqlType;
    public boolean isReturn;
    public boolean isIn;
    public boolean isOut;

    public Arg() {
      this.name = null;
      // Starts as the code DBTypes gives for OTHER until a caller assigns a real type.
      this.sqlType = DBTypes.codeForName("OTHER");
      this.isReturn = false;
      this.isIn = false;
      this.isOut = false;
    }

    /**
     * Reads name, sqlType and direction from one signature record. A missing direction counts as
     * "in", and the match ignores case. Any direction not matched below also stays a plain input.
     */
    public Arg(Values v) {
      this.name = v.getNonEmptyString("name");
      this.sqlType = DBTypes.codeForName(v.getNonEmptyString("sqlType"));
      this.isIn = true;
      this.isReturn = false;
      this.isOut = false;
      
      String dir = v.getNonEmptyString("direction");
      dir = (dir == null) ? "in" : dir.toLowerCase();
      if (dir.equals("out")) {
        this.isIn = false;
        this.isOut = true;
      }
      else if (dir.equals("inout")) {
        // inout keeps isIn true from above and adds isOut.
        this.isOut = true;
      }
      else if (dir.startsWith("return")) {
        this.name = "RETURN_VALUE";
        this.isIn = false;
        this.isOut = true;
        this.isReturn = true;
      }
    }

    /**
     * Produces "name direction typename(code)".
     */
    public String toString() {
      StringBuffer rep = new StringBuffer();
      rep.append(name).append(" ");

      String type = null;
      if (isReturn) {
        type = "rv";
      }

      // This test overwrites the "rv" set above, so a return argument, whose isIn is false and
      // isOut true, prints as "out".
      if (isIn) {
        if (isOut) {
          type = "inout";
        }
        else {
          type = "in";
        }
      }
      else if (isOut) {
        type = "out";
      }
      else {
        type = "unknown";
      }

      rep.append(type).append(" ");
      rep.append(DBTypes.nameForCode(sqlType));
      rep.append("(").append(sqlType).append(")");
      return rep.toString();
    }
  }        

  /**
   * Parse the results of a getProcedureColumns() call to create an argument
   * list.  Look in JDBC documentation for more detail on this call.
   */
  public static Arg[] getProcedureSig(String proc, ResultSet set) throws Exception {
    // Stays null when proc is null, and then the result set is never read.
    Arg[] args = null;
    
    if (proc != null) {
      Arg arg = null;
      Vector v = new Vector();
      int rcode;
      while (set.next()) {
        arg = new Arg();
        // Columns 4, 5 and 6 of a getProcedureColumns row are COLUMN_NAME, COLUMN_TYPE and
        // DATA_TYPE.
        arg.name = set.getString(4);
        rcode = set.getShort(5);
        // A column of unknown kind stops the whole parse with a ServiceException that carries the
        // column name and the procedure name.
        if (rcode == DatabaseMetaData.procedureColumnUnknown) {
          Object subs[] = new Object[] { arg.name,
                                         proc };
          throw new ServiceException(
                      ServiceExceptionBundle.class,
                      ServiceExceptionBundle.JDBCHELPER_UNKNOWN_RETURN_TYPE,
                      "", subs);
        }
        arg.isReturn = rcode == DatabaseMetaData.procedureColumnReturn;
        arg.isIn = rcode == DatabaseMetaData.procedureColumnIn ||
                   rcode == DatabaseMetaData.procedureColumnInOut;
        arg.isOut = rcode == DatabaseMetaData.procedureColumnInOut ||
                    rcode == DatabaseMetaData.procedureColumnOut;
        if (arg.isReturn) {
          // return values always get a fixed name
          arg.name = "RETURN_VALUE";
          arg.isOut = true;
        }
      
        arg.sqlType = set.getShort(6);
        // Result-set columns (procedureColumnResult) set none of the three flags, so they are
        // dropped from the signature.
        if (arg.isReturn || arg.isIn || arg.isOut) {
          // Add the argument to the list
          v.addElement(arg);
        }
      }

      // Arguments keep the row order of the metadata result.
      args = new Arg[v.size()];
      v.copyInto(args);
    }
    
    return args;
  }

  /**
   * Parse the results of a procedure signature Values object to create an
   * argument list for a specific stored procedure.
   */
  public static Arg[] getProcedureSig(String proc, Values[] sig)
    throws Exception {
    
    // A null signature gives null rather than an empty array; each record otherwise becomes one
    // Arg, in order.
    if (sig == null) {
      return null;
    }
    Arg[] argList = new Arg[sig.length];
    for(int i=0; i<sig.length; i++) {
      argList[i] = new Arg(sig[i]);
    }
    return argList;
  }

  public static void printProcedureSig(String proc, Arg[] sig) {
    // Nothing is logged unless the JDBC debug stream is set; output goes through DriverManager's
    // log writer.
    if (JDBCConnection.gDebugStream == null) {
      return;
    }

    if (sig == null) {
      DriverManager.println("No sig available for SP " + proc);
      return;
    }

    DriverManager.println("Sig for SP " + proc);
    for(int i=0; i<sig.length; i++) {
      DriverManager.println("\t" + sig[i].toString());
    }
  }

  /**
   * Build the SQL string for a SP call using the parameter markers (?) based on
   * the submitted argument list and whether there is a return value or not.
   */
  public static String getCallSql(String proc, Arg[] args) {
    // Example: a return arg, then one in arg and one out arg, with proc "p" gives argCount 3 and
    // start 1. The loop runs once for i=1, and the result is "{ ? = call p (?,?)}".
    int argCount = (args != null) ? args.length : 0;
    boolean rv = (argCount > 0) ? args[0].isReturn : false;
    StringBuffer sql = new StringBuffer("{");
    
    if (rv) {
      sql.append(" ? = ");
    }
    
    sql.append("call "); 
    sql.append(proc); 
    
    // The argument list is left out when there are no args, or when the only arg is the return
    // value, giving "{call p}" or "{ ? = call p}".
    if ((argCount != 1 || !rv) && argCount > 0) {
      sql.append(" (");
      int start = rv ? 1 : 0;
      int i;
      // Writes one "?," per argument except the last, which gets the closing "?)".
      for(i=start; i<argCount-1; i++) {
        sql.append("?,");
      }
      sql.append("?)");
    }
    sql.append("}");
    
    return sql.toString();
  }

  /**
   * Convert a ResultSet into a Table
   */
  public static Table resultSetToTable(ResultSet rs) throws SQLException {
    Table table = null;

    // A null result set gives a null Table.
    if (rs != null) {
      String[] colnames = null;
      String[] coltypes = null;
      ResultSetMetaData md = rs.getMetaData();
      // With zero columns the name and type arrays stay null.
      int numCols = md.getColumnCount();

      if (numCols > 0) {
        colnames = new String[numCols];
        coltypes = new String[numCols];
        for(int i=0; i<numCols; i++) {
          // JDBC columns are 1-based, so array slot i reads column i+1.
          colnames[i] = md.getColumnLabel(i+1);
          coltypes[i] = md.getColumnTypeName(i+1);
        }
      }

      // Timestamps are written as month/day/two-digit year, a 12-hour time with AM/PM marker, and
      // the zone name, in the JVM's default time zone.
      SimpleDateFormat dateMask = new SimpleDateFormat("MM/dd/yy hh:mm a z");
      dateMask.setTimeZone(TimeZone.getDefault());
      table = new Table(colnames);  
      Object[] row = null;   

      while(rs.next()) {
        row = new Object[numCols];
        for(int i=0; i<colnames.length; i++) {
          // This is an exact match on the driver's type name; any other column is read with
          // getString, so every cell is a String or null.
          if (coltypes[i].equals("TIMESTAMP")) {
            // timestamps are formatted with the date mask
            Timestamp ts = rs.getTimestamp(i+1);
            row[i] = (ts != null) ? dateMask.format(ts) : null;
          }
          else {
            row[i] = rs.getString(i+1);
          }
        }
        table.addRow(row);
      }
    }

    return table;
  }

  /**
   * Set a parameter on a preparedstatement.  The value passed in is
   * used to set the type defined in the argument list.  Values that
   * are not the proper class for the type are set as normal
   * objects and the driver handles the conversion.  Numeric strings
   * that cannot be parsed are set as SQL NULL.
   */
  public static void setParameter(PreparedStatement stmt, int argIndex,
                                  Object value, int sqlType) throws SQLException {
    // A null value or a Types.NULL type binds SQL NULL with the given type code and skips the
    // switch.
    if (value == null || sqlType == Types.NULL) {
      stmt.setNull(argIndex, sqlType);
      return;
    }
    
    switch(sqlType) {
      case Types.LONGVARCHAR:
      case Types.VARCHAR:
      case Types.CHAR: {
        if (value instanceof String) {
          stmt.setString(argIndex, (String)value);
        }
        else if (value instanceof char[]) {
          char[] cval = (char[])value;
          stmt.setString(argIndex, new String(cval));
        }
        else if (value instanceof byte[]) {
          byte[] bval = (byte[])value;
          // Bytes are decoded with the platform default charset.
          stmt.setString(argIndex, new String(bval));
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break;
      case Types.BINARY:
      case Types.VARBINARY:
      case Types.LONGVARBINARY: {
        if (value instanceof byte[]) {
          stmt.setBytes(argIndex, (byte[])value);
        }
        else if (value instanceof String) {
          // Encoded with the platform default charset.
          stmt.setBytes(argIndex, ((String)value).getBytes());
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break;
      case Types.NUMERIC:
      case Types.DECIMAL: {
        if (value instanceof String) {
          // A string that is not a number is set to NULL, the same way the integer cases are.
          try {
            BigDecimal bd = new BigDecimal((String)value);
            stmt.setBigDecimal(argIndex, bd);
          }
          catch (NumberFormatException e) {
            stmt.setNull(argIndex, sqlType);
          }
        }
        else if (value instanceof BigDecimal) {
          stmt.setBigDecimal(argIndex, (BigDecimal)value);
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break;
      case Types.BIT: {
        if (value instanceof Boolean) {
          stmt.setBoolean(argIndex, ((Boolean)value).booleanValue());
        }
        else if (value instanceof String) {
          // Boolean.valueOf is true only for "true" in any case; any other string, including a
          // number, binds false, not NULL.
          Boolean b = Boolean.valueOf((String)value);
          stmt.setBoolean(argIndex, b.booleanValue());
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break;
      case Types.TINYINT: {
        if (value instanceof Number) {
          // Narrowing keeps the low byte: the number 300 binds as 44. The string "300" instead
          // fails parseByte and binds NULL.
          stmt.setByte(argIndex, ((Number)value).byteValue());
        }
        else if (value instanceof String) {
          try {
            stmt.setByte(argIndex, Byte.parseByte((String)value));
          }
          catch (NumberFormatException e) {
            stmt.setNull(argIndex, sqlType);
          }
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break; 
      case Types.BIGINT: {
        if (value instanceof Number) {
          stmt.setLong(argIndex, ((Number)value).longValue());
        }
        else if (value instanceof String) {
          try {
            stmt.setLong(argIndex, Long.parseLong((String)value));
          }
          catch (NumberFormatException e) {
            stmt.setNull(argIndex, sqlType);
          }
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break; 
      case Types.SMALLINT: {
        if (value instanceof Number) {
          // shortValue keeps the low 16 bits, so 70000 binds as 4464, while an out-of-range string
          // binds NULL.
          stmt.setShort(argIndex, ((Number)value).shortValue());
        }
        else if (value instanceof String) {
          try {
            stmt.setShort(argIndex, Short.parseShort((String)value));
          }
          catch (NumberFormatException e) {
            stmt.setNull(argIndex, sqlType);
          }
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break; 
      case Types.INTEGER: {
        if (value instanceof Number) {
          // Longs and doubles are truncated by intValue; a fractional string such as "1.5" fails
          // parseInt and binds NULL.
          stmt.setInt(argIndex, ((Number)value).intValue());
        }
        else if (value instanceof String) {
          try {
            stmt.setInt(argIndex, Integer.parseInt((String)value));
          }
          catch (NumberFormatException e) {
            stmt.setNull(argIndex, sqlType);
          }
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break; 
      case Types.REAL: {
        if (value instanceof Number) {
          stmt.setFloat(argIndex, ((Number)value).floatValue());
        }
        else if (value instanceof String) {
          try {
            // Float.valueOf also accepts forms such as "NaN", "Infinity" and "1e3", which then
            // bind as floats.
            Float f = Float.valueOf((String)value);
            stmt.setFloat(argIndex, f.floatValue());
          }
          catch (NumberFormatException e) {
            stmt.setNull(argIndex, sqlType);
          }
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break; 
      case Types.DOUBLE: 
      case Types.FLOAT: {
        if (value instanceof Number) {
          stmt.setDouble(argIndex, ((Number)value).doubleValue());
        }
        else if (value instanceof String) {
          try {
            Double d = Double.valueOf((String)value);
            stmt.setDouble(argIndex, d.doubleValue());
          }
          catch (NumberFormatException e) {
            stmt.setNull(argIndex, sqlType);
          }
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break; 
      case Types.DATE: {
        // Only a java.sql.Date uses setDate; a java.util.Date or a string goes to setObject, and
        // the driver decides the conversion.
        if (value instanceof java.sql.Date) {
          stmt.setDate(argIndex, (java.sql.Date)value);
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break; 
      case Types.TIME: {
        if (value instanceof Time) {
          stmt.setTime(argIndex, (Time)value);
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break; 
      case Types.TIMESTAMP: {
        if (value instanceof Timestamp) {
          stmt.setTimestamp(argIndex, (Timestamp)value);
        }
        else {
          stmt.setObject(argIndex, value);
        }
      } break;
      // Every other type code is left entirely to the driver's setObject conversion.
      default: {
        stmt.setObject(argIndex, value);
      } break;
    }
  }

  /**
   * Get the number of parameter markers in a SQL string.  We keep track
   * of literal strings in single quotes so we dont count parms in a string.
   */
  public static int countParameters(String sql) {
    int paramCount = 0;
    boolean inQuote = false;
    // A null string counts zero markers.
    if (sql != null) {
      for(int i=0; i<sql.length(); i++) {
        switch(sql.charAt(i)) {
          // Each quote flips the state, so an escaped '' flips twice and leaves it unchanged.
          // Example: "select ? from t where a = '?'" counts 1.
          case '\'':
            inQuote = !inQuote;
            break;
          case '?':
            if (!inQuote) {
              ++paramCount;
            }
            break;
        }
      }
    }

    return paramCount;
  }
  
  /** Highlights parameters in the input SQL string and returns their count.
   */
  public static int countAndHighlightParameters(StringBuffer sqlbuf) {
    if (sqlbuf == null) {
      return 0;
    }

    int paramCount = 0;
    char c;
    String sql = sqlbuf.toString();
    
    boolean inQuote = false;
    // The buffer is emptied and rebuilt from the copy taken above, so the caller's buffer holds
    // the rewritten text.
    sqlbuf.setLength(0);
    
    for(int i=0; i<sql.length(); i++) {
      c = sql.charAt(i);
      
      switch(c) {
        // Falls through to default so the quote character itself is still appended.
        case '\'':
          inQuote = !inQuote;
        default:
          sqlbuf.append(c);
          break;
        case '?':
          if (!inQuote) {
            // Each counted marker is wrapped in HTML bold and underline tags.
            sqlbuf.append("<B><U>?</U></B>");
            paramCount++;
          }
          else {
            sqlbuf.append("?");
          }
          break;
      }
    }
    return paramCount;
  }
  
  /** Replaces parameters in the input SQL string with the supplied value.
   */
  public static void replaceParameters(StringBuffer sqlbuf, Object[] paramValues) throws SQLException {
    if (sqlbuf == null) {
      return;
    }

    int paramCount = 0;
    char c;
    String sql = sqlbuf.toString();
    
    boolean inQuote = false;
    // The buffer is cleared before scanning, so after the exception below it holds only the text
    // up to the failing marker.
    sqlbuf.setLength(0);
    
    for(int i=0; i<sql.length(); i++) {
      c = sql.charAt(i);
      
      switch(c) {
        case '\'':
          inQuote = !inQuote;
        default:
          sqlbuf.append(c);
          break;
        case '?':
          if (!inQuote) {
            // Fails when there are more unquoted markers than values; extra values are ignored.
            if (paramValues == null || paramCount > paramValues.length - 1) {
              throw new SQLException("Not enough arguments supplied to fill in paramters.");
            }              
            sqlbuf.append("'");
            // quotes inside the value are doubled so it stays one literal
            sqlbuf.append(String.valueOf(paramValues[paramCount++]).replace("'", "''"));
            sqlbuf.append("'");
          }
          else {
            sqlbuf.append("?");
          }
          break;
      }
    }
  }
}
