package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;

/**
 * Class to manage the invocation of services.
 * <P>
 * Responsible for:
 * <UL>
 * <LI>Initializing the services.
 * <LI>Invoking a service.
 * </UL>
 */
public class ServiceManager {
    /** Print debugging messages to console. */
    private static final boolean debug = false;
    /** Have we been initialized? */
    static boolean running = false;
    /** E-Mail receipents for notification if a logError message is sent. */
    static String mailto = null;

    /** The name of the services->acl map configuration file. */
    public final static String ACLMAP_FILE = "aclmap_sm.cnf";

/**
 * Initializes the service manager.
 */
  public static void init() {
    // Repeat calls are no-ops until terminate() clears the flag, so the mail recipient is read
    // only once per start.
    if (running)
      return;
      
	// The current value (null at first start) is the default when watt.server.serviceMail is
	// unset; null turns off error mail in oldExceptionHandler.
	mailto = Config.getProperty(mailto, "watt.server.serviceMail");

    JournalLogger.logInfo(10, 25);

    running = true;
  }

/**
 * Handles system termination.
 */
  public static void terminate() {
    com.wm.app.b2b.server.AuditLogManager.stop();
    // Clearing the flag lets a later init() run again.
    running = false;
  }

/**
 * Called to run a service given the service's name.  If
 * the service can not be found, an UnknownServiceException is thrown.
 *
 * @exception  UnknownServiceException If the service name can not
 *             be found.
 */
  public static Values invoke(NSName svc, Values input, boolean inReinvoke)
    throws Exception
  {
    // The three NSName overloads differ only in which BaseService overload they hand off to; an
    // unresolved name always throws rather than returning null.
    BaseService se = Namespace.getService(svc);
    if (se == null) {
      throw new UnknownServiceException(
	UnknownServiceExceptionBundle.class,
	UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
    } else {
      return invoke(se, input, inReinvoke);
    }
  }

/**
 * Basic support for service invocation.
 */
  public static IData invoke(NSName svc, IData pipe, boolean inReinvoke)
    throws Exception
  {
    BaseService se = Namespace.getService(svc);
    if (se == null) {
      throw new UnknownServiceException(
	UnknownServiceExceptionBundle.class,
	UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
    } else {
      return invoke(se, pipe, inReinvoke);
    }
  }

/**
 * Basic support for service invocation.
 */
  public static IData invoke(NSName svc, IData pipe, boolean inReinvoke, boolean fromCircuitBreaker)
    throws Exception
  {
    BaseService se = Namespace.getService(svc);
    if (se == null) {
      throw new UnknownServiceException(
      UnknownServiceExceptionBundle.class,
      UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc.toString());
    } else {
      return invoke(se, pipe, inReinvoke, fromCircuitBreaker);
    }
  }
  
/**
 * Runs the specified service with a Values pipeline.
 */
  public static Values invoke(BaseService se, Values input, boolean inReinvoke)
    throws Exception
  {
    // A null pipeline becomes an empty Values so callers always pass a usable map.
    if (input == null)
      input = new Values();

    IData id = invoke(se, (IData)input, inReinvoke);

    // The result is cast when it already is a Values, otherwise wrapped with Values.use.
    if (id instanceof Values)
      return (Values)id;
    else
      return Values.use(id);
  }

  /**
   * Runs a service directly as the event-handler user, bypassing the InvokeManager chain. Thread
   * state changed here is restored afterwards, except that audit and exception flags are restored
   * only on a normal return.
   */
  public static IData rawInvoke(BaseService se, IData input, boolean allowExceptions)
    throws Exception
  {
    // Store the current iContext for this thread.
    InvokeState state = InvokeState.getCurrentState();
    // last stays null when there is no InvokeState, so no iContext restore is attempted later.
    iContext last = null;
    if (state != null) {
	    last = state.getIContextPolicy();
	    state.setIContext(se.getIContextPolicy());
    }

    // Defaults to "Administrator" when watt.server.eventHandlerUser is unset.
    String userName = Config.getProperty("Administrator", "watt.server.eventHandlerUser");
    User user = new User(userName);
    String aclGroup = se.getAclGroup();
    // The iContext was already switched above, so this denial path must put it back before
    // throwing.
    if (ACLManager.allow(aclGroup, user) == false) {
      // Restore the iContext to the previous state before we return.
      if (last != null && state != null) {
	      state.setIContext(last);
      }
      // access denied
      JournalLogger.logWarning(4, 15, se.toString(), user.toString());
      throw new AccessException(
	AccessExceptionBundle.class,
	AccessExceptionBundle.ACCESS_DENY, "");
    }
    // Assign user to session
	  boolean saveAudit = false;
	  boolean saveException = false;
    // Without an InvokeState, no session, user or event flags are set, and every service exception
    // is swallowed below.
    if (state != null) {
	    // Turn off access check so the iContext implementation does not do it later.
	    state.setCheckAccess(false);
	    
      // Store the audit and exception events state and clear them.
	    saveAudit = state.getAuditEvents();
      saveException = state.getExceptionEvents();
	    // Audit events are always off for this call; exception events follow allowExceptions, and
	    // that value decides below whether errors propagate.
	    state.setAuditEvents(false);
	    state.setExceptionEvents(allowExceptions);
      // check for creating session
      boolean createSession = Config.getBooleanProperty(false,
          "watt.server.eventHandlerCreateSession");
      // A session is created only when watt.server.eventHandlerCreateSession is true; its timeout
      // defaults to 60 * 1000 = 60000.
      if (createSession) {
        // Get the Session timeout
        int sessionTimeout = Config.getIntProperty(60 * 1000,
            "watt.server.eventHandlerSessionTimeout");
        // Create the Session
        Session session = StateManager.createContext(sessionTimeout,
                "system", user, false);
        // set current session
        InvokeState.setCurrentSession(session);
        // set current user
        InvokeState.setCurrentUser(user);
      }
	     state.setUser(user);
    }
    
    // service.invoke
    if (input == null)
      input = IDataFactory.create(0);
    // save current service
    NSName svcName = se.getNSName();
    // The caller's current service is saved so the finally block can restore it even when the
    // invoke throws.
    NSService saveSvc = InvokeState.getCurrentService();
    InvokeState.setCurrentService(se);
    IData output = null;
    // The start time is paired with exactly one endInvoke in the finally block, with a status
    // taken from the thread state on success or from the exception on failure.
    long time = Statistics.startInvoke(svcName);
    Throwable invokeExc = null;
    try {
      output = se.baseInvoke(input);
    }
    catch (ServiceException sex) {
      invokeExc = sex;
      // A ServiceException is rethrown only when exception events are on; otherwise it is dropped
      // and an empty pipeline is returned.
      if (state != null && state.getExceptionEvents()) {
        throw sex;
      }
    }
    catch (Exception e) {
      invokeExc = e;
      // Other exceptions are not rethrown. With exception events on, ErrorManager's result becomes
      // the output; otherwise an empty pipeline is returned.
      if (state != null && state.getExceptionEvents()) {
	      return ErrorManager.handleError(e, se, Values.use(input));
      }
    }
    finally {
      if (invokeExc == null) {
	      Statistics.endInvoke(svcName, time, Statistics.createStatus(InvokeState.getCurrentState()));
      }
      else {
        Statistics.endInvoke(svcName, time, Statistics.createStatus(invokeExc));
      }
      // restore the iContext
      if (state != null && last != null) {
	      state.setIContext(last);
      }
      // restore current service
      InvokeState.setCurrentService(saveSvc);
    }
    // Callers never receive null, even after a swallowed failure or a service that returned
    // nothing.
    if (output == null) {
      output = IDataFactory.create(0);
    }
    // restore audit and exception events
    if (state != null) {
      state.setAuditEvents(saveAudit);
      state.setExceptionEvents(saveException);
    }
    return output;
  }

/**
 * Invokes the specified service through the default InvokeManager.
 */
  public static IData invoke(BaseService se, IData input, boolean inReinvoke) throws Exception {
    JournalLogger.logDebugPlus(3, 5, 15, se.getNSName().getFullName());
    InvokeManager invokeManager = InvokeManager.getDefault();
    return invokeManager.invoke(se, input, inReinvoke);
  }
  
  public static IData invoke(BaseService se, IData input, boolean inReinvoke, boolean fromCircuitBreaker) throws Exception {
    JournalLogger.logDebugPlus(3, 5, 15, se.getNSName().getFullName());
    InvokeManager invokeManager = InvokeManager.getDefault();
    return invokeManager.invoke(se, input, inReinvoke, fromCircuitBreaker);
  }

/**
 * Logs the error info and, if a mail recipient is configured, sends
 * an email with the error type, localized error and error dump.
 */
  public static void oldExceptionHandler(IData ei) {
    // logError the error info
    logAllErrors(ei);

    // send the error info via email if mail is configured
    if (mailto != null) {
      IDataCursor ic = ei.getCursor();
      Server.sendMail("ServerError: (" + IDataUtil.getString(ic, "errorType") +
                      ": " + IDataUtil.getString(ic, "localizedError") + ")",
                      IDataUtil.getString(ic, "errorDump"));
      ic.destroy();
    }
  }

  /**
   * Walks the nested errorInfo chain, logging each level, until a level is null.
   */
  private static void logAllErrors(IData ei) {
    if (ei != null) {
      IDataCursor ic = ei.getCursor();
      Server.logError(IDataUtil.getString(ic, "errorDump"), IDataUtil.getString(ic, "error"));
      logAllErrors(IDataUtil.getIData(ic, "errorInfo"));
      ic.destroy();
    }
  }

  public static Values handleError(Throwable e) {
	  return ErrorManager.handleError(e, null, null, null);
  }

  public static Values handleError(Throwable e, String url) {
	  return ErrorManager.handleError(e, url, null, null);
  }

  public static Values handleError(Throwable e, BaseService se, Values input) {
	  return ErrorManager.handleError(e, null, se, input);
  }

  public static Values handleError(Throwable e, String url, BaseService se,
	  Values input) {
	  return ErrorManager.handleError(e, url, se, input);
  }

  /**
   * Determine if a user has permission to invoke a service.
   *
   * @param user The user making the service invocation request.
   * @param se The service being invoked.
   */
  public static boolean permitInvoke(User user, NSService se) {
    return ACLManager.permitInvoke(user, se);
  }

  public static String getAclGroup(String name, Values result) {
    return ACLManager.getAclGroup(name, result);
  }

  public static String getAuthAclGroup(String name) {
    return ACLManager.getAuthAclGroup(name);
  }

  public static String getAclGroup(String name) {
    return ACLManager.getAclGroup(name);
  }

  public static String setAclGroup(String name, String aclgroup) {
    return ACLManager.setAclGroup(name, aclgroup);
  }

  public static boolean aclInUse(String aclGroup) {
    return ACLManager.aclInUse(aclGroup);
  }

  public static void deleteAclFromMap(String aclGroup) throws IOException {
    ACLManager.deleteAclFromMap(aclGroup);
  }

  public static boolean saveAclMap(File file) {
	boolean ret = false;
	try {
		// An IOException is reported only as a false return.
		ret = ACLManager.saveAclMap(file);
	} catch (IOException e) {
		;
	}
    return ret;
  }
}
