package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.resource.spi.ManagedConnectionFactory;
import javax.security.auth.Subject;

/*
 * Connection Pool object to manage connections :
 *         =============================================================================================================== 
 *         Initializes the connection pool and shuts it down when the pool is closed
 *         
 *         size() - Return current pool size
 *         getMinConnections() - Min number of connections will always be in the pool
 *         getMaxConnections() - Max number of connections allowed in the pool
 * 
 *         getExpireTime() - Return expire time
 *         getConnection() - Looks for an available connection that matches the request and returns it.
 *         Else creates new connections if not at the max already, and waits until a connection becomes available
 *         or the blocking timeout elapses.
 * 
 *         releaseConnection() - Release the connection back to pool (mark available, remove from pool if necessary).
 * 
 */
public class WmConcurrentConnectionPool implements ConnectionPool {

	/* Defaults, etc */
	private int					_maxConns			= 1;																	// Default
	private int					_minConns			= 0;																	// Default
	private int					_selectionSize		= 0;																	// Default no limit
	private int					_incrementSize		= 1;																	// Default
	private int					_expireTime			= 0;																	// ms Default to Forever
	private int					_blockTimeout		= 0;																	// ms
	private boolean				_pooleable;

	private final Lock			lock				= new ReentrantLock();
	private final Condition		isAvaiable			= lock.newCondition();

	/* Member vars */
	private ConnectionPoolEntryDB	_db;																				// Quick access
																														// DB
	private final WmConnectionLogger	_logger;
	
	/** List to maintain Dead Connections */
	private Vector				_deadConnections	= new Vector();

	/** boolean flag to determine whether we need to start the interrupter thread or not */
	private boolean startInterruptThread = false;

	/**
	 * Interrupter thread sleeps for particular time. Time is configurable property
	 * <i>watt.server.jca.connectionPool.threadInterrupter.sleepTime</i>. if not specified it will
	 * default to 2000ms
	 */
	private long interrupterSleepTime;

	/**
	 * Map which holds all the server threads which are currently trying to create or destroy
	 * connection. The reference type is <i>{@link java.lang.ref.WeakReference}</i> . Weak Reference
	 * just allows the threads to be GC after they move out of the current scope of the application.
	 * <p>
	 * This Map should be accessed by type {@link ConcurrentHashMap}
	 */
	private ConcurrentHashMap<WeakReference<Thread>, InterruptStatus> serverThreadMap = new ConcurrentHashMap<WeakReference<Thread>, InterruptStatus>();

	/**
	 * Thread interrupting timeout. if the server is thread is state more than this time, it will be
	 * interrupted. This value is configurable in ms through property
	 * <i>watt.server.jca.connectionPool.threadInterrupt.waitTime</i>. if not
	 * specified no threads are interrupted
	 */
	private long interruptTimeout;

	/** Reference Queue of server Thread References which are expired (due to Garbage Collection) */
	private ReferenceQueue<Thread> refQueue = new ReferenceQueue<Thread>();

    private ResourceException rexT;
    private ClassLoader classLoader;
	private ConnectionTimeoutMgr	_timeoutMgr			= null;
	private ConnectionInterupptTimer interrupter = null;
	private ManagedConnectionFactory 	_mcf;
	private int							_state;

	private long lastConnectionReturnedTime = 0;

	private long lastConnectionCreatedTime = 0;

	private long lastPingTime = 0;

	/** flag to indicate connection pool is reset */
	private boolean isPoolReset = false;

	private long lastErrorOccurred = 0;

	private Subject testSubject = null;
	private ConnectionRequestInfo testCri = null;

	/* Stats */
	AtomicInteger						_hits				= new AtomicInteger(0);
	AtomicInteger						_misses				= new AtomicInteger(0);
	int							_resets;
	AtomicInteger              _waitingRequest= new AtomicInteger(0);
	int _thresholdWaiting=0; 
	boolean _thresholdEnabled =false;

	private int minTime = 0;
	private int maxTime = 0;
	private Object timeLock = new Object();
	private int newConnectionCount = 0;
	private ConnectionHeartBeatManager hbm=null;
	private int heartBeatInterval=0;
	private HeartBeatManager heartBeatMgr=null;
    private AtomicBoolean isPoolUp = new AtomicBoolean(false);
	/** 
	 * Constructor
	 */
	public WmConcurrentConnectionPool(ConnectionManagerProperties props, ManagedConnectionFactory mcf, ConnectionRequestInfo cri, Subject subject, WmConnectionLogger logger) throws ResourceException {

		_logger = logger;
		init(props.getInitialPoolSize(), props.getMaximumPoolSize(), props.getMaxSelectionSize(), props.getExpireTimeout(), props.getBlockingTimeout(), props.isPoolable(), props.getPoolIncrementSize(), mcf, cri, subject);
	}

	/** 
	 * Common code to log the WmConnectionPool specific debug information.
	 * 
	 * @param msg : Debug message
	 * @param addStatus : If stats are required in output.
	 */
	private void logDebug(String msg, boolean addStatus) {
		if(_logger.getConnectionPoolDebug()){
			if(addStatus){				
				WmConnectionLogger.log(msg + " Pool Name : " + _logger.getPoolName() + ". Pool Stats : "  + getPoolStatsForLogging() + " [Th : "+ getServerThreadId() + "]");
			}
			else{
				WmConnectionLogger.log(msg + " Pool Name : " + _logger.getPoolName() + ". [Th : " + getServerThreadId() + "]");
			}
		}
	}
	
