package com.wm.app.b2b.server.mon;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerException;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.event.ISEventSubscriber;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.mon.event.MatchAllEvents;
import com.wm.app.b2b.server.mon.event.MatchEventByName;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.util.Hashtable;

/**
 *
 * A Resource Monitor for monitoring Server Ports.
 *
 */
public abstract class ISPort extends OMISystemResource {

  static final NSName  svc_ipRuleList   = NSName.create("wm.server.net:ipRuleList");
  static final NSName  svc_changeIPAccessType   = NSName.create("wm.server.net:changeIPAccessType");
  static final NSName  svc_ipRuleAdd   = NSName.create("wm.server.net:ipRuleAdd");
  static final NSName  svc_getPort    = NSName.create("wm.server.portAccess:getPort");
  static final NSName  svc_setPortType   = NSName.create("wm.server.portAccess:setType");
  static final NSName  svc_addNodes   = NSName.create("wm.server.portAccess:addNodes");
  static final NSName  svc_deleteNode  = NSName.create("wm.server.portAccess:deleteNode");
  static final NSName  svc_listenerList = NSName.create("wm.server.net.listeners:listListeners");
  static final NSName  svc_getListener = NSName.create("wm.server.net.listeners:getListener");

  /**
   * Listener attribute: port number 
   */
  static final String PORT_FIELD      = "port";
  /**
   * Listener attribute: enabled
   */
  static final String ENABLED_FIELD   = "enabled";
  /**
   * Listener attribute: listening
   */
  static final String LISTENING_FIELD = "listening";

  String gPkgName = null;

  /**
   * Method utilised to obtain the location of a port
   * from a Port
   * @param sli <Code>ServerListener</code> 
   * @return <code>MessageKey</code> describing the Port
   */
  static MessageKey getPortLocation(ServerListenerIf sli) {
    String host = null;
    String port = null;
    String loc = null;

    try {
      host = Config.getLocalHost().getHostAddress();
    }
    catch (Exception e) {
      host = Config.getProperty("127.0.0.1", "watt.net.localhost");
    }
    port = Integer.toString(sli.getPort());
    loc = IPAddressUtil.concatHostAndPortString(host,port);
    Object[] p = {host,port};
    return new MessageKey(ISMExceptionBundle.OBJECT_LOCATION,Util.getLocale(),loc,p);
  }

  /**
   * Method utilised to obtain the location of a port
   * from a service listener information IData object.
   * @param listenerInfo <Code>IData</code> object containing
   * the listener administrative attributes.
   * @return <code>MessageKey</code> describing the Port
   */
  static MessageKey getPortLocation(IData listenerInfo) {
    String host = null;
    String port = null;
    String loc = null;

    try {
      host = Config.getLocalHost().getHostAddress();
    }
    catch (Exception e) {
      host = Config.getProperty("127.0.0.1", "watt.net.localhost");
    }

    IDataCursor idc = listenerInfo.getCursor();
    idc.first(PORT_FIELD);
    Object oport = idc.getValue();
    port = getPortNumber(oport);
    loc = IPAddressUtil.concatHostAndPortString(host,port);
    Object[] p = {host,port};
    return new MessageKey(ISMExceptionBundle.OBJECT_LOCATION,Util.getLocale(),loc,p);
  }

  /**
   * Method used to get the listener port number.
   * @param oport Object used to get the port from.
   * @return port number as String.
   */
  static String getPortNumber(Object oport) {
    String port = null;
    if (oport instanceof Integer)
      port = String.valueOf(((Integer) oport).intValue());
    else if (oport instanceof String)
      port = (String) oport;
    return port;
  }

