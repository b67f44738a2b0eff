package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.InvokeState;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.synch.LatchedSemaphore;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/**
 * Pool to help manage connections efficiently.
 * Connection pool is identified with connection factory name. All the pool specific attributes are
 * configured at connection factory level.
 * Connection pool has following attributes to manage connections
 * initialPoolSize : Initial number pool size. Connections are created at pool initialization depending on configured min connections
 * poolIncrementSize : Increment size for the pool when needed
 * maxPoolSize : Maximum number of connections pool can have
 * maxSelectionSize : Maximum number of connections selected matching subject/requestInfo
 * expireTimeout : Maximum time of idle connection to be retained in pool
 */


@SuppressWarnings({ "rawtypes", "unchecked" })
public class WmConnectionPool implements ConnectionPool
{
    // maximum number of connections the pool can have at any given time
    private int _maxConns = 1;

    /**
     * minimum number of connections that should be present at all times.  All of the connections are created by the pool initialization
     */
    private int _minConns = 0;

    // maximum number of connections this pool will select
    private int _selectionSize = 0;

    // number of connections to create in a single step
    private int _incrementSize = 1;

    // maximum number of milliseconds that a connection can be unused (given to consumers) before it will be destroyed as it is no longer needed
    private int _expireTime = 0;

    // the number of milliseconds that a consumer request will wait to be fulfilled before throwing a ResourceException
    private int _blockTimeout = 0;

    private boolean _pooleable;
    
    // Pool entry DB provides all means to access the connections and their states
    private ConnectionPoolEntryDB _db;
    
    // Logging related parameter
    private final WmConnectionLogger _logger;
    
    private Vector _deadConnections = new Vector();
    
    // Boolean to hold the flag to start Thread Spy Thread or not
	private boolean startInterruptThread = false;

	private long interrupterSleepTime;

	// thread Map to hold the Server Thread Reference and InterruptStatus object corresponding to Server Thread Reference.
	private ConcurrentHashMap<WeakReference<Thread>, InterruptStatus> serverThreadMap = new ConcurrentHashMap<WeakReference<Thread>, InterruptStatus>();

	// Conservative time out to interrupt the server Thread.
	private long interruptTimeout;

	// Reference queue to hold the WeakReference of dead Threads
	private ReferenceQueue<Thread> refQueue = new ReferenceQueue<Thread>();

	class InterruptStatus
	{
		int interruptCount;
		long lastInterruptedTime;
		boolean interrupted;
		long startTime;

		public InterruptStatus(long startTime)
		{
			this.startTime = startTime;
		}

		public int getInterruptCount()
		{
			return interruptCount;
		}

		public long getLastInterruptedTime()
		{
			return lastInterruptedTime;
		}

		public boolean isInterrupted()
		{
			return interrupted;
		}

		public long getStartTime()
		{
			return startTime;
		}
	}

    // Latch to prevent multiple threads waiting on the getAvailConnection method
    private LatchedSemaphore _latch = new LatchedSemaphore(true);

    // Handle of the connection timeout manager thread
    private ConnectionTimeoutMgr _timeoutMgr = null;
    
    //Handle of connection interrupter thread
    private ConnectionInterupptTimer interrupter = null;

    //Handle of connection ping manager thread
    private HeartBeatManager heartBeatMgr = null;

    // resource adapter connection factory associated with this pool
    private ManagedConnectionFactory _mcf;
    
    // instantaneous state of the pool
    // 0-new 1-started 2-stopping 3-disabled
    private int _state;
    
    private long lastConnectionReturnedTime = 0;
    
    private long lastConnectionCreatedTime = 0;
    
    private long lastPingTime = 0;
    
    private boolean isPoolReset = false;
    
    private long lastErrorOccurred = 0;
    
    private Subject testSubject = null;
    
    private ConnectionRequestInfo testCri = null;
    
    // debug counters to keep the pool stats
    int _hits;
    // _misses is AtomicInteger which should not be decremented
    AtomicInteger _misses = new AtomicInteger(0);
    int _resets;
    AtomicInteger _waitingRequest = new AtomicInteger(0);
    int _thresholdWaiting = 0;
    boolean _thresholdEnabled = false;
	private int minTime = 0;
	private int maxTime = 0;
	private Object timeLock = new Object();
	private ConnectionHeartBeatManager hbm = null;
	private int heartBeatInterval = 0;
	private AtomicBoolean isPoolUp = new AtomicBoolean(false);

	public WmConnectionPool(ConnectionManagerProperties props,
			ManagedConnectionFactory mcf,
			ConnectionRequestInfo cri, 
			Subject subject,
			WmConnectionLogger logger)
		throws ResourceException
	{
		_logger = logger;
		init(props.getInitialPoolSize(),
			 props.getMaximumPoolSize(),
			 props.getMaxSelectionSize(),
			 props.getExpireTimeout(),
			 props.getBlockingTimeout(),
			 props.isPoolable(),
			 props.getPoolIncrementSize(),
			 mcf, cri, subject);
	}
	
	private void logDebug(String s, boolean poolStats)
	{
		if(_logger.getConnectionPoolDebug())
		{
			if(poolStats)
			{
				WmConnectionLogger.log("" + s + " Pool Name : " + _logger.getPoolName() + ". " +
						"Pool Stats : " + getPoolStatsForLogging() + " [Th : " + getServerThreadId() + "]");
			}
			else
			{
				WmConnectionLogger.log("" + s + " Pool Name : " + _logger.getPoolName() + ". " +
						"[Th : " + getServerThreadId() + "]");
			}			
		}
	}

