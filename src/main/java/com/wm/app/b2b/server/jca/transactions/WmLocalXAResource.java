package com.wm.app.b2b.server.jca.transactions;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A resource that can only do local transactions, taking part in a global transaction: its local
 * transaction begins when it is enlisted and commits or rolls back with the global one. It can't
 * be prepared, so a global transaction commits it as its last resource, after the others have
 * been prepared.
 */
public class WmLocalXAResource implements XAResource {

    private final LocalTransaction local;
    private int timeout;

    public WmLocalXAResource(LocalTransaction local) {
        this.local = local;
    }

    public void start(Xid xid, int flags) throws XAException {
        if (flags == TMJOIN || flags == TMRESUME)
            return;
        try {
            local.begin();
        } catch (ResourceException e) {
            throw error(e);
        }
    }

    public void end(Xid xid, int flags) {
        // the local transaction stays open until commit or rollback
    }

    /** A local transaction can't be prepared; the coordinator commits it last in one phase. */
    public int prepare(Xid xid) throws XAException {
        return XA_OK;
    }

    public void commit(Xid xid, boolean onePhase) throws XAException {
        try {
            local.commit();
        } catch (ResourceException e) {
            throw error(e);
        }
    }

    public void rollback(Xid xid) throws XAException {
        try {
            local.rollback();
        } catch (ResourceException e) {
            throw error(e);
        }
    }

    public void forget(Xid xid) {
        // nothing is remembered of a local transaction
    }

    public Xid[] recover(int flag) {
        return new Xid[0];
    }

    public boolean isSameRM(XAResource other) {
        return other == this;
    }

    public int getTransactionTimeout() {
        return timeout;
    }

    public boolean setTransactionTimeout(int seconds) {
        timeout = seconds;
        return true;
    }

    private static XAException error(ResourceException e) {
        XAException x = new XAException(e.getMessage());
        x.errorCode = XAException.XAER_RMERR;
        x.initCause(e);
        return x;
    }
}
