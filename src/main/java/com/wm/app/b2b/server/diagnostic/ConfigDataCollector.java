/*
 * Collects a diagnostic snapshot of the server's configuration and writes it to one
 * caller-supplied stream, either as separate entries of a zip archive or as text appended to a
 * single byte buffer. getConfigData is the entry point and calls the section collectors in a fixed
 * order. Most collectors render text through a PrintWriter into their own ByteArrayOutputStream
 * and then copy those bytes to the shared stream; others copy configuration files from server
 * directories. The zip flag decides how that stream is used: it is cast to ZipOutputStream when
 * true and, in most sections, to ByteArrayOutputStream when false. The system property
 * watt.server.diagnostic.tabular, which defaults to true, chooses between fixed-width tables and
 * labelled blocks for ports, JDBC pools and services.
 */
package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PortManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFormatter;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.msg.ICondition;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;
import com.wm.msg.JoinCondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.SecurityUtil;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Provider;
import java.security.Security;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;

/**
 * Holds only static collectors and constants, so it keeps no state between calls. The column
 * constants below are concatenated into single format strings so that header, dash and data rows
 * share the same widths.
 */
public class ConfigDataCollector {

  // Packages and updates
  private static final String PKG_COL1_FMT = "%-50s";  // name
  private static final String PKG_COL2_FMT = "%-18s";  // version
  /**
   * getUpdates joins these three widths into one format string, so a package row is 50 + 18 + 7
   * characters wide before its newline.
   */
  private static final String PKG_COL3_FMT = "%-7s";   // enabled
  
  /**
   * Patch rows are indented three spaces under their package row and use their own two-column
   * format.
   */
  private static final String PATCH_COL1_FMT = "   %-24s"; // name
  private static final String PATCH_COL2_FMT = " %-18s";  // version
 
  // JDBC pools
  private static final String JDBC_COL1_FMT = "%-30s"; // JDBC Function
  private static final String JDBC_COL2_FMT = "  %-30s"; // Pool Name
  private static final String JDBC_COL3_FMT = "  %-65s"; // Database URL
  private static final String JDBC_COL4_FMT = "  %-30s"; // User ID
  /**
   * Count and timeout columns are right-aligned (no minus flag), so numbers line up on their last
   * digit; the text columns are left-aligned and padded.
   */
  private static final String JDBC_COL5_FMT = "  %11s"; // Min Connections
  private static final String JDBC_COL6_FMT = "  %11s"; // Max Connections
  private static final String JDBC_COL7_FMT = "  %12s"; // Idle Timeout
  private static final String JDBC_COL8_FMT = "  %-45s"; // Driver Alias
  private static final String JDBC_COL9_FMT = "  %-45s"; // Driver Class Name
   
  // Services
  private static final String SVC_COL1_FMT = "%-25s"; // Package name
  private static final String SVC_COL2_FMT = "  %-40s"; // Service name
  private static final String SVC_COL3_FMT = "  %-9s"; // Stateless
  private static final String SVC_COL4_FMT = "  %-7s"; // Caching
  /**
   * The 4a and 5a columns are placed between the existing ones so the cache TTL follows Caching
   * and the prefetch level follows Prefetch.
   */
  private static final String SVC_COL4a_FMT = "  %-9s"; // Cache TTL
  private static final String SVC_COL5_FMT = "  %-8s"; // Prefetch
  private static final String SVC_COL5a_FMT = "  %-8s"; // Level
  private static final String SVC_COL6_FMT = "  %-14s"; // Enable
  private static final String SVC_COL7_FMT = "  %-21s"; // Log On
  private static final String SVC_COL8_FMT = "  %-16s"; // Include Pipeline
  
  // Ports
  private static final String PORT_COL1_FMT = "%-30s"; // Port
  /**
   * Every port column after the first begins with a two-space gap, so the ten widths add up to a
   * row of about 180 characters.
   */
  private static final String PORT_COL2_FMT = "  %-8s"; // Protocol
  private static final String PORT_COL3_FMT = "  %-7s"; // Primary 
  private static final String PORT_COL4_FMT = "  %-18s"; // Type 
  private static final String PORT_COL5_FMT = "  %-7s"; // Enabled 
  private static final String PORT_COL6_FMT = "  %-9s"; // Listening 
  private static final String PORT_COL7_FMT = "  %-30s"; // Package 
  private static final String PORT_COL8_FMT = "  %-30s"; // Provider 
  private static final String PORT_COL9_FMT = "  %-20s"; // Access Mode 
  private static final String PORT_COL10_FMT = "  %-8s"; // IP Access
  
  /**
   * Replacement text appended after the cut point of a masked line in custom_wrapper.conf.
   */
  private static final String PASSWORD_MASK = "********";
  /**
   * Markers looked for in a copy of the line with its spaces removed, so "password = x" also
   * matches; only these two capitalisations are recognised.
   */
  private static final String PASSWORD_1    = "password=";
  private static final String PASSWORD_2    = "Password=";
  
