package com.wm.app.b2b.server;

import com.zallador.g11n.util.iContext;
import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resubmit.Resubmission;
import com.wm.app.b2b.server.resubmit.ResubmitData;
import com.wm.app.b2b.server.resubmit.ResubmitException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowState;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.File;
import java.io.InputStream;
import java.util.Locale;
import java.util.Stack;

// Java API for integration server services.
public abstract class Service {
  /**
   * Gets the status of the specified guaranteed delivery transaction ID.
   * <p>
   * The value <code>UNKNOWN</code> is returned if the status can not be determined.
   *
   * @param tid The transaction ID
   *
   * @return the transaction status or <code>UNKNOWN</code>
   */
  public static String getGDJobStatus(String tid) {
    // Any failure below, including a null tid, yields this same value, so callers cannot tell an
    // unknown transaction from a lookup error.
    String status = "UNKNOWN";

    if (tid==null) {
      return status;
    }

    LogWriter lWriter = null;

    // Every exception from the job manager is swallowed and mapped to UNKNOWN; this method never
    // throws for a bad or missing transaction.
    try {
        TXJobMgr tjm = TXJobMgr.init();
        status = tjm.getStatus(tid);
    } catch (Exception e) {
        status = "UNKNOWN";
    }

    return status;
  }

  /**
   * Checks the cluster aware option.
   * @return <b>boolean</b> true if cluster mode is enabled and false otherwise
   */
  public static boolean isClusterAware() {
      return ClusterManager.isClusterAware();
  }

    /**
     * Ends a context session.
     * @param sess The session to end
     */
    public static void desistContext(Session sess) {
        // The session must not be null; its ID is the only key used to drop the stored context.
        StateManager.deleteContext(sess.getSessionID());
    }

    /**
     * Get the list of cluster members.
     * @return the cluster hosts.
     */
    public static Values getClusterMembers() {
        return ClusterManager.getClusterHosts();
    }

    /**
     * Gets the current session.
     *
     * @return  a reference to the current session
     *
     */
    public static Session getSession() {
        // get session from invoke state
        return InvokeState.getCurrentSession();
    }

    /**
     * Gets the current service (executing the Java code) as a run-time object.
     *
     * @return  a reference to the current service
     **/
    public static NSService getServiceEntry( ) {
        return (NSService) InvokeState.getCurrentService();
    }

  /**
   * Gets the current service (executing the Java code) as a run-time object.
   *
   * @param input not used
   *
   * @return a reference to the current service
   */
    public static NSService getServiceEntry(Values input) {
    // Returns the most recently entered service entry of this thread.
    return (NSService) InvokeState.getCurrentService();
    }

    /**
     * Gets the calling service, the service that called the current service.
     *
     * @return  a reference to the NSService instance for the calling service
     **/
    public static NSService getCallingService( ) {

        // While a debugger session is active, get the parent service
        // from the FlowState instead of the call stack
        String dbgSessionID = InvokeState.getCurrentState().getDebuggerSessionId();
        // While a debugger session is attached, the call stack is not consulted at all, and the
        // parent comes only from the flow state; any gap in that chain returns null.
        if(dbgSessionID != null) {
            FlowState flowState = InvokeState.getCurrentState().getFlowState();
            if (flowState != null) {
                FlowElement flowElem = flowState.current();
                if (flowElem != null) {
                    FlowElement parentElem = flowElem.getFlowRoot();
                    // Only a FlowRoot carries the service name, so other element kinds end the
                    // search with null.
                    if (parentElem != null && parentElem instanceof FlowRoot) {
                        String parentSVCName = ((FlowRoot)(parentElem)).getNSName();
                        // The name is resolved through the current namespace, so a parent that is
                        // no longer registered yields null rather than an error.
                        NSService nsrv = (NSService)(Namespace.current().getNode(parentSVCName));
                        return nsrv;
                    }
                }
            }
            return null;
        }

        NSService curSrv = getServiceEntry();
        Stack iStk = InvokeState.getCurrentState().getCallStack();
        // The position of the current service in the call stack is searched for, so if the same
        // service appears more than once, the first occurrence decides the parent.
        int i = iStk.indexOf(curSrv);
        // Index 0 means the current service is at the bottom of the stack and has no caller; -1
        // means it is not on the stack at all.
        if(i > 0)
            return (NSService)iStk.elementAt(i-1);
        else
            return null;
    }

