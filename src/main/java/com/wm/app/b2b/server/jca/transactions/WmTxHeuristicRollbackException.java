package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.HeuristicRollbackException;

/** Commit failed before any resource committed: every resource was rolled back. */
public class WmTxHeuristicRollbackException extends HeuristicRollbackException {

    private static final long serialVersionUID = 1L;

    public WmTxHeuristicRollbackException() {
        super("The transaction was rolled back: no resource could be committed");
    }
}