  /**
   * Method utilised to determine the status of a port
   * from the service listener information. 
   * @param listenerInfo <code>IData</code> object containing
   * the listener administrative attributes.
   * @return the <code>MessageKey</code> associated to
   * the port status.
   */
  static MessageKey getPortStatus(IData listenerInfo) 
  {
    IDataCursor idc = listenerInfo.getCursor();
    idc.first(LISTENING_FIELD);
    boolean isListening = Boolean.valueOf((String) idc.getValue());
    idc.first(ENABLED_FIELD);
    boolean isEnabled = Boolean.valueOf((String) idc.getValue());
    if (isEnabled && isListening)
      return new MessageKey("OPERATIONAL",ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
    else
      return new MessageKey("INACTIVE",ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
  }

  /**
   * Method utilised to determine the status of a port
   * from the Server Listener interface.
   * @param sli <Code>ServerListenerIf</code> 
   * @return the <code>MessageKey</code> associated to
   * the port status. 
   */
  static MessageKey getPortStatus(ServerListenerIf sli) 
  {
    if (sli.isEnabled() && sli.isListening())
      return new MessageKey("OPERATIONAL",ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
    else
      return new MessageKey("INACTIVE",ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
  }

  /**
   * Get listeners admistrative properties.
   * @param key system name associated to the listener.
   * @param pkg package associated to the listener.
   * @return Administrative properties of a listener.
   * @exception <code>ISMException</code> Exception thrown
   * if the service cannot get the listener information.
   */
  static IData getListenerProps(String key, String pkg)
    throws ISMException
  {

    IData input  = IDataFactory.create();
    IDataCursor idc = input.getCursor();
    idc.insertAfter("pkg", pkg);
    idc.insertAfter("listenerKey", key);
    return Util.serviceInvoke(svc_getListener,input);

  }
  /**
   * Method used to get a list of listeners of a given protocol.
   * @param filter protocol to match, or <code>null</code> for all listeners.
   * @return table mapping each listener key to its package.
   * @throws ISMException
   */
  static Hashtable getListenerList(String filter)
    throws ISMException
  {
    IData input  = IDataFactory.create();
    IData out = Util.serviceInvoke(svc_listenerList,input);
    IDataCursor idc  = out.getCursor();

    Values[] listeners = null;
    if (idc.first("listeners")) 
      listeners = (Values[])idc.getValue();

    Hashtable ports = new Hashtable();
    for (int i=0; listeners != null && i < listeners.length; i++) {
      Values listener = listeners[i]; 
      String protocol = listener.getString("protocol");
      String pkg = listener.getString("pkg");
      String key = listener.getString("key");
      if (filter == null || filter.equalsIgnoreCase(protocol))
        ports.put(key,pkg);
    }
    return ports;
  }

  /**
   * @exclude
   * Instanciates a new <CODE>ISPort</CODE> object.
   * @param systemName The String assigned by the system to
   * identify this Port.
   * @param displayName The MessageKey assigned to this Port.
   * @param objectDescription A MessageKey describing this Port.
   * @param contactInfo A MessageKey containing contact information.
   * @param implementationVendor A MessageKey containing vendor  information.
   * @param implementationVersion A MessageKey containing version information.
   * @param objectStatus A MessageKey containing the status object.
   * @param lastStatusChange A <Code>long</Code>.
   * @param packageName The package the listener belongs to.
   */
  ISPort(String systemName,
    MessageKey displayName,
    MessageKey objectDescription,
    MessageKey contactInfo,
    MessageKey implementationVendor,
    MessageKey implementationVersion,
    MessageKey objectStatus,
    long lastStatusChange,String packageName)
  {
    super(displayName,
      objectDescription,
      contactInfo,
      implementationVendor,
      implementationVersion,
      objectStatus,
      lastStatusChange,
      systemName);
      gPkgName = packageName;
  }

  // See parent documentation.
  public  String getObjectStatus() throws ISMException
  {
    ServerListenerIf sli = getPort();
    return getPortStatus(sli).getDefaultValue();
  }

  // See parent documentation.
  public  long getLastStatusChange() throws ISMException
  {
    super.getLastStatusChange();
    return gLastStatusChange;
  }

  // See parent documentation.
  public  boolean stop() throws ISMException
  {
    ServerListenerIf sli = getPort();

    try {
      sli.stopListening();
      sli.setEnabled(false);
      ListenerAdmin.updateListener(sli, gPkgName);
    } catch (ServerListenerException sle) {
      return false;
    }
    return true;
  }

  // See parent documentation.
  public  boolean start() throws ISMException
  {
    ServerListenerIf sli = getPort();

    try {
     sli.setEnabled(true);
     ListenerAdmin.updateListener(sli, gPkgName);
     sli.startListening();
    } catch (ServerListenerException sle) {
      return false;
    }
    return true;
  }

  // See parent documentation.
  public  boolean restart() throws ISMException
  {
    ServerListenerIf sli = getPort();

    try {
      sli.stopListening();  // ensure we really are stopped
      sli.setEnabled(false);
      sli.setEnabled(true);
      ListenerAdmin.updateListener(sli, gPkgName);
      sli.startListening();
    } catch (ServerListenerException sle) {
      return false;
    }
    return true;
  }

  /**
   * Retrieve the system name associated with this Port.
   * @return the port's system name.
   * @see ISServer
   */
  public String getSystemName() {
    return gSystemName;
  }

  /**
   * Retrieve the Listener Port number associated with this Port.
   * @return Port number in integer format.
   * @exception ISMException
   */
  public int getListenerPort() throws ISMException
  {
    ServerListenerIf sli = getPort();
    return sli.getPort();
  }

  /**
   * Get the native protocol associated to this Port.
   * @return protocol in String format. "HTTP - HTTPS - etc"
   * @exception ISMException
   */
  public String getProtocol() throws ISMException
  {
    ServerListenerIf sli = getPort();
    return sli.getProtocol();
  }

  /**
   * Get the native package associated to this Port.
   * @return package name in String format.
   * @exception ISMException
   */
  public String getPackage() throws ISMException
  {
    ServerListenerIf sli = getPort();
    return sli.getPackage();
  }

  /**
   * Returns true if this port is a primary listener
   * @return <code>true</code> if this port is a primary listener,
   *                otherwise <code>false</code> if this port is secondary.
   * @exception ISMException
   */
  public boolean isPrimary() throws ISMException
  {
    ServerListenerIf sli = getPort();
    return sli.isPrimary();
  }

  /**
   * Get the global default IP access level. A port's own
   * access type has a higher priority than this global value.
   * @param idc Cursor over the global IP rule list.
   * @return <code>true</code> if the global access type is
   *        to allow access.
   */
  private boolean allowGlobalAccess(IDataCursor idc)
  {
    if (idc.first("type")) {
      String type = (String) idc.getValue();
      return type.equalsIgnoreCase("include");
    }
    return false;
  }

  /**
   * Get the global IP access list.
   * @param idc Cursor over the global IP rule list.
   * @return global IP access list, or <code>null</code> if none.
   */
  private String[] globalAccessList(IDataCursor idc)
  {
    if (idc.first("allow")) {
      return (String[]) idc.getValue();
    } else if (idc.first("deny")) {
      return (String[]) idc.getValue();
    } else {
      return null;
    }
  }

  /**
   * Get the IP address access config for a particular port.
   * @return 
   * <code>
   * allowAccess [type:boolean] - default access. True is allow; falses is deny.
   * IPList      [type:string, isArray=true] - list of IP addresses to override
   *             default access. If allowAccess is true, these are denied; if 
   *             allowAccess is false, these are allowed.
   * </code>
   * @exception InexistentPortException Not existing port passed like parameter.
   * @exception ResourceAccessException If service can't be invoked.
   * @exception ISMException General ISMonitor exception.
   */  
  IData getIPAccess()
    throws InexistentPortException
    ,ResourceAccessException
    ,ISMException
  {
    // Assure that port exists
    getPort();
    // Result setup: all allowed by default
    IData ipAccess = IDataFactory.create();
    IDataCursor ipaidc = ipAccess.getCursor();
    ipaidc.insertAfter("allowAccess", true);
    ipaidc.insertAfter("IPList", null);
    // Prepare params
    Object[][] localParams = {
      {"listenerKey", gSystemName},
      {"pkg", gPkgName}
    };
    Object[][] globalParams = {
      {"listenerKey", "global"},
      {"pkg", gPkgName}
    };
    
    try {
      IData inputGlobal  = IDataFactory.create(globalParams);
      IData outGlobal = Util.serviceInvoke(svc_ipRuleList,inputGlobal);
      
      IData input  = IDataFactory.create(localParams);
      IData out = Util.serviceInvoke(svc_ipRuleList,input);
      IDataCursor idc = out.getCursor();
      IDataCursor idcGlobal  = outGlobal.getCursor();

      String[] globalHostList = globalAccessList(idcGlobal);
      boolean globalAllow = allowGlobalAccess(idcGlobal);
      
      // type
      if (idc.first("type")) {
        String type = (String) idc.getValue();
        ipaidc.first("allowAccess");
        if (type.equalsIgnoreCase("include")) {
          ipaidc.setValue(true);
        }
        // the local value has a higher priority over the
        // global 'type'. If the local type is "global",
        // use the global value.
        else if (type.equalsIgnoreCase("global")) {
          ipaidc.setValue(globalAllow);
        } else {
          ipaidc.setValue(false);
        }
      }
      ipaidc.first("IPList");
      // allow
      if (idc.first("allow")) {
        String[] allow = (String[]) idc.getValue();
        ipaidc.setValue(allow);
      }
      // deny
      else if (idc.first("deny")) {
        String[] deny = (String[]) idc.getValue();
        ipaidc.setValue(deny);
      } 
      // default access list
      else {
        ipaidc.setValue(globalHostList);
      }
    } catch (Exception e) {
      throw new ISMException(ISMExceptionBundle.SERVICE_EXCEPTION,
                             new Object[] {e.getLocalizedMessage()});
    }
    // return result
    return ipAccess;
  }
  
  /* 
   * Get the default IP access mode all/deny
   */
  public boolean getDefaultIPAccess()
    throws ISMException
  {
    IData access = getIPAccess();
    IDataCursor idc = access.getCursor();
    idc.first("allowAccess");
    return ((Boolean) idc.getValue()).booleanValue();
  }
  
  /* 
   * Get the IP access list
   */
  public String[] getIPAccessList()
    throws ISMException
  {
    IData access = getIPAccess();
    IDataCursor idc = access.getCursor();
    idc.first("IPList");
    return (String[]) idc.getValue();
  }
  
  /* 
   * Set this port's default value for IP access to deny
   */
  public void denyIPAccessByDefault()
    throws ISMException
  {
    Object[][] params = {
      {"listenerKey", gSystemName},
      {"pkg", gPkgName},
      {"newtype", "exclude"}
    };
    IData in = IDataFactory.create(params);
    Util.serviceInvoke(svc_changeIPAccessType,in);
  }
  
  /* 
   * Set this port's default value for IP access to allow
   */
  public void allowIPAccessByDefault()
    throws ISMException
  {
    Object[][] params = {
      {"listenerKey", gSystemName},
      {"pkg", gPkgName},
      {"newtype", "include"}
    };
    IData in = IDataFactory.create(params);
    Util.serviceInvoke(svc_changeIPAccessType,in);
  }
  
  /* 
   * Prohibit access from this IP address
   */
  public void denyIPAccessFromHost(String host)
    throws ISMException
  {
    Object[][] params = {
      {"listenerKey", gSystemName},
      {"pkg", gPkgName},
      {"deny", host}
    };
    IData in = IDataFactory.create(params);
    Util.serviceInvoke(svc_ipRuleAdd,in);
  }
  
  /* 
   * Allow access from this IP address
   */
  public void allowIPAccessFromHost(String host)
    throws ISMException
  {
    Object[][] params = {
      {"listenerKey", gSystemName},
      {"pkg", gPkgName},
      {"allow", host}
    };
    IData in = IDataFactory.create(params);
    Util.serviceInvoke(svc_ipRuleAdd,in);
  }
  
  /**
   * Get the service access config for a particular port.
   * @return 
   * <code>
   * allowAccess [type:boolean] - default access. True unless the port's
   *             access type is other than include.
   * serviceList [type:string, isArray=true] - list of services to override
   *             default access.
   * </code>
   * @exception InexistentPortException Not existing port passed like parameter.
   * @exception ResourceAccessException If service can't be invoked.
   * @exception ISMException General ISMonitor exception.
   */  
  IData getSvcAccess()
    throws InexistentPortException, ISMException
  {
    // Assure that port exists
    getPort();
    // Result setup: all allowed by default
    IData ipAccess = IDataFactory.create();
    IDataCursor ipaidc = ipAccess.getCursor();
    ipaidc.insertAfter("allowAccess", true);
    ipaidc.insertAfter("serviceList", null);
    // Prepare params
    Object[][] params = {
      {"port", gSystemName}
    };
    try {
      IData input  = IDataFactory.create(params);
      IData out = Util.serviceInvoke(svc_getPort,input);
      IDataCursor idc = out.getCursor();
      // type
      if (idc.first("type")) {
        String type = (String) idc.getValue();
        ipaidc.first("allowAccess");
        // default
        if (type.equalsIgnoreCase("include")) {
          ipaidc.setValue(true);
        } else {
          ipaidc.setValue(false);
        }
      }
      // allow/deny
      if (idc.first("nodeList")) {
        String[] allow = (String[]) idc.getValue();
        ipaidc.first("serviceList");
        ipaidc.setValue(allow);
      }
    } catch (Exception e) {
      throw new ISMException(ISMExceptionBundle.SERVICE_EXCEPTION,
                             new Object[] {e.getLocalizedMessage()});
    }
    // return result
    return ipAccess;
  }

  /* 
   * Get the default service access mode all/deny
   */
  public boolean getDefaultSvcAccess()
    throws ISMException
  {
    IData access = getSvcAccess();
    IDataCursor idc = access.getCursor();
    idc.first("allowAccess");
    return ((Boolean) idc.getValue()).booleanValue();
  }
  
  /* 
   * Get the service access list
   */
  public String[] getSvcAccessList()
    throws ISMException
  {
    IData access = getSvcAccess();
    IDataCursor idc = access.getCursor();
    idc.first("serviceList");
    return (String[]) idc.getValue();
  }
  
  /* 
   * Set this port's default value for services to deny
   */
  public void denySvcAccessByDefault()
    throws ISMException
  {
    Object[][] params = {
      {"port", gSystemName},
      {"type", "exclude"}
    };
    IData in = IDataFactory.create(params);
    Util.serviceInvoke(svc_setPortType,in);
  }
  
  /* 
   * Remove service from the service access list of this port
   */
  public void removeFromSvcAccessList(String svcName)
    throws ISMException
  {
    Object[][] params = {
      {"port", gSystemName},
      {"node", svcName}
    };
    IData in = IDataFactory.create(params);
    Util.serviceInvoke(svc_deleteNode,in);
  }
  
  /* 
   * Set this port's default value for services to allow
   */
  public void allowSvcAccessByDefault()
    throws ISMException
  {
    Object[][] params = {
      {"port", gSystemName},
      {"type", "include"}
    };
    IData in = IDataFactory.create(params);
    Util.serviceInvoke(svc_setPortType,in);
  }
  
  /* 
   * Add this service to the service access list of this port
   */
  public void addToSvcAccessList(String svcName)
    throws ISMException
  {
    Object[][] params = {
      {"port", gSystemName},
      {"services", svcName}
    };
    IData in = IDataFactory.create(params);
    Util.serviceInvoke(svc_addNodes,in);
  }
  
  /**
   * Utility method for obtaining a native <Code>ServerListenerIf</Code>
   * associated to this Port.
   * @return <Code>ServerListenerIf</Code> object.
   * @exception InexistentPortException thrown when the Port
   * doesn't exist on the server.
   * @exception ResourceAccessException thrown when there isn't
   * access to the object.
   * @exception ISMException general exception.
   */
  ServerListenerIf getPort()
    throws InexistentPortException,
    ResourceAccessException,
    ISMException
  {

    if (!Util.permitInvoke(svc_getListener))
      throw new ResourceAccessException(svc_getListener.toString());
    Util.auditLog(svc_getListener);
    ServerListenerIf sli = ListenerAdmin.getListener(gSystemName, gPkgName);
    if (sli == null)
      throw new InexistentPortException(gSystemName);
    return sli;
  }

  // See parent documentation.
  boolean permitGet() {

    if (!Util.permitInvoke(svc_getListener))
      return false;
    Util.auditLog(svc_getListener);
    return true;
  }

  // See parent documentation.
  boolean permitSet() {
    return true;
  }

  // See parent documentation.
  String getResourceName() {
    return gSystemName;
  }

  /**
   * Subscribe to events of this port.
   * @param ise
   * @throws ISMInvParamException
   */
  public void subscribe(ISEventSubscriber ise)
    throws ISMInvParamException
  {
    MatchEventByName mebn = new MatchEventByName(ise, gSystemName);
    ISMonEvtMgr  evtMgr = ISMonEvtMgr.create();
    // 7 is the port event type
    evtMgr.subscribe(7, mebn);
  }

  /**
   * Unsubscribe from events of this port.
   * @param ise
   * @throws ISMInvParamException
   */
  public void unsubscribe(ISEventSubscriber ise)
    throws ISMInvParamException
  {
    MatchEventByName mebn = new MatchEventByName(ise, gSystemName);
    ISMonEvtMgr  evtMgr = ISMonEvtMgr.create();
    evtMgr.unsubscribe(7, mebn);
  }

  /**
   * Subscribe to events of all ports.
   * @param ise
   * @throws ISMInvParamException
   */
  public static void subscribeNewPortStarting(ISEventSubscriber ise)
    throws ISMInvParamException
  {
    MatchAllEvents me = new MatchAllEvents(ise);
    ISMonEvtMgr  evtMgr = ISMonEvtMgr.create();
    evtMgr.subscribe(7, me);
  }

  /**
   * Unsubscribe from events of all ports.
   * @param ise
   * @throws ISMInvParamException
   */
  public static void unsubscribeNewPortStarting(ISEventSubscriber ise)
    throws ISMInvParamException
  {
    MatchAllEvents  me = new MatchAllEvents(ise);
    ISMonEvtMgr  evtMgr = ISMonEvtMgr.create();
    evtMgr.unsubscribe(7, me);
  }

  /**
   * Retrieve a registered Port (Listener) on the server.
   * @return the port, or <code>null</code> if none matches.
   * @throws ISMException
   */
  public static ISPort getPort(String portName)
    throws ISMException {

    ServerListenerIf sli = ListenerAdmin.getListener(portName);
    if (sli == null)
      return null;

    ISServer serv = ISServer.create();

    if ("HTTP".equalsIgnoreCase(sli.getProtocol()))
      return HTTPPort.create(sli,serv.getVersion());
    else if ("HTTPS".equalsIgnoreCase(sli.getProtocol()))
      return HTTPSPort.create(sli,serv.getVersion());
    else if ("FTP".equalsIgnoreCase(sli.getProtocol())) {
      FTPPort[] ports = serv.getFTPPorts();
      for (int j=0; ports != null && j < ports.length; j++) {
        if (ports[j].getSystemName().equals(portName))
          return ports[j];
      }
    }
    else if ("SOCK".equalsIgnoreCase(sli.getProtocol())) {
      SocketPort[] ports = serv.getSocketPorts();
      for (int j=0; ports != null && j < ports.length; j++) {
        if (ports[j].getSystemName().equals(portName))
          return ports[j];
      }
    }
    else if ("Email".equalsIgnoreCase(sli.getProtocol())) {
      EMailPort[] ports = serv.getEMailPorts();
      for (int j=0; ports != null && j < ports.length; j++) {
        if (ports[j].getSystemName().equals(portName))
          return ports[j];
      }
    } 
    return null;
  }

}