    /**
     * Gets the HTTP protocol request header.
     * Applicable only for HTTP invocations.
     *
     * @return a com.wm.net.HTTPHeader representing the HTTP request header - <b>Null</b> if not present or the calling
     *         service was not invoked over the HTTP transport.
     * @see #getHttpRequestHeader()
     */
    public static HttpHeader getHttpRequestHeader(Values input) {
      return getHttpRequestHeader();
    }
    
    /**
     * Gets the HTTP protocol request header.
     * Applicable only for HTTP invocations.
     *
     * @return a com.wm.net.HTTPHeader representing the HTTP request header -
     *         <b>Null</b> if not present or the calling service was not
     *         invoked over the HTTP transport.
     */
    public static HttpHeader getHttpRequestHeader() {
    InvokeState is = InvokeState.getCurrentState();
    if (is != null) {
      ProtocolInfoIf pi = is.getProtocolInfoIf();
      if (pi != null) {
        Object obj = pi.getProtocolProperty("Req_Header");
        // A property of any other type is ignored and treated as absent.
        if (obj != null && obj instanceof HttpHeader) {
          return (HttpHeader)obj;
        }
      }
    }
    return null;
    }

    /**
     * Gets the HTTP protocol response header.
     * Applicable only for HTTP invocations.
     *
     * @return a com.wm.net.HTTPHeader representing the HTTP response header - <b>Null</b> if not present or the calling
     * service was not invoked over the HTTP transport.
     * @see #getHttpResponseHeader()
     */
    public static HttpHeader getHttpResponseHeader(Values input) {
        return getHttpResponseHeader();
    }

  /**
   * Gets the HTTP protocol response header.
   * Applicable only for HTTP invocations.
   *
   * @return a com.wm.net.HTTPHeader representing the HTTP response header -
   * <b>Null</b> if not present or the calling service was not invoked over the HTTP transport.
   *
   */
  public static HttpHeader getHttpResponseHeader() {
    InvokeState is = InvokeState.getCurrentState();
    if (is != null) {
      ProtocolInfoIf pi = is.getProtocolInfoIf();
      if (pi != null) {
        Object obj = pi.getProtocolProperty("Res_Header");
         // The cast is attempted directly, and a value of the wrong type falls through to null, so
         // the result matches the request-header variant. A null property is returned as null by
         // the cast itself.
         try {
            return (HttpHeader)obj;
        } catch (ClassCastException e) {
        }
      }
    }
    return null;
  }

  /**
   * Gets the value of a given field from the HTTPHeader passed in as argument.
   *
   * @param fieldName - the name for which the value is required
   * @param header - the HTTPHeader passed in
   *                    Use Service.getHttpRequestHeader() to get the request header
   *                           or Service.getHttpResponseHeader() to get the response header

   * @return a String that represents the value of this field - <b>Null</b> if not found
   *
   */
  public static String getHttpHeaderField(String fieldName, HttpHeader header) {
    // A null header gives null instead of failing, so the result of getHttpRequestHeader can be
    // passed straight in.
    if (header != null)
      return header.getFieldValue(fieldName);
    else
      return null;
  }

