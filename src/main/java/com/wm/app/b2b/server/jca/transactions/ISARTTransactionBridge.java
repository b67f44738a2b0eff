package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.TransactionManager;

/**
 * Gives the server's transaction manager to the parts (such as JMS triggers) that run XA
 * transactions.
 */
public final class ISARTTransactionBridge {

    private static final ISARTTransactionBridge INSTANCE = new ISARTTransactionBridge();

    private ISARTTransactionBridge() {
    }

    public static ISARTTransactionBridge getInstance() {
        return INSTANCE;
    }

    public TransactionManager getARTTransactionManager() {
        return WmTransactionManager.getInstance();
    }
}
