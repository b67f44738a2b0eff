package com.wm.app.b2b.server.jca.transactions.recovery;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jca.transactions.WmXid;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * This class will keep track of unresolved transactions for each RA and provides a thread based mechanism for
 * re-attempting to resolve an unresolved transaction.
 *
 */
public class HMERecoveryManager {
	private static HMERecoveryManager _instance = new HMERecoveryManager();
	
	// Recovery thread will sleep this many seconds between polling attempts unless the server is shutting down.
	private static final int _sleepInterval;
	
	// number of minutes from insertion into the queue that an XID will attempt to resolve an XID.
	// -1 means that the xid will never give up and 
	//  0 means that no retry attempts are made
	private static int _abandonTimeOutAsSec;
	private static long _abandonTimeOut;
	
	// Map(<String>resource, <LinkedBlockingQueue>X)
	// Where X is a LinkedBlockingQueue of unresolved XIDs for RA <String>resource
	private HashMap<String, LinkedBlockingQueue<XIDEntry>> _resourceMap = new HashMap<String, LinkedBlockingQueue<XIDEntry>>();
	
	static {
		// _sleepInterval valid range is from 1 second to 1 hour.
		int sleepInterval = Config.getIntProperty(30, "watt.server.transaction.recovery.sleepInterval");
		if (sleepInterval < 1) { sleepInterval = 1; }
		if (sleepInterval > 3600) { sleepInterval = 3600; }
		_sleepInterval = sleepInterval;
		
		int abandonTimeOut = Config.getIntProperty(5, "watt.server.transaction.recovery.abandonTimeout");
		// A negative value means retry forever. Zero means give up after the first failed attempt.
		if (abandonTimeOut < 0) { 
			_abandonTimeOut = -1;
			_abandonTimeOutAsSec = -1;
		} else {
			_abandonTimeOutAsSec = abandonTimeOut;
			// Minutes are converted to milliseconds; the default of 5 gives 300000. Note that the
			// log message on abandon labels the minutes value as seconds.
			_abandonTimeOut = abandonTimeOut* 1000 * 60; // convert minutes to milliseconds for internal storage as _abandonTimeout
		}
		
	}
	
	public static HMERecoveryManager getInstance() {
		return _instance;
	}
	
	/**
	 * Returns active transaction count for RA specified by resourceName
	 * @param resourceName
	 * @return int (active tx count), currently always 0
	 */
	public int getActiveCount(String resourceName) {
		return 0;
	}
	
	/**
	 * Returns abandoned transaction count for RA specified by resourceName
	 * @param resourceName
	 * @return int (abandoned tx count), currently always 0
	 */
	public int getAbandonedCount(String resourceName) {
		return 0;
	}
	
	/**
	 * Adds the specified xid to the specified RA queue
	 * @param resourceName
	 * @param xid
	 */
	public void add(String resourceName, WmXid xid) {
		if (resourceName == null || resourceName.length() < 1 || xid == null) { return; }
		
		// The lookup, the queue creation and the thread start happen under one lock, so each
		// resource gets only one queue and one recovery thread.
		synchronized (_resourceMap) {
			LinkedBlockingQueue<XIDEntry> xidQueue = _resourceMap.get(resourceName);
	
			//We didnt find a xidQueue so we will need to create a new one
			//New creations are for the first setting.
			if (xidQueue == null) {
				//It is a new queue so add it to the _resourceMap and then add xid to the xidQueue
				xidQueue = new LinkedBlockingQueue<XIDEntry>();
				// The entry is queued before the thread starts, so the thread's first poll finds
				// it.
				xidQueue.add(new XIDEntry(xid));
				_resourceMap.put(resourceName, xidQueue);
				
				//Since the queue was empty, it only now starts having entry and so needs to be worked on.
				//we need to launch retry thread for this only as; rest all would already be running,
				//so it is better to let them keep running.
				HMERecoveryThread recoveryThread = new HMERecoveryThread(resourceName, xidQueue);
				recoveryThread.start();
			} else {
				xidQueue.add(new XIDEntry(xid));
			}
		}
	}
	
	public String[] getResourceNames() {
		// Not implemented; always returns null.
		return null;
	}
	