	/** Retrieve the thread id of the current thread
	@return String representation of the thread id
	*/
	private String getServerThreadId(){
		return String.valueOf(Thread.currentThread().getId());
	}
	/**
	 * Initialize the connection pool.
	 * 
	 * @param minconns
	 *            Minimum connections to be established to initialize the pool. Default is Zero.
	 * @param maxconns
	 *            Maximum connections allowed in the connection pool. Default is One.
	 * @param selectionsize
	 *            The number of entries to consider when choosing among valid connections. Any
	 *            prototypical Managed Connection can make this a useless option. Default No Limit.
	 * @param expiretime
	 *            The maximum time OK for a connection to be kept in the pool.
	 * @param blockTimeout
	 *            The maximum time OK for a connection allocation call to wait.
	 * @param pooleable
	 *            Defines whether the pooling needs to be enabled or not.
	 * @param incrementSize
	 *            Size for incremental increase of connections.
	 * @param mcf
	 *            Ref to the ManagedConnectionFactory of the RA
	 * @param cri
	 *            Connection Request Info specific to the monitored RA
	 * @param subject
	 *            Security Subject based JAAS API
	 * @throws ResourceException
	 *             Throw a ResourceException if minconns created is not possible
	 */
	private void init(int minconns, int maxconns, int selectionsize, int expiretime, int blockTimeout, boolean pooleable, int incrementSize, ManagedConnectionFactory mcf, ConnectionRequestInfo cri, Subject subject)
			throws ResourceException {
		_state = 0;

		_db = new ConnectionPoolEntryDB(_logger.getPoolName());
		logDebug(" Initializing Connection Pool.", false);

		/* Pool limits only apply when pooling */

		if (pooleable) {
			setMaxConnections(maxconns);
			setMinConnections(minconns);
		}

		_expireTime = expiretime;
		_selectionSize = selectionsize;
		_blockTimeout = blockTimeout;
		// 0 maps to the minimal timeout, -1 means wait forever
		if (_blockTimeout == 0)					
			_blockTimeout = 1;
		else if (_blockTimeout == -1)
			_blockTimeout = 0;
		
		// 0 maps to the minimal expire time, -1 means never expire
		if(_expireTime==0)					
			_expireTime = 1;
		else if (_expireTime == -1)
			_expireTime = 0;

		_mcf = mcf;
		_incrementSize = incrementSize;
		_pooleable = pooleable;

		_hits.set(0);
		_misses.set(0);
        isPoolUp.set(true);
		
		_waitingRequest.set(0);
		int twr=0;
		String s=Config.getProperty("0", "watt.server.jca.connectionPool.thresholdWaitingRequest");
		try{
			twr=Integer.parseInt(s);
			if(twr<0){
				twr=0;
			}
		}catch(Exception e){
			twr=0;
		}
		if(twr>0){
			_thresholdEnabled =true;
		}else{
			_thresholdEnabled =false;
		}
		// The waiting limit is 10 plus _maxConns scaled up by the configured percentage. Example:
		// _maxConns 20 and twr 50 give 10 + 20*1.5 = 40. It is always computed, but getConnection
		// only enforces it when _thresholdEnabled is true.
		_thresholdWaiting= 10 + (int)(_maxConns * (1+((float)twr / 100)));
		
		validateProps();

		/* Need to init pool to min at least */

		if (_minConns > 0 && _pooleable) {
			for (int i = 0; i < _minConns; ++i) {
				try {
					long t1=0;
					long t2=0;
					t1=System.currentTimeMillis();

					ManagedConnection mc = _mcf.createManagedConnection(subject, cri);
					
					t2=System.currentTimeMillis();
					int timeDiff=(int)(t2-t1);
					setLastConnectionCreatedTime(t2);
					setTime(timeDiff);
					
					_db.addPoolEntry(subject, cri, mc);
					isPoolUp.set(true);
				} catch (ResourceException rex) {
					isPoolUp.set(false);
					removeAllAvailableConnections(); // Clean-Up
					throw rex;
				}
			}
		}

		/* Finish up */

		if (_minConns >=0 && _pooleable) {
			initTimeoutMgr();
		}
		_logger.log(200, 3, new String[] { _logger.getPoolName() });

		_state = 1;
		
		String sleepTime = Config.getProperty("2000", "watt.server.jca.connectionPool.threadInterrupter.sleepTime");
		try {
			this.interrupterSleepTime = Long.parseLong(sleepTime);
		}catch(NumberFormatException ne){
			this.interrupterSleepTime = 2000;
		}
		
		String waitTime = Config.getProperty("watt.server.jca.connectionPool.threadInterrupt.waitTime");
		// The interrupter only runs when a wait time is configured. If the value does not parse,
		// no thread is started and connections are not tracked in serverThreadMap.
		if(waitTime!=null && !waitTime.isEmpty()){
			try{
				// The flag is set before parsing. A NumberFormatException then clears it, and
				// initConnectionIntruppter is not reached.
				startInterruptThread=true;
				this.interruptTimeout=Long.parseLong(waitTime);
				initConnectionIntruppter();
			}catch(NumberFormatException ne){
				startInterruptThread=false;
			}
		}
		logDebug(" Initialized Connection Pool ", true);

	}
	
	/** 
	 * Validate various properties of the pool
	 */
	private void validateProps() throws ResourceException {

		if (_maxConns < 0 || _minConns < 0 || _incrementSize < 0) {
			throw WmConnectionLogger.genResourceException(113, new String[] { _logger.getPoolName() });
		}

		if (_expireTime < 0 || _blockTimeout < 0) {
			throw WmConnectionLogger.genResourceException(114, new String[] { _logger.getPoolName() });
		}

		if ((_minConns > _maxConns) && (_maxConns != 0)) {
			throw WmConnectionLogger.genResourceException(115, new String[] { _logger.getPoolName() });
		}

		if (_mcf == null) {
			throw WmConnectionLogger.genResourceException(116, new String[] { _logger.getPoolName() });
		}
	}

	public int getMaxConnections() {

		return _maxConns;
	}

	public void setMaxConnections(int m) {

		if (m > _maxConns) {
			_maxConns = m;
		}
	}

	public void setMinConnections(int m) {

		if (m > _minConns) {
			_minConns = m;
		}
	}

	public int getMinConnections() {

		return _minConns;
	}

	public int getExpireTime() {

		return _expireTime;
	}

	public int getBlockTimout() {

		return _blockTimeout;
	}

	public int size() {

		return _db.getEntryCount();
	}
	/*
	 * lock timeLock specific for min & max time calc
	 */
	public void setTime(int timeDiff)
	{
		synchronized(timeLock){
			// minTime and maxTime both at 0 means no sample yet, so the first measurement seeds
			// both. A 0 ms sample does not reset this state, because the first branch only
			// replaces both values with 0.
			if ((minTime == 0) && (maxTime == 0)) {
				minTime=timeDiff;
				maxTime=timeDiff;
			}
			else if (timeDiff < minTime) {
				minTime=timeDiff;
			}
			else if (timeDiff > maxTime) {
				maxTime=timeDiff;
			}
		}
	}

	/** Calling service name with Parent Service name if debugging is enabled for the current pool
	 * @return - String - Service name with parent service name
	 */
	private String getServiceName(){
		if(_logger.getConnectionPoolDebug() && _logger.getPoolName().equals(_logger.getDebugConnectionPoolName())){
			Object serviceName="";
			Object parentServiceName="";
			try{
				/* Get service name from callStack */
				InvokeState	is = InvokeState.getCurrentState();
				Stack callStack=is.getCallStack();
				if(callStack.size() > 0){
					serviceName=callStack.peek();
					// indexOf finds the first occurrence of the top entry. When the same service
					// appears lower in the stack, the parent reported is the entry below that
					// earlier occurrence.
					int index=callStack.indexOf(serviceName);
					if(index > 0)
						parentServiceName=callStack.elementAt(index-1);
				}
			}
			catch(Throwable t){}
			return "Calling Service : "+serviceName+" [Parent Service : "+parentServiceName+"]";
		}
		else
			return "";
	}
	
