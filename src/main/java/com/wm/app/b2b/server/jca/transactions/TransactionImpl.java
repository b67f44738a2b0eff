/*
 * Wraps a Tran as a javax.transaction.Transaction. Every method forwards to the same Tran, so
 * status, enlistments and the two ways of ending are all held there, and this class keeps no state
 * of its own. The manager wraps a new Tran when a thread begins and pushes the wrapper onto that
 * thread's stack. Through getTran, the manager reaches the Tran for suspend, resume and timeout
 * handling.
 */
package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * The transaction that the manager hands to its callers: the manager's Tran, which runs the
 * enlistments, the two-phase commit, the rollback, the timeout and the recovery records.
 */
public class TransactionImpl implements Transaction {

    private final Tran tran;

    /**
     * Package-private, so only the manager creates wrappers. The manager's stack checks compare
     * wrappers by identity, as in registerThread's peek() != tx.
     */
    TransactionImpl(Tran tran) {
        this.tran = tran;
    }

    public Tran getTran() {
        return tran;
    }

    /** How many resources are enlisted. */
    public int enlistedResources() {
        return tran.enlistedResources();
    }

    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException {
        tran.commit();
    }

    public boolean delistResource(XAResource resource, int flag) throws IllegalStateException, SystemException {
        return tran.delistResource(resource, flag);
    }

    public boolean enlistResource(XAResource resource) throws RollbackException, IllegalStateException, SystemException {
        return tran.enlistResource(resource);
    }

    public int getStatus() throws SystemException {
        return tran.getStatus();
    }

    public void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException, SystemException {
        tran.registerSynchronization(sync);
    }

    public void rollback() throws IllegalStateException, SystemException {
        tran.rollback();
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        tran.setRollbackOnly();
    }

    public String toString() {
        // Shows the Tran's global xid, so any log line that prints the transaction names it by
        // that id.
        return tran.xid.toString();
    }
}