	class HMERecoveryThread extends Thread {
		String _recResourceName;
		LinkedBlockingQueue<XIDEntry> _recXidQueue;
		public HMERecoveryThread(String recResourceName, LinkedBlockingQueue<XIDEntry> recXidQueue) {
			_recResourceName = recResourceName;
			_recXidQueue = recXidQueue;
			setName("TransactionRecoveryThread-"+_recResourceName);
		}
		public void run() {
			logInfo("TransactionRecoveryThread-"+_recResourceName+" started");
			
			// The thread runs until the server stops, even when its queue is empty. The map entry
			// is never removed, so later adds reuse this queue and do not start a new thread.
			while (Server.isRunning() && !Server.isShuttingDown()) {
		        logDebug("TxRecoveryThread-"+_recResourceName+" checking for unresolved transaction");
		        XIDEntry entry = null;
		        try {
		        	// A timed poll lets the loop check the server state at least every 10 seconds
		        	// while the queue is empty.
		        	entry = _recXidQueue.poll(10,TimeUnit.SECONDS);
		        } catch (InterruptedException ie) {
		        }
		        if (entry != null) {
		        	String recXid = entry.getWmXid().getGlobalTransactionIdAsString();
		        	
		        	logInfo("TxRecoveryThread-"+_recResourceName+" attempting to commit "+recXid+". Retry attempts = "+entry.getRetryAttempts());
		            boolean isSuccess = false;
		            try {
		            	RecoveryManager xRecoveryManager = RecoveryManager.getInstance();
		            	// If this call throws, the failure is treated the same as a failed commit,
		            	// so the entry can still be retried.
		            	isSuccess = xRecoveryManager.commitTransaction(recXid, _recResourceName, "UNRESOLVED");
		            } catch (Throwable t) {
		            	isSuccess = false;
		            	logError("TxRecovery experienced an exception while attempting to commit "+recXid+": "+t);
		            }
		            if (isSuccess) {
		            	logInfo("TxRecovery successfully committed transaction "+recXid);
		            	try {
		            		XARecoveryStore xrecoveryStore = XARecoveryStore.getInstance();
		            		// A failure here does not requeue the entry, because the commit has
		            		// already succeeded.
		            		xrecoveryStore.storeEndTX(recXid, "ACTIVE");
		            	} catch(XARecoveryException e) {
		            		logError("TxRecovery successfully committed transaction "+recXid+", but was unable to update XAStore: : "+e);
		            	}
		            }
		            
		            
		            if (!isSuccess) {
		            //The transaction failed to commit: requeue it for retry unless it has to be abandoned.

		            	//This is for the case when Timeout is set to 0. We don't even retry a single time
			            if (_abandonTimeOut == 0) {
		            		logError("TxRecovery was unable to commit transaction "+recXid+". Abandon timeout of "+_abandonTimeOut+" has been reached. Additional retries will not be attempted.");
			            }
			            //Timeout is to retry forever!
		            	else if ((_abandonTimeOut==-1)) {
		            		logError("TxRecovery was unable to commit transaction "+recXid+". Additional retries will be attempted.");
		            		entry.incrementRetryAttempts();
		            		_recXidQueue.add(entry);
		            	}
		            	//The last check for Timeout (when it is not 0 or -1)
		            	else if (entry.getInsertTime()+_abandonTimeOut<=System.currentTimeMillis()) {
		            		logError("TxRecovery was unable to commit transaction "+recXid+". Abandon timeout of "+_abandonTimeOutAsSec+" seconds has been reached. Additional retries will not be attempted.");
		            	}
		            	else {
		            		logError("TxRecovery was unable to commit transaction "+recXid+". Additional retries will be attempted.");
		            		entry.incrementRetryAttempts();
		            		_recXidQueue.add(entry);
		            	}
		            	// The thread waits only after a failed commit, so successful entries are
		            	// worked on back to back.
		            	delayPolling();
		            }
		        }
			}
			
			logInfo("TxRecoveryThread-"+_recResourceName+" ended");
		}
		
		private void delayPolling() {
			// The wait is done in one-second steps, so shutdown is noticed within about a second
			// instead of after the whole interval.
			for (int i=0; i<_sleepInterval && !Server.isShuttingDown(); i++) {
				try { Thread.sleep(1000); } catch (InterruptedException e) { }
			}
		}
	}
	
	private class XIDEntry {
		private WmXid _xid;
		private long _insertTime;
		private long _retryAttempts;
		XIDEntry(WmXid xid) {
			_xid = xid;
			_insertTime = System.currentTimeMillis();
			_retryAttempts = 1;
		}
		WmXid getWmXid() { return _xid; }
		long getInsertTime() { return _insertTime; }
		long getRetryAttempts() { return _retryAttempts; }
		void incrementRetryAttempts() { _retryAttempts++; }
	}
	
	private void logError(String msg) {
		JournalLogger.logError(990, 121, new String[] { msg });
	}
	private void logInfo(String msg) {
		JournalLogger.logInfo(990, 121, new String[] { msg });
	}
	private void logDebug(String msg) {
		JournalLogger.logDebugPlus(2, 990, 121, new String[] { msg });
	}
}
