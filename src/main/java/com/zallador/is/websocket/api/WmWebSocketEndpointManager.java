package com.zallador.is.websocket.api;

import com.wm.lang.ns.NSWebSocketEndpoint;

import java.net.URI;

import org.eclipse.jetty.http.pathmap.MappedResource;
import org.eclipse.jetty.http.pathmap.PathMappings;
import org.eclipse.jetty.http.pathmap.UriTemplatePathSpec;

/**
 * The server endpoints by URI template ("/chat/{room}"); the WebSocket listeners look up the endpoint
 * of a connection's path here.
 */
public class WmWebSocketEndpointManager {

    private final PathMappings<WmWebSocketEndpoint> endpoints = new PathMappings<WmWebSocketEndpoint>();

    public synchronized void registerServerEndPoint(String uri, WmWebSocketEndpoint endpoint) {
        endpoints.put(new UriTemplatePathSpec(uri), endpoint);
    }

    public synchronized void unregisterServerEndPoint(String uri) {
        endpoints.remove(new UriTemplatePathSpec(uri));
    }

    /** The endpoint whose template matches the path, or null. */
    public synchronized WmWebSocketEndpoint getServerEndPoint(String path) {
        MappedResource<WmWebSocketEndpoint> m = endpoints.getMatch(path);
        return m == null ? null : m.getResource();
    }

    /** A server endpoint's URI is a path template; a client's is a ws: or wss: URI. */
    public boolean isValidURI(String path, NSWebSocketEndpoint.Behaviour behaviour) {
        if (path == null || path.length() == 0) {
            return false;
        }
        try {
            if (NSWebSocketEndpoint.Behaviour.Client.equals(behaviour)) {
                String scheme = URI.create(path).getScheme();
                return "ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme);
            }
            new UriTemplatePathSpec(path);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** Whether a server endpoint is registered under the same template. */
    public synchronized boolean isDuplicateURI(String path) {
        UriTemplatePathSpec spec = new UriTemplatePathSpec(path);
        for (MappedResource<WmWebSocketEndpoint> m : endpoints) {
            if (m.getPathSpec().equals(spec)) {
                return true;
            }
        }
        return false;
    }
}