  /**
   * Indicates whether this service was called over HTTP through the invoke, SOAP, REST or rad directive.
   * @return <b>boolean</b> true if the request URL starts with one of these directives, and false otherwise
   */
  public static boolean isCalledFromInvokeDirective() {
      // check for URLs that could be used in an HTTP request to invoke this service
      // <prefix>/serviceName (e.g., "invoke/wm.server.access:login")
      HttpHeader hh = getHttpRequestHeader();
      if (hh != null) {
          String url = hh.getRequestUrl();
          if (url != null) {
              // Each prefix is read from configuration at every call, with the shown default used
              // when the property is not set; for example, with no settings, "/invoke/pkg:svc"
              // matches "/invoke".
              String pAll = "/" + Config.getProperty("invoke", "watt.server.invokeDirective");
              String pSOAP = "/" + Config.getProperty("soap", "watt.server.SOAP.directive");
              String pREST = "/" + Config.getProperty("rest", "watt.server.RESTDirective");
              String pRAD = "/rad";
              // A plain prefix test is used, so any URL that merely begins with one of these
              // strings also counts as a match.
              return url.startsWith(pAll) || url.startsWith(pSOAP) || url.startsWith(pREST) || url.startsWith(pRAD);
          }
      }
      return false;
  }

    // VM Public Access Routines

    /**
     * Internal method which returns the template property if found
     */
    public static String getTemplate(Values input) {
        // The input must not be null; a value that is present but not a String fails with a
        // ClassCastException.
        String template = (String)input.get("$template");
        return template;
    }

    /**
     * Internal method which returns the template property if found
     */
    public static String getTemplate(IData pipeline) {
        IDataCursor dc = pipeline.getCursor();
        // The cursor is released only when the key is found; on the null path it is left
        // undestroyed.
        if (dc.first("$template")) {
            Object o = dc.getValue();
            dc.destroy();
            // A non-String value under this key causes a ClassCastException.
            return (String) o;
        }
        return null;
    }

    /**
     * Internal method which returns the template type property if found
     */
    public static String getTemplateType(Values input) {
        // The input must not be null; a non-String value fails with a ClassCastException.
        String temptype = (String)input.get("$temptype");
        return temptype;
    }

    /**
     * Internal method which returns the template type property if found
     */
    public static String getTemplateType(IData pipeline) {
        IDataCursor dc = pipeline.getCursor();
        // As with getTemplate, the cursor is destroyed only on the found path.
        if (dc.first("$temptype")) {
            Object o = dc.getValue();
            dc.destroy();
            return (String) o;
        }
        return null;
    }

    /**
     * Returns the request byte stream buffer. The argument is not used.
     *
     *	@param input not used
     *  @return the bytes of the HTTP request, or null if that is not available
     */
    public static byte[] getRequest(Values input) {
        InvokeState is = InvokeState.getCurrentState();
        if (is != null) {
            // The input is ignored; the bytes come from the thread's invoke state, not from the
            // pipeline.
            return (byte[])is.getPrivateData("$msgBytesIn");
        }
        return null;
    }

    /**
    * Returns the request byte stream buffer. Same as
    * {@link Service#getRequest(Values input) getRequest(Values input)}.
    *
    * @return the bytes of the HTTP request, or null if that is not available
    *
    */
    public static byte[] getRequest() {
        InvokeState is = InvokeState.getCurrentState();
        if (is != null) {
            return (byte[])is.getPrivateData("$msgBytesIn");
        }
        return null;
    }

    /**
     * Sets the template for a response.
     */
    public static void setTemplate(Values input, String template) {
        // A null input or template is silently ignored, leaving any existing value in place.
        if (input!=null && template!=null) {
            input.put("$template", template);
        }
    }

    /**
     * Sets the template for a response.
     */
    public static void setTemplate(IData pipeline, String template) {
        if (pipeline!=null && template!=null) {
            IDataCursor dc = pipeline.getCursor();
            // An existing key is overwritten in place so the pipeline never holds two template
            // entries.
            if (dc.first("$template")) {
                dc.setValue(template);
            } else {
                // The cursor is not positioned after a failed first, so the placement of the new
                // key is decided by the cursor implementation.
                dc.insertAfter("$template", template);
            }
            dc.destroy();
        }
    }