	/*
	 * Initializes all the internal variables and creates the initial connections.
	 */
	private void init(
				int minconns,
			    int maxconns, 
			    int selectionsize,
			    int expiretime, 
			    int blockTimeout, 
			    boolean pooleable,
			    int incrementSize,
				ManagedConnectionFactory mcf, 
				ConnectionRequestInfo cri, 
				Subject subject)
		throws ResourceException
	{
		_state = 0;
		_db = new ConnectionPoolEntryDB(_logger.getPoolName());
		logDebug(" Initializing Connection Pool.", false);
		
		// if the pool is poolable, set the number of connections.
		if(pooleable)
		{
			setMaxConnections(maxconns);
			setMinConnections(minconns);
		}
		_expireTime = expiretime;
		_selectionSize = selectionsize;
		_blockTimeout = blockTimeout;

		// Configured 0 becomes 1 ms, the shortest wait. Configured -1 becomes 0, which the wait
		// loop treats as wait forever. Any other negative value is left for validateProps to
		// reject.
		if (_blockTimeout == 0)
		{
			_blockTimeout = 1; // wait the minimal time
		}
		else if (_blockTimeout == -1)
		{
			_blockTimeout = 0; // wait forever
		}

		// Same mapping as the block timeout: 0 becomes 1 ms, so idle extras expire almost at once,
		// and -1 becomes 0, meaning never expire. Other negatives fail validation.
		if (_expireTime == 0)
		{
			_expireTime = 1; // expire idle connections almost immediately
		}
		else if (_expireTime == -1)
		{
			_expireTime = 0; // never expire
		}

		_mcf = mcf;
		_incrementSize = incrementSize;
		_pooleable = pooleable;
		
		// initialize the debug counters
		_hits = 0;
		_misses.set(0);
		isPoolUp.set(true);
		_waitingRequest.set(0);

    	// A missing, non-numeric or negative percentage turns the waiting threshold off.
    	int twr = 0;
    	String s = com.wm.util.Config.getProperty("0", "watt.server.jca.connectionPool.thresholdWaitingRequest");
    	try
    	{
    		twr = Integer.parseInt(s);
    		if(twr < 0)
    		{
    			twr = 0;
    		}
    	}
    	catch (Exception e)
    	{
    		twr = 0;
    	}

    	if(twr > 0)
    	{
    		_thresholdEnabled = true;
    	}
    	else
    	{
    		_thresholdEnabled = false;
    	}
    	
    	// the hard coded '10' is the buffer to allow any concurrent connection computing and retrieval
    	_thresholdWaiting = 10 + (int) (_maxConns * (1.0F + twr / 100.0F));

		// validate the properties
		validateProps();
		
		// create the initial connections per requirements (selectionsize, subject, cri)
		if(_minConns > 0 && _pooleable)
		{
			// Every configured minimum connection is opened eagerly. The first failure destroys
			// the ones already created and aborts construction.
			for(int i = 0; i < _minConns; i++)
			{
				try
				{
					long t1 = 0;
					long t2 = 0;
					t1 = System.currentTimeMillis();
					ManagedConnection mc = _mcf.createManagedConnection(subject, cri);
					t2 = System.currentTimeMillis();
					int timeDiff = (int) (t2-t1);
					setLastConnectionCreatedTime(t2);
					setTime(timeDiff); // Just to get the minTime and maxTime, logged when connection pool debug is enabled
					
					_db.addPoolEntry(subject, cri, mc);
					isPoolUp.set(true);
				}
				catch(ResourceException rex)
				{
					isPoolUp.set(false);
					removeAllAvailableConnections();
					throw rex;
				}
			}
		}
		
		// start connection expiration manager, don't worry, it will check for that
		// expiration time is not 0 (which means infinite), before it does anything
		if(_minConns > 0 && _pooleable)
			initTimeoutMgr();
		
		_logger.log(200, 3, new String[] { _logger.getPoolName() });
		// The pool becomes usable (state 1) before the interrupter is set up. From here on
		// getAvailConnection no longer rejects requests.
		_state = 1;

		String sleepTime = Config.getProperty("2000",
				"watt.server.jca.connectionPool.threadInterrupter.sleepTime");

		try
		{
			interrupterSleepTime = Long.parseLong(sleepTime);
		}
		catch (NumberFormatException ne)
		{
			interrupterSleepTime = 2000; // initialize it to 2sec in case of Invalid number format.
		}
		
		// The interrupter is enabled only when a wait time is configured. A non-numeric value
		// leaves it off, and parsing fails before the thread starts.
		String waitTime = Config.getProperty("watt.server.jca.connectionPool.threadInterrupt.waitTime"); 
		if (waitTime != null && !waitTime.isEmpty()) {
			try {
				startInterruptThread = true;
				interruptTimeout = Long.parseLong(waitTime);
				initConnectionIntruppter();
			}
			catch (NumberFormatException ne) {
				startInterruptThread = false; // Disable the Interrupter Thread as wait time is not numeric.
			}
		}
		logDebug(" Initialized Connection Pool ", true);
	}
	
	private void validateProps() throws ResourceException
	{
		// check for initialization parameters
		if(_maxConns < 0 || _minConns < 0 || _incrementSize < 0)
		{
			throw WmConnectionLogger.genResourceException(
				113,
				new String[] { 
						_logger.getPoolName() 
				});
		}
		
		if(_expireTime < 0 || _blockTimeout < 0)
		{
			throw WmConnectionLogger.genResourceException(
				114,
				new String[] { 
						_logger.getPoolName() 
				});
		}
		
		// A max of 0 skips this check, so any minimum passes validation in that case.
		if(_minConns > _maxConns && _maxConns != 0)
		{
			throw WmConnectionLogger.genResourceException(
				115,
				new String[] { 
						_logger.getPoolName() 
				});
		}
				
		if(_mcf == null)
		{
			throw WmConnectionLogger.genResourceException(
				116,
				new String[] { 
						_logger.getPoolName() 
				});
		}
	}

	/**
	 * Return the maximum number of connections this pool will maintain.
	 *
	 * @return an int that corresponds to the maximum number of connections managed by this pool.
	 */
	public int getMaxConnections()
	{
		return _maxConns;
	}

	/**
	 * Raises the maximum number of connections; smaller values are ignored.
	 */
	public void setMaxConnections(int m)
	{
		if (m > _maxConns) {
			_maxConns = m;
		}
	}

	/**
	 * Raises the minimum number of connections; smaller values are ignored.
	 */
	public void setMinConnections(int m)
	{
		if (m > _minConns) {
			_minConns = m;
		}
	}
	
	/**
	 * @return int - value of minimum connections
	 */
	public int getMinConnections()
	{
		return _minConns;
	}

	/**
	 * Return the number of milliseconds an idle connection is kept before it expires (0 for never).
	 *
	 * @return an int of the number of milliseconds an idle connection is kept.
	 */
	public int getExpireTime()
	{
		return _expireTime;
	}

	/**
	 * Return the number of mills (0 for infinite) to wait for a connection.
	 *
	 * @return an int containing the number of mills (0 for infinite) to wait for a connection.
	 */
	public int getBlockTimout()
	{
		return _blockTimeout;
	}

	public int size()
	{
		return _db.getEntryCount();
	}
	
	// The first sample seeds both bounds. Samples that are exactly 0 ms keep re-seeding while both
	// bounds are still 0.
	public void setTime(int timeDiff)
	{
		synchronized (timeLock)
		{
			// Unsynchronized elsewhere, these bounds are read only for debug output.
			if (minTime == 0 && maxTime == 0)
			{
				minTime = timeDiff;
				maxTime = timeDiff;
			}
			else if (timeDiff < minTime)
				minTime = timeDiff;
			else if (timeDiff > maxTime)
				maxTime = timeDiff;
		}
	}
	
	 /**
     * This method returns service name from call stack. This is used in logging to identify the service 
     * which caused errors/problems in connection pool.
     * 
     * @return Service name from call stack
     */
    private String getServiceName()
    {
    	//condition to call getServiceNameAlways() is checked to avoid unnecessary call and not getting service name every time.
    	if(_logger.getConnectionPoolDebug() && _logger.getPoolName().equals(_logger.getDebugConnectionPoolName()))
    		return getServiceNameAlways();
    	else
    		return "";
    }
    
    /**
     * This method returns service name from call stack. This is used in logging to identify the service 
     * where thread is waiting for connection.
     * 
     * @return Service name from call stack
     */
    private String getServiceNameAlways()
    {
    	Object serviceName = "";
    	Object parentServiceName = "";
    	
    	try {
    		InvokeState is = InvokeState.getCurrentState();
    		Stack callStack = is.getCallStack();
    		if(callStack.size() > 0)
    		{
    			serviceName = callStack.peek();
    			int index = callStack.indexOf(serviceName);
    			if(index > 0)
    			{
    				parentServiceName = callStack.elementAt(index-1);
    			}
    		}
    	}
    	catch(Throwable e)
    	{
    		//do nothing
    	}
    	return ("Calling Service : " + serviceName + " [Parent Service : " + parentServiceName + "]");
    	
    }
    
