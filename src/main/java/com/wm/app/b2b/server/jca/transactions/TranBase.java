package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.recovery.XARecoveryException;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jms.JMSResourceResolver;
import com.wm.app.log.JournalLogProducer;
import com.wm.util.Config;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

class TranBase {

	static final boolean _debugLog 		= Config.getBooleanProperty(false, "watt.qa.TranBase.debug");
	static final int _debugCommitDelay 	= Config.getIntProperty(0, "watt.qa.TranBase.commitDelay");
	
	static ResourceBundle bundle = ResourceBundle.getBundle(
            "com.wm.app.b2b.server.jca.transactions.resources.TranBundle");
	static final String logbundle = 
		"com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";
	
	static final String PROD_ID="SCC";
	static final String LOGBUNDLE="com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";
	static final int				HEURISTIC_OK				= 0;
	static final int				HEURISTIC_MIXED				= 1;
	static final int				HEURISTIC_ROLLBACK			= 2;
	
	/**
	 * The resources of this tx.
	 */
	Set resources		= new LinkedHashSet();
	int status			= 0;
	int internalStatus	= 0;
	WmXid xid			= null;

	boolean debuglogging = false;
	boolean errorlogging = true;
	boolean infologging  = true;
	boolean criticallogging = true;
	
	/**
	 * Flag to indicate whether XA recovery logging is configured.
	 */
	private static final String PROPERTY_KEY_IS_LOGGING_CONFIGURED = "watt.server.transaction.xastore.performXALogging";
	protected static boolean isLoggingConfigured = Config.getBooleanProperty(true, PROPERTY_KEY_IS_LOGGING_CONFIGURED);

	/**
	 * Flag to indicate whether to ignore the exception while logging into database using XA recovery logging.
	 */
	private static final String PROPERTY_KEY_IGNORE_EXCEPTION = "watt.server.transaction.ignore.exception";
	protected static boolean isIgnoreException = Config.getBooleanProperty(false, PROPERTY_KEY_IGNORE_EXCEPTION);
	
	/**
	 * Flag to indicate whether to perform XA transaction recovery logging.
	 */
	protected boolean isLoggingRequired = isLoggingConfigured;
	
	/*Disable/Enable XA Transaction Recovery for actual instance of transaction. 
	 * Initializing with false as XA logging is enabled by default.
	 */
	protected boolean disableLogging = false;
	
	/**
	 * Lock guarding all actions on this transaction; released while a
	 * resource has control.
	 */
	private boolean locked = false;
	
	JournalLogProducer logger = null;
	
	/**
	 * Object responsible for updating different transaction information in db.
	 */
	protected XARecoveryStore recoveryStore;
	
	protected static final boolean _debug = false;
	
	
	
	/**
	 * Constructor.
	 */
	TranBase(JournalLogProducer logger) {
		xid = new WmXid();
		this.logger = logger;
		// If the recovery store cannot be obtained, the error is only logged. recoveryStore stays
		// null, and storeStatusInStore then reports false when logging is required.
		try {
			recoveryStore = XARecoveryStore.getInstance();
		} catch (XARecoveryException xae) {
			if (criticallogging)
				logger.logEntry(LOGBUNDLE, PROD_ID, 121, 114, 0, "",
								new Object[] {xae} );
		}
		initLogging();
	}

	/**
	 * Initialize the Tran object for a new transaction.
	 */
	void init() {
		resources.clear();
		initLogging();
	}
	
	/**
	 * Initialize local logging flags.
	 */
	void initLogging() {
		// Info logging is switched off again for every transaction, whatever the field defaults
		// were.
		if (logger != null) {
			debuglogging = false;
			errorlogging = true;
			infologging  = false;
			criticallogging = true;
		}
	}
	
