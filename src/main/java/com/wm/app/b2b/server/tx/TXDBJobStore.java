/*
 * Persists transaction jobs for one direction, inbound or outbound, in a table of the internal
 * JDBC pool's database, and mirrors them in an in-memory Hashtable keyed by transaction id. In
 * standalone mode loadJobs fills the table once from the database and later reads come from
 * memory, while updateJob writes changes through and removeJob deletes them. In shared-database
 * mode (cluster aware, or the ISInternal share property) memory is only a cache: getJob and addJob
 * first insert a row into IS_GD_LOCKS, reads go to the database, and the lock is dropped by
 * releaseJob, doNotify, doWait or updateJob without retainLock. Waiting threads block on the job
 * object in standalone mode and on the jobs table with a timeout in shared mode, so doWait and
 * doNotify must be used as a pair.
 */
package com.wm.app.b2b.server.tx;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.client.TContext;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.util.tx.TXRmtJob;
import com.wm.app.b2b.util.tx.TXRmtJobMgr;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Codable;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.resources.TXJobExceptionBundle;
import com.wm.util.tx.TXJob;
import com.wm.util.tx.TXJobException;
import com.wm.util.tx.TXJobStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * TXDBJobStore keeps transaction record information in a memory hashtable.
 * It also saves it to a database so that in case of server failure it can
 * be restored.
 */
public class TXDBJobStore extends TXJobStore 
{
  /**
   * The trailing space is part of the value: the constructor compares with equals, so a caller
   * passing "IN" without the space gets IllegalArgumentException.
   */
  public static final String DIRECTION_IN = "IN ";
  public static final String DIRECTION_OUT = "OUT";
  public static final String INBOUND_TBL = "IS_GD_TRANSACTIONS_IN";
  public static final String OUTBOUND_TBL = "IS_GD_TRANSACTIONS_OUT";
  /**
   * Used as the TRANSACTION_ID of the IS_GD_LOCKS row that startSweep inserts and endSweep
   * deletes, so only one server sharing the database holds the sweep at a time.
   */
  private static final String SWEEPER_LOCK = "Sweeper";
  // Alias of the internal connection pool
  private static final String POOL_ALIAS = "ISInternal";

  // Table name to store in
  private String _tableName = null;

  /**
   * Set once in the constructor; checkState throws IllegalStateException from the database paths
   * while it is null.
   */
  private IJDBCConnPool _connPool = null;
  /**
   * Cache of jobs by transaction id. In shared mode it is also the monitor that doWait sleeps on
   * and that doNotify and shutdown wake. putJobIntoHashtable keeps the first object stored for a
   * tid and merges later values into it, so references held by waiting threads stay valid.
   */
  private Hashtable<String, TXJob> _jobs = null;
  /**
   * Jobs whose threads are blocked in doWait in standalone mode; shutdown walks it to wake each of
   * them, and doNotify removes the job again.
   */
  private Vector<TXJob> _waitList = null;
  private String  _direction = null;
  private static ResourceBundle _msgBundle = null;
  /**
   * Static, so the last constructed store decides the BLOB binding style for all instances; true
   * selects setBinaryStream with an explicit length instead of setObject with Types.BLOB.
   */
  private static boolean _usingDerby = false;
  
  /**
   * Fixed in the constructor; it selects between the memory-only paths and the database-and-lock
   * paths in nearly every method.
   */
  private boolean sharingDB = false;
  /**
   * Milliseconds slept between failed lock inserts. It stays 0 when the property does not parse,
   * and then retries follow each other without a pause.
   */
  private long lockTimeout = 0L;
  /**
   * Milliseconds that lock() keeps retrying before it deletes the existing lock row and takes it.
   * The property is in seconds, so the default 120 becomes 120000.
   */
  private long lockBreakTime = 0L;
  /**
   * Milliseconds that doWait sleeps on each monitor in shared mode, 60 seconds by default. If
   * parsing fails it stays 0, and Object.wait(0) blocks until notified.
   */
  private long jobPendingWait = 0L;
  
  // Property error code
  private static final int ERR_BAD_PROPERTY           = 103;
  /**
   * Message code logged when lock() breaks another holder's lock after lockBreakTime.
   */
  private static final int WARN_BROKE_LOCK            = 72;

  private static final int EXCEPTION_CODE             = 9998;
  private static final int DEBUG_MSG_CODE             = 9999;
  
    
  /**
   * Constructs the TXDBJobStore with out direction.
   */
  public TXDBJobStore() throws TXJobException
  {
    // Defaults to the outbound table IS_GD_TRANSACTIONS_OUT.
    this(DIRECTION_OUT);
  }

  /**
   * Constructs the TXDBJobStore with the specified direction.
   */
  public TXDBJobStore(String direction) throws TXJobException {
  	// The direction picks the only job table this instance touches; any value other than the two
  	// constants is rejected before the pool is looked up.
  	if (direction.equals(DIRECTION_IN)) {
  		_tableName = INBOUND_TBL;
  	} else if (direction.equals(DIRECTION_OUT)) {
  		_tableName = OUTBOUND_TBL;
  	} else {
  		throw new IllegalArgumentException("Bad direction: " + direction);
  	}
  	_direction = direction;
    try {
      // A failed pool lookup and a missing pool are reported with different TXJobException keys,
      // so callers can tell an error from an absent ISInternal pool.
      _connPool = JDBCConnectionManager.getConnPool(POOL_ALIAS);
    } catch (Exception e) {
      throw new TXJobException(TXJobExceptionBundle.class,
                              TXJobExceptionBundle.TXJOB_TXMGR_OPEN_JOBSTORE, "", e);
    }

    if (_connPool == null) {
      throw new TXJobException(TXJobExceptionBundle.class,
                              TXJobExceptionBundle.TXJOB_TX_NO_DB, "");
    }

    // The vendor code is read from the pool; codes 0 and 8 select the length-bound stream binding
    // used in updateJob.
    _usingDerby = (_connPool.getDBVendor() == 0 || _connPool.getDBVendor() == 8);
    
    // Boolean.getBoolean reads JVM system properties, so these switches come from -D settings and
    // not from Config. Cluster awareness forces sharing on whatever the second property says.
    boolean clustered = Boolean.getBoolean("watt.server.cluster.aware");
    sharingDB = (clustered) ? true : Boolean.getBoolean("watt.server.db.share.ISInternal");
    if (sharingDB) {
    	JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore constructor: Sharing ISInternal database");
    	// Runs before the lock timings are parsed. With a null host list only this server's own
    	// locks from an earlier instance are deleted, and locks from other hosts are kept.
    	purgeStaleLocks(null);
    	// If the value does not parse as a long, the field keeps 0 and only a debug message naming
    	// the fallback "100" is logged.
    	String tmp = Config.getProperty("100", "watt.server.tx.cluster.lockTimeoutMillis");
    	try {
    		this.lockTimeout = Long.parseLong(tmp);
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore constructor: lockTimeout is " + this.lockTimeout);
    	} catch (Exception e) {
    		JournalLogger.logDebug(ERR_BAD_PROPERTY, 63, "watt.server.tx.cluster.lockTimeoutMillis", "100");
    	}
    	// Converted from seconds. A parse failure leaves lockBreakTime at 0, so lock() skips its
    	// wait loop and breaks any existing lock at once.
    	tmp = Config.getProperty("120", "watt.server.tx.cluster.lockBreakSecs");
    	try {
    		this.lockBreakTime = Long.parseLong(tmp) * 1000L;
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore constructor: lockBreakTime is " + this.lockBreakTime);
    	} catch (Exception e) {
    		JournalLogger.logDebug(ERR_BAD_PROPERTY, 63, "watt.server.tx.cluster.lockBreakSecs", "120");
    	}
    	// Also given in seconds; "60" yields 60000 ms for each timed wait in doWait.
    	tmp = Config.getProperty("60", "watt.server.tx.cluster.jobPendingWait");
    	try {
    		this.jobPendingWait = Long.parseLong(tmp) * 1000L;
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore constructor: jobPendingWait is " + this.jobPendingWait);
    	} catch (Exception e) {
    		JournalLogger.logDebug(ERR_BAD_PROPERTY, 63, "watt.server.tx.cluster.jobPendingWait", "60");
    	}
    } 
  }

  /**
   * Used to read in all transactions in the direction handled by this job
   * store and place into a memory hashtable. This method can only be called if
   * TXMgr knows that it is safe to restart the jobs stored in this store 
   * otherwise upon return a job could be picked up and run and then never
   * removed from the hashtable.
   * @return a hashtable of TXJob objects with transaction id as key.
   * @exception TXJobException in case of error
   */