	/**
	 * Return a connection from the connection pool.
	 *
	 * @param subject The subject to identify the connection.
	 * @param cri     The connection request that needs a connection.
	 * @return a valid managed connection.
	 * @exception javax.resource.ResourceException if no connection is not available and one cannot be created.
	 */
	@Override
	public ManagedConnection getConnection(Subject subject, ConnectionRequestInfo cri)
		throws javax.resource.ResourceException
	{
		ManagedConnection conn = null;
		// Logging service name from call stack
		String serviceName = getServiceName();
		
		logDebug(" Request from : " + serviceName + " for getting connection from Pool. ", true);
		try
		{
			// incrementing the waiting request count
			_waitingRequest.getAndIncrement();		
            
            // Check the threshold condition only if connection pooling is enabled.
        	if((_pooleable) && (_thresholdEnabled) && ((_waitingRequest.get()+ getBusyConnections()) > _thresholdWaiting))
        	{
        		// A threshold rejection counts as a miss even though no wait took place.
        		_misses.getAndIncrement();
        		logDebug(" Number of waiting requests (" + _waitingRequest.get() + 
        				") exceeded threshold waiting limit (" + _thresholdWaiting + ").", true);    		
				throw WmConnectionLogger.genResourceException(
					120,
					new String[] { 
							_waitingRequest.get() + "",
							getServiceNameAlways(), getServerThreadId(), 
							_logger.getPoolName() 
				});
        	}
        	else
        	{
        		logDebug(" Number of waiting requests (" + _waitingRequest.get() + 
        				") are less than threshold waiting limit (" + _thresholdWaiting + ").", false);    		
        	}
            
            long requestTime = System.currentTimeMillis();
            // we don't want to start a connection search with a non-started pool
            synchronized (this)
            {
                // don't hit getAvail unless we really have to, it has unnecessary
                // pool syncs in it
                while (null == (conn = getAvailConnection(subject, cri)))
                {
                    _misses.getAndIncrement();
                    
                    _logger.log(203, 8, new String[] 
                    			{ 
		    						WmConnectionLogger.getPartitionName(cri), 
		                			_logger.getPoolName()
                        		});

                    try
                    {
						long executionTime = System.currentTimeMillis();
						// A value of 0 here means wait forever, as mapped in init.
						int _realBlockTimeout = _blockTimeout;

						// if blocktimeout been set not as forever

						if (_blockTimeout != 0)
						{

							/**
							 * Only wait for what is left of the configured blockTimeout,
							 * since (executionTime - requestTime) has already been spent
							 * since the request came in.
							 */

							if (executionTime - requestTime >= (long) _blockTimeout)
							{
								// connection block timeout !
								throw WmConnectionLogger.genResourceException(
									107,
									new String[] { _logger.getPoolName() });
							}
							else
							{
								// The wait shrinks by the time already spent. For example, with a
								// 5000 ms limit and 1200 ms elapsed, the next wait is 3800 ms.
								_realBlockTimeout =
									(
										_blockTimeout
											- (int) (executionTime - requestTime));
							}
						}

						// even if we waited for a connection to show up and do
						// not find one after that, we won't break the ResourceException
						// rule - it shall be thrown since we got no connection
						_latch.semWait(_realBlockTimeout);

						// A wake-up without a signal means the wait timed out. This throws at once
						// rather than retrying.
						if (!_latch.isSignaled())
						{
							throw WmConnectionLogger.genResourceException(
								107,
								new String[] { _logger.getPoolName()});
						}

					}
					catch (InterruptedException ie)
					{
						// An interrupted wait is reported as the same block timeout error.
						throw WmConnectionLogger.genResourceException(
							107,
							new String[] { _logger.getPoolName() });
					}
				}

				_logger.log(204, 8, new String[]
					{
					    WmConnectionLogger.getConnectionName(conn),
						WmConnectionLogger.getPartitionName(cri),
						_logger.getPoolName()
					});

                _hits++;
                        
            }
            
            // Register this in the local lifecycle. Any failure to/sending the close event of the
            // lifecycle will prevent this object from being reaped.
            LifecycleListener listener = new JCALifecycleListener(this, conn);
            LifecycleManager.registerLifecycleListener(listener);
            
            logDebug(" Minimum Time to create connection : " + getMinimumTime() + 
            			", Maximum Time to create connection : " + getMaximumTime() + ".", false);
            setLastConnectionReturnedTime(System.currentTimeMillis());
            return conn;
        } 
        finally 
        {
        	// The guard keeps the counter from going below zero. This path also runs after a
        	// threshold rejection, which had incremented it.
        	if(_waitingRequest.get() > 0)
        	{
        		// decrementing the waiting request count
        		_waitingRequest.getAndDecrement();
        	}       
		}
	}

	private String getServerThreadId()
	{
			return String.valueOf(Thread.currentThread().getId());
	}

	
	/**
	 * Return the managed connection to the pool from the user.
	 * The invalidation of the connection is merely done to signal an immediate removal
	 * from the pool (if there is room), it in no way affects the connection or its state
	 * as far as any resources are concerned (the lifecycle listener will handle that).
	 *
	 * @param conn  - the managed connection instance to return.
	 * @param close - close this connection and indicate that it needs to be removed or replaced.
	 * @exception javax.resource.ResourceException if an error occurs releasing the connection back to the pool.
	 */
	@Override
	public void releaseConnection(javax.resource.spi.ManagedConnection conn, boolean close) throws ResourceException
	{
		releaseConnection(conn, close, true);
	}

	/**
	 * Return the managed connection to the pool from the user.
	 * The invalidation of the connection is merely done to signal an immediate removal
	 * from the pool (if there is room), it in no way affects the connection or its state
	 * as far as any resources are concerned (the lifecycle listener will handle that).
	 *
	 * @param conn  - the managed connection instance to return.
	 * @param close - close this connection and indicate that it needs to be removed or replaced.
	 * @param handleLifecycle - Indicates if lifecycle handling should be done.
	 * @exception javax.resource.ResourceException if an error occurs releasing the connection back to the pool.
	 */
	@Override
	public void releaseConnection(javax.resource.spi.ManagedConnection conn, boolean close, boolean handleLifecycle)
			throws ResourceException
	{

		if(conn != null)
		{
			logDebug(" Releasing Connection (" + conn.hashCode() + ") to the Pool. ", true);
		}
		else
		{
			logDebug(" Releasing Null Connection to the Pool. ", true);			
		}
		
		if (handleLifecycle) {
			
			// Unregister this connection from the lifecycle manager. Any errors in removing this as close
			// (in JCA lingo) will orphan this connection here.
			LifecycleListener listener = new JCALifecycleListener(this, conn);
			LifecycleManager.unregisterLifecycleListener(listener);

		}
		
		boolean destroy = false;

        if(!_pooleable)
        {
            destroyConnection(conn);
        } 
        else if(_deadConnections.contains(conn)) {
			_deadConnections.remove(conn);
			destroyConnection(conn);
		}
        else if (close)
        {
	        	/**
	        	 * We dont do any explicit cleanup and deletion from the database. There is
	        	 * a possibility that some other thread may have come in and removed this connection
	        	 * using the resetPool() method. In case the connection has been removed or invalidated
	        	 * from the connection pool, there is no need to delete it as it does not exist to
	        	 * begin with
	        	 */
        		
                removeAvailableConnection(conn, true);
        }           
        else
        {
			// The dead-list check is repeated under the _db lock because a reset may have happened
			// since the unsynchronized check above. The destroy itself is deferred until after the
			// lock is released.
			synchronized(_db) {
				// First check if the connection has been added to the dead connection list
				if (_deadConnections.contains(conn)) {
					_deadConnections.remove(conn);
					destroy = true;
					logDebug(new StringBuilder().append("Connection (").append(conn.hashCode()).append(") found in the ")
							.append("Dead Connections list. Marked for deletion ").toString(), false);
				}
				else
				{
					_db.markAvailable(conn);
					// If the pool is stopping, the returned connection is removed and destroyed at
					// once rather than being offered again.
					if (_state != 1)
					{
						/* Release lock, remove this connection and destroy it */
						removeAvailableConnection(conn);
					}
					else
					{
						// Do the cleanup of the physical connection.
						conn.cleanup();

						_logger
								.log(205, 8,
										new String[]
										{
												WmConnectionLogger.getConnectionName(conn),
												_logger.getPoolName()
										});

						// This wakes one waiter in getConnection, which then searches again.
						_latch.semPost(); // signal latch to wake up any waiting threads.
					}
				}
			}
			if(destroy) {
				destroyConnection(conn);
			}
        }

		// A stopping pool becomes disabled (state 3) once the last entry and the last dead
		// connection are gone.
		if(((_state == 2) && (_db.getEntryCount()) == 0) && (_deadConnections.size() == 0))
		{
			_state = 3;
		}
		logDebug(" Pool state = " + _state + " after releasing connection to the pool. ", true);
        
	}

