package com.wm.app.b2b.server;

import com.entrust.toolkit.security.provider.Initializer;
import com.zallador.is.oauth.OAuthLoginException;
import com.zallador.security.jaas.login.SagCallbackHandler;
import com.zallador.security.jaas.principals.SagGroupPrincipal;
import com.zallador.security.jaas.principals.SagRolePrincipal;
import com.zallador.security.jaas.principals.SagUserPrincipal;
import com.zallador.security.jaas.util.SINUtils;
import com.wm.app.b2b.server.auth.AuthnResult;
import com.wm.app.b2b.server.auth.BasicToken;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.ISUserPrincipal;
import com.wm.app.b2b.server.auth.UserNotFoundException;
import com.wm.app.b2b.server.auth.X509Token;
import com.wm.app.b2b.server.auth.jaas.ISJAASConfiguration;
import com.wm.app.b2b.server.cds.CDSGroup;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.security.auth.ModuleFactory;
import com.wm.security.auth.Token;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.File;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.ws.security.CustomTokenPrincipal;
import org.ietf.jgss.GSSCredential;

public class AuthenticationManager {
  public static final String IS_JAAS_CNF = "is_jaas.cnf";
  
/**
   * Maps mechanism name (String) to factory (ModuleFactory)
   */
  private static Hashtable<String, ModuleFactory> Factories;

  private static final String PRIMARY_FACTORY_NULL_MSG = "Primary factory cannot be null";

  private static final String SECONDARY_FACTORY_NULL_MSG = "Secondary factory cannot be null";

  public static final String USE_JAAS_PROPERTY = "watt.server.security.useJAAS";

  public static final boolean USE_JAAS_DEFAULT = true;
  
  public static final String IS_TRANSPORT_LOGIN_CONTEXT = "IS_Transport";
  
  public static final String IS_MSG_LOGIN_CONTEXT = "WSS_Message_IS";

  private static boolean useJAAS = USE_JAAS_DEFAULT;

  private static boolean isPAMused = false;

  // JAAS login context used for authentication.
  private static String currentContext = IS_TRANSPORT_LOGIN_CONTEXT;

  
  private static final String secEventType = "AUTHENTICATION";
  
  private static final String SUCCESS = "SUCCESS";
  
  private static ISJAASConfiguration isJaasConfig = null;
  
  static {
    // init runs before isJaasConfig is assigned, so the first Configuration.setConfiguration call
    // receives null; later init calls pass the loaded configuration.
    init();
    isJaasConfig = ISJAASConfiguration.getInstance();
  }

  public static void init()
  {
    // Replacing the table drops every mechanism registered before this call.
    Factories = new Hashtable<String, ModuleFactory>();
    useJAAS = Config.getBooleanProperty(USE_JAAS_DEFAULT, USE_JAAS_PROPERTY);
    Configuration.setConfiguration(isJaasConfig);
    // Point the JAAS login configuration at is_jaas.cnf
    if(useJAAS){
       // The path is relative, so it resolves against the process working directory.
       System.setProperty("java.security.auth.login.config", "config"+File.separator+IS_JAAS_CNF);
   }
    Config.setProperty("watt.server.security.jaas.jaasRealms", 
    "IS_Transport, PlatformManagement, WSS_Message_IS, WSS_Transport_IS, IS_KERBEROS_INBOUND, IS_KERBEROS_OUTBOUND,"
       + " WSS_Transport_ProxyService");
  }
  
  public static User authenticate(ISCredentials userCreds, Session session, ProtocolState state) throws AccessException {
    Token token = null;

    if (useJAAS) {
      // With JAAS on, the native token path below is never reached and the credentials go straight
      // to the current login context.
      return authenticate_JAAS(userCreds, session, state, getCurrentContext());
    }

    // A certificate chain takes precedence over a user name when both are present.
    if (userCreds.getX509CertChain() != null) {
      token = new X509Token(userCreds.getX509CertChain());
    } else if (userCreds.getUserName() != null) {
      token = new BasicToken(userCreds.getUserName(), new String(userCreds.getPassword()));
    }

    // Neither a chain nor a user name means an anonymous request, reported as null rather than as
    // an error.
    if (token != null) {
      return processToken_native(token);
    } else
      return null;
  }
  
