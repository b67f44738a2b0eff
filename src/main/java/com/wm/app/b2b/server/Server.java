package com.wm.app.b2b.server;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.zallador.is.alert.AlertConstants;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server: its start from Main, its home folder and configuration, its running state and
 * its shutdown. Everything is static; one server runs in a JVM.
 */
public class Server {

    /** Whether the server is connected to its edge (enterprise gateway) server. */
    public enum EdgeState { CONNECTED, DISCONNECTED }

    private static final int FAC = 26;

    /** True from the end of the start until the shutdown sequence has run. */
    static volatile boolean gRunning = false;

    private static volatile boolean shuttingDown = false;
    private static volatile boolean restartRequested = false;
    private static volatile boolean startFailed = false;
    private static final Object stateLock = new Object();

    private static String[] args = new String[0];
    private static Resources resources = null;
    private static Injector wsInjector = null;
    private static volatile EdgeState edgeState = EdgeState.CONNECTED;
    private static final AtomicLong alertIds = new AtomicLong();
    private static ShutdownWatcher shutdownWatcher = null;
    private static com.wm.util.CronJob sftpSweeper = null;

    /** The outbound password handle of the SMTP user's password (watt.server.smtp.userName). */
    public static final String SMTP_PASSWORD_HANDLE = "wm.is.admin.smtp.password";

    private Server() {
    }