	/**
	 * Get a connection from the pool. Waits until a connection is available; if no connection
	 * becomes available within the blocking timeout, throw exception
	 * 
	 * @param subject
	 *            Security Subject based JAAS API
	 * @param cri
	 *            Connection Request Info specific to the monitored RA
	 * @return Returns a ManagedConnection instance
	 * 
	 */
	public ManagedConnection getConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException {
		String serviceName=getServiceName();
		logDebug(" Request from : "+serviceName+" for getting connection from Pool. ", true);
		try{
			_waitingRequest.getAndIncrement();
			// Busy connections are added to waiting requests so the limit covers all in-flight
			// demand. _thresholdWaiting is fixed in init from _maxConns and the configured
			// percentage.
			if(_pooleable && _thresholdEnabled	 && (_waitingRequest.get() + getBusyConnections()) > _thresholdWaiting){
				_misses.getAndIncrement();
				logDebug(" Number of waiting requests (" + _waitingRequest + ") exceeded threshold waiting limit (" + _thresholdWaiting + ").", true);
				throw WmConnectionLogger.genResourceException(120, new String[] { String.valueOf(_waitingRequest),_logger.getPoolName() });
			}
			logDebug(" Number of waiting requests (" + _waitingRequest + ") are less than threshold waiting limit (" + _thresholdWaiting + ").", false);
			ManagedConnection conn = null;
			long requestTime = System.currentTimeMillis();
		
				while (true) {
					conn = getAvailConnection(subject, cri);
					if (conn != null) {
						break;
					}
					_logger.log(203, 8, new String[] { WmConnectionLogger.getPartitionName(cri), _logger.getPoolName() });
					long executionTime = System.currentTimeMillis();
					long _realBlockTimeout = _blockTimeout;
					if(_blockTimeout !=0 ) { 
						if(executionTime - requestTime >= _blockTimeout) {
							logDebug("Block Timeout Elapsed ",false);
							// Each pass re-checks the elapsed time against the same request start,
							// so the total wait stays within _blockTimeout however many wakeups
							// occur. Example: _blockTimeout 1000, woken at 700 ms, so the next
							// wait is 300 ms. When _blockTimeout is 0 (configured -1) this stays 0
							// and the wait is unbounded.
							throw WmConnectionLogger.genResourceException(107, new String[] { _logger.getPoolName() });
						} else {
							_realBlockTimeout = _blockTimeout - (executionTime-requestTime);
						}
					}
					waitTillSignaled(_realBlockTimeout);
				}
				_logger.log(204, 8, new String[] { WmConnectionLogger.getConnectionName(conn), WmConnectionLogger.getPartitionName(cri), _logger.getPoolName() });
				_hits.getAndIncrement();
				LifecycleListener listener = new JCALifecycleListener(this, conn);
				LifecycleManager.registerLifecycleListener(listener);
				logDebug(" Minimum Time to create connection : "+getMinimumTime()+", Maximum Time to create connection : " + getMaximumTime() + ".", false);
				setLastConnectionReturnedTime(System.currentTimeMillis());
				return conn;
			
		}
		finally {
			if(_waitingRequest.get() > 0){
				_waitingRequest.getAndDecrement();
			}
		}
	}

	/**
	 * Get an available connection from the pool. Returns null if no connection is available and
	 * the maximum pool size has been reached.
	 * 
	 * @param subject
	 *            Security Subject based JAAS API
	 * @param cri
	 *            Connection Request Info specific to the monitored RA
	 * @return ManagedConnection
	 * 
	 */
	private ManagedConnection getAvailConnection(Subject subject, ConnectionRequestInfo cri) throws ResourceException {

		logDebug(" Request for getting available connection. Present pool state : "+_state, true);
		ManagedConnection mc = null;
		// Only state 1 (running) hands out connections. States 0, 2 and 3 (starting, stopping,
		// closed) fail immediately.
		if (_state != 1) {
			throw WmConnectionLogger.genResourceException(118, new String[] { _logger.getPoolName() });
		}

		/* If not pooleable then create a uniq one */

		if (!_pooleable) {
			mc = _mcf.createManagedConnection(subject, cri);
			if (mc != null) {
				checkTimeoutMgr(); // Start mgr up
			}

			return mc;
		}
		/** Connection Count that need to be created after the synchronized block */
		int threadConnectionCount = 0;
		/** Boolean flag to determine whether the connection counts already have been incremented by the current thread or not */
		boolean currentThreadIncrements = false;
		
		ManagedConnection killableEntry =null;
		synchronized (_db){
			/*
			 * Check basics. Do a prelim calc of incremental connections needed as well to avoid another lock.
			 */
			logDebug("Db get Entry Count :  "+_db.getEntryCount(), false);
			// Candidates must be selected, narrowed and marked busy under the _db lock. Otherwise
			// two threads could match and take the same available connection.
			List candidates = _db.getAvailableConnections(subject, cri);
			int listSize = candidates.size();
			  
			if (listSize > 0) { 
				// A _selectionSize of 0 or less means no limit. Otherwise only the first
				// _selectionSize candidates are offered to matchManagedConnections.
				if ((listSize > _selectionSize) && (_selectionSize > 0)) {
					candidates = candidates.subList(0, _selectionSize);
				}
				mc = _mcf.matchManagedConnections(new HashSet(candidates), subject, cri);
			}

			if (mc != null) {
				_db.markBusy(mc);
				logDebug("Got a Connection from a list of Available Connections",true);
			}
			// newConnectionCount counts connections already promised to creation tasks but not yet
			// in _db. Including it keeps concurrent requests from each topping up to the minimum.
			if (( _db.getEntryCount() + newConnectionCount ) < _minConns) {
				threadConnectionCount = _minConns - (_db.getEntryCount() + newConnectionCount);
			}
		
			if (mc == null) {
				
				// The pool is full, but nothing usable matched this request, so one idle
				// non-matching connection is evicted to make room for a matching one. Its destroy
				// happens after the lock is released.
				if (_db.getEntryCount() == _maxConns) {
					/** 
					 * Number of Connections already reached maximum 
					 * If any of the connections in the pool are available, then remove one from the list
					 * and destroy it in a Separate thread, so that a new connection can be created
					 * 
					 */
					List killable = _db.getAvailableConnections(1, 0);
					if (killable.size() > 0) {
						ManagedConnection killMe = (ManagedConnection) killable.get(0);
						_db.removePoolEntry(killMe);						
						killableEntry=killMe;						
					}
				} 
				// The caller gets null and waits to be signalled. A creation task or a release
				// will wake it.
				if (( _db.getEntryCount() + newConnectionCount) >= _maxConns) {
					logDebug("No mc and Max pool size reached.Setting semReset",true);
					return null;
				}
				
				logDebug(" No mc ", false);
				if ((_db.getEntryCount() + newConnectionCount + threadConnectionCount) < _maxConns) {
					int roomforConnections = _maxConns - (_db.getEntryCount() + newConnectionCount);
					
					// Growth is capped by the remaining room. Example: _maxConns 10, 8 existing or
					// pending, _incrementSize 5, so only 2 are requested.
					threadConnectionCount = threadConnectionCount + ( (roomforConnections< _incrementSize) ? roomforConnections : _incrementSize );
					currentThreadIncrements = true;
					logDebug("Thread Count incrementing ", false);
				} 
			}
			// This is recorded before leaving the lock so the next caller sees the pending
			// connections. createConnections decrements it once per connection added.
			newConnectionCount+=threadConnectionCount;
			logDebug(" New Connection Count : " + newConnectionCount + " ThreadConnection Count :" + threadConnectionCount,true);
		}
			
		/** Destroy the connection removed from the pool as already max number of connections have reached */
		if (killableEntry != null) {
			destroyConnectionInSeparateThread(killableEntry);
		}
			
		/** 
		 * Create new connections, if the pool is below the min size or
		 * if there is a possibility to grow the connection count 
		 * 
		 */
		if (threadConnectionCount > 0) {
			ConnectionCreationTask task = new ConnectionCreationTask(subject, cri, threadConnectionCount, false, currentThreadIncrements,Thread.currentThread(),InvokeState.getCurrentState());
			ThreadManager.runTarget(task);
		}
			
		return mc;
		
	}

