/*
 * Thread factory that gives every thread it makes a numbered name made of a fixed prefix plus a
 * running count. The threads are non-daemon and run at normal priority. newThread only delegates
 * to createThread, so both paths share one counter.
 */
package com.wm.app.b2b.server;

import java.util.concurrent.ThreadFactory;

public class CompressionThreadCreator implements ThreadFactory
{
    private String tPrefix;                  //static thread prefix
    /**
     * Last number handed out; the first thread gets 1.
     */
    private int tCount = 0;                  //thread counter
    private final Object tcMonitor = new Object();//lock object for counter
    /*
    ============================================================================
    Constructor(s)
    ============================================================================ */
    public CompressionThreadCreator(final String threadNamePrefix)
    {
        tPrefix = threadNamePrefix;
    }
    /*
    ============================================================================
    Accessor(s)
    ============================================================================ */
    public String  getThreadNamePrefix()
    {
        return tPrefix;
    }
    /*
    ============================================================================
    Creation method(s)
    ============================================================================ */
    public Thread createThread(final Runnable runnable)
    {
        final Thread thread = new Thread(runnable,getNextTName());
        thread.setPriority(Thread.NORM_PRIORITY);
        // Non-daemon, so a running compression thread keeps the JVM alive until its task ends.
        thread.setDaemon(false);
        return thread;
    }
    /*
    ============================================================================
    Utilty methods
    ============================================================================ */
    //generates next thread name from prefix & counter
    String getNextTName()
    {
        int tc = 0;
        // The increment is done under the lock so that concurrent callers each get a distinct
        // number. For example, prefix "zip-" yields "zip-1", then "zip-2".
        synchronized(tcMonitor)
        {
            tc = ++tCount;
        }
        return getThreadNamePrefix() + tc;
    }
	@Override
	public Thread newThread(Runnable task) {
		return createThread(task);
	}
}
