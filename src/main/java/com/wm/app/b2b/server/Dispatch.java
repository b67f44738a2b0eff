/*
 * Serves HTTP requests arriving on one accepted socket. run() loops once per request while the
 * connection is kept alive. Each pass reads the header, checks IP access, does the handshake and
 * CORS, then routes by request type through the per-port directive rules to the subclass's
 * handleRequest. Exceptions become HTTP status codes; authentication failures also feed the
 * lockout, failure-count, alert, audit and alarm paths. A finally block decides whether to keep or
 * kill the session, sends the response, logs it and emits dispatch events, then clears gState. The
 * loop repeats until gState.gLoop is cleared, mainly through forceConnectionClose.
 */
package com.wm.app.b2b.server;

import com.zallador.is.alert.AlertConstants;
import com.zallador.is.cors.CORSConfig;
import com.zallador.is.cors.CORSException;
import com.zallador.is.cors.CORSHandler;
import com.zallador.is.enterprisegateway.EnterpriseGatewayUtil;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayCustomFilterException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.interceptor.HttpInterceptorException;
import com.zallador.is.interceptor.HttpInterceptorManager;
import com.zallador.is.log.HttpLoggerFactory;
import com.zallador.is.monitor.api.API;
import com.zallador.is.oauth.OAuthClientException;
import com.zallador.is.oauth.ResourceServer;
import com.zallador.is.oidc.ThirdPartyAuthRequiredException;
import com.zallador.util.DebugLogger;
import com.talrero.lang.StringExt;
import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.AccountLockedException;
import com.wm.app.b2b.server.accountlocking.AccountLockingManager;
import com.wm.app.b2b.server.auth.UserNotFoundException;
import com.wm.app.b2b.server.csrfguard.CSRFGuardException;
import com.wm.app.b2b.server.event.AlarmEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ServiceDispatchEvent;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.b2b.server.ssllog.SSLSessionLogger;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpFormatException;
import com.wm.net.HttpHeader;
import com.wm.resources.HttpMessageBundle;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.ResourceBundle;

import javax.net.ssl.SSLSocket;

/**
 * Subclasses supply the protocol state (getState must assign gState), the handshake, the request
 * handling and per-connection storage for the deny time and login-failure counters.
 */
public abstract class Dispatch implements Runnable {

    static final boolean DEBUG = false;
    /**
     * Created on first use by getDebugLogger.
     */
    private static DebugLogger dlog = null;

    /** event type */
    private static final String secEventType = "AUTHENTICATION";

    /** success authentication */
    private static final String SUCCESS = "SUCCESS";

    /** fail authentication */
    private static final String FAILURE = "FAILURE";

    /** Secure System Directives */
    private static final String ADMIN_DIRECTIVE = "admin";

    public static final int HTTPDSPTCH0001 = 1;
    public static final int HTTPDSPTCH0002 = 2;
    public static final int HTTPDSPTCH0003 = 3;
    public static final int HTTPDSPTCH0004 = 4;
    public static final int HTTPDSPTCH0005 = 5;
    public static final int HTTPDSPTCH0006 = 6;
    public static final int HTTPDSPTCH0012 = 12;

    /**
     * Number of login failures after which an alert is sent; 0 disables the check
     */
    static int        gLoginFailureLimit;

    /**
     * Holds bare directive names and directive-plus-port strings such as "soap5555", built once by
     * initAllowDirective during class initialisation.
     */
    static HashSet<String>   gDirectivesAllowed=null;

    /**
     * Created lazily by getSessionMgr and shared by every Dispatch instance.
     */
    private static SessionManager sessMgr;

    /**
     * indicates if the ssl session properties have already been logged for this
     * connection
     */
    private boolean sslLogged = false;
    /**
     * Must assign gState; run calls it only while gState is still null, that is, on the first
     * request of the connection.
     */
    protected abstract void getState() throws IOException;
    protected abstract HTTPHandler getHandler();
    protected abstract HTTPHandler getDefaultHandler();
    /**
     * The deny-time and login-failure accessors are used only by the AccessException path in run,
     * which counts failures against gLoginFailureLimit.
     */
    protected abstract long getLastDeny();
    protected abstract void setLastDeny(long lastDeny);
    protected abstract long getLoginFailures();
    protected abstract void setLoginFailures(int loginFailures);
    protected abstract void incLoginFailures();
    protected abstract void handleHandshake() throws IOException;
    /**
     * Returning true means the request was handled; false makes run fall into the default branch,
     * which answers 501 and closes the connection.
     */
    protected abstract boolean handleRequest(boolean defaultAllowed) throws IOException, AccessException;

    static {
        // Defaults to 5 when the property is unset; a non-numeric value such as "abc" becomes 0,
        // and 0 or a negative value disables the limit because run checks for a value greater than
        // 0.
        String lf = System.getProperty("watt.server.loginFailureLimit", "5");
        try {
            gLoginFailureLimit = Integer.parseInt(lf);
        } catch (NumberFormatException e) {
            gLoginFailureLimit = 0;
        }
        
        // Runs during class initialisation, so gDirectivesAllowed is built before any instance
        // calls allowed or allowDefault.
        initAllowDirective();
    }
    //
    // protocol context information
    //

    /** Currently running method */
    HTTPState                gState;

    /** conn socket */
    Socket conn;

    /**
     * flag, used to determine if this is the 1st access of keepalive
     */
    boolean                  firsttime = true;

    // This flag must be set to true whenever a "Connection: close" header is included in
    // an HTTP 1.1 response

    boolean needsConnectionCloseHeader = false;

    /**
     * Copied into InvokeState at the start of every loop pass so the handling code on this thread
     * sees it.
     */
    boolean isRGConnection = false;

    String gListenerKey;

    /**
     * True while run is blocked reading the next request header; it goes false once the header has
     * been read and IP access has passed. isWaitingForRequest exposes it to callers.
     */
    boolean isWaitingForRequest = true;

    /**
     * Boolean.getBoolean reads a system property once per instance; when it is true, each request
     * begins with a reset of the audit runtime.
     */
    boolean resetAuditRuntime = Boolean.getBoolean("watt.server.http.auditReset");

    // contains the parameters of interest for the current listener
    Values           gContext;

    /**
     * Only stores the arguments; gState stays null until the first pass of run calls getState.
     */
    public Dispatch(Socket conn, String listenerKey, Values context) {
        this.conn = conn;
        gListenerKey = listenerKey;
        gContext = context;
    }

