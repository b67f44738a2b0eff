package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.StringSet;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Management functions for processor ports.
 */
public class PortManager {
  static Name INCLUDE_ALL = Name.create("include");
  static Name EXCLUDE_ALL = Name.create("exclude");
  static Name DEFAULT_ALL = EXCLUDE_ALL;

  static Name P_HOME = Name.create("home");
  static Name P_DEFAULT = Name.create("default");
  static Name P_IFCS = Name.create("ifcs");
  static Name P_NODE_SET = Name.create("nodes");
  static Name P_NODE_KEY = Name.create("key");

  static Values ports;
  static File portdotcnf;
  
  static {
    ports = new Values();
    portdotcnf = null;
  }

  static boolean isLoaded = false;
  private static final String secEventType = "PORTS";
  private static final String SUCCESS = "SUCCESS";
  private static final String FAILURE = "FAILURE";

  static int P_START = 1;
  static int P_ERROR = 2;
  static int P_CANTADD = 3;
  static int P_ADDPORT = 4;
  static int P_CANTDEL = 5;
  static int P_DELPORT = 6;


  public static void init() {}
  
  
  public static void addListener(final String port) {
    if (!ports.containsKey(port)) {
      addPort(port);
    }
  }
  
  public static void removeListener(final String port) {
    if (ports.get(port) != null) {
      ports.remove(port);
    }
  }
  
  public static boolean addPort(final String port){
    return addPort(port, null, true);
  }
  public static boolean addPort(final String port, String home) {
    return addPort(port, home, true);
  }
  static boolean addPort(final String port, boolean includeAll){
    return addPort(port, null, !includeAll);
  }
  
  //NOTE: this method outputs to log
  public static boolean addPort(final String port, String home, boolean excludeAll){
    return addPort(port, home, excludeAll, true);
  }
  /**
   * The excludeAll flag picks the default type, and the node set starts empty.
   */
  static boolean addPort(final String port, String home, boolean excludeAll, boolean save){
    // A port that already exists is left unchanged and yields false. The in-memory entry is added
    // before saving, so a failed save still leaves it in the map.
    if (ports.get(port) == null) {
      Values port_v = createPort(port, home, excludeAll);
      ports.put(port, port_v);      
      
      //log to security log always unless config indicates otherwise
      if(AuditLogManager.isSecurityLogEnabled()){
        AuditLogManager.securityLog(secEventType, "130", SUCCESS, new Object[]{port});
      }
      JournalLogger.logDebugPlus(1, P_ADDPORT, 51, port);  
      boolean result = true;
      if (save) {
        result = save(port, port_v);  
      }
      return result;
    }
    //log to security log only if config indicates audit extended logging enabled
    if(AuditLogManager.isSecurityLogEnabled()){
      AuditLogManager.securityLog(secEventType, "129", FAILURE, new Object[]{port});
    }
    return false;
  }

  private static Values createPort(String port, String home, boolean excludeAll) {
    Values port_v = new Values();

    port_v.put(P_HOME.toString(), home);
    port_v.put(P_DEFAULT.toString(),(excludeAll ? EXCLUDE_ALL : INCLUDE_ALL).toString());

    StringSet ss = new StringSet();
    port_v.put(P_NODE_SET.toString(), ss);
    // The port name is stored under "key" as well, which getPorts reads back as "port".
    if (port != null) {
      port_v.put(P_NODE_KEY.toString(), port);
    }
    return port_v;
  }

  //NOTE:  this method outputs to log
  public static boolean deletePort(final String port_str) {
    return deletePort(port_str, true);
  }
  