	/**
	 * Used to create connections
	 * 
	 * @param subject
	 *            Security Subject based JAAS API
	 * @param cri
	 *            Connection Request Info specific to the monitored RA
	 * @param count
	 *            Number of connections to be created
	 * @param allocConnection
	 *            If the current thread allocates a connection from the pool
	 * @param currentThreadIncrements
	 *            if it is done by the current connection
	 * @return ManagedConnection
	 * 
	 */
	private ManagedConnection createConnections(Subject subject, ConnectionRequestInfo cri, int count, boolean allocConnection, boolean currentThreadIncrements) throws ResourceException {
		logDebug(" Request for creating connection. Present pool state : "+_state, true);
			Thread currentThread=Thread.currentThread();
			WeakReference<Thread> refThread=new WeakReference<Thread>(currentThread,refQueue);
		ManagedConnection fillConn = null;
		
		for (int i = 0; i < count; ++i) {

			try {
				long t1=0;
				long t2=0;

				boolean signal=false;
			
				t1=System.currentTimeMillis();
				logDebug("Creating the Connection",false);
				if(startInterruptThread){
					// The thread is registered with its start time so the interrupter can
					// interrupt it if createManagedConnection runs longer than interruptTimeout.
					serverThreadMap.put(refThread, new InterruptStatus(t1));
					logDebug("Current Thread reference is stored in Server Thread Map.", false);
					fillConn = _mcf.createManagedConnection(subject, cri);
					serverThreadMap.remove(refThread);
					logDebug("Current Thread reference is removed from Server Thread Map as the Connection is created.", false);
				}
				else{
					fillConn = _mcf.createManagedConnection(subject, cri);
				}

					t2=System.currentTimeMillis();					
					logDebug("Created Connection (" + fillConn.hashCode() + "). Time took to create the connection : "+(t2-t1) +" msec.",false);
					int timeDiff=(int)(t2-t1);
					setTime(timeDiff);
					isPoolUp.set(true);
					
					synchronized(_db){
						_db.addPoolEntry(subject, cri, fillConn);
						/** Decrement the newConnectionCount variable, after adding the connection to the pool */
						--newConnectionCount;
						signal=true;
						setLastConnectionCreatedTime(t2);
						
					} if (signal) signal();
					if (isPoolReset()) {
						setPoolReset(false);
						checkHeartBeatMgr();
					}
					testSubject = subject;
					testCri = cri;
					_logger.log(206, 8, new String[] { WmConnectionLogger.getConnectionName(fillConn), WmConnectionLogger.getPartitionName(cri), _logger.getPoolName() });

			} catch (Throwable t) {
				if(startInterruptThread){
					serverThreadMap.remove(refThread);
					logDebug("Current Thread reference is removed from Server Thread Map.", false);
				}
				synchronized(_db){
					newConnectionCount -= (count - i);
				}
				setLastErrorOccurred(System.currentTimeMillis());
                isPoolUp.set(false);
				_logger.reportError(t, 119, new String[] { _logger.getPoolName()});
				
				if (fillConn != null) {
					try {
						fillConn.destroy();
						fillConn = null;
					} catch (Throwable ignored) {
					}
				}

				if(t instanceof ResourceException)
					throw (ResourceException)t;
				else
					throw (RuntimeException)t;
			}
		}
		return fillConn;
	}

	/**
	 * Release the connection to the pool
	 * 
	 * @param conn
	 *            connection that needs to be released to the pool.
	 * @param close
	 *            ask the physical connection to be closed
	 */
	public void releaseConnection(ManagedConnection conn, boolean close) throws ResourceException {
		releaseConnection(conn,close,true);
	}
	/**
	 * Release the connection to the pool
	 * 
	 * @param conn
	 *            connection that needs to be released
	 * @param close
	 *            ask the physical connection to be closed
	 */
	public void releaseConnection(ManagedConnection conn, boolean close, boolean handleLifecycle) throws ResourceException {

		if (conn != null) {
			
			logDebug(" Releasing Connection (" + conn.hashCode() + ") to the Pool. ", true);
		}
		else{
			logDebug(" Releasing Null Connection to the Pool. ", true);
		}

		if (handleLifecycle) {
			/** Unregister the Listener Registered for this connection from the JCALifeCycleListener list
			 *  when the connection is marked as free
			 */
			LifecycleListener listener = new JCALifecycleListener(this, conn);
			LifecycleManager.unregisterLifecycleListener(listener);
		}
		boolean destroyConn = false;
		/* If the pool is not active then just destroy it */
		if (!_pooleable) {
			destroyConnectionInSeparateThread(conn);

		} 
		else {
			// A connection invalidated or orphaned by a reset is on the dead list and no longer in
			// _db. It is destroyed, never returned to the pool.
			if (_deadConnections.contains(conn)) {
				_deadConnections.remove(conn);
				destroyConnectionInSeparateThread(conn);

			} else {

				synchronized (_db) {
					// The dead list is checked again under the _db lock because resetPool may have
					// moved the connection there since the unlocked check.
					if (_deadConnections.contains(conn)) {
						_deadConnections.remove(conn);
						destroyConn = true;
						logDebug("Connection (" + conn.hashCode() + ") found in the Dead Connections list. Marked for deletion ", false);

					} else {
				
							_db.markAvailable(conn);
							// Connections released while the pool is stopping are removed and
							// destroyed instead of being made available.
							if (close || _state != 1) {
								destroyConn = true;
								removeConnectionFromPool(conn);
							} else {
								conn.cleanup();
								_logger.log(205, 8, new String[] { WmConnectionLogger.getConnectionName(conn), _logger.getPoolName() });
								signal();
							}
					}
				}
				if(destroyConn) {
							destroyConnectionInSeparateThread(conn);
						}
			}
		}

		// A stopping pool becomes closed (3) only once every busy and dead connection has been
		// released.
		if (_state == 2 && _db.getEntryCount() == 0 && _deadConnections.size() == 0) {
			_state = 3;
		}
		logDebug(" Pool state = "+_state+" after releasing connection to the pool. ", true);

	}

	/**
	 * Reset the pool
	 */
	public void resetPool(ManagedConnection requestor) {

		logDebug(" Resetting pool. ", true);

		// A reset requested for a connection this pool does not hold is only logged. A null
		// requestor always resets.
		if (!_db.contains(requestor) && requestor != null) {
			_logger.log(208, 8, new String[] { WmConnectionLogger.getConnectionName(requestor) });
		} else {

			synchronized (_db) {
				removeAllAvailableConnections();
				int whatsLeft = _db.getEntryCount();

				if (whatsLeft > 0) {
					// Busy connections cannot be destroyed while in use, so they are parked as
					// dead. releaseConnection destroys them when they come back.
					_deadConnections.addAll(_db.getAllConnections());
					_db.reset(); // Clean db as well
				}
				setPoolReset(true);
				setLastErrorOccurred(System.currentTimeMillis());
                isPoolUp.set(false);
				// Pending creation tasks may still add their connections to the cleared db. Their
				// later decrements can then push this counter below zero.
				newConnectionCount = 0;
				
				if (heartBeatMgr  != null)
				{
						heartBeatMgr.shutdown();
				}

				_resets++;
				_logger.log(202, 5, new String[] { _logger.getPoolName() });
			}
		}
	}

	/**
	 * Invalidate a particular connection.
	 */
	public void invalidateConnection(ManagedConnection connection) {
		if (connection != null) {
				logDebug(" Invalidating connection : " + connection.hashCode(), true);
		}
		if (_db.contains(connection)) {
			/* Remove from pool first */
			try {
				_db.removePoolEntryForced(connection);
			} catch (Throwable t) {
				_logger.reportError(t, 101, new String[] { WmConnectionLogger.getConnectionName(connection) });
			}
			_deadConnections.add(connection);
			_logger.log(209, 8, new String[] { WmConnectionLogger.getConnectionName(connection) });
		}
	}

