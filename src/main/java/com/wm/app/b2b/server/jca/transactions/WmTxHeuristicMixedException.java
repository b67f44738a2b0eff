package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.HeuristicMixedException;

/** Some resources of the transaction committed and at least one failed to. */
public class WmTxHeuristicMixedException extends HeuristicMixedException {

    private static final long serialVersionUID = 1L;

    public WmTxHeuristicMixedException() {
        super("Some resources of the transaction were committed and others were not");
    }
}
