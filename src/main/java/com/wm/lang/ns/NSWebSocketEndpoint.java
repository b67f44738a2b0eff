package com.wm.lang.ns;

import com.wm.util.Values;
import com.zallador.client.WebSocketServerEndpointManagerProxy;
import java.util.*;

/**
 * A WebSocket endpoint: the services it runs when a connection opens or closes, a text or binary message arrives or an error happens.
 */
public class NSWebSocketEndpoint extends NSNode {

    public static final NSType TYPE = NSType.create("websocketEndpoint");

    /** The definition the node was made from. */
    protected Values nodeValues;

    protected NSWebSocketEndpoint(Namespace ns, NSType type, Values vals) {
        super(ns, type, vals);
        nodeValues = vals;
        if (vals != null) {
            onConnect = vals.getString("onConnect");
            onClose = vals.getString("onClose");
            onText = vals.getString("onText");
            onBinary = vals.getString("onBinary");
            onError = vals.getString("onError");
        }
    }

    /** Whether the endpoint serves connections (Server) or makes them (Client). */
    public enum Behaviour {
        Server, Client
    }

    /** The endpoint's behaviour ("behaviour" in its definition; Server when not set). */
    public Behaviour getBehaviour() {
        String b = nodeValues == null ? null : nodeValues.getString("behaviour");
        return "Client".equalsIgnoreCase(b) ? Behaviour.Client : Behaviour.Server;
    }

    /** The endpoint's URI ("uri" in its definition): a path template for a server endpoint. */
    public String getUri() {
        return nodeValues == null ? null : nodeValues.getString("uri");
    }

    /** A server endpoint is handed on to the server's WebSocket endpoint manager when the node is registered. */
    @Override
    public boolean register() {
        if (getBehaviour() == Behaviour.Server) {
            WebSocketServerEndpointManagerProxy.getInstance().register(this);
        }
        return true;
    }

    @Override
    public boolean unregister() {
        if (getBehaviour() == Behaviour.Server) {
            WebSocketServerEndpointManagerProxy.getInstance().unregister(this);
        }
        return true;
    }

    /**
     * The services the endpoint runs on its events, each with the event as path.
     */
    public static NSReference[] getReferencedServices(NSWebSocketEndpoint e) {
        java.util.List<NSReference> refs = new java.util.ArrayList<>();
        String[][] events = {{"onConnect", e.getOnConnect()}, {"onClose", e.getOnClose()}, {"onText", e.getOnText()},
                {"onBinary", e.getOnBinary()}, {"onError", e.getOnError()}};
        for (String[] ev : events) {
            if (ev[1] != null && ev[1].length() > 0) {
                refs.add(new NSReference(NSName.create(ev[1]), ev[0]));
            }
        }
        return refs.isEmpty() ? NSReference.REFERENCE_NONE : refs.toArray(new NSReference[0]);
    }

    public NSWebSocketEndpoint(Namespace ns, Values vals) {
        this(ns, TYPE, vals);
    }

    public static NSWebSocketEndpoint create(Namespace ns, Values vals) {
        return new NSWebSocketEndpoint(ns, vals);
    }

    @Override
    public Values getValues() {
        Values v = super.getValues();
        if (nodeValues != null) {
            for (String k : nodeValues.getValueKeys()) {
                if (!v.containsKey(k)) {
                    v.put(k, nodeValues.get(k));
                }
            }
        }
        String[][] events = {{"onConnect", onConnect}, {"onClose", onClose}, {"onText", onText},
                {"onBinary", onBinary}, {"onError", onError}};
        for (String[] ev : events) {
            v.put(ev[0], ev[1]);
        }
        return v;
    }
    private String onConnect;
    private String onClose;
    private String onText;
    private String onBinary;
    private String onError;







    public String getOnConnect() {
        return onConnect;
    }

    public String getOnClose() {
        return onClose;
    }

    public String getOnText() {
        return onText;
    }

    public String getOnBinary() {
        return onBinary;
    }

    public String getOnError() {
        return onError;
    }



    public void setOnConnect(String onConnect) {
        this.onConnect = onConnect;
    }

    public void setOnClose(String onClose) {
        this.onClose = onClose;
    }

    public void setOnText(String onText) {
        this.onText = onText;
    }

    public void setOnBinary(String onBinary) {
        this.onBinary = onBinary;
    }

    public void setOnError(String onError) {
        this.onError = onError;
    }
}
