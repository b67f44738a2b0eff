/*
 * Runs an embedded Jetty server on one port and builds, for each upgrade request, a Connection
 * that forwards Jetty's socket events to the WmWebSocketListener an endpoint creates.
 * startListening and stopListening are synchronized and share the jetty field, which is non-null
 * only while a started server is held; isListening reads it without the lock. create checks the
 * port's access rules, finds the endpoint by request path, picks a session, then asks the
 * endpoint's creator for a listener.
 */
package com.wm.app.b2b.server.util.websocket;

import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.ListenerKeyGenerator;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.resources.WebSocketListenerMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;
import com.wm.util.Values;
import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.api.WmWebSocketListener;
import com.zallador.is.websocket.api.WmWebSocketSession;
import com.zallador.is.websocket.api.WmWebSocketUpgradeRequest;
import com.zallador.is.websocket.api.WmWebSocketUpgradeResponse;
import com.zallador.is.websocket.common.WmWebSocketFactory;

import java.io.IOException;
import java.net.HttpCookie;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.server.WebSocketHandler;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeRequest;
import org.eclipse.jetty.websocket.servlet.ServletUpgradeResponse;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * A WebSocket port (protocol "WebSocket", key WEBSOCKETListener@port): it opens the connections whose
 * path matches a registered server endpoint and hands their events to the endpoint's listener. The
 * upgrade request runs under a server session as HTTP requests do: the one of its ssnid cookie, else a
 * new session of the anonymous user, which the licence code may refuse (503).
 */
public class WebSocketListener extends HTTPListener {

    public static final String PROTOCOL = "WebSocket";
    /**
     * Facility code passed with each journal message this class writes.
     */
    private static final int FAC = 165;

    private Server jetty;

    public WebSocketListener(Values saved) {
        super(saved);
        Values p = getProperties();
        // Key, factory key and protocol are written into the saved properties; factoryKey names
        // WebSocketListenerFactory, which creates listeners from such saved properties.
        p.put("key", ListenerKeyGenerator.getHttpPortKey(PROTOCOL, p.getString("bindAddress"), getPort()));
        p.put("factoryKey", WebSocketListenerFactory.KEY);
        p.put("protocol", PROTOCOL);
    }

    @Override
    public String getProtocol() {
        return PROTOCOL;
    }

    @Override
    public String getStatus() {
        // A disabled port reports Disabled whatever its server is doing; otherwise the status
        // follows isListening.
        if (!isEnabled()) {
            return "Disabled";
        }
        return isListening() ? "Active" : "Inactive";
    }

