package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.AbstractISThread;
import com.wm.app.b2b.server.InvokeState;

/** A server thread that runs work of the web service stack with the caller's invoke state. */
public class ISAxisThread extends AbstractISThread
{
    private final Runnable work;

    public ISAxisThread(Runnable work)
    {
        super(InvokeState.getCurrentSession());
        this.work = work;
    }

    protected String getThreadName()
    {
        return "WebServices";
    }

    protected void execute() throws Exception
    {
        work.run();
    }
}