  public Hashtable loadJobs() throws TXJobException 
  {  
  	// Always create a new hashtable
    _jobs = new Hashtable<String, TXJob>();
    // Both collections are replaced on every call, so jobs or waiters recorded before a reload are
    // no longer tracked. The replacement happens before the shared-mode return, which leaves
    // shared stores with an empty cache that getTXJob fills on demand.
    _waitList = new Vector<TXJob>();

    checkState();

    Connection conn = null;
    Statement stmt = null;
    ResultSet rs=null;

    try {
    	// In shared mode nothing is preloaded, because another server may own or change any row;
    	// jobs enter the cache when getJob, getJobIfMine or viewJob read them.
    	if (sharingDB) {
    		return this._jobs;
    	}
      String[] keys = null;
      conn = _connPool.getConnection();
      // Autocommit is switched on for each pooled connection, so every statement in this class
      // takes effect at once and no method commits or rolls back.
      conn.setAutoCommit(true);
      stmt = conn.createStatement();
      rs=null;
      StringBuffer sql = new StringBuffer();
      // DATA_VALUE is left out so payloads are not decoded at startup; getJobData loads each one
      // when it is first needed. The column order must match the positions createJobFromRow reads.
      sql.append("SELECT TRANSACTION_ID, REMOTE_JOB, ");
      sql.append("TRANSACTION_TTL, TRANSACTION_STATUS, DESTINATION_SERVER, DESTINATION_PORT, ");
      sql.append("TRANSACTION_OWNER, CTRL_INSERT_DT, CTRL_UPDATE_DT, REMOTE_TRAN_ID, ");
      sql.append("REMOTE_FOLLOW_ID, REMOTE_RETRY_LIMIT, REMOTE_RETRIES, REMOTE_INTERFACE, ");
      sql.append("REMOTE_SERVICE, REMOTE_ONE_WAY, REMOTE_CTX FROM ");
      sql.append(_tableName);
      
      rs = stmt.executeQuery(sql.toString());
      while (rs.next()) {
      	TXJob job = createJobFromRow(rs);
      	// false keeps the status guard active. In the fresh table no entry exists yet, so each row
      	// is simply stored, and a repeated tid keeps the first object with the later values merged
      	// into it.
      	putJobIntoHashtable(job,false); 
      }
      StringBuffer msg = new StringBuffer("TXDBJobStore.loadJobs: ");
      msg.append(_jobs.size());
      msg.append(" jobs loaded");
      JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString());
      return _jobs;      
    } catch(Exception e) {
    	AuditLogManager.errorLog(e);
    	throw new TXJobException(TXJobExceptionBundle.class,
    			TXJobExceptionBundle.TXJOB_TX_LOAD_JOBS, "", e);
    } finally {
    	try {
        close(rs);
        close(stmt);
        // Cleanup errors are ignored so they cannot hide the result or the original exception.
        if (conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e) { }
    }
  }
  
  /** 
   * Used to remove all the references of object for servers shutdown/cleanup.
   */