    @Override
    public synchronized void startListening() throws ServerListenerException {
        // Starting again while a server is held does nothing.
        if (jetty != null) {
            return;
        }
        Server s = new Server();
        ServerConnector c = new ServerConnector(s);
        c.setPort(getPort());
        c.setHost(getProperties().getString("bindAddress"));
        s.addConnector(c);
        // Each upgrade request on this port goes through create; a null result there means no
        // WebSocket is opened.
        s.setHandler(new WebSocketHandler() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((req, resp) -> create(req, resp));
            }
        });
        try {
            s.start();
        } catch (Exception e) {
            // The half-started server is stopped before the failure is reported; jetty stays null,
            // so a later start tries again.
            try {
                s.stop();
            } catch (Exception ignored) {
                // it did not start
            }
            JournalLogger.logError(WebSocketListenerMsgBundle.INVALID_PORT, FAC, PROTOCOL, Integer.toString(getPort()));
            throw new ServerListenerException(e);
        }
        // Assigned only after a successful start, so isListening never sees a server that failed
        // to start.
        jetty = s;
        JournalLogger.logInfo(WebSocketListenerMsgBundle.ENABLE_LISTENER, FAC, PROTOCOL, Integer.toString(getPort()));
    }

    @Override
    public boolean isListening() {
        return jetty != null && jetty.isStarted();
    }

    @Override
    public synchronized void stopListening() throws ServerListenerException {
        if (jetty == null) {
            return;
        }
        JournalLogger.logInfo(WebSocketListenerMsgBundle.DISABLE_LISTENER, FAC, PROTOCOL, Integer.toString(getPort()));
        try {
            jetty.stop();
        } catch (Exception e) {
            throw new ServerListenerException(e);
        } finally {
            // Cleared even when stop fails, so the next startListening builds a fresh server
            // instead of returning early.
            jetty = null;
        }
    }

    /** The connection of an upgrade request: null (not found, refused) leaves the request unanswered by WebSocket. */
    private Object create(ServletUpgradeRequest req, ServletUpgradeResponse resp) {
        try {
            // The client address is checked against the port's access rules before any endpoint
            // lookup; a denied client gets 403.
            if (!isAccessAllowed(InetAddress.getByName(req.getRemoteAddress()))) {
                resp.sendForbidden("Access denied");
                return null;
            }
            // Endpoints are matched on the URI path alone, so a query string does not affect the
            // lookup.
            WmWebSocketEndpoint endpoint = WmWebSocketFactory.getWebSocketEndPointManager().getServerEndPoint(req.getRequestURI().getPath());
            if (endpoint == null) {
                return null;
            }
            Session session = session(req);
            if (session == null) {
                resp.sendError(503, "No session");
                return null;
            }
            // The connection keeps only the session user's name, not the session itself.
            Connection c = new Connection(session.getUser().getName());
            // The creator gets request and response objects with no members of their own, so
            // nothing of the HTTP upgrade reaches it through them.
            Object l = endpoint.getCreator().createWebSocket(c, new WmWebSocketUpgradeRequest() {
            }, new WmWebSocketUpgradeResponse() {
            });
            // Anything other than a WmWebSocketListener, null included, refuses the upgrade.
            if (!(l instanceof WmWebSocketListener)) {
                return null;
            }
            // Set before returning because the event methods of the returned connection, starting
            // with onWebSocketConnect, call through it.
            c.listener = (WmWebSocketListener) l;
            return c;
        } catch (Exception e) {
            // Any failure, an unresolvable remote address included, is logged and refuses the
            // upgrade.
            JournalLogger.logError(WebSocketListenerMsgBundle.UNKNOWN_ERROR, FAC, PROTOCOL, e.toString());
            return null;
        }
    }

    /**
     * The first ssnid cookie whose session exists and has a user wins; without one a new session
     * is created for the default user, and a null result there is what create answers with 503.
     */
    private static Session session(ServletUpgradeRequest req) throws Exception {
        SessionManager sm = SessionManager.create();
        if (req.getCookies() != null) {
            for (HttpCookie c : req.getCookies()) {
                if ("ssnid".equals(c.getName())) {
                    Session s = sm.getSession(c.getValue());
                    if (s != null && s.getUser() != null) {
                        return s;
                    }
                }
            }
        }
        return sm.createContext(PROTOCOL, UserManager.getDefaultUser());
    }

    /** One open connection: the runtime's session of it and the bridge of its events to the endpoint's listener. */
    static final class Connection implements org.eclipse.jetty.websocket.api.WebSocketListener, WmWebSocketSession {
        /**
         * Each connection gets its own generated id, returned by getSessionId.
         */
        private final String id = UUID.generate();
        private final String user;
        /**
         * A synchronized map, so get and put may be called from several threads at once.
         */
        private final Map<String, Object> attributes = Collections.synchronizedMap(new HashMap<String, Object>());
        /**
         * Volatile because it is set on Jetty's thread in onWebSocketConnect and read by sendText
         * on the caller's thread.
         */
        private volatile org.eclipse.jetty.websocket.api.Session socket;
        WmWebSocketListener listener;

        Connection(String user) {
            this.user = user;
        }

        public String getSessionId() {
            return id;
        }

        public String getUser() {
            return user;
        }

        public Object get(String key) {
            return attributes.get(key);
        }

        public void put(String key, Object value) {
            attributes.put(key, value);
        }

        public void sendText(String text) throws IOException {
            socket.getRemote().sendString(text);
        }

        public void onWebSocketConnect(org.eclipse.jetty.websocket.api.Session s) {
            // The socket is stored before the listener is told, so sendText already works inside
            // onConnect.
            socket = s;
            listener.onConnect(this);
        }

        public void onWebSocketText(String message) {
            listener.onText(this, message);
        }

        public void onWebSocketBinary(byte[] payload, int offset, int len) {
            listener.onBinary(this, payload, offset, len);
        }

        public void onWebSocketClose(int statusCode, String reason) {
            listener.onClose(this, statusCode, reason);
        }

        public void onWebSocketError(Throwable cause) {
            listener.onError(this, cause);
        }
    }
}
