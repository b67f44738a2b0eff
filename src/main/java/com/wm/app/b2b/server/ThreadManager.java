package com.wm.app.b2b.server;

import com.wm.util.pool.ThreadPool;

/**
 * The server's thread manager: runs targets on the threads of the server thread pool. The pool is
 * set up on first use from watt.server.threadPoolMin and watt.server.threadPool.
 */
public class ThreadManager {

    private static ThreadManagerImpl gImpl;

    private ThreadManager() {
    }

    public static synchronized void init() {
        if (gImpl == null) {
            ThreadManagerImpl impl = new ThreadManagerImpl();
            impl.init();
            gImpl = impl;
        }
    }

    public static ThreadManagerImpl getThreadManagerImpl() {
        init();
        return gImpl;
    }

    /** Runs target on a pool thread and returns the id of the job. */
    public static String runTarget(Runnable target) {
        return getThreadManagerImpl().runTarget(target);
    }

    /** Runs target on a pool thread, waiting at most time milliseconds for one to be free. */
    public static String runTarget(Runnable target, long time) {
        return getThreadManagerImpl().runTarget(target, time);
    }

    public static void interrupt(String id) {
        getThreadManagerImpl().interrupt(id);
    }

    public static ThreadPool getThreadPool() {
        return getThreadManagerImpl().getThreadPool();
    }

    public static int getPoolMax() {
        return getThreadManagerImpl().getPoolMax();
    }

    public static void setPoolMax(int max) {
        getThreadManagerImpl().setPoolMax(max);
    }

    public static int getPoolMin() {
        return getThreadManagerImpl().getPoolMin();
    }

    public static void setPoolMin(int min) {
        getThreadManagerImpl().setPoolMin(min);
    }
}
