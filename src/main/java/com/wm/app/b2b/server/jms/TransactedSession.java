/*
 * Wraps a JMS session so it can take part in a JTA transaction. A plain session is given a
 * WmLocalXAResource around a LocalTransactionImpl, whose commit and rollback call the session's
 * own commit and rollback. An XA session supplies its own XAResource. enlist attaches the
 * resources to one transaction at a time. delist detaches them, marking the transaction
 * rollback-only on failure, then hands the session back to its pool context and clears the
 * transaction. Callers are therefore expected to pair each enlist with a delist.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmLocalXAResource;
import com.wm.app.b2b.server.jms.producer.PooledSessionContext;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Wrapper for javax.jms.Session or javax.jms.XASession
 */
public class TransactedSession extends SessionDecorator {

	/**
	 * Holds the transaction the session is currently enlisted in. It is null before the first
	 * enlist and after each delist.
	 */
	Transaction _transaction;

	/**
	 * Lists the resources that are enlisted and delisted together. Every constructor except the
	 * last builds a one-element list.
	 */
	ArrayList<XAResource> _xarAry;

	// Related ConAlias in case not pooling
	ConnectionAlias alias = null;
	
	/**
	 * When set, delist returns the session to this pool context or releases it there.
	 */
	PooledSessionContext context = null;
	
	public static final String _bundleBaseName =
    		"com.wm.app.b2b.server.jms.resources.JMSBundle";

	TransactedSession(Session session) {
		super(session);
		// The local transaction wraps this decorator, so commit and rollback reach the wrapped
		// session through it.
		XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}
	
	TransactedSession(Session session, ConnectionAlias alias) {
		super(session);
		this.alias = alias;
		XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}

	TransactedSession(XASession session) {
		super(session);
		XAResource xar = session.getXAResource();
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}

	TransactedSession(Session session, PooledSessionContext context) {
		super(session);
		this.context = context;
		XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}

	TransactedSession(Session session, ConnectionAlias alias, PooledSessionContext context) {
		super(session);
		this.alias = alias;
		this.context = context;
		XAResource xar = new WmLocalXAResource(new LocalTransactionImpl(this));
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}

	TransactedSession(XASession session, ConnectionAlias alias, PooledSessionContext context) {
		super(session);
		this.alias = alias;
		this.context = context;	
		XAResource xar = session.getXAResource();
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}


	/**
	 * The caller's list is used as given and may contain null entries; enlistResource skips those.
	 */
	TransactedSession(XASession session, ArrayList<XAResource> xarAry) {
		super(session);
		_xarAry = xarAry;
	}

    /**
     * Closes the session only when its alias is known and producer session pooling is off.
     * Sessions without an alias stay open.
     */
    public void onComplete() throws JMSException{
    	if(this.alias!=null && !this.alias.isProducerSessionPoolingEnabled())
    		this.close();
 	}

	public void enlist(Transaction transaction) throws Exception {
		// Re-enlisting in a transaction with the same hashCode does nothing. A different
		// transaction is accepted only once the previous one is committed or rolled back;
		// otherwise SESSION_ALREADY_ENLISTED is thrown.
		if (_transaction == null) { // 1st enlist
			_transaction = transaction;
			enlistResource();
		} else if (_transaction.hashCode() != transaction.hashCode()) {
			if (_transaction.getStatus() == Status.STATUS_COMMITTED || _transaction.getStatus() == Status.STATUS_ROLLEDBACK) {
				_transaction = transaction;
				enlistResource();
				return;
			}
			throw new JMSSubsystemException(JMSBundle.SESSION_ALREADY_ENLISTED);
		}
	}

	public void delist(boolean success) throws ISRuntimeException {
		boolean release = false;
		try {
			// Both early returns still run the finally block, so the session still goes back to
			// its pool and the transaction reference is cleared.
			if (_xarAry == null || _xarAry.size() <= 0) return;

			if (_transaction == null || _transaction.getStatus() == Status.STATUS_COMMITTED || _transaction.getStatus() == Status.STATUS_ROLLEDBACK) return;

			// On failure the transaction is marked rollback-only first, because every resource is
			// then delisted with TMSUCCESS.
			if (!success) _transaction.setRollbackOnly();
			Iterator<XAResource> it = _xarAry.iterator();
			while (it.hasNext()) {
				_transaction.delistResource(it.next(), XAResource.TMSUCCESS);
			}
		} catch (ISRuntimeException rte) {
			JournalLogger.logError(21, 134, rte.toString());
			// An ISRuntimeException is rethrown, while any other exception is only logged. Either
			// way the release flag routes the session to poolRelease instead of poolReturn.
			release = true;
			throw rte;
		} catch (Exception ex) {
			JournalLogger.logError(21, 134, ex.toString());
			release = true;
		} finally {
			if (context != null) {
				if(release)
					this.context.poolRelease(release);
				else 
					this.context.poolReturn();				
			}
			_transaction = null;
		}
	}

	// Local inner class that implements the LocalTransaction interface
	private class LocalTransactionImpl implements LocalTransaction {
		
		private Session _localSession;

		LocalTransactionImpl(Session session) {
			_localSession = session;
		}

		/**
		 * Does nothing; the work is bounded by the session's own commit or rollback.
		 */
		public void begin() throws ResourceException {
		}

		
		public void commit() throws ResourceException {
			try {
				_localSession.commit();
			} catch (JMSException jex) {
				throw new ResourceException(jex.getLocalizedMessage());
			}
		}

		
		public void rollback() throws ResourceException {
			try {
				_localSession.rollback();
			} catch (JMSException jex) {
				throw new ResourceException(jex.getLocalizedMessage());
			}
		}
	}

	/**
	 * Enlisting succeeds if at least one non-null resource is accepted. For example, with two
	 * entries where one is null and the other is refused, nothing is enlisted. In that case the
	 * transaction is rolled back if it holds no resources at all, and UNABLE_TO_ENLIST_RESOURCE is
	 * thrown. This path requires the transaction to be a TransactionImpl.
	 */
	void enlistResource() throws Exception {
		boolean enlisted = false;
		Iterator<XAResource> it = _xarAry.iterator();
		while (it.hasNext()) {
			XAResource xar = it.next();
			if (xar == null) {
				JournalLogger.logCritical(999, 134,
						"XA resource array has null element. Cannot enlist resource");
				continue;
			}
			if (_transaction.enlistResource(xar)) enlisted = true;
		}

		if (!enlisted) {
			ISRuntimeException ex = new ISRuntimeException(JMSBundle.UNABLE_TO_ENLIST_RESOURCE,_bundleBaseName);
			if (((TransactionImpl) _transaction).enlistedResources() == 0) {
				_transaction.rollback();
			}
			throw ex;
		}
	}
}
