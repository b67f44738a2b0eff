/*
 * Bridges HTTP requests for web service URLs into Apache Axis2 and serves as the Axis2 transport
 * listener for them. process builds an Axis2 MessageContext from the web service descriptor found
 * for the request URL, and doService loads it with transport, credential, session and header
 * properties. doService then takes one of three paths: an admin-only HTML listing of services, a
 * WSDL or XSD document, or a SOAP invocation through Axis2's HTTPWorker whose failures become a
 * SOAP fault and an HTTP status. init stores the configuration context, transport name and
 * transport description in static fields on its first call, and destroy, the endpoint-reference
 * builders and getRedirectLocation read them later. The endpoint references are built from each
 * HTTP listener's protocol, host and port, or from a configured redirect location.
 */
package com.wm.app.b2b.server.wss;

import com.entrust.toolkit.security.provider.Initializer;
import com.zallador.net.IPAddressUtil;
import com.zallador.wsstack.jaas.TransportCredentials;
import com.wm.app.Application;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPRootWebServicesHandler;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.MethodNotAllowedException;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.WebServicesModule;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.wss.addressing.ISAddressingHelper;
import com.wm.app.b2b.server.wss.auth.AuthorizationHandler;
import com.wm.app.b2b.server.wss.security.WSSecurityUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.wsdl.MEPType;
import com.wm.net.EncodeURL;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.xform.StringDT;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.Subject;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMException;
import org.apache.axiom.soap.SOAP11Constants;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingHelper;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.transport.RequestResponseTransport;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.axis2.transport.http.server.Worker;
import org.apache.axis2.wsdl.WSDLConstants;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.util.EncodingUtils;

/**
 * Is both the server's HTTP handler and an Axis2 TransportListener; the static fields below are
 * shared by every instance and are written only by the first init call.
 */
public class HTTPTransportListener implements HTTPHandler, TransportListener {
    /**
     * Keys under which doService stores the server request and HTTP state in the message context,
     * so that code running later in the same message flow can reach them.
     */
    public static final String IS_HTTP_REQUEST = "transport.http.ISRequest";
    public static final String IS_HTTP_STATE = "transport.http.State";
    
	/**
	 * Set by the first init call; destroy terminates it, and the instance EPR methods pass it on
	 * to the static builders.
	 */
	private static ConfigurationContext configContext;
    /**
     * Name of the transport passed to init; doService uses it when the request's sub-protocol has
     * no registered transport, and again to find a sender when a fault must be sent by hand.
     */
    private static String transportInName;
    /**
     * Transport description from init; getRedirectLocation reads its "redirectLocation" parameter,
     * so it must not run before init.
     */
    private static TransportInDescription desc;
    
    // HTTPHandler
    
	public boolean process(ProtocolState state) throws IOException, AccessException {
		
		// Resolves the descriptor from the request URL and creates a new MessageContext from that
		// descriptor's configuration context, so each request gets its own context. It records the
		// remote and local addresses and the addressing properties, then delegates to doService;
		// it returns true when doService returns, and any exception propagates to the caller.
		final String request = state.getReqHdr()
                					.getRequestUrl();
		final WSDServiceName uriDesc = new WSDServiceName(request);
        
		final NSWSDescriptor theWSD = Namespace.getWebServiceDescriptor(uriDesc.getWsdNSName());
		
		MessageContext msgContext = 
			WSStackUtils.getConfigurationContext(
				theWSD).createMessageContext();
		
		msgContext.setProperty(
            MessageContext.REMOTE_ADDR,
            state.getRemoteAddr()
		);
        
        msgContext.setProperty(
            MessageContext.TRANSPORT_ADDR,
            state.getLocalHost()
		); 
		
		ISAddressingHelper.setServerSideProperty(uriDesc, theWSD, msgContext);
        
        doService(state.getRequest(), 
				  state.getResponse(), 
				  (HTTPState)state, 
				  msgContext);
		
		return true;
	}
	
	/**
	 * Writes msg as a warning, prefixed with the current thread's hash code, only when the
	 * property watt.server.debug.pie56877 is "handler" or "dispatch".
	 */
	private void debugLog(String msg){
        final String debugParm = Config.getProperty("false","watt.server.debug.pie56877"); 
        if("handler".equals(debugParm) || "dispatch".equals(debugParm)){
            int t_hash = Thread.currentThread().hashCode();
            StringBuffer sb = new StringBuffer();
            sb.append(" ").append(t_hash).append(" ").append(msg);
            JournalLogger.logWarning(9999,98,sb.toString());
        }
    }

