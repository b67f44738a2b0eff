package com.wm.app.b2b.server;

import com.wm.app.b2b.server.comm.DefaultServerRequestHandler;
import com.wm.app.b2b.server.comm.RemoteHTTPEventHandler;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.lang.ns.NSName;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Hashtable;

public class HTTPMessageHandler implements HTTPHandler {
    // when we are handling a request, the 'directive' must begin with:
    public static final String DEFAULT_INVOKE_DIRECTIVE = "wm-message";

    public static final String ERROR_RSP_CMD = "wm.server:error";
    
    static final boolean log = false;  // add to trace

    protected static Hashtable handleReq;

    protected static DefaultServerRequestHandler defReqHandler = new DefaultServerRequestHandler();

    protected static RemoteHTTPEventHandler httpEventHandler;

    static {
        // initialize map
        handleReq = new Hashtable(11);

        // add known request handlers
        // TODO: make the table extensible by configuration or other means
        httpEventHandler = new RemoteHTTPEventHandler();
        handleReq.put("wm.server.event.http:waitForEvent", httpEventHandler);
    }

    /**
     * Process a webMethods message request.
     */
    public boolean process(ProtocolState state)
    throws IOException, AccessException {
        // the core informations are:
        // 1. the command to process
        // 2. the content of the message

        // TODO: extend to decode deeper structures such as
        //       ICE frames or protocol/marshaler/strategy wrappers
        //       for standarization and RPC-like facilities

        // test the directive
        String directive = DEFAULT_INVOKE_DIRECTIVE;
        if (!state.gReqUrl.startsWith(directive)) {
            // client sent invalid directive
            return false;
        }

        // setup core variables ...
        Session context = state.gInvokeState.getSession();

        // message objects
        IData out = IDataFactory.create();          // output values
        WmMessage requestMsg = null;   // request message
        WmMessage replyMsg = null;     // reply message

        // command to execute
        String cmd = null;
        NSName svcName = null;

        ServerHTTPLink link = null;
        
        LifecycleListener listener = null;

        try {
            link = new ServerHTTPLink(state);
            requestMsg = (WmMessage) link.receive(false);

            listener = new HTTPMessageLifecycleListener(state, link, requestMsg);
            
            LifecycleManager.registerLifecycleListener(listener);

            cmd = requestMsg.getCommand();

            svcName = NSName.create(cmd);
            // nix any previous pretty-print
            state.gInvokeState.setJsonPrettyPrint(null);

            // handle request ...
            if (context == null) {
                if (state.gPresentedSsnID != null) {
                    // a new cookie has been received due to an invalid session.
                    // delete the cookie from the client and throw access exception
                    // and hence send client to login page, when he tries to login
                    // again server issues a new session id.
                    state.setCookieID(null, null);
                    state.gRespHdr.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED,
                    HTTPMessages.getClientMessage("2"));
                    state.checkAndAddWWWAuthHeader();
                    throw new AccessException(AccessExceptionBundle.class,
                    AccessExceptionBundle.INVALID_SESSION_ID, "");
                } else if (StateManager.isQuiesced()) {
                    state.gRespHdr.setResponse(HttpURLConnection.HTTP_UNAVAILABLE,
                    HTTPMessages.getClientMessage("3"));
                    throw new AccessException(AccessExceptionBundle.class,
                    AccessExceptionBundle.NOT_ACCEPT_REQS, "");
                } else {
                    state.gRespHdr.setResponse(HttpURLConnection.HTTP_UNAVAILABLE,
                    HTTPMessages.getClientMessage("4"));
                    throw new AccessException(AccessExceptionBundle.class,
                    AccessExceptionBundle.SERVER_REACH_LIMIT, "");
                }
            } else {
                if (cmd != null) {
                    IMessageHandler rh = (IMessageHandler) handleReq.get(cmd);
                    // if not handled specially then invoke a service
                    // using the default handler
                    if (rh != null) {
                        // special handler - may reuse link
                        rh.handleMessage(link, requestMsg);
                        // no further actions on this response - message reuses link
                        return true;
                    }
                }
                // standard a request/service handler - we are done
                defReqHandler.handleMessage(link, requestMsg);
                return true;
            }
        } catch (AccessException e) {
            if (sendExceptionTrace(state)) {
                out = ServiceManager.handleError(e);
            }
            // send a reply message - that's all we have to do here
            replyMsg = WmMessage.createCorelatedMessage(requestMsg, out);
            try {
				link.send(replyMsg);
			} catch (Exception e1) {
			}
            // rethrow it
            throw e;
        } catch (UnknownServiceException e) {
            state.gRespHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN,
            HTTPMessages.getClientMessage("5"));
            if (sendExceptionTrace(state)) {
                out = ServiceManager.handleError(e, cmd);
            }

            // drop a session that was created only for this request
            if (context != null && context.isNewSession()) {
            	StateManager.deleteContext(context.getSessionID());
            }

            // send a reply message - that's all we have to do here
            replyMsg = WmMessage.createCorelatedMessage(requestMsg, out);
            try {
				link.send(replyMsg);
			} catch (Exception e1) {
			}
            return true;
        } catch (Throwable e) {
            state.gRespHdr.setResponse(HttpURLConnection.HTTP_FORBIDDEN,
            HTTPMessages.getClientMessage("6"));

            // get current error information
            Values errInfo = InvokeState.getCurrentErrorInfo();
            if (errInfo == null) {
                // no error information - just use what is avail
                Server.logError(e);
                if (sendExceptionTrace(state)) {
                    out = ServiceManager.handleError(e, cmd).getIData();
                }
            } else if (sendExceptionTrace(state)) {
                // error info available so just use that ...
                out = errInfo.getIData();
            }

            // send a reply message - that's all we have to do here
            if (requestMsg != null) {
                replyMsg = requestMsg;
                // make it an error handler event
                replyMsg.setData(out);
            } else {
                // pretend that stuff is correlated
                replyMsg = WmMessage.createMessage(UUID.generate(), ERROR_RSP_CMD, null, out,
                3, null);
            }

            try {
				link.send(replyMsg);
			} catch (Exception e1) {
			}
            return true;
        } finally {
        	if(listener != null){
        		LifecycleManager.unregisterLifecycleListener(listener);
        	}
            if(state != null){
            if(state.gRespHdr.getFieldValue("Content-Type")==null){
            	String charset = "; charset=" + EncodingNames.getIANAName(EncUtil.getNetEncoding());
                state.gRespHdr.setField("Content-Type", "text/html" + charset);
            	}   		
            }
        }
    }
    
	
    private boolean sendExceptionTrace(ProtocolState state){
    	String returnException = System.getProperty("watt.server.http.returnException", "true");
    	if(returnException.equals("true")){
    		return true;
    	}else if(returnException.equals("webMethods")){
    			String agent = state.getRequestHeader().getFieldValue("User-Agent");
    			if ("webMethods".equals(agent) || (agent != null && agent.equals(System.getProperty("watt.net.userAgent"))))
    				return true;
    	}
    	return false;
    }
    

    public static RemoteHTTPEventHandler getRemoteHTTPEventHandler() {
        return httpEventHandler;
    }
}
