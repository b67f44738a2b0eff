/*
 * Entry point for web service requests over HTTP. It checks that the web services feature is
 * available and looks up the service descriptor named by the URL. It then tags the current
 * invocation with the SOAP category and service name, and enforces listener port access. Finally
 * it hands the request to either the built-in HTTPWebServicesHandler or the registered transport
 * listener. The listener is static and shared by every instance; until setHTTPTransportListener
 * supplies one, every request goes to the built-in handler.
 */
package com.wm.app.b2b.server;

import com.zallador.is.monitor.api.ApiCategory;
import com.zallador.msc.Features;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.wm.app.b2b.server.wss.PortRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.util.Config;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.namespace.QName;

public class HTTPRootWebServicesHandler implements HTTPHandler {

	protected HTTPWebServicesHandler _71x_StyleHandler;
	protected static HTTPTransportListener wsStackHandler;
	
	public HTTPRootWebServicesHandler() {
		super();
		_71x_StyleHandler = new HTTPWebServicesHandler();
		
	}

	@Override
	public boolean process(ProtocolState state) throws IOException, AccessException {
        // Runs before any URL parsing, so an unavailable feature ends in NotFoundException.
        if (!Features.isAvailable("WebServices"))
            throw new NotFoundException(Features.getExceptionMessage("WebServices"));
        
		String request = state.getReqHdr().getRequestUrl(); 
		WSDServiceName uriDesc = new WSDServiceName(request);
    		String name = uriDesc.getServiceName();
    		
    		// Stays empty when the socket or its remote address is unavailable. It is used only in
    		// security log entries.
    		String sourceAddress = "";
    
        if(state != null && state.getSocket() != null && state.getSocket().getRemoteSocketAddress() != null)
        	sourceAddress = state.getSocket().getRemoteSocketAddress().toString();
    		
		NSWSDescriptor theWSD = null;
		// Without a service name in the URL, no lookup or port check takes place and theWSD stays
		// null. That routes the request to the transport listener if one is registered.
		if (name != null && name.length() > 0) {
			theWSD = Namespace.getWebServiceDescriptor(uriDesc.getWsdNSName());
			if (theWSD != null) {
				InvokeState invokeState = InvokeState.getCurrentState();
				if (invokeState != null && theWSD != null) {
					ProtocolInfoIf pi = invokeState.getProtocolInfoIf();
					if (pi != null) {
						pi.setProtocolProperty("apicat", ApiCategory.API_SOAP.name());
						QName origin = theWSD.getServiceName();
						if (origin != null) {
							pi.setProtocolProperty("origin", origin.toString());
						}
					}
				}
				// With a known descriptor, the check uses the descriptor name and skips the test
				// that the listener is a registered HTTP or HTTPS port.
				portCheck(uriDesc.getWsdNSName(), true, sourceAddress);
			} else if(Config.getBooleanProperty(true, "watt.server.portAccess.axis2")){
					// For an unknown descriptor, the raw request URL serves as the name. The check
					// runs only while this property, true by default, stays on.
					portCheck(NSName.create(request), false, sourceAddress);
			}		
		}
	
		boolean retval = false;
		
		if(use71xStack(uriDesc, theWSD))
			retval = _71x_StyleHandler.process(state);
		else
			retval = wsStackHandler.process(state);
		
		return retval;
	}
	
	/**
	 * Returns true to pick the built-in handler. No listener means built-in, and no descriptor
	 * means the listener. A descriptor in compatibility mode goes built-in. Otherwise the request
	 * goes to the listener, except that a WSDL request for a descriptor that is not inbound goes
	 * built-in.
	 */
	protected boolean use71xStack(WSDServiceName uriDesc, NSWSDescriptor theWSD) {
		if(wsStackHandler == null)
			return true;
		if(theWSD == null)
                        return false;
		if ((theWSD != null) &&
			(theWSD.isCompatibilityModeEnabled() == false) ) {
				if ((theWSD.isInbound() == false) &&
						(uriDesc.isWsdlOnDemand())) {
						// WSDL request for a non-inbound descriptor, use 71x-style handler
					return true;
				}
				return false;
		}
		
		return true;
	}
	
	 /**
	  * Throws PortAccessException when access is refused, after writing a security log entry if
	  * that log is enabled. The log message id depends on InvokeState.isRGConnection and on
	  * whether the external client IP property is on.
	  */
	 private void portCheck(NSName name, boolean wsdExists,
	            String sourceAddress) throws PortAccessException {
	        InvokeState iState = InvokeState.getCurrentState();
	        String listenerkey = iState.getListenerKey();
	        boolean rgConnection = InvokeState.isRGConnection();
	        boolean clientIPEnabled = Config.getBooleanProperty(false,
	                "watt.server.securityLog.eg.enableExternalClientIP");
	        if (!wsdExists) {
	            String[] httpKeys = PortRegistry.getAllHttpPortKeys();
	            String[] httpsKeys = PortRegistry.getAllHttpsPortKeys();
	            List<String> listOfHTTPKey = Arrays.asList(httpKeys);
	            List<String> listOfHTTPSKey = Arrays.asList(httpsKeys);
	            // A listener key found among neither the HTTP nor the HTTPS port keys is refused
	            // before the per-service check.
	            if (!listOfHTTPKey.contains(listenerkey)
	                    && !listOfHTTPSKey.contains(listenerkey)) {
	                if (AuditLogManager.isSecurityLogEnabled()) {
	                    if (rgConnection && !clientIPEnabled) {
	                        AuditLogManager.securityLog("AUTHORIZATION", "231",
	                                "FAILURE",
	                                new Object[] { name, listenerkey, sourceAddress });
	                    } else {
	                        AuditLogManager.securityLog("AUTHORIZATION", "412",
	                                "FAILURE",
	                                new Object[] { name, listenerkey, sourceAddress });
	                    }
	                }
	                throw new PortAccessException(
	                        WebServiceStackExceptionBundle.ACCESS_DENIED);
	            }
	        }
	        // Applies in both cases: the listener must grant access to this name.
	        if (!PortManager.hasAccess(listenerkey, name)) {
	            if (AuditLogManager.isSecurityLogEnabled()) {
	                if (rgConnection && !clientIPEnabled) {
	                    AuditLogManager.securityLog("AUTHORIZATION", "231",
	                            "FAILURE",
	                            new Object[] { name, listenerkey, sourceAddress });
	                } else {
	                    AuditLogManager.securityLog("AUTHORIZATION", "412",
	                            "FAILURE",
	                            new Object[] { name, listenerkey, sourceAddress });
	                }
	            }
	            throw new PortAccessException(
	                    WebServiceStackExceptionBundle.class,
	                    WebServiceStackExceptionBundle.ACCESS_DENIED,
	                    null);
	        }
	    }
	 
	 /**
	  * Replaces the listener for all instances. Passing null sends every later request back to the
	  * built-in handler.
	  */
	 public static synchronized void setHTTPTransportListener(HTTPTransportListener listener) {
		 wsStackHandler = listener;
	 }
}
