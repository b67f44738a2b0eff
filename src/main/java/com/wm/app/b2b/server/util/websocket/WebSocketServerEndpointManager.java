/*
 * Keeps track of the server WebSocket endpoints. register hands a listener to the WebSocket
 * runtime under the endpoint URI and records the descriptor in a URI-template path map. unregister
 * undoes both steps, and getNSWebSocketEndpoint resolves a request path back to its descriptor
 * through that map. init installs the single static instance into the client proxy, so it must run
 * before the proxy can reach this manager. URI validation and duplicate checks are passed straight
 * to the runtime's endpoint manager.
 */
package com.wm.app.b2b.server.util.websocket;

import com.zallador.client.IWebSocketServerEndpointManager;
import com.zallador.client.WebSocketServerEndpointManagerProxy;
import com.zallador.is.websocket.api.WmWebSocketCreator;
import com.zallador.is.websocket.api.WmWebSocketEndpoint;
import com.zallador.is.websocket.api.WmWebSocketEndpointManager;
import com.zallador.is.websocket.api.WmWebSocketSession;
import com.zallador.is.websocket.api.WmWebSocketUpgradeRequest;
import com.zallador.is.websocket.api.WmWebSocketUpgradeResponse;
import com.zallador.is.websocket.common.WmWebSocketFactory;
import com.wm.lang.ns.NSWebSocketEndpoint;

import java.util.Iterator;

import org.eclipse.jetty.http.pathmap.MappedResource;
import org.eclipse.jetty.http.pathmap.PathMappings;
import org.eclipse.jetty.http.pathmap.UriTemplatePathSpec;

public class WebSocketServerEndpointManager implements IWebSocketServerEndpointManager {

	private static final WebSocketServerEndpointManager instance = new WebSocketServerEndpointManager();
	/**
	 * Maps URI template specs to endpoint descriptors, so a template with placeholders can match
	 * concrete request paths of its shape.
	 */
	private final PathMappings<NSWebSocketEndpoint> pathMappings = new PathMappings<NSWebSocketEndpoint>();

	public static void init() {
		WebSocketServerEndpointManagerProxy.getInstance().setEndpointManager(instance);
	}

	/**
	 * Only Server behaviour is accepted; any other behaviour throws IllegalArgumentException. The
	 * creator returns the same listener for every connection on the URI, so all sessions of one
	 * endpoint share its service names.
	 */
	public void register(NSWebSocketEndpoint webSocketEndpoint) {
		if (NSWebSocketEndpoint.Behaviour.Server.equals(webSocketEndpoint.getBehaviour())) {
			final WebSocketServerEndpointListener listener = new WebSocketServerEndpointListener(webSocketEndpoint);
			WmWebSocketCreator creator = new WmWebSocketCreator() {

				public Object createWebSocket(WmWebSocketSession session, WmWebSocketUpgradeRequest req, WmWebSocketUpgradeResponse resp) {
					return listener;
				}
			};
			WmWebSocketEndpoint endpoint = WmWebSocketFactory.getWebSocketServerEndpoint(creator);
			WmWebSocketEndpointManager manager = WmWebSocketFactory.getWebSocketEndPointManager();
			manager.registerServerEndPoint(webSocketEndpoint.getUri(), endpoint);
			UriTemplatePathSpec pathSpec = new UriTemplatePathSpec(webSocketEndpoint.getUri());
			pathMappings.put(pathSpec, webSocketEndpoint);
		} else {
			throw new IllegalArgumentException("Registration unsupported for endpoint type: " + webSocketEndpoint.getBehaviour());
		}
	}

	public void unregister(NSWebSocketEndpoint webSocketEndpoint) {
		WmWebSocketEndpointManager manager = WmWebSocketFactory.getWebSocketEndPointManager();
		manager.unregisterServerEndPoint(webSocketEndpoint.getUri());

		// Remove the endpoint from local mapping
		UriTemplatePathSpec pathSpec = new UriTemplatePathSpec(webSocketEndpoint.getUri());
		// Removal goes by a path spec equal to one built from the same URI; only the first
		// matching mapping is removed.
		Iterator<MappedResource<NSWebSocketEndpoint>> iterator = pathMappings.iterator();

		// Loops through all mappings, stop after removing the one with the same path spec
		while (iterator.hasNext()) {
			if (iterator.next().getPathSpec().equals(pathSpec)) {
				iterator.remove();
				break;
			}
		}
	}

	public boolean isValidURI(String path, NSWebSocketEndpoint.Behaviour behaviour) {
		WmWebSocketEndpointManager manager = WmWebSocketFactory.getWebSocketEndPointManager();
		return manager.isValidURI(path, behaviour);
	}

	public boolean isDuplicateURI(String path) {
		WmWebSocketEndpointManager manager = WmWebSocketFactory.getWebSocketEndPointManager();
		return manager.isDuplicateURI(path);
	}

	/**
	 * Returns null when no registered template matches the uri.
	 */
	public NSWebSocketEndpoint getNSWebSocketEndpoint(String uri) {
		NSWebSocketEndpoint endpoint = null;
		if (pathMappings != null) {
			MappedResource<NSWebSocketEndpoint> match = pathMappings.getMatch(uri);
			if (match != null) {
				endpoint = match.getResource();
			}
		}
		return endpoint;
	}
}