	/**
	 * End the resources, notify them that work is done at this point.
	 */
	void endResources() {
		ResourceHolder holder;
		Iterator iter = resources.iterator();
		while (iter.hasNext()) {
			holder = (ResourceHolder)iter.next();
			//end those which were enlisted and not delisted yet
			if ((holder.enlisted == true) && (holder.delisted == false)) {
				try {
					// Unlock the tran when resource has control
					unlock();
					if (debuglogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 18, 8, "",
										new Object[] { 
											new String(xid.getGlobalTransactionId()), 
											holder.xid } );					
					holder.resource.end(holder.xid, XAResource.TMSUCCESS);
					if (debuglogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 19, 8, "",
										new Object[] { 
											new String(xid.getGlobalTransactionId()), 
											holder.xid } );					
					lock();
				} catch (XAException xax) {
					if (errorlogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 20, 1, "",
										new Object[] { xax, 
													new String(xid.getGlobalTransactionId()),
													holder.xid } );
					lock();
					holder.error = xax;
					// Any failure to end a resource marks the whole transaction as failed (status
					// 1).
					status = 1;
					holder.reason = 3;
				} catch (Throwable thr) {
					if (criticallogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 20, 0, "",
										new Object[] { thr, 
													new String(xid.getGlobalTransactionId()),
													holder.xid } );
					lock();
					holder.error = thr;
					status = 1;
					holder.reason = 3;
				} finally {
					// Mark holder as delisted irrespective to any fail
					holder.delisted = true;
				}	
			}	
		}
	}
	
	/**
	 * Prepare the resources, using two-phase commit.
	 */
	void prepareResources() {
		
		status = 7;
		logger.logEntry(LOGBUNDLE, PROD_ID, 121, 54, 6, "",
						new Object[] { xid.getGlobalTransactionIdAsString() } );
		Instrumentation.label("2");
		Iterator iter = resources.iterator();
		while (iter.hasNext()) {
			// Stops at the first failed vote or error. The resources that were not reached stay
			// unprepared and are left for rollback.
			if(status != 7)
				return;
			ResourceHolder holder = (ResourceHolder)iter.next();
			try {
				// Unlock the tran when resource has control
				unlock();
				if (debuglogging)
					logger.logEntry(LOGBUNDLE, PROD_ID, 121, 11, 8, "",
									new Object[] { 
										xid.getGlobalTransactionIdAsString(), 
										holder.xrid } );
				boolean resourceStoreStatus = false;
				// Both branches set true, so the write-failure rollback below is never taken here.
				if(holder.resource.getClass() != WmLocalXAResource.class){
					resourceStoreStatus = true;
				} else {
					resourceStoreStatus = true;
				}
				/**
				 * If the store write failed and rollback on write failure
				 * is configured, roll back the transaction
				 */
				if ((!resourceStoreStatus) && XARecoveryStore.rollbackOnWriteFailure()) {
					status = 1;
					return;
				}
				// XA_RDONLY is accepted as success. Such a holder then reports readOnly(), and
				// both commit and rollback skip it.
				holder.vote = holder.resource.prepare(holder.xid);
				
				if (infologging)
					logger.logEntry(LOGBUNDLE, PROD_ID, 121, 12, 8, "",
									new Object[] { 
										new String(xid.getGlobalTransactionId()), 
										holder.xid, StatusMessage.getVoteString(holder.vote) } );
				if ((holder.vote != XAResource.XA_OK) && (holder.vote != XAResource.XA_RDONLY)) {
					if (errorlogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 13, 1, "",
										new Object[] { "", 
													new String(xid.getGlobalTransactionId()), 
													holder.xid, 
												 StatusMessage.getVoteString(holder.vote) } );
					lock();
					status = 1;
				} else {
					Instrumentation.label("3");	
					lock();
				}

			} catch (XAException xax) {
				if (errorlogging)
					logger.logEntry(LOGBUNDLE, PROD_ID, 121, 13, 1, "",
									new Object[] { xax, 
												new String(xid.getGlobalTransactionId()),  
												holder.xid, 
												StatusMessage.getVoteString(holder.vote) } );
				lock();
				holder.error = xax;
				status = 1;
			} catch (Throwable thr) {
				if (criticallogging)
					logger.logEntry(LOGBUNDLE, PROD_ID, 121, 13, 0, "",
									new Object[] { thr, 
												new String(xid.getGlobalTransactionId()),    
												holder.xid,
												StatusMessage.getVoteString(holder.vote) } );
				lock();
				holder.error = thr;
				status = 1;
			}
		}
		
		if (_debugLog)
			if(status == 1) {				
				logResourcesState(resources, "prepare", null);
			}
		
		// Moves to status 2 only if every resource voted OK or read-only. Otherwise the status
		// stays 1 for the caller to act on.
		if(status != 7)
			return;

		status = 2;
		Instrumentation.label("4");	
	}
	