	/**
	 * Reset the pool, the caller is denoting an error that needs a cleanup.
	 *
	 * @param requestor the connection that experienced failure, we will only reset if needed
	 */
	@Override
	public void resetPool(javax.resource.spi.ManagedConnection requestor)
	{
		logDebug(" Resetting pool. ", true);
		// A null requestor forces the reset. A requestor that is not in the pool only gets logged.
		if (_db.contains(requestor) || requestor == null)
		{
			synchronized(_db)
			{
				removeAllAvailableConnections();
				// START : Sync the connections which are still part of the pool. We cant delete
				// them at this step because they are in use
				int whatsLeft = _db.getEntryCount();
				if(whatsLeft > 0)
				{
					// Busy connections cannot be destroyed while in use. They are parked on the
					// dead list and destroyed one by one as they are released.
					_deadConnections.addAll(_db.getAllConnections());
					_db.reset();
				}
				// END : Sync -- Dead connections have been added to the list. Actual resetting of the pool
				// will happen as these connections get released, one by one
				setPoolReset(true);
				setLastErrorOccurred(System.currentTimeMillis());
				// Pool status reads DOWN until a later create or connectivity check succeeds.
				isPoolUp.set(false);	
				if(heartBeatMgr != null && heartBeatMgr.isAlive())
				{
					heartBeatMgr.shutdown();
				}
				
				_resets++;
				_logger.log(202, 5,
					new String[] { _logger.getPoolName() });
			}
		}
		else
		{
			// The requestor was not found in the pool
			_logger.log(208, 8, 
					new String[]{ WmConnectionLogger.getConnectionName(requestor) });
		} 
	}
	
	/**
	 * Removes the connection from pool and prepares it for destroy
	 *
	 * @param connection - connection to invalidate
	 */
	@Override
	public void invalidateConnection(ManagedConnection connection)
	{
		if(connection != null)
		{
			logDebug(" Invalidating connection : " + connection.hashCode(), true);
		}
		
        synchronized(_db)
        {
        	// configure this connection for immediate deletion
        	if(_db.contains(connection))
        	{
        		try
        		{
        			// The forced removal drops the entry even while the connection is busy.
        			// Failures are logged, and the connection is still put on the dead list.
        			_db.removePoolEntryForced(connection);
        		}
				catch (Throwable e)
        		{
					_logger.reportError(e, 101, new String[]
						{ WmConnectionLogger.getConnectionName(connection) });
				}
				_deadConnections.add(connection);    			
			}	
		}
		_logger.log(209, 8, new String[]
				{ WmConnectionLogger.getConnectionName(connection) });
	}

	/**
	 * Close out the connection pool. If forced is true, close all existing connections
	 *
	 * @param force override and reap existing connection resources
	 */
	@Override
	public void close(boolean force) throws ResourceException
	{
		logDebug(" Closing the pool. Present State : " + _state, true);
		// Only a started pool can be closed. Repeated calls, and calls on a stopping or disabled
		// pool, are no-ops.
		if(_state != 1)
		{
			// no point trying to close to a closed pool :)
			return;
		}
		
		synchronized(_db)
		{
			// move state, no more allocation
			_state = 2;
			
			// we have no more connections, shutdown the expiration watcher
			if(_timeoutMgr != null)
				_timeoutMgr.shutdown();
				
			if(heartBeatMgr != null)
				heartBeatMgr.shutdown();
			
			if(interrupter != null)
			{
				interrupter.shutdown();
			}
			// Clearing the map stops interrupt reporting for any thread that is still creating a
			// connection.
			serverThreadMap.clear();
				
			removeAllAvailableConnections();

			/* The pool is considered disabled only
			 * if there are no more connections
			 * to alter. If there are more connections,
			 * we can allow them to be forcibly
			 * removed (if be it) to then enter the *
			 * "disabled" state.
			 */

			if(force)
			{
				// Without force, busy connections stay, and the pool remains stopping until
				// releases empty it.
				int size = _db.getEntryCount();
				if(size > 0)
				{
					ManagedConnection [] killList = new ManagedConnection[size];
					killList = (ManagedConnection []) 
						_db.getAllConnections().toArray(killList);
					for(int i = 0; i < killList.length; i++)
					{
						try
						{
							_db.removePoolEntryForced(killList[i]);
						}
						catch(Throwable t)
						{
							_logger.reportError(t, 112, 
								new String[] { _logger.getPoolName() });
						}
						// and destroy !
						try
						{
							killList[i].destroy();
							_logger.log(207, 8, 
								new String[] 
								{
									WmConnectionLogger.getConnectionName(killList[i]), 
									_logger.getPoolName()
								});
						}
						catch(Throwable t)
						{
							_logger.reportError(t, 112, 
								new String[] { _logger.getPoolName() });
						}
					}
				}
			}
			
			// now check for our entry count, and if need be, disable the pool
			if(_db.getEntryCount() == 0)
			{
				_state = 3;
			}
			_logger.log(201, 3, 
				new String[] { _logger.getPoolName() });
			logDebug(" State at the end of close call : " + _state, true);
		}
	}

