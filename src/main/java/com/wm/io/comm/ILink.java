package com.wm.io.comm;

import java.io.IOException;

/**
 * A connection that carries messages.
 */
public interface ILink {

    /** The next message; with block false, null when none is waiting. */
    IMessage receive(boolean block) throws IOException;

    void send(IMessage message) throws IOException;

    void close() throws IOException;
}