    /**
     * Starts the server and returns after it has been shut down.
     */
    public static void start(String[] argv) {
        synchronized (stateLock) {
            if (gRunning) {
                return;
            }
            shuttingDown = false;
            restartRequested = false;
            startFailed = false;
        }
        args = argv == null ? new String[0] : argv;

        // the home folder and its layout
        String home = Config.getProperty("watt.server.homeDir");
        if (home == null || home.trim().length() == 0) {
            home = System.getProperty("watt.server.homeDir", System.getProperty("user.dir"));
        }
        File homeDir = new File(home).getAbsoluteFile();
        homeDir.mkdirs();
        setResources(new Resources(homeDir, true));
        resources.getConfigDir();
        resources.getLogDir();
        resources.getPackagesDir();

        // a new home gets its default server.cnf first: application.properties writes its settings into it
        initSubsystem("default configuration", () -> {
            if (!resources.getConfigFile("server.cnf").exists()) {
                ServerConfiguration.saveDefault(homeDir.getPath());
            }
        });
        // the manifest of an edge server registered with -cloudurl/-cloudtoken: its packages, and its variables into application.properties
        initSubsystem("manifests", () -> com.zallador.is.scaffolding.manifest.ManifestProcessor.refreshManifests(homeDir.getPath(), args));
        // the default health indicators, before application.properties sets them
        initSubsystem("health indicators", () -> shipMissing(homeDir, "config/healthindicators/healthindicators.cnf"));
        // the Default package, before application.properties writes its listeners into it
        initSubsystem("Default package", () -> PackageManager.createDefaultPackage(resources.getPackagesDir()));
        // application.properties writes its settings into the configuration before it is read
        initSubsystem("dynamic variables", () -> com.zallador.is.dynamicvariables.DynamicVariablesManager.processDynamicVariables(resources, args));

        // the configuration: command line over config/server.cnf over the defaults
        try {
            Config.load(resources.getConfigFile("server.cnf"), ServerConfiguration.getDefaults(resources));
            Config.setProperty("watt.server.homeDir", homeDir.getPath());
            Config.save();
        } catch (IOException e) {
            System.err.println("Cannot read the server configuration: " + e);
        }

        // the server log, logs/server.log
        long startTime = System.currentTimeMillis();
        JournalLog.init(args);
        Runtime.getRuntime().addShutdownHook(new ServerShutDownHook());
        String version = Build.getVersion();
        JournalLogger.logInfo(9999, FAC, "Server" + (version == null || version.length() == 0 ? "" : " " + version)
                + " starting in " + homeDir.getPath());
        JournalLogger.logInfo(9999, FAC, "Configuration " + resources.getConfigFile("server.cnf").getPath()
                + ", port " + Config.getProperty("watt.server.port"));

        // the licence key
        updateKey(true, resources.getConfigFile(LicUtil.LICENSE_KEY_FILE).getAbsolutePath());
        LicenseManager.init();
        initSubsystem("licence file watcher", () -> {
            LicenseFileWatcher w = new LicenseFileWatcher(homeDir.getPath());
            w.setDaemon(true);
            w.start();
        });
        // a launcher that keeps bin/.lock stops the server by deleting it
        if (new File(homeDir, "bin").isDirectory()) {
            initSubsystem("shutdown watcher", () -> {
                ShutdownWatcher w = new ShutdownWatcher(homeDir.getPath());
                w.init();
                w.setDaemon(true);
                w.start();
                shutdownWatcher = w;
            });
        }

        // the subsystems
        initSubsystem("sessions", () -> SessionManager.create());
        initSubsystem("cache managers", () -> {
            // a home gets each missing cache manager file that the server reads by name (config/Caching)
            shipMissing(homeDir, "config/Caching/" + CacheManagerConfig.CORE_CACHE_MANAGER_FILENAME,
                    "config/Caching/" + CacheManagerConfig.SERVICE_CACHE_MANAGER_FILENAME, "config/Caching/ZallaDor-IS-IData.xml");
            CacheManagerConfig.init();
        });
        initSubsystem("outbound passwords", () -> OutboundPasswordAdministrator.init());
        initSubsystem("JDBC pools", () -> {
            // a new home gets the embedded database's driver and the ISInternal function
            // (config/jdbc); the embedded database lives under the home, in db/embedded
            shipMissing(homeDir, "config/jdbc/driver/" + EmbeddedDBCreator.DERBY_DRV_NM + ".xml", "config/jdbc/function/ISInternal.xml");
            if (System.getProperty(JDBCOfflineConnectionMgr.DERBY_HOME_PROP) == null) {
                System.setProperty(JDBCOfflineConnectionMgr.DERBY_HOME_PROP, new File(homeDir, JDBCOfflineConnectionMgr.DERBY_DIR).getPath());
            }
            JDBCConnectionManager.init();
        });
        initSubsystem("DB connections", () -> DBConnectionManager.init());
        initSubsystem("data store", () -> {
            if (JDBCConnectionManager.getConnPool(DataStore.DATASTORE_FN_ALIAS) != null) {
                DataStore.init();
            }
        });
        // the OAuth clients, scopes and tokens: the ISInternal pool behind the core cache manager's caches
        initSubsystem("OAuth store", () -> com.zallador.is.oauth.ConfigStore.getInstance().init());
        // the repository store of the service results keeps them on the ISInternal pool
        initSubsystem("service results cache", () -> CacheManager.init());
        initSubsystem("audit", () -> AuditLogManager.init());
        initSubsystem("SFTP client", () -> {
            com.wm.app.b2b.server.sftp.client.SFTPClientManager.initialize();
            sftpSweeper = Scheduler.scheduleTask("SFTP Session Sweeper", com.wm.app.b2b.server.sftp.client.SFTPSessionManager.getInstance(),
                    0L, 1000L * Config.getIntProperty(600, com.wm.app.b2b.server.sftp.client.SFTPSessionManager.WATT_NET_SFTP_SWEEPINTERVAL));
        });
        initSubsystem("security provider IAIK", () -> iaik.security.provider.IAIK.addAsProvider());
        initSubsystem("keystores", () -> com.wm.app.b2b.server.util.security.KeystoreProxyImpl.init());
        initSubsystem("trust decider", () -> ServerTrustDeciderManager.init());
        initSubsystem("JWT", () -> com.wm.app.b2b.server.jwt.JWTConfigManager.initialize());
        initSubsystem("CORS", () -> com.zallador.is.cors.CORSHandler.initialize());
        initSubsystem("authentication", () -> {
            // a new home gets the login contexts that authentication reads (config/is_jaas.cnf)
            shipMissing(homeDir, "config/" + AuthenticationManager.IS_JAAS_CNF);
            AuthenticationManager.init();
        });
        initSubsystem("users", () -> UserManager.init());
        initSubsystem("account locking", () -> com.wm.app.b2b.server.accountlocking.AccountLockingManager.initialize());
        // the locked accounts are kept in the ISInternal pool and the core cache manager
        initSubsystem("account locking store", () -> com.wm.app.b2b.server.accountlocking.AccountLockingManager.getInstance().initAccountDB());
        initSubsystem("ACLs", () -> ACLManager.init());
        if (inILive()) {
            initSubsystem("iLive users", () -> com.wm.app.b2b.server.ilive.ILiveUserManager.init());
        }
        // reports an expired or default master password and the default administrator password
        initSubsystem("master password check", () -> new com.wm.app.b2b.server.util.security.ExpiredMasterChecker().run());
        initSubsystem("content handlers", () -> ContentManager.init());
        initSubsystem("HTTP dispatch", () -> HTTPDispatch.init());
        initSubsystem("services", () -> ServiceManager.init());
        initSubsystem("statistics", () -> com.wm.app.b2b.server.stats.Statistics.init());
        initSubsystem("events", () -> com.wm.app.b2b.server.event.EventManager.init());
        if (Boolean.getBoolean("watt.server.metering.simulator.enabled")) {
            initSubsystem("metering simulator", () -> com.wm.app.b2b.server.util.metering.ServiceMeteringSimulator.initUsage());
        }
        initSubsystem("quiesce mode", () -> {
            com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager q = com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager.getInstance();
            q.initialize();
            q.registerHandler(new com.wm.app.b2b.server.quiesce.handlers.SystemTasksQuiesceHandler());
            q.registerHandler(new com.wm.app.b2b.server.quiesce.handlers.AlertingQuiesceHandler());
            q.registerHandler(new com.wm.app.b2b.server.quiesce.handlers.StatisticsDataCollectorQuiesceHandler());
            q.enableOptionalQuiesceHandlers();
        });
        initSubsystem("listeners", () -> ListenerAdmin.init());
        initSubsystem("CSRF guard", () -> {
            // a new home gets the token scripts that the guard reads (config/security/csrf)
            shipMissing(homeDir, "config/security/csrf/csrf_header.js", "config/security/csrf/csrf_footer.js");
            CSRFGuardManager.initialize();
        });
        // the listing of a package's pub folder without an index page (lib/dir.html)
        initSubsystem("document listing", () -> shipMissing(homeDir, "lib/dir.html"));
        initSubsystem("flow templates", () -> shipMissing(homeDir, "lib/flow.tmpl", "lib/flowstep.tmpl"));
        initSubsystem("XML parsing", () -> com.wm.app.b2b.server.parsing.ParsingManager.initialize());
        // the node store that the REST builders call, the validation and the XML conversion services
        initSubsystem("node store services", () -> shipMissing(homeDir, "packages/WmRoot/ns/wm/server/ns/makeNode/node.ndf",
                "packages/WmRoot/ns/wm/server/ns/putNode/node.ndf", "packages/WmRoot/ns/wm/server/ns/copyNode/node.ndf",
                "packages/WmRoot/ns/wm/server/ns/deleteNode/node.ndf", "packages/WmRoot/ns/wm/server/nsimpl/makeNodes/node.ndf",
                "packages/WmRoot/ns/wm/server/nsimpl/deleteNodes/node.ndf",
                "packages/WmPublic/ns/pub/json/schema/validate/node.ndf", "packages/WmPublic/ns/pub/schema/validate/node.ndf",
                "packages/WmPublic/ns/pub/schema/validatePipeline/node.ndf", "packages/WmPublic/ns/pub/xml/xmlStringToXMLNode/node.ndf",
                "packages/WmPublic/ns/pub/xml/xmlNodeToDocument/node.ndf", "packages/WmPublic/ns/pub/xml/documentToXMLString/node.ndf"));
        // a new home gets the system package with the administration services that the server calls by name, and the
        // public services of WmPublic that the server's subsystems call
        initSubsystem("system package WmRoot", () -> shipMissing(homeDir, "packages/WmRoot/manifest.v3",
                "packages/WmRoot/ns/wm/server/packages/packageListForAutoDeploy/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageInstall/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageActivate/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageList/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageInfo/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageEnable/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageDisable/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageReload/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageDelete/node.ndf",
                "packages/WmRoot/ns/wm/server/portAccess/getPort/node.ndf",
                "packages/WmRoot/ns/wm/server/portAccess/setType/node.ndf",
                "packages/WmRoot/ns/wm/server/portAccess/addNodes/node.ndf",
                "packages/WmRoot/ns/wm/server/portAccess/deleteNode/node.ndf",
                "packages/WmRoot/ns/wm/server/net/listeners/getListener/node.ndf",
                "packages/WmRoot/ns/wm/server/net/listeners/disableListener/node.ndf",
                "packages/WmRoot/ns/wm/server/net/listeners/addListener/node.ndf",
                "packages/WmRoot/ns/wm/server/net/listeners/updateListener/node.ndf",
                "packages/WmRoot/ns/wm/server/net/changeIPAccessType/node.ndf",
                "packages/WmRoot/ns/wm/server/hotdeployment/getHotDeploymentSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/hotdeployment/editHotDeploymentSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/admin/setSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/admin/setExtendedSettingsVisible/node.ndf",
                "packages/WmRoot/ns/wm/server/jndi/getJNDIAliasData/node.ndf",
                "packages/WmRoot/ns/wm/server/globalvariables/listGlobalVariables/node.ndf",
                "packages/WmRoot/ns/wm/server/sftpclient/listServerAliases/node.ndf",
                "packages/WmRoot/ns/wm/server/sftpclient/listUserAliases/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/getDriverDefinitions/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/addDriverAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/updateDriverAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/getPoolDefinitions/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/addPoolAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/updatePoolAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/updateFunctionalAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/parsing/saveSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/schedule/getUserTask/node.ndf",
                "packages/WmRoot/ns/wm/server/schedule/addUserTask/node.ndf",
                "packages/WmRoot/ns/wm/server/schedule/updateUserTask/node.ndf",
                "packages/WmRoot/ns/wm/server/schedule/suspendUserTask/node.ndf",
                "packages/WmRoot/ns/wm/server/schedule/wakeupUserTask/node.ndf",
                "packages/WmRoot/ns/wm/server/access/userList/node.ndf", "packages/WmRoot/ns/wm/server/access/userUpdate/node.ndf",
                "packages/WmRoot/ns/wm/server/access/userDelete/node.ndf", "packages/WmRoot/ns/wm/server/access/groupUpdate/node.ndf",
                "packages/WmRoot/ns/wm/server/access/groupDelete/node.ndf", "packages/WmRoot/ns/wm/server/access/aclUpdate/node.ndf",
                "packages/WmRoot/ns/wm/server/access/aclDelete/node.ndf",
                "packages/WmRoot/ns/wm/server/dispatcher/setBrokerSettings/node.ndf",
                // the remote server and registry aliases, pub.remote:invoke and what it calls on another server
                "packages/WmRoot/ns/wm/server/remote/addServer/node.ndf", "packages/WmRoot/ns/wm/server/remote/deleteServer/node.ndf",
                "packages/WmRoot/ns/wm/server/remote/aliasExists/node.ndf", "packages/WmRoot/ns/wm/server/consul/util/addServer/node.ndf",
                "packages/WmRoot/ns/wm/server/consul/util/deleteServer/node.ndf",
                "packages/WmRoot/ns/wm/server/consul/util/aliasExists/node.ndf", "packages/WmRoot/ns/wm/server/ping/node.ndf",
                "packages/WmRoot/ns/wm/server/oauth/validateAccessToken/node.ndf", "packages/WmPublic/ns/pub/remote/invoke/node.ndf",
                // the statistics, health, settings and stop services of the metrics and health aliases, the management classes and the diagnostics
                "packages/WmRoot/ns/wm/server/query/getPrometheusStats/node.ndf", "packages/WmRoot/ns/wm/server/query/getStats/node.ndf",
                "packages/WmRoot/ns/wm/server/query/getServiceStats/node.ndf",
                "packages/WmRoot/ns/wm/server/query/getCircuitBreakerStats/node.ndf",
                "packages/WmRoot/ns/wm/server/query/getServerHealth/node.ndf",
                "packages/WmRoot/ns/wm/server/query/getSystemAttributes/node.ndf",
                "packages/WmRoot/ns/wm/server/query/getSettings/node.ndf", "packages/WmRoot/ns/wm/server/query/getSessionList/node.ndf",
                "packages/WmRoot/ns/wm/server/query/getKeyInfo/node.ndf", "packages/WmRoot/ns/wm/server/query/getClusterSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/admin/shutdown/node.ndf", "packages/WmRoot/ns/wm/server/admin/cancelPendingShutdown/node.ndf",
                "packages/WmRoot/ns/wm/server/schedule/getUserTaskList/node.ndf",
                // the services that a package's services and the administrator call: JMS sending, publishing, storage, cache, quiesce, replication
                "packages/WmPublic/ns/pub/jms/send/node.ndf", "packages/WmPublic/ns/pub/jms/sendAndWait/node.ndf",
                "packages/WmPublic/ns/pub/jms/waitForReply/node.ndf", "packages/WmPublic/ns/pub/jms/reply/node.ndf",
                "packages/WmPublic/ns/pub/jms/sendBatch/node.ndf", "packages/WmPublic/ns/pub/publish/publish/node.ndf",
                "packages/WmPublic/ns/pub/publish/publishAndWait/node.ndf", "packages/WmPublic/ns/pub/publish/deliver/node.ndf",
                "packages/WmPublic/ns/pub/publish/deliverAndWait/node.ndf", "packages/WmPublic/ns/pub/publish/reply/node.ndf",
                "packages/WmPublic/ns/pub/publish/waitForReply/node.ndf", "packages/WmPublic/ns/pub/publish/syncToBroker/node.ndf",
                "packages/WmPublic/ns/pub/storage/insert/node.ndf", "packages/WmPublic/ns/pub/storage/select/node.ndf",
                "packages/WmPublic/ns/pub/storage/update/node.ndf", "packages/WmPublic/ns/pub/storage/delete/node.ndf",
                "packages/WmPublic/ns/pub/storage/getKeys/node.ndf", "packages/WmPublic/ns/pub/storage/lock/node.ndf",
                "packages/WmPublic/ns/pub/storage/unlock/node.ndf", "packages/WmPublic/ns/pub/storage/deleteContext/node.ndf",
                "packages/WmPublic/ns/pub/storage/listLocks/node.ndf", "packages/WmPublic/ns/pub/storage/releaseLocks/node.ndf",
                "packages/WmRoot/ns/wm/server/cache/resetCache/node.ndf", "packages/WmRoot/ns/wm/server/quiesce/setQuiesceMode/node.ndf",
                "packages/WmRoot/ns/wm/server/quiesce/setActiveMode/node.ndf",
                "packages/WmRoot/ns/wm/server/quiesce/setQuiescePort/node.ndf",
                "packages/WmRoot/ns/wm/server/quiesce/getCurrentMode/node.ndf",
                "packages/WmRoot/ns/wm/server/quiesce/getQuiescePort/node.ndf",
                "packages/WmRoot/ns/wm/server/replicator/subscriberAdd/node.ndf",
                "packages/WmRoot/ns/wm/server/replicator/subscriberCancel/node.ndf",
                "packages/WmRoot/ns/wm/server/replicator/subscriptionAdd/node.ndf",
                "packages/WmRoot/ns/wm/server/replicator/subscriptionCancel/node.ndf",
                "packages/WmRoot/ns/wm/server/replicator/packageSendZip/node.ndf",
                "packages/WmRoot/ns/wm/server/replicator/register/node.ndf", "packages/WmRoot/ns/wm/server/replicator/unregister/node.ndf",
                // what the deploy and delete of the security assets call by name
                "packages/WmRoot/ns/wm/server/access/updateAccountLockingSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/access/resetAccountLockingSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/csrfguard/saveCSRFGuardSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/csrfguard/resetCSRFConfig/node.ndf",
                "packages/WmRoot/ns/wm/server/security/certificate/importCertificate/node.ndf",
                "packages/WmRoot/ns/wm/server/security/certificate/deleteMapping/node.ndf",
                "packages/WmRoot/ns/wm/server/security/keystore/deleteStore/node.ndf",
                "packages/WmRoot/ns/wm/server/jwt/addIssuer/node.ndf", "packages/WmRoot/ns/wm/server/jwt/updateIssuer/node.ndf",
                "packages/WmRoot/ns/wm/server/jwt/removeIssuer/node.ndf", "packages/WmRoot/ns/wm/server/jwt/updateGlobalSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/jwt/addIssuerCertMapping/node.ndf",
                "packages/WmRoot/ns/wm/server/jwt/removeCertMappingForKey/node.ndf",
                "packages/WmRoot/ns/wm/server/jwt/addIssuerSkewMapping/node.ndf",
                "packages/WmRoot/ns/wm/server/jwt/removeIssuerSkewMapping/node.ndf", "packages/WmRoot/ns/wm/server/saml/addIssuer/node.ndf",
                "packages/WmRoot/ns/wm/server/saml/deleteIssuer/node.ndf", "packages/WmRoot/ns/wm/server/ldap/addConfiguredServer/node.ndf",
                "packages/WmRoot/ns/wm/server/ldap/deleteConfiguredServer/node.ndf",
                "packages/WmRoot/ns/wm/server/kerberossettings/writeKerberosSettings/node.ndf",
                // what the consumer services that the OpenAPI, Swagger and WSDL generators write invoke by name
                "packages/WmRoot/ns/wm/server/openapi/invoke/node.ndf", "packages/WmPublic/ns/pub/flow/clearPipeline/node.ndf",
                "packages/WmPublic/ns/pub/client/restClient/node.ndf", "packages/WmPublic/ns/pub/string/concat/node.ndf",
                "packages/WmPublic/ns/pub/string/bytesToString/node.ndf", "packages/WmPublic/ns/pub/io/streamToBytes/node.ndf",
                "packages/WmPublic/ns/pub/mime/createMimeData/node.ndf", "packages/WmPublic/ns/pub/mime/mergeHeaderAndBody/node.ndf",
                "packages/WmPublic/ns/pub/mime/getNumParts/node.ndf", "packages/WmPublic/ns/pub/mime/getBodyPartContent/node.ndf",
                "packages/WmPublic/ns/pub/math/addInts/node.ndf", "packages/WmPublic/ns/pub/math/subtractInts/node.ndf",
                // the connection alias services that the deployer, the health indicators and the messaging code call
                "packages/WmRoot/ns/wm/server/jms/createConnectionAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jms/updateConnectionAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jms/getConnectionAliasReport/node.ndf",
                "packages/WmRoot/ns/wm/server/jms/deleteConnectionAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jms/deleteJMSTrigger/node.ndf",
                "packages/WmRoot/ns/wm/server/mqtt/createConnectionAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/mqtt/updateConnectionAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/mqtt/getConnectionAliasReport/node.ndf",
                "packages/WmRoot/ns/wm/server/messaging/getConnectionAliasReport/node.ndf",
                "packages/WmRoot/ns/wm/server/messaging/deleteConnectionAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/dispatcher/getBrokerSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/dispatcher/adminui/setBrokerSettings/node.ndf",
                "packages/WmRoot/ns/wm/server/jndi/setJNDIAliasData/node.ndf",
                "packages/WmRoot/ns/wm/server/jndi/deleteJNDIAliasData/node.ndf",
                "packages/WmRoot/ns/wm/server/jndi/testJNDILookup/node.ndf",
                "packages/WmRoot/ns/wm/server/sftpclient/createServerAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/sftpclient/updateServerAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/sftpclient/deleteServerAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/sftpclient/createUserAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/sftpclient/updateUserAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/sftpclient/removeUserAlias/node.ndf",
                // the global variables, JDBC, cache, gateway, quiesce, reliable messaging, data collector and port services that the deployer and the port monitor call
                "packages/WmRoot/ns/wm/server/globalvariables/addGlobalVariable/node.ndf",
                "packages/WmRoot/ns/wm/server/globalvariables/editGlobalVariable/node.ndf",
                "packages/WmRoot/ns/wm/server/globalvariables/removeGlobalVariable/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/deleteDriverAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/deleteFunctionalAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/jdbcpool/deletePoolAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/ehcache/admin/deleteCacheManager/node.ndf",
                "packages/WmRoot/ns/wm/server/enterprisegateway/exportRuleSet/node.ndf",
                "packages/WmRoot/ns/wm/server/enterprisegateway/importRuleSet/node.ndf",
                "packages/WmRoot/ns/wm/server/enterprisegateway/updateMobileDeviceTypes/node.ndf",
                "packages/WmRoot/ns/wm/server/enterprisegateway/updateMobileApplications/node.ndf",
                "packages/WmRoot/ns/wm/server/enterprisegateway/isEnterpriseGatewayLicensed/node.ndf",
                "packages/WmRoot/ns/wm/server/enterprisegateway/isDefaultConfig/node.ndf",
                "packages/WmRoot/ns/wm/server/enterprisegateway/resetEnterpriseGateway/node.ndf",
                "packages/WmRoot/ns/wm/server/quiesce/setQuiesceConfig/node.ndf",
                "packages/WmRoot/ns/wm/server/ws/setReliableMessagingConfiguration/node.ndf",
                "packages/WmRoot/ns/wm/server/ws/deleteReliableMessagingConfiguration/node.ndf",
                "packages/WmRoot/ns/wm/server/datacollector/configure/node.ndf",
                "packages/WmRoot/ns/wm/server/net/listeners/deleteListener/node.ndf",
                "packages/WmRoot/ns/wm/server/net/listeners/listListeners/node.ndf", "packages/WmRoot/ns/wm/server/net/ipRuleAdd/node.ndf",
                "packages/WmRoot/ns/wm/server/net/ipHostListServiceAdd/node.ndf", "packages/WmRoot/ns/wm/server/net/ipRuleList/node.ndf",
                // the OAuth authorization endpoint, its approval page and approve step, and the services that triggers, REST and web service generation call by name
                "packages/WmPublic/ns/pub/oauth/authorize/node.ndf", "packages/WmPublic/ns/pub/oauth/approve/node.ndf",
                "packages/WmPublic/templates/OAuth_Approval.html", "packages/WmPublic/pub/images/fw_logo_sag.gif",
                "packages/WmPublic/ns/pub/flow/setResponseHeader/node.ndf",
                "packages/WmRoot/ns/wm/server/httpUrlAlias/addAlias/node.ndf",
                // the proxy server, web service endpoint and URL aliases that the deployer adds and deletes
                "packages/WmRoot/ns/wm/server/proxy/addProxyServer/node.ndf", "packages/WmRoot/ns/wm/server/proxy/deleteProxyServer/node.ndf",
                "packages/WmRoot/ns/wm/server/ws/addEndpoint/node.ndf", "packages/WmRoot/ns/wm/server/ws/deleteEndpoint/node.ndf",
                "packages/WmRoot/ns/wm/server/httpUrlAlias/deleteAlias/node.ndf",
                "packages/WmRoot/ns/wm/server/triggers/suspendTrigger/node.ndf",
                "packages/WmRoot/ns/wm/server/triggers/monitorHistoryDB/node.ndf",
                "packages/WmRoot/ns/wm/server/triggers/monitorAuditSubsystemDB/node.ndf",
                "packages/WmRoot/ns/wm/server/packages/packageCreate/node.ndf", "packages/WmRoot/ns/wm/server/ns/getNode/node.ndf",
                "packages/WmRoot/ns/wm/server/ns/unLockNode/node.ndf"));
        initSubsystem("OpenID providers", () -> com.zallador.is.oidc.store.IdProviderStore.init());
        initSubsystem("external OAuth servers", () -> com.zallador.is.oauth.config.ExternalAuthServer.init());
        // a new home gets the public services that the server calls by name
        initSubsystem("system package WmPublic", () -> shipMissing(homeDir, "packages/WmPublic/manifest.v3",
                "packages/WmPublic/ns/pub/event/stats/logToFile/node.ndf"));
        // the token endpoint, the OpenID redirection endpoint and what they call by name
        initSubsystem("OAuth and OpenID services", () -> shipMissing(homeDir, "packages/WmPublic/ns/pub/oauth/getAccessToken/node.ndf",
                "packages/WmPublic/ns/pub/flow/setResponseHeaders/node.ndf", "packages/WmPublic/ns/pub/flow/setResponseCode/node.ndf",
                "packages/WmPublic/ns/pub/flow/setResponse/node.ndf", "packages/WmPublic/ns/pub/client/http/node.ndf",
                "packages/WmRoot/ns/wm/server/access/addUsers/node.ndf", "packages/WmRoot/ns/wm/server/security/openid/codeCallback/node.ndf"));
        initSubsystem("XA recovery", () -> {
            com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore.init();
            com.wm.app.b2b.server.jca.transactions.recovery.RecoveryManager.getInstance().init();
            com.wm.app.b2b.server.jca.transactions.recovery.RecoveryManager.getInstance().start();
        });
        initSubsystem("guaranteed delivery", () -> com.wm.app.b2b.util.tx.TXRmtJobMgr.get().init());
        initSubsystem("web services", () -> {
            // a new home gets the stack's repository (config/wss): its axis2.xml, modules and policies
            shipMissing(homeDir, "config/wss/axis2.xml", "config/wss/modules/ISAuthorizationModule/META-INF/module.xml",
                    "config/wss/modules/ServiceHandlerModule/META-INF/module.xml", "config/wss/modules/addressing.mar",
                    "config/wss/modules/sandesha2.mar", "config/wss/modules/rampart.mar", "config/wss/policies/UsernameToken.policy",
                    "config/wss/policies/WSReliableMessaging.policy");
            getWebServicesInjector().getInstance(WebServicesModule.class).init();
            com.wm.app.b2b.ws.util.WSEndpointManagerFacade.initializeEndpointManager();
            // the default and RPC processors of /soap/default and /soap/rpc and their services in WmRoot
            shipMissing(homeDir, "packages/WmRoot/ns/wm/server/soap/envelope/node.ndf", "packages/WmRoot/ns/wm/server/soap/rpc/node.ndf");
            SOAPHandlerRegistry.register("default", com.wm.lang.ns.NSName.create("wm.server.soap:envelope"), "Default Processor");
            SOAPHandlerRegistry.register("rpc", com.wm.lang.ns.NSName.create("wm.server.soap:rpc"), "RPC Processor");
            // what the consumer services that the WSDL builder generates use: the SOAP fault document and pub.client:soapClient
            shipMissing(homeDir, "packages/WmPublic/ns/pub/soap/utils/SOAPFault/node.ndf", "packages/WmPublic/ns/pub/client/soapClient/node.ndf");
        });
        initSubsystem("JMS", () -> com.wm.app.b2b.server.jms.JMSSubsystem.getInstance().init());
        initSubsystem("cluster", () -> {
            com.wm.app.b2b.server.cluster.ClusterManager.setClusteringLicensed(KeyInfo.getISComponentInfo().isClusteringLicensed());
            com.wm.app.b2b.server.cluster.ClusterManager.init();
            com.wm.app.b2b.server.cluster.ClusterManager.initQuiesceHandler();
        });
        initSubsystem("hot deployment", () -> com.wm.app.b2b.server.invoke.HotDeploymentManager.init());
        // the OSGi framework hosts the digital event services that the manager tracks
        initSubsystem("digital events", () -> {
            com.zallador.is.osgi.OSGiServiceHelper.start(new File(homeDir, "osgi"));
            com.wm.app.b2b.server.digital.event.services.DigitalEventManager.instance();
        });
        initSubsystem("MQTT", () -> com.wm.app.b2b.server.cm.CommonMessagingSubsystem.getInstance().startClientSideQueue().startUp());
        initSubsystem("event streaming", () -> com.wm.app.b2b.server.streaming.StreamingSubsystem.getInstance().startUp());
        // triggers read the dispatcher's runtime configuration as their class loads
        initSubsystem("dispatcher", () -> com.wm.app.b2b.server.dispatcher.DispatchFacade.init());
        // the server loads its packages itself: what a node's load invokes (a REST resource's folders) runs
        // without a client's access check, as the startup services do
        initSubsystem("packages", () -> {
            InvokeState state = InvokeState.getCurrentState() != null ? InvokeState.getCurrentState() : new InvokeState();
            boolean check = state.needAccessCheck();
            state.setCheckAccess(false);
            try {
                PackageManager.init();
            } finally {
                state.setCheckAccess(check);
            }
        });
        initSubsystem("broker sync", () -> com.wm.app.b2b.broker.sync.SyncManager.init());
        initSubsystem("dispatcher start", () -> com.wm.app.b2b.server.dispatcher.DispatchFacade.start());
        initSubsystem("JMS connections", () -> com.wm.app.b2b.server.jms.JMSSubsystem.getInstance().start());
        initSubsystem("web services listeners", () -> getWebServicesInjector().getInstance(WebServicesModule.class).startListenerManager());
        initSubsystem("cache sweeper", () -> CacheManager.startSweeper());
        initSubsystem("scheduler", () -> com.wm.app.b2b.server.scheduler.ScheduleManager.init());
        initSubsystem("auto deploy", () -> com.wm.app.b2b.server.deployer.auto.AutoPackageDeployer.initialize());
        initSubsystem("JSON schema validation", () -> com.zallador.is.json.validator.JSONSchemaValidatorProxyImpl.init());
        initSubsystem("gRPC", () -> com.wm.app.b2b.server.grpc.GRPCAdmin.init());
        initSubsystem("WebSocket", () -> {
            com.wm.app.b2b.server.util.websocket.WebSocketServerEndpointManager.init();
            if (ListenerAdmin.getFactory(com.wm.app.b2b.server.util.websocket.WebSocketListenerFactory.KEY) == null) {
                ListenerAdmin.registerFactory(new com.wm.app.b2b.server.util.websocket.WebSocketListenerFactory(), "WmRoot");
            }
        });
        initSubsystem("e-mail and file polling listeners", () -> {
            for (ListenerFactory factory : new ListenerFactory[] {new EmailListenerFactory(), new FilePollingListenerFactory()}) {
                if (ListenerAdmin.getFactory(factory.getKey()) == null) {
                    ListenerAdmin.registerFactory(factory, "WmRoot");
                }
            }
        });

        initSubsystem("template encoder", () -> com.zallador.is.util.ESAPIEncoder.init());
        initSubsystem("HTTP interceptors", () -> {
            com.zallador.is.interceptor.HttpInterceptorManager.init();
            com.zallador.is.interceptor.outbound.HttpOutboundInterceptorManager.init();
        });
        initSubsystem("enterprise gateway rules", () -> com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager.initialize());

        // the listeners: the primary HTTP port, then the ports saved by the packages
        initSubsystem("HTTP listener", () -> startPrimaryListener());
        initSubsystem("package listeners", () -> ListenerAdmin.packageStartListeners());

        synchronized (stateLock) {
            gRunning = !startFailed;
            stateLock.notifyAll();
        }
        if (!gRunning) {
            shutdownSequence("start failed");
            return;
        }
        JournalLogger.logInfo(2, 14, (System.currentTimeMillis() - startTime) / 1000.0);

        // run until shut down
        synchronized (stateLock) {
            while (gRunning) {
                try {
                    stateLock.wait();
                } catch (InterruptedException e) {
                    // keep waiting for the shutdown
                }
            }
        }
    }

