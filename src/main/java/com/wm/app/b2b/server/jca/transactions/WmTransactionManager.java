package com.wm.app.b2b.server.jca.transactions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The server's transaction manager. A transaction belongs to the thread that began it; another
 * thread can be made to work in it (registerThread) and let go of it again (dissociateThread). A
 * thread also carries the id (XRID) of the resource, such as a JMS connection alias, for which it
 * runs the transaction.
 */
public class WmTransactionManager implements TransactionManager {

    private static final WmTransactionManager INSTANCE = new WmTransactionManager();

    private final Map<Thread, TransactionImpl> threads = new ConcurrentHashMap<Thread, TransactionImpl>();
    private final ThreadLocal<String> xrid = new ThreadLocal<String>();
    private final ThreadLocal<Integer> timeout = new ThreadLocal<Integer>();

    static WmTransactionManager getInstance() {
        return INSTANCE;
    }

    private WmTransactionManager() {
    }

    public void setXRID(String id) {
        xrid.set(id);
    }

    public String getXRID() {
        return xrid.get();
    }

    public void begin() throws NotSupportedException, SystemException {
        if (threads.containsKey(Thread.currentThread()))
            throw new NotSupportedException("The thread already has a transaction");
        Integer t = timeout.get();
        threads.put(Thread.currentThread(), new TransactionImpl(t == null ? 0 : t.intValue()));
    }

    public Transaction getTransaction() {
        return threads.get(Thread.currentThread());
    }

    public int getStatus() throws SystemException {
        TransactionImpl tx = threads.get(Thread.currentThread());
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    /** Commits the thread's transaction; the thread is let go of it. */
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException {
        TransactionImpl tx = current();
        try {
            tx.commit();
        } finally {
            threads.remove(Thread.currentThread());
        }
    }

    /** Rolls back the thread's transaction; the thread is let go of it. */
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        TransactionImpl tx = current();
        try {
            tx.rollback();
        } finally {
            threads.remove(Thread.currentThread());
        }
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        current().setRollbackOnly();
    }

    /** @param seconds timeout of the transactions the thread begins from now on; 0 for none */
    public void setTransactionTimeout(int seconds) throws SystemException {
        timeout.set(seconds > 0 ? Integer.valueOf(seconds) : null);
    }

    public Transaction suspend() throws SystemException {
        return threads.remove(Thread.currentThread());
    }

    public void resume(Transaction tx) throws InvalidTransactionException, IllegalStateException, SystemException {
        if (!(tx instanceof TransactionImpl))
            throw new InvalidTransactionException("Not a transaction of this manager");
        if (threads.containsKey(Thread.currentThread()))
            throw new IllegalStateException("The thread already has a transaction");
        threads.put(Thread.currentThread(), (TransactionImpl) tx);
    }

    /** Makes the thread work in the transaction. */
    public void registerThread(Thread thread, Transaction tx) throws InvalidTransactionException {
        if (!(tx instanceof TransactionImpl))
            throw new InvalidTransactionException("Not a transaction of this manager");
        threads.put(thread, (TransactionImpl) tx);
    }

    /** Lets the thread go of its transaction, which stays as it is. */
    public void dissociateThread(Thread thread) {
        threads.remove(thread);
    }

    /** Ends the calling thread's use of the manager: its transaction and resource id are let go. */
    public void cleanup() {
        threads.remove(Thread.currentThread());
        xrid.remove();
    }

    private TransactionImpl current() {
        TransactionImpl tx = threads.get(Thread.currentThread());
        if (tx == null)
            throw new IllegalStateException("The thread has no transaction");
        return tx;
    }
}
