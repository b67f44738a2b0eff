package com.wm.app.b2b.server.wss;

import org.apache.axis2.util.threadpool.ThreadFactory;

/** The thread pool of the web service stack: its work runs on server threads. */
public class ISAxisThreadPool implements ThreadFactory
{
    public void execute(Runnable work)
    {
        new ISAxisThread(work).start();
    }
}