  /**
   * Reloads the IS JAAS configuration.
   */
  public static void refreshJaasConfig() {
    JournalLogger.logInfo(69, 12);
    isJaasConfig.refresh();
  }
  
  private static GSSCredential extractGSSCredentialFromSubject(Subject subject) throws LoginException {
    Set<Principal> principals = subject.getPrincipals();

    // An empty principal set is a login failure; a non-empty set with no CustomTokenPrincipal
    // instead returns null.
    if(principals.isEmpty()) {
      JournalLogger.logError(9999, 12,"Expected at least one principal as a result of the test login, but nothing was found.");
      throw new LoginException("Expected at least one principal as a result of the test login, but nothing was found.");
    }
    GSSCredential delegatedCredential = null;
    StringBuilder availablePrincipalTypes = new StringBuilder();
    // Look for the CustomTokenPrincipal and take the credential it holds.
    Iterator<Principal> initlalIter = principals.iterator();
    while (initlalIter.hasNext()) {
        Principal cPrincipal = (Principal) initlalIter.next();
        availablePrincipalTypes.append(cPrincipal.getClass().getName());
        if(initlalIter.hasNext()) {
          availablePrincipalTypes.append(',');
        }

        // If principal type is CustomTokenPrincipal, retrieve the GSSCredential object
        if (cPrincipal instanceof CustomTokenPrincipal) {
            // If several CustomTokenPrincipals exist, the last one iterated wins.
            delegatedCredential = (GSSCredential) ((CustomTokenPrincipal) cPrincipal).getTokenObject();
        }
    }
    return delegatedCredential;
  }
  /**
   * Authenticate the specified credentials in a JAAS context. If {@code session} is null,
   * the current session is used.
   * <p>
   * If authentication is successful, the session will have its Subject set.  
   * 
   * @param credentials
   * @param session
   * @param state
   * @param jaasContext
   * @return a non null User object.
   * @throws AccessException
   *           if authentication failed for any reason.
   * @see LoginContext
   */
  public static User authenticate_JAAS(ISCredentials credentials, Session session, ProtocolState state, String jaasContext) throws AccessException {
    AuthnResult authnResult = null;
    ClassLoader currentLoader = (ClassLoader) Thread.currentThread().getContextClassLoader();
    // Login modules load through the context loader, so it is swapped to the server loader here
    // and put back on every exit path.
    Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
    SagCallbackHandler handler = new SagCallbackHandler(credentials);
    LoginContext lc;
    
    Subject subject = new Subject();
    
    boolean logInFail = false;
    
    try {
      lc = new LoginContext(jaasContext, subject, handler,isJaasConfig);
    } catch (Throwable t) {
      if(JournalLogger.isLogEnabled(12, 5)){
         t.printStackTrace();
      }
      JournalLogger.logCritical(14, 12, new String[] { Server.getResources().getConfigFile(IS_JAAS_CNF).getAbsolutePath(), t.getLocalizedMessage(), Server.getErrorText(t) });
      // This early failure restores the loader itself because the finally block below does not
      // cover it.
      if (currentLoader != null)
        Thread.currentThread().setContextClassLoader(currentLoader);
      throw new AccessException(t);
    }

    try {

      lc.login();
      // The session gets the subject before the authentication result is checked, so a subject can
      // be attached even when the user later proves unknown or disabled.
      subject = lc.getSubject();
      if (session == null) {
        session = InvokeState.getCurrentSession();
      }
      if (session != null) {
        session.setJaasSubject(subject);
      }

      authnResult = getAuthnResultFromSubject(subject);
      // Logout runs only on success; any exception above skips it.
      lc.logout();
    } 
    catch(RuntimeException re){
      Server.logError(re);
      JournalLogger.logCritical(14, 12, new String[] { System.getProperty("java.security.auth.login.config"), re.getLocalizedMessage(), Server.getErrorText(re) });
      throw new AccessException(re);
    }catch (LoginException le) {
      logInFail = true;
      // OAuth failures record the user name as "access_token" and rethrow at once, skipping the
      // provider reset and warning below.
      if (le instanceof OAuthLoginException) {

        state.setUserName("access_token");
        throw new AccessException(le);
      }
      Throwable cause = le.getCause();

      if (cause instanceof ClassNotFoundException) {
        // This means the class running the login is not in the path
        JournalLogger.logCritical(12,12,credentials.getUserName(),le.getLocalizedMessage());

        // Log as critical
        Server.logError(le);
        
      }

      // Outside FIPS mode the security providers are reset after a failed login.
      if (!(Boolean.getBoolean("watt.security.fips.mode"))) {
        // Return to default security module set up
        Initializer.getInstance().setProviders(4);
      }
      
      if (credentials != null && credentials.getUserName() != null ) {
        JournalLogger.logWarning(12,12,credentials.getUserName(),le.getLocalizedMessage());
        // A null AuthnResult will result in an Access exception being thrown (i.e. InvalidCredentialsBundle.INVALID_CREDENTIALS)
        authnResult = null;
      }
    } catch (Throwable t) {
      if(JournalLogger.isLogEnabled(12, 6)){
        Server.logError(t);
        JournalLogger.log(12, 12, 6,credentials.getUserName(),t.getLocalizedMessage());
      }
      // Unexpected errors become a null result, so they surface to the caller as invalid
      // credentials rather than as their own type.
      authnResult = null;
    } finally {
      if (currentLoader != null)
        Thread.currentThread().setContextClassLoader(currentLoader);

      boolean logAnonymousRequest = Config.getBooleanProperty(false, "watt.server.securityLog.logAnonymousRequests");
      // Logged only for failed logins with no user name, and only when the anonymous user exists
      // and is enabled.
      if (logAnonymousRequest && logInFail && credentials != null && credentials.getUserName() == null) {
        User u = UserManager.getUser(null);
        if (u != null && u.isEnabled()) {
          if (AuditLogManager.isSecurityLogEnabled() && state != null) {
            Object[] logVals = { u.getSourceName(), state.getLocalPort() + " -> '"+ state.getHttpRequestUrl()+ "'", state.getRemoteAddr() };
            AuditLogManager.securityLog(secEventType, "411", SUCCESS, logVals);
          }
        }
      }
    }

    // Every failure that did not already throw, including a login that yielded no user principal,
    // ends here as invalid credentials.
    if (authnResult == null) {
      // Log InvalidCredentialsBundle.INVALID_CREDENTIALS;
      throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
    }

    // Create the IS user
    User user = authnResult.getAuthenticatedUser();
    // Principals that carry no resolved user are looked up by their user id.
    if (user == null && !Strings.isEmpty(authnResult.getUserId())) {
      user = UserManager.getUser(authnResult.getUserId());
    }
    
    // Authentication was unsuccessful
    if (user == null || !user.isEnabled()) {
      // Records the attempted id so the failure can be attributed even though login was refused.
      if (state != null) {
        state.setUserName(authnResult.getUserId());
      }
      
      // An unknown user throws the subtype UserNotFoundException; a disabled user gets plain
      // AccessException.
      if (user == null) {
        JournalLogger.logCritical(22,12, authnResult.getUserId());
        throw new UserNotFoundException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
      }
      throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
    }

    // Attach the subject's groups and roles to the user.
    addGroupsFromSubject(subject, user);

    JournalLogger.log(9,12, 6, user.getSourceName());
    // Log the Success Message in SecurityEvent with LoginSuccess
    if (AuditLogManager.isSecurityLogEnabled() && state != null) {
      Object[] logVals = { user.getSourceName(),state.getLocalPort() + " -> '"+ state.getHttpRequestUrl() + "'", state.getRemoteAddr() };
      AuditLogManager.securityLog(secEventType, "151", SUCCESS, logVals);
    }

    return user;
  }
  
