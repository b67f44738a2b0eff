package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.xa.Xid;

/** The branch xid of a resource: the global xid with the branch qualifier given. */
public class DefaultXidFactory implements XidFactory {

    public Xid createBranch(WmXid xid, byte[] branchQualifier) {
        return new WmXid(xid, branchQualifier);
    }
}
