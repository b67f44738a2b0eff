package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.xa.Xid;

/** Makes the branch xid under which a resource takes part in a global transaction. */
public interface XidFactory {

    Xid createBranch(WmXid xid, byte[] branchQualifier);
}
