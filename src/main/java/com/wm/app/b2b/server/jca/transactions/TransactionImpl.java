package com.wm.app.b2b.server.jca.transactions;

import java.util.ArrayList;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A global transaction over the XA resources enlisted in it. Each enlistment is a branch of the
 * transaction's id. Commit prepares the branches and then commits them; a single branch is
 * committed in one phase, and a resource that can only do local transactions (WmLocalXAResource)
 * is committed last, after the others were prepared, so that its outcome decides the others'.
 * A transaction past its timeout is rolled back instead of committed.
 */
public class TransactionImpl implements Transaction {

    private static class Branch {
        final XAResource resource;
        final Xid xid;
        boolean ended;

        Branch(XAResource resource, Xid xid) {
            this.resource = resource;
            this.xid = xid;
        }
    }

    private final WmXid xid = new WmXid();
    private final long deadline;
    private final List<Branch> branches = new ArrayList<Branch>();
    private final List<Synchronization> syncs = new ArrayList<Synchronization>();
    private int status = Status.STATUS_ACTIVE;

    /** @param timeout seconds until the transaction is to be rolled back; 0 or less for none */
    TransactionImpl(int timeout) {
        deadline = timeout > 0 ? System.currentTimeMillis() + timeout * 1000L : Long.MAX_VALUE;
    }

    public WmXid getXid() {
        return xid;
    }

    /** How many resources are enlisted. */
    public synchronized int enlistedResources() {
        return branches.size();
    }

    public synchronized boolean enlistResource(XAResource resource) throws RollbackException, IllegalStateException, SystemException {
        if (status == Status.STATUS_MARKED_ROLLBACK)
            throw new RollbackException("The transaction is marked for rollback");
        if (status != Status.STATUS_ACTIVE)
            throw new IllegalStateException("The transaction is not active");
        for (Branch b : branches) {
            if (b.resource == resource && !b.ended)
                return true;
        }
        Branch b = new Branch(resource, new WmXid(xid, xid.getNextBranchQualifier()));
        try {
            resource.start(b.xid, XAResource.TMNOFLAGS);
        } catch (XAException e) {
            throw systemException("The resource could not be enlisted", e);
        }
        branches.add(b);
        return true;
    }

    public synchronized boolean delistResource(XAResource resource, int flag) throws IllegalStateException, SystemException {
        for (Branch b : branches) {
            if (b.resource == resource && !b.ended) {
                try {
                    resource.end(b.xid, flag);
                } catch (XAException e) {
                    throw systemException("The resource could not be delisted", e);
                }
                b.ended = true;
                if (flag == XAResource.TMFAIL)
                    status = Status.STATUS_MARKED_ROLLBACK;
                return true;
            }
        }
        return false;
    }

    public synchronized void registerSynchronization(Synchronization sync) throws RollbackException, IllegalStateException {
        if (status == Status.STATUS_MARKED_ROLLBACK)
            throw new RollbackException("The transaction is marked for rollback");
        if (status != Status.STATUS_ACTIVE)
            throw new IllegalStateException("The transaction is not active");
        syncs.add(sync);
    }

    public synchronized int getStatus() {
        return status;
    }

    public synchronized void setRollbackOnly() throws IllegalStateException {
        if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
            throw new IllegalStateException("The transaction is not active");
        status = Status.STATUS_MARKED_ROLLBACK;
    }