  public void shutdown() 
  {
  	// Standalone mode drops the cache and wakes each thread parked in doWait by notifying its job
  	// while holding the job's monitor, as Object.notify requires. In shared mode waiters sleep on
  	// _jobs instead, so one notifyAll wakes them all.
  	if (!sharingDB) {
  		_jobs = null;
  		synchronized (_waitList) {
  			int size = _waitList.size();
  			StringBuffer msg = new StringBuffer("TXDBJobStore.loadshutdownJobs: ");
  			msg.append(_waitList.size());
  			msg.append(" jobs on waiting list");
  			JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString());
  			for (int i = 0; i < size; i++) {
  				TXJob job = _waitList.elementAt(i);           
  				if (job == null) continue;
  				TXRmtJobMgr.debugLog("shutdown entering sync block", job.getTid(), 0);
  				synchronized (job) {
  					TXRmtJobMgr.debugLog("shutdown entered sync block", job.getTid(), 0);
  					// notify wakes one waiter per list entry; a job added twice by two waiting
  					// threads appears twice in the list, so both threads are woken.
  					job.notify();
  				}
  			}
  		}
  	} else {
  		synchronized (_jobs) {
  			_jobs.notifyAll();
  		}
  	}
  }

  /**
   * Used to check in the store if the job already exists.
   * 
   * @param tid
   *          transaction id of the job.
   * @return true if job exists , else false
   */
  public boolean jobExists(String tid) throws TXJobException {
  	// Standalone mode answers from memory only; shared mode counts rows in the direction's table,
  	// because another server may have inserted the job.
  	if (!sharingDB) {
  		return _jobs.containsKey(tid);
  	}
    try {
      boolean inDB = jobExistsInDB(tid, null);
      return inDB;
    } catch (SQLException e) {
      JournalLogger.logError(EXCEPTION_CODE, 63, e);
      throw new TXJobException(e);
    }
  }

  /**
   * Used to check in memory store if the job does not exist. It serves as
   * optimization check to see if the job really exists before incurring the
   * synchronization penalty that is currently present.
   * 
   * @param tid
   *          transaction id of the job.
   * @return true if job does not exist , else false
   */
  public boolean jobGone(String tid) {
  	// Shared mode never reports a job as gone, so callers always take the full path that consults
  	// the database.
  	if (sharingDB) return false;
    return (!_jobs.containsKey(tid));
  }

  /**
   * Used to view the TXJob job without damaging its state. This is
   * helpful in finding if it is time to reload the data from the backing store.
   * If the job has no data and the time comes to execute the job then the job's
   * data should be got using the getJobData method.
   * 
   * @param tid
   *          transaction id of the job.
   * @return returns a TXJob instance or null.
   */
  public Object viewJob(String tid) {
  	if (!sharingDB) {
  		return (Object) _jobs.get(tid);
  	}
    try {
      // Reads the row without taking a lock and refreshes the cached object; any error is logged
      // and reported as null, the same as a missing job.
      return (Object) getTXJob(tid);
    } catch (Exception e) {
      JournalLogger.logError(EXCEPTION_CODE, 63, e);
    }
    return (Object)null;
  }

  /**
   * This method should be used with caution. It returns null instead of
   * waiting if the job is currently locked. This method is mainly for getting
   * the job while holding the synchronization lock.
   */
  public Object getJobNoWait(String tid) throws TXJobException {
  	if (!sharingDB) {
  		return (Object)_jobs.get(tid);
  	}
  	checkState();
  	Connection conn = null;
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	try {
    	conn = _connPool.getConnection();
    	conn.setAutoCommit(true);
    	stmt = conn.prepareStatement("SELECT CTRL_INSERT_DT FROM IS_GD_LOCKS WHERE TRANSACTION_ID=?");
    	stmt.setString(1, tid);
    	rs = stmt.executeQuery();
    	// Any existing lock row, whoever owns it, makes the method return null at once, even a
    	// lock held by this server.
    	if (!rs.next()) {  // no lock
      	// fall thru to get job
    	} else { // lock exists
      	JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.getJobNoWait: creating lock on " + tid);
      	return null;
    	}
  	} catch (Exception e) {
  		JournalLogger.logError(EXCEPTION_CODE, 63, e);
  		if (e instanceof TXJobException) throw (TXJobException)e;
  		throw new TXJobException(e);
  	} finally {
  		try {
  			close(rs);
  			close(stmt);
  			if (conn != null) _connPool.releaseConnection(conn);
  		} catch (SQLException e) { }
  	}
  	// The check's connection is already released here, so another server can take the lock between
  	// the check and this call; lock() then waits up to lockBreakTime instead of returning null.
  	try {
  		lock(tid, false); 
  		TXJob job = getTXJob(tid);
  		if (job != null) {
  			return (Object)job;
  		}
  		// this should not happen!
  		JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.getJobNoWait: no job with tid " + tid);
  		unlock(tid);
  		// getTXJob returns the cache entry, so on this path the entry is normally absent and the
  		// remove returns null after the lock is dropped.
  		return (Object)_jobs.remove(tid);
  	} catch (Exception e) {
  		// Any failure after the check deletes the lock row for tid before rethrowing, so no lock
  		// is left behind on error.
  		try { 
  			unlock(tid);
  		} catch (SQLException sqle) {
  			JournalLogger.logError(EXCEPTION_CODE, 63, sqle);
  		}
  		JournalLogger.logError(EXCEPTION_CODE, 63, e);
  		JournalLogger.log(EXCEPTION_CODE, 63, 6, "TXBDJobStore.getJobNoWait: " + e.getLocalizedMessage());
  		if (e instanceof TXJobException) throw (TXJobException)e;
  		throw new TXJobException(e);
  	}
  }
  
	/**
	 * Deletes lock rows whose holder can no longer release them. A row with this server's host and
	 * port but a different instance came from an earlier run and is deleted, while rows of the
	 * current instance stay. Rows from other hosts are deleted only when a host list is given and
	 * the host is not a key in it. For example, with clusterHosts holding only serverA, a row
	 * owned by serverB is removed; with clusterHosts null the same row is kept.
	 */
	public void purgeStaleLocks(Values clusterHosts) {
		if (!sharingDB) return;
		checkState();
		Connection conn = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			conn = _connPool.getConnection();
			conn.setAutoCommit(true);
			stmt = conn.createStatement();
			StringBuffer sql = new StringBuffer();
			sql.append("SELECT TRANSACTION_ID, LOCK_OWNER_HOST, ");
			sql.append("LOCK_OWNER_PORT, LOCK_OWNER_INSTANCE FROM IS_GD_LOCKS");
                  
			rs = stmt.executeQuery(sql.toString());

			while (rs.next()) {
				String tid = rs.getString(1);
				String host = rs.getString(2);
				String port = rs.getString(3);
				String instance = rs.getString(4);
				if (host != null && port != null) {
					// Host is compared ignoring case and port exactly; the instance is checked
					// only once both match.
					if (host.equalsIgnoreCase(getOwnerHost()) && port.equals(getOwnerPort())) {
						JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.purgeStaleLocks: found one of our locks: " + tid);
						if (!ownerInstance.equalsIgnoreCase(instance)) {
							JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.purgeStaleLocks: lock is stale.  Unlocking");
							// Deletes through the same connection that holds the open result set,
							// so no extra pool connection is taken per row.
							unlock(tid, conn);
						} else {
							JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.purgeStaleLocks: lock is current.  Skipping.");
						}
					} else	{
						if (clusterHosts != null && clusterHosts.get(host) == null) {
							StringBuffer msg = new StringBuffer("TXDBJobStore.purgeStaleLocks: lock owned by unknown server. Unlocking. ");
							msg.append(IPAddressUtil.concatHostAndPortString(host, port));
							JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString());
							unlock(tid, conn);
						} else {
							StringBuffer msg = new StringBuffer("TXDBJobStore.purgeStaleLocks: lock owned by server in cluster. Skipping. ");
							msg.append(IPAddressUtil.concatHostAndPortString(host, port));
							JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString());
						}
					}
				}  else {
					// A row without host or port cannot be matched to any server, so it is logged
					// and left in place.
					TXJobException e = new TXJobException(TXJobExceptionBundle.class,
					                                      TXJobExceptionBundle.TXJOB_TX_BAD_LOCK, "", tid);
					JournalLogger.logError(EXCEPTION_CODE, 63, e);
				}
			}
		} catch (Exception e) {
			// Errors are logged and swallowed, so the constructor that calls this method still
			// completes.
			JournalLogger.logError(EXCEPTION_CODE, 63, e);
			JournalLogger.log(EXCEPTION_CODE, 63, 6, "TXDBJobStore.purgeStaleLocks: " + e.getLocalizedMessage());
			return;
		} finally {
			try {
				close(rs);
				close(stmt);
				if (conn != null) _connPool.releaseConnection(conn);
			} catch (SQLException e) { }
		}
	}	

  /**
   * Used to get a TXJob job. Returns the TXJob even if data is not
   * in it. When the database is shared, the job is locked and read from it.
   * 
   * @param tid
   *          transaction id of the job.
   * @return returns a TXJob instance or null.
   */
  public Object getJob(String tid) throws TXJobException 
  {
  	if (!sharingDB) {
  		return (Object)_jobs.get(tid);
  	}
    checkState();

    try {
      JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.getJob: locking job " + tid);
      // Blocks until the lock row is inserted, breaking a lock older than lockBreakTime. On
      // success the lock stays held after return, and the caller must release it through
      // releaseJob, doNotify, doWait or updateJob without retainLock.
      this.lock(tid, false);
    	TXJob job = getTXJob(tid);
    	if (job != null) {
    		return (Object)job;
    	}
    	// this should not happen
    	JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.getJob: job does not exist; unlocking " + tid);
    	this.unlock(tid);
    	return (Object)_jobs.remove(tid);
    	
    } catch (Exception e) {
    	try { 
    		StringBuffer msg = new StringBuffer("TXDBJobStore.getJob: exception: ");
    		msg.append(e.getLocalizedMessage());
    		msg.append(".  Unlocking ");
    		msg.append(tid);
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 6, msg.toString());
    		// The lock row for tid is deleted on any failure, including when lock() itself failed.
    		this.unlock(tid);
    	} catch (SQLException sqle) {
    		JournalLogger.logError(EXCEPTION_CODE, 63, sqle);
    	}
    	JournalLogger.logError(EXCEPTION_CODE, 63, e);
    	if (e instanceof TXJobException) throw (TXJobException)e;
    	throw new TXJobException(e);
    }
  }

  /**
   * Used to get a TXJob job. Returns the TXJob even if data is not
   * in it. It returns the TXJob only if this instance of TXJobStore owns the
   * job.
   * 
   * @param tid
   *          transaction id of the job.
   * @return returns a TXJob instance or null.
   */
  public Object getJobIfMine(String tid) throws TXJobException {
  	if (!sharingDB) {
  		return (Object)_jobs.get(tid);
  	}
    checkState();
    try {
      // Reads the lock holder without taking a lock. The host and port string from IS_GD_LOCKS
      // must equal getOwner() exactly; with no lock row the owner is null and no job is returned.
      String curOwner = getJobOwner(tid, null);
      if (curOwner != null && curOwner.equals(getOwner())) {
        try {
          return (Object)getTXJob(tid);
        } catch (IOException e) {
          throw new TXJobException(e);
        }
      } else {
      	return null;
      }
    } catch (SQLException e) {
      try { 
      	StringBuffer msg = new StringBuffer("TXDBJobStore.getJobIfMine: exception: ");
      	msg.append(e.getLocalizedMessage());
      	msg.append(". Unlocking ").append(tid);
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString());
      	// On SQL failure the lock row is deleted even though this method did not insert it.
      	this.unlock(tid);
      } catch (SQLException e1) { }
      JournalLogger.logError(EXCEPTION_CODE, 63, e);
      throw new TXJobException(e);
    }
  }
  
  public void releaseJob(String tid) throws TXJobException {
  	// Standalone mode has no lock rows, so there is nothing to release.
  	if (!sharingDB) return;
  	try {
  		this.unlock(tid);
  	} catch (Exception e) {
  		JournalLogger.logError(EXCEPTION_CODE, 63, e);
  		throw new TXJobException(e);
  	}
  }

  /**
   * Used to wait the current thread on execution of the TXJob job. Waits the
   * thread on the list of jobs.
   * 
   * @param job
   *          the job to wait on.
   */
  public void doWait(TXJob job) throws TXJobException 
  {
    // Both branches call wait on the job, so the caller must hold the job's monitor or Object.wait
    // throws IllegalMonitorStateException.
    try { 
    	if (!sharingDB) {
    		synchronized (_waitList) {
    			// Registered under the list's own monitor so shutdown can find this job and wake
    			// its thread.
    			_waitList.addElement(job);
    		}
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 9, "TXDBJobStore.doWait: waiting on job " + job.getTid());
    		// The wait has no timeout; it ends when the job is notified or the thread is
    		// interrupted.
    		job.wait();
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 9, "TXDBJobStore.doWait: finished waiting on job " + job.getTid());
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 9, "TXDBJobStore.doWait: finished waiting on job " + job.getTid());
    	} else {
    		synchronized (_jobs) {
    			TXRmtJobMgr.debugLog("doWait", job.getTid(), 7);
    			// The lock row is dropped before sleeping so the thread doing the work can lock
    			// the job. The timed wait on _jobs ends on any doNotify for any job in this store,
    			// or after jobPendingWait.
    			this.releaseJob(job.getTid());
    			JournalLogger.log(DEBUG_MSG_CODE, 63, 9, "TXDBJobStore.doWait: finished waiting on _jobs " + job.getTid());
    			_jobs.wait(this.jobPendingWait);
    			JournalLogger.log(DEBUG_MSG_CODE, 63, 9, "TXDBJobStore.doWait: finished waiting on _jobs " + job.getTid());
    		}
    		// A second timed wait on the job itself follows, so a shared-mode wait can last up to
    		// twice jobPendingWait, 120 seconds with the defaults.
    		job.wait(this.jobPendingWait);
    	}
    } catch (InterruptedException e) {}
  }

  /**
   * Used to notify the waiting threads on the TXJob.
   * 
   * @param job
   *          the job whose waiting threads are notified.
   */

  public void doNotify(TXJob job) throws TXJobException 
  {
    // Called before the branch, so the caller must hold the job's monitor. In standalone mode
    // notify wakes one doWait thread and the job leaves the wait list; in shared mode every thread
    // waiting on _jobs wakes and the job's lock row is deleted, so a woken thread can lock it
    // again.
    job.notify();
    
    if (!sharingDB) {
    	JournalLogger.log(DEBUG_MSG_CODE, 63, 9, "TXDBJobStore.doNotify: notify on job " + job.getTid());
    	synchronized (_waitList) {
    		_waitList.removeElement(job);
    	}
    } else {
    	synchronized (_jobs) {
    		TXRmtJobMgr.debugLog("doNotify", job.getTid(), 7);
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 9, "TXDBJobStore.doNotify: notifyAll on _jobs for " + job.getTid());
    		_jobs.notifyAll();
    		this.releaseJob(job.getTid());
    	}
    }
  }

  /**
   * Used to load the job in the store. The job is added if not already in the
   * store.
   * 
   * @param tid
   *          transaction id of the job.
   * @param job
   *          TXJob that needs to be added in the store.
   */

  public boolean addJob(String tid, TXJob job) throws TXJobException 
  {
  	checkState();
  	Connection conn = null;
  	boolean added = false;
  	boolean locked = false;
  	try {
  		conn = _connPool.getConnection();
    	conn.setAutoCommit(true);
    	// A cached tid means the job is already known, so the call returns false without touching
    	// the database. In shared mode the cache may lack a job that is in the table, and
    	// updateJob then updates that row instead of inserting one.
    	if (_jobs.containsKey(tid)) {
    		return false;
    	}
    	// locked records whether this call created the lock row, so the finally block deletes only
    	// a lock taken here.
    	if (sharingDB) locked = this.lock(tid, false);
    	TXRmtJobMgr.debugLog("addJob entering sync block", job.getTid(), 0); 
    	synchronized (job) {                  // Synchronize on the job
    		TXRmtJobMgr.debugLog("addJob entered sync block", job.getTid(), 0); 
    		// retainLock is true, so in shared mode updateJob keeps the lock, and the finally
    		// block below releases it only if this call took it.
    		updateJob(job, true, false);
    		// added becomes true even when the status guard in updateJob skips the write.
    		added = true;
    	}
  	} catch (SQLException e) {
  		JournalLogger.logError(EXCEPTION_CODE, 63, e);
    	// SQL errors are logged and reported as false; a TXJobException from updateJob propagates
    	// after the finally block has unlocked.
    	return false;
    } finally {
    	if (sharingDB && locked) {
    		try {
    			this.unlock(tid);
    		} catch (SQLException e) {
    			JournalLogger.logError(EXCEPTION_CODE, 63, e);
    		}
    	}
    	try {
    		if (conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e) { }
  	}
  	return added;  	
  }
    

  /**
   * Used to add the data to the TXJob.
   * 
   * @param job
   *          TXJob the data being added.
   * @return IData the data being set to this job.
   */

  public IData getJobData(TXJob job) throws TXJobException 
  {
    // Data already loaded is returned without a query. Otherwise DATA_VALUE is decoded with
    // IDataBinCoder and set on the job; a missing row or an SQL NULL column sets and returns null.
    IData data = job.getData();
    if (data != null) return data; 
    checkState();

    String tid = job.getTid();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT DATA_VALUE FROM ");
    sql.append(_tableName);
    sql.append(" WHERE TRANSACTION_ID=?");
    try
    {
      conn = _connPool.getConnection();
      conn.setAutoCommit(true);
      stmt = conn.prepareStatement(sql.toString());
      stmt.setString(1, tid);
      rs = stmt.executeQuery();
      if (rs.next()) {
      	InputStream is = rs.getBinaryStream(1);
      	if (is != null) {
      		IDataBinCoder coder = new IDataBinCoder();
      		data = coder.decode(is);
        }
      }
      job.setValue("data", data);
    } catch(Exception e) {
    	JournalLogger.logError(EXCEPTION_CODE, 63, e);
      // Errors give null, which callers cannot tell apart from a job with no data.
      return null;
    } finally {
    	try {
    		close(rs);
    		close(stmt);
    		if (conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e) { }
    }
    return data;
  }
  
  public String getJobStatus(TXJob job) throws TXJobException 
  {
  	// Returns the status stored in the table, "" when the row does not exist, and null when the
  	// query fails.
  	String status = "";
    String tid = job.getTid();
    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT TRANSACTION_STATUS FROM ");
    sql.append(_tableName);
    sql.append(" WHERE TRANSACTION_ID=?");
    try
    {
      conn = _connPool.getConnection();
      conn.setAutoCommit(true);
      stmt = conn.prepareStatement(sql.toString());
      stmt.setString(1, tid);
      rs = stmt.executeQuery();
      if (rs.next()) {
      	status = rs.getString(1);
      }
    } catch(Exception e) {
    	JournalLogger.logError(EXCEPTION_CODE, 63, e);
      return null;
    } finally {
    	try {
    		close(rs);
    		close(stmt);
    		if (conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e) { }
    }
    return status;
  }


  /**
   * Used to place the job back in the store.
   * 
   * @param job
   *          TXJob the data being set to this job.
   *          This method calls its corresponding overload with reverseupdateflag set to false.
   */


  public void updateJob(TXJob job)
  throws TXJobException
  {
	  // Calls the private overload directly, so the status guard of the three-argument overload is
	  // skipped: the row is written whatever its current status, and only the cache merge in
	  // putJobIntoHashtable still refuses backward transitions. retainLock is false, so in shared
	  // mode the lock is released afterwards.
	  updateJob(job,false,null,false);
  }
  /**
   * Used to place the job back in the store.
   * 
   * @param job
   *          TXJob the data being set to this job.
   * @param boolean bReverseupdateallowed to decide whether to update with in. NEW, OUT.PENDING cases
   *                (applicable only for HTTP. IN stage)
   */
  public void updateJob(TXJob job,boolean bReverseupdateallowed)
          throws TXJobException
  {
	  // Same as above, but bReverseupdateallowed is passed to the cache merge, so a cached PENDING
	  // job may be reset to NEW when it is true.
	  updateJob(job,false,null,bReverseupdateallowed);
  }

  /**
   * Used to place the job back in the store.
   * 
   * @param job
   *          TXJob the data being set to this job.
   * @param boolean bReverseupdateallowed to decide whether to update with in. NEW, OUT.PENDING cases
   *                (applicable only for HTTP. IN stage)
   */


  public void updateJob(TXJob job, boolean retainLock, boolean bReverseupdateallowed)
    throws TXJobException 
  {
	  // The stored status is read first so a job cannot move backwards in the table. The write is
	  // skipped for DONE to NEW, DONE to PENDING, and PENDING to NEW unless bReverseupdateallowed
	  // is set. For example, table PENDING and job NEW with the flag false return without writing,
	  // and the same pair with the flag true is written. A missing row gives "", which matches no
	  // rule, so the job is inserted.
	  String statusindb = getJobStatus(job);
	  String statusofjob = job.getStatus();
	  if(    (!bReverseupdateallowed&& statusindb.equalsIgnoreCase("PENDING") && statusofjob.equalsIgnoreCase("NEW"))
			  || ((statusindb.equalsIgnoreCase("DONE") && statusofjob.equalsIgnoreCase("NEW")))
			  ||((statusindb.equalsIgnoreCase("DONE") && statusofjob.equalsIgnoreCase("PENDING")))){
		  // This early return also skips the lock release in the private overload, so in shared
		  // mode a lock held by the caller stays in place.
		  return;
	  }
	  updateJob(job,retainLock,null,bReverseupdateallowed);
  }


  /**
   * Writes the job with one of three statements: UPDATE with the payload, UPDATE without it, or
   * INSERT. Each statement binds its own set of columns, so parameter positions differ: 17 for the
   * data update, 16 without data, 18 for the insert. A connection passed in is used and not
   * released; with null, one is taken from the pool and returned in the finally block.
   */
  private void updateJob(TXJob job, boolean retainLock, Connection connection, boolean bReverseupdateallowed)
    throws TXJobException 
  {
  	TXRmtJobMgr.debugLog("entered updateJob ", job.getTid(), 0);
    checkState();

    StringBuffer updateWithData = new StringBuffer("UPDATE ");
    updateWithData.append(_tableName);
    updateWithData.append(" SET TRANSACTION_TTL=?, TRANSACTION_STATUS=?, ");
    updateWithData.append("DESTINATION_SERVER=?, DESTINATION_PORT=?, DATA_VALUE=?, ");
    updateWithData.append("TRANSACTION_OWNER=?, REMOTE_JOB=?, REMOTE_TRAN_ID=?, ");
    updateWithData.append("REMOTE_FOLLOW_ID=?, REMOTE_RETRY_LIMIT=?, REMOTE_RETRIES=?, REMOTE_INTERFACE=?, ");
    updateWithData.append("REMOTE_SERVICE=?, REMOTE_ONE_WAY=?, REMOTE_CTX=?, CTRL_UPDATE_DT=? ");
    updateWithData.append("WHERE TRANSACTION_ID=?");

    StringBuffer updateNoData = new StringBuffer("UPDATE ");
    updateNoData.append(_tableName);
    updateNoData.append(" SET TRANSACTION_TTL=?, TRANSACTION_STATUS=?, ");
    updateNoData.append("DESTINATION_SERVER=?, DESTINATION_PORT=?, TRANSACTION_OWNER=?, ");
    updateNoData.append("REMOTE_JOB=?, REMOTE_TRAN_ID=?, REMOTE_FOLLOW_ID=?, ");
    updateNoData.append("REMOTE_RETRY_LIMIT=?, REMOTE_RETRIES=?, REMOTE_INTERFACE=?, ");
    updateNoData.append("REMOTE_SERVICE=?, REMOTE_ONE_WAY=?, REMOTE_CTX=?, CTRL_UPDATE_DT=? ");
    updateNoData.append("WHERE TRANSACTION_ID=?");

    StringBuffer insert = new StringBuffer("INSERT INTO ");
    insert.append(_tableName);
    insert.append(" (TRANSACTION_ID, TRANSACTION_TTL, TRANSACTION_STATUS, ");
    insert.append("DESTINATION_SERVER, DESTINATION_PORT, TRANSACTION_OWNER, ");
    insert.append("DATA_VALUE, REMOTE_JOB, REMOTE_TRAN_ID, REMOTE_FOLLOW_ID, ");
    insert.append("REMOTE_RETRY_LIMIT, REMOTE_RETRIES, REMOTE_INTERFACE, REMOTE_SERVICE, ");
    insert.append("REMOTE_ONE_WAY, REMOTE_CTX, CTRL_INSERT_DT, CTRL_UPDATE_DT) ");
    insert.append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

    // The payload is written only when the job holds it in memory; the no-data update leaves
    // DATA_VALUE in the row as it is instead of clearing it.
    boolean jobHasData = job.getData() != null;
    boolean isRmtJob = job instanceof TXRmtJob;
    String tid = job.getTid();
    Connection conn = connection;
    PreparedStatement stmt = null;
    InputStream ctx_is = null;
    InputStream data_is = null;
    try {
    	if (conn == null) {
    		conn = _connPool.getConnection();
    		conn.setAutoCommit(true);
    	}
    	// Existence is checked on a separate pool connection, not on conn.
    	if (jobExistsInDB(tid, null)) {
    		if (jobHasData) {
    			JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: updating with data. tid=" + tid);
    			stmt = conn.prepareStatement(updateWithData.toString());
    			stmt.setLong(1, job.getTtl());
    			stmt.setString(2, job.getStatus());
    			stmt.setString(3, job.getInvokedServer());
    			stmt.setString(4, job.getInvokedPort());
    			data_is = iDataToStream(job.getData());
    			// The payload is fully encoded into a byte array, so available() equals its whole
    			// length; for example, a 5000-byte encoding is bound with length 5000.
    			if (_usingDerby) {
    				stmt.setBinaryStream(5, data_is, data_is.available());
    			} else {
    				stmt.setObject(5, data_is, Types.BLOB);
    			}
    			stmt.setString(6, job.getOwner());
    			// REMOTE_JOB is "Y" only for TXRmtJob instances, and createJobFromRow uses that
    			// flag to decide which class to rebuild.
    			if (isRmtJob) { 
    				JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: remote job");
    				TXRmtJob rjob = (TXRmtJob)job;
    				stmt.setString(7, "Y");
    				stmt.setString(8, rjob.getRmtTid());
    				stmt.setString(9, rjob.getFollowTid());
    				stmt.setInt(10, rjob.getRetryLimit());
    				stmt.setInt(11, rjob.getRetries());
    				stmt.setString(12, rjob.getIfc());
    				stmt.setString(13, rjob.getSvc());
    				stmt.setString(14, (rjob.isOneWay()) ? "Y" : "N");
    				// As in the insert branch, a null context is stored as SQL NULL.
    				ctx_is = (rjob.getContext() == null) ? null : contextToStream(rjob.getContext());
    				if (ctx_is == null) {
    					stmt.setNull(15, Types.BLOB);
    				} else if (_usingDerby) {
    					stmt.setBinaryStream(15, ctx_is, ctx_is.available());
    				} else {
    					stmt.setObject(15, ctx_is, Types.BLOB);
    				}
    			} else {
    				JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: local job");
    				// Local jobs store NULL in every remote column, so a row rewritten for a local
    				// job carries no remote values.
    				stmt.setString(7, "N");
    				stmt.setNull(8, Types.VARCHAR);
    				stmt.setNull(9, Types.VARCHAR);
    				stmt.setNull(10, Types.INTEGER);
    				stmt.setNull(11, Types.INTEGER);
    				stmt.setNull(12, Types.VARCHAR);
    				stmt.setNull(13, Types.VARCHAR);
    				stmt.setNull(14, Types.VARCHAR);
    				stmt.setNull(15, Types.BLOB);
    			}
    			// Only CTRL_UPDATE_DT changes on update; the insert time set when the row was
    			// created is kept.
    			stmt.setTimestamp(16, new Timestamp(System.currentTimeMillis()));
    			stmt.setString(17, tid);
    		} else {
    			JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: updating without data. tid=" + tid);
    			stmt = conn.prepareStatement(updateNoData.toString());
    			stmt.setLong(1, job.getTtl());
    			stmt.setString(2, job.getStatus());
    			stmt.setString(3, job.getInvokedServer());
    			stmt.setString(4, job.getInvokedPort());
    			stmt.setString(5, job.getOwner());
    			if (isRmtJob) {
    				JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: remote job");
    				TXRmtJob rjob = (TXRmtJob)job;
    				stmt.setString(6, "Y");
    				stmt.setString(7, rjob.getRmtTid());
    				stmt.setString(8, rjob.getFollowTid());
    				stmt.setInt(9, rjob.getRetryLimit());
    				stmt.setInt(10, rjob.getRetries());
    				stmt.setString(11, rjob.getIfc());
    				stmt.setString(12, rjob.getSvc());
    				stmt.setString(13, (rjob.isOneWay()) ? "Y" : "N");
    				ctx_is = (rjob.getContext() == null) ? null : contextToStream(rjob.getContext());
    				if (ctx_is == null) {
    					stmt.setNull(14, Types.BLOB);
    				} else if (_usingDerby) {
    					stmt.setBinaryStream(14, ctx_is, ctx_is.available());
    				} else {
    					stmt.setObject(14, ctx_is, Types.BLOB);
    				}
    			} else {
    				JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: local job");
    				stmt.setString(6, "N");
    				stmt.setNull(7, Types.VARCHAR);
    				stmt.setNull(8, Types.VARCHAR);
    				stmt.setNull(9, Types.INTEGER);
    				stmt.setNull(10, Types.INTEGER);
    				stmt.setNull(11, Types.VARCHAR);
    				stmt.setNull(12, Types.VARCHAR);
    				stmt.setNull(13, Types.VARCHAR);
    				stmt.setNull(14, Types.BLOB);
    			}
    			stmt.setTimestamp(15, new Timestamp(System.currentTimeMillis()));
    			stmt.setString(16, tid);
    		}
    	} else {
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: inserting. tid=" + tid);
    		stmt = conn.prepareStatement(insert.toString());
    		stmt.setString(1, tid);
    		stmt.setLong(2, job.getTtl());
    		stmt.setString(3, job.getStatus());
    		stmt.setString(4, job.getInvokedServer());
    		stmt.setString(5, job.getInvokedPort());
    		stmt.setString(6, job.getOwner());
    		if (jobHasData) {
    			data_is = iDataToStream(job.getData());
    			if (_usingDerby) {
    				stmt.setBinaryStream(7, data_is, data_is.available());
    			} else {
    				stmt.setObject(7, data_is, Types.BLOB);
    			}
    		} else {
    			stmt.setNull(7, Types.BLOB);
    		}
    		if (isRmtJob) {
    			JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: remote job");
    			TXRmtJob rjob = (TXRmtJob)job;
    			stmt.setString(8, "Y");
    			stmt.setString(9, rjob.getRmtTid());
    			stmt.setString(10, rjob.getFollowTid());
    			stmt.setInt(11, rjob.getRetryLimit());
    			stmt.setInt(12, rjob.getRetries());
    			stmt.setString(13, rjob.getIfc());
    			stmt.setString(14, rjob.getSvc());
    			stmt.setString(15, (rjob.isOneWay()) ? "Y" : "N");
    			Codable ctx = rjob.getContext();
    			if (ctx == null) {
    				stmt.setNull(16, Types.BLOB);
    			} else {
    				ctx_is = contextToStream(ctx);
    				if (_usingDerby) {
    					stmt.setBinaryStream(16, ctx_is, ctx_is.available());
    				} else {	
    					stmt.setObject(16, ctx_is, Types.BLOB);
    				}
    			}
    		} else {
    			JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: local job");
    			stmt.setString(8, "N");
    			stmt.setNull(9, Types.VARCHAR);
    			stmt.setNull(10, Types.VARCHAR);
    			stmt.setNull(11, Types.INTEGER);
    			stmt.setNull(12, Types.INTEGER);
    			stmt.setNull(13, Types.VARCHAR);
    			stmt.setNull(14, Types.VARCHAR);
    			stmt.setNull(15, Types.VARCHAR);
    			stmt.setNull(16, Types.BLOB);
    		}
    		// A new row gets its insert time and a NULL update time until its first update.
    		Timestamp now = new Timestamp(System.currentTimeMillis());
    		stmt.setTimestamp(17, now);
    		stmt.setNull(18, Types.TIMESTAMP);
    	}
    	// The row count is only logged; an UPDATE that matches no row is not treated as an error.
    	int rows = stmt.executeUpdate();
    	JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.updateJob: " + rows + " rows affected for job " + tid);
    	// resetData is called on the job after the write succeeds and before its values are merged
    	// into the cache, where putJobIntoHashtable applies the same backward-status rules, using
    	// bReverseupdateallowed.
    	job.resetData();
    	putJobIntoHashtable(job, bReverseupdateallowed);
    } catch (Exception e) {
    	JournalLogger.logError(EXCEPTION_CODE, 63, e);
    	if (e instanceof TXJobException) throw ((TXJobException)e);
    	throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_UPDATE, "", e);
    } finally {
    	TXRmtJobMgr.debugLog("updateJob finally ", tid, 7);
    	if (ctx_is != null) {
    		try {
    			ctx_is.close();
    		} catch (IOException e) { }
    	}
    	if (data_is != null) {
    		try {
    			data_is.close();
    		} catch (IOException e) { }
    	}
    	try {
    		close(stmt);
    		if (connection == null && conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e) { }
    	// In shared mode the lock row is deleted even when the write failed, unless retainLock
    	// asks to keep it.
    	if (sharingDB && !retainLock) this.releaseJob(tid);
    } 
  }
        

  /**
   * Used to remove the job.
   * 
   * @param tid
   *          transaction id of the job.
   */

  public void removeJob(String tid) throws TXJobException
  {
    // The job is removed from memory first, and the database is touched only if the job was
    // cached; in shared mode an uncached job therefore keeps its row.
    TXJob job = _jobs.remove(tid);
    if (job == null) return;

    checkState();
    
    Connection conn = null;
    PreparedStatement stmt = null;
    try {
      conn = _connPool.getConnection();
      conn.setAutoCommit(true);
      
      StringBuffer sql = new StringBuffer("DELETE FROM ");
      sql.append(_tableName);
      sql.append(" WHERE TRANSACTION_ID=?");
      stmt = conn.prepareStatement(sql.toString());
      stmt.setString(1, tid);
      stmt.executeUpdate();
      close(stmt);
      JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.removeJob: deleted job " + tid);
      // Shared mode also deletes the lock row, so no lock outlives its job.
      if (sharingDB) {
      	stmt = conn.prepareStatement("DELETE FROM IS_GD_LOCKS WHERE TRANSACTION_ID=?");
      	stmt.setString(1, tid);
      	stmt.executeUpdate();
    	  JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.removeJob: deleted lock " + tid);
      }
    } catch(SQLException e) {
    	JournalLogger.logError(EXCEPTION_CODE, 63, e);
    	throw new TXJobException(TXJobExceptionBundle.class, TXJobExceptionBundle.TXJOB_TXMGR_REMOVE_JOB, "", e);
    } finally {
    	try {
    		close(stmt);
    		if (conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e) { }
    }
  }

  /**
   * Method to get the Enumeration of the table keys.
   * 
   * @return an Enumeration consisting of all job keys
   */

  public Enumeration jobKeys() 
  {
    // Keys of the in-memory cache only; in shared mode this lists just the jobs this server has
    // read.
    return _jobs.keys();
  }

  
  /**
   * Returns whether this server may sweep. In shared mode the sweeper lock row is inserted; a
   * sweep held by another server is waited on for lockBreakTime and then taken over, with at most
   * four break attempts before false is returned.
   */
  public boolean startSweep() throws TXJobException {
  	if (!sharingDB) return true;
  	return this.lock(SWEEPER_LOCK, true);
  }
  
  public void endSweep() throws TXJobException {
  	if (!sharingDB) return;
  	checkState();
  	Connection conn = null;
  	try {
    	conn = _connPool.getConnection();
    	conn.setAutoCommit(true);
    	// Not owning the lock is only logged; the sweeper row is deleted either way.
    	if (!this.haveLock(SWEEPER_LOCK, null)) {
    		TXRmtJobMgr.debugLog("endSweep, don't own lock", null, 4);
    	}
    	this.unlock(SWEEPER_LOCK);
  	} catch (Exception e) {
  		JournalLogger.logError(EXCEPTION_CODE, 63, e);
  		throw new TXJobException(e);
  	} finally {
  		try {
  			if (conn != null) _connPool.releaseConnection(conn);
  		} catch (SQLException e) { }
  	}
  }

  public void cleanup()
  {
  }
    
  // Non-interface methods
  
  private boolean lock(String tid, boolean sweeperLock) throws TXJobException {
  	return this.lock(tid, sweeperLock, 0);
  }
  
  /**
   * Inserts a lock row for tid with this server's host, port and instance; a successful insert
   * means the lock is held. Any SQLException from the insert is retried every lockTimeout ms.
   * After lockBreakTime without success the existing row is deleted and the insert repeated once
   * on the same statement; if that also fails, the connection is released and the whole method
   * runs again.
   */
  private boolean lock(String tid, boolean sweeperLock, int retryCount) throws TXJobException {
  	Connection conn = null;
  	PreparedStatement stmt = null;
  	int unlockedcount=0;
  	TXRmtJobMgr.debugLog("locking job", tid, 7);
  	StringBuffer sql = new StringBuffer();
  	sql.append("INSERT INTO IS_GD_LOCKS ");
  	sql.append("(TRANSACTION_ID,LOCK_OWNER_HOST,LOCK_OWNER_PORT,LOCK_OWNER_INSTANCE,");
  	sql.append("SWEEPER_LOCK,CTRL_INSERT_DT) VALUES(?,?,?,?,?,?)");

  	try {
    	conn = _connPool.getConnection();
    	conn.setAutoCommit(true);
    	stmt = conn.prepareStatement(sql.toString());
    	stmt.setString(1, tid);
    	stmt.setString(2, this.ownerHost);
    	stmt.setString(3, this.ownerPort);
    	stmt.setString(4, this.ownerInstance);
    	stmt.setString(5, (sweeperLock) ? "Y" : "N");
    	long start = System.currentTimeMillis();
    	// With the defaults, 100 ms sleeps within 120000 ms allow roughly 1200 attempts before the
    	// lock is broken.
    	while (System.currentTimeMillis() - start < this.lockBreakTime) {
      	try {    		
      		// The timestamp is refreshed on each attempt, so the stored time is that of the
      		// successful insert.
      		stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
      		stmt.execute();
      		TXRmtJobMgr.debugLog("locked job", tid, 7);
      		StringBuffer msg = new StringBuffer("TXDBJobStore.lock: created lock on ");
      		msg.append(tid).append(" for ").append(IPAddressUtil.concatHostAndPortString(this.ownerHost, this.ownerPort));
      		JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString());
      		unlockedcount = stmt.getUpdateCount();
      		return (unlockedcount > 0);
      	} catch (SQLException sqle) {
      		// Interrupts during the sleep are ignored and the loop continues.
      		try { Thread.sleep(this.lockTimeout); } catch (InterruptedException e) { }
      	}
    	}
  	} catch (SQLException sqle) {
    	throw new TXJobException(sqle);
  	} finally {
    	// On success the statement and connection are closed here; otherwise both stay open for
    	// the lock-breaking step below.
    	if (unlockedcount > 0) {
    		try {
    			close(stmt);
    			if (conn != null) _connPool.releaseConnection(conn);
    		} catch (SQLException e) { } // not important
    	}
  	}
  	// The lock could not be obtained in time: break the existing lock and take it
  	boolean retryNeeded = false;
  	Timestamp ts = null;
  	boolean locked;
  	try {
    	// Deletes whatever row holds tid, whichever server owns it, then inserts this server's
    	// row; the warning is logged only after the new insert succeeds.
    	this.unlock(tid, conn);
    	TXRmtJobMgr.debugLog("took lock for job", tid, 7);
    	ts = new Timestamp(System.currentTimeMillis());
    	stmt.setTimestamp(6, ts);
    	stmt.execute();
    	JournalLogger.log(WARN_BROKE_LOCK, 63, 4, this.getOwner(), tid);
    	locked = (stmt.getUpdateCount() > 0);
  	} catch (SQLException sqle) {
    	try {
    		retryNeeded = true;
    		close(stmt);
    		if (conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e) { } // not important
    	if (retryNeeded) {
    		// Only sweeper locks are bounded: retryCount goes 0, 1, 2, 3 across the recursive
    		// calls, and the failure at 3 returns false. Job locks recurse until a break succeeds.
    		if (sweeperLock) {
    			if (retryCount > 2) {
    				return false;
    			} else {
    				retryCount++;
    			}
    		}
    		return this.lock(tid, sweeperLock, retryCount); // reestablish connection and try again
    	}
    	return false;
  	} catch (Throwable e) {
    	try {
    		close(stmt);
    		if (conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e1) { } // not important
    	throw e;
  	}
  	try {
  		close(stmt);
  		if (conn != null) _connPool.releaseConnection(conn);
  	} catch (SQLException e) { } // not important
  	return locked;
  }
  
  private boolean unlock(String tid) throws SQLException {
  	return this.unlock(tid, null);
  }
  
  /**
   * Deletes the lock row for tid without checking its owner. The result is the result-set flag of
   * execute(), which is false for a DELETE, not a count of deleted rows; no caller here reads it.
   */
  private boolean unlock(String tid, Connection connection) throws SQLException {
  	Connection conn = connection;
  	PreparedStatement stmt = null;
  	try {
  		TXRmtJobMgr.debugLog("unlocking job", tid, 7);
  		this.checkState();
  		if (conn == null) {
  			conn = _connPool.getConnection();
  			conn.setAutoCommit(true);
  		}
  		stmt = conn.prepareStatement("DELETE FROM IS_GD_LOCKS WHERE TRANSACTION_ID=?");
  		stmt.setString(1, tid);
  		JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore.unlock: deleting lock on " + tid);
  		return stmt.execute();   		
  	} finally {
  		close(stmt);
  		if (connection == null && conn != null) _connPool.releaseConnection(conn);
  	}
  }
  
  /**
   * Counts rows with this tid in the direction's table and returns true for any count above zero.
   */
  private boolean jobExistsInDB(String tid, Connection connection) throws SQLException {
  	this.checkState();
  	Connection conn = connection;
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	try {
  		if (conn == null) {
  			conn = _connPool.getConnection();
  			conn.setAutoCommit(true);
  		}
  		StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM ");
  		sql.append(_tableName);
  		sql.append(" WHERE TRANSACTION_ID=?");
  		stmt = conn.prepareStatement(sql.toString());
  		stmt.setString(1, tid);
  		rs = stmt.executeQuery();
  		if (rs.next()) {
  			int count = rs.getInt(1);
  			if (count > 0) return true;
  		}
  	} finally {
  		try {
  			close(rs);
  			close(stmt);
  			if (connection == null && conn != null) _connPool.releaseConnection(conn);
  		} catch (SQLException e) { }
  	}
  	return false;
  }
  
  /**
   * Returns the holder of the tid's lock row as one string built by
   * IPAddressUtil.concatHostAndPortString, or null when there is no row or host or port is empty.
   */
  private String getJobOwner(String tid, Connection connection) throws SQLException {
  	Connection conn = connection;
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	try {
  		String owner = null;
  		if (conn == null) {
  			this.checkState();
  			conn = _connPool.getConnection();
  			conn.setAutoCommit(true);
  		}
  		stmt = conn.prepareStatement("SELECT LOCK_OWNER_HOST, LOCK_OWNER_PORT FROM IS_GD_LOCKS WHERE TRANSACTION_ID=?");
  		stmt.setString(1, tid);
  		rs = stmt.executeQuery();
  		if (rs.next()) {
  			String host = rs.getString(1);
  			String port = rs.getString(2);
  			if (host != null && host.length() > 0 && port != null && port.length() > 0) {
  				owner = IPAddressUtil.concatHostAndPortString(host, port);
  			} 
  		}
  		return owner;
  	} finally {
  		try {
  			close(rs);
  			close(stmt);
  			if (connection == null && conn != null) _connPool.releaseConnection(conn);
  		} catch (SQLException e) { }
  	}
  }
  
  /**
   * Matches host and port only, so a lock left by an earlier instance of this same server also
   * counts as held.
   */
  private boolean haveLock(String tid, Connection connection) throws SQLException {
  	Connection conn = connection;
  	PreparedStatement stmt = null;
  	ResultSet rs = null;
  	try {
  		if (conn == null) {
  			this.checkState();
  			conn = _connPool.getConnection();
  			conn.setAutoCommit(true);
  		}
  		StringBuffer sql = new StringBuffer();
  		sql.append("SELECT COUNT(*) FROM IS_GD_LOCKS ");
  		sql.append("WHERE TRANSACTION_ID=? AND LOCK_OWNER_HOST=? AND LOCK_OWNER_PORT=?");
  		stmt = conn.prepareStatement(sql.toString());
  		stmt.setString(1, tid);
    	stmt.setString(2, this.getOwnerHost());
    	stmt.setString(3, this.getOwnerPort());
    	rs = stmt.executeQuery();
    	int count = 0;
    	if (rs.next()) {
    		count = rs.getInt(1);
    	}
    	return (count > 0);
  	} finally {
  		try {
  			close(rs);
  			close(stmt);
  			if (connection == null && conn != null) _connPool.releaseConnection(conn);
  		} catch (SQLException e) { }
  	}
  }
  
  /**
   * Prints the header to standard output without a line break, then one line per cached key.
   */
  private void dumpStore(String msg) {
  	System.out.print("DUMPING STORE ("); System.out.print(msg);
  	Enumeration keys = this.jobKeys();
  	while (keys.hasMoreElements()) {
  		System.out.println("*********Key=" + keys.nextElement());
  	}
  }

  /**
   * Encodes into a byte array rather than streaming, so the result has a known length for the
   * length-bound binding in updateJob; null data gives a null stream.
   */
  private InputStream iDataToStream(IData data) throws IOException {
  	if (data == null) {
    	return null;
  	}
  	IDataBinCoder coder = new IDataBinCoder();
  	ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
  	coder.encode(os, data);
  	byte[] bytes = os.toByteArray();
  	InputStream is = new ByteArrayInputStream(bytes);
  	return is;
  }

  /**
   * The context is copied key by key into a new IData in getValueKeys order and stored in the same
   * binary encoding as job data, so streamToContext can rebuild it.
   */
  private InputStream contextToStream(Codable tctx) throws IOException {
  	IData data = IDataFactory.create();
  	IDataCursor cur = data.getCursor();
  	String[] keys = tctx.getValueKeys();
  	for (int i = 0; i < keys.length; i++) {
  		cur.insertAfter(keys[i], tctx.getValue(keys[i]));
  	}
  	cur.destroy();
  	return this.iDataToStream(data);
  }
  
  /**
   * Reverses contextToStream: every decoded key is set on a new TContext, whatever Codable type
   * was stored; an SQL NULL column arrives as a null stream and yields null.
   */
  private TContext streamToContext(InputStream is) throws IOException {
  	if (is == null) {
  		return null;
  	}
  	IDataBinCoder coder = new IDataBinCoder();
  	IData data = coder.decode(is);
  	IDataCursor cur = data.getCursor();
  	TContext ctx = new TContext();
	  while (cur.next()) {
	  	ctx.setValue(cur.getKey(), cur.getValue());
	  }
	  cur.destroy();
	  return ctx;
  }
  
  /**
   * Reads columns by position, so it depends on the 17-column SELECT order shared by loadJobs and
   * getTXJob. REMOTE_JOB "Y" builds a TXRmtJob with the remote fields; any other value, including
   * NULL, builds a plain TXJob and ignores columns 10 to 17.
   */
  private TXJob createJobFromRow(ResultSet rs) throws SQLException,IOException {
  	IDataBinCoder coder = new IDataBinCoder();
		TXJob job = null;
		Object[][] pairs = null;
		Values vals = null;
		String tid = rs.getString(1);
		String remote = rs.getString(2);
		long ttl = new Long(rs.getLong(3)).longValue();
		TXJob result;  	
		if ("Y".equals(remote)) {
  		result = new TXRmtJob();
  		// The port is read as an int and turned into text, so an SQL NULL port becomes "0".
  		pairs = new Object[][] {
	  		            {"tid", tid},
	  			          {"ttl", ttl},
	  			          {"status", rs.getString(4)},
	  			          {"server", rs.getString(5)},
	  		            {"port", Integer.toString(rs.getInt(6))},
	  		            {"owner", rs.getString(7)},
	  	  	};
	  	vals = new Values(pairs);
	  	java.sql.Timestamp ts = rs.getTimestamp(8);
	  	// Timestamps are optional; a NULL update time, as on a freshly inserted row, leaves
	  	// timeUpdated unset.
	  	if (ts != null) {
	  		vals.put("timeCreated", new Long(ts.getTime()));
	  	}
	  	ts = rs.getTimestamp(9);
	  	if (ts != null) {
	  	 	vals.put("timeUpdated", new Long(ts.getTime()));
	  	}
	  	vals.put("rmtTid", rs.getString(10));
	  	vals.put("followTid", rs.getString(11));
	  	vals.put("retryLimit", new Integer(rs.getInt(12)));
	  	vals.put("retries", new Integer(rs.getInt(13)));
	  	vals.put("ifc", rs.getString(14));
	  	vals.put("svc", rs.getString(15));
	  	// The stored flag "Y" becomes the string "true"; any other value, NULL included, becomes
	  	// "false".
	  	vals.put("oneWay", ("Y".equals(rs.getString(16))) ? "true" : "false");
	  	vals.put("context", this.streamToContext(rs.getBinaryStream(17)));
  	} else {
  		result = new TXJob();
  		pairs = new Object[][] {
	  			          {"tid", tid},
	  	  		        {"ttl", ttl},
	  	  		        {"status", rs.getString(4)}, 
	  	  		        {"server", rs.getString(5)},
	  	  		        {"port", Integer.toString(rs.getInt(6))},
	  	  		        {"owner", rs.getString(7)},
	  	  	};
		  vals = new Values(pairs);
		  java.sql.Timestamp ts = rs.getTimestamp(8);
		  if (ts != null) {
		  	vals.put("timeCreated", new Long(ts.getTime()));
		  }
		  ts = rs.getTimestamp(9);
		  if (ts != null) {
		  	vals.put("timeUpdated", new Long(ts.getTime()));
		  }
  	}
  	result.setValues(vals);
  	return result;
  }

  /**
   * This method loads a single txjob from the database into the memory hashtable.
   * 
   * @param tid
   *          transaction id of the job.
   * @return TXJob the job held in the hashtable for this tid, or null.
   */

  private TXJob getTXJob(String tid) throws SQLException, IOException	
  {    
  	// Reads one row, merges it into the cache, and returns the cached object for tid rather than
  	// the new one, so an existing object keeps its identity. With no row, the existing cache
  	// entry, if any, is returned unchanged.
  	this.checkState();
    TXJob job = null;
    StringBuffer sql = new StringBuffer();
    sql.append("SELECT TRANSACTION_ID, REMOTE_JOB, TRANSACTION_TTL, TRANSACTION_STATUS, ");
    sql.append("DESTINATION_SERVER, DESTINATION_PORT, TRANSACTION_OWNER, CTRL_INSERT_DT, ");
    sql.append("CTRL_UPDATE_DT, REMOTE_TRAN_ID, REMOTE_FOLLOW_ID, REMOTE_RETRY_LIMIT, ");
    sql.append("REMOTE_RETRIES, REMOTE_INTERFACE, REMOTE_SERVICE, REMOTE_ONE_WAY, ");
    sql.append("REMOTE_CTX FROM ");
    sql.append(_tableName);
    sql.append(" WHERE TRANSACTION_ID=?");

    Connection conn = null;
    PreparedStatement stmt = null;
    ResultSet rs = null;

    try {
      conn = _connPool.getConnection();
      conn.setAutoCommit(true);
      stmt = conn.prepareStatement(sql.toString());
      stmt.clearParameters();
      stmt.setString(1, tid);
      rs = stmt.executeQuery();
      if (rs.next()) {
      	job = createJobFromRow(rs);
      	this.putJobIntoHashtable(job, false);
      }
      return (TXJob)_jobs.get(tid);
    } finally {
    	try {
    		close(rs);
    		close(stmt);
    		if (conn != null) _connPool.releaseConnection(conn);
    	} catch (SQLException e) { }
    }
  }
  /**
   * The first time a tid is seen, the given object itself is stored. Later calls copy its values
   * into the stored object under that object's monitor, unless the change would move the status
   * backwards: PENDING to NEW (allowed only with bReverseupdateallowed), DONE to NEW, or DONE to
   * PENDING. For example, stored DONE and incoming PENDING leave the stored job unchanged. Remote
   * jobs also take over the incoming job's sync object.
   */
  private TXJob putJobIntoHashtable(TXJob job, boolean bReverseupdateallowed){
  	boolean newJob = false;
  	TXJob storedJob = _jobs.get(job.getTid());
  	if (storedJob == null) {
  		newJob = true;
  		_jobs.put(job.getTid(), job);
  		storedJob = job;
  		TXRmtJobMgr.debugLog("new job " + storedJob.hashCode(), job.getTid(), 7);
  	} else {
  		synchronized (storedJob) {
  		  //we ensure in, OUT.PENDING,NEW transition is allowed only with the bReverseupdateallowed flag
  	     if((bReverseupdateallowed ||!storedJob.getStatus().equalsIgnoreCase("PENDING") || !job.getStatus().equalsIgnoreCase("NEW"))
  	          && ((!storedJob.getStatus().equalsIgnoreCase("DONE") || !job.getStatus().equalsIgnoreCase("NEW")))
  	          && ((!storedJob.getStatus().equalsIgnoreCase("DONE") || !job.getStatus().equalsIgnoreCase("PENDING")))){
  		         storedJob.setValues(job.getValues());
  		         if (storedJob instanceof TXRmtJob) {
  			         ((TXRmtJob)storedJob).setObjectToSync(((TXRmtJob)job).getObjectToSync());
  		       	}
  		         TXRmtJobMgr.debugLog("existing job " + storedJob.hashCode(), job.getTid(), 7);
  	     }
  		}
  	}
  			return storedJob;
  }
  

  /**
   * The close helpers ignore failures, so cleanup in finally blocks cannot replace the real
   * outcome.
   */
  private void close(Statement stmt) {
  	if (stmt == null) return;
  	try {
  		stmt.close();
  	} catch (SQLException e) { }
  }
  
  private void close(ResultSet rs) {
  	if (rs == null) return;
  	try {
  		rs.close();
  	} catch (SQLException e) { }
  }
  
	/**
	 * Called before database work. The message is looked up under key "63.73" in the core bundle,
	 * which is created on first use and then reused by all instances.
	 */
	private void checkState() {
		if (_connPool == null) {
			if (_msgBundle == null) _msgBundle = new B2BCoreMsgBundle();
			String ERR_NOPOOL = "63.73";
			String msg = JournalLogger.getString(_msgBundle, ERR_NOPOOL, (Object[]) null);
			throw new IllegalStateException(msg);
		}
	}

}