    /**
     * Registers the HTTP listener factory with WmRoot, brings back WmRoot's saved listeners,
     * starts the HTTP listener on watt.server.port (HTTPListener@port) as the primary port and
     * the other saved listeners of WmRoot.
     */
    private static void startPrimaryListener() throws Exception {
        ListenerManager root = ListenerAdmin.getListenerManager("WmRoot");
        if (root.getFactory(HTTPListenerFactory.KEY) == null) {
            root.registerFactory(new HTTPListenerFactory());
        }
        root.load();
        int port = Config.getIntProperty(5555, ListenerAdmin.PRIMARY_HTTP_LISTENER_PROPERTY);
        ServerListenerIf primary = root.getListener(HTTPListener.getKey(port));
        if (primary == null) {
            primary = new HTTPListener(port, Config.getProperty(ListenerAdmin.PRIMARY_HTTP_LISTENER_BINDING_ADDRESS_PROPERTY));
            ListenerAdmin.bootstrapListener(primary);
        }
        root.startListeners();
        if (!primary.isListening()) {
            startFailed = true;
            JournalLogger.logError(9998, FAC, "The primary port " + port + " is not listening");
            return;
        }
        ListenerAdmin.setPrimaryListener(primary);
    }

    /** Copies the files the build ships (under these paths on the class path) into a home that lacks them. */
    public static void shipMissing(File home, String... paths) throws IOException {
        for (String p : paths) {
            File f = new File(home, p);
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                try (java.io.InputStream in = Server.class.getResourceAsStream("/" + p)) {
                    java.nio.file.Files.copy(in, f.toPath());
                }
            }
        }
    }

    @FunctionalInterface
    private interface Init {
        void run() throws Exception;
    }

    private static void initSubsystem(String name, Init init) {
        try {
            init.run();
        } catch (Throwable t) {
            JournalLogger.logError(9998, FAC, "Cannot initialize " + name + ": " + getErrorText(t));
        }
    }

    /**
     * True when the last shutdown asked for a restart; Main then exits with 42.
     */
    public static boolean restart() {
        return restartRequested;
    }

    /** Shuts the server down; the thread blocked in start returns. */
    public static void shutdown(String reason) {
        shutdown(reason, false);
    }

    /** Shuts the server down; with restart, Main then exits 42 for its launcher to start it again. */
    public static void shutdown(String reason, boolean restart) {
        restartRequested = restart;
        shutdownSequence(reason);
    }

    /** Aborts a server that cannot run on. */
    public static void abort() {
        shutdownSequence("aborted");
    }

    /**
     * Stops the listeners and subsystems; runs once per start.
     */
    static void shutdownSequence(String reason) {
        synchronized (stateLock) {
            if (shuttingDown) {
                return;
            }
            shuttingDown = true;
        }
        JournalLogger.logInfo(9999, FAC, "Server shutting down: " + reason);
        stopSubsystem(() -> ListenerAdmin.preShutdown());
        stopSubsystem(() -> ListenerAdmin.shutdown());
        stopSubsystem(() -> HTTPListener.stopSSLSessionLog());
        stopSubsystem(() -> com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager.shutdown());
        stopSubsystem(() -> com.wm.app.b2b.server.scheduler.ScheduleManager.shutdown());
        stopSubsystem(() -> com.wm.app.b2b.broker.sync.SyncManager.shutdown());
        com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager dm =
                com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager.getDispatcherManager(null);
        if (dm != null) {
            // the stores that the init opened: the dispatcher's stop closes them only when it was started
            boolean started = ((com.wm.app.b2b.server.dispatcher.Dispatcher) dm.getOutboundDispatcher()).isActive();
            stopSubsystem(() -> com.wm.app.b2b.server.dispatcher.DispatchFacade.shutDown());
            if (!started) {
                stopSubsystem(() -> com.wm.app.b2b.server.dispatcher.PersistenceManager.shutDown());
            }
        }
        stopSubsystem(() -> com.wm.app.b2b.server.jms.JMSSubsystem.getInstance().shutdown());
        if (com.wm.app.b2b.server.streaming.StreamingSubsystem.getInstance().getRuntimeConfiguration() != null) {
            stopSubsystem(() -> com.wm.app.b2b.server.streaming.StreamingSubsystem.getInstance().shutdown());
        }
        if (com.wm.app.b2b.server.cm.CommonMessagingSubsystem.getInstance().getRuntimeConfiguration() != null) {
            stopSubsystem(() -> com.wm.app.b2b.server.cm.CommonMessagingSubsystem.getInstance().shutdown());
        }
        stopSubsystem(() -> {
            if (wsInjector != null) {
                WebServicesModule ws = wsInjector.getInstance(WebServicesModule.class);
                ws.stopListenerManager();
                ws.cleanupClientFactory();
            }
            SOAPHandlerRegistry.clear();
        });
        stopSubsystem(() -> {
            PackageManager.runShutdownServices();
            PackageManager.gRunning = false;
        });
        stopSubsystem(() -> FlowManager.terminate());
        stopSubsystem(() -> com.wm.app.b2b.server.parsing.ParsingManager.shutdown());
        stopSubsystem(() -> com.wm.app.b2b.server.grpc.GRPCAdmin.stop());
        stopSubsystem(() -> com.wm.app.b2b.server.cluster.ClusterManager.shutdown());
        stopSubsystem(() -> ServiceManager.terminate());
        stopSubsystem(() -> com.wm.app.b2b.server.invoke.InvokeManager.terminate());
        stopSubsystem(() -> CSRFGuardManager.shutdown());
        stopSubsystem(() -> com.wm.app.b2b.util.tx.TXRmtJobMgr.get().shutdown());
        stopSubsystem(() -> com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore.shutdown());
        stopSubsystem(() -> ACLManager.terminate());
        stopSubsystem(() -> com.wm.app.b2b.server.accountlocking.LockedAccountsHandler.shutdown());
        stopSubsystem(() -> UserManager.shutdown());
        stopSubsystem(() -> com.wm.app.b2b.server.deployer.auto.AutoPackageDeployer.shutdown());
        stopSubsystem(() -> CacheManager.terminate());
        stopSubsystem(() -> CacheManagerConfig.shutdown());
        stopSubsystem(() -> com.wm.app.b2b.server.stats.Statistics.terminate());
        stopSubsystem(() -> com.wm.app.b2b.server.event.EventManager.shutdown());
        stopSubsystem(() -> com.wm.app.b2b.server.digital.event.services.DigitalEventManager.instance().close());
        stopSubsystem(() -> com.zallador.is.osgi.OSGiServiceHelper.stop());
        stopSubsystem(() -> {
            com.wm.app.b2b.server.mon.event.ISMonEvtMgr m = com.wm.app.b2b.server.mon.event.ISMonEvtMgr.getInstance();
            if (m != null) {
                m.shutdown();
            }
        });
        stopSubsystem(() -> {
            Scheduler.cancelTask(sftpSweeper);
            com.wm.app.b2b.server.sftp.client.SFTPSessionManager.getInstance().deleteAllSessions();
            com.wm.app.b2b.server.sftp.client.SFTPClientManager.shutdown();
        });
        stopSubsystem(() -> AuditLogManager.stop());
        stopSubsystem(() -> com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager.getInstance().shutdown());
        stopSubsystem(() -> {
            if (DataStore.getDBListener() != null) {
                DataStore.shutdown();
            }
        });
        stopSubsystem(() -> {
            if (JDBCConnectionManager.getConnPoolMgr() != null) {
                JDBCConnectionManager.close();
            }
        });
        stopSubsystem(() -> LicenseManager.terminate());
        if (shutdownWatcher != null) {
            ShutdownWatcher w = shutdownWatcher;
            shutdownWatcher = null;
            stopSubsystem(() -> {
                w.completeShutdown();
                w.cancelService();
            });
        }
        JournalLogger.logInfo(9999, FAC, "Server stopped");
        stopSubsystem(() -> JournalLog.unInit());
        synchronized (stateLock) {
            gRunning = false;
            stateLock.notifyAll();
        }
    }

    private static void stopSubsystem(Init step) {
        try {
            step.run();
        } catch (Throwable t) {
            logError(t);
        }
    }

    /** Blocks until the start has finished (or failed). */
    public static void waitForStartup() {
        synchronized (stateLock) {
            while (!gRunning && !shuttingDown) {
                try {
                    stateLock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public static boolean isRunning() {
        return gRunning && !shuttingDown;
    }

    public static boolean isShuttingDown() {
        return shuttingDown;
    }

    public static String[] getArgs() {
        return args;
    }

    private static boolean hasSwitch(String name) {
        for (String a : args) {
            if (name.equalsIgnoreCase(a)) {
                return true;
            }
        }
        return false;
    }

    /** Safe boot ("-safeboot" on the command line) starts without packages' extra resources. */
    public static boolean isSafeBoot() {
        return hasSwitch("-safeboot");
    }

    // ------------------------------------------------------------------ home folder

    public static Resources getResources() {
        if (resources == null) {
            String home = Config.getProperty("watt.server.homeDir");
            if (home == null) {
                home = System.getProperty("watt.server.homeDir", System.getProperty("user.dir"));
            }
            resources = new Resources(home, false);
        }
        return resources;
    }

    public static void setResources(Resources res) {
        resources = res;
    }

    public static File getHomeDir() {
        return getResources().getRootDir();
    }

    public static File getConfDir() {
        return getResources().getConfigDir();
    }

    public static File getLogDir() {
        return getResources().getLogDir();
    }

    public static File getLibDir() {
        return getResources().getLibDir();
    }

    public static File getPkgInDir() {
        return getResources().getReplicateInDir();
    }

    public static File getPkgArchiveDir() {
        return getResources().getReplicateArchiveDir();
    }

    public static File getPkgSalvageDir() {
        return getResources().getReplicateSaveDir();
    }

    public static File getPkgDeployerDir() {
        return getResources().getReplicateDeployerDir();
    }

    /** Writes the current settings to config/server.cnf. */
    public static void saveConfiguration() throws IOException {
        Config.save();
    }

    /** Reloads config/server.cnf of the current resources over the defaults. */
    public static void checkProperties() {
        try {
            Config.load(getResources().getConfigFile("server.cnf"), ServerConfiguration.getDefaults(getResources()));
        } catch (IOException e) {
            logError(e);
        }
    }

    // ------------------------------------------------------------------ settings

    public static boolean inILive() {
        return Config.getBooleanProperty(false, "watt.server.ilive");
    }

    public static boolean isLazyEval() {
        return Config.getBooleanProperty(true, "watt.server.service.lazyEval");
    }

    public static String getIDataPersistentStoreType() {
        return Config.getProperty("fs", "watt.server.idata.persistentStoreType");
    }

    /** Whether any listener restricts its clients by an IP access list by default. */
    public static boolean getIPAccessMode() {
        return "include".equalsIgnoreCase(Config.getProperty("exclude", "watt.server.ipaccess.mode"));
    }

    /** Replaces the global allow or deny host list with the hosts named by a service's output. */
    public static void updateIPHostList(String service, boolean isAllow) {
        Config.setProperty(isAllow ? "watt.server.ipaccess.allowService" : "watt.server.ipaccess.denyService", service);
    }

    public static boolean isMicroservicesLicensed() {
        return KeyInfo.getISComponentInfo() != null && KeyInfo.getISComponentInfo().isMicroservicesLicensed();
    }

    public static boolean isMicroservicesContainer() {
        return isMicroservicesLicensed();
    }

    public static boolean isTransactionMeteringEnabled() {
        return KeyInfo.getISComponentInfo() != null && KeyInfo.isMeteringEnabled();
    }

    public static synchronized Injector getWebServicesInjector() {
        if (wsInjector == null) {
            wsInjector = Guice.createInjector(new WSStackWebServicesFacadeInjector());
        }
        return wsInjector;
    }

    // ------------------------------------------------------------------ licence

    /**
     * Reads the licence key file as KeyInfo does. A key whose signature is refused leaves the
     * server with the invalid-key component info: no licensed sessions and features.
     */
    public static void updateKey(boolean startup, String keyFile) {
        KeyInfo.setKeyInfo(keyFile);
        if (!LicUtil.LICcheckSignature()) {
            JournalLogger.logError(9998, FAC, "License key " + keyFile + " is missing or invalid; no licensed sessions or features are available");
        } else {
            JournalLogger.logInfo(9999, FAC, "License key " + keyFile + (startup ? " read" : " updated")
                    + ", " + KeyInfo.getLicenses() + " licensed sessions");
        }
    }

    public static boolean isEdgeServerConnected() {
        return edgeState == EdgeState.CONNECTED;
    }

    /** Records a change of the edge server's state. */
    public static void shutdownCheck(EdgeState state) {
        if (state != edgeState) {
            edgeState = state;
            JournalLogger.logInfo(9999, FAC, "Edge server " + state.name().toLowerCase());
        }
    }

    /** The listeners that the quiesce mode's resume started to wait for active mode serve again. */
    public static void notifyForActiveMode() {
        ServerListenerIf[] listeners = ListenerAdmin.listListeners();
        for (int i = 0; listeners != null && i < listeners.length; i++) {
            listeners[i].setWaitForActiveMode(false);
        }
        JournalLogger.logInfo(9999, FAC, "Server is in active mode");
    }

    // ------------------------------------------------------------------ errors, alerts, mail

    public static void logError(Throwable t) {
        if (t == null) {
            return;
        }
        JournalLogger.logError(9998, FAC, getErrorText(t));
    }

    public static void logError(Throwable t, String msg) {
        JournalLogger.logError(9998, FAC, (msg == null ? "" : msg + ": ") + (t == null ? "" : getErrorText(t)));
    }

    public static void logError(String msg, String detail) {
        JournalLogger.logError(9998, FAC, msg + (detail == null ? "" : ": " + detail));
    }

    /** The throwable's class, message and stack trace. */
    public static String getErrorText(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }

    /** Logs an alert and returns its id. */
    public static long emitAlert(int channel, AlertConstants.Severity severity, String subject, String body) {
        long id = alertIds.incrementAndGet();
        JournalLogger.logWarning(9998, FAC, "Alert " + id + " (" + channel + ", " + severity + "): " + subject
                + (body == null || body.equals(subject) ? "" : " - " + body));
        return id;
    }

    /** Acknowledges the open alerts of the given channels; alerts here are only logged. */
    public static void autoAcknowledgeNotifications(int[] channels) {
        if (channels == null) {
            return;
        }
        for (int c : channels) {
            JournalLogger.logDebugPlus(3, 9999, FAC, "Alerts of channel " + c + " acknowledged");
        }
    }

    /** Mails the administrator (watt.server.errorMail). */
    public static void sendMail(String subject, String body) {
        sendMail(Config.getProperty("watt.server.errorMail"), subject, body);
    }

    public static void sendMail(String to, String subject, String body) {
        String from = Config.getProperty("watt.server.email.from");
        if (from == null || from.trim().length() == 0) {
            try {
                from = "Server@" + Config.getLocalHost().getHostName();
            } catch (java.net.UnknownHostException e) {
                from = "Server@localhost";
            }
        }
        sendMail(to, from, subject, body);
    }

    /** Sends a mail through watt.server.smtpServer on a thread of its own; without a server or address nothing is sent. */
    public static void sendMail(String to, String from, String subject, String body) {
        String smtp = Config.getProperty("watt.server.smtpServer");
        if (smtp == null || smtp.trim().length() == 0 || to == null || to.trim().length() == 0) {
            return;
        }
        String port = Config.getProperty("watt.server.smtpServerPort");
        String user = Config.getProperty("watt.server.smtp.userName");
        String password = null;
        if (user != null && user.length() > 0) {
            try {
                // the password of the SMTP user is an outbound password, as the other servers' are
                com.wm.util.security.WmSecureString pw = OutboundPasswordManager.retrievePassword(SMTP_PASSWORD_HANDLE);
                password = pw == null ? null : pw.toString();
            } catch (Exception e) {
                JournalLogger.logError(9998, FAC, "Cannot read the SMTP password: " + e.getMessage());
            }
        }
        Mailer m = new Mailer(smtp, (port == null || port.length() == 0) ? null : port, to, from, subject, body,
                Config.getProperty("Basic", "watt.server.smtp.authentication.type"), user, password, null,
                Config.getProperty("none", "watt.server.smtpTransportSecurity"),
                Config.getProperty("watt.server.smtpTrustStoreAlias"));
        Thread t = new Thread(m, "Mailer");
        t.setDaemon(true);
        t.start();
    }

    // ------------------------------------------------------------------ diagnostics

    public static Thread[] getThreadList() {
        ThreadGroup g = Thread.currentThread().getThreadGroup();
        while (g.getParent() != null) {
            g = g.getParent();
        }
        Thread[] list = new Thread[g.activeCount() + 16];
        int n = g.enumerate(list, true);
        Thread[] out = new Thread[n];
        System.arraycopy(list, 0, out, 0, n);
        return out;
    }

    public static IData getSysInfoIData() {
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        Runtime rt = Runtime.getRuntime();
        IDataUtil.put(c, "version", Build.getVersion());
        IDataUtil.put(c, "home", getHomeDir().getPath());
        IDataUtil.put(c, "java.version", System.getProperty("java.version"));
        IDataUtil.put(c, "java.vendor", System.getProperty("java.vendor"));
        IDataUtil.put(c, "os.name", System.getProperty("os.name"));
        IDataUtil.put(c, "os.arch", System.getProperty("os.arch"));
        IDataUtil.put(c, "processors", String.valueOf(rt.availableProcessors()));
        IDataUtil.put(c, "memoryTotal", String.valueOf(rt.totalMemory()));
        IDataUtil.put(c, "memoryFree", String.valueOf(rt.freeMemory()));
        IDataUtil.put(c, "threads", String.valueOf(Thread.activeCount()));
        c.destroy();
        return out;
    }
}
