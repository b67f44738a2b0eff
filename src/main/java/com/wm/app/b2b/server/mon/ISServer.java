/*
 * Exposes the running integration server as a lazily created, single monitored resource that
 * reports status, host, ports, packages, JVM details and settings, and lets callers change some
 * settings or stop and restart the server. create builds the one instance from the resolved host
 * and listener port, bundle strings, the build version and the current running state. The
 * constructor then loads a one-time snapshot of system attributes through a service call and keeps
 * the JVM properties. Most getters first check permission against one of the static service names
 * and write an audit entry, then read from that snapshot, Config, ThreadManager or ListenerAdmin.
 * Setters write a Config property, persist it with Server.saveConfiguration and wrap any failure
 * in ISMException. Port, package, cluster and event methods hand off to ISPort, ISPackage,
 * ISCluster and ISMonEvtMgr.
 */
package com.wm.app.b2b.server.mon;

import com.zallador.net.IPAddressUtil;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.mon.event.ISEventSubscriber;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.mon.event.IServInit;
import com.wm.app.b2b.server.mon.event.MatchAllEvents;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.tspace.ReservationAgent;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class ISServer extends OMISystemResource implements IOMISystemProcess, IOMIProductResource, IOMIPlatformServer, IOMIHost, IOMIPhysicalResource {
    /**
     * Service names used in three ways: as targets for Util.serviceInvoke, as keys for
     * Util.permitInvoke checks, and as the entry written by Util.auditLog. All are assigned in the
     * static block at the end of the class.
     */
    static final NSName svc_shutdown;
    static final NSName svc_cancelshutdown;
    static final NSName svc_getStats;
    static final NSName svc_getSysAttrs;
    static final NSName svc_pkgList;
    static final NSName svc_getSettings;
    static final NSName svc_setSettings;
    static final NSName svc_getUsers;
    static final NSName svc_getSessionList;
    static final NSName svc_getKeyInfo;
    static final NSName svc_getClusterInfo;
    static final NSName svc_getRepoInfo;
    /**
     * Field names read from the packageList service output in getPackages: the array under
     * "packages" and the "name" of each entry.
     */
    static final String PACKAGES_FIELD = "packages";
    static final String PKG_NAME_FIELD = "name";
    /**
     * Output of the getSystemAttributes service, captured once in init and never refreshed;
     * getFromProps reads the "version", "build" and "ssl" keys from it, so those values reflect
     * construction time.
     */
    IData gSystemProps;
    /**
     * JVM system properties, kept by init and read by the OS and Java getters.
     */
    Properties gJavaProps;
    /**
     * The single instance returned by create; it stays null until a constructor call completes.
     */
    static ISServer gServer;
    
    /**
     * Synchronized so two first callers cannot both construct an instance; once built, the same
     * object comes back on every later call. gServer is assigned only after the constructor
     * returns, so a constructor that throws leaves it null and the next call tries again.
     */
    public synchronized static ISServer create() throws ISMException {
        if (ISServer.gServer != null) {
            return ISServer.gServer;
        }
        // The system name is built from the host name (useHost true), while objectLocation below
        // uses the IP address form, so the two can differ, for example a name-based value for the
        // system name and an address-based one for the location.
        final String systemName = getServerLocation(true).getValue();
        final MessageKey displayName = new MessageKey(systemName);
        final MessageKey objectDescription = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_SERVER), ISMExceptionBundle.IS_SERVER);
        final MessageKey contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION), ISMExceptionBundle.CONTACT_LOCATION);
        final MessageKey objectLocation = getServerLocation();
        final MessageKey implementationVendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR), ISMExceptionBundle.IMPL_VENDOR);
        // The version text comes from Build, whereas getVersion reads the "version" key from the
        // system attributes snapshot instead.
        final MessageKey implementationVersion = new MessageKey(Build.getVersion());
        final MessageKey objectStatus = getServerStatus();
        // Creation time is passed to the superclass as the last status change; getLastStatusChange
        // returns gLastStatusChange and nothing in this class updates it, even though
        // getObjectStatus recomputes the status itself.
        final long lastStatusChanged = System.currentTimeMillis();
        return ISServer.gServer = new ISServer(systemName, displayName, objectDescription, contactInfo, objectLocation, implementationVendor, implementationVersion, objectStatus, lastStatusChanged);
    }
    
    public static MessageKey getServerLocation() {
        return getServerLocation(false);
    }
    
    /**
     * Resolves the host first, then the port. For the port it tries the primary listener, then the
     * first entry of listListeners, then the literal "5555". Example: with no primary listener and
     * listeners on 8080 and 9090, the port is "8080"; with no listeners at all it stays "5555".
     */
    static MessageKey getServerLocation(final boolean useHost) {
        String host;
        try {
            host = (useHost ? Config.getLocalHost().getHostName() : Config.getLocalHost().getHostAddress());
        }
        catch (Exception e) {
            host = Config.getProperty("127.0.0.1", "watt.net.localhost");
        }
        final ServerListenerIf sli = ListenerAdmin.getPrimaryListener();
        String port = "5555";
        if (sli == null) {
            final ServerListenerIf[] slis = ListenerAdmin.listListeners();
            if (slis != null && slis.length > 0) {
                port = Integer.toString(slis[0].getPort());
            }
        }
        else {
            port = Integer.toString(sli.getPort());
        }
        // The combined host and port string becomes the key's default text; the host and port are
        // also passed as params for the OBJECT_LOCATION bundle pattern in the locale from
        // Util.getLocale.
        final String defaultValue = IPAddressUtil.concatHostAndPortString(host, port);
        final Object[] params = { host, port };
        return new MessageKey(ISMExceptionBundle.OBJECT_LOCATION, Util.getLocale(), defaultValue, params);
    }
    
    /**
     * Status depends only on Server.isRunning; the same "OPERATIONAL" or "INACTIVE" default values
     * are what getObjectStatus returns.
     */
    static MessageKey getServerStatus() {
        if (Server.isRunning()) {
            return new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
        }
        return new MessageKey("INACTIVE", ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
    }
    
    /**
     * Util.init runs before init, which depends on Util.serviceInvoke to load the system
     * attributes. An ISMException from either propagates out of create.
     */
    ISServer(final String systemName, final MessageKey displayName, final MessageKey objectDescription, final MessageKey contactInfo, final MessageKey objectLocation, final MessageKey implementationVendor, final MessageKey implementationVersion, final MessageKey objectStatus, final long lastStatusChange) throws ISMException {
        super(displayName, objectDescription, contactInfo, implementationVendor, implementationVersion, objectStatus, lastStatusChange, systemName);
        Util.init();
        this.init();
    }
    
    void init() throws ISMException {
        // The getSystemAttributes service is invoked with null input; its result becomes the
        // snapshot that getFromProps reads.
        this.gSystemProps = Util.serviceInvoke(ISServer.svc_getSysAttrs, null);
        this.gJavaProps = System.getProperties();
    }
    
    @Override
	public String getObjectStatus() throws ISMException {
        // Recomputed on every call from Server.isRunning rather than taken from the status stored
        // at creation.
        return getServerStatus().getDefaultValue();
    }
    
    @Override
	public long getLastStatusChange() {
        return this.gLastStatusChange;
    }
    
    @Override
	public LString getProcessId() throws ISMException {
        // permitGet checks the getSettings permission and writes the audit entry only when it is
        // granted. A refusal raises ResourceAccessException carrying getResourceName, which is the
        // system name.
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        // After the permission check, this method returns null.
        return null;
    }
    
    @Override
	public LString getCommandLine() throws ISMException {
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        return null;
    }
    
    @Override
	public String getVendor() throws ISMException {
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        return Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_VENDOR);
    }
    
    @Override
	public LString getProductSuiteName() throws ISMException {
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_SUITE));
    }
    
    @Override
	public LString getProductResourceName() throws ISMException {
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_RESOURCE));
    }
    
    @Override
	public String getPatchLevel() throws ISMException {
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        // Returns null once the permission check passes.
        return null;
    }
    
    @Override
	public String getVersion() throws ISMException {
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        // Read from the construction-time attribute snapshot; returns null if the "version" key is
        // absent.
        return (String)this.getFromProps("version");
    }
    
    @Override
	public LString getServerId() throws ISMException {
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        // The server id is the display name, which create built from the host-name-based system
        // name.
        final String serverID = this.gDisplayName.getValue();
        return new LString(serverID);
    }
    
    @Override
	public int getServerPort() throws ISMException {
        if (!this.permitGet()) {
            throw new ResourceAccessException(this.getResourceName());
        }
        // Reads only the primary listener and has none of the fallbacks that getServerLocation
        // uses.
        return ListenerAdmin.getPrimaryListener().getPort();
    }
    
    @Override
	public boolean start() throws ISMException {
        // Returns false and does not act on the server.
        return false;
    }
    
    @Override
	public boolean stop() throws ISMException {
        // Requests an immediate stop through stopServer(true, 0), which sends bounce "no", option
        // "force" and timeout "0". An ISMException is rethrown unchanged, while any other
        // exception becomes a false result.
        try {
            this.stopServer(true, 0);
            return true;
        }
        catch (ISMException isme) {
            throw isme;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    @Override
	public boolean restart() throws ISMException {
        try {
            // Same path as stop but with stop false, so bounce is "yes": a forced restart with no
            // drain period.
            this.stopServer(false, 0);
            return true;
        }
        catch (ISMException isme) {
            throw isme;
        }
        catch (Exception e) {
            return false;
        }
    }
    
    @Override
	public boolean getEnabled() {
        // Reports true every time; setEnabled below ignores its argument.
        return true;
    }
    
    @Override
	public void setEnabled(final boolean enabled) {
    }
    
    @Override
	public String getIpAddress() {
        // Uses the same local-host lookup and watt.net.localhost fallback as
        // getServerLocation(false).
        String host;
        try {
            host = Config.getLocalHost().getHostAddress();
        }
        catch (Exception e) {
            host = Config.getProperty("127.0.0.1", "watt.net.localhost");
        }
        return host;
    }
    
    @Override
	public String getHostname() {
        String host;
        try {
            host = Config.getLocalHost().getHostName();
        }
        catch (Exception e) {
            host = Config.getProperty("127.0.0.1", "watt.net.localhost");
        }
        return host;
    }
    
    public String getBuild() throws ResourceAccessException, ISMException {
        // These getters call Util.permitInvoke directly rather than permitGet, so a refusal names
        // the service in the exception instead of the resource. The audit entry is written only
        // after permission is granted.
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // Taken from the construction-time attribute snapshot; null if "build" is absent.
        return (String)this.getFromProps("build");
    }
    
    public String getOS() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return this.gJavaProps.getProperty("os.name");
    }
    
    public String getOSPlatform() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return this.gJavaProps.getProperty("os.arch");
    }
    
    public String getOSVersion() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return this.gJavaProps.getProperty("os.version");
    }
    
    public String getJavaVendor() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return this.gJavaProps.getProperty("java.vendor");
    }
    
    public String getJavaVersion() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // Joins two JVM properties; for example java.version "17.0.2" and java.class.version
        // "61.0" give "17.0.2 (61.0)".
        return this.gJavaProps.getProperty("java.version") + " (" + this.gJavaProps.getProperty("java.class.version") + ")";
    }
    
    public String getJavaHome() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return this.gJavaProps.getProperty("java.home");
    }
    
    public String getClasspath() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return this.gJavaProps.getProperty("java.class.path");
    }
    
    public String getWorkingDirectory() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return this.gJavaProps.getProperty("user.dir");
    }
    
    public Boolean doesSupportStrongSSL() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // Boolean.valueOf yields true only for the text "true" in any case; a missing "ssl" key
        // (null) or any other text gives false.
        return Boolean.valueOf((String)this.getFromProps("ssl"));
    }
    
    public StructStats getCurrentStats() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getStats)) {
            throw new ResourceAccessException(ISServer.svc_getStats.toString());
        }
        Util.auditLog(ISServer.svc_getStats);
        return StructStats.create();
    }
    
    public StructKeyInfo getKeyInfo() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getKeyInfo)) {
            throw new ResourceAccessException(ISServer.svc_getKeyInfo.toString());
        }
        Util.auditLog(ISServer.svc_getKeyInfo);
        return StructKeyInfo.create();
    }
    
    public Locale getServerDefaultLocale() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return Locale.getDefault();
    }
    
    public Locale[] getServerIntalledLocales() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // Reports only the JVM default locale, as a one-element array.
        final Locale[] installed = { Locale.getDefault() };
        return installed;
    }
    
    public StructSessionInfo[] getSessionInfo() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSessionList)) {
            throw new ResourceAccessException(ISServer.svc_getSessionList.toString());
        }
        Util.auditLog(ISServer.svc_getSessionList);
        return StructSessionInfo.create();
    }
    
    public StructUserInfo[] getUserInfo() throws ResourceAccessException, ISMException {
        return StructUserInfo.create();
    }
    
    public StructOutboundProxy getHTTPProxy() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // Each proxy getter passes a code to StructOutboundProxy.create: 1 here, 3 for HTTPS and 2
        // for FTP.
        return StructOutboundProxy.create(1);
    }
    
    public StructOutboundProxy getHTTPSProxy() throws ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return StructOutboundProxy.create(3);
    }
    
    public StructOutboundProxy getFTPProxy() throws ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return StructOutboundProxy.create(2);
    }
    
    public String[] getBypassProxy() throws ResourceAccessException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // Splits the skip list on commas and spaces. Runs of separators produce no empty entries,
        // so "a.com, b.com" gives two entries and an empty or unset property gives a zero-length
        // array.
        final String servers = Config.getProperty("", "watt.net.proxySkipList");
        final StringTokenizer st = new StringTokenizer(servers, ", ");
        // countTokens is taken before the loop, and it matches the number of nextElement calls, so
        // the array is filled exactly.
        final String[] bypass = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            bypass[i++] = (String)st.nextElement();
        }
        return bypass;
    }
    
    public StructRIPInfo getRIPConfiguration() throws ISMException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return StructRIPInfo.create();
    }
    
    public String getHWSSLAccelVendor() throws ResourceAccessException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return Config.getProperty("watt.security.hw.accelerator");
    }
    
    public String[][] getConfProps() throws ResourceAccessException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // Copies each configuration property into a row of {key, value}. Row order follows the
        // Hashtable key enumeration, which has no defined order.
        final Properties props = Config.getProperties();
        final int size = props.size();
        final String[][] wattProps = new String[size][2];
        int i = 0;
        final Enumeration en = props.keys();
        while (en.hasMoreElements()) {
            final String prop = (String)en.nextElement();
            wattProps[i][0] = prop;
            wattProps[i++][1] = (String)props.get(prop);
        }
        return wattProps;
    }
    
    public int getMaxServiceThread() throws ResourceAccessException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return ThreadManager.getPoolMax();
    }
    
    public void setMaxServiceThread(final int numThread) throws ISMInvParamException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_setSettings)) {
            throw new ResourceAccessException(ISServer.svc_setSettings.toString());
        }
        Util.auditLog(ISServer.svc_setSettings);
        // The new maximum is checked against watt.server.threadPoolMin, with "0" as the default.
        // Example: with a minimum of 10, 10 is accepted and 9 is rejected.
        final int min = Integer.parseInt(Config.getProperty("0", "watt.server.threadPoolMin"));
        if (numThread < min) {
            throw new ISMInvParamException(numThread);
        }
        // The in-memory Config is updated before saving, so if saving or setPoolMax fails, the
        // property has already changed and the failure is wrapped in ISMException.
        Config.setProperty("watt.server.threadPool", Integer.toString(numThread));
        try {
            // Saving comes first; setPoolMax applies the value to the live pool only if the save
            // did not throw.
            Server.saveConfiguration();
            ThreadManager.setPoolMax(numThread);
        }
        catch (Exception e) {
            throw new ISMException(e);
        }
    }
    
    public int getMinServiceThread() throws ResourceAccessException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        return ThreadManager.getPoolMin();
    }
    
    public void setMinServiceThread(final int numThread) throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_setSettings)) {
            throw new ResourceAccessException(ISServer.svc_setSettings.toString());
        }
        Util.auditLog(ISServer.svc_setSettings);
        // Zero and negative values are rejected before any property is written.
        if (numThread <= 0) {
            throw new ISMInvParamException(numThread);
        }
        // Same order as setMaxServiceThread: write the property, save, then apply the value to the
        // running pool.
        Config.setProperty("watt.server.threadPoolMin", Integer.toString(numThread));
        try {
            Server.saveConfiguration();
            ThreadManager.setPoolMin(numThread);
        }
        catch (Exception e) {
            throw new ISMException(e);
        }
    }
    
    public int getServerLogLevel() throws ResourceAccessException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // Returns the live handler's filter level, not the watt.debug.level property that
        // setServerLogLevel writes.
        return JournalLog.getHandler().getFilterLevel();
    }
    
    public void setServerLogLevel(final int level) throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_setSettings)) {
            throw new ResourceAccessException(ISServer.svc_setSettings.toString());
        }
        Util.auditLog(ISServer.svc_setSettings);
        // Accepts 1 through 10 inclusive; for example 0 and 11 are rejected, while 1 and 10 pass.
        if (level <= 0 || level > 10) {
            throw new ISMInvParamException(level);
        }
        // Only the property is written and saved; this method does not touch the JournalLog
        // handler.
        Config.setProperty("watt.debug.level", Integer.toString(level));
        try {
            Server.saveConfiguration();
        }
        catch (Exception e) {
            throw new ISMException(e);
        }
    }
    
    public int getSessionTimeout() throws ResourceAccessException {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            throw new ResourceAccessException(ISServer.svc_getSettings.toString());
        }
        Util.auditLog(ISServer.svc_getSettings);
        // "10" is used when watt.server.clientTimeout is unset.
        return Integer.parseInt(Config.getProperty("10", "watt.server.clientTimeout"));
    }
    
    public void setSessionTimeout(final int timeout) throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_setSettings)) {
            throw new ResourceAccessException(ISServer.svc_setSettings.toString());
        }
        Util.auditLog(ISServer.svc_setSettings);
        // Zero and negative timeouts are rejected before Config is changed.
        if (timeout <= 0) {
            throw new ISMInvParamException(timeout);
        }
        Config.setProperty("watt.server.clientTimeout", Integer.toString(timeout));
        try {
            Server.saveConfiguration();
        }
        catch (Exception e) {
            throw new ISMException(e);
        }
    }
    
    public void stopServer(final boolean stop, final int waitMinute) throws ISMInvParamException, ResourceAccessException, ISMException {
        // A negative wait is rejected before anything is sent to the shutdown service.
        if (waitMinute < 0) {
            throw new ISMInvParamException(waitMinute);
        }
        // A wait of 0 selects "force"; any positive wait selects "drain" with that many minutes as
        // the timeout. Example: stopServer(false, 5) sends bounce "yes", option "drain", timeout
        // "5".
        final String ForceOrDrain = (waitMinute == 0) ? "force" : "drain";
        final String bounce = stop ? "no" : "yes";
        final Object[][] args = { { "bounce", bounce }, { "option", ForceOrDrain }, { "timeout", Integer.toString(waitMinute) } };
        final IData input = IDataFactory.create(args);
        Util.serviceInvoke(ISServer.svc_shutdown, input);
    }
    
    public void cancelServerShutdownOrRestart() throws ISMException {
        // The cancel service is called with an empty IData input.
        final IData input = IDataFactory.create();
        Util.serviceInvoke(ISServer.svc_cancelshutdown, input);
    }
    
    public void turnOnFullLogging() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_setSettings)) {
            throw new ResourceAccessException(ISServer.svc_setSettings.toString());
        }
        Util.auditLog(ISServer.svc_setSettings);
        // Level 9 and all facilities are applied to the live logger before saving, so they remain
        // in effect even if the save then throws.
        JournalLogger.setLevel(9);
        JournalLogger.enableAllFacilities();
        try {
            Server.saveConfiguration();
        }
        catch (Exception e) {
            throw new ISMException(e);
        }
    }
    
    public void setExtendedProperty(final String key, final String value) throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(ISServer.svc_setSettings)) {
            throw new ResourceAccessException(ISServer.svc_setSettings.toString());
        }
        Util.auditLog(ISServer.svc_setSettings);
        // The key and value are written as given, with no check against known properties, and then
        // persisted.
        Config.setProperty(key, value);
        try {
            Server.saveConfiguration();
        }
        catch (Exception e) {
            throw new ISMException(e);
        }
    }
    
    public HTTPSPort[] getHTTPSPorts() throws ResourceAccessException, ISMException {
        // The result of getListenerList is discarded here; the HTTPS ports are instead picked from
        // ListenerAdmin.listListeners by a case-insensitive protocol match.
        ISPort.getListenerList("HTTPS");
        final Vector vec = new Vector();
        final ServerListenerIf[] sli = ListenerAdmin.listListeners();
        if (sli == null || sli.length == 0) {
            return null;
        }
        for (int i = 0; i < sli.length; ++i) {
            if ("HTTPS".equalsIgnoreCase(sli[i].getProtocol())) {
                // getVersion runs its own permission check and audit for each matching listener,
                // so a refusal throws from inside the loop and each match adds one audit entry.
                vec.addElement(HTTPSPort.create(sli[i], this.getVersion()));
            }
        }
        // Returns null rather than an empty array when no listener matches, just as when there are
        // no listeners at all.
        if (vec.size() > 0) {
            final HTTPSPort[] hp = new HTTPSPort[vec.size()];
            vec.copyInto(hp);
            return hp;
        }
        return null;
    }
    
    public HTTPPort[] getHTTPPorts() throws ResourceAccessException, ISMException {
        ISPort.getListenerList("HTTP");
        final Vector vec = new Vector();
        final ServerListenerIf[] sli = ListenerAdmin.listListeners();
        if (sli == null || sli.length == 0) {
            return null;
        }
        for (int i = 0; i < sli.length; ++i) {
            // Besides the protocol match, HTTP listeners whose port is -1 are left out.
            if ("HTTP".equalsIgnoreCase(sli[i].getProtocol()) && sli[i].getPort() != -1) {
                vec.addElement(HTTPPort.create(sli[i], this.getVersion()));
            }
        }
        if (vec.size() > 0) {
            final HTTPPort[] hp = new HTTPPort[vec.size()];
            vec.copyInto(hp);
            return hp;
        }
        return null;
    }
    
    public SocketPort[] getSocketPorts() throws ResourceAccessException, ISMException {
        // Here the Hashtable maps listener key to package name; each entry's properties are
        // fetched with ISPort.getListenerProps. An empty table returns null, and result order
        // follows the key enumeration.
        final Hashtable listeners = ISPort.getListenerList("SOCK");
        if (listeners.isEmpty()) {
            return null;
        }
        final Vector socketPorts = new Vector();
        final Enumeration en = listeners.keys();
        while (en.hasMoreElements()) {
            final String key = (String)en.nextElement();
            final String pkg = (String)listeners.get(key);
            final IData props = ISPort.getListenerProps(key, pkg);
            final SocketPort sp = SocketPort.create(key, pkg, props, this.getVersion());
            socketPorts.addElement(sp);
        }
        final SocketPort[] spp = new SocketPort[socketPorts.size()];
        socketPorts.copyInto(spp);
        return spp;
    }
    
    public FTPPort[] getFTPPorts() throws ResourceAccessException, ISMException {
        // Same key-to-package walk as getSocketPorts, for FTP listeners.
        final Hashtable listeners = ISPort.getListenerList("FTP");
        if (listeners.isEmpty()) {
            return null;
        }
        final Vector ftpPorts = new Vector();
        final Enumeration en = listeners.keys();
        while (en.hasMoreElements()) {
            final String key = (String)en.nextElement();
            final String pkg = (String)listeners.get(key);
            final IData props = ISPort.getListenerProps(key, pkg);
            final FTPPort fpp = FTPPort.create(key, pkg, props, this.getVersion());
            ftpPorts.addElement(fpp);
        }
        final FTPPort[] fp = new FTPPort[ftpPorts.size()];
        ftpPorts.copyInto(fp);
        return fp;
    }
    
    public EMailPort[] getEMailPorts() throws ResourceAccessException, ISMException {
        // Same key-to-package walk as getSocketPorts, for Email listeners.
        final Hashtable listeners = ISPort.getListenerList("Email");
        if (listeners.isEmpty()) {
            return null;
        }
        final Vector emailPorts = new Vector();
        final Enumeration en = listeners.keys();
        while (en.hasMoreElements()) {
            final String key = (String)en.nextElement();
            final String pkg = (String)listeners.get(key);
            final IData props = ISPort.getListenerProps(key, pkg);
            final EMailPort emp = EMailPort.create(key, pkg, props, this.getVersion());
            emailPorts.addElement(emp);
        }
        final EMailPort[] ep = new EMailPort[emailPorts.size()];
        emailPorts.copyInto(ep);
        return ep;
    }
    
    public ISPackage[] getPackages() throws ISMException {
        final IData in = IDataFactory.create();
        // packageList is invoked with an empty input; a missing or empty "packages" array makes
        // this method return null.
        final IData out = Util.serviceInvoke(ISServer.svc_pkgList, in);
        final IDataCursor idc = out.getCursor();
        Values[] pkgs = null;
        if (idc.first("packages")) {
            pkgs = (Values[])idc.getValue();
        }
        if (pkgs == null || pkgs.length == 0) {
            return null;
        }
        final ISPackage[] isp = new ISPackage[pkgs.length];
        for (int i = 0; i < pkgs.length; ++i) {
            // Each package is built from the "name" field of its entry, in the order the service
            // returned them.
            isp[i] = ISPackage.create(pkgs[i].getString("name"));
        }
        return isp;
    }
    
    public ISPackage getPackage(final String pkgName) throws InexistentPackageException, ISMException {
        // PackageManager is checked first so that an unknown name raises
        // InexistentPackageException before any ISPackage is built.
        final com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgName);
        if (pkg == null) {
            throw new InexistentPackageException(pkgName);
        }
        return ISPackage.create(pkgName);
    }
    
    public void subscribe(final int eventType, final ISEventSubscriber ise) throws ISMInvParamException {
        final ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        // The subscriber is wrapped in MatchAllEvents before it is registered; the event manager
        // comes from ISMonEvtMgr.create on each call.
        final MatchAllEvents mae = new MatchAllEvents(ise);
        evtMgr.subscribe(eventType, mae);
    }
    
    public void subscribeWSDLEvent(final ISEventSubscriber ise) throws ISMInvParamException {
        // The WSDL methods use event type 6 with the general subscribe and unsubscribe methods.
        this.subscribe(6, ise);
    }
    
    public void unsubscribe(final int eventType) throws ISMInvParamException {
        final ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        // Passes null where the two-argument overload passes a MatchAllEvents wrapper; what null
        // selects is decided by ISMonEvtMgr.
        evtMgr.unsubscribe(eventType, null);
    }
    
    public void unsubscribe(final int eventType, final ISEventSubscriber ise) throws ISMInvParamException {
        final ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        final MatchAllEvents mae = new MatchAllEvents(ise);
        evtMgr.unsubscribe(eventType, mae);
    }
    
    public void unsubscribeWSDLEvent() throws ISMInvParamException {
        this.unsubscribe(6);
    }
    
    public void unsubscribeWSDLEvent(final ISEventSubscriber ise) throws ISMInvParamException {
        this.unsubscribe(6, ise);
    }
    
    public ISCluster getCluster() throws ISMException {
        if (!Util.permitInvoke(ISServer.svc_getClusterInfo)) {
            throw new ResourceAccessException(ISServer.svc_getClusterInfo.toString());
        }
        Util.auditLog(ISServer.svc_getClusterInfo);
        return ISCluster.create();
    }
    
    public String getNodeIdentity() {
        // Returns null when the server is not cluster aware, when getCluster returns null, or when
        // getCluster throws, including a permission refusal, since every exception is caught.
        if (!ClusterManager.isClusterAware()) {
            return null;
        }
        try {
            final ISCluster isc = this.getCluster();
            if (isc == null) {
                return null;
            }
            return isc.getNodeIdentity();
        }
        catch (Exception e) {
            return null;
        }
    }
    
    public ISRepoV2[] getRepoV2Servers() throws ISMException {
        // Returns null.
        return null;
    }
    
    /**
     * Looks up the first entry with the given key in the snapshot from init, returning null if
     * there is none; it relies on init having set gSystemProps.
     */
    Object getFromProps(final String key) {
        final IDataCursor idc = this.gSystemProps.getCursor();
        if (idc.first(key)) {
            return idc.getValue();
        }
        return null;
    }
    
    @Override
	boolean permitGet() {
        if (!Util.permitInvoke(ISServer.svc_getSettings)) {
            return false;
        }
        Util.auditLog(ISServer.svc_getSettings);
        return true;
    }
    
    @Override
	boolean permitSet() {
        // Returns true without any permission check or audit entry.
        return true;
    }
    
    @Override
	String getResourceName() {
        return this.gSystemName;
    }
    
    public void registerServerIsReadyCallback(final IServInit callback) {
        // If the server is already running, the callback runs at once on the caller's thread (a
        // null callback is skipped). Otherwise the callback, null or not, is handed to ISMonEvtMgr
        // through setServInitCallback.
        if (Server.isRunning()) {
            if (callback != null) {
                callback.ISisInitialized();
            }
        }
        else {
            final ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
            evtMgr.setServInitCallback(callback);
        }
    }
    
    public String getSystemName() {
        return this.gSystemName;
    }
    
    /**
     * These static readers query the current ReservationAgent on each call and do not need an
     * ISServer instance.
     */
    public static long getTSpaceMaxSize() {
        return ReservationAgent.current().getStorageMax();
    }
    
    public static long getTSpaceUsedSize() {
        return ReservationAgent.current().getStorageInUse();
    }
    
    public static String getTSpacePath() {
        return ReservationAgent.current().getStorageLocation();
    }
    
    static {
        svc_shutdown = NSName.create("wm.server.admin:shutdown");
        svc_cancelshutdown = NSName.create("wm.server.admin:cancelPendingShutdown");
        svc_getStats = NSName.create("wm.server.query:getStats");
        svc_getSysAttrs = NSName.create("wm.server.query:getSystemAttributes");
        svc_pkgList = NSName.create("wm.server.packages:packageList");
        svc_getSettings = NSName.create("wm.server.query:getSettings");
        svc_setSettings = NSName.create("wm.server.admin:setSettings");
        svc_getUsers = NSName.create("wm.server.access:userList");
        svc_getSessionList = NSName.create("wm.server.query:getSessionList");
        svc_getKeyInfo = NSName.create("wm.server.query:getKeyInfo");
        svc_getClusterInfo = NSName.create("wm.server.query:getClusterSettings");
        svc_getRepoInfo = NSName.create("wm.server.query:getRepoSettings");
        // gServer starts as null, so the first create call builds the instance.
        ISServer.gServer = null;
    }
}