	/**
	 * The synchronized method in this class that removes all available (idle) connections from the pool.
	 * It will also remove these connections from the database.
	 */
	private void removeAllAvailableConnections()
	{
		logDebug(" Removing all available connections. State of the Pool : " + _state, true);
		boolean destroyErrorLogged = false;
		synchronized(_db)
		{

			// Available entries are snapshotted under the lock before destroying, so concurrent
			// releases cannot change the batch being processed.
			int size = _db.getAvailableCount();
			if(size > 0)
			{
				ManagedConnection [] killList = new ManagedConnection[size];
				killList = (ManagedConnection [])
					_db.getAvailableConnections(0, 0L).toArray(killList);
				// destroy time for the entire batch we pulled out - this
				// guarantees that we won't encounter any mt-related destroy issues.
				for(int i = 0; i < killList.length; i++)
				{
					try
					{
						_db.removePoolEntry(killList[i]);
					}
					catch(Throwable t)
					{
						_logger.reportError(t, 112,
							new String[] { _logger.getPoolName() });
					}
					// and destroy !
					try
					{
						killList[i].destroy();
						_logger.log(207, 8, 
							new String[] 
							{
								WmConnectionLogger.getConnectionName(killList[i]), 
								_logger.getPoolName()
							});
					}
					catch(Throwable t)
					{
						// Only the first destroy failure per call is reported, to avoid flooding
						// the log during a mass teardown.
						if(!destroyErrorLogged)
						{
							_logger.reportError(t, 117, 
								new String[] 
								{
									WmConnectionLogger.getConnectionName(killList[i])
								});
							destroyErrorLogged = true;
						}
					}
				}
			}
		}
	}

	/**
	 * The synchronized method in this class that removes an available(idle) connection
	 *
	 * @param conn The connection to remove
	 */
	private void removeAvailableConnection(ManagedConnection conn)
	{
		if(conn != null)
		{
			logDebug(" Removing connection : " + conn.hashCode(), true);
		}
		
		try
		{
			_db.removePoolEntry(conn);
			destroyConnection(conn);
		}
		catch(Throwable t)
		{
			_logger.reportError(t, 117,
				new String[] 
					{ 
						WmConnectionLogger.getConnectionName(conn)
					});
		}
	}
	
	// Only connections still in the pool are destroyed. After a concurrent reset the entry is
	// already gone, so nothing is destroyed twice.
	private void removeAvailableConnection(ManagedConnection conn, boolean forced)
	{
		if(conn != null)
		{
			logDebug(" Removing connection : " + conn.hashCode(), true);
		}
		
		boolean connExists = false;
		
		try
		{
			synchronized (_db)
			{
				if (_db.contains(conn))
				{
					connExists = true;
					if (forced)
					{
						_db.removePoolEntryForced(conn);
					}
					else
					{
						_db.removePoolEntry(conn);
					}
				}
				else
				{
					logDebug(" Connection doesnt exist in the Pool : " + conn.hashCode(), true);					
				}
			}
			if (connExists)
			{
				destroyConnection(conn);
			}
		} 
		catch (Throwable t)
		{
			_logger.reportError(t, 117,
					new String[] { WmConnectionLogger.getConnectionName(conn) });
		}
	}
	
	/**
	 * The synchronized point of entry into the pool once a connection is needed.
	 * The connection pool at this point will first search for available connections and then attempt to delegate to the user
	 * a connection. If there is room in the pool, the pool will also attempt to create a new connection to allot to the
	 * prospective user of the pool.
	 *
	 * @return a managed connection if one can be acquired from the pool or created on the fly, null if needs to be awaited.
	 */
	private ManagedConnection getAvailConnection(Subject subject, ConnectionRequestInfo cri)
		throws ResourceException
	{
		logDebug(" Request for getting available connection. Present pool state : " + _state, true);
		ManagedConnection mc = null;
		
		// Requests are refused outside the started state, including while the pool is stopping.
		if(_state != 1)
		{
			throw WmConnectionLogger.genResourceException(
				118, 
				new String[] { _logger.getPoolName() });
		}
		
		// if we're not poolable, we'll get a new connection and return it...
        if(!_pooleable)
        {
            // In non-pooled mode every request opens a fresh connection that is never tracked in
            // _db.
            mc = _mcf.createManagedConnection(subject, cri);
            if(mc != null)
            {
            	// check for timeout, needed mc in Pool should be cleaned when its idle.
            	checkTimeoutMgr();
            }
			return mc;
        }

		synchronized(_db)
		{

			List candidates = _db.getAvailableConnections(subject, cri);
			// the candidates is an imprecise collection, means
			// that it MAY have all or no idle connection with that subject/cri;
			// the adapter decides which one matches
			int listSize = candidates.size();
			if(listSize > 0)
			{
				// limit the candidates to the selection size
				if(listSize > _selectionSize && _selectionSize > 0)
				{
					candidates = candidates.subList(0, _selectionSize);
				}
				mc = _mcf.matchManagedConnections(new HashSet(candidates), subject, cri);
			}
			
            if(mc == null)
            {
                // start by filling up the minimum level
                while(_db.getEntryCount() < (_minConns - _incrementSize) && createConnection(subject, null) != null)
                	;

                /* Next, check if the entry count is the max capacity. If it is,
                 * then it means we have reached a state in the connection pool
                 * where we need to remove something from the pool (if available)
                 * so that we can add a new connection.
                 */
                if(_db.getEntryCount() == _maxConns)
                {
                    List killable = _db.getAvailableConnections(1, 0L);
                    if(killable.size() > 0)
                    {
                        /* Sync the active connection count by updating
                         * our connection information and starting to destroy
                         * the current connection
                         */
                        ManagedConnection killMe = (ManagedConnection) killable.get(0);
                        _db.removePoolEntry(killMe);
                        destroyConnection(killMe);
                    }
                }

                /* If the pool is NOT at the maximum capacity, then lets
                 * fill it up with new connections
                 */
                if(_db.getEntryCount() < _maxConns)
                {
                    // Only the last connection created in this loop is handed out. The others stay
                    // available in the pool.
                    for(int i = 0; i < _incrementSize && _db.getEntryCount() < _maxConns; i++)
                    {
                        mc = createConnection(subject, cri);
                    }
                }
            }
			
            /**
             * Finally, verify that we have achieved the minimum level in the pool.
             */
            while(_db.getEntryCount() < _minConns && createConnection(subject, null) != null)
            	;
            
			if(mc != null)
			{
				_db.markBusy(mc);
			}
			else
			{
				/* There was no connections available, so we will
				 * reset latch to let other threads wait
				 */
				_latch.semReset();
			}			
		} // END synchronized(_db)
		
		// Inorder to make sure that min connections are always maintained
		// in the pool, this additional check is needed where timeout thread
		// should be kicked off if it is not alive anymore.
		if(mc != null)
			checkTimeoutMgr();
		// Null means the pool is at capacity and the caller must wait.
		return mc;
	}

