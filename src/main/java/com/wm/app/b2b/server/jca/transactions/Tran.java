package com.wm.app.b2b.server.jca.transactions;

import com.talrero.jms.impl.WmXASessionImpl;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.jca.transactions.recovery.HMERecoveryManager;
import com.wm.app.b2b.server.jca.transactions.recovery.XARecoveryException;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;
import com.wm.app.b2b.server.jms.JMSResourceResolver;
import com.wm.app.b2b.server.jms.JMSUtil;
import com.wm.app.log.JournalLogProducer;
import com.wm.util.LocalizedMessage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.jms.JMSException;
import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Transaction state managment code. Contains a set of <code> XAResource </code> 
 * instances where all resources are processed in logical 2-phase commit model
 */
public class Tran extends TranBase implements Timeout {
    
    /**
     * Bundle name
     */
    public static final        String BUNDLE_NAME = "com.wm.app.b2b.server.jca.transactions.resources.TranBundle";
    /**
     * Resource bundle for looking up strings
     */
    public static ResourceBundle    bundle = ResourceBundle.getBundle(BUNDLE_NAME);


    /**
     * Bundle name
     */
    public static final String 	 LOGBUNDLE_NAME = "com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";
    /**
     * Log Resource bundle for looking up strings
     */    
    public static ResourceBundle    logbundle = ResourceBundle.getBundle(LOGBUNDLE_NAME);

    /**
     * An absolute time in milliseconds, compared with System.currentTimeMillis(). It is 0 until
     * setTimeoutTime is called.
     */
    private long timeoutTime = 0;
    private long timeout = -1;
    private Set      subscribers = new HashSet();

    private    WmTransactionManager   tm = null;

    
    /**
     * Create transaction data structures   
     * @param tm Owner <code>WmTransactionManager</code>
     */
    Tran(WmTransactionManager tm, JournalLogProducer logger, long timeout) {
	super(logger);
	this.timeout = timeout;
	this.tm      = tm;
    }

    /* Commit */