	/**
	 * Runs one request end to end on the caller's thread; the finally block settles session state,
	 * logging, statistics and the context class loader on every exit, whether it returns normally
	 * or throws.
	 */
	private void doService (
        final HTTPRequest request, 
		final HTTPResponse response,
		final HTTPState httpState,
        MessageContext msgContext
		) throws IOException, AccessException {
		
		ConfigurationContext configurationContext = 
			msgContext.getConfigurationContext();
		
		AxisHttpResponseAdapter responseAdapter = 
			new AxisHttpResponseAdapter(response);
		// The caller's class loader is captured here so the finally block can put it back even
		// when the request throws.
		Thread t = Thread.currentThread();
		ClassLoader currentCCL = t.getContextClassLoader();
		/*
		 * Service the request with the application class loader as the
		 * context class loader; the previous one is restored afterwards.
		 */
		t.setContextClassLoader(Application.getApplicationClassLoader());
		/*
		 * Keep the throwable so it can be logged when done
		 */
		Throwable serviceThrowable = null;
		/*
		 * WS is stateless unless SOAP Service says it isn't.
		 */
		boolean stateless = true;
		// Stays null if an exception happens before the session is read; in that case stateless is
		// still true and the finally block takes the cleanup branch.
		Session session = null;
		// Cleared for the listing and WSDL/XSD paths; the fault path passes it to
		// createFaultMessageContext and uses it to decide whether a failed fault send becomes an
		// IOException.
		boolean isHandlingSOAPRequest = true;
		
		/* WS sever stats */
        NSWSDescriptor wsd = null;
        // Holds a value only when a descriptor was found; the finally block calls endInvoke under
        // the same condition, so every startInvoke is paired with exactly one endInvoke.
        long statStartTime = 0;
		
		try {
			AxisHttpRequestAdapter requestAdapter = new AxisHttpRequestAdapter(request);
			InvokeState invState = httpState.getInvokeState();
			// The sub-protocol is lowercased before lookup; when it matches no transport
			// registered in the Axis configuration, both the in and the out transport fall back to
			// transportInName.
			String protocol = httpState.getSubProtocol().toLowerCase();
            TransportOutDescription transportOut = 
					configurationContext.getAxisConfiguration().getTransportOut(protocol);
            if(transportOut == null){
                transportOut = configurationContext.getAxisConfiguration().getTransportOut(transportInName);
            }
            TransportInDescription transportIn = 
                configurationContext.getAxisConfiguration().getTransportIn(protocol);
            if(transportIn == null)
                transportIn = 
                		configurationContext.getAxisConfiguration().getTransportIn(transportInName);
			
			msgContext.setTransportIn(transportIn);
			msgContext.setTransportOut(transportOut);
			// Attaches the Authorization header and the client certificate chain, when present,
			// before any handler reads the context.
			setTransportCredentials(msgContext, request, httpState);
			
			/*
			 * carry through the protocol
			 */
			msgContext.setIncomingTransportName(protocol.toLowerCase());
			
			/*
			 * put the request and the HTTP state into the message context
			 */
			msgContext.setProperty(IS_HTTP_REQUEST, request);
			msgContext.setProperty(IS_HTTP_STATE, httpState);
			
			session = invState.getSession();
			// The session ID is stored under "Cookie", and the session's JAAS subject and user
			// name are copied into the context below only when they are non-null.
			String sessionKey = session.getSessionID();
			
			msgContext.setProperty("Cookie", sessionKey);
			msgContext.setProperty(org.apache.axis2.Constants.Configuration.TRANSPORT_URL, requestAdapter.getRequestURI());
			
			Subject subject = (Subject) session.getJaasSubject();
			if (subject != null) {
				msgContext.setProperty("sin.jaas.transport.subject", subject);
			}
			
			if (session.getUser() != null) {
				msgContext.setProperty("is.currentUser", session.getUser().getName());
			}
			
			// Header lines are flattened into a map by name, so a repeated header keeps only its
			// last value; for example, two "Accept" lines leave only the second in the map.
			HashMap<String,String> headerMap = new HashMap<String,String>();
	        Values hdrValues = request.getHeader().getValues();
	        String[][] headers = (String[][])hdrValues.get("lines");
	        for(int i =0;i<headers.length;i++ )
	        {
	            headerMap.put(headers[i][0], headers[i][1]);
	        }
	         
	        msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, headerMap);

          msgContext.setProperty("ContentType", httpState.getContentType());
          // The raw response stream and the adapter are registered so Axis2 writes the reply
          // directly into the server's response.
          msgContext.setProperty(MessageContext.TRANSPORT_OUT, response.getOutputStream());
          msgContext.setProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO, responseAdapter);

          msgContext.setTo(new EndpointReference(requestAdapter.getRequestURI()));

            // Registered under "RequestResponseTransportControl"; after the invocation its status
            // is read back to see whether a response was signalled.
            SimpleHTTPRequestResponseTransport requestResponseTransport = 
    			new SimpleHTTPRequestResponseTransport();

    		msgContext.setProperty("RequestResponseTransportControl", requestResponseTransport);
  
    		String httpMethod = requestAdapter.getMethod();
            // The same method string is stored under both keys; a null method is rejected just
            // before the worker runs.
            msgContext.setProperty("HTTP_METHOD", httpMethod);
    		msgContext.setProperty("HTTP_METHOD_OBJECT", httpMethod);

    		// The branches run in order: listing first, then WSDL/XSD, then invocation. The first
    		// two return before any statistics start, so wsd stays null and the finally block
    		// skips endInvoke for them.
    		String uri = request.getRequestUrl();
    		
          //
          // NOTE: if the request is a service list then the ACL check is done
          // while deciding that; if it is not a list then the call returns false
          // and flow continues into the invocation or wsdl output handler.
          //
			if (isRequestForServices(uri, msgContext)) {
				isHandlingSOAPRequest = false; // clear flag, not a SOAP request
				writeServices(responseAdapter);
				return;
			}

			WSDServiceName wsdSvcName;
    		