	/**
	 * Creates a physical connection to the data source using the connection factory
	 * and adds it to the pool.
	 *
	 * @return a non-null connection (never null)
	 * @exception javax.resource.ResourceException if a new connection cannot be acquired
	 */
	private ManagedConnection createConnection(Subject subject, ConnectionRequestInfo cri)
		throws ResourceException
	{
		logDebug(" Request for creating connection. Present pool state : " + _state, true);
		Thread currentThread = Thread.currentThread();
		WeakReference<Thread> refThread = new WeakReference<Thread>(currentThread, refQueue);
		ManagedConnection fillConn = null;
		try
		{
			long t1 = 0;
			long t2 = 0;
			t1 = System.currentTimeMillis();
			logDebug("Creating the Connection", false);
			if (startInterruptThread) {
				// The thread is registered only for the duration of the create call, so the
				// interrupter can only interrupt threads that are stuck inside
				// createManagedConnection.
				serverThreadMap.put(refThread, new InterruptStatus(t1));
				logDebug("Current Thread reference is stored in Server Thread Map.", false);
				fillConn = _mcf.createManagedConnection(subject, cri);
				serverThreadMap.remove(refThread);
				logDebug("Current Thread reference is removed from Server Thread Map as the Connection is created.", false);
			} else {
				fillConn = _mcf.createManagedConnection(subject, cri);	
			}
			
			t2 = System.currentTimeMillis();
			logDebug("Created Connection (" + fillConn.hashCode() + 
					"). Time took to create the connection : " + (t2-t1) + " msec.", false);
			int timeDiff = (int) (t2-t1);
			setTime(timeDiff);
			isPoolUp.set(true);
			_db.addPoolEntry(subject, cri, fillConn); // Add the connection to the pool
			setLastConnectionCreatedTime(t2);
			// The first successful create after a reset restarts the heartbeat that resetPool shut
			// down.
			if(isPoolReset())
			{
				setPoolReset(false);
				checkHeartBeatMgr();
			}

			// The most recent subject and cri are kept so that checkConnectivity can open a probe
			// connection like the last real one.
			testSubject = subject;
			testCri = cri;
			_logger.log(206, 8, new String[]
				{
					WmConnectionLogger.getConnectionName(fillConn), 
					WmConnectionLogger.getPartitionName(cri),
					_logger.getPoolName()
				});
			
			return fillConn;
		}
		catch (Throwable t)
		{
			// If we had problem trying to create new connection, clean up
			// and rethrow the exception
			if (startInterruptThread) {
				serverThreadMap.remove(refThread);
				logDebug("Current Thread reference is removed from Server Thread Map.", false);
			}
			
			setLastErrorOccurred(System.currentTimeMillis());
			isPoolUp.set(false);
			_logger.reportError(t, 119, new String[]
			{ _logger.getPoolName() });
			if (fillConn != null)
			{
				try
				{
					fillConn.destroy();
					fillConn = null;
				}
				catch (Throwable e)
				{
					/* Suppress the error */
				}
			}
			if (t instanceof ResourceException)
			{
				throw (ResourceException) t;
			}
			else
			{
				// A Throwable that is neither a ResourceException nor a RuntimeException, such as
				// an Error, fails this cast and surfaces as a ClassCastException.
				throw (java.lang.RuntimeException) t;
			}
		}
	}
	
	private void destroyConnection(ManagedConnection conn)
			throws ResourceException
	{
		logDebug(" Destroying connection. Present pool state : " + _state, true);
		Thread currentThread = Thread.currentThread();
		WeakReference<Thread> refThread = new WeakReference<Thread>(currentThread, refQueue);
		try
		{
			if (startInterruptThread) {
				long currentTime = System.currentTimeMillis();
				// putIfAbsent keeps an entry that already exists for this thread. A new
				// WeakReference is never equal to an existing one, however, so in practice a new
				// entry is added.
				serverThreadMap.putIfAbsent(refThread, new InterruptStatus(currentTime));
				conn.destroy();
				serverThreadMap.remove(refThread);
				logDebug("Current Thread reference is removed from Server Thread Map as the Connection is destroyed.", false);
			} else {
				conn.destroy();
			}
			_logger.log(207, 8, new String[]
				{WmConnectionLogger.getConnectionName(conn), _logger.getPoolName()});
		}
		catch (Throwable ex)
		{
			if (startInterruptThread) {
				serverThreadMap.remove(refThread);
				logDebug("Current Thread reference is removed from Server Thread Map.", false);
			}

			ResourceException rex =
				WmConnectionLogger.genResourceException(
					117,
					new String[]
					{ WmConnectionLogger.getConnectionName(conn) });

			if (ex instanceof Exception) {
				// Errors that are not Exceptions are not linked, so only the generic message
				// survives.
				rex.setLinkedException((Exception) ex);
			}
			throw rex;
		}
	}

	/**
	 * Check for timeout manager, and initialize it if its not alive.
	 */
	private void checkTimeoutMgr()
	{
		// An expire time of 0 means never expire, so no reaper thread is needed.
		if(_expireTime == 0)
			return;

		if((_timeoutMgr != null) && _timeoutMgr.isAlive())
			return;
		initTimeoutMgr();
	}

	/**
	 * Timeout manager for connection pool.
	 */
	private void initTimeoutMgr()
	{
    	_timeoutMgr = new ConnectionTimeoutMgr();
        _timeoutMgr.setDaemon(true);
        _timeoutMgr.start();
	}

	private void initConnectionIntruppter()
	{
		interrupter = new ConnectionInterupptTimer(interrupterSleepTime);
		Thread interrupterThread = new Thread(interrupter);
		interrupterThread.setDaemon(true);
		logDebug("Starting the Interrupter Thread.", false);
		interrupterThread.start();
	}

	/**
	 * Check for heartbeat manager, and initialize it if its not alive.
	 */
	private void checkHeartBeatMgr()
	{
		if((heartBeatMgr != null) && heartBeatMgr.isAlive())
			return;
		
		// The heartbeat runs only when an interval is registered and a minimum pool exists to
		// probe.
		if(heartBeatInterval == 0 || _minConns == 0)
			return;
		
		initHeartBeatMgr();
	}

	/**
	 * Heart beat manager for connection pool.
	 */
	private void initHeartBeatMgr()
	{
		// The interval arrives in seconds. For example, 30 becomes 30000 ms.
		heartBeatMgr = new HeartBeatManager(heartBeatInterval * 1000); // convert From seconds to milliseconds.
    	heartBeatMgr.setDaemon(true);
    	heartBeatMgr.setName("Heart Beat Manager -" + _logger.getPoolName());
        heartBeatMgr.start();
	}
	
	/**
	 * Connection timeout synchronization timer. Through this we can attempt to reap
	 * connections that have gone idle (unused) for too long, something we don't want in production
	 */
	class ConnectionTimeoutMgr extends Thread
	{
		private int _interval = 0;
		private boolean _running = true;

		public ConnectionTimeoutMgr()
		{
			setIntervalTime(); // set the time to reap
		}

		public void shutdown()
		{
			_running = false;
			// The lock is on the current _timeoutMgr field rather than on this thread. After a
			// restart replaces the field, an old manager would notify the new one.
			synchronized(_timeoutMgr)
			{
				_timeoutMgr.notify(); // wakeup if need be
			}
		}

		public void setIntervalTime()
		{
			if(_expireTime > 0)
			{
				// make the search time the the expireTime and 1/5 of expire time (sleep window)
				_interval = _expireTime + (_expireTime/5);
			}
		}

		@Override
		public void run()
		{
			// don't reap when we're supposed to be idle
			if(_expireTime == 0)
			{
				return;
			}
			while(_running)
			{
				synchronized(_timeoutMgr)
				{
					try
					{
						_timeoutMgr.wait(_interval); // make the calling thread sleep
					}
					catch(InterruptedException ie)
					{}
				}


				synchronized(_db)        // we want to reap synchronously
				{
					long cutoffTime = System.currentTimeMillis() - _expireTime;
					// Only connections above the minimum are candidates, so the reaper never
					// shrinks the pool below _minConns.
					int extraConnCount = size() - _minConns; // get the current extra count
					if(extraConnCount > 0)
					{
						// At most extraConnCount connections that have been idle since before the
						// cutoff are taken.
						List expiredConnList = _db.getAvailableConnections(extraConnCount, cutoffTime);
						int expiredConnCount = expiredConnList.size();
						if(expiredConnCount > 0)
						{
							for(int i = 0; i < expiredConnCount; i++)
							{
								ManagedConnection mc = (ManagedConnection) expiredConnList.get(i);
								try
								{
									removeAvailableConnection(mc);
								}
								catch(Throwable t)
								{
									_logger.reportError(t, 117,
										new String[] 
										{ 
											WmConnectionLogger.getConnectionName(mc)
										});
								}
							}
						}
					}
				}
				
				// as a last check, see if the expire time is still 0 and break the thread if necessary
				if(_expireTime == 0)
					return;
			}
		}
	}

