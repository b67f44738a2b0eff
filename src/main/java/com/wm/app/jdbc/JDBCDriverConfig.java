/*
 * Holds a JDBC driver definition (alias, driver class name, maximum connections and description)
 * and converts it to and from an IData record keyed by the constant names below. setFromData and
 * getAsData use the same keys and value types, so a record produced by one can be read back by the
 * other; loadDriver then loads the stored driver class after a feature check.
 */
package com.wm.app.jdbc;

import com.zallador.msc.Features;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.util.BasisSQLException;

import java.sql.SQLException;

public class JDBCDriverConfig implements IJDBCDriverConfig
{
  private String _alias = null;

  private String _jdbcDriver = null;
  /**
   * Keeps the default of 1 when a record has no maxConns key.
   */
  private int _maxConns = 1;
  private String _description = null;

  /**
   * The maxConns value travels as an Integer and the other three as strings.
   */
  private static final String ALIAS = "alias";
  private static final String JDBCDRIVER = "jdbcDriver";
  private static final String MAXCONNS = "maxConns";
  private static final String DESCRIPTION = "description";

  /////////////////////////////////////////////////////////
  // setFromData
  /////////////////////////////////////////////////////////
  public void setFromData( IData data )
  {
    // Each key is compared with all four names; unrecognized keys are skipped and missing keys
    // leave the current values in place. A maxConns value must be an Integer or the cast fails.
    IDataCursor cursor = data.getCursor();

    while( cursor.next() )
    {
      // compare the keys ...
      String key = cursor.getKey();
      if( key.equals(ALIAS) )
        _alias = (String) cursor.getValue();
      if( key.equals(JDBCDRIVER) )
        _jdbcDriver = (String) cursor.getValue();
      if( key.equals(MAXCONNS) )
        _maxConns = ((Integer) cursor.getValue()).intValue();
      if( key.equals(DESCRIPTION) )
        _description = (String) cursor.getValue();
    }
    cursor.destroy();
    return;
  }

  /////////////////////////////////////////////////////////
  // getAsData
  /////////////////////////////////////////////////////////
  public IData getAsData()
  {
    // Writes all four keys in a fixed order, including null values for unset fields.
    IData data = (IData) JDBCBasicData.create();
    IDataCursor cursor = data.getCursor();

    cursor.insertAfter(ALIAS,_alias);
    cursor.insertAfter(JDBCDRIVER,_jdbcDriver);
    cursor.insertAfter(MAXCONNS,new Integer(_maxConns));
    cursor.insertAfter(DESCRIPTION,_description);

    cursor.destroy();
    return data;
  }

  /////////////////////////////////////////////////////////
  // getName
  /////////////////////////////////////////////////////////
  public String getName()
  {
    return _alias;
  }

  /////////////////////////////////////////////////////////
  // setName
  /////////////////////////////////////////////////////////
  public void setName( String name )
  {
    _alias = name;
  }

  /////////////////////////////////////////////////////////
  // getDriverClass
  /////////////////////////////////////////////////////////
  public String getDriverClass()
  {
    return _jdbcDriver;
  }

  /////////////////////////////////////////////////////////
  // setDriverClass
  /////////////////////////////////////////////////////////
  public void setDriverClass( String c )
  {
    _jdbcDriver = c;
  }

  /////////////////////////////////////////////////////////
  // getMaxConn
  /////////////////////////////////////////////////////////
  public int getMaxConn()
  {
    return _maxConns;
  }

  /////////////////////////////////////////////////////////
  // setMaxConn
  /////////////////////////////////////////////////////////
  public void setMaxConn( int m )
  {
    _maxConns = m;
  }

  /////////////////////////////////////////////////////////
  // getDescription
  /////////////////////////////////////////////////////////
  public String getDescription()
  {
    return _description;
  }

  /////////////////////////////////////////////////////////
  // setDescription
  /////////////////////////////////////////////////////////
  public void setDescription( String desc )
  {
    _description = desc;
  }

////////////////////////////////////////////////////////////////////
// LOAD THE DRIVER CLASS
  void loadDriver() throws SQLException
  {
    // LICENSE CHECK - if the alias being loaded has the class name indicating that it's the DataDirect
    // driver...verify that this feature is currently available
    if (_jdbcDriver.startsWith("com.wm.dd.jdbc")) {
      // Driver class names under com.wm.dd.jdbc require the DD-CJDBC feature, which is checked
      // before the class is loaded; _jdbcDriver must be set before this method is called.
      Features.verifyAvailable("DD-CJDBC");
    }
    
    try
    {
      // Loading the class runs its static initializer, which is where JDBC drivers conventionally
      // register themselves with DriverManager.
      Class.forName(_jdbcDriver);
    }
    catch( Exception e )
    {
      // A load failure such as ClassNotFoundException is wrapped in BasisSQLException so callers
      // only handle SQLException.
      if( e instanceof BasisSQLException )
        throw (BasisSQLException) e;
      else
        throw new BasisSQLException(e);
    }
  }

}
