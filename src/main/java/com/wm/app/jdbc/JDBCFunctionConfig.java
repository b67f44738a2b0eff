/*
 * Holds a JDBC function configuration (alias, connection pool alias, auto-commit, statement
 * caching, isolation level, description and two fail-fast flags) and converts it to and from an
 * IData record. Boolean settings travel as the strings "true" or "false" and the isolation level
 * as an Integer, so output from getAsData can be read back by setFromData. equals and copy cover
 * the settings exposed by IJDBCFunctionConfig but leave out the connection pool alias.
 */
package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCFunctionConfig;

public class JDBCFunctionConfig implements IJDBCFunctionConfig
{
  private String _alias = null;
  private String _connPoolAlias = null;
  private boolean _autoCommit = false;
  private boolean _cache = false;
  /**
   * -1 stays in place until an isolationLevel value is read or set.
   */
  private int _isolationLevel = -1;
  private String _description = null;
  private boolean _failFastModeEnabled = false;
  private boolean _exposeFailFast = true; //Default is to let users know about fail fast condition.
  
  private static final String ALIAS = "alias";
  private static final String CONNPOOLALIAS = "connPoolAlias";
  private static final String AUTOCOMMIT = "autoCommit";
  private static final String CACHE = "cache";
  private static final String ISOLATIONLEVEL = "isolationLevel";
  private static final String DESCRIPTION = "description";
  private static final String FAILFAST_MODE = "failFastMode";
  private static final String EXPOSE_FAILFAST = "exposeFailFast";

  /////////////////////////////////////////////////////////
  // setFromData
  /////////////////////////////////////////////////////////
  public void setFromData( IData data )
  {
    // Unknown keys are skipped and missing keys keep the current values. The boolean keys are
    // parsed with Boolean(String), so "TRUE" gives true, while "yes", an empty string or null give
    // false, turning the setting off instead of failing. An isolationLevel value must be an
    // Integer or the cast fails.
    IDataCursor cursor = data.getCursor();

    while( cursor.next() )
    {
      // compare the keys ...
      String key = cursor.getKey();
      if( key.equals(ALIAS) )
        _alias = (String) cursor.getValue();
      if( key.equals(CONNPOOLALIAS) )
        _connPoolAlias = (String) cursor.getValue();
      if( key.equals(AUTOCOMMIT) )
        _autoCommit = new Boolean((String) cursor.getValue()).booleanValue();
      if( key.equals(CACHE) )
        _cache = new Boolean((String) cursor.getValue()).booleanValue();
      if( key.equals(ISOLATIONLEVEL) )
        _isolationLevel = ((Integer) cursor.getValue()).intValue();
      if( key.equals(DESCRIPTION) )
        _description = (String) cursor.getValue();
      if (key.equals(FAILFAST_MODE)) 
      	_failFastModeEnabled = new Boolean ((String) cursor.getValue()).booleanValue();
      if (key.equals(EXPOSE_FAILFAST))
      	_exposeFailFast = new Boolean ((String) cursor.getValue()).booleanValue();
    }
    cursor.destroy();
    return;
  }

  /////////////////////////////////////////////////////////
  // getAsData
  /////////////////////////////////////////////////////////
  public IData getAsData()
  {
    // The booleans are written as strings to match the String casts in setFromData, while the
    // isolation level goes in as an Integer.
    IData data = (IData) JDBCBasicData.create();
    IDataCursor cursor = data.getCursor();

    cursor.insertAfter(ALIAS,_alias);
    cursor.insertAfter(CONNPOOLALIAS,_connPoolAlias);
    cursor.insertAfter(AUTOCOMMIT,new Boolean(_autoCommit).toString());
    cursor.insertAfter(CACHE,new Boolean(_cache).toString());
    cursor.insertAfter(ISOLATIONLEVEL,new Integer(_isolationLevel));
    cursor.insertAfter(DESCRIPTION,_description);
    cursor.insertAfter(FAILFAST_MODE,new Boolean(_failFastModeEnabled).toString());
    cursor.insertAfter(EXPOSE_FAILFAST,new Boolean(_exposeFailFast).toString());

    cursor.destroy();
    return data;
  }

