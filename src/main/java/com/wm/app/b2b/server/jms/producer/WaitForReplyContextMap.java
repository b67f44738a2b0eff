/*
 * Maps each pending request's correlation id to the ReplyContext its reply needs; every method
 * locks the instance, so threads that send and threads that receive can share one map.
 */
package com.wm.app.b2b.server.jms.producer;

import java.util.HashMap;
import java.util.Map;

/**
 * The requests of a service that wait for a reply, by correlation id.
 */
public class WaitForReplyContextMap {

    /**
     * A plain HashMap: putting an existing id again replaces the earlier context.
     */
    private final Map<String, ReplyContext> _contexts = new HashMap<String, ReplyContext>();

    public synchronized void put(String correlationID, ReplyContext context) {
        _contexts.put(correlationID, context);
    }

    public synchronized ReplyContext get(String correlationID) {
        return _contexts.get(correlationID);
    }

    public synchronized ReplyContext remove(String correlationID) {
        return _contexts.remove(correlationID);
    }

    public synchronized boolean isEmpty() {
        return _contexts.isEmpty();
    }
}