  /**
   * Transforms the user principals in a subject into an authentication result.
   * <p>
   * Returns null if the subject is null, has no user principals, or yields no user.
   * 
   * @param subject
   * @return the AuthnResult or null
   */
  public static AuthnResult getAuthnResultFromSubject(Subject subject) {
    if (subject == null) {
      return null;
    }
    SagUserPrincipal[] principals = SINUtils.getSagUserPrincipals(subject);
    if (principals == null) {
      return null;
    }
    
    AuthnResult authnResult = null;
    String userName = null;
    // Any ISUserPrincipal result overrides; with several, the last one iterated wins, and the name
    // used is the last non-IS principal's.
    for (SagUserPrincipal principal: principals) {
      //cannot assume that this principal is ISUserPrincipal.  Can't assume the user is a single object in the set.
      if (principal instanceof ISUserPrincipal) {
        // If we have the authn result use this.
        // This way, we are not forced to look-up the user.
        authnResult = ((ISUserPrincipal) principal).getAuthnResult();
      } else {
        userName = principal.getQualifiedName();
      }
    }
    
    // If one has not been set
    if (authnResult == null && !Strings.isEmpty(userName)) {
      // An empty or null name with no ISUserPrincipal leaves the result null.
      authnResult = new AuthnResult(userName);
    } else if (authnResult != null && authnResult.getAuthenticatedUser() == null && !Strings.isEmpty(userName)){
      //If we have an authn result without an authenticated user, set the username.
      authnResult.setUserId(userName);
    }
    // return the authn result
    return authnResult;
  }
  