	/**
	 * Commit the resources.
	 */
	void commitResources() throws HeuristicMixedException, HeuristicRollbackException {
		status = 8;
		boolean globalStateLogged = false;
		//check for multiple Local XAResources - if there are multiple, its a problem
		Instrumentation.label("5");	
		
		Iterator iter2 = resources.iterator();
		ResourceHolder ltHolder = null;
		ResourceHolder h2;
		while (iter2.hasNext()) {
			h2 = (ResourceHolder)iter2.next();
			//if resource is a local transaction
			if(h2.resource.getClass() == WmLocalXAResource.class) {
				if(ltHolder == null) {
					ltHolder = h2;
				} else {
					status = 1;
					if (errorlogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 34, 1, "", new Object[] { 
								new String(xid.getGlobalTransactionId()),
								h2.xid } );
					String statusMsg = StatusMessage.getString(15);
					throw new IllegalStateException(statusMsg);
				}
			}
		}
		
		///////////////////////////////////////////////////////////////
		// Commit the LT first if there is only one!!!
		//
		if( (status == 8) && (ltHolder != null) ) {
			
			if(!ltHolder.readOnly()) {
				try {
					// Set before commit is attempted, so a failed local commit is not rolled back
					// later.
					ltHolder.ranCommit = true;
					// Unlock the tran when resource has control
					unlock();
					if (debuglogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 8, 8, "",
										new Object[] { 
											xid.getGlobalTransactionIdAsString(), 
											ltHolder.xid, 
											ltHolder.xrid } );
					ltHolder.resource.commit(xid, false);
					/**
					 * Record the global state after the first commit.
					 */
					if(!globalStateLogged) {
					storeStatusInStore(
							xid.getGlobalTransactionIdAsString(),		
							1);
					globalStateLogged = true;
					}
					if (infologging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 9, 8, "",
										new Object[] {  
											xid.getGlobalTransactionIdAsString(), 
											ltHolder.xid,
											ltHolder.xrid } );
					
					
					lock();

					//this LT is done!
					internalStatus = 1; 
					Instrumentation.label("6");	
				} catch (XAException xax) {
					if (errorlogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 10, 1, "",
										new Object[] { xax,  
													xid.getGlobalTransactionIdAsString()+" (1)",
													ltHolder.xrid } );
					lock();
					status = 1;
					ltHolder.error = xax;
				} catch (Throwable thr) {
					if (criticallogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 10, 0, "",
										new Object[] { thr, 
													xid.getGlobalTransactionIdAsString()+" (2)",  
													ltHolder.xrid } );
					lock();
					ltHolder.error = thr;
					status = 1;
				}
			}
		}
		ResourceHolder holder;
		ResourceHolder[] holders = new ResourceHolder[resources.size()];
		holders = (ResourceHolder[])resources.toArray(holders);
		int ind;
		for (ind = 0; ind < holders.length; ind++) {
			// Stops once a failure has changed status from 8, unless some resource has already
			// committed (internalStatus 1). After the first commit the remaining resources are
			// still committed, so the outcome is mixed rather than lost.
			if(status != 8 && internalStatus != 1)
				return;
			holder = holders[ind];
			if (holder.resource.getClass() == WmLocalXAResource.class) 
				continue;
			if (!holder.readOnly()) {
				try {
					// Unlock the tran when resource has control
					unlock();
					if (debuglogging)
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 8, 8, "",
										new Object[] { 
											xid.getGlobalTransactionIdAsString(), 
											holder.xid, 
											holder.xrid } );					
					// Delay to aid in crash recovery testing
					if( _debugCommitDelay > 0 ) {
						// The sleep happens while the transaction is unlocked, between the
						// previous commit and this one, so a crash can be staged mid-commit.
						try {
							Thread.sleep(_debugCommitDelay);
						} catch( InterruptedException e ) {  }
					}
			
					holder.resource.commit(holder.xid, false);
					Instrumentation.label("55");	
					/**
					 * Record the global state after the first commit.
					 */
					if (!globalStateLogged) {
					storeStatusInStore(
							xid.getGlobalTransactionIdAsString(),		
							1);
					globalStateLogged = true;	
					}
										
					//tag this holder's resource as committed
					holder.ranCommit = true;
					logger.logEntry(LOGBUNDLE, PROD_ID, 121, 9, 8, "",
									new Object[] { 
										xid.getGlobalTransactionIdAsString(),
										holder.xid,
										holder.xrid } );					

					lock();

					//this resource is now committed
					internalStatus = 1; 
					Instrumentation.label("6");	
				} catch (XAException xax) {
					logger.logEntry(LOGBUNDLE, PROD_ID, 121, 10, 1, "",
									new Object[] { xax,  
												xid.getGlobalTransactionIdAsString()+" (3)",  
												holder.xrid } );
					lock();
					status = 1;
					//mark condition as heuristic failure only if we have not 
					//had a successful commit
					if(internalStatus == 0) {
						internalStatus = 2; 
					}
					holder.error = xax;
				} catch (Throwable thr) {
					logger.logEntry(LOGBUNDLE, PROD_ID, 121, 10, 0, "",
									new Object[] { thr, 
												xid.getGlobalTransactionIdAsString()+" (4)",
												holder.xrid } );
					lock();
					status = 1;
					//mark condition as heuristic failure only if we have not 
					//had a successful commit
					if(internalStatus == 0) {
						internalStatus = 2; 
					}
					holder.error = thr;
				}				
			}
		}
	
