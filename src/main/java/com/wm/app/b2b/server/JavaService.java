package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;
import com.wm.lang.ns.search.SearchCondition;
import com.wm.lang.ns.search.SearchResult;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A service implemented by a static method of a Java class.
 */
public class JavaService extends BaseService {

  /**
   * Message IDs.
   */
  public static final int JAVASRVC0001 = 1;
  public static final int JAVASRVC0002 = 2;
  public static final int JAVASRVC0003 = 3;

  /*
   * Data names.
   */
  public static final String _JAVA_DATA = "java_data";
  public static final String _CLASS = "class";
  public static final String _METHOD = "method";

  /**
   * Args to the service method: the session followed by the pipeline.
   */
  static Class [] sig    = new Class[2];
  /**
   * Signature of an old-style service method that takes only the pipeline as Values and returns
   * Values.
   */
  static Class [] nsig   = new Class[1];
  /**
   * Signature of the oldest service method form, which takes two Values arguments.
   */
  static Class [] osig = new Class[2];
  /**
   * Signature of a service method that takes a single IData pipeline.
   */
  static Class [] idatasig   = new Class[1];
  static {
    // If any class fails to load, the failure is only logged and the arrays keep null slots, so
    // later getMethod lookups will not match.
    try {
      sig[0] = Class.forName("com.wm.app.b2b.server.Session");
      sig[1] = Class.forName("com.wm.util.Values");

      // Both old-style slots reuse the Values class loaded above, so this must run after sig is
      // filled.
      osig[0] = sig[1];
      osig[1] = sig[1];

      nsig[0] = sig[1];

      idatasig[0] = Class.forName("com.wm.data.IData");
    } catch (Exception e) {
        JournalLogger.logCritical(JAVASRVC0001,
                                  55,
                                  e);
    }
  }

  /**
   * The class loader of the package that owns this service.
   */
  ServerClassLoader gLoader;

  /**
   * Has this service been validated successfully?
   */
  boolean isValid = false;

  /**
   * The name of the class that implements this service.
   */
  String gClass;

  /**
   * The name of the method that implements this service.
   */
  String gMethod;

  /**
   * Set when the node values did not name the class and method, so that
   * they were taken from the service's own name.
   */
  boolean hasFrag = false;

  /**
   * A handle to the service class.
   */
  Class gTarget;

  /**
   * A handle to the actual method the service will call.
   */
  Method method;

  /**
   * Does this service use the new (implicit Session) signature?
   */
  boolean newstyle = false;

  /**
   * Does this service use the IData signature?
   */
  boolean idatastyle = false;

  /*
   *  Whether the ACLs have been initialized for this service.
   */
  boolean isACLsInitialized = false;

  /**
   * Creates an instance that has been initialized with the specified name.
   * @param p The package that owns this service
   * @param name The fully qualified name for this service
   * @param svcvals An Values type object containing the node field values
   * @return The created JavaService, or null if no name is given
   */
  public static JavaService create(Package p, NSName name, Values svcvals) {
    if(name == null) return null;

    return new JavaService(p, name, svcvals);
  }

  /**
   * Instantiate a JavaService having the specified name.  Set the node values
   * with the values in the incoming Values object.
   * @param p The package that owns this service
   * @param name The fully qualified name for this service
   * @param svcvals An Values type object containing the node field values
   */
  public JavaService(Package p, NSName name, Values svcvals) {
    // The service type is fixed to java/default, so every JavaService reports itself as a Java
    // service to sibling lookups.
    super(p, name, NSServiceType.create("java",
                                        "default"));

    // the signature type is only known once the service has been validated
    this.setServiceSigtype(-1);
    // Input and output validator options are both set to 1 for every Java service at construction.
    this.setInputValidatorOptions(1);
    this.setOutputValidatorOptions(1);

    // This must run before the null check below, because setNodeValues is what fills gClass and
    // gMethod.
    setNodeValues(svcvals);

    /*
     * Without a class and method in the node values, derive them from the
     * service name.
     */
    if (gClass == null || gMethod == null) {
      // If only one of class or method was given, both are still replaced by the values taken from
      // the name.
      hasFrag = true;
      // Example: for a service named a.b:c, the interface part a.b becomes the class and the node
      // part c becomes the method.
      gClass = name.getInterfaceName().toString();
      gMethod = name.getNodeName().toString();
    }

    String spec = null;
    // spec is always null here, so no specification is set on construction.
    if(spec != null) {
      setSpecification(NSName.create(spec, name.getNodeName().toString()));
    }
  }