  /**
   * Transforms a subject into an IS user, using the first user principal of the subject.
   * 
   * @param subject
   * @return the User or null
   */
  public static User getUserFromSubject(Subject subject) {
    if (subject == null) {
      return null;
    }
    SagUserPrincipal[] principals = SINUtils.getSagUserPrincipals(subject);
    if(principals != null && principals.length>0) {
      // Only the first principal is used; array order decides which user is returned.
      return getUserFromPrincipal(principals[0]);
    }
    return null;
  }
  
  /*
   * Helper to obtain the User instance from any user principal that's encountered.
   */
  private static User getUserFromPrincipal(SagUserPrincipal principal) {
    User user = null;
    if (principal instanceof ISUserPrincipal) {
      // If we have the value (AuthnResult) use this.
      AuthnResult authnResult = ((ISUserPrincipal) principal).getAuthnResult();
      user = (authnResult != null)? authnResult.getAuthenticatedUser(): null;
    }
    //the user may have already been resolved.
    return (user == null)? UserManager.getUser(principal.getName()): user;
  }
  
  /**
   * Inspect a subject and add all groups and roles found to the specified User.
   * <p>
   * If the subject does not contain any groups or roles, nothing further is done.
   * @param subject
   * @param user
   */
  public static void addGroupsFromSubject(Subject subject, User user) {
    if (subject == null) {
      return;
    }
    
    SagGroupPrincipal[] groups = SINUtils.getSagGroupPrincipals(subject);
    if(groups != null && groups.length>0) {
      for(SagGroupPrincipal cgroup: groups) {
        // Groups and roles are added as CDSGroup entries told apart only by the "GROUP" or "ROLE"
        // type string.
        user.add(new CDSGroup(cgroup.getQualifiedName(), cgroup.getName(), "GROUP", "Authn", "Authn*"));
      }
    }
    
    SagRolePrincipal[] roles = SINUtils.getSagRolePrincipals(subject);
    if(roles != null && roles.length>0) {
      for(SagRolePrincipal role: roles) {
        user.add(new CDSGroup(role.getQualifiedName(), role.getName(), "ROLE", "Authn", "Authn*"));
      }
    }       
  }
  
