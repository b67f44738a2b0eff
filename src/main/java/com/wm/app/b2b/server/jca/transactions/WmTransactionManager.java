package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.SCCLogManager;
import com.wm.app.b2b.server.jca.transactions.resources.TranBundle;

import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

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
 * The server's transaction manager. Each thread keeps a stack of the transactions (Tran) it works
 * in, the top one being its current transaction; a transaction is pushed when the thread begins,
 * resumes or is registered in it and popped when it ends (Tran pops it on commit and rollback). A
 * thread also carries the id (XRID) of the resource, such as a JMS connection alias, for which it
 * enlists resources; the recovery store records the resources under these ids.
 */
public class WmTransactionManager implements TransactionManager {

    private static final WmTransactionManager INSTANCE = new WmTransactionManager();

    /** How the transactions of this manager end. */
    final Properties properties = new Properties();
    /** Rolls back the transactions that pass their timeout. */
    final TimeoutManager timeoutMgr = new TimeoutManager();

    private final Map<Thread, ThreadInfo> threads = new ConcurrentHashMap<Thread, ThreadInfo>();
    private final ThreadLocal<String> xrid = new ThreadLocal<String>();
    private final ThreadLocal<Integer> timeout = new ThreadLocal<Integer>();
    private final XidFactory xidFactory = new DefaultXidFactory();
    private final SCCLogManager logManager = new SCCLogManager();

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

    /** The transactions of the calling thread. */
    ThreadInfo getThreadInfo() {
        return threadInfo(Thread.currentThread());
    }

    private ThreadInfo threadInfo(Thread thread) {
        return threads.computeIfAbsent(thread, t -> new ThreadInfo());
    }

    /** The branch xids of a resource class come from one factory. */
    XidFactory getXidFactory(Class<?> resourceClass) {
        return xidFactory;
    }

    /** The calling thread's current transaction, null when it has none. */
    public TransactionImpl getCurrentTransaction() {
        ThreadInfo info = threads.get(Thread.currentThread());
        return info == null ? null : info.peek();
    }

    public void begin() throws NotSupportedException, SystemException {
        if (getCurrentTransaction() != null)
            throw new NotSupportedException(Tran.bundle.getString(TranBundle.NESTED_TRANS_NOT_SUPPORTED));
        Integer t = timeout.get();
        Tran tran = new Tran(this, logManager.createProducer(), t == null ? 0 : t.intValue());
        getThreadInfo().push(new TransactionImpl(tran));
        if (t != null)
            timeoutMgr.add(tran, t.intValue() * 1000L);
    }

    public Transaction getTransaction() {
        return getCurrentTransaction();
    }

    public int getStatus() throws SystemException {
        TransactionImpl tx = getCurrentTransaction();
        return tx == null ? Status.STATUS_NO_TRANSACTION : tx.getStatus();
    }

    /** Commits the thread's transaction; the thread is let go of it. */
    public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
            SecurityException, IllegalStateException, SystemException {
        current().commit();
    }

    /** Rolls back the thread's transaction; the thread is let go of it. */
    public void rollback() throws IllegalStateException, SecurityException, SystemException {
        current().rollback();
    }

    public void setRollbackOnly() throws IllegalStateException, SystemException {
        current().setRollbackOnly();
    }

    /** @param seconds timeout of the transactions the thread begins from now on; 0 for none */
    public void setTransactionTimeout(int seconds) throws SystemException {
        timeout.set(seconds > 0 ? Integer.valueOf(seconds) : null);
    }

    public Transaction suspend() throws SystemException {
        TransactionImpl tx = getCurrentTransaction();
        if (tx != null) {
            tx.getTran().suspend();
            getThreadInfo().pop();
        }
        return tx;
    }

    public void resume(Transaction tx) throws InvalidTransactionException, IllegalStateException, SystemException {
        if (!(tx instanceof TransactionImpl))
            throw new InvalidTransactionException(Tran.bundle.getString(TranBundle.TRAN_NOT_WMTRAN));
        if (getCurrentTransaction() != null)
            throw new IllegalStateException(Tran.bundle.getString(TranBundle.THREAD_WITH_ANOTHER_TX));
        ((TransactionImpl) tx).getTran().resume();
        getThreadInfo().push((TransactionImpl) tx);
    }

    /** Makes the thread work in the transaction. */
    public void registerThread(Thread thread, Transaction tx) throws InvalidTransactionException {
        if (!(tx instanceof TransactionImpl))
            throw new InvalidTransactionException(Tran.bundle.getString(TranBundle.TRAN_NOT_WMTRAN));
        ThreadInfo info = threadInfo(thread);
        if (info.peek() != tx)
            info.push((TransactionImpl) tx);
    }

    /** Lets the thread go of its transaction, which stays as it is. */
    public void dissociateThread(Thread thread) {
        ThreadInfo info = threads.get(thread);
        if (info != null)
            info.pop();
    }

    /** Drops the calling thread's current transaction without ending it. */
    public void cleanTopTransaction() {
        TransactionImpl tx = getThreadInfo().pop();
        if (tx != null)
            timeoutMgr.remove(tx.getTran());
    }

    /** Ends the calling thread's use of the manager: its transactions and resource id are let go. */
    public void cleanup() {
        threads.remove(Thread.currentThread());
        xrid.remove();
    }

    private TransactionImpl current() {
        TransactionImpl tx = getCurrentTransaction();
        if (tx == null)
            throw new IllegalStateException(Tran.bundle.getString(TranBundle.NO_TRANS_FOR_THREAD));
        return tx;
    }

    /** The transactions a thread works in, the current one on top. */
    static class ThreadInfo {
        private final LinkedList<TransactionImpl> stack = new LinkedList<TransactionImpl>();

        synchronized void push(TransactionImpl tx) {
            stack.push(tx);
        }

        /** Removes the current transaction; null when there is none. */
        synchronized TransactionImpl pop() {
            return stack.poll();
        }

        synchronized TransactionImpl peek() {
            return stack.peek();
        }
    }

    /** How the manager's transactions end. */
    static class Properties {
        /** Delisting the last enlisted resource commits the transaction. */
        boolean commitOnDelist = false;
        private boolean throwRunTimeExcp = false;

        /** A resource's runtime error is thrown (as ISRuntimeException) rather than a rollback. */
        boolean throwRunTimeExcp() {
            return throwRunTimeExcp;
        }
    }

    /** Calls timeout() on what passes its deadline. */
    static class TimeoutManager {
        private final Map<Timeout, ScheduledFuture<?>> watched = new ConcurrentHashMap<Timeout, ScheduledFuture<?>>();
        private ScheduledExecutorService timer;

        synchronized void add(final Timeout t, long millis) {
            if (timer == null) {
                timer = Executors.newSingleThreadScheduledExecutor(r -> {
                    Thread th = new Thread(r, "Transaction timeouts");
                    th.setDaemon(true);
                    return th;
                });
            }
            t.setTimeoutTime(System.currentTimeMillis() + millis);
            watched.put(t, timer.schedule(() -> {
                if (watched.remove(t) != null && t.isExpired())
                    t.timeout();
            }, millis + 1, TimeUnit.MILLISECONDS));
        }

        void remove(Timeout t) {
            ScheduledFuture<?> f = watched.remove(t);
            if (f != null)
                f.cancel(false);
        }
    }
}