    public synchronized void commit() throws RollbackException, HeuristicMixedException, SecurityException,
            IllegalStateException, SystemException {
        if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
            throw new IllegalStateException("The transaction is not active");
        if (System.currentTimeMillis() > deadline)
            status = Status.STATUS_MARKED_ROLLBACK;
        if (status == Status.STATUS_ACTIVE) {
            for (Synchronization s : new ArrayList<Synchronization>(syncs)) {
                try {
                    s.beforeCompletion();
                } catch (RuntimeException e) {
                    status = Status.STATUS_MARKED_ROLLBACK;
                    break;
                }
            }
        }
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            rollbackAll();
            throw new RollbackException("The transaction was rolled back");
        }
        endAll(XAResource.TMSUCCESS);
        if (status == Status.STATUS_MARKED_ROLLBACK) {
            rollbackAll();
            throw new RollbackException("A resource failed to end its work; the transaction was rolled back");
        }
        try {
            if (branches.size() == 1) {
                status = Status.STATUS_COMMITTING;
                commitOnePhase(branches.get(0));
            } else {
                twoPhaseCommit();
            }
            status = Status.STATUS_COMMITTED;
        } finally {
            afterCompletion();
        }
    }

    private void commitOnePhase(Branch b) throws RollbackException, SystemException {
        try {
            b.resource.commit(b.xid, true);
        } catch (XAException e) {
            status = Status.STATUS_ROLLEDBACK;
            if (e.errorCode >= XAException.XA_RBBASE && e.errorCode <= XAException.XA_RBEND)
                throw (RollbackException) new RollbackException("The resource rolled back").initCause(e);
            throw systemException("The resource could not commit", e);
        }
    }

    private void twoPhaseCommit() throws RollbackException, HeuristicMixedException, SystemException {
        status = Status.STATUS_PREPARING;
        Branch last = null;
        List<Branch> prepared = new ArrayList<Branch>();
        for (Branch b : branches) {
            if (b.resource instanceof WmLocalXAResource && last == null) {
                last = b;
                continue;
            }
            try {
                if (b.resource.prepare(b.xid) == XAResource.XA_OK)
                    prepared.add(b);
            } catch (XAException e) {
                rollback(prepared);
                if (last != null)
                    rollback(last);
                rollbackUnprepared(b, prepared);
                status = Status.STATUS_ROLLEDBACK;
                throw (RollbackException) new RollbackException("A resource could not prepare").initCause(e);
            }
        }
        status = Status.STATUS_PREPARED;
        if (last != null) {
            try {
                last.resource.commit(last.xid, true);
            } catch (XAException e) {
                rollback(prepared);
                status = Status.STATUS_ROLLEDBACK;
                throw (RollbackException) new RollbackException("The last resource could not commit").initCause(e);
            }
        }
        status = Status.STATUS_COMMITTING;
        XAException failed = null;
        for (Branch b : prepared) {
            try {
                b.resource.commit(b.xid, false);
            } catch (XAException e) {
                failed = e;
            }
        }
        if (failed != null)
            throw (HeuristicMixedException) new HeuristicMixedException("A prepared resource could not commit").initCause(failed);
    }

    /** Rolls back the branches that were neither prepared nor the failing one's predecessors. */
    private void rollbackUnprepared(Branch failed, List<Branch> prepared) {
        boolean after = false;
        for (Branch b : branches) {
            if (b == failed) {
                after = true;
                rollback(b);
            } else if (after && !(b.resource instanceof WmLocalXAResource)) {
                rollback(b);
            }
        }
    }

    public synchronized void rollback() throws IllegalStateException, SystemException {
        if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
            throw new IllegalStateException("The transaction is not active");
        rollbackAll();
    }

    private void rollbackAll() {
        endAll(XAResource.TMFAIL);
        status = Status.STATUS_ROLLING_BACK;
        rollback(branches);
        status = Status.STATUS_ROLLEDBACK;
        afterCompletion();
    }

    private void rollback(List<Branch> list) {
        for (Branch b : list)
            rollback(b);
    }

    private static void rollback(Branch b) {
        try {
            b.resource.rollback(b.xid);
        } catch (XAException e) {
            // the other branches are still rolled back
        }
    }

    private void endAll(int flag) {
        for (Branch b : branches) {
            if (!b.ended) {
                try {
                    b.resource.end(b.xid, flag);
                } catch (XAException e) {
                    if (flag == XAResource.TMSUCCESS)
                        status = Status.STATUS_MARKED_ROLLBACK;
                }
                b.ended = true;
            }
        }
    }

    private void afterCompletion() {
        for (Synchronization s : new ArrayList<Synchronization>(syncs)) {
            try {
                s.afterCompletion(status);
            } catch (RuntimeException e) {
                // the outcome stands
            }
        }
    }

    private static SystemException systemException(String message, XAException e) {
        SystemException s = new SystemException(message + ": " + e.getMessage() + " (" + e.errorCode + ")");
        s.initCause(e);
        return s;
    }

    public String toString() {
        return xid.toString();
    }
}
