/*
 * Bridges WebSocket server events to Integration Server services: each endpoint descriptor yields
 * a listener holding the service names to call on connect, text, binary, close and error. Each
 * event is packed into an IData pipeline with the session id and event fields, then run through
 * invoke as the session's user or, for sessions flagged as admin operations, as Administrator. A
 * static URL-to-sessions map shared by every listener, plus the runtime singleton, track open
 * sessions: onConnect adds to both, and onClose or onError removes from both. getServerSessions
 * gives other code a snapshot of one URL's sessions.
 */
package com.wm.app.b2b.server.util.websocket;

import com.zallador.is.websocket.api.WmWebSocketListener;
import com.zallador.is.websocket.api.WmWebSocketSession;
import com.zallador.is.websocket.common.WmWebSocketRuntime;
import com.zallador.is.websocket.logging.WebSocketLogger;
import com.zallador.is.websocket.resources.WebSocketMsgBundle;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWebSocketEndpoint;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class WebSocketServerEndpointListener implements WmWebSocketListener {
	private String url;
	private NSWebSocketEndpoint.Behaviour behaviour;
	private String onConnect;
	private String onText;
	private String onBinary;
	private  String onClose;
	private  String onError;

	/**
	 * Copies the URI, behaviour and the five callback service names from the descriptor, so later
	 * changes to the descriptor do not reach this listener.
	 */
	public WebSocketServerEndpointListener(NSWebSocketEndpoint descriptor) {
		setUrl(descriptor.getUri());
		setBehaviour(descriptor.getBehaviour());
		setOnConnect(descriptor.getOnConnect());
		setOnBinary(descriptor.getOnBinary());
		setOnText(descriptor.getOnText());
		setOnClose(descriptor.getOnClose());
		setOnError(descriptor.getOnError());
	}

	/**
	 * Static, so all endpoint listeners share it; the map itself is concurrent, but the ArrayList
	 * values are not, so every read or change of a list happens inside synchronized on this map.
	 */
	private static Map<String, List<WmWebSocketSession>> urlvsSessionsMap = new ConcurrentHashMap<String, List<WmWebSocketSession>>();

	/**
	 * Returns a copy of the list taken under the map lock; an empty list is returned
	 * when the URL has no sessions.
	 */
	public static Collection<WmWebSocketSession> getServerSessions(String url) {
		synchronized (urlvsSessionsMap) {
			List<WmWebSocketSession> list = urlvsSessionsMap.get(url);
			if (list == null) return Collections.EMPTY_LIST;
			return new ArrayList<WmWebSocketSession>(list);
		}
	}

	/**
	 * Stores the endpoint URL in the session so removal can find the right list later, and
	 * registers the session before calling the connect service, so that service can already see it
	 * in both registries.
	 */
	@Override
	public void onConnect(WmWebSocketSession session) {
		
		
		// Link the server session to URL
		session.put("$$$SERVER_URL$$$", url );
		//Register itself with the runtime singleton
		WmWebSocketRuntime.getInstance().putServerSession(session.getSessionId(), session);

		// Place the server session in the URL specific map
		synchronized (urlvsSessionsMap) {
			List<WmWebSocketSession> sessions = urlvsSessionsMap.get(url);
			// First session for a URL creates its list; removeServerSession drops the list again
			// once it becomes empty.
			if (sessions == null) {
				sessions = new ArrayList<WmWebSocketSession>();
				urlvsSessionsMap.put(url, sessions);
			}
			sessions.add(session);
		}
		
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		invoke(session, onConnect, dataMap.getIData());

	}

	@Override
	public void onText(WmWebSocketSession session, String message) {
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		dataMap.put("message", message);
		invoke(session, onText, dataMap.getIData());

	}

	/**
	 * The whole payload array goes into the pipeline together with offset and length, so the
	 * service must apply them itself to read only the received bytes.
	 */
	@Override
	public void onBinary(WmWebSocketSession session, byte[] payload, int offset, int length) {
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		dataMap.put("payload", payload);
		dataMap.put("offset", offset);
		dataMap.put("length", length); //$NON-NLS-1$
		invoke(session, onBinary, dataMap.getIData());		
	}

	@Override
	public void onClose(WmWebSocketSession session, int statusCode, String reason) {
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		dataMap.put("statusCode", statusCode);
		dataMap.put("reason", reason); //$NON-NLS-1$
		
		// The finally block unregisters the session whether or not the close service call returns
		// normally.
		try {
			invoke(session, onClose, dataMap.getIData());	
		} finally {
			removeServerSession(session);
		}		
	}

	@Override
	public void onError(WmWebSocketSession session, Throwable cause) {
		WebSocketLogger.logDebug(WebSocketMsgBundle.WEBSOCKET_CALLBACK_HANDLER, new Object[]{cause});
		IDataMap dataMap = new IDataMap();
		dataMap.put("sessionId", session.getSessionId());
		// Only the error text is passed, not the Throwable itself.
		dataMap.put("cause", Server.getErrorText(cause)); //$NON-NLS-1$
		
		try {
			invoke(session, onError, dataMap.getIData());	
		} finally {
			removeServerSession(session);
		}		
	}
	
	private void removeServerSession(WmWebSocketSession session) {
		//Unregister itself with the runtime singleton
		WmWebSocketRuntime.getInstance().removeServerSession(session.getSessionId());
		
		synchronized (urlvsSessionsMap) {
			// The key comes from the URL stored in the session by onConnect, not from this
			// listener's field.
			List<WmWebSocketSession> list = urlvsSessionsMap.get(session.get("$$$SERVER_URL$$$"));
			if(list != null) {
				list.remove(session);
				if(list.isEmpty()) urlvsSessionsMap.remove(url);
			}
		}
	}
	
	private void invoke(WmWebSocketSession session, String svcName, IData data) {
		WebSocketLogger.logDebug(WebSocketMsgBundle.WEBSOCKET_CALLBACK_HANDLER, new Object[]{svcName});
		
		// Defaults to false when the session has no admin flag, so the service runs as the
		// session's own user.
		boolean isAdminOperation = false;		
		
		try {			
		
			String executionUser = session.getUser();		
			if(session.get("$$$ADMIN_OPERATION$$$") != null) {
				isAdminOperation = (Boolean) session.get("$$$ADMIN_OPERATION$$$");
			}
			if(isAdminOperation) {
				executionUser = "Administrator";
			}
			// Reuses the thread's existing invoke state if there is one, and only creates a new
			// state otherwise.
			InvokeState.setCurrentState(getInvokeState());
			InvokeState.setCurrentUser(UserManager.getUser(executionUser));
			// The service name is resolved per call; a null or unknown name ends up in the catch
			// below.
			Service.doInvoke(NSName.create(svcName), data);
		} catch(Exception e) {
			// Failures are logged and swallowed, so a failing callback service never propagates
			// back into the WebSocket event handler.
			WebSocketLogger.logError(WebSocketMsgBundle.WEBSOCKET_SERVICE_INVOKE, new Object[]{svcName, e});
		}
	}	
	private InvokeState getInvokeState() {
		InvokeState state = InvokeState.getCurrentState();
		if(state == null) {
			state = new InvokeState();
		}
		return state;
	}

	public String getUrl() {
		return url;
	}

	/**
	 * Each setter returns this so calls can be chained, as the constructor does one field at a
	 * time.
	 */
	public WebSocketServerEndpointListener setUrl(String url) {
		this.url = url;
		return this;
	}

	public NSWebSocketEndpoint.Behaviour getBehaviour() {
		return behaviour;
	}

	public WebSocketServerEndpointListener setBehaviour(NSWebSocketEndpoint.Behaviour behaviour) {
		this.behaviour = behaviour;
		return this;
	}

	public String getOnConnect() {
		return onConnect;
	}

	public WebSocketServerEndpointListener setOnConnect(String onConnect) {
		this.onConnect = onConnect;
		return this;
	}

	public String getOnText() {
		return onText;
	}

	public WebSocketServerEndpointListener setOnText(String onText) {
		this.onText = onText;
		return this;
	}

	public String getOnBinary() {
		return onBinary;
	}

	public WebSocketServerEndpointListener setOnBinary(String onBinary) {
		this.onBinary = onBinary;
		return this;
	}

	public String getOnClose() {
		return onClose;
	}

	public WebSocketServerEndpointListener setOnClose(String onClose) {
		this.onClose = onClose;
		return this;
	}

	public String getOnError() {
		return onError;
	}

	public WebSocketServerEndpointListener setOnError(String onError) {
		this.onError = onError;
		return this;
	}

}
