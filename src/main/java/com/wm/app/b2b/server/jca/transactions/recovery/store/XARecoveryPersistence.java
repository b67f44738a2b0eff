package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.jca.transactions.recovery.XAPersistenceException;

/** Where the recovery store keeps the records of the active XA transactions. */
public interface XARecoveryPersistence {

    void destroy() throws XAPersistenceException;

    void deleteRecords(String id) throws XAPersistenceException;

    void insertRecords(String id, String[] resources, int state) throws XAPersistenceException;

    void updateRecord(String id, int state) throws XAPersistenceException;

    XATransactionRecord[] readAllRecords() throws XAPersistenceException;

    XATransactionRecord readRecord(String xid) throws XAPersistenceException;

    String[] readXids() throws XAPersistenceException;
}