		// A failure before any commit succeeded is reported as a heuristic rollback. This is
		// checked before the mixed case, since internalStatus 2 only ever replaces 0.
		if(status != 8 && internalStatus == 2) {
			WmTxHeuristicRollbackException hrb = new WmTxHeuristicRollbackException();
			if (_debugLog)
				logResourcesState( resources, "commit", hrb );
			throw(hrb);
		}
		
		// Some resources committed and at least one failed, so the outcome is mixed.
		if(status != 8 && internalStatus == 1) {
			WmTxHeuristicMixedException hme = new WmTxHeuristicMixedException();
			if (_debugLog)
				logResourcesState( resources, "commit", hme );
			throw(hme);
		}
		
		status = 3;
		Instrumentation.label("7");
	}
	
	
	private void logResourcesState( Set resources, String step, Throwable t ) {
		String msg;
		if( t != null )
			msg = "[TranBase:" + step + "] error: " + t + " [Resources] ";
		else
			msg = "[TranBase:" + step + "] [Resources] ";
		Iterator i = resources.iterator();	
		while( i.hasNext() ) {
			ResourceHolder rh = (ResourceHolder)i.next();
			String line = rh.resource.getClass() + ": " + rh.error + "; ";
			msg += line;
		}
		logger.logEntry(LOGBUNDLE, PROD_ID, 121, 990, 1, "",
				new Object[] {msg} );
	}
	
	/**
	 * Rollback the resources.
	 */
	void rollbackResources() {
		status = 9;
		logger.logEntry(LOGBUNDLE, PROD_ID, 121, 53, 6, "",
						new Object[] { xid.getGlobalTransactionIdAsString() } );
		
		Instrumentation.label("9");
		
		/**
		 * State is only stored when more than one resource takes part.
		 */
		if (resources.size() > 1) {
			storeStatusInStore(xid.getGlobalTransactionIdAsString(), 4);
		}
		
		ResourceHolder holder;
		ResourceHolder[] holders = new ResourceHolder[resources.size()];
		holders = (ResourceHolder[])resources.toArray(holders);
		int ind;
		for (ind = 0; ind < holders.length; ind++) {
			holder = holders[ind];
			//don't rollback read-only or already committed resources
			if (!holder.readOnly()) {
				// A resource whose commit was already run is never rolled back. This keeps the
				// mixed outcome consistent after a partial commit.
				if (!holder.ranCommit) {
					try {
						// Unlock the tran when resource has control
						unlock();
						logger.logEntry(LOGBUNDLE, PROD_ID, 121, 15, 8, "",
										new Object[] { 
											xid.getGlobalTransactionIdAsString(), 
											holder.xrid } );					
						holder.resource.rollback(holder.xid);
						if (infologging)
							logger.logEntry(LOGBUNDLE, PROD_ID, 121, 16, 8, "",
											new Object[] { 
												xid.getGlobalTransactionIdAsString(), 
												holder.xrid } );
						
						lock();
						Instrumentation.label("11");
					} catch (XAException xax) {
						if (errorlogging)
							logger.logEntry(LOGBUNDLE, PROD_ID, 121, 17, 1, "",
											new Object[] { xax,  
														xid.getGlobalTransactionIdAsString(), 
														holder.xrid } );
						lock();
						holder.error = xax;
					} catch (Throwable thr) {
						if (criticallogging)
							logger.logEntry(LOGBUNDLE, PROD_ID, 121, 17, 0, "",
											new Object[] { thr, 
														xid.getGlobalTransactionIdAsString(), 
														holder.xrid } );
							lock();
							holder.error = thr;
					}	
				}
			}
		}

		// Status becomes 4 even when some rollbacks failed. Those errors stay recorded in the
		// holders for getFirstError() and getLastError().
		status = 4;
		Instrumentation.label("12");
		
		/**
		 * State is only stored when more than one resource takes part.
		 */
		if (resources.size() > 1) {
			storeStatusInStore(xid.getGlobalTransactionIdAsString(), 5);
		}
	}

	/**
	 * Stores the given status against the global transaction id in the datastore
	 */
	protected boolean storeStatusInStore(String xid, int status) {
		// Returns true without writing anything when logging is not required. Any store exception
		// is logged and turned into false, and is never rethrown.
		try {			
			if(isLoggingRequired) {			
				recoveryStore.storeGlobalTXStatus(xid, status, "ACTIVE");
			}
			return true;
		} catch (Exception e) {
			logger.logEntry(LOGBUNDLE, PROD_ID, 121, 52, 0, "",
							new Object[] { xid, e.toString() } );
				
			/**
			 * We are handling datastore write failures 
			 * only on "rollbackOnWriteFailure" flag being set
			 */
			if (XARecoveryStore.rollbackOnWriteFailure()) {
				// Log details of the action performed
				logger.logEntry(LOGBUNDLE, PROD_ID, 121, 110, 0, "",
								new Object[] { xid, e.toString() } );
			}
			return false;
		}
	}
	
	class ResourceHolder {
		XAResource	resource	= null;
		Xid			xid			= null;
		int			vote		= -1;
		boolean		enlisted	= false;
		boolean		delisted	= false;
		int			reason		= -1;
		boolean		ranCommit	= false;
		Throwable	error		= null;

		String xrid;
		
		/**
		 * Return a flag indicating whether the resource voted read-only.
		 */
		boolean readOnly(){
			return vote == XAResource.XA_RDONLY;
		}		
	}
	
	/**
	 * Blocks until no other thread holds the transaction lock, then takes it. Interrupts are
	 * swallowed, so a waiting thread keeps waiting until unlock() is called. The flag is not tied
	 * to a thread, so any thread may release it.
	 */
	synchronized void lock()  {
		if(locked) {
			while(locked) {
				try {
					wait();
				} catch(InterruptedException e) { }
			}
		}
		locked = true;
	}
	
	/**
	 * Releases the lock and wakes one waiting thread. Returns whether the lock was held, so a
	 * second call returns false and does nothing else.
	 */
	synchronized boolean unlock() {
		boolean ret = locked;
		locked = false;
		notify();
		return ret;
	}

	/**
	 * Return the resource error (if there is one) for the given XAResource.
	 *
	 */
	Throwable getLastError( XAResource resource ) {
		Iterator i = resources.iterator();
		while( i.hasNext() ) {
			ResourceHolder h = (ResourceHolder)i.next();
			// Matches by identity, so an equal but different XAResource instance is not found.
			// Returns the error of the first matching holder, or null if none matches.
			if( h.resource == resource ) {
				return h.error;
			}
		}	
		return null;
	}
	
	
	/**
	 * Return the first encountered resource error (if any).
	 *
	 */
	Throwable getFirstError() {
		Iterator i = resources.iterator();
		while( i.hasNext() ) {
			ResourceHolder h = (ResourceHolder)i.next();
			if( h.error != null )
				return h.error;
		}	
		return null;
	}
	
	
	/** 
	 * Check for a runtime error.
	 *
	 * Returns true if some resource has an error, unless a resource ran its
	 * commit without error or with an error that did not come from the LT.
	 * @return boolean
	 */
	boolean runTimeError() {
		boolean error = false;
		
		Iterator i = resources.iterator();
		while( i.hasNext() ) {
			ResourceHolder h = (ResourceHolder)i.next();
			// A resource that ran its commit without error, or whose error
			// did not come from the LT, means no runtime error.
			if( (h.ranCommit && (h.error == null || h.resource.getClass() != WmLocalXAResource.class)) ) {
				return false;
			}

			if( h.error != null ) {
				error = true;
			}
		}	
		return error;
	}
	
	
	/** 
	 * Check for a TimeoutException error.
	 * @return boolean
	 */
	boolean timeoutError() {
		Iterator i = resources.iterator();
		while( i.hasNext() ) {
			ResourceHolder h = (ResourceHolder)i.next();
			// Reports true if any holder failed with a TimeoutException. The instanceof check
			// already excludes null.
			if( h.error != null && h.error instanceof TimeoutException ) {
				return true;
			}
		}	
		return false;
	}
	
	/**
	 *  Method to check if XA Transaction Recovery Logging is enabled. 
	 * @return Boolean TRUE if logging is enabled else returns FALSE.
	 */
	protected boolean isXALoggingRequired() {
		
		boolean loggingRequired = true;
					
		/** disableLogging = true only if XA logging is disabled by the user for the current transaction.*/
		if(disableLogging) {
			
			Iterator resourcesIter = resources.iterator();
			
			String source = null;
			
			/** Flag used to determine if the resources in the current transaction is from the same source.*/
			boolean fromSameSource = true;
			
			// iterating over all the resources that are part of the current transaction and checking if they are from the same source. 
			while(resourcesIter.hasNext()) {
				ResourceHolder holder = (ResourceHolder) resourcesIter.next();
				String xrid = holder.xrid;
				
				// on the first iteration the source value is stored
				if(source == null) {
					source =JMSResourceResolver.parseConnectionAlias(xrid); 
				}else {
						String oldSource = source;
						source =JMSResourceResolver.parseConnectionAlias(xrid);
						// A null alias from the parser would throw here. It is assumed to always
						// return a value for enlisted resources.
						if(!oldSource.equals(source)) {
							fromSameSource = false;
							break;
						}
				}
			}
			
				/** If all the resources in th current transaction are from same source then don't do XA Logging.*/
				if(fromSameSource) {
					loggingRequired = false;
				}
			
				return loggingRequired;
		}
		
			return loggingRequired;	
	}
	
	/**
	 * Method to disable XA Transaction Recovery Logging. This can be used to prevent performing XA transaction 
	 * recovery logging for the current transaction.
	 */
	public void disableXALogging(){
		this.disableLogging = true;
	}
	
}