  /**
   * Resolves the implementing class and method, records which signature matched, checks that the
   * method is static, and marks the service valid. Any failure throws ServiceSetupException and
   * leaves isValid unchanged.
   */
  public void validate() throws ServiceSetupException {
    // update the locks
    updateLockState();
    try {
      // The class is loaded through the package's own loader so that classes local to that package
      // resolve.
      gLoader = ServerClassLoader.getPackageLoader(this.getPackageName());
      gTarget = gLoader.loadClass(gClass);
      // gMethod is normally set by the constructor, so the "invoke" default only applies after
      // setMethodName(null).
      if (gMethod == null) gMethod = "invoke";
    }
    catch (ClassNotFoundException e) {
      throw new ServiceSetupException(
        ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.MISSING_CLASS,
        "", gClass);
    }
    catch (NoClassDefFoundError e) {
      throw new ServiceSetupException(
        ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.MISSING_CLASS,
        "", gClass);
    }
    catch (Throwable e) {
      Server.logError(e);
      throw new ServiceSetupException("'" + gClass + "' >> " + e.toString());
    }
    try {
      try
      {
        // Signatures are tried in a fixed order: (Session, Values), then (IData), then (Values),
        // then (Values, Values). The first match decides the sigtype, which is 1, 4, 3 or 2 in
        // that order.
        method = gTarget.getMethod(gMethod, sig);
        setServiceSigtype(1);
      }
      catch (NoSuchMethodException e)
      {
        try
        {
          // An IData method must return void, because baseInvoke returns the same pipeline object
          // it passed in.
          method = gTarget.getMethod(gMethod, idatasig);
          if (method.getReturnType() != Void.TYPE)
            throw new ServiceSetupException(
              ServiceSetupExceptionBundle.class,
              ServiceSetupExceptionBundle.METHOD_NOT_DEFINED, 
              "", gMethod);
          idatastyle = true;
          setServiceSigtype(4);
        }
        catch (NoSuchMethodException ee)
        {
          // first, try looking for the new signature
          try
          {
            method = gTarget.getMethod(gMethod, nsig);
            newstyle = true;
            setServiceSigtype(3);
          }
          catch (NoSuchMethodException eee)
          {
            // method not found with the new signature, must still be
            // using that old signature
            method = gTarget.getMethod(gMethod, osig);
            // This form still resolves, but a warning is logged for each validation.
            JournalLogger.logWarning(JAVASRVC0002,
                                     55,
                                     this.getNSName().toString());
            setServiceSigtype(2); 
          }
        }
      }
    }
    catch (NoSuchMethodException e) {
      Object[] args = {gMethod, gClass};
      throw new ServiceSetupException(
        ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.NO_SUCH_METHOD,
        "", args);
    }
    catch (Throwable e) {
      Server.logError(e);
      throw new ServiceSetupException(e.toString());
    }
    if (method == null) {
      throw new ServiceSetupException(
        ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.METHOD_IS_NULL,
        "", gMethod);
    }
    // Methods are later invoked with a null target, so an instance method cannot be used.
    if (!Modifier.isStatic(method.getModifiers())) {
      throw new ServiceSetupException(
        ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.METHOD_IS_NOT_STATIC,
        "", gMethod);
    }

    // initialize access control list
    if(!isACLsInitialized) {
      initAcl();
    }

    // The valid flag is set only after every check has passed.
    isValid = true;
  }

  
  /** Initializes the list of ACLs for this service once; calls super-class'
   *  initAcl();
   */
  protected void initAcl() {
    // The flag makes repeated calls harmless, so the parent ACL setup runs at most once per
    // instance.
    if(!isACLsInitialized) {
      super.initAcl();
      isACLsInitialized = true;
    }
  }
  
