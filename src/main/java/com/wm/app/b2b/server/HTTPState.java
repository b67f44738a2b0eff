package com.wm.app.b2b.server;

import com.zallador.is.auth.SSOHelper;
import com.zallador.is.oauth.OAuthRuntimeData;
import com.zallador.is.oidc.IdProvider;
import com.zallador.is.oidc.IdProviderCommunicator;
import com.zallador.is.oidc.ThirdPartyAuthRequiredException;
import com.zallador.is.oidc.store.IdProviderStore;
import com.wm.app.b2b.server.accountlocking.AccountLockedException;
import com.wm.app.b2b.server.accountlocking.AccountLockingManager;
import com.wm.app.b2b.server.auth.DigestAuthenticator;
import com.wm.app.b2b.server.auth.DigestInfo;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.util.MediatorHelper;
import com.wm.data.IData;
import com.wm.ext.jsse.JSSESecureSocketFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.net.HttpHeader;
import com.wm.net.socket.ISocketFactory;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocaleNames;
import com.wm.util.SessionUtil;
import com.wm.util.Values;
import com.wm.util.i18n.MessageFormatter;
import com.wm.util.text.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

import org.ietf.jgss.GSSCredential;

/**
 * A class which encapsulates the state for one HTTP request
 */
   
public class HTTPState extends ProtocolState
{

  final static boolean DEBUG_FLAG = false;

  private static final String secEventType = "AUTHENTICATION";
  private static final String SUCCESS = "SUCCESS";
  
  private String clientHost;
  private String clientPort;
  private String revinvHost;
  private String revinvPort;
  private String revinvProtocol;
  private String revinvSubProtocol;
  private String revinvClientHostPort;
  
  protected HTTPServerListenerIf listener;
  /** listener key */
  private String listenerKey;
  /** HTTP Interceptor Correlation ID */
  private String httpInterceptorCorrelationID;
  /** indicates if the in-progress count has already been decreased */
  private boolean isRGInProgressCountDecreased; 
  
  private String defaultPkg = System.getProperty("watt.server.defaultPackage", "WmAdmin");
  
  /**
   * Stores GSSCredential object which later to be used for Kerberos delegation
   */
  private GSSCredential delegatedGSSCredential;
 
  /**
   * @return the delegatedGSSCredential
   */
  public GSSCredential getDelegatedGSSCredential() {
    return delegatedGSSCredential;
  }

  /**
   * @param delegatedGSSCredential the delegatedGSSCredential to set
   */
  public void setDelegatedGSSCredential(
      GSSCredential delegatedGSSCredential) {
    this.delegatedGSSCredential = delegatedGSSCredential;
  }

  public boolean isRGInProgressCountDecreased() {
    return isRGInProgressCountDecreased;
  }

  public void setRGInProgressCountDecreased(boolean isRGInProgressCountDecreased) {
    this.isRGInProgressCountDecreased = isRGInProgressCountDecreased;
  }
  
  /**
   * whether credentials may be taken from header fields
   */
  public static boolean useHeaderFieldsForAuthentication = false;

  /**
   * whether authentication is skipped for mediator requests
   */
  private static boolean skipAuthForMediator = false;
  
  /**
   * if session is defined authentication should take session security in
   * account
   */
  private static boolean checkAuthWithSession = true;
  /**
   * is a Kerberos ticket presented
   */
  private static boolean isKerberosPresent = false;
  
  /**
   * indicates whether to use OAuth access token present in header
   */
  private static boolean useHeaderFieldsForOAuthAccessToken = true;
  
  static {
    useHeaderFieldsForAuthentication = Config.getBooleanProperty(true,
        "watt.server.auth.useHeaderFields");
    skipAuthForMediator = Config.getBooleanProperty(false,
        "watt.server.auth.skipForMediator");
    checkAuthWithSession = Config.getBooleanProperty(false,
        "watt.server.auth.checkWithSession");
    useHeaderFieldsForOAuthAccessToken = Config.getBooleanProperty(true,
        "watt.server.auth.oauth.accessToken.useHeaderFields");
  }

  public HTTPState() {}

  /**
   * Construct the state for a connection.
   * @param conn socket to an http client.
   */
  public HTTPState(Socket conn) throws IOException {
    super(conn);
  }
  
  public HTTPState(HTTPServerListenerIf listener) throws IOException {
    this();
    this.listener = listener;
  }
  
  /**
   * Get listener.
   * @return listener
   */
  public HTTPServerListenerIf getListener() {
    return listener;
  }
  
  /**
   * Get listenerKey.
   * @return listenerKey
   */
  public String getListenerKey() {
    return listenerKey;
  }
  
  /**
   * Set listenerKey.
   * @param listenerKey
   */
  public void setListenerKey(String listenerKey) {
    this.listenerKey = listenerKey;
  }
  
  public String getHttpInterceptorCorrelationID() {
    return httpInterceptorCorrelationID;
  }

  public void setHttpInterceptorCorrelationID(String httpInterceptorCorrelationID) {
    this.httpInterceptorCorrelationID = httpInterceptorCorrelationID;
    gResponse.setHttpInterceptorCorrelationID(httpInterceptorCorrelationID);
  }
  
  /**
   * Read the header, determine and set properties accordingly.
   * @exception  IOException if an I/O error occurs reading the connection pipe.
   * @exception  AccessException if anything is wrong with the header.
   */
  @Override
  public void readHeader() throws IOException, AccessException {
    InvokeState curInvokeState = InvokeState.getCurrentState();
    if (curInvokeState != null) {
      // setInvokeState
      setInvokeState(curInvokeState);
    }
    
    // prepare the response
    setResponse(new HTTPResponse(getOutStream()));
    setResponseHeader(getResponse().getHeader());
    
    // read request data
    setRequest(new HTTPRequest(getInStream()));
    setRequestHeader(getRequest().getHeader());
    // notify response with request version
    getResponse().setRequestVersion(getRequestHeader().getVersion());

    // content info
    setContentInfo(new ContentInfo(getRequestHeader().getFieldValue("Content-Type")));

    gDidReadHeader = true;
    
    // set req url along with query string
    setHttpRequestUrl(getRequestHeader().getRequestUrl());
    checkURLSanity();
    
    // extract useragent info from header and set it to InvokeState
    String agent = getRequestHeader().getFieldValue("User-Agent");
    getInvokeState().setUserAgent(agent);
    
    // we need to decide the locale info for this request
    // but we store the value here and let Session or Service to query this info
    gPresentedLocale = gReqHdr.getFieldValue("Accept-Language");
    giContext = LocaleNames.getIContext(gPresentedLocale);
    
    IData transport = (IData) getProtocolProperty("transport");
    if (transport == null) {
      // first thing once we get control
      initProtocolProps();
    }
    
    // set this in invokeState so that some services here can use this
    // information to extract useful information from http-header etc.,
    // for custom authentication / authorization.
    getInvokeState().setProtocolInfoIf(this);
  }

