package com.wm.app.b2b.server;

import com.wm.util.pool.PooledThread;

/**
 * A thread of the server thread pool. It carries the id of the job it runs, and when the job ends
 * removes it from its thread manager's job table.
 */
class TMPooledThread extends PooledThread {

    private final TMThreadPool tmPool;
    private volatile String id;

    TMPooledThread(TMThreadPool pool, String name) {
        super(pool, name);
        tmPool = pool;
    }

    void setId(String id) {
        this.id = id;
    }

    String getId() {
        return id;
    }

    public void runTarget(final Runnable target) {
        final String jobId = id;
        super.runTarget(new Runnable() {
            public void run() {
                try {
                    target.run();
                } finally {
                    ThreadManagerImpl tm = tmPool.getThreadManagerImpl();
                    if (tm != null) {
                        tm.cleanup(jobId);
                    }
                }
            }
        });
    }
}