    /**
     * Sets the template type for a response.
     */
    public static void setTemplateType(Values input, String temptype) {
        if (input!=null && temptype!=null) {
            input.put("$temptype", temptype);
        }
    }

    /**
     * Sets the template type for a response.
     */
    public static void setTemplateType(IData pipeline, String temptype) {
        // Null arguments are silently ignored, leaving any earlier template type unchanged.
        if (pipeline!=null && temptype!=null) {
            IDataCursor dc = pipeline.getCursor();
            // Updating the found key keeps the pipeline free of duplicate type entries.
            if (dc.first("$temptype")) {
                dc.setValue(temptype);
            } else {
                dc.insertAfter("$temptype", temptype);
            }
            dc.destroy();
        }
    }


    /**
     * Sets the response buffer.
     */
    public static void setResponse(Values input, byte[] response) {
        // The input is checked for null but never written; the bytes go to the invoke state, so a
        // null input suppresses the response.
        if (input!=null && response!=null) {
            InvokeState is = InvokeState.getCurrentState();
            if (is != null) {
                // This key is separate from the stream key, so setting both leaves both stored.
                is.setPrivateData("$msgBytesOut", response);
            }
        }
    }

    /**
     * Sets the response buffer.
     */
    public static void setResponse(byte[] response) {
        if (response!=null) {
            InvokeState is = InvokeState.getCurrentState();
            if (is != null) {
                is.setPrivateData("$msgBytesOut", response);
            }
        }
    }

    /**
     * Sets the response InputStream.
     */
    public static void setResponse(InputStream response) {
        if (response!=null) {
            InvokeState is = InvokeState.getCurrentState();
            if (is != null) {
                // The stream is stored under its own key and does not replace a byte response set
                // earlier.
                is.setPrivateData("$msgStreamOut", response);
            }
        }
    }

    /**
     * Returns the package containing the current service as a String.
     */
    public static String getPackageName(Values input) {
        // The input argument is ignored.
        NSService se = getServiceEntry();
        if (se != null) {
            // we have to get the package first, then follow back up
            // to the name.
            Package pkg = (Package)se.getPackage();
            // The package name is taken from the name of the package directory on disk, not from a
            // stored name.
            File pkgdir = pkg.getStore().getPackageDir();
            return pkgdir.getName();
        }
        // This fixed name is returned when no service is executing on this thread.
        return "Default";
    }

    /**
     * Returns the package containing the current service as a String.
     */
    public static String getPackageName() {
        NSService se = getServiceEntry();
        if (se != null) {
            // we have to get the package first, then follow back up
            // to the name.
            Package pkg = (Package)se.getPackage();
            File pkgDir = pkg.getStore().getPackageDir();
            return pkgDir.getName();
        }
        return "Default";
    }

    /**
     * Returns the User object of the current session.
     */

    public static User getUser() {
        // This is null when there is no current session.
        return getUser(getSession());
    }

    /**
     * Returns the User object for the specified session.
     */

    public static User getUser(Session session) {
        return (session!=null)?session.getUser():null;
    }