    /** Checks whether the directive is allowed on the given port */
    protected boolean allowed(String directive, int port) {
        // A listed directive is allowed only on the ports listed after it, while an unlisted
        // directive is allowed everywhere. Example: with the property "soap,5555" the set is
        // {"soap","soap5555"}. Then allowed("soap",5555) is true, allowed("soap",80) is false and
        // allowed("rest",80) is true.
        if (gDirectivesAllowed.contains(directive + port))
            return true;
        return ! gDirectivesAllowed.contains(directive);
    }

    /** Checks whether the default directive is allowed on the given port */
    protected boolean allowDefault(int port) {
        // Applies the same rule to the "default" directive; the result is passed to handleRequest,
        // which decides how to use it.
        if (gDirectivesAllowed.contains("default" + port))
            return true;
        return ! gDirectivesAllowed.contains("default");
    }

    /** method to init the AllowDirective */
    protected static synchronized void initAllowDirective() {
        // Being synchronized, with this null check, makes the set build only once even if called
        // again later.
        if (gDirectivesAllowed != null)
            return;

        // entries starting with a digit are ports of the preceding directive
        String aio = Config.getProperty("watt.server.allowDirective");
        String[] list = Strings.getCSL(aio);
        gDirectivesAllowed = new HashSet<String>();
        if (list != null) {
            String curdir = null;
            for (int i=0; i<list.length; i++) {
                // An entry that starts with a digit is a port and is joined to the last directive
                // seen. Example: "invoke,5555,6666" adds "invoke", "invoke5555" and "invoke6666".
                if (Character.isDigit(list[i].charAt(0))) {
                    gDirectivesAllowed.add(curdir+list[i]);
                } else {
                    curdir = list[i];
                    gDirectivesAllowed.add(curdir);
                }
            }
        }

    }

    /**
     * Finds the port from the listener key and notifies every HTTP listener bound to that port
     * that this dispatcher's connection is closing.
     */
    protected void handleConnectionClose(Socket socket) {
        String portAsString = InvokeState.getPortFromListenerKey(gListenerKey);
        int port = Integer.parseInt(portAsString);
        ServerListenerIf[] listeners = ListenerAdmin.listListeners();
        for (ServerListenerIf listener : listeners) {
            if (listener instanceof HTTPServerListenerIf &&
                    listener.getPort() == port) {
                ((HTTPServerListenerIf)listener).handleConnectionClose(this);
            }
        }
    }

