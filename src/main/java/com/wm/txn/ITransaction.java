package com.wm.txn;

import com.wm.data.IDataSharedCursor;

/**
 * A transaction over shared data cursors. A cursor joins the transaction before its changes;
 * commit makes the changes of every joined cursor last, abort undoes them.
 */
public interface ITransaction {

    void joinTXN(IDataSharedCursor cursor) throws TransactionException;

    void commitTXN() throws TransactionException;

    void abortTXN() throws TransactionException;
}