  /**
   * Runs every collector against the same stream in this order, and that order fixes the order of
   * zip entries or of the concatenated text. An IOException from any step before Trading Networks
   * propagates and skips every later step. When zip is true the caller must pass a
   * ZipOutputStream; when false, several collectors cast the stream to ByteArrayOutputStream, so
   * any other stream type fails with ClassCastException.
   */
  public static void getConfigData(boolean zip, OutputStream out) throws ZipException, IOException {
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Server About Information.");
    getServerAbout(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving JCE Security Information.");
    getJCESecurityInfo(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Service Information.");
    getServiceInfo(zip, out);
    // The messaging connection alias and messaging trigger sections are collected only when
    // RuntimeDataCollector reports a pub-sub license; the JMS sections that follow do not depend
    // on it.
    if(RuntimeDataCollector.isPubSubLicense()){
    	JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving webMethods Messaging Connection Alias Information.");
    	getMessagingConnectionAliasInfo(zip, out);
    	JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving webMethods Messaging Trigger Information.");
    	getTriggerInfo(zip, out);
    }
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving JMS Connection Alias Information.");
    getJmsConnectionAliasInfo(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving JMS Trigger Information.");
    getJmsTriggerInfo(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving JDBC Pool Information.");
    getJDBCPoolInfo(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Ports Information.");
    getPortsInfo(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Server configuration.");
    getServerConfig(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving TCDB configuration.");
    getTCDBConfigFiles(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Cache configuration.");
    getCacheConfigFiles(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Audit configuration.");
    getAuditConfigFiles(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving License Details.");
    getLicenseDetails(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving System Properties Details.");
    getSysProperties(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving Updates instaleld Information.");
    getUpdates(zip, out);
    JournalLogger.logDebugPlus(3, 9999, 0, "Retrieving profiles configuration.");
    getProfileConfigFiles(zip, out);
    // Listener files are collected with no debug log line before them, unlike the other steps.
    getListenersConfigFiles(zip, out);
    // Trading Networks collection is the one step here whose exception is caught and sent to the
    // server log rather than thrown, so a failure there does not abort the whole call; it is also
    // the last step.
    try{
        getTradingNetworksData(zip, out);
    } catch (Exception ex){
        Server.logError(ex);
    }
  }
  
  /**
   * Copies listeners.cnf from the config directory of every enabled package. In zip mode each copy
   * gets its own entry named config/<package>-listeners.cnf, so two packages never collide; in
   * buffer mode the raw bytes are appended with no header or separator. Packages without a config
   * directory or without the file are skipped.
   */
  private static void getListenersConfigFiles(boolean zip, OutputStream out) throws IOException {
    com.wm.app.b2b.server.Package[] packages = PackageManager.getAllPackages();
    for(com.wm.app.b2b.server.Package p:packages){
      if(p.isEnabled()){
        File configDir = Server.getResources().getPackageConfigDir(p.getName());
        if(configDir.exists()){
          File lFile = new File(configDir, "listeners.cnf");
          if(lFile.exists()){
            // The whole file is read into memory before writing; a read failure propagates out of
            // getConfigData.
            byte[] data = Files.readAllBytes(Paths.get(lFile.getAbsolutePath()));
            if(zip){
              ZipOutputStream zipout = (ZipOutputStream)out;
              zipout.putNextEntry(new ZipEntry("config/"+p.getName()+"-listeners.cnf"));
              zipout.write(data);
              zipout.closeEntry();
            } else {
              ((ByteArrayOutputStream)out).write(data);
            }
          }
        }
      }
    }
  }

  /**
   * Builds ServerAbout.txt from three groups: the server's system-info key/value pairs, product
   * version, build, updates and SSL policy, then the Java and OS environment taken from system
   * properties. The text is built in memory first and written to the target stream only after the
   * writer is flushed.
   */
  private static void getServerAbout(boolean zip, OutputStream out) throws ZipException, IOException {
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;
    try {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);
      DiagUtil.printHeader(writer, "webMethods Integration Server About Information");
      
      writer.println("System");
      writer.println("--------");
      IData sysInfo = Server.getSysInfoIData();
      // A null system-info record prints "Not Available" instead of failing.
      if (sysInfo != null) {
        IDataCursor cur = sysInfo.getCursor();
        while (cur.hasMoreData()) {
          cur.next();
          // Each value is read back as a String through IDataUtil; the cursor is destroyed after
          // the loop.
          writer.println(cur.getKey() + ": " + IDataUtil.getString(cur, cur.getKey()));
        }
        cur.destroy();
      } else {
        writer.println("Not Available");
      }
      writer.println();
      
      Properties props = System.getProperties();
      
      writer.println("Software");
      writer.println("--------");
      writer.println("Product: webMethods Integration Server");
      writer.print("Version: ");
      writer.println(Build.getVersion());
      writer.print("Build: ");
      writer.println(Build.getBuild());
      writer.print("Updates: ");
      // Reads the wm.server.updates system property and prints "None" when it is not set.
      writer.println(props.getProperty("wm.server.updates", "None"));
      writer.print("SSL: ");
      ResourceBundle srvBundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");
      // The SSL line is a bundle message whose key is chosen by whether a JCE unlimited-strength
      // policy is found.
      if(SecurityUtil.isJCEUnlimitedPolicyFound())
      {
    	  writer.println(BundleUtil.getString(srvBundle, "25.49"));
      }
      else
      {
    	  writer.println(BundleUtil.getString(srvBundle, "25.71"));
      }
      writer.println();
      
      writer.println("Server Environment");
      writer.println("------------------");
      writer.print("Java Version: ");
      writer.println(props.getProperty("java.version") + 
                      " (" + props.getProperty("java.class.version") + ")");
      writer.print("Java Vendor: ");
      writer.println(props.getProperty("java.vendor"));
      writer.print("Java Home: ");
      writer.println(props.getProperty("java.home"));
      writer.print("Java Classpath: ");
      writer.println(props.getProperty("java.class.path"));
      writer.print("Server Classpath: ");
      writer.println(props.getProperty("wm.server.class.path"));
      writer.println();
      // Log4j version
      writer.print("Log4j Version: ");
      // getImplementationVersion comes from the manifest of the jar holding Logger and is null
      // when the manifest has no such attribute; println then prints "null".
      writer.println(Logger.class.getPackage().getImplementationVersion());
      writer.print("OS: ");
      writer.println(props.getProperty("os.name"));
      writer.print("OS Platform: ");
      writer.println(props.getProperty("os.arch"));
      writer.print("OS Version: ");
      writer.println(props.getProperty("os.version"));
      writer.print("Current User: ");
      writer.println(props.getProperty("user.name"));
      writer.print("Working Dir: ");
      writer.println(props.getProperty("user.dir"));
      // The flush moves buffered characters into baos before toByteArray reads it; closing a
      // PrintWriter a second time in finally has no further effect.
      writer.flush();
      writer.close();      
            
      // Write out the file
      if (zip) {
        // Each section opens its own entry and closes it, so the next collector can start a new
        // entry on the same ZipOutputStream.
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/ServerAbout.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      } else {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }
  }
  
  /**
   * Writes JCESecurityInfo.txt with the unlimited-policy message and a numbered list of the
   * installed security providers, built in memory and copied to the target stream like the other
   * text sections.
   */
  private static void getJCESecurityInfo(boolean zip, OutputStream out) throws ZipException, IOException {
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;
    
    try{
        baos = new ByteArrayOutputStream();
        writer = new PrintWriter(baos);
        DiagUtil.printHeader(writer, "webMethods Integration Server JCE Security Information");

        writer.println("Unlimited Policy");
        writer.println("----------------");
        ResourceBundle srvBundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");
        if(SecurityUtil.isJCEUnlimitedPolicyFound()) {
        	writer.println(BundleUtil.getString(srvBundle, "25.49"));
        } else {
        	// The not-found message key used here differs from the one getServerAbout uses, so the
        	// two files may show different texts for the same state.
        	writer.println(BundleUtil.getString(srvBundle, "25.50"));
        }
        writer.println();
        writer.println();
        writer.println("Security Providers");
        writer.println("------------------");
        // Security.getProviders returns providers in preference order; the printed index is the
        // zero-based position, so the first provider is listed as 0.
        Provider[] providers = Security.getProviders();
        // The index is padded to 10 characters and "name version" to 60; for example index 2
        // prints "2" followed by nine spaces.
        final String fmt = "%-10s%-60s";
        for(int i=0; i < providers.length; i++){
            writer.format(fmt, i, providers[i].getName()+ " "+providers[i].getVersion());
            writer.println();
        }
        writer.println();
        
        writer.flush();
        writer.close();
        
        if (zip) {
            ZipOutputStream zipout = (ZipOutputStream) out;
            zipout.putNextEntry(new ZipEntry("config/JCESecurityInfo.txt"));
            zipout.write(baos.toByteArray());
            zipout.closeEntry();
          } else {
            ((ByteArrayOutputStream) out).write(baos.toByteArray());
          }
      } finally {
        if (writer != null) {
          writer.close();
        }
        if (baos != null) {
          baos.close();
        }
      }
  }
  
  /**
   * Writes Ports.txt describing every registered listener, either as one table or as one block per
   * listener. With no listeners it returns before any output, so no Ports.txt entry or text is
   * produced; the finally block still closes the writer and buffer.
   */
  private static void getPortsInfo(boolean zip,
                                  OutputStream out)
   throws ZipException, IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(baos);
    try {
      ServerListenerIf[] listeners = ListenerAdmin.listListeners();
      if (listeners.length == 0){
        return;
      }
      DiagUtil.printHeader(writer, "Ports Configuration Information");
      Values props = null;
      String type = null;
      String port = null;
      String protocol = null;
      // Any value other than "true" (compared ignoring case) selects the block layout; when the
      // property is unset the table is used.
      boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));
      if (tabular) {        
        getPortsInfo_Tabular(listeners, writer);        
      } else {        
        for (int i = 0; i < listeners.length; i++) {
          props = listeners[i].getProperties();
          port = props.getString("port");
          protocol = listeners[i].getProtocol();
          // The HTTP-Diagnostic protocol is reported as HTTP
          if ("HTTP-Diagnostic".equals(protocol)){
            protocol = "HTTP";
          } else if ("Email".equals(protocol)){
            // In case of email protocol synthesize the port as user@host.
            port = props.getString("user") + "@" + props.getString("host");
          }
          writer.print("Port: ");
          writer.println(port);
          writer.print("Primary: ");
          writer.println(listeners[i].isPrimary());
          writer.print("Provider: ");
          writer.println((String)props.get("provider"));
          writer.print("Protocol: ");
          writer.println(protocol);
          writer.print("Type: ");
          // A missing listenerType means a regular port; the two known lowercase values are
          // capitalised and any other value is printed unchanged.
          type = (String)props.get("listenerType");
          if(type == null) {
            type = "Regular";
          }
          else if("registration".equals(type)) {
            type = "Registration";
          }
          else if("proxy".equals(type)) {
            type = "Proxy";
          }
          writer.println(type);
          writer.print("Package: ");
          writer.println(listeners[i].getPackage());	
          writer.print("Enabled: ");
          writer.println(listeners[i].isEnabled());
          writer.print("Listening: ");
          writer.println(listeners[i].isListening());
          writer.print("Access Mode: ");
          // Access mode and IP access are derived by the two helpers below rather than read from
          // the properties.
          writer.println(getPortAccessMode(listeners[i]));      
          writer.print("IP Access: ");      
          writer.println(getPortIPAccessMode(listeners[i]));
          writer.println("-----------------------------------------------------");
          writer.println();
        }
      }
      
      writer.flush();
      writer.close();
      
      if (zip) {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/Ports.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      } else {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }
    
  }
  
  /**
   * Returns only "Allow" or "Deny". Worked cases: port mode 1 gives Allow; port mode 0 with the
   * global IP access setting true gives Allow; port mode 0 with the global setting false gives
   * Deny; any other value, such as 2, gives Deny whatever the global setting is.
   */
  private static String getPortIPAccessMode(ServerListenerIf listener) {
    // The value of the IP Access mode. 
    // 1 - Allow, 0 - none (use the global setting), otherwise Deny
    int ipAccessMode = listener.getIPAccessMode();
    // Deny is preset so that every unmatched combination falls through to it.
    String ipAccess = "Deny";        
    if (ipAccessMode == 1) {
      // Explicit allow
      ipAccess = "Allow";
    }
    
    else if ((ipAccessMode == 0) && (Server.getIPAccessMode() == true)) { 
      // no port level IP access, but the global 
      // IPAccess setting is set to Allow
      ipAccess = "Allow";
    }
    return ipAccess;
  }
  
  /**
   * Turns PortManager's type for the listener key into Allow or Deny and appends "+" when nodes
   * are defined for that key. For example "include" with nodes gives "Allow+", and "exclude" with
   * none gives "Deny". Any type other than "include", including null, becomes Deny.
   */
  private static String getPortAccessMode(ServerListenerIf listener) {
    // Get Access Mode at the port level (include/exclude)
    String accessMode = PortManager.getType(listener.getKey());            
    accessMode = "include".equals(accessMode) ? "Allow" : "Deny";
    // See if any nodes are defined
    boolean hasNodes = PortManager.hasNodes(listener.getKey());
    if (hasNodes) {
      accessMode = accessMode + "+";  
    }
    return accessMode;
  }
  
  /**
   * Writes a header row, a dash row and one fixed-width row per listener, all through the same
   * format so the columns line up. Long values are shortened to fit their columns: an email
   * user@host keeps its beginning (rightTruncate to 30), while package, provider and listener type
   * keep their end (leftTruncate). The caller has already printed the section header.
   */
  private static void getPortsInfo_Tabular(ServerListenerIf[] listeners, PrintWriter writer)
      throws ZipException, IOException {
    Values props = null;
    String type = null;
    String port = null;
    String protocol = null;
    // The first column is 30 wide; every later column starts with two spaces, for example the
    // 8-wide protocol column takes 10 characters.
    final String fmt = PORT_COL1_FMT + PORT_COL2_FMT + PORT_COL3_FMT + PORT_COL4_FMT + PORT_COL5_FMT
        + PORT_COL6_FMT + PORT_COL7_FMT + PORT_COL8_FMT + PORT_COL9_FMT + PORT_COL10_FMT;    
    writer.format(fmt, "Port", "Protocol", "Primary", "Type", "Enabled", "Listening", "Package",
        "Provider", "Access Mode", "IP Access");
    writer.println();
    writer.format(fmt, "----", "--------", "-------", "----", "-------", "---------", "-------",
        "--------", "-----------", "--------");
    writer.println();
    for (int i = 0; i < listeners.length; i++) {
      props = listeners[i].getProperties();
      port = props.getString("port");
      protocol = listeners[i].getProtocol();
      if ("HTTP-Diagnostic".equals(protocol)) {
        protocol = "HTTP";
      } else if ("Email".equals(protocol)) {
        // In case of email protocol synthesize the port as user@host.
        port = rightTruncate(props.getString("user") + "@" + props.getString("host"), 30);
      }
      String primary = Boolean.toString(listeners[i].isPrimary());
      type = (String) props.get("listenerType");
      // Truncation happens before the null and name checks. leftTruncate returns null for null, so
      // the "Regular" default still applies, and the short known values are well under 18
      // characters and stay unchanged.
      type = leftTruncate(type, 18);
      if (type == null) {
        type = "Regular";
      } else if ("registration".equals(type)) {
        type = "Registration";
      } else if ("proxy".equals(type)) {
        type = "Proxy";
      }
      String enabled = Boolean.toString(listeners[i].isEnabled());
      String listening = Boolean.toString(listeners[i].isListening());
      String pkg = leftTruncate(listeners[i].getPackage(), 30);
      String provider = leftTruncate((String) props.get("provider"), 30);
      // A %-Ns column pads but never cuts, so a value that is not truncated above and is longer
      // than its width pushes the rest of that row to the right.
      writer.format(fmt, port, protocol, primary, type, enabled, listening, pkg, provider,
          getPortAccessMode(listeners[i]), getPortIPAccessMode(listeners[i]));
      writer.println();
    }
  }

  /**
   * Writes JDBCPools.txt with one section per JDBC functional alias, as tabular rows or as
   * labelled blocks. The finished buffer goes to DiagUtil.write along with the zip flag, the
   * target stream and the entry name, rather than being written here.
   */
  private static void getJDBCPoolInfo(boolean zip,
                                      OutputStream out)
  throws ZipException, IOException {
    String filename = "config/JDBCPools.txt";
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;
    IJDBCConnPoolAdmin admin = null;
    String[] fn = null;
    boolean error = false;

    baos = new ByteArrayOutputStream();
    writer = new PrintWriter(baos);
    DiagUtil.printHeader(writer, "JDBC Pools - Configuration");
    
    admin = JDBCConnectionManager.getConnPoolAdmin(); 
    // If listing the aliases throws SQLException, the stack trace goes into the report, and that
    // partial report is still emitted under the same name before returning.
    try {
      fn = admin.getAllFunctionAliases();
    } catch (SQLException sqlex) {
      error = true;
      writer.println();
      writer.println("   *** ERROR reading functional aliases ***");
      sqlex.printStackTrace(writer);
      writer.println();
    }
    if (error) {
      writer.flush();
      writer.close();
      DiagUtil.write(zip, out, baos, filename);
      baos.close();
      return;
    }
    
    try {
      // header - also used with tabular data
      final String fmt = JDBC_COL1_FMT + JDBC_COL2_FMT + JDBC_COL3_FMT + JDBC_COL4_FMT 
                       + JDBC_COL5_FMT + JDBC_COL6_FMT + JDBC_COL7_FMT + JDBC_COL8_FMT 
                       + JDBC_COL9_FMT;
      
      boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));  
      if (tabular) {
        // The header takes two lines: the first carries the upper halves of the split titles
        // (Minimum, Maximum, Idle Timeout) above their columns, padded with leading spaces.
        writer.format(fmt, "", "", "", "", "    Minimum", "    Maximum", "Idle Timeout", "", "");
        writer.println();
        writer.format(fmt, "JDBC Function", "JDBC Pool Name", "Database URL", "User Id", 
                                 "Connections", "Connections", "Milliseconds", "Driver Alias", "Driver Class Name");
        writer.println();
        writer.format(fmt, "-------------", "--------------", "------------", "-------", 
                              "-----------", "-----------", "------------", "------------","-----------------");
        writer.println();        
      }
      
      // Both layouts end each alias with two line breaks; in tabular mode the first of these ends
      // the row, which getPoolInfo_Tabular leaves open.
      for (int i=0; i<fn.length; i++) {
        if (tabular) {
          ConfigDataCollector.getPoolInfo_Tabular(writer, fn[i], fmt);          
        } else {
          ConfigDataCollector.getPoolInfo(writer, fn[i]);
        }
        writer.println();
        writer.println();
      }
      writer.flush();
      writer.close();
      
      DiagUtil.write(zip, out, baos, filename);
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }
  }
  
  /**
   * Writes information about the named JDBC Pool to the passed-in writer.  
   * @param writer
   * @param fnalias
   */
  protected static void getPoolInfo(PrintWriter writer, String fnalias) {
    IJDBCFunctionConfig fc = null;  
    IJDBCConnPoolConfig pc = null;
    IJDBCDriverConfig dc = null;
    // exit stops the method once a step fails or is undefined. The later steps rely on pc and dc
    // being set by the earlier ones, so the checks below must stay between the steps.
    boolean exit = false;
    IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
    String poolName = null;
 
    writer.println();      
    DiagUtil.printSubHeader(writer, "JDBC Function: " + fnalias, true);
    
    // Get the functional alias config 
    writer.print("   JDBC Pool Name: ");            
    try {
      fc = admin.getFunctionConfig(fnalias);                
      poolName = fc.getConnPoolAlias();
      // An empty or null pool alias prints "(Not Defined)" and ends the alias; pc stays null, but
      // exit prevents its use.
      if (Strings.isEmpty(poolName)) {
        writer.println("(Not Defined)");
        exit = true;
      } else {    
        pc = admin.getConnPoolConfig(poolName);  // assign pc here, to avoid need for null check
        writer.println(fc.getConnPoolAlias());
      }
    } catch (Exception ex) {
      exit = true;
      writer.println("***ERROR***");      
      writer.println("      ERROR reading JDBC Pool information.");
      writer.println();
      // The exception goes only to the server log here, while the driver step further down prints
      // its stack trace into the report itself.
      Server.logError(ex);    
    }

    writer.flush();  // required to get the above information written out
    if (exit) {
      return;
    }
      
    // Write information from the connection pool config
    writer.print("   Pool Description: ");
    writer.println(pc.getDescription());        
    writer.print("   Database URL: ");
    writer.println(pc.getURL());        
    writer.print("   User Id: ");
    writer.println(pc.getUserid());
    writer.print("   Minimum Connections: ");
    writer.println(pc.getMinConn());
    writer.print("   Maximum Connections: ");
    writer.println(pc.getMaxConn());            
    writer.print("   Idle Timeout (milliseconds): ");
    writer.println(pc.getIdleTimeout());
    writer.println();
    
    // Get the Driver config associated with the pool.
    writer.print("   Associated Driver Alias: ");      
    try {
      // The driver alias is read from the pool config; an empty one prints "(Not Defined)" and
      // skips the driver description and class lines.
      if (Strings.isEmpty(pc.getDriverAlias())) {
        writer.println("(Not Defined)");
        exit = true;
      } else {    
        dc = admin.getDriverConfig(pc.getDriverAlias());  
        writer.println(pc.getDriverAlias());
      }
    } catch (Exception ex) {
      exit = true;
      writer.println("***ERROR***");      
      writer.println("      ERROR reading Driver Alias information.");
      ex.printStackTrace(writer);
      writer.println();
    }     
    
    writer.flush();  // required to get the above information written out
    if (exit) {
      return;
    }
    
    // Write information from the Driver config
    writer.print("      Driver Alias Description: ");
    writer.println(dc.getDescription());
    writer.print("      Driver Class Name: ");
    writer.println(dc.getDriverClass());

    writer.flush();
  }

  /**
   * Writes information about the named JDBC Pool to the passed-in writer on a single line.
   *  
   * @param writer
   * @param fnalias
   * @param fmt - to match the formatting used in the header.
   */
  protected static void getPoolInfo_Tabular(PrintWriter writer, String fnalias, String fmt) {
    IJDBCFunctionConfig fc = null;
    IJDBCConnPoolConfig pc = null;
    IJDBCDriverConfig dc = null;
    // Produces at most one row per alias and writes no line terminator; getJDBCPoolInfo adds the
    // line breaks. An undefined pool gives a row with only the function name and "(Not Defined)";
    // an undefined driver alias gives a full pool row with "(Not Defined)" and "N/A" in the driver
    // columns.
    boolean exit = false;
    IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
    String poolName = null;

    // Get the functional alias config.
    try {
      fc = admin.getFunctionConfig(fnalias);
      poolName = fc.getConnPoolAlias();
      if (Strings.isEmpty(poolName)) {
        writer.format(fmt, fnalias, "(Not Defined)", "", "", "", "", "", "", "");
        exit = true;
      } else {
        pc = admin.getConnPoolConfig(poolName); // assign pc here, to avoid need for null check
      }
    } catch (Exception ex) {
      exit = true;
      // Error text and stack traces print on lines of their own, so that alias does not get a
      // table row.
      writer.println("*** ERROR reading JDBC Pool information. ***");
      ex.printStackTrace(writer);
      writer.println();
    }

    writer.flush(); // required to get the above information written out
    if (exit) {
      return;
    }

    // Get the Driver config associated with the pool.
    String driverAlias = null;
    try {
      if (Strings.isEmpty(pc.getDriverAlias())) {
        // The minimum, maximum and idle timeout values are boxed and printed through the
        // right-aligned %s columns.
        writer.format(fmt, fnalias, poolName, pc.getURL(), pc
            .getUserid(), pc.getMinConn(), pc.getMaxConn(), pc.getIdleTimeout(), "(Not Defined)",
            "N/A");
        exit = true;
      } else {
        dc = admin.getDriverConfig(pc.getDriverAlias());
        driverAlias = pc.getDriverAlias();
      }
    } catch (Exception ex) {
      exit = true;
      writer.println("*** ERROR reading Driver Alias information ***");
      ex.printStackTrace(writer);
      exit = true;
    }

    writer.flush(); // required to get the above information written out
    if (exit) {
      return;
    }

    // Write information from the Driver config
    writer.format(fmt, fnalias, poolName, pc.getURL(), pc.getUserid(), pc.getMinConn(), pc
        .getMaxConn(), pc.getIdleTimeout(), driverAlias, dc.getDriverClass());
  }

  /**
   * Writes MessagingTriggersInfo.txt for webMethods messaging triggers. For each trigger it prints
   * the join timeout, queue capacity and refill level, acknowledgement queue size, processing
   * mode, retry settings, and every condition with its document types and filters. With no
   * triggers it returns before creating any output, and a trigger whose facade cannot be built
   * gets an error line and is skipped.
   */
  private static void getTriggerInfo(boolean zip,
      OutputStream out)
throws ZipException, IOException {

    String[] triggers = TriggerManagementUtil.getTriggerList();
    if (triggers == null || triggers.length == 0)    
      return;
    
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;
    TriggerFacade facade = null;
    
    try {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);
  
      DiagUtil.printHeader(writer, "Triggers Configuration Information");
  
      for (int i = 0; i < triggers.length; i++) {
        writer.print("  Trigger Name: ");
        writer.println(triggers[i]);
        
        
        // Cleared before each attempt so that a failed construction never reports the previous
        // trigger's settings.
        facade = null;
        try {
          facade = new TriggerFacade(triggers[i]);
        } catch (ServiceException se) {
          writer.println ("  Error getting trigger properties. The exception is : " + se.getMessage());
          continue;
        }
        
        if (facade != null) {
        	
  	        writer.print("  Join Timeout: ");
  	        writer.println ( facade.getJoinTimeout());
  
  	        writer.println ( "  Trigger Queue");
  	        writer.print ( "    Capacity: ");
  	        writer.println ( facade.getMaxDocsPrefetch());
  	        writer.print ( "    Refill level: ");
  	        writer.println ( facade.getMinDocsPrefetch());
  
  	        writer.print ( "    Acknowledgement Queue Size: ");
  	        writer.println ( facade.getTransportAckSize());
  	
  	        writer.print ( "  Document Processing Mode: ");
  	        writer.println ( facade.isConcurrent() ? "Concurrent" : "Serial");
  
  	        writer.println ( "  Retries on error: ");
  	        writer.print ( "    Deliver Until: ");
  	        // A maximum of -1 is reported as retrying until successful, and any other value as a
  	        // limit; the raw number is printed on the next line in both cases.
  	        writer.println ( facade.getMaxDeliveryAttempts() == -1 ? "Successful" : "Max attempts reached");
  	        writer.print ( "    Max attempts: ");
  	        writer.println ( facade.getMaxDeliveryAttempts());
  	        writer.print ( "    Retry interval: ");
  	        writer.println ( facade.getRedeliveryDelay());
  
  	        writer.println ( "  Conditions: ");
  	        ICondition[] conditionAry = facade.getConditions();
  	        if ( conditionAry == null || conditionAry.length < 1 ) {
  	            writer.println ("  ---none---");
  	        } else {
                for (ICondition iCondition : conditionAry) {
                  writer.print("    Name: ");
                  writer.println(iCondition.getName());

                  NSName nsName = iCondition.getServiceName();
                  writer.print("    Service: ");
                  writer.println(nsName != null ? nsName.getFullName() : "");

                  String joinTypeString = "N/A";
                  // Only JoinCondition instances carry a join type. Codes 1, 2 and 3 map to AND,
                  // XOR and OR, and any other code, or a condition that is not a join, prints
                  // "N/A".
                  if (iCondition instanceof JoinCondition) {
                    int joinType = ((JoinCondition) iCondition).getJoinType();
                    switch (joinType) {
                      case 1:
                        joinTypeString = "AND";
                        break;
                      case 2:
                        joinTypeString = "XOR";
                        break;
                      case 3:
                        joinTypeString = "OR";
                        break;
                      default:
                        break;
                    }
                  }
                  writer.print ( "    Join type: ");
                  writer.println ( joinTypeString );
  
                  // The raw List is cast element by element to MessageTypeFilterPair; a null list
                  // prints no document type lines for that condition.
                  List messageFilterList = iCondition.getMessageTypeFilterPairs();
                  if (messageFilterList != null) {
                    for (Object o : messageFilterList) {
                      MessageTypeFilterPair mtf = (MessageTypeFilterPair) o;
                      writer.print("       Document type: ");
                      writer.println(mtf.getMessageType());

                      writer.print("       Filter: ");
                      // The filter's source text is printed; a null filter or a null provider
                      // filter prints an empty value.
                      writer.println(mtf.getFilter() != null ? mtf.getFilter().getSource() : "");

                      writer.print("       Provider filter: ");
                      writer.println(mtf.getUMFilter() != null ? mtf.getUMFilter() : "");
                    }
                  }
                }
  	        }
  	        writer.println();
          writer.flush();
        }
      }
      writer.close();
      
      if (zip) {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/MessagingTriggersInfo.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      } else {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }      
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }
  }
  
  /**
   * Writes JMSTriggersInfo.txt with one block per JMS trigger, in the order returned by
   * getSortedJMSTriggerNames. Each block lists the alias and trigger type, general and processing
   * settings, error handling, exactly-once settings, destinations with their selectors, and
   * routing rules. A trigger whose facade throws JMSSubsystemException gets an error line and is
   * skipped.
   */
  private static void getJmsTriggerInfo(boolean zip,  OutputStream out) throws IOException {
    // Nothing to report when there are no JMS triggers
    String[] triggers = JMSTriggerFacade.getSortedJMSTriggerNames();
    if (triggers == null || triggers.length == 0)
      return;

    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;

    try {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);

      DiagUtil.printHeader(writer, "JMS Triggers Configuration Information");
      // Declared outside the loop; after a failed constructor the continue skips printing, so a
      // stale facade is never shown.
      JMSTriggerFacade facade = null;

      // get details for each trigger
      for (String triggerName : triggers) {
        writer.print("  Trigger Name: ");
        writer.println(triggerName);

        try {
          facade = new JMSTriggerFacade(triggerName);
        } catch (JMSSubsystemException jmse) {
          writer.println("  Error getting JMS trigger properties. The exception is : " + jmse.getMessage());
          continue;
        }

        if (facade != null) {
          // Top Level properties
          writer.print("  Alias Name: ");
          writer.println(facade.getAliasName());
          writer.print("  Trigger Type: ");
          // Trigger type 0 prints "Standard"; any other value prints "SOAP Over JMS".
          writer.println(facade.getJmsTriggerType() == 0 ? "Standard" : "SOAP Over JMS");

          // General properties
          writer.println("  General: ");
          writer.print("    Enabled: ");
          writer.println(facade.isEnabled());
          writer.print("    Execution User: ");
          writer.println(facade.getExecuteUser());
          writer.print("    Acknowledgment Mode: ");
          writer.println(facade.getAcknowledgeMode());
          writer.print("    Join Type: ");
          writer.println(facade.getJoinType());
          writer.print("    Join Timeout: ");
          writer.println(facade.getJoinTimeout());
          writer.print("    Prefetch Size: ");
          writer.println(facade.getPrefetchSize());

          // Message processing properties
          writer.println("  Message Processing: ");
          writer.print("    Processing Mode: ");
          writer.println(facade.isConcurrent() ? "Concurrent" : "Serial");
          writer.print("    Max Concurrent Threads: ");
          writer.println(facade.getMaxConcurrentThreads());
          writer.print("    Connection Count: ");
          writer.println(facade.getConnectionCount());
          writer.print("    Batch Size: ");
          writer.println(facade.getBatchSize());

          // Document Retries properties
          writer.println("  Fatal Error Handling: ");
          writer.print("    Suspend On Error: ");
          writer.println(facade.getSuspendOnError());

          writer.println("  Transient Error Handling: ");
          writer.print("    Max Retry Attempts: ");
          writer.println(facade.getMaxDeliveryAttempts());
          writer.print("    Retry Interval: ");
          writer.println(facade.getRedeliveryDelay());
          writer.print("    On Retry Failure: ");
          writer.println(facade.getRedeliveryFailureAction());
          writer.print("    Resource Monitoring Service: ");
          // The cast to Object makes the conditional's type Object, so println prints the service
          // name through its toString; a null name prints as empty.
          writer.println((facade.getResourceMonitoringSvcName() == null) ? "" : (Object) facade.getResourceMonitoringSvcName());

          // Exactly Once properties
          writer.println("  Exactly Once: ");
          writer.print("    Detect Duplicates: ");
          writer.println(facade.getInDoubtDetection());
          writer.print("    Use History: ");
          writer.println(facade.getResolveWithHistory());
          writer.print("    History TTL: ");
          writer.println(facade.getResolutionHistoryTTL());
          writer.print("    Document Resolver Service: ");
          writer.println((facade.getResolverServiceName() == null) ? "" : (Object) facade.getResolverServiceName());

          // Destinations
          writer.println("  JMS Destinations and Message Selectors: ");
          // A null or empty destination list prints "---none---"; otherwise each pair prints five
          // lines, with null subscriber names and selectors shown as empty.
          ArrayList<JMSDestinationFilterPair> destFilterArray = facade.getDestinationFilterPairs();
          if (destFilterArray == null || destFilterArray.isEmpty()) {
            writer.println("  ---none---");
          } else {
            for (JMSDestinationFilterPair pair : destFilterArray) {
              writer.print("    Destination Name: ");
              writer.println(pair.getDestinationName());
              writer.print("    Destination Type: ");
              writer.println(pair.getDestinationType());
              writer.print("    Durable Subscriber Name: ");
              writer.println((pair.getDurableSubscriberName() == null) ? "" : pair.getDurableSubscriberName());
              writer.print("    No Local: ");
              writer.println(pair.getDurableSubscriberNoLocal());
              writer.print("    Message Selector: ");
              writer.println((pair.getMesageSelector() == null) ? "" : pair.getMesageSelector());
            }
          }

          // Routings
          writer.println("  Message Routing: ");
          // Routing rules are listed the same way, with a null service or filter shown as empty.
          ArrayList<JMSRoutingRule> routingRuleArray = facade.getRoutingRules();
          if (routingRuleArray == null || routingRuleArray.isEmpty()) {
            writer.println("  ---none---");
          } else {
            for (JMSRoutingRule rule : routingRuleArray) {
              writer.print("    Name: ");
              writer.println(rule.getName());
              writer.print("    Service: ");
              writer.println((rule.getServiceName() == null) ? "" : (Object) rule.getServiceName());
              writer.print("    Local Filter: ");
              writer.println((rule.getFilter() == null) ? "" : rule.getFilter().getSource());
            }
          }
          writer.println();
          writer.flush();
        }
      }
      writer.close();
      if (zip) {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/JMSTriggersInfo.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      } else {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }
  }

  /**
   * Writes MessagingConnectionAliasInfo.txt from the aliasDataList of the dispatcher's runtime
   * configuration. Each alias prints its name and type, then common fields unless the type is
   * LOCAL, then UM-only or Broker-only fields. A missing configuration, report or list still
   * yields a report with just the header, and in buffer mode it calls out.write directly instead
   * of casting.
   */
  private static void getMessagingConnectionAliasInfo(boolean zip,  OutputStream out) throws IOException {
    
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;
    
    try {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);
  
      DiagUtil.printHeader(writer, "webMethods Messaging Connection Alias Configuration Information");
      
      RuntimeConfiguration rc = DispatchFacade.getRuntimeConfiguration();
      if (rc != null) {
          IData aliasReport = rc.getAsData();
          if(aliasReport != null ) {          
            IDataCursor ic = aliasReport.getCursor();
            // The report cursor is used only to fetch aliasDataList; the same variable is then
            // reused for each alias.
            IData[] aliasDataList = IDataUtil.getIDataArray(ic, "aliasDataList");    
            if (aliasDataList != null &&  aliasDataList.length > 0) {
    
              for ( IData aliasData : aliasDataList ) {              
                // Each  aliasData is a connection alias
                if(aliasData != null ) {
                  // top level data for the alias. Based on Alias Types, these may or may not be present or will be present with no information 
                  
                  String aliasName = null;
                  String aliasTypeDisplay = null;
                  String type = null;
                  String clientPrefix = null;
                  String enabled = null;
                  String useCSQ = null;
                  String csqSize = null;
                  String csqDrainInOrder = null;
                  String isClientPrefixShared = null;
                  String um_rname = null;
                  String um_tryAgainMaxAttempts = null;
                  String um_publishWaitTime = null;
                  String um_followTheMasterForPublish = null;
                  String um_followTheMasterForSubscribe = null;
                  String enableRequestReply = null;
                  String clientAuthType = null;
                  String trustStoreAlias = null;
                  String keyStoreAlias = null;
                  String ks_keyAlias = null;
                  String keyAlias = null;
                  String umUser = null;
                  String brokerHost = null;
                  String brokerName = null;
                  String brokerClientAuth = null;
                  String brokerUser = null;
    
                  // Every field is read whatever the type, and a missing key yields null, which
                  // prints as "null" in the lines below.
                  ic = aliasData.getCursor();
                  aliasName = IDataUtil.getString(ic, "aliasName");
                  aliasTypeDisplay = IDataUtil.getString(ic, "aliasTypeDisplay");
    
                  type = IDataUtil.getString(ic, "type");
  
                    
                  // Get all the data. But display selectively
                  clientPrefix = IDataUtil.getString(ic, "CLIENTPREFIX");
                  enabled = IDataUtil.getString(ic, "enabled");
                  useCSQ = IDataUtil.getString(ic, "useCSQ");
                  csqSize = IDataUtil.getString(ic, "csqSize");
                  csqDrainInOrder = IDataUtil.getString(ic, "csqDrainInOrder");
                  isClientPrefixShared = IDataUtil.getString(ic, "isClientPrefixShared");
                  
                  // UM Destination alias data
                  // Get all the data. But display selectively
                  um_rname = IDataUtil.getString(ic, "um_rname");
                  um_tryAgainMaxAttempts = IDataUtil.getString(ic, "um_tryAgainMaxAttempts");
                  um_publishWaitTime = IDataUtil.getString(ic, "um_publishWaitTime");
                  um_followTheMasterForPublish = IDataUtil.getString(ic, "um_followTheMasterForPublish");
                  um_followTheMasterForSubscribe = IDataUtil.getString(ic, "um_followTheMasterForSubscribe");
                  enableRequestReply = IDataUtil.getString(ic, "enableRequestReply");
                  clientAuthType = IDataUtil.getString(ic, "clientAuthType");
                  trustStoreAlias = IDataUtil.getString(ic, "trustStoreAlias");
                  keyStoreAlias = IDataUtil.getString(ic, "keyStoreAlias");
                  ks_keyAlias = IDataUtil.getString(ic, "keyAlias");
                  keyAlias = IDataUtil.getString(ic, "alias");
                  umUser = IDataUtil.getString(ic, "umUser");
                  
                  // Broker alias data
                  // Get all the data. But display selectively
                  brokerHost = IDataUtil.getString(ic, "brokerHost");
                  brokerName = IDataUtil.getString(ic, "brokerName");
                  brokerClientAuth = IDataUtil.getString(ic, "clientAuth");
                  brokerUser = IDataUtil.getString(ic, "brokerUser");
    
                  
                  // Displaying All the attributes
                  writer.print("  Connection Alias Name: ");
                  writer.println(aliasName);
                  writer.print("  Type: ");
                  writer.println(aliasTypeDisplay);
    
                  // The common fields print for any type other than LOCAL, including UM and
                  // BROKER; a null type prints only the name and type lines.
                  if ( type != null && !type.equalsIgnoreCase("LOCAL")) {
                    // Common non-default fields 
                    writer.print("  Client Prefix: ");
                    writer.println(clientPrefix);
                    writer.print("  Enabled: ");
                    writer.println(enabled);
                    writer.print("  Use CSQ: ");
                    writer.println(useCSQ);
                    writer.print("  CSQ Size: ");
                    writer.println(csqSize);
                    writer.print("  CSQ Drain In Order: ");
                    writer.println(csqDrainInOrder);
                    writer.print("  Is Client Prefix Shared: ");
                    writer.println(isClientPrefixShared);
                  }
                  
  				// Displaying UM Destination Alias specific information
                  if ( type != null && type.equalsIgnoreCase("UM")) {
                    writer.print("  Rname: ");
                    writer.println(um_rname);
                    writer.print("  Try Again Max Attempts: ");
                    writer.println(um_tryAgainMaxAttempts);
                    writer.print("  Publish Wait Time: ");
                    writer.println(um_publishWaitTime);
                    writer.print("  Follow the Master For Publish: ");
                    writer.println(um_followTheMasterForPublish);
                    writer.print("  Follow the Master For Subscribe: ");
                    writer.println(um_followTheMasterForSubscribe);
                    writer.print("  Enable Request Reply: ");
                    writer.println(enableRequestReply);
                    writer.print("  Client Auth Type: ");
                    writer.println(clientAuthType);
                    writer.print("  Trust Store Alias: ");
                    writer.println(trustStoreAlias);
                    writer.print("  Key Store Alias: ");
                    writer.println(keyStoreAlias);
                    writer.print("  KS Key Alias: ");
                    writer.println(ks_keyAlias);
                    writer.print("  Key Alias: ");
                    writer.println(keyAlias);
                    writer.print("  UM User: ");
                    writer.println(umUser);
                  } else if ( type != null && type.equalsIgnoreCase("BROKER") ) {
                      // Broker Specific
                    writer.print("  Broker Host: ");
                    writer.println(brokerHost);
                    writer.print("  Broker Name: ");
                    writer.println(brokerName);
                    writer.print("  Broker Client Auth: ");
                    writer.println(brokerClientAuth);
                    writer.print("  Broker User: ");
                    writer.println(brokerUser);
                  }
                  writer.println();
                  writer.flush();
                }
              }  // end loop over connection alias data
            }
          }
      }
      writer.close();
      
      if (zip) {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/MessagingConnectionAliasInfo.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      } else {
        // Calls write directly, so in buffer mode any OutputStream works for this section.
        out.write(baos.toByteArray());
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }
  }

  /**
   * Writes JMSConnectionAliasInfo.txt with one block per JMS connection alias from the JMS
   * subsystem's runtime configuration. When a JNDI alias name is set, the JNDI properties for that
   * alias follow, with security-related values masked. A null subsystem, configuration, report or
   * list leaves only the header, and null list entries are skipped.
   */
  private static void getJmsConnectionAliasInfo(boolean zip,  OutputStream out) throws IOException {

    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;

    try {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);

      DiagUtil.printHeader(writer, "JMS Connection Alias Configuration Information");
      JMSSubsystem jmsSubsystem = JMSSubsystem.getInstance();
      if (jmsSubsystem != null) {
        com.wm.app.b2b.server.jms.RuntimeConfiguration rc = jmsSubsystem.getRuntimeConfiguration();
        if (rc != null) {
          IData aliasReport = rc.getAsData();
          if (aliasReport != null) {
            IDataCursor ic = aliasReport.getCursor();
            IData[] aliasDataList = IDataUtil.getIDataArray(ic, "aliasDataList");
            if (aliasDataList != null && aliasDataList.length > 0) {
              for (IData aliasData : aliasDataList) {
                if (aliasData == null) {
                  continue;
                }
                ic = aliasData.getCursor();
                String aliasName = IDataUtil.getString(ic, "aliasName");
                String providerName = IDataUtil.getString(ic, "providerName");
                String providerVersion = IDataUtil.getString(ic, "providerVersion");
                String clientID = IDataUtil.getString(ic, "clientID");
                String user = IDataUtil.getString(ic, "user");
                String classLoader = IDataUtil.getString(ic, "classLoader");
                String enabled = IDataUtil.getString(ic, "enabled");
                String csqSize = IDataUtil.getString(ic, "csqSize");
                String csqDrainInOrder = IDataUtil.getString(ic, "csqDrainInOrder");
                String optTempQueueCreate = IDataUtil.getString(ic, "optTempQueueCreate");
                String transactionType = IDataUtil.getString(ic, "transactionType");
                String manageDestinations = IDataUtil.getString(ic, "manageDestinations");
                String allowNewConnectionPerTrigger = IDataUtil.getString(ic, "allowNewConnectionPerTrigger");
                String producerCachingMode = IDataUtil.getString(ic, "producerCachingMode");
                String producerSessionPoolSize = IDataUtil.getString(ic, "producerSessionPoolSize");
                String producerSessionPoolMinSize = IDataUtil.getString(ic, "producerSessionPoolMinSize");
                String cacheProducersPoolSize = IDataUtil.getString(ic, "cacheProducersPoolSize");
                String cacheProducersPoolMinSize = IDataUtil.getString(ic, "cacheProducersPoolMinSize");
                String cacheProducersQueueList = IDataUtil.getString(ic, "cacheProducersQueueList");
                String cacheProducersTopicList = IDataUtil.getString(ic, "cacheProducersTopicList");
                String poolTimeout = IDataUtil.getString(ic, "poolTimeout");
                String producerMaxRetryAttempts = IDataUtil.getString(ic, "producerMaxRetryAttempts");
                String producerRetryInterval = IDataUtil.getString(ic, "producerRetryInterval");
                String allowReplyToConsumer = IDataUtil.getString(ic, "allowReplyToConsumer");
                String enableFollowTheMaster = IDataUtil.getString(ic, "jndi_enableFollowTheMaster");
                String jndiAliasName = IDataUtil.getString(ic, "jndi_jndiAliasName");

                writer.print("  Connection Alias Name: ");
                writer.println(aliasName);
                writer.print("  Provider Name: ");
                writer.println(providerName);
                writer.print("  Provider Version: ");
                // Only the provider version is turned into an empty string when null; the other
                // missing fields print as "null".
                writer.println((providerVersion == null) ? "" : providerVersion);
                writer.print("  Client ID: ");
                writer.println(clientID);
                writer.print("  Enabled: ");
                writer.println(enabled);
                writer.print("  Execution User: ");
                writer.println(user);
                writer.print("  Class Loader: ");
                writer.println(classLoader);
                writer.print("  Transaction Type: ");
                writer.println(transactionType);
                writer.print("  Enable Follow the Master: ");
                writer.println(enableFollowTheMaster);
                writer.print("  CSQ Size: ");
                writer.println(csqSize);
                writer.print("  CSQ Drain In Order: ");
                writer.println(csqDrainInOrder);
                writer.print("  Create Temp Queue: ");
                writer.println(optTempQueueCreate);
                writer.print("  Enable Request-Reply Listener for Temporary Queue: ");
                writer.println(allowReplyToConsumer);
                writer.print("  Enable Destination Management with Designer: ");
                writer.println(manageDestinations);
                writer.print("  Create New Connection Per Trigger: ");
                writer.println(allowNewConnectionPerTrigger);
                writer.print("  Producer Caching Mode: ");
                writer.println(producerCachingMode);
                writer.print("  Producer Session Pool Max: ");
                writer.println(producerSessionPoolSize);
                writer.print("  Producer Session Pool Min: ");
                writer.println(producerSessionPoolMinSize);
                writer.print("  Producer Session Pool Per Destination Max: ");
                writer.println(cacheProducersPoolSize);
                writer.print("  Producer Session Pool Per Destination Min: ");
                writer.println(cacheProducersPoolMinSize);
                writer.print("  Producer Cache Queue List: ");
                writer.println(cacheProducersQueueList);
                writer.print("  Producer Cache Topic List: ");
                writer.println(cacheProducersTopicList);
                writer.print("  Pool Timeout: ");
                writer.println(poolTimeout);
                writer.print("  Producer Retry Max Attempts: ");
                writer.println(producerMaxRetryAttempts);
                writer.print("  Producer Retry Interval: ");
                writer.println(producerRetryInterval);
                writer.print("  JNDI Alias Name: ");
                writer.println(jndiAliasName);
                // JNDI properties are looked up only when the alias names a JNDI alias; a null
                // manager or null properties print nothing further.
                if (jndiAliasName != null) {
                  JNDIConfigurationManager jcm = JNDIConfigurationManager.getInstance();
                  if (jcm != null) {
                    Properties p = jcm.getJNDIConfiguration(jndiAliasName);
                    if (p != null) {
                      writer.println("  JNDI Properties: ");
                      // stringPropertyNames also includes keys from the Properties defaults; lines
                      // come in the order of the returned set, and empty keys are skipped.
                      Set<String> keys = p.stringPropertyNames();
                      for (String key : keys) {
                        if (key == null || key.length() <= 0) {
                          continue;
                        }
                        String value = p.getProperty(key);
                        // mask security related JNDI properties
                        if (key.toLowerCase().startsWith("java.naming.security")
                            && value != null && value.length() > 0) {
                          value = "***";
                        }
                        writer.print("    " + key + ": ");
                        writer.println(value);
                      }
                    }
                  }

                }
                writer.println();
                writer.flush();
              }
            }
          }
        }
      }
      writer.close();

      if (zip) {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/JMSConnectionAliasInfo.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      } else {
        out.write(baos.toByteArray());
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }
  }

  /**
   * Writes ServicesInfo.txt listing the loaded services of every enabled package except WmRoot,
   * with stateless, caching, prefetch and audit settings, as one table or as blocks per package.
   */
  private static void getServiceInfo(boolean zip,
                                     OutputStream out)
   throws ZipException, IOException {

    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;
    Namespace ns = null;
    NSPackage[] pkgs = null;
    com.wm.app.b2b.server.Package pkg = null;
    
    try {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);
  
      DiagUtil.printHeader(writer, "Services Configuration Information");
      ns = Namespace.current();
      
      final String fmt = SVC_COL1_FMT + SVC_COL2_FMT + SVC_COL3_FMT + SVC_COL4_FMT 
                       + SVC_COL4a_FMT + SVC_COL5_FMT + SVC_COL5a_FMT + SVC_COL6_FMT + SVC_COL7_FMT
                       + SVC_COL8_FMT; 
  
      boolean tabular = "true".equalsIgnoreCase(System.getProperty("watt.server.diagnostic.tabular", "true"));  
      if (tabular) {
        // The label starts after 110 blank characters: columns 25 + 42 + 11 + 9 + 11 + 10 end at
        // 108, and the next column's two-space gap brings it to 110. So "Prefetch" sits above the
        // prefetch level column and the auditing banner above the three audit columns.
        writer.format("%110s%55s", "", "Prefetch  ---------------------- Auditing -----------------------");
        writer.println();
        writer.format(fmt, "Package", "Service Name", "Stateless", "Caching", 
            "Cache TTL", "Prefetch", "Level", "Enable", "Log On", "Include Pipeline");
        writer.println();
        writer.format(fmt, "-------", "------------", "---------", "-------", 
            "---------", "--------",  "-----", "------","------","----------------");
        writer.println();        
      }
      
      pkgs = ns.getAllPackages();  // We need details for each service so use service-loaded state of package 
      for (int i=0; i<pkgs.length; i++) {
        // Names come from the namespace's package list, and the package object with its
        // loaded-service list comes from PackageManager.
        pkg = PackageManager.getPackage(pkgs[i].getName());
        // WmRoot and disabled packages add no lines; the writer is flushed after each package that
        // is reported.
        if (!"WmRoot".equals(pkg.getName()) && pkg.isEnabled()) {
            if (tabular) {
              getPackageSvcInfo_Tabular(pkg, writer, fmt);
            } else {
              getPackageSvcInfo(pkg, writer);
            }
            writer.flush();
        }
      }
  
      writer.close();
      
      if (zip) {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/ServicesInfo.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      } else {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }
  }

  /**
   * Prints a package banner followed by a block for each loaded service whose name resolves in the
   * namespace. A package with no loaded services prints nothing at all, not even the banner.
   */
  private static void getPackageSvcInfo(com.wm.app.b2b.server.Package pkg, PrintWriter writer) {
    
    Enumeration enumvar = null;
    String svcname = null;
    String tempSvcname = null; 
    String ifcname = null;    
    int idx = -1;
    BaseService service = null;
    NSName name = null;
    
    enumvar = pkg.getLoaded();
    if (!enumvar.hasMoreElements()) {
      return;      // no loaded services in the package.
    } 
    
    writer.println("---------------------------------");
    writer.print("Package: ");
    writer.println(pkg.getName());
    writer.println("---------------------------------");
    writer.println();
    while(enumvar.hasMoreElements()) {
      svcname = (String)enumvar.nextElement();
      ifcname = null;
      // Look for the service name - of the form interface:service
      idx = svcname.indexOf(":");
      // The name is split at its first colon, so "a.b:svc" gives interface "a.b" and service
      // "svc".
      if (idx >= 0) {
        ifcname = svcname.substring(0, idx);
        tempSvcname = svcname.substring(idx+1);
      }
      name = (ifcname == null) ? NSName.create(tempSvcname) : NSName.create(ifcname, tempSvcname);
      service = Namespace.getService(name);
      // Names that do not resolve to a service are skipped without a message.
      if (service != null) {
        writer.print("  Service Name: ");
        writer.println(svcname);
        writer.print("  Stateless: ");
        writer.println(Boolean.toString(service.isStateless()));
        writer.print("  Caching: ");
        writer.println(Boolean.toString(service.isCacheEnabled()));
        // The cache expiry and prefetch activation lines appear only when that feature is on.
        if (service.isCacheEnabled()) {
          writer.print("  Cache Expire: ");
          writer.println(service.getCacheTTL());  
        }
        writer.print("  Prefetch: ");
        writer.println(Boolean.toString(service.isPrefetchEnabled()));
        if (service.isPrefetchEnabled()) {
          writer.print("  Prefetch activation: ");
          writer.println(service.getPrefetchLevel());
        }
        writer.println("  Audit Settings");
        // Display the value of the Audit On/Off setting
        writer.print("   Enable auditing: ");
        // The audit option and both audit settings are turned into text by the helpers at the end
        // of the class.
        writer.println(getAuditOptionString(service.getAuditOption()));
        
        AuditSettings auditsettings = service.getAuditSettings();
        writer.print("   Log on: ");
        writer.println(getWhenToLog(auditsettings));
        writer.print("   Include pipeline: ");
        writer.println(getWhenToIncludeInput(auditsettings));
        writer.println();
      }
    }  
  }

  /**
   * Writes one row per resolvable service, using the format built in getServiceInfo. Package and
   * service names keep their ends within 25 and 40 characters, and the cache TTL and prefetch
   * level show "N/A" when that feature is off. There is no package banner; the package name is
   * repeated on every row.
   */
  private static void getPackageSvcInfo_Tabular(com.wm.app.b2b.server.Package pkg, PrintWriter writer, String fmt) {
    
    Enumeration enumvar = null;
    String svcname = null;
    String tempSvcname = null; 
    String ifcname = null;    
    int idx = -1;
    BaseService service = null;
    NSName name = null;
    
    enumvar = pkg.getLoaded();
    if (!enumvar.hasMoreElements()) {
      return;      // no loaded services in the package.
    } 
    
    while(enumvar.hasMoreElements()) {
      svcname = (String)enumvar.nextElement();
      ifcname = null;
      // Look for the separator between interface and service name - of the form interface:service
      idx = svcname.indexOf(":");
      if (idx >= 0) {
        ifcname = svcname.substring(0, idx);
        tempSvcname = svcname.substring(idx+1);
      }
      name = (ifcname == null) ? NSName.create(tempSvcname) : NSName.create(ifcname, tempSvcname);
      service = Namespace.getService(name);
      if (service != null) {
        AuditSettings auditsettings = service.getAuditSettings();
        // The cache TTL is an int, turned into text so that a disabled cache can show "N/A" in the
        // same column.
        String cacheTTL =  ((service.isCacheEnabled()) ? Integer.toString(service.getCacheTTL()) : "N/A");
        String prefetchLevel =  ((service.isPrefetchEnabled()) ? Integer.toString(service.getPrefetchLevel()) : "N/A");

        writer.format(fmt, leftTruncate(pkg.getName(),25), leftTruncate(svcname, 40), 
            Boolean.toString(service.isStateless()), Boolean.toString(service.isCacheEnabled()), 
            cacheTTL, Boolean.toString(service.isPrefetchEnabled()), prefetchLevel, 
            getAuditOptionString(service.getAuditOption()),
            getWhenToLog(auditsettings), getWhenToIncludeInput(auditsettings));
        writer.println();
      }
    }  
  }
  
  /**
   * "Left truncate" a string to fit within a maximum number of characters by leaving 
   * the last "maxLength -3" characters and prepending "..."
   * 
   * @param str - the string to truncate. May be null, in which case null is returned
   * @param maxLength
   * @return The truncated string if its original length is > maxlength. Returns the original string
   * if its length is <= maxlength. 
   */
  private static String leftTruncate(String str, int maxLength) {
     String result = str;
     if (str != null && str.length() > maxLength) {
       // Worked example: "com.wm.long.name" (16 characters) with maxLength 10 gives start = 16 -
       // 10 + 3 = 9, so the result is "..." + "ng.name", exactly 10 characters. maxLength below 3
       // would make start larger than the length, and substring would throw.
       int start = (str.length() - maxLength) + 3;
       result = "..." + str.substring(start);
     }
     return result;
  }
  
  /**
   * "Right truncate" a string to fit within a maximum number of characters by leaving 
   * the first "maxLength -3" characters and appending "..."
   * 
   * @param str - the string to truncate. May be null, in which case null is returned
   * @param maxLength
   * @return The truncated string if its original length is > maxlength. Returns the original string
   * if its length is <= maxlength. 
   */
  private static String rightTruncate(String str, int maxLength) {
     String result = str;
     if (str != null && str.length() > maxLength) {
       // Worked example: "abcdefghijkl" (12 characters) with maxLength 8 gives end = 5 and
       // "abcde...", exactly 8 characters; maxLength below 3 gives a negative end and substring
       // throws.
       int end = maxLength - 3;
       result = str.substring(0, end) + "...";
     }
     return result;
  }
 
  
  private static void getServerConfig(boolean zip,
                                      OutputStream out)
   throws ZipException, IOException {
    // The server's config/server.cnf under its home. A missing file throws
    // FileNotFoundException, which propagates and aborts every section after this one.
    BufferedInputStream bis = new BufferedInputStream(
      new FileInputStream(new File(DataCollector.RESOURCES.getConfigDir(), "server.cnf")), 40000);
    // Copies server.cnf byte for byte, either into the config/Server.cnf entry or appended to the
    // buffer; DiagUtil.pipeStreams moves the data using a 40000-byte buffer.
    if (zip) {
      ZipOutputStream zipout = (ZipOutputStream) out;
      zipout.putNextEntry(new ZipEntry("config/Server.cnf"));
      DiagUtil.pipeStreams(bis, zipout, 40000);
      zipout.closeEntry();
    } else {
      ByteArrayOutputStream baos = (ByteArrayOutputStream) out;
      DiagUtil.pipeStreams(bis, baos, 40000);
    }
    bis.close();
  }
  
  private static void getLicenseDetails(boolean zip, OutputStream out) throws ZipException, IOException
  {
    // In buffer mode this section writes nothing.
    if(!zip)
      return;
    IData keyinfo = KeyInfo.getLicenseDetails();
    ZipOutputStream zipout = (ZipOutputStream) out;
    zipout.putNextEntry(new ZipEntry("config/LicenseInfo.txt"));
    IDataFormatter formatter = new IDataFormatter();
    // The license record is formatted as text by IDataFormatter; getBytes uses the platform
    // default charset.
    String lic = formatter.format(keyinfo);
    zipout.write(lic.getBytes());
    zipout.closeEntry();    
  }
  
  // Only written when zipping
  static void getSysProperties(boolean zip, OutputStream out) throws ZipException, IOException
  {
    if(!zip)
      return;
    // Package-private, unlike the other collectors. The masked properties are stored with a
    // "System Properties" comment directly into the open zip entry, with no in-memory copy.
    ZipOutputStream zipout = (ZipOutputStream) out;
    zipout.putNextEntry(new ZipEntry("config/SysProps.txt"));
    // Passwords are masked in the stored properties
    SortedPropertiesWriter writer = new SortedPropertiesWriter(Config.getSysPropsWithMaskedPwd());
    writer.store(zipout, "System Properties");
    zipout.closeEntry();
  }
  
  // Writes package info to diagnostic file
  private static void getUpdates(boolean zip, OutputStream out)
  throws ZipException, IOException {
    // Writes PackagesAndUpdates.txt: a two-line column header, then one row per package and one
    // indented row per recorded patch from writePackagesInfo.
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;
    
    try {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);
  
      DiagUtil.printHeader(writer, "Packages and Updates");

      // write package/patch history column headers 
      final String fmt = PKG_COL1_FMT + PKG_COL2_FMT + PKG_COL3_FMT; 
      // The newline is part of the last header value: "Enabled\n" is 8 characters, longer than the
      // 7-wide column, so nothing is padded and the line ends there.
      writer.format(fmt, "Package", "Version", "Enabled\n");
      writer.format(fmt, "-------", "-------", "-------\n");
      
      writePackagesInfo(writer, fmt);
      
      writer.close();
      
      if (zip) {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/PackagesAndUpdates.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      } else {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    } finally {
      if (writer != null) {
        writer.close();
      }
      if (baos != null) {
        baos.close();
      }
    }    
  }
  
  // Package name, version, enabled. Top level information is from the manifest file.  
  //  
  private static void writePackagesInfo(PrintWriter writer, String fmt) throws IOException {
    String version;
    String publisher;
    String enabled;
    String patchName;
    String patchVersion;
    
    File manFile;
    XMLCoder coder;
    Values manVals;
    Values[] patches;
    
    // sorted array of package.
    String[] pkgNames = getSortedPackageNames();
    for (String pkgName : pkgNames) {
      manFile = DataCollector.RESOURCES.getPackageManifest(pkgName);

      coder = new XMLCoder();
      manVals = coder.readFromFile(manFile);
      version = (String) manVals.get("version");
      // Only the exact manifest value "yes" gives Y; any other value, or a missing one, gives N.
      enabled = "yes".equals(manVals.get("enabled")) ? "Y" : "N";
      
      // pkg info line
      writer.format(fmt, pkgName, version, enabled);
      // fmt ends without a terminator, so the newline is appended separately.
      writer.append('\n');
      // write patch history if this is an updatable wM package.
      // cant just write patch history since several packages may contain a patch called
      // WmUpdateXX for the same XX.  Important to differentiate otherwise the patch history for 
      // these packages would be meaningless.
      publisher = (String) manVals.get("publisher");
      // Patch rows appear only when the publisher starts with one of these two prefixes; other
      // packages show only their package row.
      if (publisher != null && 
          (publisher.startsWith("webMethods") || publisher.startsWith("Software AG"))) {
      // patches are listed like this in a manifest
      // patch_history=
      //    patch_1=
      //        name=WmUpdate04
      //        version=6
    
      // this returns v[patch].[value]
        patches = (Values[]) manVals.get("patch_history");
        if (patches != null) {
          final String patchFmt = PATCH_COL1_FMT + PATCH_COL2_FMT;
          for (int i = 0; i < patches.length; i++) {
            patchName = (String) patches[i].get("name");
            patchVersion = (String) patches[i].get("version");
            // Each patch row is "   " + name padded to 24, then " " + version padded to 18.
            writer.format(patchFmt, patchName, patchVersion);
            writer.append('\n');
          }
        }        
      }
    }    
  }
  
  /**
   * The TreeSet orders names by natural String order, which is case-sensitive with uppercase
   * before lowercase, and drops duplicates.
   */
  private static String[] getSortedPackageNames()
  {
    com.wm.app.b2b.server.Package[] pkgs = PackageManager.getAllPackages();
    TreeSet<String> sorted = new TreeSet<>();
    for (com.wm.app.b2b.server.Package pkg : pkgs) {
      sorted.add(pkg.getName());
    }
    return sorted.toArray(new String[]{});
  }
  
  private static void getCacheConfigFiles(boolean zip, OutputStream out) throws ZipException, IOException
  {
	  // Only .xml and .cnf files directly in the caching directory are copied, under
	  // config/Caching/, and only in zip mode.
	  File srcFolder = DataCollector.RESOURCES.getCachingDir();
	  String zipFolder = "config/Caching/";
	  getConfigFiles(zip, out, srcFolder, new String[]{"xml", "cnf"}, zipFolder);
  }
  
  private static void getTCDBConfigFiles(boolean zip, OutputStream out) throws ZipException, IOException
  {
	  // The TCDB cache and store directories are copied separately, so their files land under two
	  // different entry folders.
	  File srcFolder = DataCollector.RESOURCES.getTCDBCacheDir();
	  String zipFolder = "config/TCDB/cache/";
	  getConfigFiles(zip, out, srcFolder, new String[]{"xml"}, zipFolder);
	  srcFolder = DataCollector.RESOURCES.getTCDBStoreDir();
	  zipFolder = "config/TCDB/store/";
	  getConfigFiles(zip, out, srcFolder, new String[]{"xml"}, zipFolder);
  }
  
  private static void getAuditConfigFiles(boolean zip, OutputStream out) throws ZipException, IOException
  {
	  // Auditing .xml and .cnf files are copied under config/Auditing/ in zip mode.
	  File srcFolder = DataCollector.RESOURCES.getAuditingDir();
	  String zipFolder = "config/Auditing/";
	  getConfigFiles(zip, out, srcFolder, new String[]{"xml", "cnf"}, zipFolder);
  }
  
  private static void getConfigFiles(boolean zip, OutputStream out, File dir, final String[] extensions, String outputFolder)
  throws ZipException, IOException
  {
	// In zip mode, copies the regular files directly inside dir (not subdirectories) whose names
	// end with one of the extensions, compared ignoring case, into outputFolder of the archive. A
	// null or non-directory dir adds nothing, and in buffer mode the method does nothing.
	if(!zip)
		return;
	if(dir!=null && dir.isDirectory())
	{
		String[] configFiles = dir.list(new FilenameFilter(){
			@Override
			public boolean accept(File dir,String name)
			{
				File tempFile = new File(dir, name);
				if(tempFile.isFile())
				{
					for(String ext:extensions)
					{
						if(name.toLowerCase().endsWith(ext.toLowerCase()))
							return true;
					}
				}
				return false;
				}
		});
		// File.list returns null on an I/O error, and then nothing is added.
		if(configFiles==null)
			return;
		ZipOutputStream zipout = (ZipOutputStream)out;
		String zipFolderName = outputFolder;
		for(String file:configFiles)
		{
			// Each file becomes an entry named outputFolder + file name, for example
			// config/Caching/ + cache.xml.
			addFile(zipout, dir.getPath(), file, zipFolderName);
		}
	}
  }
  
  private static void getProfileConfigFiles(boolean zip, OutputStream out) throws ZipException, IOException
  {
	// Zip-only: wrapper.conf is copied unchanged, while custom_wrapper.conf is copied through the
	// masking stream, both under profiles/config/. A missing file produces no entry.
	if(!zip)
		return;
	File folder = DataCollector.RESOURCES.getProfilesConfigDir();
	if(folder==null || !folder.isDirectory())
		return;
	ZipOutputStream zipout = (ZipOutputStream)out;
	addFile(zipout, folder.getPath(), "wrapper.conf", "profiles/config/");	
	// If the custom_wrapper.conf contains any password, mask it while writing into the File
	addFile(zipout, folder.getPath(), "custom_wrapper.conf", getMaskedWrapperStream(new File(folder.getPath(), "custom_wrapper.conf")), "profiles/config/");
  }
  
  /**
   * This method returns the input Stream with passwords masked.
   * @param propertyFile - property file from which the passwords have to be masked from
   * @return InputStream - The Stream of the input property file with the passwords masked
   * @throws IOException
   */
  private static InputStream getMaskedWrapperStream(File propertyFile) throws IOException {
	  StringBuilder sb = new StringBuilder();
	  
	  if(propertyFile.exists())
	  {
		  BufferedReader br = null;
		  try {
			  FileInputStream fis = new FileInputStream(propertyFile);
			  br = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
			  String line = br.readLine();
			  while (line != null) {
				  // Only non-empty lines that contain '=' are candidates. Detection uses the copy
				  // with spaces removed, but the cut is made on the original line, so its spacing
				  // before the mask is kept.
				  if(line.length() > 0){ 
					  int index = line.indexOf('=');
					  if(index >= 0) {
						  String compactLine = line.replace(" ", "");
						  if(compactLine.contains(PASSWORD_1) || compactLine.contains(PASSWORD_2)){
							  StringBuilder lb = new StringBuilder(line);
							  // Cuts the line just after the first '=' that follows the first password
							  // key and appends the mask, so the key and any earlier '=' survive and
							  // everything after it is hidden; e.g.
							  // "wrapper.java.additional.5=-Dpassword=abc -Dx=y" becomes
							  // "wrapper.java.additional.5=-Dpassword=********".
							  int pwIdx = line.indexOf("password");
							  int upIdx = line.indexOf("Password");
							  // Picks whichever capitalisation occurs first; if only one occurs,
							  // that one's index is used.
							  if(pwIdx < 0 || (upIdx >= 0 && upIdx < pwIdx)) {
								  pwIdx = upIdx;
							  }
							  lb.setLength(line.indexOf('=', Math.max(pwIdx, 0))+1);
							  lb.append(PASSWORD_MASK);
							  line = lb.toString();
						  }
					  }
				  }
				  // Lines are rejoined with the platform line separator, so the output's line
				  // endings can differ from the file's.
				  sb.append(line).append(System.getProperty("line.separator"));
				  line = br.readLine();
			  }
		  }finally {
			  // An error while closing is ignored, so it cannot replace an earlier exception or
			  // stop the copy.
			  try {
				  if(br != null)
					  br.close();
			  } catch (IOException e) {
			  }
		  }
	  }
	  // The file is read as UTF-8, but getBytes here uses the platform default charset; a missing
	  // file gives an empty stream.
	  return new ByteArrayInputStream(sb.toString().getBytes());
  }
  
  private static void addFile(ZipOutputStream zipout, String folder, String filename, String zipFolderName)
  throws ZipException, IOException
  {
	File file = new File(folder, filename);
	if(!file.exists())
		return;
	// Opens the file as a stream and hands it to the overload below, which adds the entry.
	addFile(zipout, folder, filename, new FileInputStream(file), zipFolderName);
  }
  
  private static void addFile(ZipOutputStream zipout, String folder, String filename, InputStream stream, String zipFolderName)
  throws ZipException, IOException
  {
	File file = new File(folder, filename);
	// Returns before writing if the named file does not exist, even when the given stream has
	// content, so whether an entry appears depends on the file on disk.
	if(!file.exists())
		return;
	// The entry name is the folder prefix followed by the file name, for example
	// "profiles/config/" + "custom_wrapper.conf".
	StringBuffer entryName = new StringBuffer(zipFolderName);
	entryName.append(filename);
    zipout.putNextEntry(new ZipEntry(entryName.toString()));
    BufferedInputStream bis = new BufferedInputStream(stream, 40000);
    DiagUtil.pipeStreams(bis, zipout, 40000);
    zipout.closeEntry();
    bis.close();
  }
  
  private static void getTradingNetworksData(boolean zip, OutputStream out) throws ZipException,IOException
  {
    // Runs only when the WmTN package is enabled. The collector class is loaded by name and cast
    // to IDiagnosticData, so this class has no compile-time dependency on it.
    if(!PackageManager.isEnabled("WmTN"))
        return;
    IDiagnosticData obj = null;
    String diagClass = "com.wm.app.tn.util.diagnostic.TNDataCollector";
    try{
        Class c = Class.forName(diagClass);
        obj = (IDiagnosticData)c.newInstance();
    }catch(Exception e){
        // If loading fails, obj stays null and the next call ends in an exception that
        // getConfigData catches and logs.
        System.out.println("*** error reading TN information");
    }
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(baos);
    // getConfigData on the collector fills the writer and returns the entry name; the flush must
    // happen before baos is read.
    String filename = obj.getConfigData(writer);
    writer.flush();
    if(zip){
        ZipOutputStream zipout = (ZipOutputStream)out;
        zipout.putNextEntry(new ZipEntry("config/"+filename));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
    } else {
        ((ByteArrayOutputStream)out).write(baos.toByteArray());
    }
    writer.close();
    baos.close();
    
    // pick up the file too
    baos = new ByteArrayOutputStream();
    // The second entry holds whatever bytes getConfigFile writes, under the file name it returns.
    filename = obj.getConfigFile(baos);
    baos.flush();
    if(zip){
        ZipOutputStream zipout = (ZipOutputStream)out;
        zipout.putNextEntry(new ZipEntry("config/"+filename));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
    } else {
        ((ByteArrayOutputStream)out).write(baos.toByteArray());
    }
  }
  
  /**
   * Returns a short English description of the Server audit option.
   * 
   * @param enableAuditing - The database setting for auditing. 
   * @return the description of the setting. 
   */
  private static String getAuditOptionString(int enableAuditing) {
    String result = "";
    // Codes 0, 1 and 2 map to Never, Always and Top-level only; any other code, for example 5,
    // reads "Bad setting".
    switch (enableAuditing) {
       case 0:
         result = "Never";
         break;
       case 1:
         result = "Always";
         break;
       case 2:
         result = "Top-level only";
         break;
       default:
         result = "Bad setting";
         break;
     }
    return result; 
  }
  
  /**
   * Returns a short English description of the Log on setting for an audit setting
   * 
   * @param settings - an AuditSetting object
   * @return the description of the setting. 
   */
  private static String getWhenToLog(AuditSettings settings) {
    String result = "";
    boolean start = settings.isStartAuditEnabled();
    boolean error =  settings.isErrorAuditEnabled();
    boolean success =  settings.isCompleteAuditEnabled();
    
    // Only three combinations get a name; for example start enabled without error, or no flags at
    // all, reads "Invalid setting".
    if (error && !success && !start) {
      result = "Error";
    } else if (error && success && !start) {
      result = "Error, success";
    } else if (error && success && start) {
      result = "Error, success, start";
    } else {
      result = "Invalid setting";
    }
    return result;
  }
  
  /**
   * Returns a short English description of the Include pipeline setting for an audit setting.
   * 
   * @param anAuditSettings
   * @return the description of the setting. 
   */
  private static String getWhenToIncludeInput(AuditSettings anAuditSettings) {
    String result = "";
   
    // The switch shows isDocumentAuditEnabled returns an integer code rather than a boolean: 0, 1
    // and 2 are named, and any other value reads "Invalid setting".
    switch (anAuditSettings.isDocumentAuditEnabled()) {
      case 0:
        result = "Never";
        break;
      case 1:
        result = "On errors only";
        break;
      case 2:
        result = "Always";
        break;
      default:
        result = "Invalid setting";
        break;              
    }
    return result;
  }
  
}