	/**
	 * Close the pool
	 * 
	 * @param force
	 *            asks for the entries to be destroyed, not just cleaned up
	 */
	public void close(boolean force) throws ResourceException {

		logDebug(" Closing the pool. Present State : "+_state, true);
		// Only a running pool can be closed. Repeated or early calls return without doing
		// anything.
		if (_state != 1) {
			return;
		}

		synchronized (_db) {
				
			// The state is set first so concurrent releases and getAvailConnection stop treating
			// the pool as running.
			_state = 2;

			/* Stop mgr so it doesn't interfere */

			if (_timeoutMgr != null) {
				_timeoutMgr.shutdown();
			}
			if(heartBeatMgr != null)
			{
				this.heartBeatMgr.shutdown();
			}
			if(interrupter != null){
				interrupter.shutdown();
			}
			serverThreadMap.clear();
			removeAllAvailableConnections();

			// Without force, busy connections stay and the pool remains in state 2 until they are
			// released.
			if (force) {
				/* Handle busy connections */

				int size = _db.getEntryCount();

				if (size > 0) {
					ManagedConnection[] killList = new ManagedConnection[size];
	
					killList = (ManagedConnection[]) _db.getAllConnections().toArray(killList);
					for (int i = 0; i < killList.length; ++i) {
						try {
							_db.removePoolEntryForced(killList[i]);
						} catch (Throwable t) {
							_logger.reportError(t, 112, new String[] { _logger.getPoolName() });
						}
						try {
							killList[i].destroy();
							_logger.log(207, 8, new String[] { WmConnectionLogger.getConnectionName(killList[i]), _logger.getPoolName()  });
						} catch (Throwable t) {
							_logger.reportError(t, 112, new String[] { _logger.getPoolName() });
						}
					}
				}
				
			}
			
			if (_db.getEntryCount() == 0) {
				_state = 3;
			}
			_logger.log(201, 3, new String[] { _logger.getPoolName() });
			logDebug(" State at the end of close call : "+_state, true);
		}
	}

	/**
	 * Remove available entries...destroy them all
	 */
	private void removeAllAvailableConnections() {

		logDebug(" Removing all available connections. State of the Pool : "+_state, true);
		boolean destroyErrorLogged = false;
		
				/* Handle available connections */
			synchronized (_db) {
					int size = _db.getAvailableCount();
					if (size > 0) {
						ManagedConnection[] killList = new ManagedConnection[size];
						// This relies on _db.getAvailableConnections(0, 0) returning all available
						// entries, sized to match getAvailableCount under the same lock.
						killList = (ManagedConnection[]) _db.getAvailableConnections(0, 0).toArray(killList);
						for (int i = 0; i < killList.length; ++i) {
							
							try {
								
								_db.removePoolEntry(killList[i]);
								
							} catch (Throwable t) {
								_logger.reportError(t, 112, new String[] { _logger.getPoolName() });
							}
								try {
									destroyConnectionInSeparateThread(killList[i]);
									_logger.log(207, 8, new String[] { WmConnectionLogger.getConnectionName(killList[i]), _logger.getPoolName() });
								} catch (Throwable t) {
									if (!destroyErrorLogged) {
										_logger.reportError(t, 117, new String[] { WmConnectionLogger.getConnectionName(killList[i]) });
										destroyErrorLogged = true;
									}
								}
				
						}
					}
			}
	}

	/**
	 * Remove connection from the pool
	 * 
	 * @param conn
	 *            ManagedConnection to be removed
	 */
	private void removeConnectionFromPool(ManagedConnection conn) {
		if (conn != null) {
			logDebug(" Removing connection : " + conn.hashCode(), true);
		}
		try {
			_db.removePoolEntry(conn);
		} catch (Throwable t) {
			_logger.reportError(t, 117, new String[] { WmConnectionLogger.getConnectionName(conn) });
		}
	}
	
	/**
	 * Destroys connection in the separate Worker Thread (Task) , if a connection is to be deleted
	 * This is done inorder to avoid Starvation of the Server threads due to non responsive Backend and
	 * Resource Adapter.
	 * 
	 * @param conn : connection to be destroyed
	 */
	private void destroyConnectionInSeparateThread(ManagedConnection conn){
		ConnectionDestroyTask conDestroyTask = new ConnectionDestroyTask(Thread.currentThread(), conn, InvokeState.getCurrentState());
		ThreadManager.runTarget(conDestroyTask);
	}

	/**
	 * Destroys connection
	 * 
	 * @param conn :
	 *            ManagedConnection to be destroyed
	 */
	private void destroyConnection(ManagedConnection conn) throws ResourceException {
		logDebug(" Destroying connection. Present pool state : "+_state, true);
		Thread currentThread=Thread.currentThread();
		WeakReference<Thread> refThread=new WeakReference<Thread>(currentThread,refQueue);
		try {
			if(startInterruptThread){
				long currentTime = System.currentTimeMillis();
				serverThreadMap.putIfAbsent(refThread, new InterruptStatus(currentTime));
				conn.destroy();
				serverThreadMap.remove(refThread);
				logDebug("Current Thread reference is removed from Server Thread Map as the Connection is destroyed.", false);
			}
			else{
				conn.destroy();
			}
			_logger.log(207, 8, new String[] { WmConnectionLogger.getConnectionName(conn), _logger.getPoolName() });
		} catch (Throwable ex) {
			if(startInterruptThread){
				serverThreadMap.remove(refThread);
				logDebug("Current Thread reference is removed from Server Thread Map.", false);
			}
			ResourceException rex = WmConnectionLogger.genResourceException(117, new String[] { WmConnectionLogger.getConnectionName(conn) });
			if (ex instanceof Exception) {
				rex.setLinkedException((Exception) ex);
			}
			throw rex;
		}

	}

	/**
	 * Common initialization checks on the state of the Timeout Mgr
	 */
	private void checkTimeoutMgr() {

		if (_expireTime == 0) {
			return;
		}
		if (_timeoutMgr != null && _timeoutMgr.isAlive()) {
			return;
		}
		initTimeoutMgr();
	}

	/**
	 * Common init
	 */
	private void initTimeoutMgr() {
		_timeoutMgr = new ConnectionTimeoutMgr();
		_timeoutMgr.setDaemon(true);
		_timeoutMgr.start();
	}

	/**
	 * Starts the daemon thread that interrupts server threads stuck in connection creation or destruction
	 */
	private void initConnectionIntruppter() {
		this.interrupter = new ConnectionInterupptTimer(this.interrupterSleepTime); 
		Thread interrupterThread = new Thread(this.interrupter);
		interrupterThread.setDaemon(true);
		logDebug("Starting the Interrupter Thread.", false);
		interrupterThread.start();
		
	}

	/**
	 * Restarts the heart beat manager if it is not running and heart beat checks are configured
	 */
	private void checkHeartBeatMgr() {
		if(heartBeatMgr != null && heartBeatMgr.isAlive()){
			return;
		}
		// The heart beat is only restarted when an interval is configured and the pool keeps a
		// minimum of connections.
		if ((heartBeatInterval == 0) || (_minConns == 0))
		{
				return;
		}
		initHeartBeatMgr();
		
	}
	
	private void initHeartBeatMgr(){
		heartBeatMgr = new HeartBeatManager(heartBeatInterval*1000);
		heartBeatMgr.setDaemon(true);
		heartBeatMgr.setName("Heart Beat Manager -"+_logger.getPoolName());
		heartBeatMgr.start();
	}
	/**
	 * @return minimum connection creation time in seconds
	 */
	private float getMinimumTime(){		
		return (float)minTime/1000;
	}
	/**
	 * @return maximum connection creation time in seconds
	 */
	private float getMaximumTime() {
		return (float)maxTime/1000;
	}
	