    /**
    * Returns the name of the calling service of the currently executing service
    * example: if service A calls service B then the returned value from B's point of view ( calling B's method getParentServiceName) would be A
   * @return null if there is no parent service (top level service)
   */
  public static String getParentServiceName() {
    // While a debugger session is active, try to get the parent service
    // from the FlowState first
    String dbgSessionID = InvokeState.getCurrentState().getDebuggerSessionId();
    // In debug mode the parent is taken one flow state up; if that lookup fails, the code falls
    // through to the call-stack method below.
    if(dbgSessionID != null) {
        FlowState flowState = InvokeState.getCurrentState().getFlowState();
        if (flowState != null) {
            flowState = flowState.getParent();
        }

        if (flowState != null) {
            FlowElement flowElem = flowState.current();
            if (flowElem != null) {
                FlowElement parentElem = flowElem.getFlowRoot();
                if (parentElem != null && parentElem instanceof FlowRoot) {
                    String parentSVCName = ((FlowRoot)(parentElem)).getNSName();
                    NSService nsrv = (NSService)(Namespace.current().getNode(parentSVCName));
                    if (nsrv != null) {
                        return nsrv.getNSName().toString();
                    }
                }
            }
        }
    }

    InvokeState is = InvokeState.getCurrentState();
    if (is == null) {
      return null;
    }
    Stack stack = is.getCallStack();
    // The offset assumes the top entry is the running service and the entry below is its own
    // frame, so a stack of size 3 gives index 0.
    int idx = stack.size()-3;  // -1 the current one -2 the last one -3 the service which called it.
    // Fewer than three entries means a top-level service, which has no parent.
    if (idx < 0) {
      return null;
    }
    NSService svc = (NSService) stack.elementAt(idx);
    if (svc==null) {
      return null;
    }
    return svc.getNSName().toString();
  }
  
  /**
   * Passes the given error to the ErrorManager.
   * @param e  - the original exception.
   * @return   - The error Node
   */
  public static Values throwError(Throwable e) {
      return ErrorManager.handleError(e);
  }
  
  /**
   * Passes a ServiceException with the given message to the ErrorManager.
   * @param msg  - the message to be contained in the exception
   * @return   - The error Node used by caller
   */
  public static Values throwError(String msg) {
      // The message is wrapped in a ServiceException before being handed on, so handlers see one
      // exception type.
      return ErrorManager.handleError(new ServiceException(msg));
  }
  
  /**
   * Checks whether this input Values has errors or not, that is whether it holds a non-null $error.
   * @param v 
   * @return true if there was an error
   */
  public static boolean hasErrors(Values v) {
      // A key present with a null value does not count as an error.
      return (v!=null && v.get("$error")!=null);
  }
  
    /**
     * Checks whether this input IData has errors or not, that is whether it holds a non-null $error.
     * @param pipeline 
     * @return true if there was an error
     */
  public static boolean hasErrors(IData pipeline) {
      if (pipeline==null) {
          return false;
      }
      IDataCursor dc = pipeline.getCursor();
      // The cursor is never destroyed here.
      return (dc.first("$error") && dc.getValue()!=null);
  }

  /**
   * Invokes the named service with the specified input parameters, returning the result.
   */
  public static Values doInvoke(String ifc, String svc, Values input)
                         throws Exception {
      // A null session keeps the caller's current session for the nested invoke.
      return doInvoke(NSName.create(ifc, svc), null, input);
  }

  public static IData doInvoke(String ifc, String svc, IData input)
                         throws Exception {
      return doInvoke(NSName.create(ifc, svc), null, input);
  }

  public static Values doInvoke(String ifc, String svc, Session session,
                                Values input)
                         throws Exception {
      return doInvoke(NSName.create(ifc, svc), session, input);
  }

  public static IData doInvoke(String ifc, String svc, Session session,
                                IData input)
                         throws Exception {
      return doInvoke(NSName.create(ifc, svc), session, input);
  }

  /*
   * Internal routine for invoking a service from Java.
   */
  public static Values doInvoke(NSName name, Values input)
                         throws Exception {
      return doInvoke(name, null, input);
  }

  public static IData doInvoke(NSName name, IData input)
                         throws Exception {
      return doInvoke(name, null, input);
  }

  /**
   * Used internally
   */
  private static Context context = null;

  /**
   * Internal routine for invoking a service from Java.
   */
  public static Values doInvoke(NSName name, Session session, Values input)
      throws Exception {
    // check if context !=null and call context routine
    if (context != null) {
      return context.invoke(name, input); 
    }
    // The caller's session is saved first so it can be restored even if the invoked service
    // throws.
    Session current = InvokeState.getCurrentSession();
    if (session != null) {
        InvokeState.setCurrentSession(session);
    }
    try {
      return ServiceManager.invoke(name, input, false);
    } finally {
      // It is restored only when it was replaced; with a null session the current one was never
      // changed.
      if (session != null) {
          InvokeState.setCurrentSession(current);
      }
    }
  }