  public static Subject createJaasSubject(User user) {
    // Returns null for a null user; the principal carries only the name and is marked
    // authenticated without a login.
    Subject subject = null;
    if (user != null) {
      subject = new Subject();
      SagUserPrincipal userPrincipal = new SagUserPrincipal();
      userPrincipal.setAuthenticated(true);
      userPrincipal.setName(user.getName());
      subject.getPrincipals().add(userPrincipal);

    }
    return subject;
  }

  public static boolean isJaasEnabled() {
    return useJAAS;
  }

  public static boolean isPAMused() {
    return isPAMused;
  }

  public static void setPAMused(boolean isPAMused) {
    AuthenticationManager.isPAMused = isPAMused;
  }

  // Authenticates a token without JAAS.
  private static User processToken_native(Token token) throws AccessException {
    User user = null;
    AuthnResult authnResult = null;
    if (token instanceof BasicToken) {
      BasicToken bt = (BasicToken) token;
      String name = bt.getName();
      // A null name is the anonymous case and returns null instead of throwing.
      if (name == null) {
        // This is the anonymous user
        return null;
      } else {
        try {
          authnResult = UserManager.authenticateUser(name, bt.getPassword());
        } catch (LoginException e) {
          throw new AccessException(e);
        }
      }
    } else if (token instanceof X509Token) {
      X509Token xt = (X509Token) token;
      X509Certificate[] chain = xt.getCertificateChain();
      if (chain != null && chain.length > 0) {
        // Try to map the certificate to a user
        user = CertificateManager.getMapping(chain[0]); // might be null
      }
    }

    if (authnResult != null) {
      user = authnResult.getAuthenticatedUser();
    }

    // Authentication was unsuccessful
    if (user == null) {
      // Log InvalidCredentialsBundle.INVALID_CREDENTIALS;
      throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.INVALID_CREDENTIALS, "");
    }

