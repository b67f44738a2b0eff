package com.zallador.is.websocket.common;

import com.zallador.is.websocket.api.WmWebSocketSession;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The open server sessions by session id, where services find the connection that they answer. */
public final class WmWebSocketRuntime {

    private static final WmWebSocketRuntime INSTANCE = new WmWebSocketRuntime();

    private final Map<String, WmWebSocketSession> serverSessions = new ConcurrentHashMap<String, WmWebSocketSession>();

    private WmWebSocketRuntime() {
    }

    public static WmWebSocketRuntime getInstance() {
        return INSTANCE;
    }

    public void putServerSession(String sessionId, WmWebSocketSession session) {
        serverSessions.put(sessionId, session);
    }

    public void removeServerSession(String sessionId) {
        serverSessions.remove(sessionId);
    }

    /** The open session with the id, or null. */
    public WmWebSocketSession getServerSession(String sessionId) {
        return sessionId == null ? null : serverSessions.get(sessionId);
    }
}