  public static IData doInvoke(NSName name, Session session, IData input)
      throws Exception {
    // check if context !=null and call context routine
    if (context != null) {
      return context.invoke(name, input); 
    }
    // The session is swapped only for the duration of the call and restored in the finally block.
    Session current = InvokeState.getCurrentSession();
    if (session != null) {
        InvokeState.setCurrentSession(session);
    }
    try {
      return ServiceManager.invoke(name, input, false);
    } finally {
      if (session != null) {
          InvokeState.setCurrentSession(current);
      }
    }
  }


  public static ServiceThread doThreadInvoke(String ifc, String svc, IData input) {
      // A time of 0 is passed to the thread manager, which decides how that value is treated.
      return doThreadInvoke(ifc, svc, getSession(), input, 0);
  }

  public static ServiceThread doThreadInvoke(String ifc, String svc, IData input, long time) throws ISRuntimeException {
      return doThreadInvoke(ifc, svc, getSession(), input, time);
  }

  public static ServiceThread doThreadInvoke(String ifc, String svc, Values input) {
      // The input must not be null; it is converted to IData before the thread is created.
      return doThreadInvoke(ifc, svc, getSession(), (IData)input.getIData());
  }

  public static ServiceThread doThreadInvoke(String ifc, String svc, Session session, IData input) {
      return doThreadInvoke(ifc, svc, session, input, 0);
  }

  public static ServiceThread doThreadInvoke(String ifc, String svc, Session session, IData input, long time) throws ISRuntimeException {
      return doThreadInvoke(NSName.create(ifc, svc), session, input, time);
  }

  public static ServiceThread doThreadInvoke(String ifc, String svc, Session session, Values input) {
      return doThreadInvoke(NSName.create(ifc, svc), session, (IData)input.getIData());
  }

  public static ServiceThread doThreadInvoke(NSName svc, IData input) {
      return doThreadInvoke(svc, input, 0);
  }

  public static ServiceThread doThreadInvoke(NSName svc, IData input, long time) throws ISRuntimeException {
      return doThreadInvoke(svc, getSession(), input, time);
  }

  public static ServiceThread doThreadInvoke(NSName svc, Values input) {
      return doThreadInvoke(svc, getSession(), (IData)input.getIData());
  }

  public static ServiceThread doThreadInvoke(NSName svc, Session session, IData input) {
      return doThreadInvoke(svc, session, input, 0);
  }

  public static ServiceThread doThreadInvoke(NSName svc, Session session, IData input, long time) throws ISRuntimeException {
      // The session is fixed when the thread is built, so the caller's session at this moment is
      // the one the service runs under.
      ServiceThread st = new ServiceThread(svc, session, input);
      ThreadManager.runTarget(st, time);
      return st;
  }

  public static ServiceThread doThreadInvoke(NSName svc, IData input, long time, ServiceThread serviceThread) throws ISRuntimeException {

      // An existing thread object is reused, and its service, session and input are reset to the
      // caller's current values before it is run.
      serviceThread.init(svc, getSession(), input);
      ThreadManager.runTarget(serviceThread, time);
      return serviceThread;

  }


  public static ServiceThread doThreadInvoke(NSName svc, Session session, Values input) {
      return doThreadInvoke(svc, session, (IData)input.getIData());
  }

    // ----- ActivationID (AID) routines -----