	private float getMinimumTime()
	{
			return minTime / 1000.0F; // in seconds
	}
	
	private float getMaximumTime()
	{
			return maxTime / 1000.0F; // in seconds
	}
	
	@Override
	public IData getStats()
	{
		Object[][] stats = {
					{"Hits", Integer.toString(_hits)},
					{"Misses", Integer.toString(_misses.get())}, 
					{"BusyConnections", Integer.toString(getBusyConnections())},
					{"AvailConnections", Integer.toString(getAvailConnections())},
					{"NumberOfConnections", Integer.toString(size())},
					{"ResetCount", Integer.toString(_resets)},
					{"DeadConnections", Integer.toString(_deadConnections.size())}
				};
		IData idt = IDataFactory.create(stats);
		return idt;
	}
	
	private String getPoolStatsForLogging()
	{
		String stats = "";
		
		if(_thresholdEnabled)
		{
			stats = "BusyConnections = " + getBusyConnections() + 
					", AvailConnections = " + getAvailConnections() +
					", TotalNumberOfConnections = " + size() +
					", ThresholdEnabled = " +_thresholdEnabled + 
					", NumberOfWaitingRequests = " + _waitingRequest + 
					", ThreshHoldWaitingLimit = " + _thresholdWaiting;
		}
		else
		{
			stats = "BusyConnections = " + getBusyConnections() + 
					", AvailConnections = " + getAvailConnections() +
					", TotalNumberOfConnections = " + size() +
					", ThresholdEnabled = " + _thresholdEnabled + 
					", NumberOfWaitingRequests = " + _waitingRequest; 
		}
		
		return stats;
	}