  /** Returns true if all of the source files are writable.
   */
  protected boolean areAllFilesWritable()
  {
    NSName nsName = getNSName();
    File srcDir = Server.getResources().getNSNodeSourceDir(getPackageName(), nsName);

    /* The source file of the interface.
     */
    String fileName = nsName.getInterfaceNSName().getNodeName().toString();
    // The source file is named after the interface's last node, for example c.java for interface
    // a.b.c.
    File srcFile = new File(srcDir, Strings.cat(fileName, ".java"));

    /**
     * The node directory of this service
     */
    File jFragFile = ((Package)this.getPackage()).getStore().getNodePath(this.getNSName());

    /**
     * The NDF file for this service
     */
    File nNodeFile = new File(jFragFile, "node.ndf");
    /**
     * The java.frag file for this service
     */
    File cFragFile = new File(jFragFile, "java.frag");
    
    File[] sources = {srcFile, nNodeFile, cFragFile};

    for (int si=0; si<sources.length; si++) {
      
      if ((sources[si].exists()) && (!sources[si].canWrite()) ) {
        return false;

      }
    }

    return true;
  }

  /**
   * Returns a list containing all the java services that are under the current
   * interface and are in the current package.
   */
  protected List getSiblingJavaServices()
  {    
    // get a full list of all the services under the same interface
    NSName nsName = getNSName();
    NSName ifcName = nsName.getInterfaceNSName();
    // This throws if the interface node is not found in the current namespace, because the result
    // is cast and then dereferenced.
    NSInterface parentNode = (NSInterface) Namespace.current().getNode(ifcName);
    NSNode siblings[] = parentNode.getNodesByType(new NSType[] {getNodeTypeObj()});
    
    String pkg = getPackageName();

    /* Generate a list of all the service that are java services AND are part of
     * this package.
     */
    List javas = new ArrayList();
    for (int i=0; i<siblings.length; i++) {
      
      NSService svc = (NSService)siblings[i];
      if (svc.getServiceType().isJavaService()) {
        if (pkg.equals(svc.getPackage().getName())) {
          javas.add(svc);
        }
      }
    }
    
    return javas;
  }


  /**
   * Create or refresh a system lock for this service
   */
  protected void lock()
  {    
    // The lock is held by the system user on this server's name, so it is separate from any user's
    // lock.
    NSLockManager.lock(getNSName().getFullName(), 
                       "WM_NS_SYSTEM_USER", 
                       ServerAPI.getServerName());
  }

  /**
   * Drop a system lock for this service.  We have also explicitly request
   * the lock manager not to update the expiration time on disk.
   */
  protected void systemUnlock()
  {    
    NSLockManager.systemUnLock(getNSName().getFullName(), false /* doNotUpdateExpirationTime */);
  }

  /** Determines the correct lock status of the java services of this
   *  interface, and acts accordingly, i.e., adds or drops their system locks.
   */
  public void updateLockState() {
    NSName nsName = getNSName();
    File srcDir = Server.getResources().getNSNodeSourceDir(getPackageName(), nsName);

    /* The source file of the interface.
     */
    String fileName = nsName.getInterfaceNSName().getNodeName().toString();
    File srcFile = new File(srcDir, Strings.cat(fileName, ".java"));

    /**
     * The node directory of this service
     */
    File jFragFile = ((Package)this.getPackage()).getStore().getNodePath(this.getNSName());

    /* The NODE.NDF and java.frag files of the service.
     */
    File nNodeFile = new File(jFragFile, "node.ndf");
    File cFragFile = new File(jFragFile, "java.frag");
    File[] sources = {srcFile, nNodeFile, cFragFile};

    areAllFilesWritable();

    List javas = getSiblingJavaServices();

    // the services stay unlocked only if every sibling's files are writable
    Iterator qit = javas.iterator();
    boolean allWritable = true;
    // The loop stops at the first sibling that has a read-only file.
    while(allWritable && qit.hasNext())
    {
        // The cast assumes every sibling that reports a java service type is a JavaService.
        JavaService jsvc = (JavaService)qit.next();
        allWritable = jsvc.areAllFilesWritable();
    }

    Iterator lit = javas.iterator();
    while(lit.hasNext())
    {
      JavaService jsvc = (JavaService)lit.next();
      if(allWritable)
      {
        jsvc.systemUnlock();
      }
      else
      {
        jsvc.lock();
      }
    }
  }
  
  /**
   * Invokes the JavaService passing it the specified data.
   * @param pipe An Values type object containing the data passed to the service
   * @return The data returned from the service
   * @throws IllegalAccessException The service implementation is not public; the method thrown is not public;
   * or an application cannot be loaded
   * @throws ServiceException Validation failed during initialization
   */
 public Values baseInvoke(Values pipe) throws Exception {
    // If the service returns null, Values.use receives null; no null check is done here.
    IData id = baseInvoke((IData)pipe);
    if (id != null && id instanceof Values)
      return (Values)id;
    return Values.use(id);
 }

