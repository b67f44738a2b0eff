/*
 * Authenticates incoming WmMessage requests and attaches a session to them. setConfiguration
 * stores the static client-certificate mode (none, request or require) and CA directory, then
 * calls init to rebuild the chain verifier; getConfiguration reports these settings back.
 * checkMessage reads the headers, gets the user from getPresentedUser (certificate chain first,
 * then Basic Authorization, then the default user), decides what happens to the session, and
 * stores session, user, content type and user agent in the current InvokeState. All settings are
 * static, so every caller shares them.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.ContentInfo;
import com.wm.app.b2b.server.InvalidSessionException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.security.Util;
import com.wm.security.cert.wmChainVerifier;
import com.wm.util.Base64;
import com.wm.util.Config;
import com.wm.util.Strings;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class WmMessageChecker {


  private static final String CLIENT_AUTH_REQ = "require";
  private static wmChainVerifier _verifier;
  private static String _caDir;
  public static final String _outfileName = "revinvoke-auth.cnf";
  /**
   * "require" sets both flags and "none" clears both, so _requireCerts is true only when
   * _requestCerts is also true.
   */
  private static boolean _requireCerts;
  private static boolean _requestCerts;

  public static void init() {
    // A new verifier is built on each call, so certificates from a previous configuration are
    // dropped.
    _verifier = new wmChainVerifier();
    // Do not trust by default
    _verifier.setTrustByDefault(false);

    boolean usedCADirDef=false;

    try {
      // A blank directory falls back to the watt.security.CADir property, and the finally block
      // resets _caDir to null afterwards; getConfiguration then reports null, and the next init
      // looks the property up again.
      _caDir = (_caDir == null) ? "" : _caDir.trim();
      if ( _caDir.length() == 0 ) {
             _caDir = Config.getProperty("watt.security.CADir");
          usedCADirDef = true;
      }
      X509Certificate[] authorities = Util.loadCertificatesFromDir(_caDir);
      // CA certificates become trusted only when certificates are requested or required.
      if ((authorities != null)
        && (authorities.length > 0)
        && (_requestCerts)) {
          for (int i = 0; i < authorities.length; i++) {
              _verifier.addTrustedCertificate(authorities[i]);
          }
      }

      // Allow null: useful for 1-way SSL
      if ( !_requireCerts ) {
          // Trusting a null entry lets requests with no client chain pass the verifier when
          // certificates are not required.
          _verifier.addTrustedCertificate((X509Certificate) null);
      }
    }
    catch (Exception e) {
      // Any failure ends setup at that point, with only the trust entries added so far; the
      // finally block still runs.
      return;
    }
    finally {
        if ( usedCADirDef ) {
            _caDir = null;
        }
    }

  }

  public static IData getConfiguration() {
    IData props = IDataFactory.create();
    IDataCursor cr = props.getCursor();

    String s = "none";
    // "require" wins over "request" because it implies both flags.
    if ( _requireCerts ) {
      s = "require";
    } else if ( _requestCerts ) {
      s = "request";
    }

    cr.insertAfter("clientAuth", s);
    cr.insertAfter("caDir", _caDir);

    return props;
  }

  public static void  setConfiguration(IData properties) throws Exception {
    if(properties == null) {
      throw new IllegalArgumentException(" Invalid Arguements for WmMessageChecker");
    }
    IDataCursor cr = properties.getCursor();

    if ( cr.first("clientAuth") ) {
      String s = (String)cr.getValue();
      if(s != null && s.length() > 0) {

        // Matching ignores case; an empty or unrecognised value leaves both flags unchanged.
        if(s.equalsIgnoreCase("request")) {
          _requestCerts = true;
          _requireCerts = false;
        }
        if(s.equalsIgnoreCase("require")) {
          _requestCerts = true;
          _requireCerts = true;
        }
        if(s.equalsIgnoreCase("none")) {
            _requireCerts = false;
            _requestCerts = false;
        }
      }

    }

    String caDir = null;
    if ( cr.first("caDir") ) {
      caDir = (String)cr.getValue();
    }

    // A missing caDir becomes "", which makes init use the configured default directory.
    _caDir = (caDir == null) ? "" : caDir.trim();
    init();

  }

  public static boolean checkMessage(WmMessage requestMsg) throws Exception {
    User presentedUser = null;
    ContentInfo cInfo = null;
    Session session = null;
    String ssnId = null;
    String userAgent = null;

    // get the request headers
    IData hdr = requestMsg.getHeader();

    // Without headers, no user or session is resolved and null values are stored in the
    // InvokeState below.
    if (hdr != null) {

      IDataCursor cr = hdr.getCursor();

      // check for secure auth
      presentedUser = getPresentedUser(hdr, _verifier, isClientAuthRequired(requestMsg));

      // get the sessionid (if present)
      if (cr.first("Cookie")) {
        ssnId = (String)cr.getValue();
      }

      // Either load the current session or create a new
      // session
      Hashtable hash = new Hashtable(1);
      // Fates: 0 means a new session, 10 means the presented ID was unknown, 20 means an existing
      // session, 30 means a restored session, and -1 means no session could be created. Only 0
      // sends a cookie back, 10 rejects the request, and 30 clears the restored flag, so the same
      // session reports 20 on its next request.
      int sessionFate = decideSessionFate(ssnId, hash);

      // Null when the fate is -1, so nothing is added to the message and a null session is stored.
      session = (Session) hash.get("session");

      switch(sessionFate){

        case 0 :
          setCookieID(session.getSessionID(), requestMsg);
          break;

        case 10 :
          throw new InvalidSessionException("Invalid Session ID");

        case 30 :
          session.setRestored(false);
          break;
      }

      // get the content info
      String contentType = requestMsg.getContentType();
      if (contentType != null) {
        cInfo = new ContentInfo(contentType);
      }

      userAgent = requestMsg.getUserAgent();
    }

    // save these data in our invoke state
    InvokeState invokeState = InvokeState.getCurrentState();
    // With no current InvokeState, the user and session are resolved but not kept.
    if (invokeState != null) {
      invokeState.setSession(session);
      invokeState.setUser(presentedUser);
      invokeState.setContentInfo(cInfo);
      InvokeState.setSessionUser(presentedUser);
      invokeState.setUserAgent(userAgent);
    }

    return true;
  }

  public static User getPresentedUser(IData hdr, wmChainVerifier verifier, boolean requireCerts) throws AccessException {

    IDataCursor cr = hdr.getCursor();
    String basicAuth = null;
    User presentedUser = null;

    // check for secure auth
    boolean isSecPresent = cr.first("SSL-Authorization");

    // client cert must be present
    if (requireCerts && !isSecPresent) {
      // In require mode, a request lacking the SSL-Authorization header fails before any Basic
      // credentials are looked at.
      throw new AccessException(
              com.wm.app.b2b.server.resources.AccessExceptionBundle.class,
              com.wm.app.b2b.server.resources.AccessExceptionBundle.INVALID_CREDENTIALS, "");
    }

    if ( isSecPresent ) {
      Object temp = cr.getValue();
      X509Certificate[] chain = null;
      try {
          // The header carries a Vector of serialized certificates; an unreadable chain becomes
          // null, which fails in require mode and falls through to Basic auth otherwise.
          chain = WmMessage.deSerializeCertificates(((Vector) temp));
      }
      catch (CertificateException e) {
          // unreadable certificate chain: continue without one
          chain = null;
      }
      presentedUser = getUserFromSecureAuth(chain, verifier, requireCerts);
    }

    // Basic auth is tried whenever the certificate path yields no user, including when no
    // certificate header was sent.
    if (presentedUser == null) {
      if ( cr.first("Authorization") ) {
          basicAuth = (String)cr.getValue();
      }
      presentedUser = getUserFromBasicAuth(basicAuth);
    }

    return presentedUser;
  }

  public static User getUserFromSecureAuth(X509Certificate[] secCredentials, wmChainVerifier verifier, boolean required) throws AccessException {

      User presentedUser = null;

      try {
          // Required mode needs a present, trusted chain that maps to a user UserManager still
          // knows; otherwise an untrusted or absent chain just returns null.
          if ( required ) {
              if (secCredentials == null) {
                  throw new AccessException(
                      com.wm.app.b2b.server.resources.AccessExceptionBundle.class,
                      com.wm.app.b2b.server.resources.AccessExceptionBundle.INVALID_CREDENTIALS, "");
              }

              if ( !verifier.isTrustedChain(secCredentials) ) {
                  throw new AccessException(
                      com.wm.app.b2b.server.resources.AccessExceptionBundle.class,
                      com.wm.app.b2b.server.resources.AccessExceptionBundle.NON_TRUSTED_CERT, "");
              }

              X509Token xt = new X509Token(secCredentials);
              presentedUser = AuthenticationManager.processToken(xt);

              if (presentedUser != null && UserManager.getUser(presentedUser.getName()) == null)
                  presentedUser = null;

              if ( presentedUser == null ) {
                  throw new AccessException(
                      com.wm.app.b2b.server.resources.AccessExceptionBundle.class,
                      com.wm.app.b2b.server.resources.AccessExceptionBundle.INVALID_CREDENTIALS, "");
              }
          } else {
              if ( secCredentials != null && verifier.isTrustedChain(secCredentials) ) {
                  X509Token xt = new X509Token(secCredentials);
                  presentedUser = AuthenticationManager.processToken(xt);
              }
          }
      }
      catch (Exception e) {
          e.printStackTrace();
          // Any Exception inside the try is rethrown as INVALID_SECURE_CREDENTIALS.
          throw new AccessException(
              AccessExceptionBundle.class,
              AccessExceptionBundle.INVALID_SECURE_CREDENTIALS, "");
      }

      return presentedUser;
  }

  public static User getUserFromBasicAuth(String auth) throws AccessException {
    String userName = null;
    String userPass = null;

    if (auth != null) {

      // Text after the first space is decoded; with no space, indexOf gives -1, so the whole value
      // is decoded.
      String authStr = Base64.decode(auth.substring(auth.indexOf(' ')+1));
      StringTokenizer st = new StringTokenizer(authStr, ":");

      // if no creds presented then try default user
      if (st.countTokens() > 0) {
        userName = st.nextToken();
        int sep = authStr.indexOf(':', authStr.indexOf(userName) + userName.length());
        userPass = sep >= 0 ? authStr.substring(sep + 1) : "";
      }
    }

    // if no username specified then return default user
    if (userName == null) {
      return UserManager.getDefaultUser();
    }

    // validate presented credentials
    BasicToken token = new BasicToken(userName, userPass);
    // A token that processToken rejects fails the request rather than falling back to the default
    // user.
    User u = AuthenticationManager.processToken(token);
    if (u == null) {
      throw new AccessException(
              com.wm.app.b2b.server.resources.AccessExceptionBundle.class,
              com.wm.app.b2b.server.resources.AccessExceptionBundle.INVALID_CREDENTIALS, "");
    }

    return u;
  }

  public static int decideSessionFate(String presentedSsnID, Hashtable hash){
    Session session = null;

    // An empty cookie value counts as no session ID, so a new session is created.
    if(presentedSsnID != null && presentedSsnID.length() < 1)
      presentedSsnID = null;

    int sessionFate;

    if(presentedSsnID != null){
      session = StateManager.getSession(presentedSsnID);

      if (session == null) {
        session = StateManager.createContext("(socket)");
        // An unknown ID still creates a context, but fate 10 makes checkMessage reject the
        // request.
        sessionFate = (session == null ? -1 : 10);
      }
      else {
        sessionFate = (session.getRestored()? 30 : 20);
      }
    }
    else {
      session = StateManager.createContext("(socket)");
      sessionFate = (session == null ? -1 : 0);
    }
    if(session != null){
      hash.put("session", session);
      // The fate is stored on the session as well as returned, so later code can read it from the
      // session.
      session.setSessionFate(sessionFate);
    }
    return sessionFate;
  }

  public static final void setCookieID(String id, WmMessage msg) {
    // For session ID "abc" this sets "ssnid=abc; path=/;".
    msg.setSessionID(Strings.cat("ssnid=",id,"; path=/;"));
  }

  public static final boolean isClientAuthRequired(WmMessage wm) {
    // Outside a cluster the static flag decides; in a cluster, a "$clientAuth" header equal to
    // "require" (any case) can only raise the requirement, never lower it.
    if(!ClusterManager.isConfigForCluster()) {
      return _requireCerts;
    }

    try {
      IData hdr = wm.getHeader();
      if(hdr==null)
        return _requireCerts;

      IDataCursor idc = hdr.getCursor();
      if(idc.first("$clientAuth")) {
        String required = (String)idc.getValue();
        if(required!=null){
          if(required.equalsIgnoreCase("require"))
            return true;
          else
            return _requireCerts;
        } else
          return _requireCerts;
      } else
        return _requireCerts;
    } catch(Exception e) {
      return _requireCerts;
    }
  }
}