	public IData getStats() { 				
			Object[][] stats = new Object[][] {
					{"Hits", _hits.toString()}, 
					{"Misses", _misses.toString()}, 
					{"BusyConnections", Integer.toString(getBusyConnections())},
					{"AvailConnections", Integer.toString(getAvailConnections())},
					{"NumberOfConnections", Integer.toString(size())},
					{"ResetCount", Integer.toString(_resets)},
					{"DeadConnections", Integer.toString(_deadConnections.size())},
			};
		
			
			IData idt = IDataFactory.create(stats);
			
			return idt;
	}
	
	/**
	 * Get the Connection pool Stats as String for Logging 
	 * @return pool stats
	 */
	private String getPoolStatsForLogging(){
		String stats="";
			if(_thresholdEnabled){
				stats= 	"BusyConnections = " + getBusyConnections() + 
						", AvailConnections = " + getAvailConnections() + 
						", TotalNumberOfConnections = " + size() + 							
						", ThresholdEnabled = " + _thresholdEnabled + 
						", NumberOfWaitingRequests = " + _waitingRequest + 
						", ThreshHoldWaitingLimit = " + _thresholdWaiting;								
			}
			else{             
				stats= 	"BusyConnections = " + getBusyConnections() + 
						", AvailConnections = " + getAvailConnections() + 
						", TotalNumberOfConnections = " + size() + 
						", ThresholdEnabled = " + _thresholdEnabled + 
						", NumberOfWaitingRequests = " + _waitingRequest;								
			}
		return stats;
	}
	/**
	 * Common Timeout manager thread for pools.
	 */
	class ConnectionTimeoutMgr extends Thread {

		private int		_interval	= 0;
		private boolean	_running	= true;

		/**
		 * Constructor Using default scan and timeout if not set
		 */
		public ConnectionTimeoutMgr() {

			setIntervalTime();
		}

		/**
		 * Set the thread up for shutdown
		 */
		public void shutdown() {

			_running = false;
			// The shutdown notify uses the same monitor as the wait in run, so a sleeping manager
			// wakes at once instead of finishing its interval.
			synchronized (_timeoutMgr) {
				_timeoutMgr.notify();
			}
		}

		/**
		 * Set the common time interval for determining how often to scan the Connection Pools
		 */
		public void setIntervalTime() {

			// Scan at the expire time plus a fifth
			if (_expireTime > 0) {
				// The scan runs at 1.2 times the expire time. Example: 10000 ms gives 12000 ms.
				// Integer division drops any remainder.
				_interval = _expireTime + _expireTime / 5;
			}
		}

		/**
		 * Run the thread killing off timed out connections
		 */
		public void run() {

			if (_expireTime == 0) {
				return; // Starts here just in case thread started
			}
			while (_running) {

				synchronized (_timeoutMgr) {
					try {
						_timeoutMgr.wait(_interval);
					} catch (InterruptedException ignored) {
					}
				}

				List expiredConnList = null;

				synchronized (_db) {
					long cutoffTime = System.currentTimeMillis() - _expireTime;
					// Only connections above the minimum can expire, and at most extraConnCount of
					// them are chosen, so the pool never shrinks below _minConns.
					int extraConnCount = size() - _minConns;

					/* Only process if there are extra conns OVER min conns */

					if (extraConnCount > 0) {
						expiredConnList = _db.getAvailableConnections(extraConnCount, cutoffTime);
						int expiredConnCount = expiredConnList.size();

						if (expiredConnCount > 0) {
							/*
							 * Force remove... don't destroy here...too dangerous to block
							 */
							for (int i = 0; i < expiredConnCount; ++i) {
								ManagedConnection mc = (ManagedConnection) expiredConnList.get(i);
								try {
									removeConnectionFromPool(mc);
								} catch (Throwable t) {
									_logger.reportError(t, 117, new String[] { WmConnectionLogger.getConnectionName(mc) });
								}
							}
						}
					}
				}
				/* Move destroy out of sync block */
				if (expiredConnList != null && expiredConnList.size() > 0) {
					for (int i = 0; i < expiredConnList.size(); ++i) {
						ManagedConnection mc = (ManagedConnection) expiredConnList.get(i);
						try {
							destroyConnectionInSeparateThread(mc);
						} catch (Throwable t) {
							_logger.reportError(t, 117, new String[] { WmConnectionLogger.getConnectionName(mc) });
						}

					}

				}

				/* Game over now? Saves a sleep cycle */

				if (_expireTime == 0) {
					return;
				}
			}
		}

	}

	public int getState() {
		return _state;
	}

	/**
	 * Return number of connections htat were reused
	 * 
	 * @return long
	 */
	public long getHits() {
		return _hits.get();
	}

	/**
	 * Return number of times couldn't obtain avail connetion from pool
	 * 
	 * @return long
	 */
	public long getMisses() {
		return _misses.get();
	}

	/**
	 * Return number of busy connections
	 * 
	 * @return int
	 */
	public int getBusyConnections() {
		return _db.getEntryCount() - _db.getAvailableCount();
	}

	/**
	 * Return number of available count connections
	 * 
	 * @return int
	 */
	public int getAvailConnections() {
		return _db.getAvailableCount();
	}

	/**
	 * Return the total number of connections currently active in all state
	 * 
	 * @return int
	 */
	public int getTotalConnections() {
		return size();
	}

	public String getPoolStatus() {
		return isPoolUp.get() ? "UP" : "DOWN";
	}

	/**
	 * @return the lastConnectionReturnedTime
	 */
	public long getLastConnectionReturnedTime() {
		return lastConnectionReturnedTime;
	}
	/**
	 * @param lastConnectionReturnedTime the lastConnectionReturnedTime to set
	 */
	private void setLastConnectionReturnedTime(long lastConnectionReturnedTime) {
		this.lastConnectionReturnedTime = lastConnectionReturnedTime;
	}
	/**
	 * @return the lastConnectionCreatedTime
	 */
	public long getLastConnectionCreatedTime() {
		return lastConnectionCreatedTime;
	}
	/**
	 * @param lastConnectionCreatedTime the lastConnectionCreatedTime to set
	 */
	private void setLastConnectionCreatedTime(long lastConnectionCreatedTime) {
		this.lastConnectionCreatedTime = lastConnectionCreatedTime;
	}

	/**
	 * @return boolean to indicate ability to connect
	 */
	private boolean checkConnectivity() {
		boolean ableToConnect = false;
		ManagedConnection testConn = null;
		try {
			logDebug("Creating a connection for connectivity check.", true);
			// testSubject and testCri are only set after a connection has been created
			// successfully. Before that, this ping uses null values.
			testConn = _mcf.createManagedConnection(testSubject, testCri);
			ableToConnect = true;
			setLastPingTime(System.currentTimeMillis());
			if (isPoolReset())
				setPoolReset(false);
			isPoolUp.set(true);
        } catch (Throwable ignored) {
			setLastErrorOccurred(System.currentTimeMillis());
            isPoolUp.set(false);
		} finally {
			logDebug("Able to connect: "+ableToConnect, true);
			try { 
				if (testConn != null) {
					logDebug("Destroying the connection after connectivity check.", true);
					testConn.destroy();
				}
				testConn = null;
			}
			catch (Throwable ignored) {
				testConn = null;
			}
		}
		return ableToConnect;
	}