  public static boolean deletePort(final String port_str, boolean save) {
    if (port_str == null)
      return false;
    String p = port_str;
    if (ports.containsKey(p)) {
      JournalLogger.logDebugPlus(1, P_DELPORT, 51, p);  
      ports.remove(p);
      //log to security log only if config indicates audit extended logging enabled
      if(AuditLogManager.isSecurityLogEnabled()){
        AuditLogManager.securityLog(secEventType, "62", SUCCESS, new Object[]{port_str});
      }
    }  
    boolean result = true;
    if (save) {
      // An empty Values is saved even when the port was not in the map, so the stored settings for
      // that listener are reset either way.
      result = save(port_str, new Values());
    }
    return result;
  }  

  
  /**
   * Clears the settings associated with the port
   *            that admin wants to clear
   * @param port The port whose settings are to retain but only node filters
   *              need to be cleared.
   */
  public static boolean clearPort(final String port) {
    // delete the existing port settings
    if (!deletePort(port)) {
      return false;
    }
    // now add it back with the default settings
    if (!addPort(port)) {
      return false;
    } 
    
    //log to security log if config indicates audit extended logging enabled
    if(AuditLogManager.isSecurityLogEnabled()){
      AuditLogManager.securityLog(secEventType, "69", SUCCESS, new Object[]{port});
    }
    return true;
  }




  /**
   * List all enabled ports 
   * @return An sorted array of port names.
   */
  public static String[] listPorts() {
    Vector<String> v = new Vector<String>();
    String key = null;
    Enumeration<String> e = null;

    // list ports in ports
    e = ports.keys();
    while (e.hasMoreElements()) {
      key = e.nextElement();
      // Only ports whose listener exists and is enabled are listed. getAllPorts lists every stored
      // key.
      ServerListenerIf listener = ListenerAdmin.getListener(key);
      if (listener != null && listener.isEnabled())
      {
        v.addElement(key);
      }
    }
    
    String[] p = new String[v.size()];
    v.copyInto(p);
    return QuickSort.sort(p);
  }
  
  public static String[] getAllPorts() {
    String key = null;
    Enumeration<String> e = null;
    Vector<String> v = new Vector<String>();
    
    // list ports in ports
    e = ports.keys();
    while (e.hasMoreElements()) {
      key = e.nextElement();
      v.addElement(key);
    }
    String[] p = new String[v.size()];
    v.copyInto(p);
    return QuickSort.sort(p);
  }

  
  public static Values[] getPorts() {
    String[] p = listPorts();
    Values[] v = new Values[p.length];
    String key = null;
    Values port = null;
    for (int i=0;i<p.length;i++) {
      v[i] = new Values();
      key = (String)p[i];
      port = (Values)ports.get(key);
      if (port == null) {
        v[i].put("port", p[i]);
        v[i].put("type", EXCLUDE_ALL.toString());
      }
      else {
        v[i].put("port", port.get(P_NODE_KEY.toString()));
        v[i].put("type", port.get(P_DEFAULT.toString()));
      }
    }
    return v;
  }

  public static boolean setType(String listenerKey, String type) {
    Values port=getPort(listenerKey);
    if (port == null) {
      return false;
    }

    Name n = Name.create(type);
    // Name.create is compared by identity, so only types equal to the interned "include" or
    // "exclude" names are accepted.
    if (n != EXCLUDE_ALL && n != INCLUDE_ALL) {
      return false;
    }

    port.put(P_DEFAULT.toString(), type);
    return save(listenerKey, port);
  }

  public static String getType(String listenerKey) {
    // Unknown ports report the default type, which is "exclude".
    String type = DEFAULT_ALL.toString();
    Values port=getPort(listenerKey);
    if (port != null) {
      type = (String)port.get(P_DEFAULT.toString());
    }
    return type;
  }
  
  public static String[] getTypes() {
    String[] s = {INCLUDE_ALL.toString(), EXCLUDE_ALL.toString()};
    return s;
  }

  public static String[] getNodes(String port){
    Values p = getPort(port);
    if (p == null) {
      return null;
    }
    StringSet ss = (StringSet)p.get(P_NODE_SET.toString());
    if (ss == null) {
      return null;
    }
    String[] nn = new String[ss.size()];
    int i=0;
    String node;
    for (Enumeration e = ss.elements();e.hasMoreElements();){
      node=(String)e.nextElement();
      nn[i]=node;
      i++;
    }
    return QuickSort.sort(nn);
  }
  
  public static boolean hasNodes(String port) {
    Values p = getPort(port);
    if (p == null) {
      return false;
    }
    StringSet ss = (StringSet)p.get(P_NODE_SET.toString());
    return (ss != null && ss.size() > 0);
  }