    /**
     * Saves the specified Activation ID (AID) at the top of the activation stack.
     * If input is null or an empty string then one will be generated and pushed onto the top of the stack.
     * Works like other push/pop operations, you can nest pushes/pops.
     * This method returns the saved AID.
     * If the input value is neither null or an empty string then that value will be used and
     * pushed onto the activation Stack for the active session.
     * This is typically used when the AID is received with a call (eg from HTTP).
     * Returns null if there is no current invoke state.
     */
    public static String pushActivationID(String activationID) {
        InvokeState state  = InvokeState.getCurrentState();
        if (state == null) {
            return null;
        }
        EnvelopeData env_data = state.getEnvelopeData();
      // The envelope data is created on first use, so all three activation methods work on a fresh
      // invoke state.
      if (env_data == null) {
          env_data = state.initializeEnvelopeData();
      }
        // An empty string counts as absent, and a new ID is generated and pushed instead.
        if (activationID!=null && activationID.length()>=1) {
      return env_data.pushActivation(activationID);
        }
        return env_data.pushActivation();
    }

    /**
     * Removes the element at the top of the activation stack and
     * returns it.
     * Works like other push/pop operations, you can nest pushes/pops.
     */
    public static String popActivationID() {
        InvokeState state  = InvokeState.getCurrentState();
        if (state == null) {
            return null;
        }
        EnvelopeData env_data = state.getEnvelopeData();
      if (env_data == null) {
          env_data = state.initializeEnvelopeData();
      }
      // return the result of a pop operation
      return env_data.popActivation();
    }

    /**
      *  Returns the current activation ID of this thread's envelope data.
     */
      public static String getCurrentActivationID() {
        InvokeState state  = InvokeState.getCurrentState();
        if (state == null) {
            return null;
        }
        EnvelopeData env_data = state.getEnvelopeData();
      if (env_data == null) {
          env_data = state.initializeEnvelopeData();
      }
    return env_data.getCurrentActivationID();
      }


    // -------------------------------------------------------------------------
    //   Locale Model Access Routines
    // -------------------------------------------------------------------------

    /**
     * Returns the Java Locale of the current session's iContext, or the
     * default Locale if there is no session.
     * <p>
     * The Locale returned may change based on the client settings of the
     * user. Caution is advised in any caching of the result.
     */
    public static Locale getLocale() {
        // Use session if available
        Session sess = getSession();
        if (sess != null) {
            iContext ic = sess.getIContext();
            // The session's iContext must not be null here.
            return ic.getJavaLocale(true);
        }
        return Locale.getDefault();
    }

    /**
     * Returns the Java Locale of the iContext returned by {@link #getIContext()}.
     */
    public static Locale getLocalePolicy() {
        // This uses the resolved iContext, which may differ from the session locale returned by
        // getLocale.
        return getIContext().getJavaLocale(true);
    }

    /**
     * Returns the iContext connected to this thread's state, resolving the
     * server default and user default to the actual iContext.
     */
    public static iContext getIContext() {
        // The current invoke state must exist; there is no null check as there is in the HTTP
        // accessors.
        iContext ic = InvokeState.getCurrentState().getIContext();
        if (ic == null) {
            // With no iContext set, the neutral one is used rather than the server default.
            return iContext.getNeutral();
        } else if (ic.isServerDefault()) {
            return iContext.getDefault();
        } else if (ic.isUserDefault()) {
            // A user-default setting without a session falls back to the server default.
            Session sess = getSession();
            if (sess ==null) {
                return iContext.getDefault();
            } else {
                return sess.getIContext();
            }
        } else {
            return ic;
        }
    }

    /**
     * Passes the given resubmission data to a new Resubmission.
     */
    public static void resubmit(ResubmitData[] resubmissionData)
    throws ResubmitException {

        // A new Resubmission is created for every call; no instance is kept here.
        Resubmission new_resubmission = new Resubmission();
        new_resubmission.setServiceResubmitData(resubmissionData);
    }

  /**
   * Sets the client context used by doInvoke. While it is null, services
   * are invoked through the ServiceManager.
   */
  public static void setContext(Context inContext) {
    // This field is static, so setting it affects every later doInvoke in the process until it is
    // reset to null.
    context = inContext;
  }

}
