package com.wm.app.b2b.server;

import com.zallador.is.rest.RestHandlerFactory;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.net.socket.ISocketFactory;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.ValidationsUtil;
import com.wm.util.Values;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPDispatch extends Dispatch {
	public static final int HTPSLS0021 = 21;
	public static final int HTPSLS0022 = 22;
	public static final int HTPSLS0023 = 23;

    public static final String INVOKE_DIRECTIVE = "invoke";
    static final boolean DEBUG = false;  // debug flag

    static Date date;

    // map of all the handlers currently available
    public static Map<String, HTTPHandler> httpHandlers;

    static HTTPHandler defaultHandler;

    // failed login count
    static int gLoginFailures;

    static long gLastDeny;

    protected HTTPServerListenerIf listener;  // who listens for us

    public static void init() {
        initHandlerMap();
        // register default HTTP handlers
        // the invoke handler could be registered under several strings/aliases
	HTTPHandler invokeHandler = new HTTPInvokeHandler();

        // directives are always stored lower case
        addHandler(INVOKE_DIRECTIVE, invokeHandler);

        String directive = System.getProperty("watt.server.invokeDirective");
        if (directive != null && directive.length() > 0) {
            if (!directive.equals(INVOKE_DIRECTIVE)) {
                addHandler(directive, invokeHandler);
            }
        }

        // register default document handler
        HTTPDocHandler.init();
        defaultHandler = new HTTPDocHandler();

        // direct service invocation messaging handler - (Proprietary)
        addHandler(HTTPMessageHandler.DEFAULT_INVOKE_DIRECTIVE, new HTTPMessageHandler());

        // use SOAP to run messaging service ...
        addHandler(SOAP.getSOAPdirective(), new HTTPSOAPHandler());
        // register REST handler
		
		RESTHandler restHandler = new RESTHandler();
        addHandler("rest", restHandler);
        directive = System.getProperty("watt.server.RESTDirective");
        if (directive != null
                && directive.length() > 0
                && !directive.equals("rest")) {
            addHandler(directive, restHandler);
        }

        // register REST V2 handler
        RESTHandlerV2 restHandlerV2 = new RESTHandlerV2();
        addHandler("restv2", restHandlerV2);
        directive = System.getProperty("watt.server.RESTDirective.V2");
        if (directive != null
                && directive.length() > 0
                && !directive.equals("restv2")) {
            addHandler(directive, restHandlerV2);
        }
        // register rad handler.
        addHandler("rad", new RestHandlerFactory());

        // register handler to handle dynamic web services
        addHandler("ws", new HTTPRootWebServicesHandler());
        
        //register handler to handle old WebServices Style
        addHandler("oldws", new HTTPWebServicesHandler());

        // clear login failure data
        gLoginFailures = 0;
    }

    /**
     * Initialize the internal HTTP handler map.
     */
    private static void initHandlerMap() {
        if (httpHandlers == null) {
            httpHandlers = new ConcurrentHashMap<String, HTTPHandler>(8);
        }
    }

    /**
     * Add an HTTP handler for an initial URL directive.
     * @param key name of the directive that identifies the handler
     * @param h handler
     */
    public static void addHandler(String key, HTTPHandler h) {
        initHandlerMap();
        httpHandlers.put(key.toLowerCase(), h);
    }

    public static void removeHandler(String key) {
        httpHandlers.remove(key.toLowerCase());
    }

    public static HTTPHandler getHandler(String key) {
        HTTPHandler handler = null;

        if (key != null) {
            handler = httpHandlers.get(key.toLowerCase());
        }

        return handler;
    }

    public HTTPDispatch(Socket conn, String listenerKey, Values cxt)
    throws IOException {
        super(conn, listenerKey, cxt);
        this.listener = (HTTPServerListenerIf) ListenerAdmin.getListener(listenerKey);
        if (this.listener != null && ( this.listener.isRegularInternalListener())){
              this.isRGConnection = true;
        } else {
        	this.isRGConnection = false;
        }
    }

    protected void handleConnectionClose(Socket s){
    	if (this.listener != null && ( this.listener.isRegularInternalListener())){
            this.listener.handleConnectionClose(s);
        }
    }
       
    protected boolean handleRequest(boolean doDefault)
    throws IOException, AccessException {
        HTTPHandler handler = getHandler();
        if (handler != null) {

        	// request compression support behind a feature flag
            boolean isReqCompressionSupported = Config.getBooleanProperty(false, "watt.server.http.request.supportCompression");
            if(isReqCompressionSupported){
                String contentEncoding = CompressionScheme.getValidScheme(gState.getRequest().getHeader().getFieldValue("Content-Encoding"));
                if (contentEncoding != null) {
                    // decompression only applies to request types that carry a body
        		    if(gState.getRequestType() != 0 && gState.getRequestType() != 3 && gState.getRequestType() != 5 && gState.getRequestType() != 7) {
			                     // gzip requests to the web services handler are left untouched
			                     if(!(handler instanceof HTTPRootWebServicesHandler) || !contentEncoding.equalsIgnoreCase(CompressionScheme.GZIP.getName())){
			                     		HttpHeader hdr = (HttpHeader) gState.getInvokeState().getProtocolInfoIf().getProtocolProperty("Req_Header");
			                     		if(hdr != null){
			                     		   String contentLength = hdr.getFieldValue("Content-Length");
			                     		   if(contentLength != null && !contentLength.isEmpty() && !"0".equals(contentLength)){
			                                   CompressionScheme.get(CompressionScheme.valueOf(contentEncoding.toUpperCase())).applyOnRequest(gState);
			                     	        }
			                     		}
			                     }
        		   }
                }
            }

            boolean isProcessed = handler.process(gState);

            // response compression support behind a feature flag
            boolean isResCompressionSupported = Config.getBooleanProperty(false, "watt.server.http.response.supportCompression");
            String contentEncoding = gState.getResponse().getHeader().getFieldValue("Content-Encoding");
            if(isResCompressionSupported && ValidationsUtil.isNullOREmpty(contentEncoding)){
            	String acceptEncoding = CompressionScheme.getValidScheme(gState.getRequest().getHeader().getFieldValue("Accept-Encoding"));
                if (acceptEncoding != null) {
	                 CompressionScheme.get(CompressionScheme.valueOf(acceptEncoding.toUpperCase())).applyOnResponse(gState);
                }
            }

            return isProcessed;
        } else if (doDefault) {
            // no specific handler, so use the default document handler
            if (getDefaultHandler().process(gState))
                return true;
        } else {
            // invalid directive, so always return an error
            throw new HttpFormatException(HttpMessageBundle.class, "10", "", HttpURLConnection.HTTP_NOT_FOUND);
        }
        return false;
    }

    protected void getState() throws IOException {
        gState = new HTTPState(this.listener);
        gState.initSocket(conn);
        gState.setListenerKey(gListenerKey);
    }


    protected long getLoginFailures() {
        return gLoginFailures;
    }

    protected void setLoginFailures(int value) {
        gLoginFailures = value;
    }

    protected void incLoginFailures() {
        gLoginFailures++;
    }

    protected long getLastDeny() {
        return gLastDeny;
    }

    protected void setLastDeny(long value) {
        gLastDeny = value;
    }

    protected HTTPHandler getDefaultHandler() {
        return defaultHandler;
    }

    protected HTTPHandler getHandler() {
        String url = gState.gReqUrl;

        int slash = url.indexOf("/");

        String directive = url;

        if (slash > -1) {
            directive = url.substring(0, slash);
        }

        return httpHandlers.get(directive.toLowerCase());
    }

    protected void handleHandshake() throws IOException {
        if (!firsttime) {
            return;
        }
        firsttime = false;
        if (this.listener.isSSL()) {
            ISocketFactory sf = this.listener.getSocketFactory();
            // if it is internal listener ( management ) then we don't force JSSE to authenticate client.
            boolean doesClientAuth = !(this.listener.isRegularInternalListener());
            try {
                // handle the handshake separately for JSSE
                if (sf instanceof JSSESecureSocketFactory) {
                    ((JSSESecureSocketFactory) sf).handleHandshake(conn, doesClientAuth);
                }
            } catch(Exception e) {
            	throw new IOException(e.getMessage());
            }
        }
    }
    

	@Override
	protected String getRGClient() {
		return this.gState.getClientHost();
	}
}