  public static boolean addNode(String port, String s) {
    return addNode(port, NSName.create(s));
  }
  //NOTE: this method outputs info to the log
  public static boolean addNode(String port, NSName svc) {
    Values p = getPort(port);
    if (p == null) {
      return false;
    }
    if (cacheNode(p, svc)) {
      if( AuditLogManager.isSecurityLogEnabled() ) {
        String type = getType(port);
        if(type.equals("exclude")){
          AuditLogManager.securityLog(secEventType, "71", SUCCESS, new Object[]{svc.getFullName(), port});
        }else
          AuditLogManager.securityLog(secEventType, "72", SUCCESS, new Object[]{svc.getFullName(), port});
      }
      return save(port, p);
    } else {
      return false;
    }
  }

  public static boolean addNodes(String port, String[] svcs) {
    Values p = getPort(port);
    if (p == null) {
      return false;
    }
    // Duplicates are handled by StringSet.insert. Unlike addNode, no audit entry is written.
    StringSet nodes = (StringSet)p.get(P_NODE_SET.toString());
    if (nodes == null) {
      nodes = new StringSet();
      p.put(P_NODE_SET.toString(), nodes);
    }

    for (String svc : svcs) {
      nodes.insert(svc);
    }
    return save(port, p);
  }
  
  
  private static boolean cacheNode(Values p, NSName svc) {
    StringSet ss = (StringSet)p.get(P_NODE_SET.toString());
    if (ss == null) {
      return false;
    }
    // A node that is already present is not added again, and false is returned so the caller skips
    // the save.
    if (ss.contains(svc.toString())) {
      //log security auditing info to log
      if( AuditLogManager.isSecurityLogEnabled() )  {
        AuditLogManager.securityLog(secEventType, "133", FAILURE, new Object[]{svc.getFullName(), p.get(P_NODE_KEY.toString())});
      }
      return false;
    }
    ss.insert(svc.toString());
    return true;
  }   
  
  /**
   * 
   * @param listenerKey - listener key
   * @param nodes - nodes to exclude/ include
   * @param exclude - default type exclude/include
   */
  public static boolean cacheNodes(String listenerKey, StringSet nodes, boolean exclude) {
    
    Values port = getPort(listenerKey);
    // Creates the port without saving, then replaces its node set wholesale with the caller's set.
    // The call always returns true.
    if (port == null) {
      //create a new port
      addPort(listenerKey, null, exclude, false);        
      port = getPort(listenerKey);
    } 
    if (port != null) {
      port.put(P_NODE_SET.toString(), nodes);
    }
    return true;
  }
 
  public static boolean deleteNode(String port, String str) {
    // Several names may be passed in one string, one per line.
    String[] names = str.split("\\n");
    NSName[] nsNames = new NSName[names.length];
    for (int i = 0; i < names.length; i++) {
      nsNames[i] = NSName.create(names[i]);
    }
    return deleteNode(port, nsNames);
  }
  //NOTE: this method outputs info to the log
  private static boolean deleteNode(String port, NSName[] nsNames) {
    Values p = getPort(port);
    if (p == null) {
      return false;
    }
    StringSet ss = (StringSet)p.get(P_NODE_SET.toString());
    if (ss == null) {
      return false;
    }
    // A missing node is skipped, with a failure entry when security logging is enabled, and the
    // remaining removals are still saved.
    for (NSName nsName : nsNames) {
      if (!ss.contains(nsName.toString())) {
        if( AuditLogManager.isSecurityLogEnabled() ) {
          AuditLogManager.securityLog(secEventType, "198", FAILURE, new Object[]{nsName.getFullName(), port});
        }
        continue;
      } else {
        ss.remove(nsName.toString());
      }
      if( AuditLogManager.isSecurityLogEnabled() ){
        String type = getType(port);
        if(type.equals("exclude"))
          AuditLogManager.securityLog(secEventType, "197", SUCCESS, new Object[]{nsName.getFullName(), port});
        else
          AuditLogManager.securityLog(secEventType, "132", SUCCESS, new Object[]{nsName.getFullName(), port});
      }
    }
    return save(port, p);
  }