  /////////////////////////////////////////////////////////
  // equals
  /////////////////////////////////////////////////////////
  public boolean equals(Object config2)
  {
    // Compares the alias, auto-commit, cache, isolation level, both fail-fast flags and the
    // description; the connection pool alias takes no part. The result accumulates in eq instead
    // of returning early, so every field is checked.
    boolean eq = true;

    if (!(config2 instanceof JDBCFunctionConfig)) {
      return false;
    }

    JDBCFunctionConfig config = (JDBCFunctionConfig) config2;

    // Together the three alias checks treat null as equal only to null and otherwise use
    // String.equals; for example, a null alias against "orders" gives false, and two null aliases
    // leave eq true.
    if (this._alias != null && config._alias == null) {
      eq = false;
    }
    if (this._alias == null && config._alias != null) {
      eq = false;
    }
    if (this._alias != null && config._alias != null &&
        !this._alias.equals(config._alias)) {
      eq = false;
    }

    if (this._autoCommit != config._autoCommit) {
      eq = false;
    }

    if (this._cache != config._cache) {
      eq = false;
    }

    if (this._isolationLevel != config._isolationLevel) {
      eq = false;
    }

    if (this._failFastModeEnabled != config._failFastModeEnabled) {
      eq = false;
    }
    
    if (this._exposeFailFast != config._exposeFailFast) {
      eq = false;
    }
    
    // The description follows the same null-aware rule as the alias.
    if (this._description != null && config._description == null) {
      eq = false;
    }
    if (this._description == null && config._description != null) {
      eq = false;
    }
    if (this._description != null && config._description != null &&
        !this._description.equals(config._description)) {
      eq = false;
    }

    return eq;
  }

  /////////////////////////////////////////////////////////
  // copy
  /////////////////////////////////////////////////////////
  public void copy( IJDBCFunctionConfig config2 ) {
      // Copies every setting read through IJDBCFunctionConfig except the connection pool alias,
      // which keeps its current value on this object.
      this._alias = config2.getName();
      this._description = config2.getDescription();
      this._autoCommit = config2.isAutoCommit();
      this._cache = config2.isStmtCacheEnabled();
      this._isolationLevel = config2.getIsolationLevel();
      this._failFastModeEnabled = config2.isFailFastModeEnabled();
      this._exposeFailFast = config2.isFailFastExposed();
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
  // getConnPoolAlias
  /////////////////////////////////////////////////////////
  public String getConnPoolAlias()
  {
    return _connPoolAlias;
  }

  /////////////////////////////////////////////////////////
  // setConnPoolAlias
  /////////////////////////////////////////////////////////
  public void setConnPoolAlias( String alias  )
  {
    _connPoolAlias = alias;
  }

  /////////////////////////////////////////////////////////
  // setAutoCommit
  /////////////////////////////////////////////////////////
  public void setAutoCommit( boolean auto )
  {
    _autoCommit = auto;
  }

  /////////////////////////////////////////////////////////
  // isAutoCommit
  /////////////////////////////////////////////////////////
  public boolean isAutoCommit()
  {
    return _autoCommit;
  }

  /////////////////////////////////////////////////////////
  // setStmtCache
  /////////////////////////////////////////////////////////
  public void setStmtCache( boolean cache  )
  {
    _cache = cache;
  }

  /////////////////////////////////////////////////////////
  // isStmtCacheEnabled
  /////////////////////////////////////////////////////////
  public boolean isStmtCacheEnabled(){
    return _cache;
  }

  /////////////////////////////////////////////////////////
  // getIsolationLevel
  /////////////////////////////////////////////////////////
  public int getIsolationLevel()
  {
    // Returns -1 unless an isolation level was read from a record or set directly.
    return _isolationLevel;
  }

  /////////////////////////////////////////////////////////
  // setIsolationLevel
  /////////////////////////////////////////////////////////
  public void setIsolationLevel( int level )
  {
    _isolationLevel = level;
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

  /////////////////////////////////////////////////////////
  // isFailFastModeEnabled 
  // Returns true if fail-fast mode is enabled, false otherwise.
  public boolean isFailFastModeEnabled()
  {
    // Reflects the failFastMode key, which setFromData reads as a string, and it is false unless
    // that string was "true" ignoring case or the value was set directly.
    return _failFastModeEnabled;
  }

  /////////////////////////////////////////////////////////
  // setFailFastMode 
  // Sets the state of fail-fast mode
  public void setFailFastMode( boolean state )
  {
     _failFastModeEnabled = state;
  }
  
  /////////////////////////////////////////////////////////
  // isFailFastExposed 
  // Returns true if fail-fast exposed, false otherwise.
  public boolean isFailFastExposed()
  {
    // Defaults to true, so unless a record or caller turns it off, the fail-fast condition is
    // exposed.
    return _exposeFailFast;
  }

  /////////////////////////////////////////////////////////
  // setFailFastExposed 
  // Sets the state of fail-fast exposure
  public void setFailFastExposed( boolean expose )
  {
     _exposeFailFast = expose;
  }
    
}