	@Override
	public IData[] getInterruptedThreadStats() {
		ArrayList<IData> stats = new ArrayList<IData>();
		Set<Map.Entry<WeakReference<Thread>, InterruptStatus>> entrySet = serverThreadMap.entrySet();
		Iterator<Map.Entry<WeakReference<Thread>, InterruptStatus>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Map.Entry<WeakReference<Thread>, InterruptStatus> entry = iterator.next();
			InterruptStatus status = entry.getValue();
			Thread serverThread =  entry.getKey().get();
			if(status != null && serverThread != null && status.isInterrupted() == true)
			{
				IData stat = IDataFactory.create();
				IDataCursor cursor = stat.getCursor();
				IDataUtil.put(cursor, "Thread Name", serverThread.toString());
				IDataUtil.put(cursor, "Thread Id", serverThread.getId());
				IDataUtil.put(cursor, "Thread State", serverThread.getState().toString());
				IDataUtil.put(cursor, "Interrupted Count", status.getInterruptCount());
				
				Date dt = new Date(status.getLastInterruptedTime());
				IDataUtil.put(cursor, "Start Time", new Date(status.getStartTime()).toString());
				IDataUtil.put(cursor, "Last Interrupted Time", dt.toString());

				cursor.destroy();
				stats.add(stat);
			}
		}
		return stats.toArray(new IData[] {});
	}

	/**
	 * @see ConnectionPool#getState()
	 */
	@Override
	public int getState()
	{
		return _state;
	}
	
	@Override
	public long getHits()
	{
		return _hits;
	}
	
	@Override
	public long getMisses()
	{
		return _misses.get();
	}
	
	@Override
	public int getBusyConnections()
	{
		// Busy is derived, not counted: total entries minus idle entries. For example, 8 entries
		// with 3 available gives 5 busy.
		return (_db.getEntryCount() - _db.getAvailableCount());
	}
	
	@Override
	public int getAvailConnections()
	{
		return _db.getAvailableCount();
	}
	
	@Override
	public int getTotalConnections()
	{
		return size();
	}
	
	@Override
	public String getPoolStatus()
	{
		return isPoolUp.get() ? "UP" : "DOWN";
	}

	@Override
	public long getLastConnectionReturnedTime() {
		return lastConnectionReturnedTime;
	}

	private void setLastConnectionReturnedTime(long lastConnectionReturnedTime) {
		this.lastConnectionReturnedTime = lastConnectionReturnedTime;
	}

	@Override
	public long getLastConnectionCreatedTime() {
		return lastConnectionCreatedTime;
	}

	private void setLastConnectionCreatedTime(long lastConnectionCreatedTime) {
		this.lastConnectionCreatedTime = lastConnectionCreatedTime;
	}

	// The probe opens and immediately destroys a throwaway connection outside the pool. Success
	// records the ping time and clears the reset flag.
	private boolean checkConnectivity() {
		ManagedConnection testConn = null;
		boolean ableToConnect = false;
		try {
			logDebug("Creating a connection for connectivity check.", true);
			testConn = _mcf.createManagedConnection(testSubject, testCri);
			ableToConnect = true;
			setLastPingTime(System.currentTimeMillis());
			if(isPoolReset())
			{
				setPoolReset(false);
			}
			isPoolUp.set(true);
		} catch (Throwable e) {
			setLastErrorOccurred(System.currentTimeMillis());
			isPoolUp.set(false);
		} finally {
			logDebug("Able to connect: " + ableToConnect, true);
			try {
				if (testConn != null) {
					logDebug("Destroying the connection after connectivity check.", true);
					testConn.destroy();
				}
			} catch (Throwable e) {
				// Do Nothing.
			} finally {
				testConn = null;
			}
		}
		return ableToConnect;
	}
	
	public boolean isPoolReset()
	{
		return isPoolReset;
	}

	public void setPoolReset(boolean isPoolReset)
	{
		this.isPoolReset = isPoolReset;
	}	
	
	// Codes are 0 starting, 1 enabled, 2 stopping, 3 disabled, 4 enabled with connection errors,
	// and -1 for an unknown state.
	@Override
	public int queryConnectionState()
	{
		switch(_state)
		{
			case 0:
			logDebug("Pool is starting.", true);
			return 0;
			case 1:
			int pingInterval = getPingRetryInterval();
			if(isPoolReset())
			{
				logDebug("Pool is reset. Checking for connectivity.", true);
				if(checkConnectivity())
				{
					logDebug("Pool is enabled.", true);
					return 1;
				}
				else
				{
					logDebug("Pool is enabled but has connection errors.", true);
					return 4;
				}
			}
			else if (System.currentTimeMillis() - getLastConnectionCreatedTime() <= pingInterval*1000)
			{
				logDebug("Pool is enabled. last connection was created in " + pingInterval + " seconds. ", true);
				return 1;
			}
			else
			{
				int pingSafeInterval = getPingSafeInterval();
				// A connection handed out within the safe interval (default 5 s) also counts as
				// proof, which avoids an extra probe.
				if ((System.currentTimeMillis() - getLastConnectionReturnedTime()) <= pingSafeInterval*1000)
				{
					logDebug("Pool is enabled. A thread successfully obtained a connection from pool in last " + pingSafeInterval + " seconds. ", true);
					return 1;
				}			
				else if ((System.currentTimeMillis() - getLastPingTime()) <= pingInterval*1000)
				{
					logDebug("Pool is enabled. Last ping was successful in " + pingInterval + " seconds. ", true);
					return 1;
				}
				else
				{
					logDebug("Time to ping again. ", true);
					if(checkConnectivity())
					{
						logDebug("Pool is enabled. Last ping was successful. ", true);
						return 1;
					}
					else
					{
						logDebug("Ping failed. Pool is enabled but has connection errors.", true);
						return 4;					
					}
				}
			}
			case 2:
			logDebug("Pool is stopping.", true);
			return 2;
			case 3:
			logDebug("Pool is disabled.", true);
			return 3;			
			default:
			return -1;
		}
	}
	
	private long getLastPingTime() {
		return lastPingTime;
	}

	private void setLastPingTime(long lastPingTime) {
		this.lastPingTime = lastPingTime;
	}

	@Override
	public long getLastErrorOccurred() {
		return lastErrorOccurred;
	}

	public void setLastErrorOccurred(long lastErrorOccurred) {
		this.lastErrorOccurred = lastErrorOccurred;
	}
	
	private int getPingRetryInterval()
	{
		String v = com.wm.util.Config.getProperty("120", "watt.wmConnectionPool.pingRetryInterval");
		int pingInterval = 0;
    	if ( v != null )
		{
			try
			{
				// A value that cannot be parsed yields 0, which makes every time check fail and
				// forces a probe.
				pingInterval = new Integer(v.trim());
			} catch (Throwable t) {}
		}
		return pingInterval;
	}

	private int getPingSafeInterval()
	{
		String v = com.wm.util.Config.getProperty("5", "watt.wmConnectionPool.pingSafeInterval");
		int connectionRetrievalInterval = 0;
    	if ( v != null )
		{
			try
			{
				connectionRetrievalInterval = new Integer(v.trim());
			} catch (Throwable t) {}
		}
		return connectionRetrievalInterval;
	}

	class ConnectionInterupptTimer implements Runnable {

		private long timeout;
		private boolean running;

		public ConnectionInterupptTimer(long timeout) {
			this.timeout = timeout;
			running = true;
		}

		@Override
		public void run() {
			while (running) {
				// The lock is on the shared interrupter field. Because a new pool creates only one
				// interrupter, this is the same object as this runnable.
				synchronized (interrupter) {
					try {
						interrupter.wait(timeout); // make the calling thread
													// sleep
					} catch (InterruptedException ie) {
						// Do Nothing
					}
				}
				if (running) {
					interruptThreads();
				}
			}
		}

		public void setTimeout(long timeout) {
			this.timeout = timeout;
		}

		void interruptThreads() {
			Set<WeakReference<Thread>> keySet = serverThreadMap.keySet();
			Iterator<WeakReference<Thread>> iterator = keySet.iterator();
			long currentTime = System.currentTimeMillis();
			while (iterator.hasNext()) {
				WeakReference<Thread> serverThreadRef = iterator.next();
				Thread serverThread = serverThreadRef.get();
				InterruptStatus status = serverThreadMap.get(serverThreadRef);
				// Only live threads whose create or destroy has run longer than interruptTimeout
				// ms are interrupted. They are interrupted again on each pass until their entry is
				// removed.
				if (serverThread != null && status != null && (currentTime - status.getStartTime()) > interruptTimeout) {
					try {
						logDebug("Interrupting the Thread [Th : " + serverThread.getId() + "]"
								+ "as the time for Connection Creation execeeded the configured time out"
								+ "(currentTime - startTime of connection creation > TimeOut) : " + 
								currentTime + " - " + status.getStartTime() + " > " + interruptTimeout, false);
						serverThread.interrupt();
						status.interruptCount++;
						status.lastInterruptedTime = System.currentTimeMillis();
						status.interrupted = true;
					} catch (Exception e) {

					}
				}
				// Remove the Thread Entry from Map if Thread Reference is enqueued.
				if (serverThread == null && serverThreadRef.isEnqueued()) {
					logDebug("Removing the Thread reference of a collected thread from Server Thread Map.", false);
					iterator.remove();
				}
			}
		}

		public void shutdown() {
			running = false;
			synchronized (interrupter) {
				try {
					interrupter.notify(); // wakeup if need be
				} catch (Exception e) {

				}
			}
		}
	}

	@Override
	public void registerHeartBeatManager(ConnectionHeartBeatManager hbm, int hbi) {
		this.hbm = hbm;
		heartBeatInterval = hbi;
		if(heartBeatInterval > 0 && _minConns >= 1)
			checkHeartBeatMgr();
		
	}
	
	class HeartBeatManager extends Thread
	{
		private boolean running = true;
		private long hbi;
		
		HeartBeatManager(long hbi)
		{
			this.hbi = hbi;
		}
		
		public void shutdown()
		{
			running = false;
			synchronized(heartBeatMgr)
			{
				heartBeatMgr.notify(); // wakeup if need be
			}
		}
		
		@Override
		public void run()
		{
			while(running)
			{
			   // A stopping or disabled pool ends the heartbeat before the next wait.
			   if ((_state == 3) || (_state == 2)) {
				   	running = false;
				   	break;
			   }
			   synchronized(heartBeatMgr)
			   {
				   try
				   {
					   heartBeatMgr.wait(hbi); // make the calling thread sleep
				   }
				   catch(InterruptedException ie)
				   {}
			   }
			   if(running) {
				   checkPulse();
			   }
			}
		}
		
		/**
		 * Checks one connection idle for longer than the heart beat interval and
		 * resets the pool if it is no longer alive.
		 */
		private void checkPulse()
		{
			ManagedConnection conn = null;
			synchronized(_db)
			{
				long cutoffTime = System.currentTimeMillis() - (heartBeatInterval * 1000);
				List<ManagedConnection> availableConnections = _db.getAvailableConnections(1, cutoffTime);
				if(!availableConnections.isEmpty())
				{
					conn = availableConnections.get(0);
					logDebug("Heart Beat Check, Got a Connection (" + conn.hashCode() + ") which is last touched before :" + (new Time(cutoffTime)).toString(), true);
					try {
						// Marking the connection busy under the lock keeps it from being handed
						// out while it is being probed.
						_db.markBusy(conn);
					} catch (ResourceException e) {
						// ignored
					}
				}
				else
				{
					logDebug("Heart Beat Check ignored,as it didnt get available idle connection ", true);
				}
			}
			
			if(conn != null)
			{
				try {
					hbm.checkConnectivity(conn);
					markAvailable(conn);
					logDebug("Heart Beat Check, Connection is Alive",false);
				} catch (ResourceException e) {
					// choppy connectivity issues?
					logDebug("Heart Beat Check, got Connection exception : " + e.getLocalizedMessage(),false);
					// A failed probe resets the whole pool. The probed connection is busy, so it
					// goes to the dead list and is then released here to be destroyed.
					resetPool(conn);
					try {
						releaseConnection(conn, true, false);
					} catch (ResourceException ex) {
						logDebug("Heart Beat Check, failed to release probed connection : " + ex.getLocalizedMessage(),false);
					}
				}
			}
		}
		
		private void markAvailable(ManagedConnection conn)
		{
			synchronized(_db)
			{
				try {
					_db.markAvailable(conn);
				} catch (ResourceException e) {
					// ignored
				}
			}
		}
	}


}