  public static boolean hasAccess(String port, String s) {
    return hasAccess(port, NSName.create(s));
  }

  public static boolean hasAccess(String port, NSName s) {
    Values p = getPort(port);

    // A port with no stored settings imposes no restriction.
    if (p == null) {
      return true; 
    }

    Name name = Name.create((String)p.get(P_DEFAULT.toString())); 
    // Under "include", a listed node is denied and an unlisted one allowed. Under "exclude", only
    // listed nodes are allowed. For example, with include and a matching node, true ^ true gives
    // false.
    boolean allowed = ((name == INCLUDE_ALL) ^ containsNode(port, s));
    if (!allowed) {
      JournalLogger.logDebug(8, 51, new Object[] { port , s.toString() });  
    }

    return allowed;
  }


  /**
   * This method uses two checks. First it checks to see if any of the
   * nodes in the path hierarchy of the requested service name exists
   * in the cache of nodes. If not found, it checks whether the service
   * name node itself exists in the cache.
   */
  public static boolean containsNode(String port, NSName s) {
    Values p = getPort(port);
    if (p == null) {
      // no exclusions or inclusions
      return false;
    }
    StringSet ss = (StringSet)p.get(P_NODE_SET.toString());
    if (ss == null) {
      // no exclusions or inclusions
      return false;
    }  
    
    
    /*
     * This code is added to check the node hierarchy first to see if their
     * parent is already present in the excludes/includes list before
     * checking if the node itself is present.
     */
    Name[] nodes = s.getInterfacePath();
    // Checks each prefix of the interface path in turn. For example, for a.b it checks "a" and
    // then "a.b". Any listed parent folder therefore matches every service beneath it.
    int len = nodes.length;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; i++) {
        sb.append(nodes[i]);
        if (ss.contains(sb.toString()))
          return true;  
        if (i < len - 1)
          sb.append('.');
    }
    // An interface is matched only through its path prefixes, never as a whole service name.
    if(s.isInterface())
        return false;
    /* check node hiearchy done */
    return ss.contains(s.toString());
  }
  
  public static String getHome(String port) {
    Values p = getPort(port);
    if (p == null)
      return null;
    return (String)p.get(P_HOME.toString());
  }

  public static Values getPort(String s) {
    return (Values)ports.get(s);
  }



  //NOTE: this method outputs info to the log including any exception info
  private static boolean save(String port, Values s) {
    // Without a listener manager for the port, nothing is persisted and false is returned. The
    // in-memory change is kept.
    ListenerManager mgr = ListenerAdmin.getManagerByListener(port);
    if (mgr == null)
      return false;

    try {
      mgr.saveSvcAccess(s);
      return true;
    } catch (IOException e) {
      JournalLogger.logCritical(P_ERROR, 51, e.getMessage());
      AuditLogManager.errorLog(e);
      return false;
    }
  }
  
  public static boolean isPortEnabled (final String ipAddress) {
      if (ipAddress == null) {
          return false;
      }
      // Looks up the listener by the given key. A missing listener counts as not enabled.
      ServerListenerIf listener = ListenerAdmin.getListener(ipAddress);
      if(listener != null)
          return listener.isListening();
      else
          return false;
  }
  
  public static final String[] getDefaultAllowList() {
      ArrayList<String> defaultAllowList = new ArrayList<String>();
      defaultAllowList.add("localhost");
      InvokeState state = InvokeState.getCurrentState();
      if(state != null) {
          Socket socket = state.getSocket();
          if(socket != null) {
              InetAddress addr = socket.getInetAddress();
              String hostName = addr.getHostName();
              // When the caller resolves to a host other than localhost, both its host name and
              // its address are allowed. Otherwise only its address is added next to "localhost".
              if(!"localhost".equals(hostName)) {
                  defaultAllowList.add(hostName);
                  defaultAllowList.add(addr.getHostAddress());
              } else {                  
                  defaultAllowList.add(addr.getHostAddress());
              }
          }
      }
      return defaultAllowList.toArray(new String[0]);
  }
}
