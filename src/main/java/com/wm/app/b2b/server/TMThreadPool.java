package com.wm.app.b2b.server;

import com.wm.util.pool.PooledObject;
import com.wm.util.pool.ThreadPool;

/**
 * Pool that creates TMPooledThread objects and keeps a link back to its ThreadManagerImpl.
 */
class TMThreadPool extends ThreadPool {
    /** The thread manager this pool is associated with */
    private ThreadManagerImpl threadMgr;

    /** Constructs a ThreadPool with the given bounds */
    public TMThreadPool (int min, int max) {
        super(min, max, "Server Thread Pool");
    }

    /** Creates a new PooledObject */
    public PooledObject createObject() {
        return new TMPooledThread(this, getPoolName());
    }

    /** 
     * Sets the thread manager associated with this pool.
     *
     * @param tm the thread manager for this pool
     */
    void setThreadManagerImpl(ThreadManagerImpl tm)
    {
        threadMgr = tm;
    }

    /**
     * Returns the thread manager associated with this pool.
     */
    ThreadManagerImpl getThreadManagerImpl() {
        return threadMgr;
    }
}