	/**
	 * @return the isPoolReset
	 */
	public boolean isPoolReset() {
		return isPoolReset;
	}
	/**
	 * @param isPoolReset the isPoolReset to set
	 */
	public void setPoolReset(boolean isPoolReset) {
		this.isPoolReset = isPoolReset;
	}
	
	/**
	 * Determine the state of connection pool based on :
	 * <br>- pool state
	 * <br>- ping metrics
	 */
	public int queryConnectionState() {
		switch (_state) {
		case 0:
			logDebug("Pool is starting.", true);
			return 0; 
		case 1:
			int pingInterval = getPingRetryInterval();
			if (isPoolReset())
			{
				logDebug("Pool is reset. Checking for connectivity.", true);
				if (checkConnectivity()) {
					logDebug("Pool is enabled.", true);
					return 1;
				}
				else {
					logDebug("Pool is enabled but has connection errors.", true);
					return 4;
				}
			}
			else if (System.currentTimeMillis() - getLastConnectionCreatedTime() <= pingInterval * 1000)  
			{
				logDebug("Pool is enabled. last connection was created in " + pingInterval + " seconds. ", true);
				return 1;
			}
			else {
				int pingSafeInterval = getPingSafeInterval();
				if (System.currentTimeMillis() - getLastConnectionReturnedTime() <= pingSafeInterval * 1000) {
					logDebug("Pool is enabled. A thread successfully obtained a connection from pool in last " + pingSafeInterval + " seconds. ", true);
					return 1;
				}
				else if (System.currentTimeMillis() - getLastPingTime() <= pingInterval * 1000) {
					logDebug("Pool is enabled. Last ping was successful in " + pingInterval + " seconds. ", true);
					return 1;
				}
				else {
					logDebug("Time to ping again. ", true);
					if (checkConnectivity()) {
						logDebug("Pool is enabled. Last ping was successful. ", true);
						return 1;
					}
					else {
						logDebug("Ping failed. Pool is enabled but has connection errors.", true);
						return 4;
					}
				}
			} 
		// Every path through case 1 returns, so this case is not reached by fall-through.
		case 2:
			logDebug("Pool is stopping.", true);
			return 2;
		case 3:
			logDebug("Pool is disabled.", true);
			return 3;
		}
		
		return -1;
	}
	/**
	 * @return the lastPingTime
	 */
	private long getLastPingTime() {
		return lastPingTime;
	}
	/**
	 * @param lastPingTime the lastPingTime to set
	 */
	private void setLastPingTime(long lastPingTime) {
		this.lastPingTime = lastPingTime;
	}
	/**
	 * @return the lastErrorOccurred
	 */
	public long getLastErrorOccurred() {
		return lastErrorOccurred;
	}
	/**
	 * @param lastErrorOccurred the lastErrorOccurred to set
	 */
	public void setLastErrorOccurred(long lastErrorOccurred) {
		this.lastErrorOccurred = lastErrorOccurred;
	}
	/**
	 * @return the configured ping retry interval in seconds
	 */
	private int getPingRetryInterval() {
		String v = Config.getProperty("120", "watt.wmConnectionPool.pingRetryInterval");
		int pingInterval = 0;
		if (v != null) {
			try {
				// A value that does not parse yields 0, which turns off the time-based shortcut
				// and makes every query ping.
				pingInterval = new Integer(v.trim()).intValue();
			} catch (Throwable ignored) {
			}
		}
		return pingInterval;
	}

	/**
	 * @return the configured ping safe interval in seconds
	 */
	private int getPingSafeInterval() {
		String v = Config.getProperty("5", "watt.wmConnectionPool.pingSafeInterval");
		int connectionRetrievalInterval = 0;
		if (v != null) {
			try {
				connectionRetrievalInterval = new Integer(v.trim()).intValue();
			} catch (Throwable ignored) {
			}
		}
		return connectionRetrievalInterval;
	}

	private void signal() {
		lock.lock();
		try {
			isAvaiable.signal();
		} catch (Exception ignored) {
		} finally {
			lock.unlock();
		}
	}
	
	private void waitTillSignaled(long _realBlockTimeout) throws ResourceException {
		lock.lock();
		try {
			logDebug("Wait till signaled.Will wait for :"+_realBlockTimeout+" msec",true);
			// A timeout of 0 means wait forever, so the rexT hand-off below is only checked on the
			// timed path. A creation failure during an unbounded wait only wakes the thread, and
			// it loops back to ask for a connection again.
			if(_realBlockTimeout == 0) {
				isAvaiable.await();
			} else {
				boolean wait = isAvaiable.await(_realBlockTimeout,TimeUnit.MILLISECONDS);
				// Propagate a failure from the connection creation task
				if(rexT !=null){
						ResourceException rex = rexT;
						rexT=null;
						throw rex;
				}
				if (!wait) {//fast fail
					_misses.getAndIncrement();
					logDebug("TimedOut after waiting ", true);
					throw WmConnectionLogger.genResourceException(107, new String[] { _logger.getPoolName() });
				}
                else{
					if(classLoader != null)
				Thread.currentThread().setContextClassLoader(classLoader);
					logDebug("Some other Thread signaled It",false);
				}
			}
			} catch (InterruptedException e) {
				logDebug("Interrupted Exception", false);
				_misses.getAndIncrement();
				throw WmConnectionLogger.genResourceException(107, new String[] { _logger.getPoolName() });
			} finally {
				lock.unlock();
			}
		
		
	}
	/**
	 * Periodically interrupts server threads whose connection creation or destruction exceeds the interrupt timeout
	 */
	class ConnectionInterupptTimer implements Runnable {
		private long timeout;
		private boolean running;