    /**
     * Accepts null and swallows close errors, so it can be called unconditionally after the
     * request loop.
     */
    protected void closeSocket(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
                // ignore
            }
        }
    }

    /**
     * Kept as a protected hook so subclasses can wrap header processing; run calls it after alias
     * resolution and the OPTIONS checks.
     */
    protected void processHeader() throws AccessException, IOException {
        gState.processHeader();
    }


    public void run() {
        // Also set inside the loop, so every request on the connection, including the first, sees
        // this listener's stateless-port setting.
        InvokeState.setStatelessPort(gListenerKey);
        do {
            // These InvokeState values are refreshed on every pass so each keep-alive request is
            // handled with this connection's socket, listener and reverse-gateway flag.
            InvokeState.setCurrentSocket(conn);
            InvokeState.setCurrentListenerKey(gListenerKey);

            // Set the reverse gateway connection flag for this thread
            InvokeState.setRGConnection(isRGConnection);
            InvokeState.setStatelessPort(gListenerKey);

            if(resetAuditRuntime) {
                InvokeState.resetAuditRuntime();
            }
            isWaitingForRequest = true;
            // Used in the finally block to compute the duration reported in the
            // ServiceDispatchEvent and to time the HTTP log entry.
            long   startTime = System.currentTimeMillis();
            // Records the last exception seen anywhere in this pass, including cleanup in the
            // finally block, and is handed to ServiceDispatchEvent.
            Throwable thrownExc = null;
            try {
                // State is created once per connection and reused across keep-alive requests;
                // gState.clear() at the end of each pass resets the per-request data.
                if (gState == null) {
                    getState(); // sets gState
                    // The listener truststore is applied only on SSL listeners that configure one.
                    if (gContext.getBoolean("ssl")) {
                        String trustStore = gContext.getString("trustStore");
                        if (trustStore != null) {
                            gState.setListenerTruststore(trustStore);
                        }
                    }
                }
                // Check to see if this is a reverse invoke request and validate proxy user if exists.
                if(this instanceof HTTPRevInvokeDispatch){
                    // Reverse-invoke dispatchers skip client authentication unless this property
                    // is exactly "true"; any other value, or none, skips it.
                    String proxyMapUserCerts = Config.getProperty("watt.server.revInvoke.proxyMapUserCerts");
                    if(proxyMapUserCerts == null || !proxyMapUserCerts.equals("true")){
                        gState.setSkipClientAuth(true);
                    }
                }

                // Name the thread after the client address
                Thread.currentThread().setName(Strings.cat("HTTP Handler ", gState.getHostAddr()));
                
                // The flag brackets readHeader and checkIPAccess, so a caller polling
                // isWaitingForRequest sees true while the thread waits on an idle keep-alive
                // connection.
                isWaitingForRequest = true;
                gState.readHeader();
                // Runs after readHeader because the check may use the X-Forwarded-For request
                // header.
                checkIPAccess();
                isWaitingForRequest = false;

                //secure: if SSL selected, then perform HANDSHAKE
                handleHandshake();

                // Runs before the request type is examined; a CORSException that reaches the
                // AccessException handler is answered with 403.
                if (CORSConfig.getInstance().isCorsEnabled()) {
                    CORSHandler.getInstance().processRequest(gState);
                }

                // Only the listed request types reach directive routing. Any other value goes
                // straight to the default branch, which answers 501 and closes the connection.
                switch (gState.getRequestType()) {
                case 3: {
                // no response content for this request type
                HTTPResponse response = gState.getResponse();
                // Type 3 suppresses response content and then shares the normal path through the
                // next cases.
                response.setUseContent(false);
                // fall through
            }
            case 0:
            case 1:
            case 2:
            case 5:
            case 6:
            case 8:

                // update the reqUrl before calling processHeader which modifies the URL
                gState.resolveAlias();
                {
                    // determine the currently running directive
                    String directive = gState.getDirective();

                    // Handle OPTIONS requests for non-mediator URLs
                    if (gState.getRequestType() == 5 && !MediatorHelper.isMediatorRequest(gState.getRequestUrl())) {
                    	// only allow options requests for HTTP if that system prop is set
                    	// default is true
                    	String optionsAllowed = System.getProperty("watt.server.http.allowOptions", "true");
                    	// When options are disabled the answer is 405 with a closed connection;
                    	// the break skips processHeader, handleRequest and the default 501.
                    	if(!Boolean.parseBoolean(optionsAllowed)) {
                    		gState.setResponse(HttpURLConnection.HTTP_BAD_METHOD, HTTPMessages.getClientMessage("27"));
                    		requestConnectionClose();
                    		break;
                    	}
                    	// If it is a CORS Pre flight request, skip client authentication.
                    	if (gState.getRequestFieldValue("Access-Control-Request-Method") != null) {
                    		// A request carrying Access-Control-Request-Method is treated as a
                    		// CORS preflight, so client authentication is skipped for it.
                    		gState.setSkipClientAuth(true);
                    	}

                    	// if this is a GraphQL request, only GET and POST are valid
                    	if ((directive != null) && (directive.equals("graphql"))) {
                    		// The break answers with only the Allow header; no handler runs, and
                    		// the finally block sends the response.
                    		gState.setResponseFieldValue("Allow", "GET, POST");
                    		requestConnectionClose();
                    		break;
                    	}

                    	// For other directives, return the Allow header listing the methods
                    	// that we support.
                    	if ((directive != null) && (!directive.equals("rest")) && (!directive.equals(URLAliasAdmin.CUSTOM_REST_DIRECTIVE))
                    			&& (!directive.equals("restv2")) && (!directive.equals(URLAliasAdmin.CUSTOM_RESTV2_DIRECTIVE))
                    			&& (!directive.equals("rad")) && (!directive.equals(ADMIN_DIRECTIVE))) {
                    		// Only the rest, restv2, custom REST, rad and admin directives, and a
                    		// null directive, continue to processHeader and handleRequest. Every
                    		// other OPTIONS request is answered here with a fixed Allow list.
                    		gState.setResponseFieldValue("Allow", "DELETE, GET, HEAD, OPTIONS, POST, PUT");
                    		requestConnectionClose();
                    		break;
                    	}
                    }

                    // Runs after resolveAlias because header processing changes the URL. SSL
                    // session properties are logged right after, at most successfully once per
                    // connection.
                    processHeader();
                    logSSLProps();

                    // The interceptor sees the processed header before the directive checks; an
                    // HttpInterceptorException it throws keeps its own status code in the handler
                    // below.
                    if (HttpInterceptorManager.isEnabled()) {
                    	HttpInterceptorManager.preProcess(gState);
                    }

                    // now if we know who we are, go to appropriate directive handler..
                    int port = gState.gSocket.getLocalPort();
                    // The port is the local port the client connected to, so the same directive
                    // can be allowed on one listener and refused on another.
                    boolean allow = allowed(directive, port);
                    boolean defallow = allowDefault(port);

                    if (!allow) {

                    	if(AuditLogManager.isSecurityLogEnabled()) {
                    		AuditLogManager.securityLog(secEventType, "230", FAILURE, 
                    				new Object[] {directive, port} );    
                    	}
                    	// Thrown as an HttpFormatException so the handler below answers 403,
                    	// closes the connection and marks the header read as failed.
                    	throw new HttpFormatException(HttpMessageBundle.class, "25", "", HttpURLConnection.HTTP_FORBIDDEN);
                    }

                    // The anonymous-request logging and the input flush below run only when the
                    // subclass reports the request as handled.
                    if (handleRequest(defallow)) {

                    	// Off unless the property is set; when it is on, only requests with no
                    	// user name whose URL contains "ws/" are logged.
                    	boolean logAnonymousRequest = Config.getBooleanProperty(
                    			false, "watt.server.securityLog.logAnonymousRequests");

                    	// Log the anonymous request.
                    	if(logAnonymousRequest && AuditLogManager.isSecurityLogEnabled()) {
                    		Object protocolInfo = InvokeState.getCurrentState().getProtocolInfoIf(); 
                    		if ((protocolInfo != null) && (protocolInfo instanceof HTTPState)){
                    			HTTPState httpState = (HTTPState)protocolInfo;

                    			if((httpState != null) && (gState.getUserName() == null) && httpState.getHttpRequestUrl().contains("ws/")) { 
                    				Object[] logValue = { UserManager.getUser(gState.getUserName()), 
                    						httpState.getLocalPort() + " -> '" + httpState.getHttpRequestUrl() + "'"
                    								, httpState.getRemoteAddr() };

                    				AuditLogManager.securityLog("AUTHENTICATION", "411", "SUCCESS", logValue);
                    			}
                    		}
                    	}

                    	// Now check to see if we need to flush the input
                    	HTTPRequest request = gState.getRequest();
                    	Socket socket = gState.getSocket();
                    	// Only type 6 requests get this flush after handling, and only when both a
                    	// request and a socket exist.
                    	if (request != null && socket != null && gState.getRequestType() == 6) {
                    		int prevTimeout = -1;
                    		try {
                    			// lower connection timeout to 50ms to make sure we quickly eat any following
                    			// input.
                    			prevTimeout = socket.getSoTimeout();
                    			// With a 50 ms timeout the loop reads until end of stream or until
                    			// the timeout fires. The timeout is an IOException but not an
                    			// HttpFormatException, so it ends the drain without changing the
                    			// response.
                    			socket.setSoTimeout(50);
                    			InputStream is = request.getInputStream();
                    			byte b[] = new byte[1024];
                    			while (is.read(b) >= 0) {

                    			}
                    		} catch (IOException ioe) {
                    			// Only a malformed request body replaces the response code and
                    			// message and closes the connection.
                    			if (ioe instanceof HttpFormatException) {
                    				gState.setResponse(((HttpFormatException) ioe).getCode(),
                    						((HttpFormatException) ioe).getMessage());
                    				requestConnectionClose();
                    			}
                    		} finally {
                    			// prevTimeout stays -1 if getSoTimeout itself failed, and in that
                    			// case the original timeout is not restored.
                    			if (socket != null && prevTimeout != -1) {
                    				try {
                    					socket.setSoTimeout(prevTimeout);
                    				} catch (IOException ex) {
                    					// do nothing
                    				}
                    			}
                    		}
                    	}

                    	// Leaving the switch here skips the default branch; reaching the default
                    	// from this case means handleRequest returned false.
                    	break;
                    }
                } // end of sub-block
                // fall through when the request was not handled

            default:
                // Closing is chosen because unread request content may remain and a later request
                // on the same stream could not be framed reliably.
                gState.setResponse(HttpURLConnection.HTTP_NOT_IMPLEMENTED,
                        HTTPMessages.getClientMessage("8"));
                // break the connection since it is near impossible to
                // 'flush' the input stream and the request might be a lie
                requestConnectionClose();
                break;
            } // end of switch on request type
            // Only an HTTP/1.0 request that asked for Keep-Alive gets a Keep-Alive response
            // header; HTTP/1.1 keeps alive by default.
            if(needsConnKeepAlive(gState.getRequestHeader())){
                gState.getResponseHeader().addField("Connection","Keep-Alive");
            }
        } catch (IPAccessException ipe) {
                // checkIPAccess raises this for a refused address; the client gets 403 and the
                // connection is not reused.
                requestConnectionClose();
                gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, HTTPMessages.getClientMessage("12"));
            } catch (HttpFormatException e) {
                thrownExc = e;
                requestConnectionClose();
                // Setting gDidReadHeaderFail makes the finally block still send this error
                // response even though no header was read.
                gState.gDidReadHeaderFail = true;
                gState.setResponse(e.getCode(), e.getMessage());
                if (e.getMessage() != null && e.getMessage().contains("ISC.0064.9111")) {
                	// Responses whose message carries that code are marked as HTML.
                	gState.gRespHdr.setField("Content-Type","text/html");
                }
            } catch (HttpInterceptorException e) {
            	thrownExc = e;
            	requestConnectionClose();
            	gState.setResponse(e.getCode(), e.getMessage());
            } catch (AccessException e)  {
            	// Three states: null means no blank-page handling applies, true means the client
            	// is sent to or is already on the blank page, false means the request is for
            	// sessionTimeout_withCSRF.dsp, which still gets a WWW-Authenticate header.
            	Boolean isGettingRedirectedToBlankPage = null;
            	thrownExc = e;
                requestConnectionClose();

               // These flags stop a WWW-Authenticate header from being added for OAuth errors,
               // expired passwords and locked accounts.
               boolean oauthError = false;
               boolean passwordExpired = false;
               boolean accountLocked = false;

               InvokeState invokeState = InvokeState.getCurrentState();
               // An OAuth error recorded during handling is written into the response and then
               // cleared from the invoke state, so it does not carry over to the next request.
               if (invokeState != null && invokeState.getOAuthError() != null) {
                   //error set in oauth handling
                   oauthError = true;
                   boolean sagNoAuth = false;
                   // The presence of this header, whatever its value, is passed to ResourceServer
                   // when it formats the OAuth error.
                   if(gState.getReqHdr().getFieldValue("SAG-Authentication-Not-Required") != null) {
                       sagNoAuth = true;
                   }
                   ResourceServer.getInstance().setOAuthError(gState.gRespHdr, gState.gResponse, invokeState.getOAuthError(), sagNoAuth);
                   invokeState.setOAuthError(null);
               }

            	// The listener's clientAuth mode; "require" and "idProvider" change both the 401
            	// for a bad SID and whether a WWW-Authenticate header is added.
            	String clientAuth = gContext.getString("clientAuth");

                // if they have a SID in the cookie but it is invalid then cleanup session
                if (gState.badSidPresented()) {
            	     Session session = InvokeState.getCurrentSession();
            	     if (session != null) {
            	    	gState.cleanUpSession(session);
            	     }
            	     // no 401 response for an invalid SID when running with idProvider
            	     if( !"idProvider".equals(clientAuth) )
                            gState.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED, HTTPMessages.getClientMessage("2"));
                } else if (e instanceof CSRFGuardException
                		&& (gState.getReqUrl() == null || !gState.getReqUrl().endsWith(".dsp"))) {
                    // if CSRF detected for anything other than a DSP then handle it here
                    gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, HTTPMessages.getClientMessage("13"));
                } else if (e instanceof EnterpriseGatewayCustomFilterException){
                	// Get the complete response message from response header for the custom filter exceptions.
                    String respMsg = gState.getResponseMessage();
                    //If auth failed for custom response write the response payload to the channel
                    HTTPInvokeHandlerUtil.getResponseContentHandler(null, gState);
                    try {
                    	gState.gResponse.write(EncUtil.getNetBytes(respMsg));
                    } catch (IOException ioe) {
                    	Server.logError(ioe);
                    }
                } else if(e instanceof EnterpriseGatewayException) {
                    // The status message uses the request's locale with newline characters
                    // filtered, while the body is the exception's default localized message.
                    String lMsg = e.getLocalizedMessage(gState.getLocale());
                    gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, EncUtil.filterNewLineChars(lMsg));
                    gState.gRespHdr.setField("Content-Type","text/html");
                    // write the error directly to the response body
                    try{
                    	gState.gResponse.write(EncUtil.getNetBytes(e.getLocalizedMessage()));
                    } catch (IOException io ){
                    	Server.logError(io);
                    }
                } else if (e instanceof PortAccessException) {
                    // Port, user-not-found, password-expired and account-locked failures also
                    // discard the current session; the 404 and 405 cases keep it.
                    gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, e.getLocalizedMessage(gState.getLocale()));
                    gState.safeCleanupSession(InvokeState.getCurrentSession());
                } else if (e instanceof UserNotFoundException) {
                    gState.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED, e.getLocalizedMessage(gState.getLocale()));
                    gState.safeCleanupSession(InvokeState.getCurrentSession());
                } else if (e instanceof NotFoundException) {
                    gState.setResponse(HttpURLConnection.HTTP_NOT_FOUND, e.getLocalizedMessage(gState.getLocale()));
                } else if (e instanceof MethodNotAllowedException) {
                    gState.setResponse(HttpURLConnection.HTTP_BAD_METHOD, e.getLocalizedMessage(gState.getLocale()));
                } else if (e instanceof CORSException) {
                    gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, e.getLocalizedMessage(gState.getLocale()));
                } else if (e instanceof ThirdPartyAuthRequiredException) {
                    // no response is set here
                } else if (e instanceof OAuthClientException) {
                    gState.setResponse(HttpURLConnection.HTTP_BAD_REQUEST, e.getLocalizedMessage(gState.getLocale()));
                } else if (e instanceof PasswordExpiredException) {
                	// The message is written both as the status message and as the body.
                	// passwordExpired later suppresses the WWW-Authenticate header.
                	String msg = HTTPMessages.getClientMessage("32");
                	gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, msg);
                    //If auth failed for custom response write the response payload to the channel
                    HTTPInvokeHandlerUtil.getResponseContentHandler(null, gState);
                    try {
                    	gState.gResponse.write(EncUtil.getNetBytes(msg));
                    } catch (IOException ioe) {
                    	Server.logError(ioe);
                    }
                    
                    gState.safeCleanupSession(InvokeState.getCurrentSession());
                    passwordExpired = true;
                } else if (e instanceof AccountLockedException) {
						// Account-locked responses use the shared 403 body from
						// populateAccountLockingResponse; accountLocked suppresses the
						// WWW-Authenticate header.
						populateAccountLockingResponse();
                    gState.safeCleanupSession(InvokeState.getCurrentSession());
                    accountLocked = true;
                } else if (e instanceof ChangeOnLoginException) {
                	// A user who must change the password on login is sent with 303 to /WmAdmin,
                	// and the session is cleaned up.
                	gState.gRespHdr.setField("Location", "/WmAdmin");
                    gState.setResponse(HttpURLConnection.HTTP_SEE_OTHER, "See Other");
                    gState.cleanUpSession(InvokeState.getCurrentSession());
                } else {
		            //Failed to authenticate the user
		            AccountDetails accountDetails = AccountLockingManager.getInstance().processFailedLogin(gState.getUserName());
		            
		            if(AccountLockingManager.getInstance().isAccountLocked(accountDetails)) {
		            	populateAccountLockingResponse();
		            	gState.safeCleanupSession(InvokeState.getCurrentSession());
		            	accountLocked = true;
		            } else if (gState.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
	                    /* Optionally redirect DSP requests to blankdsp.dsp on session
	                     * timeout; other requests get a 401 response.
			             */
			         
			            String reqUrl = gState.getReqUrl();
			            gState.getUrlQuery();
			            Boolean clientTimeDSPsCalled = null;
			            String redirectURL = null;
                                    // When timeout redirection is enabled the URL picks the
                                    // branch. An empty URL leaves the normal 401. blankdsp.dsp is
                                    // already the blank page, so it gets a 401 after cleanup.
                                    // sessionTimeout_withCSRF.dsp also gets a 401 and is marked to
                                    // still get WWW-Authenticate. Any other .dsp page is
                                    // redirected.
                                    if (Boolean.parseBoolean(Config.getProperty("false", "watt.server.clientTimeoutRedirect")))
                                    {
                                        if (reqUrl.isEmpty())
                                        {
                                            clientTimeDSPsCalled = null;
                                        }
                                        else if(reqUrl.endsWith("blankdsp.dsp")) 
                                        {
                                             isGettingRedirectedToBlankPage = true;
                                             gState.safeCleanupSession(InvokeState.getCurrentSession());
                                             clientTimeDSPsCalled = true;
                                        }
                                        else if(reqUrl.endsWith("sessionTimeout_withCSRF.dsp")) 
                                        {
                                            isGettingRedirectedToBlankPage = false;
                                            clientTimeDSPsCalled = true;
                                        } 
                                        else if (reqUrl.endsWith(".dsp"))
                                        {
                                            clientTimeDSPsCalled = false;
                                            redirectURL = "/WmRoot/blankdsp.dsp";
                                        }
                                    }
                                    
                                    // Example: a timed-out request for /WmRoot/stats.dsp ends its
                                    // session and gets 302 Found with Location
                                    // /WmRoot/blankdsp.dsp, and no WWW-Authenticate header.
                                    if (clientTimeDSPsCalled != null && clientTimeDSPsCalled == false) 
                                    {   // redirect to the blank page
                                       isGettingRedirectedToBlankPage = true;
                                       Session curSession = gState.getInvokeState().getSession();
                                       gState.cleanUpSession(curSession);
                                       gState.setResponse(HttpURLConnection.HTTP_MOVED_TEMP, "Found");
                                       gState.setResponseFieldValue("Location", redirectURL);
                                    } 
                                    else 
			            {  
			               // A 401 response that may also carry a script redirect to the
			               // configured noAccessURL, written by setNoAccessResponseMessage.
			               gState.setResponse(HttpURLConnection.HTTP_UNAUTHORIZED, e.getLocalizedMessage(gState.getLocale()));
			               gState.safeCleanupSession(InvokeState.getCurrentSession());
			               setNoAccessResponseMessage(gState);
			            }
		            } else if (gState.getResponseMessage() == null || gState.getResponseMessage().equals("OK")) {
		                // Keeps the earlier error code and fills in the message only when none or
		                // a plain "OK" was set.
		                gState.setResponseMessage(e.getLocalizedMessage(gState.getLocale()));
		            }
                }

                // The header step runs for listeners whose clientAuth is neither require nor
                // idProvider, and for the sessionTimeout_withCSRF page on any listener. A
                // blank-page redirect (true) adds nothing.
                if ( ( (! "require".equals(clientAuth)) && (! "idProvider".equals(clientAuth)) )
                                || (isGettingRedirectedToBlankPage != null && isGettingRedirectedToBlankPage == false)) {
                    if (isGettingRedirectedToBlankPage == null)
                    {
                            // (isGettingRedirectedToBlankPage == false) implies the request is for the
                            // sessionTimeout_withCSRF.dsp page, which gets the WWW-Authenticate header as well
                            if (oauthError || passwordExpired || accountLocked) {
                               // ignore adding WWW-Authenticate header as they are not needed in these cases
                            } else {
                                boolean respSet = false;
                                // On an inILive server, a session with tenantID, stageID and a
                                // current user gets 403 and session cleanup instead of an
                                // authentication challenge.
                                if (Server.inILive())
                                {
                                    if (InvokeState.getCurrentSession() != null)
                                    {
                                        String tid = (String)gState.getInvokeState().getSession().get("tenantID");
                                        String sid = (String)gState.getInvokeState().getSession().get("stageID");
                                        User currentUser = gState.getInvokeState().getCurrentUser();
                                        if(tid != null && sid !=null && currentUser != null ){
                                                gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, e.getLocalizedMessage(gState.getLocale()));
                                                gState.safeCleanupSession(InvokeState.getCurrentSession());
                                                respSet = true;
                                        }
                                    }
                                }
                                 
                                if(!respSet) {
                                        gState.checkAndAddWWWAuthHeader();
                                }
                            }
                    } 
                    else if (isGettingRedirectedToBlankPage == false)
                    {
                       gState.checkAndAddWWWAuthHeader();
                    }
                }

                // Failure counting, alerts and audit logging happen only when a user name was
                // supplied; anonymous failures are skipped, and so are a missing resource (404) or
                // method (405), which are no failed logins and keep the session's user.
                if (gState.getUserName() != null && !(e instanceof NotFoundException) && !(e instanceof MethodNotAllowedException)) {

                    // These deny-time and failure-count steps run only for named users and use the
                    // per-connection storage the subclass provides.
                    long now = System.currentTimeMillis();
                    long lastDeny = getLastDeny() > 0 ? now - getLastDeny() : 0;
                    setLastDeny(lastDeny);

                    Session session = InvokeState.getCurrentSession();
                    // Marks the session so later code can see that its last authentication failed.
                    if( session != null ) session.setLastAuthFailed(true);

                    // Once the counted failures exceed the limit, the counter goes back to 0 and
                    // one mail and one alert are sent. With the default limit of 5, the sixth
                    // counted failure triggers them.
                    if (gLoginFailureLimit > 0) {
                        if (lastDeny < gLoginFailureLimit) {
                            incLoginFailures();
                        }

                        if (getLoginFailures() > gLoginFailureLimit) {
                            setLoginFailures(0);
                            ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.EmailMessageBundle");
                            String subject = bundle.getString(EmailMessageBundle.LOGIN_FAILURE_SUBJECT);
                            String body = bundle.getString(EmailMessageBundle.LOGIN_FAILURE_BODY);
                            Integer iPort = gState.getLocalPort();
                            String localPort = iPort.toString();
                            Object[] subs = { gState.getUserName(), localPort };

                            // The user name and the local port fill the body's placeholders in
                            // that order.
                            String temp = MessageFormat.format( body, subs );
                            body = temp;
                            Server.sendMail(subject, body);
                            Server.emitAlert(AlertConstants.Channel.Authentication.getId(), 
                                             AlertConstants.Severity.Error, subject, body);
                        }
                    }

                    // This class returns null. A subclass that returns a client adds it to the
                    // logged values and switches the audit and journal message codes.
                    String rgClient = getRGClient();
                    Object[] logVals;
                    if (rgClient == null) {
                        logVals = new String[]{ 
                            gState.getUserName(), 
                            gState.getLocalPort() + " -> '" + gState.getHttpRequestUrl() + "'",
                            gState.getHostAddr()
                        };
                    } 
                    else {
                        logVals = new String[]{ 
                            gState.getUserName(), 
                            gState.getLocalPort() + " -> '" + gState.getHttpRequestUrl() + "'",
                            rgClient, gState.getHostAddr()
                        };
                    }

                    if(AuditLogManager.isSecurityLogEnabled()) {
                        AuditLogManager.securityLog(secEventType, (rgClient == null ) ? "150" : "301", 
                                                    FAILURE, logVals);    
                    }
                    // Written to the journal whether or not the security audit log is enabled.
                    JournalLogger.logCritical((rgClient==null)?2:12, 53, logVals);
                }

                // send notice of alarm exception if needed..
                Session context = InvokeState.getCurrentSession();
                String ssnid = (context != null) ? context.getSessionID() : "system";
                // An invalid session id raises no alarm event; every other AccessException sends
                // one describing the exception type, user, port, client address and message.
                if(!gState.badSidPresented()) {
                	AlarmEvent event = new AlarmEvent(new Date(),
                			gState.getHttpRequestUrl(),
                			ssnid,
                			"type:" + e.getClass().getName() +
                			" user:" + gState.getUserName() +
                			" port:" + gState.getLocalPort() + "'" +
                			" from:" + gState.getHostAddr().toString() +
                			" msg:" + e.getMessage());

                	EventManager.sendEvent(event);
                }
            } catch (IOException e) {
                thrownExc = e;
                // A response code of -1 for socket errors and timeouts tells the finally block not
                // to send anything on the broken connection; other I/O errors answer 500.
                forceConnectionClose();
                if (e instanceof SocketException || e instanceof SocketTimeoutException) {
                    gState.setResponse(-1, e.getMessage());
                } else {
                    gState.setResponse(500, e.getMessage());
                }
            } catch (Throwable e) {
                // Any other failure answers 500 and ends the connection. Only runtime exceptions
                // and errors are also written to the server error log.
                thrownExc = e;
                // dump actual throwable and close the connection...
                forceConnectionClose();

                //log the error
                gState.setResponse(500, e.getMessage());
                JournalLogger.logDebugPlus(3, 3, 53, e.getLocalizedMessage());
                if (e instanceof RuntimeException || e instanceof java.lang.Error) {
                    Server.logError(e);
                }
            } finally {
                long duration = startTime == 0 ? 0 : System.currentTimeMillis()
                        - startTime;

                // determine if the session should be saved or not
                boolean saveSession = true;

                InvokeState state = gState.getInvokeState();

                Session sess = null;
                NSService srvc = null;
                if (state != null) {
                    sess = state.getSession();
                    srvc = state.getService();
                }

                try {
                    // For a new session under a stateless document handler, the web directive and
                    // OpenID requests keep the session. A missing service, a stateless SOAP
                    // service, a stateless BaseService or a stateless session discards it.
                    if (sess != null && gState.isNewSession() && state.isDocHandlerStateless()) {
                        if (gState.getDirective().equals("web")) {
                            saveSession = true;
                        } else if (state.isOpenIDRequest()) {
                            saveSession = true;
                        } else if (srvc == null) {
                            saveSession = false;
                        } else if (state.isSOAPServiceStateless()) {
                            saveSession = false;
                        } else if ( srvc instanceof BaseService && ((BaseService) state.getService()).isStateless() ) {
                            saveSession = false;
                        } else if( state.isStatelessSession() ) {
                            saveSession = false;
                        }
                    } else if (sess != null && gState.isNewSession() && srvc instanceof BaseService && ((BaseService)srvc).isStateless() && ! sess.isKeepSession()) {
                        saveSession = false;
                    }

                    // The invoke state can ask for the socket to close; this is checked here and
                    // again after session handling.
                    if (state.closeSocket()) {
                        requestConnectionClose();
                    }

                    // A response is sent only if the header was read or its reading failed with a
                    // format error. A socket error during readHeader sends nothing.
                    if (gState.gDidReadHeader) {
                        if (connectionShouldClose(gState.getRequestHeader())) {
                            requestConnectionClose();
                        }
                        // drain any unread request content
                        HTTPRequest request = gState.getRequest();
                        if (request != null) {
                            try {
                                // Unread body bytes are consumed so the next keep-alive request
                                // starts at a request boundary.
                                request.drainInput();
                            } catch (IOException ioe) {
                                thrownExc = ioe;
                                // only replace the response for HTTP format errors
                                if(ioe instanceof HttpFormatException){
                                    gState.setResponse(((HttpFormatException)ioe).getCode(), ioe.getMessage());
                                    requestConnectionClose();
                                }

                            }
                        }
                        // the session is not saved after a log out
                        if(handleLogOutAndShutdownSecurity()){
                            saveSession = false;
                        }
                        HTTPResponse response = gState.getResponse();
                        // if a response code of -1 was set, no response should be sent over
                        // the wire since response.send() makes its own assumptions on the
                        // response code set.
                        if (response != null && gState.getResponseCode() != -1)
                            response.send();
                    } else if (gState.gDidReadHeaderFail) {
                        HTTPResponse response = gState.getResponse();
                        if (response != null && gState.getResponseCode() != -1)
                            response.send();
                    }

                    // flush any output
                    if (gState.getResponseOutputStream() != null)
                        gState.getResponseOutputStream().flush();

                    // When the loop ends and the state no longer holds a socket, the streams are
                    // closed here because closeSocket will have nothing to close.
                    if (!gState.gLoop && gState.getSocket() == null) {
                        if (gState.getInStream() != null)
                            gState.getInStream().close();
                        if (gState.getOutStream() != null)
                            gState.getOutStream().close();
                    }
                } catch (IOException ex) {
                    // Any failure while finishing the response ends the connection rather than
                    // risk a half-written reply on the next request.
                    thrownExc = ex;
                    // force the connection closed now--something bad happened
                    forceConnectionClose();
                } catch (Exception ex) {
                    thrownExc = ex;
                    // force the connection closed now--something bad happened
                    forceConnectionClose();

                    //log the error
                    Server.logError(ex);
                    JournalLogger.logDebugPlus(3, 5, 53, ex.getLocalizedMessage());
                } finally {
                    // The session is detached from this socket. Its JAAS subject is dropped unless
                    // the system property asks to keep it.
                    if (sess != null) {
                        sess.setSocket(null);

                        String key = "watt.server.auth.session.retainJaasSubject";
                        if (! Boolean.getBoolean(key))
                            sess.setJaasSubject(null);

                    }
                }

                if (gState.gDidReadHeader) {
                    // Only requests whose header was read are written to the HTTP log.
                    HttpLoggerFactory.getHttpLogger().log(gState, startTime);

                }

                // A session is saved only if saving was not refused, the port is not stateless and
                // the session is marked keepSession. Otherwise it is killed and any Set-Cookie is
                // removed, so the client is not given a dead session id.
                if (saveSession && !state.isStatelessPort()) {
                    if (sess != null && sess.isKeepSession())
                        StateManager.saveContext(sess);
                } else {
                    getSessionMgr().killContext(sess);
                    state.setSOAPServiceStatelessStatus(false);
                    HttpHeader respHdr = gState.getRespHdr();
                    if (respHdr != null)
                        respHdr.clearField("Set-Cookie");
                }
                if (state.closeSocket()) {
                    requestConnectionClose();
                }

                // send a netEvent for the DispatchListener
                if (API.getAdmin().isEnabled() && EventManager.hasSubscribers("com.wm.app.b2b.server.event.ServiceDispatchEvent")) {
                    ServiceDispatchEvent sde = new ServiceDispatchEvent(gState, thrownExc);
                    sde.setDuration(duration);
                    EventManager.sendEvent(sde);
                }
                
                // Per-request data is reset so the reused state starts clean on the next
                // keep-alive pass.
                gState.clear();
            }

            // remove envelope data before handling the next request
            if (gState.gLoop) {
                // Envelope data from this request is removed from the invoke state before the next
                // request on the connection is handled.
                InvokeState state = InvokeState.getCurrentState();
                if (state != null) {
                    state.setEnvelopeData(null);
                }
            }

        } while (gState.gLoop);
        // These methods will free up any socket resource
        closeSocket(gState.getSocket());
        handleConnectionClose(gState.getSocket());
    }

    /**
     * Only reverse-invoke HTTP listeners are checked here. The client address comes from
     * X-Forwarded-For only if the property is false and the header is present; otherwise the
     * socket's peer address is used. An unresolvable address is logged and refused.
     */
    private void checkIPAccess() throws IPAccessException {
        ServerListenerIf listener = ListenerAdmin.getListener(gListenerKey);
        if (listener instanceof HTTPServerListenerIf) {
            if (((HTTPServerListenerIf) listener).isReverseInvokeListener()) {
                // Default is true.
                boolean ignoreXForwardedForHeader = Config.getBooleanProperty(
                        true, "watt.server.ports.ipaccess.ignoreXForwardedForHeader");
                String xForwardedFor = gState.getRequestHeader().getFieldValue("X-Forwarded-For");
                try {
                    InetAddress addr = null;
                    if(!ignoreXForwardedForHeader && xForwardedFor != null) {
                        String hostAddr = EnterpriseGatewayUtil.getHostAddr(gState, ignoreXForwardedForHeader);
                        addr = InetAddress.getByName(hostAddr);
                    } else {
                        addr = conn.getInetAddress();
                    }

                    boolean isAllowed = listener.isAccessAllowed(addr);
                    if (!isAllowed) {
                        JournalLogger.logWarning(7, 46, listener.getProtocol(), addr);
                        throw new IPAccessException();
                    }

                } catch (UnknownHostException e) {
                    Server.logError(e);
                    throw new IPAccessException();
                }
            }
        }
    }

    private void logSSLProps() throws IOException {
        // sslLogged takes the logger's result, so when logging does not succeed it is tried again
        // on the connection's next request.
        if (!sslLogged && conn instanceof SSLSocket) {
            sslLogged = SSLSessionLogger.log(conn, gListenerKey, gState);
        }
    }

   /**
    * Builds the 403 account-locked message with the user name filled in, and writes it both as the
    * status message and as the response body.
    */
   private void populateAccountLockingResponse(){
		String msg = HTTPMessages.getClientMessage("33");
		msg = MessageFormatter.format(msg,new Object[]{gState.getUserName()});
		gState.setResponse(HttpURLConnection.HTTP_FORBIDDEN, msg);
		HTTPInvokeHandlerUtil.getResponseContentHandler(null, gState);
		try {
			gState.gResponse.write(EncUtil.getNetBytes(msg));
         } catch (IOException ioe) {
        	 Server.logError(ioe);
         }
	}
		
    /**
     * Decides from the request header whether the connection ends after this response; version and
     * header values are compared ignoring case. HTTP/1.1 closes only on "Connection: close", and
     * that case also sets needsConnectionCloseHeader. HTTP/1.0 closes unless it sent Keep-Alive,
     * and any other version, such as "HTTP/2.0", closes.
     */
    protected boolean connectionShouldClose(HttpHeader header) {

        boolean retval = false;
        String conn = header.getFieldValue("Connection");
        String version = header.getVersion();
        // Check if HTTP 1.0 or 1.1
        if ("HTTP/1.1".equalsIgnoreCase(version)) {
            if ("close".equalsIgnoreCase(conn)) {
                retval = true;
                needsConnectionCloseHeader = true;
            }
        } else if ("HTTP/1.0".equalsIgnoreCase(version)) {
            if (!"Keep-Alive".equalsIgnoreCase(conn))
                retval = true;
        } else { // version not recognized so close connection
            retval = true;
        }
        return retval;
    }

    /**
     * When watt.server.noAccessURL is non-blank, a script that sends the browser to that URL is
     * written as the body. A write failure ends the keep-alive loop.
     */
    private void setNoAccessResponseMessage(ProtocolState state) {
        try {
            String noAccessUrl = Config.getProperty("watt.server.noAccessURL");
            if (!StringExt.isEmpty(noAccessUrl, true)) {
                state.gResponse.write(EncUtil.getNetBytes("<script language=\"JavaScript\">window.location.href=\""
                        + noAccessUrl + "\";</script>"));
            }
        } catch (IOException ioe) {
            gState.gLoop = false;
        }
    }

    /**
     * Returns true for HTTP/1.1, and for HTTP/1.0 with Connection: Keep-Alive; a null header gives
     * false. addConnectionCloseHeader calls it with the response header.
     */
    protected boolean needsConnClose(HttpHeader header) {
        // caller to determine whether a "Connection: close" header needs
        // to be included in the response
        boolean retval = false;
        if (header != null) {
            String version = header.getVersion();
            String conn = header.getFieldValue("Connection");
            if ("HTTP/1.1".equalsIgnoreCase(version)
                    || ("HTTP/1.0".equalsIgnoreCase(version) && "Keep-Alive".equalsIgnoreCase(conn)))
                retval = true;
        }
        return retval;
    }

    /**
     * True only for an HTTP/1.0 request that sent Connection: Keep-Alive; run uses it to echo
     * Keep-Alive back to the client.
     */
    protected boolean needsConnKeepAlive(HttpHeader header){
        // caller to determine whether a "Connection: Keep-Alive" header needs
        // to be included in the response

        boolean retval = false;
        if (header != null) {
            String version = header.getVersion();

            if ("HTTP/1.0".equalsIgnoreCase(version)){
                String conn = header.getFieldValue("Connection");

                if("Keep-Alive".equalsIgnoreCase(conn))
                    retval = true;
            }
        }

        return retval;
    }

    /**
     * The header is added when connectionShouldClose set the flag or needsConnClose accepts the
     * response header; with no response header nothing is added.
     */
    protected void addConnectionCloseHeader() {

        if (needsConnectionCloseHeader || needsConnClose(gState.getRespHdr())) {
            HttpHeader respHdr = gState.getRespHdr();
            if (respHdr != null)
                respHdr.setField("Connection", "close");
        }
    }

    /**
     * A protected hook that subclasses can override; the final forceConnectionClose always ends
     * the loop.
     */
    protected void requestConnectionClose() {
        forceConnectionClose();
    }

    public final void forceConnectionClose() {
        // Clearing gLoop lets the current request finish, then stops the do-while in run after its
        // finally block.
        gState.gLoop = false;
        addConnectionCloseHeader();
    }

    public boolean isWaitingForRequest() {
        return isWaitingForRequest;
    }

    /**
     * Needs gState to be non-null, so it can be called only after run has created the state.
     */
    public void setgLoop(boolean gLoop) {
        gState.gLoop = gLoop;
    }

    /**
     * Returns null in this class; getRGClient decides which audit and journal codes a failed login
     * uses.
     */
    protected String getRGClient() {
        return null;
    }

    /**
     * Only the wm.server:disconnect service matches. For it, caching headers are set and the
     * cookie id is cleared, and the true result tells run not to save the session.
     */
    private boolean handleLogOutAndShutdownSecurity() {
        // Clear the session cookie when the disconnect service was invoked
        InvokeState state = gState.getInvokeState();
        NSService srvc = null;
        if(state != null){
            srvc = state.getService();
            if (  srvc != null   ) {
                String serviceName = srvc.getNSName().getFullName();
                if (serviceName != null && serviceName.equals("wm.server:disconnect")) {
                    gState.setResponseFieldValue("Cache-Control", "private , must-revalidate");
                    gState.setResponseFieldValue("Expires", " 210000");
                    gState.clearCookieID();
                    return true;
                }
            }
        }
        return false;
    }
    

    /**
     * Created on first use. If SessionManager.create throws, the error is journaled and null is
     * returned, and a later call tries again.
     */
    private static final SessionManager getSessionMgr() {
        if( sessMgr == null ) {
            try {
                sessMgr = SessionManager.create();
            } catch( Exception e ) {
                JournalLogger.logError( 9998, 53, e );
            }
        }

        return sessMgr;
    }

    /**
     * Created on first use as DispatcherDebug.log in the server's log directory.
     */
    private static DebugLogger getDebugLogger() {
	  if (dlog == null) {
		File dir = Server.getResources().getLogDir();
		File file = new File(dir, "DispatcherDebug.log");
		dlog = DebugLogger.unsafeGetDebugLogger(file);
        }
        return dlog;
    }
} // End of class Dispatch
