package com.wm.app.b2b.server;

import com.wm.util.coder.ReferenceManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the objects that a binary coder cannot write (streams, sockets, ...) for the time of
 * one handler, under the handles written in their place.
 */
public class ServerReferenceManager implements ReferenceManager {

    private final List<Object> refs = new ArrayList<Object>();

    public synchronized int register(Object o) {
        refs.add(o);
        return refs.size() - 1;
    }

    public synchronized Object resolve(int handle) {
        return handle >= 0 && handle < refs.size() ? refs.get(handle) : null;
    }
}