		public ConnectionInterupptTimer(long timeout) {
			this.timeout = timeout;
			this.running = true;
		}
		/**
		 * Thread Logic - Gets the WeakReference of the Threads doing Connection Creation
		 * and interrupts the Threads after certain time out
		 */
		@Override
		public void run() {

			while (running) {

				// The wait and notify both use the interrupter field as the monitor. shutdown can
				// therefore end the sleep early.
				synchronized (interrupter) {

					try {
						interrupter.wait(timeout);
					} catch (InterruptedException e) {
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

		/**
		 * Looks up the Reference Objects of Server Threads 
                 * and Interrupts the Threads if the Time taken in State for Connection Creation > interruptTimeout
		 */
		private void interruptThreads() {
			
			Set<WeakReference<Thread>> keySet = serverThreadMap.keySet();
			Iterator<WeakReference<Thread>> iterator = keySet.iterator();
			long currentTime = System.currentTimeMillis();
			//Go through the List of References for the Server threads
			while (iterator.hasNext()) {
				WeakReference<Thread> serverThreadRef = iterator.next();
				Thread serverThread = serverThreadRef.get();
				InterruptStatus status = serverThreadMap.get(serverThreadRef);			
				
					//Interrupt only valid Threads
					if (serverThread != null && status != null && ((currentTime - status.getStartTime()) > interruptTimeout)) {
						
						//if connection creation startTime exceeds the allowed TimeOut, Interrupt the server Thread
							try{
									logDebug("Interrupting the Thread [Th : "+serverThread.getId()+"]as the time for Connection Creation execeeded the configured time out(currentTime - startTime of connection creation > TimeOut) : " + 
											currentTime + " - " + status.getStartTime() + " > "+interruptTimeout, false);						
									serverThread.interrupt();
									status.interruptCount++;
									status.lastInterruptedTime = System.currentTimeMillis();
									status.interrupted = true;
									
								}catch(Exception e){}
					}
					// Remove the References to the Server threads , which are garbage collected
					if(serverThread == null && serverThreadRef.isEnqueued()){
						logDebug("Removing the Thread reference [Th : "+serverThreadRef+"] from Server Thread Map.", false);
						iterator.remove();
					}
				}		

		}

		/**
		 * Stops the Interrupter thread
		 */
		public void shutdown() {
			running = false;
			synchronized (interrupter) {
				try{
					interrupter.notify();
				}catch(Exception e){}
			}
			
		}

	}
	/**
	 * Returns the last interrupted Status of the Threads as an IData to be displayed in the Page. 
	 * This is useful for the Administrator to restart the suspected hung Threads. 
	 */
	@Override
	public IData[] getInterruptedThreadStats() {
		ArrayList<IData> stats = new ArrayList<IData>();
		Iterator<Map.Entry<WeakReference<Thread>, InterruptStatus>> iterator = serverThreadMap.entrySet().iterator();
		while(iterator.hasNext()){
			Map.Entry<WeakReference<Thread>, InterruptStatus> entry = iterator.next();
			InterruptStatus status = entry.getValue();
			Thread serverThread = entry.getKey().get();
			if(status != null && serverThread != null && status.isInterrupted()){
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
		return stats.toArray(new IData[0]);
	}
	
	/**
	 * Connection Interrupt Status object
	 * Holds the status of the Server thread - the number of times interrupted and 
	 * the last interrupted time.
	 */
	class InterruptStatus {
		int interruptCount;
		long lastInterruptedTime;
		boolean interrupted;
		long startTime;
		public InterruptStatus(long startTime){
			this.startTime = startTime;
		}
		public int getInterruptCount() {
			return interruptCount;
		}
		public long getLastInterruptedTime() {
			return lastInterruptedTime;
		}

		public boolean isInterrupted() {
			return interrupted;
		}
		public long getStartTime() {
			return startTime;
		}
		
		
	}
	/** Worker task to create connections for the pool outside the requesting thread,
	 * so that the requesting thread is not the one to be interrupted in case the
	 * Connection creation hangs.
	 */
	class ConnectionCreationTask implements Runnable {
		Subject subject;
		ConnectionRequestInfo cri;
		int count;
		boolean allocConnection;
		boolean currentThreadIncrements;
		Thread serviceThread;
		InvokeState state;

		/**
		 * @param subject
		 * @param cri
		 * @param count
		 * @param allocConnection
		 * @param currentThreadIncrements
		 * @param serviceThread
		 * @param state
		 */
		public ConnectionCreationTask(Subject subject, ConnectionRequestInfo cri, int count, boolean allocConnection,
				boolean currentThreadIncrements, Thread serviceThread, InvokeState state) {
			this.subject = subject;
			this.cri = cri;
			this.count = count;
			this.allocConnection = allocConnection;
			this.currentThreadIncrements = currentThreadIncrements;
			this.serviceThread=serviceThread;
			this.state=state;
		}

		@Override
		public void run() {
			try
		{
				InvokeState.setCurrentState(state);
				createConnections(subject, cri, count, allocConnection, currentThreadIncrements);
			    // The worker's class loader is saved for waiting threads to adopt. This happens
			    // only after a successful creation.
			    classLoader = Thread.currentThread().getContextClassLoader();
			} catch (ResourceException rex)
		{				
				// A failure is handed to one waiter through rexT. Waiters are signalled with
				// signal(), which wakes only one thread.
				rexT=rex;
				signal();						
			}		
		}
		
	}
	
	/** Worker task to destroy connections for the pool outside the calling thread,
	 * so that the calling thread is not the one to be interrupted in case the
	 * Connection destroy hangs.
	 */
	class ConnectionDestroyTask implements Runnable {
		Thread serverThread;
		ManagedConnection con;
		InvokeState	state;
		

		public ConnectionDestroyTask(Thread serverThread, ManagedConnection con, InvokeState state) {
			this.serverThread = serverThread;
			this.con = con;
			this.state = state;
		}

		@Override
		public void run() {
			try
		{
				InvokeState.setCurrentState(state);
				// The destroy runs with the requesting thread's class loader, so the resource
				// adapter sees the same loader context as the caller.
				Thread.currentThread().setContextClassLoader(serverThread.getContextClassLoader());
				destroyConnection(con);
			} catch (ResourceException e)
		{
				// Already logging inside the destroyConnection method
			}		
		}
	}
    
	@Override
	public void registerHeartBeatManager(ConnectionHeartBeatManager hbm, int hbi)
	{
		this.hbm=hbm;
		this.heartBeatInterval=hbi;
		if ((heartBeatInterval > 0) && (_minConns >= 1))
		{
			initHeartBeatMgr();
		}
		
	}
	class HeartBeatManager extends Thread
	{
		private boolean running=true;
		private long hbi;
		HeartBeatManager(long hbi){
			this.hbi=hbi;
		}
		
		public void shutdown() {
			this.running = false;
			synchronized (heartBeatMgr) {
				heartBeatMgr.notify();
			}
		}

		@Override
		public void run() {
			 while (this.running) {
				// The heart beat stops by itself once the pool is stopping or closed.
				if ((_state == 3) || (_state == 2))
				{
					this.running = false;
					break;					
				}
				
				synchronized (heartBeatMgr) {
					try {
						heartBeatMgr.wait(hbi);
					} catch (InterruptedException ignored) {
					}
                }
				if (running==true)
						checkPulse();
			}
		}
		private void checkPulse() {
			ManagedConnection conn=null;
			synchronized (_db){
				// Only a connection idle for longer than one interval is probed, and just one per
				// pass.
				long cutoffTime = System.currentTimeMillis()-(heartBeatInterval*1000);
				
				 List availableConnections = _db.getAvailableConnections(1,cutoffTime);
				 
				if (!availableConnections.isEmpty())
				{
					conn = (ManagedConnection)availableConnections .get(0);
					logDebug("Heart Beat Check, Got a Connection (" + conn.hashCode() + ") which is last touched before :" + new Time(cutoffTime).toString(), true);
					try {
						/** Mark the connection as Busy during the Connectivity test,
						 *  so that it won't be picked up by other threads, during Connection Retrieval
						 */
						_db.markBusy(conn);						
					}catch (ResourceException re)
					{
					}							
				}else {
					logDebug("Heart Beat Check ignored,as it didnt get available idle connection ",true);
					}					
			}
			if (conn != null)
			{
				 try {
					 hbm.checkConnectivity(conn);
					 markAvailable(conn);
					logDebug("Heart Beat Check, Connection is Alive",false);
				} 
				 catch (ResourceException e)
				 {
					 logDebug("Heart Beat Check, got Connection exception : " + e.getLocalizedMessage(),false);
					 // A failed probe resets the whole pool, treating one dead connection as a
					 // sign that all of them are unusable.
					 resetPool(conn);
					 try {
						 releaseConnection(conn, true, false);
					 } catch (ResourceException ignored) {
					 }
				 }
			}
			
		}
		private void markAvailable(ManagedConnection conn) {
			synchronized(_db)
			{
				try {
					_db.markAvailable(conn);
				} catch (ResourceException e)
				{
				}
			}
		}
	}
}