    /** 
     * Commit transaction
     * @exception RollbackException Thrown to indicate that the 
     *        transaction has been rolled back rather than 
     *        committed.
     * @exception HeuristicMixedException Thrown to indicate that a 
     *        heuristic decision was made and that some relevant 
     *        updates have been committed while others have been 
     *        rolled back
     * @exception HeuristicRollbackException Thrown to indicate that a 
     *        heuristic decision was made and that all relevant 
     *        updates have been rolled back.
     * @exception SecurityException Thrown to indicate that the thread is
     *        not allowed to commit the transaction.
     * @exception SystemException  Thrown if the transaction manager
     *        encounters an unexpected error condition.
     * @exception IllegalStateException Thrown if the current thread
     *        is not associated with a transaction.
     * @see javax.transaction.Transaction#commit()
     **/
    public void commit() throws RollbackException, HeuristicMixedException,
                                HeuristicRollbackException, SecurityException,
                                SystemException, IllegalStateException {

	boolean globalStateLogged = false;
	
	// Recomputed on every commit. Start and end records are written only when it is true.
	isLoggingRequired = isLoggingConfigured && isXALoggingRequired();

	// Counted before lock() is taken. The same count decides whether a start record is written
	// and, in the finally block, whether an end record is written, so a single-resource commit
	// never touches the recovery store.
	int resourceCount = resources.size();
	try {
	    lock();

	    beforeCompletion();
	    checkThread();

	    Instrumentation.label("1");

	    /*
	     * log 2PC start
	     */
	    if(resourceCount > 1 ) {/* start logging only if more than one resource is there */
		// The array is sized for every resource, but WmLocalXAResource entries are skipped, so
		// trailing slots stay null. With three resources of which one is local, it holds two xrids
		// and one null.
		String xrids[] = new String[resourceCount];
		int i = 0;
		Iterator iter = resources.iterator();
		while (iter.hasNext()) {
		    ResourceHolder holder = (ResourceHolder)iter.next();
		    if (!holder.resource.getClass().equals(WmLocalXAResource.class))
			xrids[i++]=holder.xrid;	    
		}
		try {
		    if (!globalStateLogged) {
			if (isLoggingRequired) 
			    recoveryStore.storeStartTX(xid.getGlobalTransactionIdAsString(),xrids, "ACTIVE"); 
			globalStateLogged = true;
		    }
		    // global xid logged successfully
		    
		    logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				51,
				6,
				"",
				new Object[] {
				    xid.getGlobalTransactionIdAsString()
				});
		}
		catch(XARecoveryException e) {
		    logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				52,
				0,
				"",
				new Object[] {
				    xid.getGlobalTransactionIdAsString(),
				    e.toString()
				});
		    // recovery log could not be written: mark for rollback, which the check below carries out
		    if(XARecoveryStore.rollbackOnWriteFailure()) {
			status = 1;
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
				    121,
				    109,
				    0,
				    "",
				    new Object[] {
					xid.getGlobalTransactionIdAsString(),
					e.toString()
				    });
		    }
		}
	    }

	    // A rollback-only transaction is ended and rolled back, and the exception then reports
	    // why. It is a heuristic rollback when internalStatus is 2, then a timeout, then a
	    // recorded runtime error when the manager is set to throw those, else the generic
	    // already-marked message.
	    if (status == 1) {                     // marked for rollback
		endResources();
		rollbackResources();
		if (internalStatus == 2) {
		    WmTxHeuristicRollbackException hrb = new WmTxHeuristicRollbackException();
		    throw hrb;
		}
		else if (timeoutError()) { 
		    logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				38,
				3,
				"",
				new Object[] {
				    new String(xid.getGlobalTransactionId()),
				    "Commit Failed. Marked for Rollback."
				});
		    LocalizedMessage msg  = new LocalizedMessage(LOGBUNDLE_NAME, "121.36", xid.toString(),null);			
		    throw new RollbackException(msg.getLocalizedMessage());
		}
		
		else if (tm.properties.throwRunTimeExcp() && runTimeError()) {
		    throw new ISRuntimeException(TranBundle.IS_RUNTIME_EXCEPTION, BUNDLE_NAME, getFirstError());			
		}
		else {
		    LocalizedMessage msg  = new LocalizedMessage("com.wm.app.b2b.server.jca.transactions.resources.TranBundle", TranBundle.ALREADY_MARKED_ROLLBACK, xid.toString(),null);			
		    throw new RollbackException(msg.getLocalizedMessage());
		}
	    }
	    else if (status != 0) {
		
		/* The transaction is in the prepared state, or the 
		*  transaction is in an unknown state.
		*/
		String msg = StatusMessage.getString(status);
		// Any other nonzero status, such as prepared or the suspended value 5, is rejected before
		// any resource is ended.
		throw new IllegalStateException(msg);
	    }

	    // Branches are ended before they are prepared or committed.
	    endResources();

	    if (status == 0) {                     // no prepares yet
		// A single resource is committed in one phase with no prepare.
		if (resources.size() == 1) {           // one-phase commit
		    Iterator iter = resources.iterator();
		    ResourceHolder holder = (ResourceHolder)iter.next();
		    
		    try {
				// The lock is released around the call into the resource and retaken before status
				// or holder.error is touched. The catch blocks relock for the same reason.
				unlock();
				if (debuglogging)
					logger.logEntry(LOGBUNDLE_NAME, "SCC",
					121,
					27,
					8,
					"",
					new Object[] {
					    xid.getGlobalTransactionIdAsString(),
					    holder.xrid
					});
				holder.resource.commit(holder.xid, true);
				if (infologging)
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
					    121,
					    28,
					    8,
					    "",
					    new Object[] {
						xid.getGlobalTransactionIdAsString(),
						holder.xrid
					    });
				lock();	
		    }
		    catch (XAException xax) {
				if (errorlogging)
					logger.logEntry(LOGBUNDLE_NAME, "SCC",
						121,
						29,
						1,
						"",
						new Object[] {
						    xax,
						    xid.getGlobalTransactionIdAsString(),
						    holder.xrid
						});
				lock();
				holder.error = xax;
				status = 1;
		    }
		    catch (Throwable thr) {
				if (criticallogging)
					logger.logEntry(LOGBUNDLE_NAME, "SCC",
						121,
						29,
						0,
						"",
						new Object[] {
						    thr,
						    xid.getGlobalTransactionIdAsString(),
						    holder.xrid
						});
				lock();
				holder.error = thr;
				status = 1;
			}
		    finally {
				// Anything but a failure marks the transaction committed.
				if (status != 1)
				    status = 3;            // committed
		    }
		}
		else {                                 // two-phase commit
		    // Only if status is 2 afterwards are the resources committed. Any other value falls
		    // into the rollback below.
		    prepareResources();
		}
	    }
	    if (status == 2) {                     // prepared
		try {
		    commitResources();
		}
		catch (HeuristicMixedException hme)
		{ logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			990,
			1,
			"",
			new Object[] {
			    "Heuristic Mixed Exception for xid: " + xid.getGlobalTransactionIdAsString()
			    + " -> " +  hme
			}); throw hme;
		}
		catch (HeuristicRollbackException hrb) {
		    logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			990,
			1,
			"",
			new Object[] {
			    "Heuristic Rollback Exception for xid: " + xid.getGlobalTransactionIdAsString()
			    + " -> " +  hrb
			});
		    // rollbackResources runs before a heuristic rollback is rethrown. A heuristic mixed
		    // exception is rethrown without it.
		    rollbackResources();
		    throw hrb;
		}
		catch(IllegalStateException illegalState) {
		    logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			990,
			1,
			"",
			new Object[] {
			    "commitResources-IllegalStateException for xid: " + xid.getGlobalTransactionIdAsString()
			    + " -> " +  illegalState
			});
		    rollbackResources();
		    throw illegalState;
		}
	    }
	    // Every outcome other than committed ends in rollback.
	    if (status != 3) {
		rollbackResources();
		if (internalStatus == 2) {
		    WmTxHeuristicRollbackException hrb = new WmTxHeuristicRollbackException();
		    throw hrb;
		}
		else if (tm.properties.throwRunTimeExcp() && runTimeError()) {
		    if (_debugLog) {
			String msg = "[Tran: " + "throw" + " RTE and rollback"
			    + "] error: "
			    + getFirstError();
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			    121,
			    990,
			    1,
			    "",
			    new Object[] {
				msg
			    });
		    }
		    throw new ISRuntimeException(TranBundle.IS_RUNTIME_EXCEPTION, BUNDLE_NAME, getFirstError());
		}
		else {
		    throw new RollbackException(StatusMessage.getString(status));
		}
	    }
	    else {
		//commit successfully
		if (tm.properties.throwRunTimeExcp() && runTimeError()) {
		    throw new ISRuntimeException(TranBundle.IS_RUNTIME_EXCEPTION, BUNDLE_NAME, getFirstError());			
		}
	    }
	    Instrumentation.label("8");
	}
	catch (Exception e) {
	    // When isIgnoreException is set, every Exception from the body is swallowed and commit
	    // returns normally. Errors are not caught here.
	    if (!isIgnoreException)
		throw e;
	}
	finally {
		// Cleanup always runs. Synchronizations see the final status, the thread's transaction
		// entry is popped and the timeout entry dropped. Exceptions here are discarded, and the
		// lock is released last.
		try {
		    afterCompletion();
		    if (status != 0)
			tm.timeoutMgr.remove(this);
		    tm.getThreadInfo().pop();
		    tm.timeoutMgr.remove(this);
		    // The end record is written only for a multi-resource transaction that finished
		    // committed (3) or rolled back (4). In any other state the start record stays in the
		    // store.
		    if(resourceCount > 1) {
			try {
			    // committed or rolled back
			    if(isLoggingRequired && (status == 3 || status == 4)) {
				recoveryStore.storeEndTX(xid.getGlobalTransactionIdAsString(), "ACTIVE");
			    }
			}
			catch(Exception q) {
			    logger.logEntry(LOGBUNDLE_NAME, "SCC",
				    121,
				    110,
				    0,
				    "",
				    new Object[] {
					xid.getGlobalTransactionIdAsString(),
					q.toString()
				    });
			}
		    }
		}
		catch (Exception e) {
		    //do nothing
		} finally {
		    unlock();
		}
	}
    }

    /* Resources */
    XAResource[] getEnlistedResources() {
	// Returns null, not an empty array, when no resource is both enlisted and not yet delisted.
	ArrayList list = new ArrayList();
	try {
	    lock();
	    Iterator iter = resources.iterator();
	    while (iter.hasNext()) {
		ResourceHolder holder = (ResourceHolder)iter.next();
		if ((holder != null) &&
		    (holder.enlisted) &&
		    (!holder.delisted))
		{
		    list.add(holder.resource);
		}
	    }
	}
	finally {
	    unlock();
	}
	XAResource resources[] = null;
	if (list.size() > 0) {
	    resources = new XAResource[list.size()];
	    list.toArray(resources);
	}
	return resources;
    }

    /**
     * Delist the resource
     * @param resource <code> XAResource </code> to delist
     * @exception SystemException  Thrown if the transaction manager
     *        encounters an unexpected error condition.
     * @exception IllegalStateException Thrown if the transaction in 
     *         the target object is in the prepared state or the 
     *         transaction is inactive.
     * @see javax.transaction.Transaction#delistResource(javax.transaction.xa.XAResource,
     *       int)
     **/
    public boolean delistResource(XAResource resource, int flags)
        throws SystemException {
	try {
	    lock();
	    if (resource == null)
		{throw new NullPointerException(TranBundle.RESOURCE_CAN_NOT_BE_NULL);}
	    // Delisting is accepted only while status is 0 or 1.
	    if ((status != 0) &&
		(status != 1))
	    {
		String msg = bundle.getString(TranBundle.TRAN_NOT_ACTIVE);
		throw new IllegalStateException(msg);
	    }
	    checkThread();
	    ResourceHolder holder = null;
	    // Resources are matched by identity, not equals.
	    Iterator iter = resources.iterator();
	    while (iter.hasNext()) {
		holder = (ResourceHolder)iter.next();
		if (holder.resource == resource)
		    break;
		holder = null;
	    }
	    // An unknown, never-enlisted or already delisted resource is left alone and reported with
	    // false.
	    if ((holder == null) ||
		(!holder.enlisted) ||
		(holder.delisted))
	    {
		return false;
	    }
	    // TMFAIL marks the transaction rollback-only before the branch is ended.
	    if (flags == XAResource.TMFAIL) {// failing
		status = 1;
		unlock();

		if ( criticallogging)
		    logger.logEntry(LOGBUNDLE_NAME, "SCC",
		    		121,
				35,
				1,
				"",
				new Object[] {
				    new String(xid.getGlobalTransactionId()),
				    holder.xid
				});
		lock();
	    }
	    // The flags are kept so that a later enlistResource can recognise a TMSUSPEND and resume
	    // the branch.
	    holder.reason = flags;
	    try {
		unlock();
		if (debuglogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			5,
			8,
			"",
			new Object[] {
			    new String(xid.getGlobalTransactionId()),
			    holder.xid,
			    StatusMessage.getXARString(flags)
			});
		holder.resource.end(holder.xid, flags);
		if (debuglogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			6,
			8,
			"",
			new Object[] {
			    new String(xid.getGlobalTransactionId()),
			    holder.xid
			});
		lock();
	    }
	    catch (XAException xax) {
		if (errorlogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			7,
			1,
			"",
			new Object[] {
			    xax,
			    new String(xid.getGlobalTransactionId()),
			    holder.xid
			});
		// A failed end also marks the transaction for rollback. The holder counts as delisted
		// either way, through the finally block.
		lock();
		status = 1;
		holder.error = xax;
		holder.reason = 3;
	    }		
	    catch (Throwable thr) {
		if (criticallogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			7,
			0,
			"",
			new Object[] {
			    thr,
			    new String(xid.getGlobalTransactionId()),
			    holder.xid
			});
		lock();
		status = 1;
		holder.error = thr;
		holder.reason = 3;
	    }
	    finally {
		holder.delisted = true;
	    }

	    // With commitOnDelist, delisting the last active resource commits the whole transaction,
	    // unless this delist was a suspend. this.commit() runs after unlock().
	    if (tm.properties.commitOnDelist) {
		// commit as soon as every resource has been delisted, unless this one was suspended
		boolean readyForCommit = true;
		iter = resources.iterator();
		while (iter.hasNext()) {
		    ResourceHolder tholder = (ResourceHolder)iter.next();
		    if (!tholder.delisted || (holder.reason == XAResource.TMSUSPEND)) {
			readyForCommit = false;
			break;
		    }
		}
		if (readyForCommit) {
		    try {
			unlock();
			if (debuglogging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				24,
				8,
				"",
				new Object[] {
				    new String(xid.getGlobalTransactionId())
				});
			}
			this.commit();
			if (debuglogging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				25,
				8,
				"",
				new Object[] {
				    new String(xid.getGlobalTransactionId())
				});
		    	}
			return true;
		    }

		    catch (ISRuntimeException ire) {
			if (errorlogging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				26,
				1,
				"",
				new Object[] {
				    ire.toString(),
				    new String(xid.getGlobalTransactionId())
				});
			}
			
			throw ire;
		    }
		    catch (IllegalStateException illegalState) {
			if (errorlogging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				26,
				1,
				"",
				new Object[] {
				    illegalState.toString(),
				    new String(xid.getGlobalTransactionId())
				});
			}
			throw illegalState;
		    }
		    catch (RollbackException rbe) {
			if (infologging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				50,
				3,
				"",
				new Object[] {
				    new String(xid.getGlobalTransactionId())
				});
			}
		    }
		    catch (HeuristicRollbackException hre) {
			if (errorlogging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				26,
				1,
				"",
				new Object[] {
				    hre.toString(),
				    new String(xid.getGlobalTransactionId())
				});
			}
		    }
		    catch (HeuristicMixedException hme) {
		    	// The xrid of the last holder with a recorded error wins. With several failed
		    	// branches, only that one is registered with HMERecoveryManager against this xid.
		    	String xresourceName = null;
		       	Iterator xit = resources.iterator();
			while (xit.hasNext()) {
			    ResourceHolder h = (ResourceHolder)xit.next();
			    if(h.error != null )
			    	xresourceName = h.xrid;
			}
			// store the resource and xid combination in HMERecoveryManager
			if(xresourceName != null) {
				HMERecoveryManager hmeMgr = HMERecoveryManager.getInstance();
				hmeMgr.add(xresourceName, xid);
			}
			if (errorlogging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				26,
				1,
				"",
				new Object[] {
				    hme.toString(),
				    new String(xid.getGlobalTransactionId())
				});
			}
		    }
		    catch (Exception ex) {
			if (errorlogging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				26,
				1,
				"",
				new Object[] {
				    ex.toString(),
				    new String(xid.getGlobalTransactionId())
				});
			}
		    }
		    catch (Throwable thr) {
			if (criticallogging) {
				logger.logEntry(LOGBUNDLE_NAME, "SCC",
				121,
				26,
				0,
				"",
				new Object[] {
				    thr,
				    new String(xid.getGlobalTransactionId())
				});
			}
		    }
		}
	    }
		return holder.delisted;
	}	
	finally {
	    unlock();
	}
    }

    /**
     * Rollback transactions
     * @exception IllegalStateException Thrown if the current thread is 
     *         not associated with a transaction.
     * @exception SystemException  Thrown if the transaction manager
     *        encounters an unexpected error condition.
     * @see javax.transaction.Transaction#rollback()
     **/
    public void rollback() throws IllegalStateException, SystemException {
	try {
	    lock();
	    beforeCompletion();
	    checkThread();
	    // Only a transaction in status 0 or 1 can be rolled back.
	    if ((status != 1) &&
		(status != 0))
	    {
		String msg = bundle.getString(TranBundle.ROLLBACK_FAILED_BAD_STATE);
		throw new IllegalStateException(msg + ": " + StatusMessage.getString(status));
	    }
	    endResources();
	    rollbackResources();
	}
	finally {
	    // An exception during cleanup becomes a SystemException and replaces any exception from
	    // the body.
	    try {
		afterCompletion();
		if (status != 0)
		    tm.timeoutMgr.remove(this);
		tm.getThreadInfo().pop();
	    }
	    catch (Exception e) {
		unlock();
		throw new SystemException(e.toString());
	    }
	    unlock();
	}
    }

    /**
     * Enlist resource and associate it to the transaction
     * @param resource <code> XAResource </code> to enlist
     * @return true if resource was enlisted, false otherwise
     * @exception RollbackException <code>RollbackException</code> is 
     *           thrown to indicate that the transaction has been marked 
     *           for rollback only.
     * @exception IllegalStateException <code> IllegalStateException </code> 
     *           is thrown if the transaction in the target object is in 
     *           the prepared state or the transaction is inactive.
     * @exception SystemException Thrown if the transaction manager 
     *          encounters an unexpected error condition.
     * @see javax.transaction.Transaction#enlistResource(javax.transaction.xa.XAResource)
     **/
    public boolean enlistResource(XAResource resource)
            throws RollbackException, IllegalStateException,
                SystemException {
	ResourceHolder holder = null;
	try {
	    lock();
	    if (resource == null) 
		{throw new NullPointerException(TranBundle.RESOURCE_CAN_NOT_BE_NULL);}
	    checkThread();
	    // Matched by identity, as in delistResource.
	    Iterator iter = resources.iterator();
	    while (iter.hasNext()) {
		holder = (ResourceHolder)iter.next();
		if (holder.resource == resource)
		    break;
		holder = null;
	    }
	    // A resource already active in this transaction is not enlisted twice.
	    if ((holder != null) &&
		(holder.enlisted) &&
		(!holder.delisted))
	    {
		return false;
	    }
	    // only a suspended resource may be enlisted again; it is resumed
	    if (holder != null) {
		// An earlier holder is reused only if it was suspended. It is removed here and added back
		// in the finally block, so the set never holds two holders for one resource.
		if (holder.reason != XAResource.TMSUSPEND)
		    return false;
		iter.remove();
	    }
	    if (holder == null) {
		holder = new ResourceHolder();
		holder.resource = resource;
	    }      
		
	    // xrid for the resource needs to be set at this point
            if(tm instanceof WmTransactionManager) 
		    {
			// JMS sessions get an xrid formed from the manager's xrid and the session. Other
			// resources use the manager's xrid as it is.
			if (resource instanceof WmXASessionImpl) {
			    try {
				holder.xrid = JMSResourceResolver.formXRID(tm.getXRID(),
				    (WmXASessionImpl)resource);
			    } catch (JMSException jme) {
				throw new SystemException(JMSUtil.jmsExceptionGetMessage(jme));
			    }
			} else {
				holder.xrid = tm.getXRID();
		    }
		}
	    // A new branch xid is created for every enlistment, a resume included, from the factory
	    // for the resource's class.
	    XidFactory xidFactory = tm.getXidFactory(resource.getClass());
	    Xid branchXid = xidFactory.createBranch(xid, xid.getNextBranchQualifier());
	    holder.xid = branchXid;
            int flag;
	    // A suspended holder is resumed with TMRESUME, and a new one starts with TMNOFLAGS.
	    if (holder.reason == XAResource.TMSUSPEND)
		flag = XAResource.TMRESUME;
	    else
		flag = XAResource.TMNOFLAGS;
	    try {
		unlock();
		if (debuglogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			2,
			8,
			"",
			new Object[] {
			    new String(xid.getGlobalTransactionId()),
			    holder.xid,
			    StatusMessage.getXARString(flag)
			});
		resource.start(branchXid, flag);
		if (debuglogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			3,
			8,
			"",
			new Object[] {
			    new String(xid.getGlobalTransactionId()),
			    holder.xid
			});
		    		lock();
		    holder.enlisted = true;
		    holder.delisted = false;
	    }
	    catch (XAException xax) {
		if (errorlogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			4,
			1,
			"",
			new Object[] {
			    xax,
			    new String(xid.getGlobalTransactionId()),
			    holder.xid
			});
		// A failed start marks the transaction for rollback and returns false. The holder is still
		// added to the set in the finally block, carrying the error.
		lock();
		status = 1;
		holder.error = xax;
		return false;
	    }
	    catch (Throwable thr) {
		if (errorlogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			4,
			0,
			"",
			new Object[] {
			    thr,
			    new String(xid.getGlobalTransactionId()),
			    holder.xid
			});
		lock();
		holder.error = thr;
		status = 1;
		return false;
	    }
	    return holder.enlisted;
	}
	finally {
	    try {
		// This also runs on the early returns. A holder found already in the set is not added
		// again because of the contains() check.
		if ((holder != null) && (!resources.contains(holder)))
		    resources.add(holder);
	    }
	    catch (Exception e) {
		unlock();
		throw new SystemException(e.toString());
	    }
	    unlock();
	}
    }

    /**
     * Look up status
     * @return The status value of the underlying Transaction. 
     *         <code>Status.ACTIVE</code> indicates the transaction 
     *         has not been prepared.
     * @exception SystemException  Thrown if the transaction manager
     *            encounters an unexpected error condition.
     * @see     javax.transaction.Transaction#getStatus()
     **/
    public int getStatus() throws SystemException {
	try {
	    lock();
	    return status;
	}
	finally {
	    unlock();
	}
    }

    /**
     * Register Synchronization object with the transaction
     * @param sync The <code> Synchronization </code> object for the 
     *             transaction to invoke on commit or rollback.
     * @see javax.transaction.Transaction#registerSynchronization(javax.transaction.Synchronization)
     **/
    public void registerSynchronization(Synchronization sync)
        throws RollbackException, IllegalStateException,SystemException {
	try {
	    lock();
	    // There is no status check. A Synchronization registered twice is kept once, and callback
	    // order follows the HashSet.
	    subscribers.add(sync);
	}
	finally {
	    unlock();
	}
    }

    /**
     * Set transaction to be 'rollback only'. 
     * @exception IllegalStateException Thrown to indicate that the 
     *        transaction is inactive.
     * @exception SystemException  Thrown if the transaction manager
     *        encounters an unexpected error condition.
     * @see javax.transaction.Transaction#setRollbackOnly()
     **/
    public void setRollbackOnly() throws SystemException, IllegalStateException{
	try {
	    lock();
	    checkThread();
	    // Statuses 0, 7 and 2 become 1, while 1 and 9 are left as they are. Every other status is
	    // rejected.
	    switch (status) {
		case 0:
		case 7:
		case 2:
		    status = 1;
		    break;
		case 1:
		case 9:
		    break;

		default:
		    String msg = StatusMessage.getString(status);
		    throw new IllegalStateException(msg);
	    } 
	}
	finally {
	    unlock();
	    if (infologging)
	      if (status==1) {
		logger.logEntry(LOGBUNDLE_NAME, "SCC",
		121,
		14,
		8,
		"",
		new Object[] {
		    new String(xid.getGlobalTransactionId())
		});
	      }
	}
    }

    public void setTimeoutTime(long timeoutTime) {
	try {
	    lock();
	    this.timeoutTime = timeoutTime;
	}
	finally {
	    unlock();
	}
    }
    public boolean isExpired() {
	try {
	    lock();
	    long now = System.currentTimeMillis();
	    // Expiry is strictly after timeoutTime. With timeoutTime 1000, a now of 1000 is not
	    // expired and 1001 is. timeoutTime starts at 0, so before setTimeoutTime any check reports
	    // expired.
	    if (now > timeoutTime)
		return true;
	}
	finally {
	    unlock();
	}
	return false;
    }
    public void timeout() {
	try {
	    lock();
	    // A timeout marks only status 0 or 7 for rollback. Other states are left alone.
	    if (status == 0 ||
		status == 7) {
		status = 1;
		Iterator hiter = resources.iterator();
		// The TimeoutException goes on the first holder the set yields, and only if that holder
		// has no error yet. With no resources nothing is recorded.
		ResourceHolder h = hiter.hasNext() ? (ResourceHolder)hiter.next() : null;
		if (h != null && h.error == null)
		    h.error = new TimeoutException();
		if (infologging) {
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			36,
			1,
			"",
			new Object[] {
			    new String(xid.getGlobalTransactionId())
			});
		}
	    }
	}
	finally {
	    unlock();
	}
    }    

    /**
     * Suspend transaction.
     * @exception IllegalStateException Thrown if the transaction is in a
     *         state that can not be suspended
     */
    public void suspend() throws IllegalStateException {
	try {
	    lock();
	    // Statuses 1, 2, 7, 8 and 9 are rejected. Any other status, an already suspended one
	    // included, becomes 5.
	    switch (status) {
	    case 1:
	    case 2:
	    case 7:
	    case 8:
	    case 9:
		throw new IllegalStateException(bundle.getString(TranBundle.CAN_NOT_SUSPEND) +
						StatusMessage.getString(status));
	    default:
		break;
	    }
	    status = 5;                            // suspended
	}
	finally {
	    unlock();
	}
    }
    
    /**
     * Resume transaction.
     * @exception IllegalStateException Thrown if the transaction is in a
     *         state that can not be resumed
     */
    public void resume() throws IllegalStateException {
	try {
	    lock();
	    // The rejected statuses match suspend. Only 5 returns to 0, and any other status is left
	    // unchanged.
	    switch (status) {
	    case 1:
	    case 2:
	    case 7:
	    case 8:
	    case 9:
		throw new IllegalStateException(bundle.getString(TranBundle.CAN_NOT_RESUME) +
						StatusMessage.getString(status));
	    default:
		break;
	    }
	    if (status == 5)                       // suspended
		status = 0;
	}
	finally {
	    unlock();
	}
    }

    /* helpers */

    void beforeCompletion() {
	// Called with the lock held. It is dropped around each callback and retaken in finally. A
	// failing synchronization is logged, and the remaining ones still run.
	Iterator iter = subscribers.iterator();
	while (iter.hasNext()) {
	    Synchronization sync = (Synchronization)iter.next();
	    try {
		unlock();
		sync.beforeCompletion();
		if (debuglogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			30,
			8,
			"",
			new Object[] {
			    sync.toString()
			});
	    }
	    catch (Throwable thr) {
		if (errorlogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			31,
			1,
			"",
			new Object[] {
			    sync.toString(),
			    thr
			});
	    }
	    finally {
		lock();
	    }
	}
    }

    void afterCompletion() {
	// Same locking as beforeCompletion. Each callback receives the status as it stands when it is
	// called.
	Iterator iter = subscribers.iterator();
	while (iter.hasNext()) {
	    Synchronization sync = (Synchronization)iter.next();
	    try {
		unlock();
		sync.afterCompletion(status);
		if (debuglogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			32,
			8,
			"",
			new Object[] {
			    sync.toString()
			});
	    }
	    catch (Throwable thr) {
		if (errorlogging)
			logger.logEntry(LOGBUNDLE_NAME, "SCC",
			121,
			33,
			1,
			"",
			new Object[] {
			    sync.toString(),
			    thr
			});
	    }
	    finally {
		lock();
	    }
	}
    }

    public int hashCode() {
	// The hash follows the transaction's xid.
	return xid.hashCode();
    }

    void checkThread()
        throws IllegalStateException, SystemException {
	// The calling thread must have a current transaction, and it must be this one.
	if (tm.getCurrentTransaction() == null) {
	    String msg = bundle.getString(TranBundle.NO_TRANS_FOR_THREAD);
	    throw new IllegalStateException(msg);
	}
	if (this != tm.getCurrentTransaction().getTran()) {
	    String msg = bundle.getString(TranBundle.TRAN_NOT_FOR_THREAD);
	    throw new IllegalStateException(msg);
	}
    }

    /**
     * Counts holders flagged enlisted, delisted ones included.
     */
    int enlistedResources() {
	int enlisted = 0;
	Iterator iter = resources.iterator();
	while (iter.hasNext()) {
	    ResourceHolder h = (ResourceHolder)iter.next();
	    if (h.enlisted)
		enlisted++;
	}
	return enlisted;
    }

}