  /**
   * Indicates whether the service is initialized.
   * @return True if the service is initialized
   */
  public boolean isInitialized() {
    return isValid;
  }
  
  public void setInitialized(boolean initialized)
  {
    this.isValid = initialized;
  }
    
  public void initializeService()
  {
    try
    {
      // Errors are logged rather than thrown, so a failed service still finishes initialization
      // and is retried on its first invocation.
      if (!this.isValid && !this.skipValidationDuringInit)
      {
        this.validate();
      }
    }
    catch (Exception e)
    {
      JournalLogger.logError(JAVASRVC0003,
                             55,
                             new Object[] {this.getNSName().toString(),
                                           e.toString()});
    }
  }

  /**
   * Invokes the JavaService passing it the specified data.
   * @param pipe An IData type object containing the data passed to the service
   * @return The data returned from the service
   * @throws IllegalAccessException The service implementation is not public; the method thrown is not public;
   * or an application cannot be loaded
   * @throws ServiceException Validation failed during initialization
   */
  public IData baseInvoke(IData pipe) throws Exception {
    // A service is revalidated if it was never validated or if its package class loader has been
    // replaced, so that the method handle is resolved again.
    if (!isValid || gLoader.isDefunct()) {
      try {
        validate();
      }
      catch(Exception e) {
        /* log this exception because this is the only time it is caught and the stack trace is
         * really needed to help debug the problem if any occurs.
         */
        Server.logError(e);
        // The setup failure is already logged with its stack trace, and the caller sees only "not
        // operational".
        throw new ServiceException(ServiceExceptionBundle.class,
          ServiceExceptionBundle.SVC_NOT_OPERATIONAL, "", this.getNSName().toString());
      }
    }

    try {
       if (idatastyle) {        
         Object[] o = { pipe };
         // The IData form returns void, so the input pipeline, changed in place, is the result.
         method.invoke(null, o);
         return pipe;
       }
       Values res = null;
       if (newstyle) {
         // A plain IData pipeline is wrapped in Values, because the older signatures take Values.
         Object[] o = { (pipe instanceof Values) ? ((Values)pipe) :Values.use(pipe)  };
         res = (Values) method.invoke(null, o);
       }
       else {        
         // The current session from the invoke state is passed as the first argument.
         Object[] o = { InvokeState.getCurrentSession(), (pipe instanceof Values) ? ((Values)pipe) :Values.use(pipe)};
         res = (Values) method.invoke(null, o);
       }
       if (res != null) {
         // Error keys are stripped from a returned pipeline. If the service stored an exception
         // under the private $exception key, that exception is thrown instead of returning the
         // pipeline.
         res.remove("$errorInfo");
         res.remove("$errorDump");
         res.remove("$error");
         res.remove("$errorType");
         Exception e = (Exception)res.getPrivate("$exception");
         if (e != null) throw e;
       }
       return res;
    }
    catch (InvocationTargetException e) {
      Throwable t = e.getTargetException();
      // Checked and runtime exceptions from the service pass through unwrapped. Errors stay
      // wrapped, with a readable message.
      if (t instanceof Exception) throw ((Exception)t);
      if (t instanceof UnsatisfiedLinkError) throw new InvocationTargetException(t,"Link Error:  "+t.getMessage());
      String msg = t.getMessage();
      if (Strings.isEmpty(msg)) {
        msg = t.getClass().getName();
        // With no message, the simple class name is used, for example "OutOfMemoryError" for
        // java.lang.OutOfMemoryError.
        msg = msg.substring(msg.lastIndexOf(".")+1);
      }
      throw new InvocationTargetException(e, msg);
    }
  }

  /**
   * Is the service valid; the service validation succeeded.
   * @return True if the service validation succeeded
   */
  public boolean isValid() {
    return isValid;
  }

  /**
   * Gets the name of the class that implements this service.
   * @return The full class name of the service
   */
  public String getClassName() {
    return gClass;
  }

  /**
   * Gets the name of the method that implements this service.
   * @return The method name of the service
   */
  public String getMethodName() {
    return gMethod;
  }

  /**
   * Were the class and method derived from the service name
   */
  public boolean hasFrag() {
    return hasFrag;
  }