    // user is non-null here; only the enabled check decides between success and access denied.
    if (user != null && user.isEnabled()) {
      JournalLogger.log(2,12, 9,user.getSourceName());
      return user;
    } else {
      // Log InvalidCredentialsBundle.ACCESS_DENY;
      throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
    }

  }

  /**
   * Returns the current JAAS context, {@link #IS_TRANSPORT_LOGIN_CONTEXT} unless changed.
   * 
   * @return current JAAS context
   */
  public static String getCurrentContext() {
    return currentContext;
  }

  public static void setCurrentContext(String currentContext) {
    AuthenticationManager.currentContext = currentContext;
  }

  public static void logTrace(String msg) {
    JournalLogger.log(9999, 12, 8, msg);
  }

  /**
   * If set to run in native IS tokens, {@link #processToken_native(Token)} will be invoked. Otherwise, an authentication
   * attempt in the JAAS context with the specified {@code token} will be returned.
   * 
   * @param token
   * @return the authenticated User, or null
   * @throws AccessException
   */
  public static User processToken(Token token) throws AccessException {
    if (useJAAS) {
      ISCredentials credentials = new ISCredentials();
      if (token instanceof BasicToken) {
        credentials.setUserName(((BasicToken) token).getName());
        if (((BasicToken) token).getPassword() != null) {
          credentials.setPassword(((BasicToken) token).getPassword().toCharArray());
        }
      } else if (token instanceof X509Token) {
        X509Certificate[] certs = ((X509Token) token).getCertificateChain();
        // An empty certificate chain returns null like an anonymous request; other token types go
        // on with empty credentials.
        if (certs == null || certs.length == 0) {
          return null;
        }
        credentials.setX509CertChain(certs);
      }
      // No protocol state is available on this path, so no security log entries are written for
      // it.
      return authenticate_JAAS(credentials, InvokeState.getCurrentSession(), null, getCurrentContext());
    }

    return processToken_native(token);
  }

  public static void registerMechanism(String mechanism, ModuleFactory factory) {
    // ignore bad input
    if (mechanism == null || factory == null) {
      return;
    }
    Factories.put(mechanism, factory);
    // Marks PAM as used for the rest of the run; unregistering never clears it.
    setPAMused(true);

  }

  public static void unregisterMechanism(String mechanism) {
    unregisterMechanism(mechanism, false);
  }

  
  /*
   * Without force, a factory that is not a GlueFactory stays registered.
   */
  public static void unregisterMechanism(String mechanism, boolean force) {
    if (mechanism == null) {
      return;
    }
    // Removed first so a GlueFactory can be replaced by its primary, reverting the glue to the
    // original factory.
    ModuleFactory fac = Factories.remove(mechanism);
    if (fac == null) {
      return;
    }
    if (fac instanceof GlueFactory) {
      GlueFactory gf = (GlueFactory) fac;
      Factories.put(mechanism, gf.getPrimary());
    } else {
      if (!force) {
        // Re-register the Factory as it was before this method was called.
        Factories.put(mechanism, fac);
      }
    }
  }
  
  /**
   * Method getAuthenticationModule.
   * 
   * @param mechanism
   * @return Module
   */
  public static com.wm.security.auth.Module getAuthenticationModule(String mechanism){
    if (mechanism == null) {
       return null;
     }
     com.wm.security.auth.Module module = null;
     // Each call asks the factory for a module; a GlueFactory always hands back the same cached
     // instance.
     ModuleFactory factory = (ModuleFactory)Factories.get(mechanism);
     if (factory != null){
        module = factory.getInstance();
     }
      
     return module;
   }

   /**
    * Factory Module. This factory module wraps the getInstance() in such a way
    * that the module is glued to both primary and secondary. Both factories are
    * used.
    */
   static class GlueFactory implements ModuleFactory {
  
     ModuleFactory primary;
  
     ModuleFactory secondary;
  
     com.wm.security.auth.Module module;

     public GlueFactory(ModuleFactory primary, ModuleFactory secondary) {
       this.primary = primary;
       this.secondary = secondary;
       init();
     }
  
     public ModuleFactory getPrimary() {
       return primary;
     }

     public void setPrimary(ModuleFactory fac) {
       primary = fac;
       init();
     }

     public void setSecondary(ModuleFactory fac) {
       secondary = fac;
       init();
     }

     /**
      * Unwraps a nested glue so primary is never itself a GlueFactory, then rebuilds the cached
      * module; primary.getInstance() must not return null.
      */
     protected void init() {
       // if primary is a glue, get its primary factory
       if (primary instanceof GlueFactory) {
         primary = ((GlueFactory) primary).getPrimary();
       }
       // The glued module takes the primary's mechanism name.
       module = new GlueModule(primary, secondary, primary.getInstance().getMechanism());
  
     }

     public com.wm.security.auth.Module getInstance() {
       return module;
     }
   }

   /**
    * GlueModule is an implementation of a module that combines two modules.
    * There is only one return from processToken(Token): that of the first
    * module to return a non-null.
    */
   @Deprecated
   static class GlueModule implements com.wm.security.auth.Module {
  
     ModuleFactory primary;
  
     ModuleFactory secondary;
  
     String mechanism;
    
    public GlueModule(ModuleFactory primary, ModuleFactory secondary, String mechanism) {
      if (primary == null) {
        throw new IllegalArgumentException(PRIMARY_FACTORY_NULL_MSG);
      }
      if (secondary == null) {
        throw new IllegalArgumentException(SECONDARY_FACTORY_NULL_MSG);
      }
      this.primary = primary;
      this.secondary = secondary;
      this.mechanism = mechanism;
    }
    
    
    public String getMechanism() {
      return mechanism;
    }

    public String processToken(Token token) {
      com.wm.security.auth.Module mod = primary.getInstance();
      String id = mod.processToken(token);
      // The secondary is consulted only when the primary returns null, so a non-null primary id
      // always wins.
      if (id == null) {
        mod = secondary.getInstance();
        id = mod.processToken(token);
      }

      return id;
    }

  }

}
