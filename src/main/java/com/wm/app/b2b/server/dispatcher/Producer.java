package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * Takes outbound dispatcher messages and passes them on (to a transport or a local store).
 */
public abstract class Producer {

    /** 1 while started, 0 while stopped. */
    protected int _active;

    public abstract void start() throws CommException;

    public abstract void stop() throws CommException;

    public abstract void persist(String msgId, long seqno, DispatcherMessage msg) throws CommException;
}