  /**
   * Process the header after initial read
   * @exception  IOException if an I/O error occurs reading the connection pipe.
   * @exception  AccessException if anything is wrong with the header.
   */
  @Override
  public void processHeader() throws IOException, AccessException {
    // get the session id from the cookie
    String ssnid = getSessionIDFromCookie(getRequestFieldValue("Cookie"));

    // save our presented session ID locally
    setPresentedSsnID(ssnid);

    // Either get or create a session
    boolean serviceIsStateful = isServiceStateful();
    
    Session session = getOrCreateSession(ssnid, serviceIsStateful);
    if (session == null)
      return;
    
    // set the session in invokeState
    getInvokeState().setSession(session);
    String user_agent = gReqHdr.getFieldValue("User-Agent");

    CSRFGuardManager crsfMgr = CSRFGuardManager.getInstance();
    if (crsfMgr.isCSRFGuardEnabled()) {
      //Token has already been generated for a session, don't change it else 
      //csrf token will mismatch with the token send to client.      
      String tokenValue = (String) session.get("secureCSRFToken");
      if (null == tokenValue) {
        tokenValue = crsfMgr.generateCSRFToken();
        session.put("secureCSRFToken", tokenValue);
      }
      if (session.get("userAgent") == null) {
        session.put("userAgent", user_agent);
      }
    }
   
    User presentedUser = null;
    // session fate: 0 = new session, 10 = new or restored session for an
    // unknown session ID, 30 = restored session
    switch (session.getSessionFate()) {
    case 0:
      if (!getInvokeState().isStatelessPort()) {
        setCookieID(session.getSessionID(), getSubProtocol());
      }
      break;

    case 10:
      if (gSocket != null) {
        // SSL requests on an internal listener start as the default user
        if (listener.isRegularInternalListener() && isSSL()) {
          if ("require".equals(getInvokeState().getSession().clientAuth)) {
            presentedUser = UserManager.getDefaultUser();
          } else if ("request".equals(getInvokeState().getSession().clientAuth)) {
            presentedUser = UserManager.getDefaultUser();
          }
        }
      }
      // clients in the re-authentication agent list have to log in again
      if (user_agent != null) {
        user_agent = user_agent.toLowerCase();
        ArrayList userAgentList = Config.getReAuthAgentList();
        ListIterator iterator = userAgentList.listIterator();
        while (iterator.hasNext()) {
          String next = (String) iterator.next();
          if (user_agent.contains(next)) {
            presentedUser = UserManager.getDefaultUser();
          }
        }
      }
      if (!getInvokeState().isStatelessPort()) {
        setCookieID(session.getSessionID(), getSubProtocol());
      }
      break;

    case 30:
      session.setRestored(false);
      session.setFirstTimeUsed(true);
      break;
      
    default:
      break;
    }
    
    if (listener.getClientAuth().equals("idProvider") &&
            (getRequestUrl() == null || !getRequestUrl().startsWith("/WmAdmin/assets/")) &&
                (session.getSessionFate() == -1 || 
                 session.getSessionFate() == 0 ||
                 session.getSessionFate() == 10)) {
      setIdProviderRedirectionResponse(); 
      session.setKeepSession(true);
      getInvokeState().setOpenIDRequest();
      throw new ThirdPartyAuthRequiredException();
    }
    if(listener.isRegularInternalListener()) {
      session.setFromReverseInvoke(true);
    }
    
    // process headers (sets revinv headers and cert chains)
    processSpecialHeaders();
    
    // collect headers needed to be forwarded
    collectForwardableHeaders();
    
    // Set the presented user only if its not set in the previous case statements.
    if (presentedUser == null) {
      boolean userIsInSession = session.getUser() != null;
      presentedUser = getAuthenticatedUser(session);
      // If the Administrator has to change the password on login, the request is
      // rejected so that a change password response can be sent to the client
      
      if ("Yes".equalsIgnoreCase(presentedUser.getChangeOnLogin()) && "Administrator".equals(presentedUser.getName())) {
        if (user_agent != null && user_agent.equalsIgnoreCase("webMethods")) {
        //   Throw the exception so that the client can handle it` 
          throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.CHANGE_PASSWORD_FOR_ADMINISTRATOR, "");
        }
        // let the plugin, the login and update pages and their resources through
        user_agent = user_agent == null ? null : user_agent.toLowerCase();
        if (user_agent != null && user_agent.startsWith("spm-is-plugin")) {
          //do nothing.
        } else if (gReqUrl != null && (gReqUrl.contains("wm.server.access/userUpdate") || gReqUrl.contains("wm.server/login") ||
              gReqUrl.contains("WmAdmin") || gReqUrl.contains(".woff"))) {
          //do nothing
        } else {
          throw new ChangeOnLoginException();
        }
      }
      
      // record a successful login for users not yet in the session
      if (!userIsInSession) {
        AccountLockingManager accLkgMgr = AccountLockingManager.getInstance();
        accLkgMgr.processSuccessLogin(presentedUser.getName());
      }
    }
    
    // update transport with request header fields
    // processHeader() gets invoked multiple times for chunked requests.
    // This is to get the header info properly from each of the rounds of header processing.
    refreshTransport();

    if (AuditLogManager.isSecurityLogEnabled()) {
      int sessionFate = session.getSessionFate();
      boolean isFirstTimeUsed = session.isFirstTimeUsed();
      if (isFirstTimeUsed && (sessionFate == 20 || sessionFate == 30)) {
        User sessionUser = presentedUser;
        if(sessionUser != UserManager.getDefaultUser()){
            String clientAddress = getLocalPort() + " -> '" + getHttpRequestUrl() + "'";
            Object[] arguments = new Object[] {sessionUser, clientAddress, getRemoteAddr()};
            AuditLogManager.securityLog(secEventType, "151", SUCCESS, arguments);
            session.setFirstTimeUsed(false);
        }
      }
    }
    String tenantID = (String) presentedUser.getProperty("tenantID");
    if (tenantID != null) {
      session.put("tenantID", tenantID);
    }
    String stageID = (String) presentedUser.getProperty("stageID");
    if (stageID != null) {
      session.put("stageID", stageID);
    }

    getInvokeState().setSession(session);
 
    getInvokeState().setUser(presentedUser);
    getInvokeState().setContentInfo(getContentInfo());
    InvokeState.setSessionUser(presentedUser);
    