			// Matching is case-insensitive: "/ws/Foo?WSDL" ends with "?wsdl" once lowercased,
			// while "?wsdl=name" and "?xsd=name" may appear anywhere in the URL.
			if (uri.toLowerCase().endsWith("?wsdl") 
			 || uri.toLowerCase().contains("?wsdl=") 
			 || uri.toLowerCase().contains("?xsd=")) {
				isHandlingSOAPRequest = false; // clear flag, not a SOAP request
				printServiceWSDL(uri, msgContext, requestAdapter, responseAdapter);
				return;
			}
            /*
             * WS Stats
             */
    		wsdSvcName = new WSDServiceName(request.getRequestUrl());
            // Statistics are kept only for URLs that resolve to a descriptor; other SOAP requests
            // still run without stats.
            wsd = Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName());
            if(wsd != null){
                statStartTime = Statistics.startInvoke(wsd.getNSName());
            }            
            try {
                // Raised before the worker runs, so a request with no method never reaches Axis2
                // dispatch.
                if (httpMethod == null) {
                    throw new MethodNotAllowedException();
                }
            
                // HTTPWorker parses and dispatches the message; for an asynchronous addressing
                // response the operation's message receiver is then called directly on the same
                // context.
                Worker worker = new org.apache.axis2.transport.http.HTTPWorker();
                worker.service(requestAdapter, responseAdapter, msgContext);
                
            	if (ISAddressingHelper.isHandlingAsynchronousResponse(msgContext))
            		msgContext.getAxisOperation().getMessageReceiver().receive(msgContext);
            }
            catch (Exception e) {
            	// Only an asynchronous addressing response is absorbed here: ISResponseAdapter
            	// handles the error and the client gets 202. Any other exception goes on to the
            	// outer catch blocks.
            	if (ISAddressingHelper.isHandlingAsynchronousResponse(msgContext)) {
            		ISResponseAdapter.handleResponseException(msgContext, wsd, e, false);
            		responseAdapter.setStatus(202);
            		return;
            	}
            	else
            		throw e;
            }
            catch (Throwable e) {
            	throw e;
            }
            
            // Runs only after a successful invocation. Unless the MEP is in-only, the status may
            // be overridden by a callback on the out context (or the in context when there is
            // none), and the session is kept only when a descriptor exists and the invoke state
            // says the service is stateful.
            MEPType mepType = WSStackUtils.getMEPType(msgContext); 
            if (mepType != MEPType.MEP_URI_IN_ONLY) {
            	MessageContext outMessageContext = getOutMessageContext(msgContext);
	            if (outMessageContext == null) {
	            	outMessageContext = msgContext;
	            }
				useResponseCodeCallBack(outMessageContext, responseAdapter);
				if (wsd == null || InvokeState.getCurrentState().isSOAPServiceStateless()) {
				    stateless = true;
				} else {
					stateless = false;
				}
              
				RequestResponseTransport requestResponseTransportControl = 
                   (RequestResponseTransport) msgContext.getProperty("RequestResponseTransportControl");
              
				// If a response was written or the transport was signalled, and the reply was
				// redirected by WS-Addressing, the HTTP reply is reduced to 202.
				if (TransportUtils.isResponseWritten(msgContext) || 
						(requestResponseTransportControl != null && 
						 requestResponseTransportControl.getStatus().equals(RequestResponseTransport.RequestResponseTransportStatus.SIGNALLED))) 
				{
					if (AddressingHelper.isReplyRedirected(msgContext)) {
						responseAdapter.setStatus(202);
					}
				}
            } else {
            	// In-only exchanges always end the session.
            	stateless = true;
            }
        }		
		catch (SocketException ex) {
			// Socket errors are recorded for logging and rethrown unchanged.
			serviceThrowable = ex;
			throw ex;
		}		
		catch (HttpException ex) {
			serviceThrowable = ex;
			// HttpException is rethrown as an IOException that carries only its message, matching
			// this method's declared exceptions.
			IOException e = new IOException(ex.getMessage());
			throw e;
		}
		catch (AccessException ae) {
			// An AccessException caught here is rethrown without being recorded, so the finally
			// block does not log it.
			throw ae;
		} 
		catch (Exception e) {
			// The general fault path points the transport output at the adapter's stream again
			// before building a fault response.
			serviceThrowable = e;
			msgContext.setProperty(MessageContext.TRANSPORT_OUT, responseAdapter.getOutputStream());
			msgContext.setProperty(org.apache.axis2.Constants.OUT_TRANSPORT_INFO, responseAdapter);

            // An AxisFault caused by an OMException is replaced with a fault carrying a receiver
            // fault code: the SOAP 1.1 constant, or the envelope version's code, or null when
            // there is no envelope.
            if (e instanceof AxisFault) {
                Throwable exceptionCause = e.getCause();
                if (exceptionCause instanceof OMException) {
                    QName qName = null;
                    if (msgContext.isSOAP11()) {
                        qName = SOAP11Constants.QNAME_RECEIVER_FAULTCODE;
                    } else {
                        if (msgContext.getEnvelope() != null) {
                            qName = msgContext.getEnvelope().getVersion().getReceiverFaultCode();
                        }
                    }
                    e = WSSecurityUtil.createAxisFaultForOMException((AxisFault) e, qName);
                }
            }
            // A redirected application fault gets 202. Otherwise a numeric
            // "axis2.http.response.state" property becomes the status; for example, "401" sets 401
            // and adds WWW-Authenticate unless the request has a SAG-Authentication-Not-Required
            // header. With no such property, WSStackUtils derives the status from the exception.
            if (AddressingHelper.isFaultRedirected(msgContext) && WSStackUtils.isApplicationFault(msgContext)) {
                responseAdapter.setStatus(202);
            }
            else {
                Object obj = msgContext.getProperty("axis2.http.response.state");
                if (obj != null) {
                    int stateInt = Integer.parseInt(obj.toString());
                    responseAdapter.setStatus(stateInt);
                    if (stateInt == 401
                        && request.getHeader().
                               getFieldValue("SAG-Authentication-Not-Required") == null) {
                        /*
                         * challenge the client unless the request says
                         * authentication is not required
                         */
                        responseAdapter.addHeader(
                            "WWW-Authenticate",
                            httpState.getWWWAuthenticateHeaderValue());
                    }
                } else {
                    WSStackUtils.setResponseStatus(responseAdapter, e, msgContext);
                }
            }
            
            // For any MEP other than in-only a SOAP fault is built and sent; in-only requests get
            // 202 with no body and end the session.
            MEPType mepType = WSStackUtils.getMEPType(msgContext); 
            if (!MEPType.MEP_URI_IN_ONLY.equals(mepType)) {
                // Rampart-style conversion applies only to SOAP, not REST, requests that have an
                // envelope; the converted fault becomes the logged throwable and the context's
                // failure reason.
                if (e instanceof AxisFault && 
                    !msgContext.isDoingREST() &&
                    msgContext.getEnvelope() != null) {
                    e = WSSecurityUtil.createAxisFaultForRampartException((AxisFault) e, msgContext.getEnvelope().getVersion().getReceiverFaultCode());
                    serviceThrowable = e;
                    msgContext.setFailureReason((AxisFault) e);
                    // A fault without a code gets the envelope version's receiver fault code.
                    if (((AxisFault) e).getFaultCode() == null) {
                        ((AxisFault) e).setFaultCode(msgContext.getEnvelope().getVersion().getReceiverFaultCode());
                    }
                } 
                MessageContext faultContext = 
                    ISAdapter.createFaultMessageContext(msgContext, e, isHandlingSOAPRequest);
                
    			// The status code and message set on the request context are copied so the fault
    			// goes out with the same HTTP status.
    			faultContext.setProperty(
    				org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE,
    				msgContext.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_CODE));
    			faultContext.setProperty(
    				org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE,
    				msgContext.getProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE));

    			// If sending the fault fails, listing and WSDL requests surface an IOException.
    			// SOAP requests instead build the fault envelope directly, prefer the out context
    			// when addressing is engaged on it, and send through the sender of transportInName
    			// when one exists.
    			try {
                    AxisEngine.sendFault(faultContext);
    			} catch (Exception ex1) {
    				JournalLogger.logError(9998, 88, ex1);
    				if (!isHandlingSOAPRequest)
    					throw new IOException(ex1.getMessage());
    				
    				if (e instanceof AxisFault)
    					((AxisFault)e).setFaultType(2);
    				MessageContext outMessageContext = getOutMessageContext(msgContext);
    				if(outMessageContext != null && outMessageContext.isEngaged("addressing")) {
    				    faultContext = outMessageContext;
    				}
    				
                    faultContext.setEnvelope(WSStackUtils.buildSOAPFault(e, msgContext));
    				
    				TransportOutDescription transportOut = 
    						configurationContext.getAxisConfiguration().getTransportOut(transportInName);
    				if (transportOut != null && transportOut.getSender() != null)
    					transportOut.getSender().invoke(faultContext);
    				
    			}
            } else {
                responseAdapter.setStatus(202);
                stateless = true;
            }
            
            // Runs after fault handling, so a request that AuthorizationHandler flagged as denied
            // still ends with 401 and an AccessException even though a fault was already sent.
            handleAccessDenied(msgContext, responseAdapter);
		}
		finally {
			// Stateless exchanges have their session cleaned up; stateful ones keep the session
			// for later requests.
			if (stateless) {
                httpState.safeCleanupSession(session);
			} else if (session != null) {
				session.setKeepSession();
			}
            // Errors are logged only while the server is running, which keeps shutdown from
            // producing log noise.
            if (serviceThrowable != null && Server.isRunning()) {
                Server.logError(serviceThrowable);
            }
			/*
			 * WS server stats
			 */
            if(wsd != null){
                Statistics.endInvoke(wsd.getNSName(), statStartTime, Statistics.createStatus(httpState));
            }
			// Restores the class loader captured at the start, on every exit path.
			t.setContextClassLoader(currentCCL);

            /* 
             * Reset the providers when not in FIPS mode. 
             */
            if(!Boolean.getBoolean("watt.security.fips.mode")){
                Initializer.getInstance().setProviders(4);
            }
		}
	}
	
	/**
	 * Returns the operation's Out message context, or its Fault context when there is no Out, or
	 * null when there is no operation context or neither exists.
	 */
	private MessageContext getOutMessageContext(MessageContext msgContext) throws AxisFault {
		MessageContext outMessageContext = null;
		OperationContext operationContext = msgContext.getOperationContext();
	    if (operationContext != null) {
	    	outMessageContext =  operationContext.getMessageContext(WSDLConstants.MESSAGE_LABEL_OUT_VALUE);
	    	if (outMessageContext == null) {
	    		outMessageContext = operationContext.getMessageContext(WSDLConstants.MESSAGE_LABEL_FAULT_VALUE);
	    	}
	    }
	    return outMessageContext;
	}
	
	/*
	 *  this code creates URI from request and check if
	 * the request path is for /ws service listing
	 * if true.. return true
	 * else throw access exception if the ACL check fails for a "ws" path
	 * else return false
	 */
	private boolean isRequestForServices (String request, MessageContext msgContext) throws AccessException {
		// The URL is encoded before parsing so unsafe characters do not break URI construction; a
		// syntax error is logged and the request is treated as not a listing. With service context
		// path "/ws", svcContextPath is "/ws/", and "/ws/", "/ws//", "/ws/services" and
		// "/ws/services/" all list services after an ACL check. A bare "/ws" or "/ws/" suffix path
		// gets the ACL check but returns false.
		request = EncodeURL.encode(request);
		boolean retval = false;
		final String svcContextPath = getSvcContextPath(msgContext);
	    try {
	        URI uri = new URI(request);
	        String path = uri.getPath();
	        User user = null;
	        
	        // The ACL check uses the user bound to the current invoke state.
	        user = InvokeState.getCurrentUser();
	        if (path != null && 
				(path.equals(svcContextPath) ||
				path.equals(svcContextPath + "/") ||
				path.equals(svcContextPath+ "services") ||
				path.equals(svcContextPath+ "services/"))) 
			{
	        	checkACL(msgContext, user);
				retval = true;
			}
	        else if (path.endsWith("/ws") || path.endsWith("/ws/")) 
	        {
	        	checkACL(msgContext, user);
	        }
	    }
	    catch (URISyntaxException e) {
	    	Server.logError(e);
	    }
	    return retval;
	}

    /*
     * Authorization check 
     */
    private void checkACL(
        MessageContext msgContext,
        User user
    ) throws AccessException {
        // same acl as isadmin
        if (!ACLManager.allow("Administrators", user)) {
            // Uses the Administrators ACL; a denial is marked on the context before throwing so
            // the access-denied handling can see it.
            AuthorizationHandler.setAccessDenied(msgContext);
            throw new AccessException(); 
        }
    }
	
	/*
	 * the HTTPResponseCodeCallback interface can be used to pass back a
	 * specific response code
	 */
	private void useResponseCodeCallBack(MessageContext outMessageContext, AxisHttpResponseAdapter response) {		
		// A HTTPResponseCodeCallback stored on the out context may supply a status and message; a
		// null response code leaves the current status unchanged.
		Object o = outMessageContext.getProperty("HTTP_RESPONSE_CODE_CALLBACK");
		
		if (o instanceof HTTPResponseCodeCallback) {
			HTTPResponseCodeCallback callback = (HTTPResponseCodeCallback)o;
			HTTPResponseCodeCallback.ResponseCode responseCode = callback.getResponseCode(outMessageContext);
			if (responseCode != null)
				response.setStatus(responseCode.getResponseCode(), responseCode.getResponseMessage());
		}
	}
	
	private void handleAccessDenied(MessageContext msgContext, AxisHttpResponseAdapter responseAdapter) throws AccessException {
		if (AuthorizationHandler.wasAccessDenied(msgContext)) {
			// For an AxisFault the reason becomes the status message with every CR and LF removed,
			// so the status line stays on one line, while the exception keeps the raw reason;
			// otherwise a plain 401 is set with client message "13".
			Exception failureReason = msgContext.getFailureReason();
			if (failureReason instanceof AxisFault) {
				responseAdapter.setStatus(401, ((AxisFault)failureReason).getReason().replaceAll("\r|\n|\r\n", ""));
				throw new AccessException(((AxisFault)failureReason).getReason());
			} 
			else {
				responseAdapter.setStatus(401);
				throw new AccessException(HTTPMessages.getClientMessage("13"));
			}
		}
	}
	
    /*
     * Writes the WSDL or XSD requested by the URI.
     */
	protected void printServiceWSDL (
	    String uri,
		MessageContext msgContext,
		AxisHttpRequest requestAdapter,
		AxisHttpResponse responseAdapter
	) throws AccessException, AxisFault, SocketException, NSException {
		// for NS published web services, the URI might be the internal WSD impl name (not the usual NCName+.wsdl)
		// and the WSDL parm could also specify an internal WSD impl name for the imported service.
		String serviceName = getServiceNameFromUri(uri);
		// The service name from the URI is replaced by the descriptor's NCName when one exists,
		// and reading the descriptor requires read ACL access.
		final WSDServiceName wsdSvcName = new WSDServiceName(uri);
		final NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName());
		if (wsd != null) {
			serviceName = wsdSvcName.getNCName();
			// check ACL for the web service
            if (!ACLManager.readAcl(wsd.getNSName().toString())) {
                AuthorizationHandler.setAccessDenied(msgContext);
                throw new AccessException();
            }
    	}
		
		ConfigurationContext configurationContext = 
			msgContext.getConfigurationContext();
		
		HashMap<String, AxisService> services = 
			configurationContext.getAxisConfiguration().getServices();
		
		// An Axis service found by name serves the XSD when an "xsd" parameter is present,
		// otherwise the WSDL, with the "wsdl" parameter selecting an imported document.
		AxisService service = (AxisService) services.get(serviceName);
		if (service != null) {
    		// for NS published web services, look for internal WSD impl name
    		String wsdlName = wsdSvcName.getParameter("wsdl");
    		String xsdName = wsdSvcName.getParameter("xsd");
    		if(xsdName != null) {
    			printXSD(responseAdapter, service, wsd, wsdSvcName, xsdName);
    		}else {	
    			printWSDLUsingAxis(requestAdapter, responseAdapter, service, wsdlName);
    		}
		}
		else {
			// With neither an Axis service nor a descriptor, a WSDL_SERVICE_NOT_FOUND fault is
			// thrown; with only a descriptor, validateAndReturnWSDL is called so its exceptions
			// propagate, and nothing is written to the response here.
			if (wsd == null) {
				NSException se = new NSException(
						SOAPExceptionBundle.class,
						SOAPExceptionBundle.WSDL_SERVICE_NOT_FOUND,
						"",serviceName);
				throw AxisFault.makeFault(se);
			}
			
			wsd.validateAndReturnWSDL();
		}
	}
	
	/**
	 * Retrieves service name from URI.
	 *  
	 * @param uri
	 * @return String
	 */
	private static String getServiceNameFromUri(String uri) {
	    // "/ws/Foo.wsdl" has no '?', so the text after the last slash is kept and the last five
	    // characters are dropped, giving "Foo"; for "/ws/Foo?wsdl" the query is cut off first,
	    // also giving "Foo".
	    int questionIdx = uri.indexOf('?');
	    
	    if (questionIdx < 0) {
	        return uri.substring(uri.lastIndexOf("/") + 1, uri.length() - 5);
	    } else {
	        String mainuri = uri.substring(0, questionIdx);
	        return mainuri.substring(mainuri.lastIndexOf("/") + 1);
	    }
	}
	
	private void printWSDLUsingAxis(AxisHttpRequest requestAdapter, AxisHttpResponse responseAdapter, 
			AxisService service, String wsdlName) throws AxisFault, SocketException{
		// Status and content type are set before writing; the host from the Host header is passed
		// so Axis can write addresses in the WSDL that match the requested host.
		responseAdapter.setStatus(200);
		responseAdapter.setContentType("text/xml");
		if (wsdlName == null) {
			service.printWSDL(responseAdapter.getOutputStream(),
					getHost(requestAdapter));
		} else {
			service.printUserWSDL(responseAdapter.getOutputStream(),
					wsdlName,
					getHost(requestAdapter)); 
		}
	}
	
	private void printXSD(AxisHttpResponse responseAdapter,
			AxisService service,
			NSWSDescriptor wsd,
			WSDServiceName wsdSvcName,
			String xsdName) throws AxisFault{
		 try {
			responseAdapter.setStatus(200);
			responseAdapter.setContentType("text/xml");
			// With a descriptor, the WSDL bytes for the import location are written and the stream
			// is flushed and closed; without one, Axis prints the named schema. Any exception is
			// wrapped in an AxisFault.
			if(wsd != null) {
	    		responseAdapter.getOutputStream().write
	    			(wsd.writeWSDLAsBytes(wsdSvcName.getWSDLImportLocation()));
	    		responseAdapter.getOutputStream().flush();
	    		responseAdapter.getOutputStream().close();
	    	} else {
	    		service.printXSD(responseAdapter.getOutputStream(),
	    				xsdName);
	    	}
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	} 
	
	private void setTransportCredentials(MessageContext msgContext, HTTPRequest request, HTTPState state) {
		
		final HttpHeader header = request.getHeader();
		
		// cache any authorization header info for JAAS conversion later
		// note this might legitimately be null in certain situations (i.e.
		// doing SSL client auth)

		Object auth = header.getFieldValue("Authorization");
		
		// Credentials are created only when there is an Authorization header or a certificate
		// chain. For example, a client-certificate request with no header gets credentials holding
		// only the chain, and a request with neither gets no "TransportCredentials" property.
		TransportCredentials transportCreds = null;
		
		if (auth != null) {
			transportCreds = new TransportCredentials();
			transportCreds.addHeader("Authorization", (String) auth);
		}
		X509Certificate[] certs = state.getCertificateChain();
		if (certs != null) {
			if (transportCreds == null) {
				transportCreds = new TransportCredentials();
			}
			transportCreds.setCertificateChain(certs);
			// The chain is also stored under its own key, separately from the credentials object.
			msgContext.setProperty("https.client.cert.key", certs);			
		}
		if (transportCreds != null)
			msgContext.setProperty("TransportCredentials", transportCreds);	
		
	}
	
	/**
	 * Appends a trailing slash only; unlike getEPRsForService it does not add a leading one.
	 */
	private String getSvcContextPath(MessageContext msgContext) {
		ConfigurationContext  configurationContext = msgContext.getConfigurationContext();
		String svcContextPath = configurationContext.getServiceContextPath();
		if(!svcContextPath.endsWith("/"))
			svcContextPath = svcContextPath + "/";
		return svcContextPath;
	}
	
    private void writeServices (AxisHttpResponse response) throws IOException{
    	
        // The deployed services' page comes first, and the cached client services' page is
        // appended only when a client configuration context exists; both are written as UTF-8 to
        // match the page's charset meta tag.
        final WebServicesModule wsModule =
            (WebServicesModule)Server.getWebServicesInjector().getInstance(WebServicesModule.class);
        
        String s = getServicesHTML(
        		(ConfigurationContext)wsModule.getAxisConfigContext(), "Deployed");
        
        if (wsModule.getClientAxisConfigContext() != null) {
        	s += getServicesHTML(
        			(ConfigurationContext) wsModule.getClientAxisConfigContext(), "Cached Client");
        }
		
		response.setStatus(200);
		response.setContentType("text/html");

		final OutputStream out = response.getOutputStream();
		out.write(EncodingUtils.getBytes(s,"UTF-8"));
	}
    
    /*
     * Returns an HTML page listing the services and faulty services of the
     * given configuration.
     */
    public static String getServicesHTML(
    	ConfigurationContext configurationContext,
    	String headerName)
    {
		// Builds the page by string concatenation: a table of services with WSDL links and their
		// operations, then a table of faulty services by name. When both maps are empty or null,
		// status stays false and a "no services deployed" message is added instead.
		String temp = "";

		Map<String, AxisService> services = 
			configurationContext.getAxisConfiguration().getServices();
		
		Hashtable<String, String> erroneousServices = 
			configurationContext.getAxisConfiguration().getFaultyServices();
        
		boolean status = false;
        List<String> tblCols = new ArrayList<String>();

		temp += getHTMLHeader();
		
		if (services != null && !services.isEmpty()) {
			status = true;
			Collection<AxisService> serviceCollection = services.values();
            tblCols.add("Service Name");
            tblCols.add("Operations");
            temp += getTableHeader(headerName+" Services",tblCols);
			for (Iterator<AxisService> it = serviceCollection.iterator(); it.hasNext();) {
				AxisService axisService = (AxisService) it.next();
                // Services backed by a descriptor link to their URL-encoded service name and show
                // the NCName; all others link to and show the raw Axis name, each followed by
                // "?wsdl".
                WSDServiceName serviceName = new WSDServiceName(axisService.getName());
				Iterator<AxisOperation> iterator = axisService.getOperations();
				
				temp += "<tr>";
		        if(Namespace.getWebServiceDescriptor(serviceName.getWsdNSName()) != null)
		        	temp += addSerivceNameTD("<a href=\"" + StringDT.URLEncode(serviceName.getServiceName()) + "?wsdl\">" + serviceName.getNCName() + "</a>");
		        else
		        	temp += addSerivceNameTD("<a href=\"" + StringDT.URLEncode(axisService.getName()) + "?wsdl\">" + axisService.getName() + "</a>");
				if (iterator.hasNext()) {
					String tempOperations = "";
					while (iterator.hasNext()) {
						AxisOperation axisOperation = (AxisOperation) iterator.next();
						// Each operation's local name ends with a newline, and the pre element
						// shows one operation per line.
						tempOperations += axisOperation.getName().getLocalPart()+"\n";
					}
	                temp += addOperationsTD(tempOperations);                    
	              } else {
					temp += addOperationsTD("No operations specified for this service");
				}
				temp += "</tr>";
				temp += "<script>swapRows();</script>";
			}
		}
        temp = temp + getTableFooter();
        temp = temp + "<BR>";
        tblCols.clear();

		if (erroneousServices != null && !erroneousServices.isEmpty()) {
			status = true;
            tblCols.add("Service Name"); 
            temp += getTableHeader(headerName+" Faulty Services",tblCols);
			// Only the keys of the faulty-services table are shown.
			Enumeration<String> faultyservices = erroneousServices.keys();
            while (faultyservices.hasMoreElements()) {
				String faultyserviceName = (String) faultyservices.nextElement();
				temp += "<tr>";
				temp += addSerivceNameTD(faultyserviceName);
				temp += "</tr>";
                temp += "<script>swapRows();</script>";
			}
			temp = temp + getTableFooter();
			temp = temp + "<BR>";
            tblCols.clear();
		}
		if (!status) {
			temp += "<table><tr><td class='message' colspan='2'>There are no services deployed.</td></tr></table>";
		}
		temp += getHTMLFooter();
		return temp;
	}

	
	public void destroy() {
		
		try {
			// Terminates the shared static context; an AxisFault is logged, not thrown, so
			// shutdown continues.
			if (configContext != null)
				configContext.terminate();
		} catch (AxisFault e) {
			Server.logError(e);
		}
	}

	public EndpointReference getEPRForService(String serviceName, String ip) throws AxisFault {
		// Whether a descriptor exists for the name decides which listeners PortRegistry returns;
		// the first endpoint reference is used, or null when there is none.
		boolean wsdExists = (new WSDServiceName(serviceName).getWSDName() != null);
		
		return getEPRForService(serviceName, ip, PortRegistry.getHttpListener(wsdExists), configContext, getRedirectLocation());
	}

	public static EndpointReference getEPRForService(
		String serviceName, String ip, ServerListenerIf[] listener, ConfigurationContext configContext, String redirectURL) 
		throws AxisFault 
	{
		EndpointReference[] refs = getEPRsForService(serviceName, ip, listener, configContext, redirectURL);
		EndpointReference retval = null;
		if (refs != null && refs.length > 0)
			retval = refs[0];
		return retval;
	}
	
	public EndpointReference[] getEPRsForService(String serviceName, String ip) throws AxisFault {
		boolean wsdExists = (new WSDServiceName(serviceName).getWSDName() != null);
		return getEPRsForService(serviceName,ip,PortRegistry.getHttpListener(wsdExists), configContext, getRedirectLocation());
	}

	public static EndpointReference[] getEPRsForService(
		String serviceName, String ip, ServerListenerIf[] listeners, ConfigurationContext configContext, String redirectURL) 
		throws AxisFault 
	{
		// Produces at most one reference per listener, skipping non-HTTP listeners and, when no
		// descriptor exists, regular internal listeners; null references are dropped, so the
		// result may be empty but is never null.
		ArrayList<EndpointReference> retval = new ArrayList<EndpointReference>();
		boolean wsdExists = (new WSDServiceName(serviceName).getWSDName() != null);
		for (ServerListenerIf listener : listeners) {
			/*
			 * only HTTP listeners; regular internal listeners only when a WSD exists
			 */
			if (!(listener instanceof HTTPServerListenerIf))
				continue;
			if (!wsdExists && ((HTTPServerListenerIf)listener).isRegularInternalListener())
				continue;
			EndpointReference epr = getEPRsForService(serviceName, listener, configContext, ip, redirectURL);
			if (epr != null)
				retval.add(epr);
		}
		return retval.toArray(new EndpointReference[retval.size()]);
	}

	private static String getHostName(ServerListenerIf listener, String hostName) {
		// With no bindAddress, the canonical name of the current socket's local address is used,
		// falling back to the local host when the name is null or "localhost"; with a bindAddress,
		// that address's canonical name is used. A failed lookup is logged and the earlier
		// hostName is kept.
		Values v = listener.getProperties();
		String bindAddress = v.getString("bindAddress");
		if (bindAddress == null) {
			//
			// ip passed in is often localhost which is not visible by other iaps. see if we can
			// get the actual IP so that we can publish a valid ip location
			//
			InvokeState state = InvokeState.getCurrentState();
			if (state != null) {
		    	// The protocol info is assumed to be an HTTPState whenever an invoke state is
		    	// present.
		    	HTTPState httpState = (HTTPState) state.getProtocolInfoIf();
                if(httpState.getSocket()!=null) {
                    hostName = httpState.getSocket().getLocalAddress().getCanonicalHostName();
                }
            }
		    if (hostName == null || hostName.equalsIgnoreCase("localhost")) {
                try {
					hostName = Config.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException e) {
					Server.logError(e);
				}
            }
		} else {
		    // bound to a specific IP address
		    try {
				hostName = InetAddress.getByName(bindAddress).getCanonicalHostName();
			} catch (UnknownHostException e) {
				Server.logError(e);
			}
		}
		return hostName;
	}
	
	public static EndpointReference getEPRsForService(
		String serviceName, ServerListenerIf listener, ConfigurationContext configContext, String ip, String redirectURL)
	{
		String svcContextPath = configContext.getServiceContextPath();
        if(!svcContextPath.startsWith("/"))
            svcContextPath = "/" + svcContextPath;
		if(!svcContextPath.endsWith("/"))
			svcContextPath = svcContextPath + "/";
        
		EndpointReference retval = null;
		
		if (redirectURL != null) {
			retval = new EndpointReference(redirectURL + svcContextPath + serviceName);
		}
		else if (listener != null) {
			int port = listener.getPort();
			String protocol = listener.getProtocol();
			String hostName = getHostName(listener, ip);
			try {
				URL url = new URL(protocol, hostName, port, svcContextPath + serviceName);
				retval = new EndpointReference(url.toString());
			} catch (MalformedURLException e) {
				// no EPR for this listener
			}
		}
		return retval;
	}

	public SessionContext getSessionContext(MessageContext messageContext) {
		// No session context is kept for this transport.
		return null;
	}

	public void init(ConfigurationContext axisConf,
			TransportInDescription transprtIn) throws AxisFault {
		// Only the first call stores the context, name and description and registers this instance
		// with the root web services handler; later calls leave everything unchanged.
		if(configContext == null){
			configContext = axisConf;
            transportInName = transprtIn.getName();
            desc = transprtIn;
            
            HTTPRootWebServicesHandler.setHTTPTransportListener(this);
		}
	}

	public String getRedirectLocation() {
		// Returns the "redirectLocation" parameter's value as a String, or null when the parameter
		// is absent.
		String redirectLocation = null;
		Parameter p = desc.getParameter("redirectLocation");
		if (p != null)
			redirectLocation = (String) p.getValue();
		return redirectLocation;
	}
	
	

	/**
	 * Nothing to start or stop; requests arrive through process, not a listener loop of this
	 * class.
	 */
	public void start() throws AxisFault {	
	}

	public void stop() throws AxisFault {
	}
	

	/**
	 * Lets Axis2 wait for and signal a response on one request: acknowledgeMessage,
	 * signalResponseReady and signalFaultReady each count down the latch and set the status, and
	 * awaitResponse blocks until that happens.
	 */
	class SimpleHTTPRequestResponseTransport implements RequestResponseTransport {

        /**
         * A count of one makes it one-shot: after the first signal, every later awaitResponse
         * returns at once.
         */
        private CountDownLatch responseReadySignal = new CountDownLatch(1);

		/**
		 * Starts as WAITING; doService compares it with SIGNALLED after the invocation.
		 */
		RequestResponseTransportStatus status = 
			RequestResponseTransportStatus.WAITING;
		
		/**
		 * Set before the latch is released, so a waiter woken by signalFaultReady sees it and
		 * throws it.
		 */
		AxisFault faultToBeThrownOut = null;
		
		private boolean responseWritten = false;

		public void acknowledgeMessage(MessageContext msgContext)
				throws AxisFault {
			
			status = RequestResponseTransportStatus.ACKED;
			responseReadySignal.countDown();
		}

		public void awaitResponse() throws InterruptedException, AxisFault {
			
			responseReadySignal.await();
			
            if (faultToBeThrownOut != null)
                throw faultToBeThrownOut;
		}

		public void signalResponseReady() {
			
			status = RequestResponseTransportStatus.SIGNALLED;
			
            responseReadySignal.countDown();
		}
		
		public RequestResponseTransportStatus getStatus() {
			return status;
		}

		public void signalFaultReady(AxisFault fault) {
			
			faultToBeThrownOut = fault;
			
			signalResponseReady();
		}
		
        public boolean isResponseWritten() {
            return responseWritten;
        }

        public void setResponseWritten(boolean responseWritten) {
            this.responseWritten = responseWritten;
        }
	}
	

	/**
	 * The Host header is split into host and port, and the trimmed first part is returned; for
	 * example, "host1:8080" gives "host1". The result is null when the header is absent or splits
	 * into no parts.
	 */
	public String getHost(AxisHttpRequest request) throws SocketException {
        String host = null;
		/*
		 * Every HTTP/1.1 request message MUST contain Host information
		 */
		Header hostHeader = request.getFirstHeader("host");
		
		if (hostHeader != null) {
            String[] parts = IPAddressUtil.splitHostAndPortString(hostHeader.getValue());
            if(parts.length > 0) {
	            host = parts[0].trim();
			}
        }
		
        return host;
	}
	
    /**
     * Opens the page with no-cache and UTF-8 meta tags and loads the stylesheet and script from
     * /WmRoot, which define the writeTD, swapRows and resetRows functions the table markup calls.
     */
    private static String getHTMLHeader()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("<html>");
    	sb.append("<head>");
    	sb.append("<meta http-equiv='Pragma' content='no-cache'>");
    	sb.append("<meta http-equiv='Content-Type' content='text/html; charset=UTF-8'>");
    	sb.append("<meta http-equiv='Expires' content='-1'>");
    	sb.append("<title>Axis2 : Services</title>");
    	sb.append("<link rel='stylesheet' type='text/css' href='/WmRoot/webMethods.css'></link> ");
        sb.append("<script src='/WmRoot/webMethods.js'></script>");
    	return sb.toString();
    }
    
    private static String getHTMLFooter()
    {
    	StringBuilder sb = new StringBuilder();
        sb.append("</head>");
        sb.append("</html>");
        return sb.toString();
    }
    
    /**
     * A heading row spans every column, then one row of column titles follows; for example, two
     * columns give colspan='2'. A null list gives zero columns.
     */
    private static String getTableHeader(String heading, List<String> cols)
    {
    	int noOfCols = 0 ;
    	if(cols != null)
    		noOfCols = cols.size();
        
        StringBuilder sb = new StringBuilder();
        sb.append("<table class='tableView' width='50%'>");
        sb.append("<tr><td class='heading' colspan='" + noOfCols + "'>" + heading + "</td></tr>");        
        sb.append("<tr>");
        for(int i = 0;i<noOfCols;i++){
        	sb.append("<td class='oddcol-l'>" + (String)cols.get(i) + "</td>");
        }
        sb.append("</tr>");
        return sb.toString();
    }
    
    /**
     * Closes the table and calls resetRows, pairing with the swapRows call written after each row.
     */
    private static String getTableFooter()
    {
    	StringBuilder sb = new StringBuilder();
        sb.append("</table>");
        sb.append("<script>resetRows();</script>");
        return sb.toString();
    }
    
    /**
     * The opening cell is written by the writeTD script call, so this string adds only the content
     * and the closing td tag.
     */
    private static String addSerivceNameTD(String needToAppend)
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("<script>writeTD('row-l');</script>");
    	sb.append(needToAppend);
        sb.append("</td>");
        return sb.toString();
    }
    
    /**
     * Wraps the content in a fixed-width pre block so the newline-separated operation names each
     * appear on their own line.
     */
    private static String addOperationsTD(String needToAppend)
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append("<script>writeTD('row-l');</script>");
    	sb.append("<pre class='fixedwidth'>" + needToAppend + "</pre>");    
        sb.append("</td>");
        return sb.toString();
    }
	
}
