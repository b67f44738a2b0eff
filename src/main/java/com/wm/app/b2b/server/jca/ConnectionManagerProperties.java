package com.wm.app.b2b.server.jca;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.util.coder.IDataCodable;

/**
 * Configuration class that is used for storing properties about the ConnectionManager.
 * 
 */
public class ConnectionManagerProperties
	implements IDataCodable, IDataPortable
{
	
	// == Properties == //
	
	/**
	 * True if this is a pooled resource.
	 */
	public boolean _poolable = true;

	/**
	 * True if this pool should return to the pool after a commit
	 */
	public boolean _poolOnCommit = true;

	/**
	 * The initial number of connecions to create.
	 */
	public int _initialPoolSize = 1;

	/**
	 * The maximum size this pool can grow to
	 */
	public int _maximumPoolSize = 1;

	/**
	 * The number of connection to grow by.
	 */
	public int _poolIncrementSize = 1;

	/**
	 * The time the pool manager should block before it should time out.  A value of zero disables this
	 * feature.
	 */
	public int _blockTimeout = DEFAULT_BLOCKING_TIMEOUT;

	/**
	 * The number of milli-seconds the connection is allowed to be out of the pool before it expires.
	 */
	public int _expireTimeout = DEFAULT_CONN_EXPIRE_TMOUT;
	
	/**
	 * The namespace selection size.
	 */
	public int _maxSelectionSize = 0;
	
	/**
   * The interval a ConnectionHeartBeatManager uses to check whether a Connection is still alive. 
   */   
  public int heartBeatInterval = 0; 
  
  /**
   * Indicates whether the Heart Beat interval has been configured.
   */
  private boolean heartBeatConfigured = false ;


	/**
	 * The default block timeout.  A value of 0 (zero) implies the connection manager should block indefinately.
	 */
	 final static int DEFAULT_BLOCKING_TIMEOUT = 0; // 0 == no timeout

	/**
	 * The default timeout for a connection in the pool.
	 */
	final static int DEFAULT_CONN_EXPIRE_TMOUT = 300000; // 300 seconds == 5 minutes

    /**
	 * The default minimum number of connections in a pool.
	 */
	final static int DEFAULT_MIN_POOL_SIZE = 1;

	/**
	 * The default maximum number of connection connections in a pool.
	 */
	final static int DEFAULT_MAX_POOL_SIZE = 1;

	
	// == Constructors == //

	/**
	 * Creates a default ConnectionManagerProperties object.
	 */
	public ConnectionManagerProperties() {
		// These repeat the field initialisers. _poolOnCommit and heartBeatInterval are not reset
		// here, so they keep their initialiser values of true and 0.
		_poolable = true;
		_initialPoolSize = DEFAULT_MIN_POOL_SIZE;
		_maximumPoolSize = DEFAULT_MAX_POOL_SIZE;
		_poolIncrementSize = 1;
		_blockTimeout = DEFAULT_BLOCKING_TIMEOUT;
		_expireTimeout = DEFAULT_CONN_EXPIRE_TMOUT;
		_maxSelectionSize = 0;
	}

    /**
     * Creates a ConnectionManagerProperties object.
     */
	public ConnectionManagerProperties(IData poolProps) {
	    // The defaults are applied first, so any key missing from poolProps keeps its default
	    // value.
	    this();
	    setIData(poolProps);
	}
	
	// == Instance Methods == //

	/**
	 * Returns true if this configuration wants to pool after a commit, returns false if it does not
	 */
	public boolean getPoolOnCommit() { return _poolOnCommit; }

	/**
	 * Tells the configuration to return connections to the pool on commit by turning the poolOnCommit
	 * property on.
	 */
	public void setPoolOnCommit( boolean poolOnCommit ) { _poolOnCommit = poolOnCommit; }

	/**
	 * Detects if this is a pooled resource
	 */
	public boolean isPoolable() { return _poolable; }

	/**
	 * Sets the pooling property to true if the pool is to be pooled, false if it should not
	 */
	public void setPoolable( boolean poolable ) {
	    _poolable = poolable;
	    // A non-pooled configuration stores -1 sizes as a marker. The blocking and expire timeouts
	    // keep whatever they were last set to.
	    if (!_poolable) {
	        _initialPoolSize = -1;
	        _maximumPoolSize = -1;
	        _poolIncrementSize = -11;
	    } else {
	        // Turning pooling back on discards any sizes and timeouts set earlier and restores the
	        // defaults. The selection size and heart beat interval are left unchanged.
	        _initialPoolSize = DEFAULT_MIN_POOL_SIZE;
	        _maximumPoolSize = DEFAULT_MAX_POOL_SIZE;
	        _poolIncrementSize = 1;
	        _blockTimeout = DEFAULT_BLOCKING_TIMEOUT;
	        _expireTimeout = DEFAULT_CONN_EXPIRE_TMOUT;
	    }
	}

	/**
	 * Returns the minimum pool size
	 */
	public int getInitialPoolSize() { return _initialPoolSize; }

	/**
	 * Sets the minimum pool size
	 */
	public void setInitialPoolSize( int initialSize ) { if (_poolable) _initialPoolSize = initialSize; }

	/**
	 * Gets the maximum pool size
	 */
	public int getMaximumPoolSize() { return _maximumPoolSize; }

	/**
	 * Sets the maximum pool size
	 */
	public void setMaximumPoolSize( int maxSize ) { if (_poolable) _maximumPoolSize = maxSize; }

	/**
	 * Gets the pool increment size
	 */
	public int getPoolIncrementSize() { return _poolIncrementSize; }

	/**
	 * Sets the pool increment size
	 */
	public void setPoolIncrementSize( int size ) { if (_poolable) _poolIncrementSize = size; }

	/**
	 * Returns the number of milli-seconds a connection may be out of the pool before it expires.
	 */
	public int getExpireTimeout() { return _expireTimeout; }

	/**
	 * Sets the expire timeout.
	 */
	public void setExpireTimeout( int t ) { if (_poolable) _expireTimeout = t; }

	/**
	 * Returns the time that a user is willing to wait for a connection to
	 * become available.
	 */
	public int getBlockingTimeout() { return _blockTimeout; }

	/**
	 * Sets the time that a user is willing to wait.
	 */
	public void setBlockingTimeout( int t ) { if (_poolable) _blockTimeout = t; }

	/**
	 * Sets the namespace selection size.
	 */
	public void setMaxSelectionSize(int size) { if (_poolable) _maxSelectionSize = size; }
	
	/**
	 * Gets the namespace selection size.
	 */
	public int getMaxSelectionSize() { return _maxSelectionSize; }	
	
	/**
   * Gets the interval that this connection is to be polled again for connection activitiy. 
   */  
  public int getHeartBeatInterval() { return heartBeatInterval ; }
  
  
  /**
   * Sets the heart beat interval
   */
  public void setHeartBeatInterval(int heartBeatInterval) {
    // The interval is marked as configured only when pooling is on. Because of this, getIData
    // writes heartBeatInterval only after it was set on a pooled configuration.
    if (_poolable) {
      this.heartBeatInterval = heartBeatInterval ;
      this.heartBeatConfigured = true ;
    }
  }

	/**
	 * Returns a data-view of this object.
	 */
	public IData getIData() {
		// Every value is written as a String. setIData reads them back through
		// IDataUtil.getBoolean and getInt, so the keys here must match the keys read there.
		IData data = IDataFactory.create(new Object[][] {
			{ "poolable", String.valueOf(_poolable) },
			{ "minimumPoolSize", String.valueOf(_initialPoolSize) },
			{ "maximumPoolSize", String.valueOf(_maximumPoolSize) },
			{ "poolIncrementSize", String.valueOf(_poolIncrementSize) },
			{ "blockingTimeout", String.valueOf(_blockTimeout) },
			{ "expireTimeout", String.valueOf(_expireTimeout) },
			{ "selectionSize", String.valueOf(_maxSelectionSize) },
			{ "poolOnCommit", String.valueOf(_poolOnCommit) }
		} );
		
		if (heartBeatConfigured) { // only written when it was explicitly set
		  ValuesEmulator.put(data, "heartBeatInterval", String.valueOf(heartBeatInterval));
		}
		
		return data;
	}

	/**
	 * Populate this object using a data-view.
	 */
	public void setIData( IData data ) {
		IDataCursor cursor = data.getCursor();
		
		// poolOnCommit is read whether or not the pool is poolable.
		if (cursor.first("poolOnCommit")) _poolOnCommit = IDataUtil.getBoolean(cursor);
		
		// poolable has to be read before the size keys, because they are applied only when the
		// result is true. This assigns the field directly rather than calling setPoolable, so the
		// existing sizes are not reset to defaults or -1 markers.
		if (cursor.first("poolable")) _poolable = IDataUtil.getBoolean(cursor);
		if (_poolable) {
			if (cursor.first("minimumPoolSize")) _initialPoolSize = IDataUtil.getInt(cursor);
			if (cursor.first("maximumPoolSize")) _maximumPoolSize = IDataUtil.getInt(cursor);
			if (cursor.first("poolIncrementSize")) _poolIncrementSize = IDataUtil.getInt(cursor);
			if (cursor.first("blockingTimeout")) _blockTimeout = IDataUtil.getInt(cursor);
			if (cursor.first("expireTimeout")) _expireTimeout = IDataUtil.getInt(cursor);
			if (cursor.first("selectionSize")) _maxSelectionSize = IDataUtil.getInt(cursor);
			// Goes through the setter so that heartBeatConfigured is also set and the interval is
			// written back out by getIData.
			if (cursor.first("heartBeatInterval")) setHeartBeatInterval(IDataUtil.getInt(cursor));
		}
		// The cursor is released here. If getInt or getBoolean throws, this line is skipped.
		cursor.destroy();
	}

	/**
	 * @see com.wm.data.IDataPortable#getAsData()
	 */
	public IData getAsData( ) { return getIData(); }
	
	/**
	 * @see com.wm.util.coder.IDataCodable#setFromData(com.wm.data.IData).
	 */
	public void setFromData( IData data ) { setIData( data ); }
}