    // it is possible for clients who have sent the "Expect: 100-continue"
    // header to send "Connection: close", so we need to worry about the
    // default HTTP/1.1 persistent connections
    HttpHeader requestHeader = getRequest().getHeader();
    if (requestHeader.getVersion().equals("HTTP/1.1")
        && requestHeader.expectsContinue()) {
      // handle HTTP 1.1 and 100-continue accordingly

      // first send a 100 continue response to say that it's ok
      // to continue
      send100Continue();

      // for a new session keep the cookie unless the request runs stateless
      switch (session.getSessionFate()) {
      case 0:
      case 10:
        boolean stateless = !serviceIsStateful || getInvokeState().isStatelessPort();
        if (!stateless) {
          setCookieID(session.getSessionID(), getSubProtocol());
        }
        break;
      }
    }
    // set cookie to null for default user
    if (session != null && session.getUser() != null && session.getUser().equals(UserManager.getDefaultUser()))
      setCookieID(null, this.getSubProtocol());
  }
  
  private void collectForwardableHeaders() {
	
    if(!Boolean.getBoolean("watt.server.http.forwardHeaders") ||
        InvokeState.getForwardableHeadersFilter() == null)
      return;
    
    Map<String, String> forwardableHeaders = new HashMap<String, String>();
    for(int i=0; i<getRequestHeader().getNumFields(); i++) {
      if(isForwardableHeader(getRequestHeader().getFieldName(i))) {
        forwardableHeaders.put(getRequestHeader().getFieldName(i), getRequestHeader().getFieldValue(i));
      }
    }
    
    if(forwardableHeaders.size() > 0)
      getInvokeState().setForwardableHeaders(forwardableHeaders);
  }

  private boolean isForwardableHeader(String headerName) {
    ArrayList<String> forwardableHeadersFilter = InvokeState.getForwardableHeadersFilter();
    for (int i = 0; i < forwardableHeadersFilter.size(); i++) {
      if (forwardableHeadersFilter.get(i).equalsIgnoreCase(headerName))
        return true;
    }
    return false;
  }

  private void setIdProviderRedirectionResponse() throws ThirdPartyAuthRequiredException {
    String idPName = listener.getIdProvider();
    
    if(idPName != null){
      IdProvider idP = IdProviderStore.getProvider(idPName);
    
      if(idP != null) {
        IdProviderCommunicator idPComm = idP.getCommunicator();
        String locationURI = idPComm.getAuthorizationEndpointURI(getFullRequestURI(),getRequestType());
        if(getRequestType() == 2 || 
            getRequestType() == 1 || 
            getRequestType() == 6) {
          setResponse(307, "Temporary Redirect");
        } else {
          setResponse(302, "Found");
        }
        setResponseFieldValue("Location", locationURI);
      return;
      } else {
        setCookieID(null, this.getSubProtocol());
        String msg = formatMessage(AccessExceptionBundle.class, AccessExceptionBundle.BAD_IDPROVIDER_NAME, idPName, Integer.toString(listener.getPort()));
        getInvokeState().setOpenIDRequest();
        throw new ThirdPartyAuthRequiredException(msg);
      }
    } else {
      setCookieID(null, this.getSubProtocol());
      String msg = formatMessage(AccessExceptionBundle.class, AccessExceptionBundle.IDPROVIDER_MISSING, Integer.toString(listener.getPort()));
      getInvokeState().setOpenIDRequest();
      throw new ThirdPartyAuthRequiredException(msg);
    }
  }
  
  private String getFullRequestURI() {
    StringBuffer requestURI = new StringBuffer();
    if(isSSL()) {
      requestURI.append("https://");
    } else {
      requestURI.append("http://");
    }
    String hostPort = getRequest().getHeader().getFieldValue("Host");
    String reqURL = getRequest().getHeader().getRequestUrl();
    requestURI.append(hostPort);
    requestURI.append(reqURL);
    return requestURI.toString();
  }

  /**
   * Sends the HTTP 100 response
   * @exception IOException if a network problem occurs
   */
  private void send100Continue()
      throws IOException, AccessException
  {
    getResponseHeader().setField("Connection", "Keep-Alive");
    getResponseHeader().clearField("Set-Cookie");

    // send back the 100 continue message
    setResponse(100, HTTPMessages.getClientMessage("16"));
    getResponse().send();
    getResponse().getOutputStream().flush();

    // and reset now
    setResponse(new HTTPResponse(getOutStream()));
    setResponseHeader(getResponse().getHeader());
  }

  private void processSpecialHeaders() throws IOException {
    /*
     * Take the X509 certificate chain and the reverse invoke
     * information from the request header on internal listeners.
     */
	HttpHeader header = getRequestHeader();
    boolean fromInternalListener = listener != null && listener.isRegularInternalListener();
    try {
      if (fromInternalListener) {
        setCertificateChain(getCertChainFromHeader(header));
      } else {
        header.clearField("$$$WebmCertCount");
      }
      
      String clientHost = header.getFieldValue("$$$WebmReverseInvokeClientHost");
      header.clearField("$$$WebmReverseInvokeClientHost");
      if (fromInternalListener && !Strings.isEmpty(clientHost)) {
        // then this field will have client host info for reverse invoke
        setClientHost(clientHost);
      }

      String clientPort = header.getFieldValue("$$$WebmReverseInvokeClientPort");
      header.clearField("$$$WebmReverseInvokeClientPort");
      if (fromInternalListener && !Strings.isEmpty(clientPort)) {
        // then this field will have client port info for reverse invoke
        setClientPort(clientPort);
      }
      
      //$$$WebmReverseInvokeClientHostPort:
      String clientHostPort = header.getFieldValue("$$$WebmReverseInvokeClientHostPort");
      header.clearField("$$$WebmReverseInvokeClientHostPort");
      if (fromInternalListener && !Strings.isEmpty(clientHostPort)) {
        // then this field will have client host:port info for reverse invoke
        setRevInvClientHostPort(clientHostPort);
      }
      
      //$$$WebmReverseInvokeHost:
      String riHost = header.getFieldValue("$$$WebmReverseInvokeHost");
      header.clearField("$$$WebmReverseInvokeHost");
      if (fromInternalListener && !Strings.isEmpty(riHost)) {
        // then this field will have revinv host info for reverse invoke
        setRevInvHost(riHost);
      }

      //$$$WebmReverseInvokePort:
      String riPort = header.getFieldValue("$$$WebmReverseInvokePort");
      header.clearField("$$$WebmReverseInvokePort");
      if (fromInternalListener && !Strings.isEmpty(riPort)) {
        // then this field will have revinv port info for reverse invoke
        setRevInvPort(riPort);
      }

      //$$$WebmReverseInvokeProtocol:
      String riProtocol = header.getFieldValue("$$$WebmReverseInvokeProtocol");
      header.clearField("$$$WebmReverseInvokeProtocol");
      if (fromInternalListener && !Strings.isEmpty(riProtocol)) {
        // then this field will have revinv etc protocol info for reverse invoke
        setRevInvProtocol(riProtocol);
      }

      //$$$WebmReverseInvokeSubProtocol:
      String riSubProtocol = header.getFieldValue("$$$WebmReverseInvokeSubProtocol");
      header.clearField("$$$WebmReverseInvokeSubProtocol");
      if (fromInternalListener && !Strings.isEmpty(riSubProtocol)) {
        // then this field will have revinv sub protocol info for reverse invoke
        setRevInvSubProtocol(riSubProtocol);
      }

      String oauthAllowed = header.getFieldValue("$$$WebmallowOAuthAccess");
      header.clearField("$$$WebmallowOAuthAccess");

      OAuthRuntimeData oauthData = null;
      if (fromInternalListener && oauthAllowed != null) {
        oauthData = new OAuthRuntimeData(Boolean.parseBoolean(oauthAllowed));
      }
      
      InvokeState.getCurrentState().setOAuthRuntimeData(oauthData);
      
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
  }
  
  private void refreshTransport() {
    // 1. get value for the transport property
    Values transport = (Values) getProtocolProperty("transport");

    // 2. get Values of key -- protocol
    Values val = (Values) transport.get(getProtocol());

    // 3. Add/Overwrite -- "requestHdrs" with the latest(raw)  request HTTP header
	val.put("requestHdrs", getRequestHeaderAsValues());

    // 4. set it back at protocolprops
    transport.put(getProtocol(), val);
    
    //5. Update the transport map with the IP information retrieved
    //from the HTTP header as per the condition.
    
    Values ipInfo = val.getValues("ipInfo");
    if (ipInfo != null) {
      if (!Strings.isEmpty(getClientHost())) {
        ipInfo.put("clientIp", getClientHost());
      }
      if (!Strings.isEmpty(getClientPort())) {
        ipInfo.put("clientPort", getClientPort());
      }
    }
    gProp.put("transport", transport);
  }
  
  /**
   * Returns the X509 certificate chain from the request header
   * and clears out the header.
   *
   * @return Returns the X509 certificate chain from the request
   * header and clears out the header.
   * @exception IOException If a parsing error occurs.
   */
  private X509Certificate[] getCertChainFromHeader(HttpHeader header) throws IOException {
	String certCount;
    X509Certificate[] chain = null;

    certCount = header.getFieldValue("$$$WebmCertCount");
    header.clearField("$$$WebmCertCount");

    try {
      if ((certCount != null) && (certCount.length() > 0)) {
        int cnt = Integer.parseInt(certCount);
        chain = new X509Certificate[cnt];
        for (int i = 0; i < cnt; i++) {
          String cert = header.getFieldValue("$$$WebmCert-" + i);
          header.clearField("$$$WebmCert-" + i);
          if ((null != cert) && (cert.length() > 0)) {
            byte[] b = Base64.decode(cert.getBytes());
            ByteArrayInputStream byteStream = new ByteArrayInputStream(b);
            chain[i] = new iaik.x509.X509Certificate(byteStream);
          }
        }
      }
    } catch (Exception e) {
      throw new IOException(e.getMessage());
    }
    return chain;
  }

  private Session getOrCreateSession(String ssnid, boolean serviceIsStateful) throws IOException, AccessException {
    Session session = null;    
    SessionManager sessMgr = null;
    try {
      sessMgr = SessionManager.create();
    } catch(IOException |AccessException e) {
      throw e;
    } catch(Exception e) {
      IOException ioe = new IOException(e.getLocalizedMessage());
      ioe.setStackTrace(e.getStackTrace());
      throw ioe;
    }
    
    String ssnName = getRemoteAddr();
    if (ssnName == null) ssnName = "(stream)";
    int diagPort = Integer.getInteger("watt.server.diagnostic.port", 9999).intValue();
    // case 0: we don't have a session ID from the client, so we'll create
    //         a session entry for the client. Then check to see if the 
    //         service we're invoking is stateful, in which case let's turn 
    //		   the session on right away.
    // case 1: we have a session ID from the client, so we need to find the
    //         appropriate context for him, and if it isn't found, we'll need
    //         to re-create it, otherwise we'll just use what we've found.
    if (ssnid == null || ssnid.length() == 0) {
      if (serviceIsStateful) {
        synchronized (sessMgr) {
          try {
            if (_localPort != diagPort)
              sessMgr.validateNumberOfStatefulSessions(serviceIsStateful);
          } catch (AccessException ex) {
            setResponse(503, HTTPMessages.getClientMessage("3"));
            throw ex;
          }
          session = sessMgr.createContext(ssnName, getSocket(), listener.getClientAuth());
          if (session != null) {
            session.setSessionFate(0);
            ssnid = session.getSessionID();
            session.setStateful(true);
            if (_localPort == diagPort)
              session.setDiagnostic(true);
            else
              Statistics.startStatefulSession();
          }
        }
      } else {
        session = sessMgr.createContext(ssnName, getSocket(), listener.getClientAuth());
        if (session != null) {
          session.setSessionFate(0);
          ssnid = session.getSessionID();
        }
      }
      if (SessionUtil.getSessionMaskingProperty() == 1) {
        JournalLogger.log(3, 12, 9, SessionUtil.getMaskedSessionID(ssnid));
      } else {
        JournalLogger.log(3, 12, 9, ssnid);
      }
    } else {
      session = sessMgr.getSession(ssnid);
      String auth = getRequestFieldValue("Authorization");
      if (auth != null && auth.startsWith("Basic")) {
        auth = new String(Base64.decode(auth.substring(5)));
        String[] userCred = auth.split(":");
        if (session != null && session.getUser() != null && !session.getUser().getName().equals(userCred[0].trim())) {
          this.getSessionMgr().killContext(session);
          setCookieID(null, this.getSubProtocol());
        }
      }
      boolean forceReauthOnExpiration = "true".equalsIgnoreCase(System.getProperty("watt.security.session.forceReauthOnExpiration", "true"));
      if (session == null) {
        boolean ismwsPortlet = false;
        if ((getUrlQuery() != null) && getUrlQuery().toLowerCase().contains("samlart=")) {
          ismwsPortlet = true;
        }
        // look the session up in the session store
        session = sessMgr.findSession(ssnid);
        if (session == null) {
          if (forceReauthOnExpiration && !isAdminUIlogin()) {//force reauthentication
            setCookieID(null, this.getSubProtocol());
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.BAD_SESSION_ID, "");
          }
          synchronized (sessMgr) {
            boolean isServiceStateful = isServiceStateful();
            try {
              sessMgr.validateNumberOfStatefulSessions(isServiceStateful);
            } catch (AccessException ex) {
              setResponse(503, HTTPMessages.getClientMessage("3"));
              throw ex;
            }
            session = sessMgr.createContext(ssnName, getSocket(), listener.getClientAuth());
            if (ismwsPortlet) {
              session.setSessionFate(0);
              ssnid = session.getSessionID();
            } else {
              session.setSessionFate(10);
            }
            sessMgr.mapSessionIDs(ssnid, session.getSessionID());
            /**
             * if service is stateful, mark session stateful and if port is
             * diagnostic set session diagnostic too.
             */
            if (isServiceStateful && session != null) {
              session.setStateful(true);
              if (_localPort == diagPort) {
                session.setDiagnostic(true);
              } else {
                Statistics.startStatefulSession();
              }
            }
          }
          if (SessionUtil.getSessionMaskingProperty() == 1) {
            JournalLogger.log(4, 12, 9,
                SessionUtil.getMaskedSessionID(ssnid), SessionUtil.getMaskedSessionID(session.getSessionID()));
          } else {
            JournalLogger.log(4, 12, 9, ssnid, session.getSessionID());
          }
        } else {
          session.update();
          if (ismwsPortlet) {
            session.setSessionFate(30);
          } else {
            session.setSessionFate(10);
          }
          session.setSocket(getSocket());
          if (SessionUtil.getSessionMaskingProperty() == 1) {
          JournalLogger.log(5, 12, 9, 
              SessionUtil.getMaskedSessionID(ssnid), SessionUtil.getMaskedSessionID(session.getSessionID()));
          } else {
            JournalLogger.log(5, 12, 9, 
                ssnid, session.getSessionID());
          }
        }
      } else {
        if (forceReauthOnExpiration && session.hasExpired()) {//force reauthentication
          setCookieID(null, this.getSubProtocol());
          throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.SESSION_EXPIRED, "");
        }
        session.update();
        if (session.getRestored()) {
          // session restored from the session store
          session.setSessionFate(30);
          if (SessionUtil.getSessionMaskingProperty() == 1) {
            JournalLogger.log(7, 12, 9, SessionUtil.getMaskedSessionID(ssnid));
          } else {
            JournalLogger.log(7, 12, 9, ssnid);
          }
          } else {
          session.setSessionFate(20);
          if (SessionUtil.getSessionMaskingProperty() == 1) {
            JournalLogger.log(6, 12, 9, SessionUtil.getMaskedSessionID(ssnid));
          } else {
            JournalLogger.log(6, 12, 9, ssnid);
          }
        }
        session.setSocket(getSocket());
      }
    }
    // end case 1
    
    if (session != null) {
      session.setIContext(giContext);
      return session;
    } else {
      if (StateManager.isQuiesced()) {
        setResponse(503, HTTPMessages.getClientMessage("3"));
        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.NOT_ACCEPT_REQS, "");
      } else {
        setResponse(503, HTTPMessages.getClientMessage("4"));
        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.SERVER_REACH_LIMIT, "");
      }
    }
  }
  
  private boolean isAdminUIlogin(){
     String requestUrl = getRequestUrl();
     boolean isNewAdminUIPath = false;
     if ("WmAdmin".equals(defaultPkg) && (requestUrl.equals("/") || requestUrl.equals("/"+defaultPkg) || requestUrl.equals("/"+defaultPkg+"/"))){
       isNewAdminUIPath = true;
     }
     if (isNewAdminUIPath || requestUrl.equals("/invoke/wm.server/login") || requestUrl.equals("/invoke/wm.server/logout")){
       return true;
     }
     return false;
  }

  /**
   * Retrieves the session ID from the cookie
   * @param cookie
   * @return Session ID
   */
  private static String getSessionIDFromCookie(String cookie) {
    if (cookie == null) {
	  return null;
    }

    int idx = cookie.indexOf("ssnid=");
    if (idx < 0) {
      return null;
    }

    int end = cookie.indexOf(";", idx + 1);
    if (end < 0) {
      return cookie.substring(idx + 6);
    }

    return cookie.substring(idx + 6, end);
  }

  /**
   * Return the protocol type
   * @return Protocol type
   */
  @Override
  public String getProtocol() {
    return "http";
  }

  @Override
  public String getSubProtocol() {
    if(isSSL())
      return "HTTPS";
    
    return "HTTP";
	  
  }

  
  
  /**
   * @return the revinvHost
   */
  public String getRevInvHost() {
    return revinvHost;
  }

  /**
   * @param revinvHost the revinvHost to set
   */
  public void setRevInvHost(String revinvHost) {
    this.revinvHost = revinvHost;
  }

  /**
   * @return the revinvPort
   */
  public String getRevInvPort() {
    return revinvPort;
  }

  /**
   * @param revinvPort the revinvPort to set
   */
  public void setRevInvPort(String revinvPort) {
    this.revinvPort = revinvPort;
  }

  /**
   * @return the revinvProtocol
   */
  public String getRevInvProtocol() {
    return revinvProtocol;
  }

  /**
   * @param revinvProtocol the revinvProtocol to set
   */
  public void setRevInvProtocol(String revinvProtocol) {
    this.revinvProtocol = revinvProtocol;
  }

  /**
   * @return the revinvSubProtocol
   */
  public String getRevInvSubProtocol() {
    return revinvSubProtocol;
  }

  /**
   * @param revinvSubProtocol the revinvSubProtocol to set
   */
  public void setRevInvSubProtocol(String revinvSubProtocol) {
    this.revinvSubProtocol = revinvSubProtocol;
  }

  /**
   * @return the revinvClientHostPort
   */
  public String getRevInvClientHostPort() {
	return revinvClientHostPort;
  }

  /**
   * @param revinvClientHostPort the revinvClientHostPort to set
   */
  public void setRevInvClientHostPort(String revinvClientHostPort) {
	this.revinvClientHostPort = revinvClientHostPort;
  }

  
  
  /**
   * @return the clientHost
   */
  public String getClientHost() {
    return clientHost;
  }

  /**
   * @param clientHost the clientHost to set
   */
  public void setClientHost(String clientHost) {
    this.clientHost = clientHost;
  }

  /**
   * @return the clientPort
   */
  public String getClientPort() {
    return clientPort;
  }

  /**
   * @param clientPort the clientPort to set
   */
  public void setClientPort(String clientPort) {
    this.clientPort = clientPort;
  }

  /**
   * Builds the scheme, host and port of this server as seen by the client.
   * @return scheme://host:port
   */
  public String getHostAndPortInfo() {
    String wattHostAndPort = Config.getProperty("watt.server.oauth.hostandport");
    
    String hostFromHeader = this.gReqHdr.getFieldValue("Host");
    
    StringBuilder sb = new StringBuilder();
    
    if(!Strings.isEmpty(getRevInvProtocol())){
      sb.append(getRevInvProtocol().toLowerCase());
    } else {
      sb.append(getSubProtocol().toLowerCase());
    }
    sb.append("://");
    if(!Strings.isEmpty(wattHostAndPort)) {
      sb.append(wattHostAndPort);
    } else if(!Strings.isEmpty(getRevInvClientHostPort())) {
      sb.append(getRevInvClientHostPort());
    } else {
      sb.append(hostFromHeader);
    }
    return sb.toString();
  }
  
  /**
   * Fetch the authenticated user from the Authentication manager
   * @return User (if authentication was successful)
   * @exception AccessException if Authentication failed
   * @exception IOException
   */
  public User getAuthenticatedUser() throws AccessException, IOException {
    return getAuthenticatedUser(InvokeState.getCurrentSession());
  }
  
  public User getAuthenticatedUser(Session session) throws AccessException, IOException {
    // client authentication is skipped: continue as the default user
    if (skipClientAuth())
    {
        return UserManager.getDefaultUser();
    }
    
    User user = null;
    
    try
    {
        if( session != null && !"digest".equals(listener.getClientAuth()) ) 
        {
            user = session.getUser();
    
            // Re-check user every request
            if (user != null && !session.lastAuthFailed() && !user.getName().equals("Default")) {
                if( checkAuthWithSession ) {
                    checkRequestUserAgainstSession(session);
                }
               
                setUserName(user.getName());
                setUserPass(user.getPassword());
                
                // verify the user from the session, if the user is a local user.
                // this is to ensure if local user is disabled after a session is created,
                // then this user is not able to go through a session.
                boolean skipAuth = true;
                if( user.getSource() == 1 ) {
                    User localUser = UserManager.getLocalUser(user.getName());
                    if (localUser == null || !localUser.isEnabled()) {
                        JournalLogger.log(9999, 12, 7, String.format("Client provided session id %s which was issued to %s but %s is %s so forcing re-authentication.", session.getSessionID(), user.getSourceName(), user.getSourceName(), (localUser == null ? "not found" : "disabled")));
                        skipAuth = false;
                    }
                }
                
                if(skipAuth) {
                    if (SessionUtil.getSessionMaskingProperty() == 1) {
                    JournalLogger.log(8, 12, 9,
                        SessionUtil.getMaskedSessionID(session.getSessionID()), user.getSourceName());
                    } else {
                      JournalLogger.log(8, 12, 9, session.getSessionID(), user.getSourceName());
                    }
                return user;
                } else {
                  user = null;
                }
            }
            else {
                // reset the authentication failed flag, otherwise further requests will 
                // continue to fail, as this flag is never reset.
                user = null;
                session.setLastAuthFailed(false);
            }
        } 
    
        String url = getHttpRequestUrl();
    
        if( MediatorHelper.isSkipAuth() && MediatorHelper.isMediatorDirective(url) )
        {
            // process only if its a configured mediator.
            WSDServiceName wsdSvcName = new WSDServiceName(url);
            if( Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName()) == null )
                return UserManager.getDefaultUser();
        }
        
        if (listener.getClientAuth() != null) {
            if ( "requireKrb".equals(listener.getClientAuth()) ||
                 "requestKrb".equals(listener.getClientAuth()) )
            {    
                boolean kerberosPresent = false;
                String auth = getRequestFieldValue("Authorization");
                if (auth != null) {
                    String authLCase = auth.toLowerCase();
                  
                    int authIndx = authLCase.indexOf("negotiate");
                    if (authIndx >= 0) {
                        kerberosPresent = true;
                    }
                }
                if (kerberosPresent) {
                    // Kerberos header
                    user = getBasicAuthenticatedUser(session);
                    if (user == null) {
                        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
                    }
                } else {
                    if ("requireKrb".equals(listener.getClientAuth())) {
                        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
                    } else {
                        // Continue and check cert
                        try {
                            user = getSSLAuthenticatedUser(session);
                        } catch (AccessException e) {
                            // Don't fail here. 
                        }
                    }
                }
            } else if ("require".equals(listener.getClientAuth()) ||
                       "request".equals(listener.getClientAuth()))
            {
                try {
                    user = getSSLAuthenticatedUser(session);
                } catch (AccessException e) {
                    // Don't fail here.
                }
                
                if (user == null && "require".equals(listener.getClientAuth()) ) {
                    throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
                }
            }
        }
        
        if (user == null) {
            // Check for SSO
            String ssoURL = getHttpRequestUrlQuery();
            if(getReqHdr().getFieldValue("SAMLAssertion") != null || getReqHdr().getFieldValue("wmIS-SAML2-Assertion") != null) { // if the request contains SAML assertion header
                user = getSAMLAuthenticatedUser(session);
            } else if ((ssoURL != null && "sagsso=true".equals(ssoURL)) || "x-content/samlassertion".equals(getContentType())) {
              JournalLogger.logDebugPlus(33, 12, ssoURL);
              JournalLogger.logDebugPlus(34, 12, getContentType());
                user = getSAMLAuthenticatedUser(session);
                setSSOConnect(true);
            }
            if (user != null) {
              JournalLogger.logDebugPlus(35, 12, user.getName());
            }
        }
        
        if (user == null) {
            // Could be using HTTP Basic authentication or Kerberos
            user = getBasicAuthenticatedUser(session);
        }
    
    }
    finally
    {
        // don't allow Authorization header out ever
        getRespHdr().clearField("Authorization");
    }
    
    return user;
  }

  private User getBasicAuthenticatedUser(Session session) throws AccessException {
    User user = null;
    setUserName(null);
    setUserPass(null);
    DigestInfo digestInfo = null;
    byte[] ticket = null;
    
    // get user and password from Authorization field in header.
    String auth = getRequestFieldValue("Authorization");
    boolean isStdAuthScheme = true;
    boolean isDigestScheme = false;
    boolean isBasicScheme = false;
    if (auth != null) {
        String authLCase = auth.toLowerCase();
        String[] tokens = auth.split("\\s+");
      
        isBasicScheme = (authLCase.indexOf("basic") >= 0 || tokens.length == 1);
        if (!useHeaderFieldsForOAuthAccessToken) {
          JournalLogger.logDebugPlus(9999, 12, "Any Bearer token in the HTTP header will be ignored since the watt property watt.server.auth.oauth.accessToken.useHeaderFields is set to false");
        }
        if ( (useHeaderFieldsForOAuthAccessToken) && (authLCase.indexOf("bearer") >= 0)) {
          setUserName("bearer");
          setUserPass(auth.substring(auth.indexOf(' ') + 1));
        } else if (isBasicScheme &&
           ("none".equals(listener.getClientAuth()) ||
            "require".equals(listener.getClientAuth()) ||
            "request".equals(listener.getClientAuth()) ||
            "requestKrb".equals(listener.getClientAuth()))) {
          String authEnc = System.getProperty("watt.server.http.authorizationEncoding", "UTF-8");
          auth = Base64.decode(auth.substring(auth.indexOf(' ') + 1), authEnc);
          if (auth != null) {
            String[] credentials = auth.split(":", 2);
            setUserName(credentials[0]);
            setUserPass(credentials.length > 1 ? credentials[1] : null);
          }
        } else if ((authLCase.indexOf("digest") >= 0) &&
              ("digest".equals(listener.getClientAuth()) ||
               "require".equals(listener.getClientAuth()) ||
               "request".equals(listener.getClientAuth()))) {
          if (auth != null) {
            digestInfo = new DigestInfo();
            digestInfo.parse(getRequestTypeAsString(), auth);
            digestInfo.setRemoteAddress(getRemoteAddr());
            ContentInfo contentInfo = getContentInfo();
            if (contentInfo != null) {
              digestInfo.setCharset(contentInfo.getParam("charset"));
            }
            setUserName(digestInfo.getUserName());
            setNonce(digestInfo.getNonce());
          }
      } else if(authLCase.indexOf("negotiate") >= 0) {
        // Kerberos header
        setUserName("negotiate");
        ticket = Base64.decode(auth.substring(auth.indexOf(' ') + 1).getBytes());
        setUserPass(new String(ticket));
      } else {
        isStdAuthScheme = false;
      }
    }

    if( isStdAuthScheme && this.getUserName() == null ) {
      if( listener.isReverseInvokeListener() && !skipClientAuth() && !KeyInfo.getApiGatewayComponentInfo().isPolicyManagementGatewayLicensed() )
        throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
      if (useHeaderFieldsForAuthentication &&
          getUrlQuery() != null &&
          !ISCredentials.shouldProcessQueryOrHeader(getUrlQuery(), getRequestHeader())) {
        return UserManager.getDefaultUser();
      }
    }
    if (null != getUserName()) {
      AccountLockingManager accountLockingManager = AccountLockingManager
          .getInstance();
      boolean isAccountLocked = accountLockingManager
          .isAccountLocked(getUserName());
      if (isAccountLocked) {
          throw new AccountLockedException(AccessExceptionBundle.class,
              AccessExceptionBundle.ACCOUNT_LOCKED, "", getUserName());
      }
    }
    try {

      ISCredentials cred = ISCredentials.create(getUserName(), getUserPass() != null?getUserPass().toCharArray():null,
                                                getRequestHeader(), getResponseHeader(), getUrlQuery(),
                                                getHttpRequestUrl(), digestInfo);
      if( ticket != null ) {
          cred.setKerberosTicket(ticket);
          cred.setKerberosSettings(listener.getKerberosSettings());
          isKerberosPresent = true;
      }
        
      user = AuthenticationManager.authenticate(cred, session, this);
      if (user == null ) 
      {
        user = UserManager.getDefaultUser();
      }

      setUserName(user.getName());
    } catch( AccessException e ) {
        if (skipClientAuth() || getUserName() == null)
          user = UserManager.getDefaultUser();
        else
          throw e;
    }
    
    if ((isBasicScheme || isDigestScheme) &&
      !"Default".equals(user.getName()) &&
      !com.wm.util.Strings.isEmpty(user.getPassword()) &&
      PasswordExpiryManager.getInstance().isPasswordExpiredForUser(user.getName())) {
       throw new PasswordExpiredException(AccessExceptionBundle.class, 
         AccessExceptionBundle.PASSWORD_EXPIRED, ""); 
    }
    return user;
}

  
  /**
   * checks that the user identified in the request is the user that owns the requested session.
   * @param session
   * @throws AccessException
   */
  private void checkRequestUserAgainstSession( Session session ) throws AccessException {
      String auth = getRequestFieldValue("Authorization");

      if (auth != null && auth.toLowerCase().indexOf("basic") >= 0) {
          String authEnc = System.getProperty("watt.server.http.authorizationEncoding", "UTF-8");
          auth = Base64.decode(auth.substring(auth.indexOf(' ') + 1), authEnc);
          String authUser = auth.substring(0, auth.indexOf(':'));
          if (authUser != null) {
              User ssnUser = session.getUser();
              if (ssnUser != null) {
                  if (!authUser.equals(ssnUser.getName())) {
                      throw new AccessException("The user identified in the request does not own the requested session.");
                  }
              }
          }
      } else if ( this.listener.getClientAuth() != null && !"none".equals(this.listener.getClientAuth())) {
          X509Certificate[] chain = getCertificateChain();
          String subjectDN = chain[0].getSubjectDN().getName();
          String serialNum = chain[0].getSerialNumber().toString();
          String hdrAuthData = subjectDN + ":" + serialNum;
          String ssnAuthData = session.getAuthorizationData();
          if( ssnAuthData == null ) {
              session.setAuthorizationData(hdrAuthData);
          }
          else if( !ssnAuthData.equals(hdrAuthData) ) {
              throw new AccessException("The user identified in the request does not own the requested session.");
          }
      }
  }
  
  private User getSSLAuthenticatedUser(Session session) throws AccessException {
    setUserName(null);
    setUserPass(null);
    User user = sslAuthenticateUser(session);
    if (user != null) {
      setUserName(user.getName());
      setUserPass(user.getPassword());
      JournalLogger.logDebugPlus(4, 1, 12);
      String requestURL = getRequest().getHeader().getRequestUrl();
      
      if(Strings.isEmpty(requestURL) || "/".equals(requestURL) || "/WmAdmin/".equals(requestURL) || "/WmAdmin".equals(requestURL)) {
        //protect for root page
        String ssoURL = getFullRequestURI();
        session.setSsoLoginURL(ssoURL);
        JournalLogger.logDebugPlus(5, 9999, 12, "Cert-auth, session has SSO URL: "+session.getSsoLoginURL());
      }

      try {
        if (session != null
            && !Strings.isEmpty(session.getSsoLoginURL())) {
          // if SSO session
          SSOHelper.redirectRequest(session.getSsoLoginURL(),
              session.getSessionID(), SSOHelper.getHttpMethod());
        }
      } catch (URISyntaxException e) {
        if (JournalLogger.isLogEnabled(12, 5)){
          JournalLogger.logDebugPlus(4, 9999, 12,
              "Cert-auth, redirection failed with exception: "+e.getMessage()+"\n\t stacktrace: "+ Server.getErrorText(e));
        }
        throw new AccessException(e);
      }
    }
    
    return user;
  }
  
  private User sslAuthenticateUser(Session session) throws AccessException {
    if (getCertificateChain() == null)
      return null;
    ISCredentials creds = ISCredentials.create(getCertificateChain(), getRequestHeader(), getResponseHeader(), getUrlQuery());
    creds.setListenerTruststore(getListenerTruststore());
    return AuthenticationManager.authenticate(creds, session, this);
  }
  
  private User getSAMLAuthenticatedUser(Session session) throws AccessException {
    User user = null;
    setUserName(null);
    setUserPass(null);
    
    try {
      ISCredentials creds = ISCredentials.create(getRequestHeader(), getResponseHeader(), getUrlQuery(), getInStream());
      user = AuthenticationManager.authenticate(creds, session, this);
      if (user != null) {
        setUserName(user.getName());
      }
    } catch (IOException e) {
      Server.logError(e);
    }
    return user;
  }
  
  protected void checkURLSanity() throws MalformedURLException {
    boolean getAnchor = true;
    String ru = getHttpRequestUrl();
    
    if (ru.charAt(0) != '/') {
        URL u = new URL(ru);
        ru = u.getFile();
        setHttpRequestUrlAnchor(u.getRef());
        getAnchor = false;
    }
    
    ru = (ru.charAt(0) == '/') ? ru.substring(1) : ru;
    setHttpRequestUrl(ru);
    
    String s = ru;
    int iQuest = s.indexOf('?');
    int iLength = s.length();
    setHttpRequestUrlQuery(null);
    setHttpRequestUrlAnchor(null);
    
    if (getAnchor) {
        if (iQuest != -1) {
            int iPound = s.indexOf('#');
            setHttpRequestUrl(s.substring(0, iQuest));
            if (iPound != -1 && iPound > iQuest) {
                setHttpRequestUrlQuery(s.substring(iQuest + 1, iPound));
                setHttpRequestUrlAnchor(s.substring(iPound + 1, iLength));
            } else { // url doesn't have anchor
                setHttpRequestUrlQuery(s.substring(iQuest + 1, iLength));
            }
        } else { // no query -- doesn't mean no anchor
            setHttpRequestUrl(s);
        }
    } else { // iPound will be -1
        if (iQuest != -1) {
            setHttpRequestUrl(s.substring(0, iQuest));
            setHttpRequestUrlQuery(s.substring(iQuest + 1, iLength));
        } else { // no query
            setHttpRequestUrl(s);
        }
    }
  }
  
  /**
   * Return X509 certificates presented by the client or null if not available.
   */
  @Override
  public X509Certificate[] getCertificateChain() {
    if (chain == null) {
        if ( listener.isRegularInternalListener() ) {
          // on internal listeners the client chain comes in the request header
          try {
            chain = getCertChainFromHeader(getRequestHeader());
          } catch (IOException ioe) {
              Server.logError(ioe);
          }
        } else if (isSSL()) {
            ISocketFactory socketFactory = listener.getSocketFactory();
            if (socketFactory instanceof JSSESecureSocketFactory) {
                try {
                    chain = ((JSSESecureSocketFactory)socketFactory).getCertificateChain(getSocket());
                } catch (IOException ioe) {
                    Server.logError(ioe);
                }     
            }                       
        }                
    }   
    return chain;
  }
  
  /**
   * Set the certificates from presented by the client
   * @param chain X509 certificates from the client.  May be null.
   */
  @Override
  public void setCertificateChain(X509Certificate[] chain) {
    this.chain = chain;
  }

  public static void setUseHeaderFieldsForAuthentication(boolean useHeaderFieldsForAuthentication) {
    HTTPState.useHeaderFieldsForAuthentication = useHeaderFieldsForAuthentication;
  }

  /**
   * Replaces the request URL by its alias target, if an alias is defined.
   */
  public void resolveAlias() {
    String use = URLAliasAdmin.resolveUrlAlias(gReqUrl, _localPort);
    if (gReqUrl.equals(use))
      return;
    gReqUrl = use;
    if (gURLQuery != null)
      use = use + "?" + gURLQuery;
    use = "/" + use;
    gReqHdr.overwriteReqUrl(use);
    gRequest.overwriteReqUrl(use);
  }
  
  protected String getDirective(ProtocolState state) {
    String directive = "invoke";
    if (!getHttpRequestUrl().startsWith(directive))
      directive = Config.getProperty(directive, "watt.server.invokeDirective");
    return directive;
  }
  
  private boolean isServiceStateful() {
    // try to determine if the service is stateful or not
    String directive = getDirective(this);

    // not a service invocation, then leave
    if (!getHttpRequestUrl().startsWith(directive))
      return false;

    // get the service name and check if it is stateful
    String svcid = getHttpRequestUrl().substring(directive.length());
    StringTokenizer st = new StringTokenizer(svcid, "/:");

    try {
      if(st.countTokens() < 2) return false;
      NSName svcName = NSName.create(st.nextToken(), st.nextToken());
      BaseService service = Namespace.getService(svcName);
      return !service.isStateless();
    } catch (Exception e) {
      return false;
    }
  }

  @Override
  public String getWWWAuthenticateHeaderValue()
  {
    String basicAuthField = "";
    String clientAuth = getListener().getClientAuth();
    if( "digest".equalsIgnoreCase(clientAuth) ) {
        basicAuthField = DigestAuthenticator.getAuthenticationHeader(getRemoteAddr(), getNonce());
    } else if( "requireKrb".equals(clientAuth) ) {
        basicAuthField = "Negotiate";
    } else if( ( getUserName() == null || "negotiate".equalsIgnoreCase(getUserName()) ) && 
            "requestKrb".equals(clientAuth) ) {
        basicAuthField = "Negotiate";
    } else {
        basicAuthField = "Basic realm=\"" + Config.getHttpSecurityRealm() + "\", encoding=\"" + Config.getHttpAuthEncoding() + "\"";
    }
    
    JournalLogger.log(1, 38, 10, "*** HTTPST:WWWAuthHeaderValue", "returning " + basicAuthField + " for (port="+getListener().getPort()+")"+
                                 " (auth="+getListener().getClientAuth()+")"+" (username="+getUserName()+")");

    return basicAuthField;
  }
  
  /**
   * Helper method to retrieve the nls message
   * from the exception class which is passed as argument
   * @param bundleClass : for example - AccessExceptionBundle
   * @param key 
   * @param args
   * @return the formatted message, or null if it could not be built
   */
  private static String formatMessage(Class bundleClass, String key, Object... args) {
    String str = null;
    try {
      MethodHandle mh = MethodHandles.lookup().findConstructor(bundleClass, MethodType.methodType(void.class));
      ResourceBundle bundle = (ResourceBundle) mh.invoke();
      String msg = bundle.getString(key);
      if (args == null || args.length == 0) {
        str = MessageFormatter.format(msg);
      } else {
        str = MessageFormatter.format(msg, args);
      }
    } catch (Throwable e) {
      Server.logError(e);
    }
    return str;
  }
}