  /**
   * A String representation of this service.
   * @return A string containing the Java Service's fully qualified name
   */
  public String toString() {
    return getNSName().toString();
  }

  /**
   * Sets the name of the class that implements this service.
   * @param s
   */
  public void setClassName(String s) {
    gClass = s;
  }

  /**
   * Sets the name of the class method that implements this service.
   * @param s
   */
  public void setMethodName(String s) {
    gMethod = s;
  }

  @Override
  public IData getAsData() {
    IData values = super.getAsData();
    IDataCursor ic = values.getCursor();
    // The sigtype is stored as a string so that it survives a round trip through setFromData.
    IDataUtil.put(ic, "svc_sigtype", getServiceSigtypeString());
    ic.destroy();
    return values;
  }
  
  @Override
  public void setFromData(IData values) {
    super.setFromData(values);
    IDataCursor ic = values.getCursor();
    setServiceSigtype(IDataUtil.getString(ic, "svc_sigtype"));
    ic.destroy();
  }
  
  @Override
  public Values getValues() {
    Values values = super.getValues();
    values.put("svc_sigtype", getServiceSigtypeString());
    return values;
  }
  
  @Override
  public void setValues(Values values) {
    super.setValues(values);
    setServiceSigtype(values.getString("svc_sigtype"));
  }

  @Override
  public Values getNodeValues() {
    Values svals = super.getNodeValues();
    // When the class and method were taken from the service name, they are not written back, so
    // they are derived from the name again on load.
    if (!hasFrag) {
      Object[][] o = {{_CLASS, gClass}, {_METHOD, gMethod}};
      svals.put(_JAVA_DATA, new Values(o));
    }
    return svals;
  }

  @Override
  public void setNodeValues(Values val) {
    super.setNodeValues(val);
    // A nested java_data record takes precedence over the class and method keys at the top level.
    Values jdata = (Values)val.get(_JAVA_DATA);
    if(jdata != null)
    {
      gClass = jdata.getString(_CLASS);
      gMethod = jdata.getString(_METHOD);
    }
    else
    {
      gClass  = val.getString(_CLASS);
      gMethod = val.getString(_METHOD);
    }
  }

  public SearchResult search(SearchCondition searchCondition)
  {
    SearchResult result = buildSearchResult();
    String searchString = searchCondition.getSearchString();
    
    SearchCondition.SearchStringType searchStringType = searchCondition.getSearchStringType();
    switch(searchStringType)
    {
      case NODE:
        result.addResult(searchNodeName(searchString));
        break;
      case FIELD:
        result.addResult(searchFieldInSignature(searchString, false, null, null));
        break;
      case BOTH:
        result.addResult(searchNodeName(searchString));
        result.addResult(searchFieldInSignature(searchString, false, null, null));
        break;
    }
    
    return result;
  }
  
  public SearchResult searchForPath(SearchCondition searchCondition, com.wm.lang.ns.Namespace ns)
  {
    SearchResult result = buildSearchResult();
    String wmPath = searchCondition.getSearchString();
    WmPathItem [] pathItems = WmPathInfo.parsePath(wmPath);
    
    String parentRef = null;
    // if the parent ref is specified, set it.
    if(pathItems[0].getNSName() != null && !pathItems[0].getNSName().isEmpty())
    {
      parentRef = pathItems[0].getNSName();
    }
    
    // the new path
    StringBuilder newWmPath = new StringBuilder();
    for(int i = 0; i < pathItems.length; i++)
    {
      newWmPath.append(pathItems[i].toString());
    }
    result.addResult(searchFieldInSignature(newWmPath.toString(), true, parentRef, getRefactorLocationInSignature(searchCondition.getOriginalPath())));
    
    // A null result, rather than an empty one, means nothing in the signature matched the path.
    if(result.getItems().isEmpty())
    {
      return null;
    }
    
    return result;
  }
  
 /**
  * Whether to avoid the validation of the service during initialization.
  *
  * This value is never saved to disk and is transient.
  */
 boolean skipValidationDuringInit = false;
 
 /**
  * Set the skipValidationDuringInit value.
  *
  * @param value
  *  - Whether to skip the validation in initializeService or not.
  */
 public void setSkipValidationDuringInit(boolean value)
 {
   this.skipValidationDuringInit = value;
 }
 
 public boolean skipValidationDuringInit()
 {
   return this.skipValidationDuringInit;
 }
 
}
