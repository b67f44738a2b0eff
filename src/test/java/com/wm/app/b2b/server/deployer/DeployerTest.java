package com.wm.app.b2b.server.deployer;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.HTTPListenerFactory;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.auto.AutoPackageDeployer;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.mon.HTTPPort;
import com.wm.app.b2b.server.mon.ISPort;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.wss.rm.ReliableMessagingConfigManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringSet;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Exports the sample package and the run-time configuration of a home where the server has run
 * (SolutionAssembler.main in a process of its own, its settings as system properties), then deploys
 * the configuration into a second server started in this process.
 */
class DeployerTest {

    @TempDir
    static Path dir;

    static Path source;
    static Path out;
    static int exported;
    static final String TASK = "6a1f0c2e-3b4d-4e5f-8a9b-0c1d2e3f4a5b";
    static String exportText;

    /** Runs a main class in a process of its own with the system properties given; answers its exit status. */
    static int run(String main, Path console, String... props) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        for (String p : props) {
            cmd.add("-D" + p);
        }
        cmd.add(main);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(console.toFile()).start();
        assertTrue(p.waitFor(120, TimeUnit.SECONDS));
        return p.exitValue();
    }

    static void asAdministrator() throws Exception {
        if (InvokeState.getCurrentState() == null) {
            InvokeState.create();
        }
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
    }

    @BeforeAll
    static void sourceHomeAndServer() throws Exception {
        source = dir.resolve("source");
        out = dir.resolve("out");
        BehindLicence.copyExampleHome(source);
        Path classes = source.resolve("packages/Sample/code/classes");
        Files.createDirectories(classes);
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), source.resolve("packages/Sample/code/source/sample/math.java").toString()));
        Files.createDirectories(source.resolve("config"));
        Files.writeString(source.resolve("config/server.cnf"),
                "watt.server.extendedSettingsList=watt.test.greeting\nwatt.test.greeting=hello\n");
        // a driver, a pool and a function on it besides the embedded ones
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n";
        String tail = "  </record>\n</IDataXMLCoder>\n";
        Files.writeString(Files.createDirectories(source.resolve("config/jdbc/driver")).resolve("PostgreSQL Driver.xml"), head
                + "    <value name=\"alias\">PostgreSQL Driver</value>\n    <value name=\"jdbcDriver\">org.postgresql.Driver</value>\n" + tail);
        Files.writeString(Files.createDirectories(source.resolve("config/jdbc/pool")).resolve("HistoryPool.xml"), head
                + "    <value name=\"alias\">HistoryPool</value>\n    <value name=\"driverAlias\">PostgreSQL Driver</value>\n"
                + "    <value name=\"dbURL\">jdbc:postgresql://localhost:1/history</value>\n" + tail);
        Files.writeString(Files.createDirectories(source.resolve("config/jdbc/function")).resolve("DocumentHistory.xml"), head
                + "    <value name=\"alias\">DocumentHistory</value>\n    <value name=\"connPoolAlias\">HistoryPool</value>\n"
                + "    <value name=\"autoCommit\">true</value>\n    <value name=\"cache\">true</value>\n" + tail);
        // the server runs once in the source home, so that it holds a run-time configuration
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        Process p = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.wm.app.b2b.server.Main",
                "-home", source.toString(), "-port", Integer.toString(BehindLicence.freePort()))
                .redirectErrorStream(true).redirectOutput(dir.resolve("source.txt").toFile()).start();
        long end = System.currentTimeMillis() + 60_000;
        while (!BehindLicence.log(source).contains("HTTPListener@") && p.isAlive() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        p.destroy();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        settingsAndPortAssets(source);
        // a scheduled task of the source home, in its embedded database
        System.setProperty("derby.system.home", dir.resolve("target/db").toString());
        String db = "jdbc:derby:" + source.resolve("db/embedded");
        try (Connection c = DriverManager.getConnection(db, "APP", "APP");
                PreparedStatement ps = c.prepareStatement("INSERT INTO IS_USER_TASKS (UUID, DESCRIPTION, SERVICE, TARGET,"
                        + " RUNASUSER, RUNFROMEND, TASKTYPE, TIMEINTERVAL, STATE, LATENESS, LATENESSACTION, INTERNALTASK, START_AT,"
                        + " END_AT, RUN_AT, LAST_UPDATED) VALUES (?, ?, ?, ?, ?, 0, 1, 3600000, 0, 0, 0, 'N', ?, -1, ?, ?)")) {
            long now = System.currentTimeMillis();
            Object[] values = {TASK, "hourly sum", "sample.math:addInts", "$any", "Administrator", now, now + 3600000, now};
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            assertEquals(1, ps.executeUpdate());
        }
        assertThrows(SQLException.class, () -> DriverManager.getConnection(db + ";shutdown=true"));
        // the export and the deploy read secure values (the pool's password) with one key
        String key = "deployer.cipher.keyfile=" + dir.resolve("deployer.key");
        System.setProperty("deployer.cipher.keyfile", dir.resolve("deployer.key").toString());
        Path console = dir.resolve("export.txt");
        exported = run(SolutionAssembler.class.getName(), console, "watt.server.homeDir=" + source, "IS.useRootDir=false",
                "watt.server.deployer.packages=Sample", "build.output.dir=" + out, key);
        exportText = Files.readString(console, StandardCharsets.UTF_8);

        BehindLicence.start(dir.resolve("target"));
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void exportsThePackageAndTheRunTimeConfigurationAndDeploysIt() throws Exception {
        assertEquals(0, exported, exportText);
        String text = exportText;
        try (ZipFile zip = new ZipFile(out.resolve("Sample.zip").toFile())) {
            for (String entry : new String[] {"manifest.v3", "code/classes/sample/math.class", "code/source/sample/math.java",
                    "ns/sample/math/addInts/node.ndf"}) {
                assertNotNull(zip.getEntry(entry), entry);
            }
        }
        assertTrue(Files.readString(out.resolve("Sample.acdl")).contains("displayName=\"sample.math:addInts\""));
        assertTrue(text.contains("Successfully extracted 1 isproperty"), text);
        assertTrue(Files.exists(out.resolve("isconfiguration.zip")));

        // simulate: the deploy reports what it would set and sets nothing
        CompositeConfig cfg = new CompositeConfig(out.resolve("isconfiguration.acdl").toFile());
        List<AcdlReportMessage> messages;
        Path work = dir.resolve("work");
        Files.createDirectories(work);
        try (InputStream zip = Files.newInputStream(out.resolve("isconfiguration.zip"))) {
            messages = new DeployerProcessor().deploy(work.toString(), zip, cfg, true);
        }
        assertTrue(messages.stream().anyMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.MESSAGE
                && m.toString().contains("Deployer will add or update asset isproperty")), messages.toString());
        assertNull(com.wm.util.Config.getProperty("watt.test.greeting"));

        // for real, as the administrator: the source home's setting reaches this server and its server.cnf
        asAdministrator();
        try (InputStream zip = Files.newInputStream(out.resolve("isconfiguration.zip"))) {
            messages = new DeployerProcessor().deploy(work.toString(), zip, cfg, false);
        }
        assertEquals("hello", com.wm.util.Config.getProperty("watt.test.greeting"), messages.toString());
        for (String looked : new String[] {"isjndialias", "isglobalvariable", "issftpserveralias", "issftpuseralias"}) {
            assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR
                    && m.toString().contains(looked)), messages.toString());
        }
        assertTrue(Files.readString(dir.resolve("target/config/server.cnf")).contains("watt.test.greeting=hello"));
        // the scheduled task, the JDBC pool and function and the parsing settings went through the server's services
        for (String looked : new String[] {"istask", "isjdbcdriveralias", "isjdbcpoolalias", "isjdbcfunctionalalias",
                "isparsingmanager", "isbrokersettings", "ismessaging"}) {
            assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR
                    && m.toString().contains(looked)), messages.toString());
        }
        ScheduledTask task = ScheduleManager.getTask(TASK);
        assertNotNull(task, messages.toString());
        assertEquals("sample.math:addInts", task.getService());
        assertEquals(3600000, task.getInterval());
        assertTrue(Files.readString(dir.resolve("target/config/jdbc/pool/HistoryPool.xml")).contains("localhost:1/history"));
        assertTrue(Files.readString(dir.resolve("target/config/jdbc/driver/PostgreSQL Driver.xml")).contains("org.postgresql.Driver"));
        String function = Files.readString(dir.resolve("target/config/jdbc/function/DocumentHistory.xml"));
        assertTrue(function.contains(">HistoryPool<"));
        assertTrue(function.contains("<value name=\"cache\">true</value>"), function);
        // every asset went through a service or manager that the server has, the Broker settings and messaging aliases too
        assertTrue(messages.stream().noneMatch(m -> m.toString().contains("Unknown service")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Successfully deployed 3 ismessaging")), messages.toString());
        // the source home's primary port is added here as a listener of WmRoot, with its access settings
        assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Successfully deployed 1 isport.")), messages.toString());

        // the run-time configuration alone, exported offline as the whole one is
        Path console = dir.resolve("run.txt");
        assertEquals(0, run(SolutionAssembler.class.getName(), console, "watt.server.homeDir=" + source, "IS.useRootDir=false",
                "watt.server.deployer.exportType=run", "build.output.dir=" + dir.resolve("run"),
                "deployer.cipher.keyfile=" + dir.resolve("deployer.key")), Files.readString(console));
        try (ZipFile zip = new ZipFile(dir.resolve("run/isconfiguration.zip").toFile())) {
            assertNotNull(zip.getEntry("tasks/Task." + TASK + ".dat"));
        }
    }

    @Test
    void autoDeployInstallsAndActivatesADroppedPackage() throws Exception {
        // without the microservices licence the job is not scheduled: the test runs it, as its schedule would
        Path drop = dir.resolve("target/replicate/autodeploy");
        Files.createDirectories(drop);
        Files.copy(out.resolve("Sample.zip"), drop.resolve("Sample.zip"));
        new AutoPackageDeployer().run();
        long end = System.currentTimeMillis() + 30_000;
        while (!PackageManager.isEnabled("Sample") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        asAdministrator();
        IData in = IDataFactory.create();
        IDataUtil.put(in.getCursor(), "num1", "2");
        IDataUtil.put(in.getCursor(), "num2", "3");
        assertEquals("5", IDataUtil.getString(Service.doInvoke("sample.math", "addInts", in).getCursor(), "value"),
                BehindLicence.log(dir.resolve("target")));
        // the installed archive is kept in replicate/archive
        assertTrue(new File(com.wm.app.b2b.server.Server.getPkgArchiveDir(), "").list()[0].startsWith("Sample.zip_"));
    }

    @Test
    void refusesAnUnknownPackage() throws Exception {
        Path console = dir.resolve("unknown.txt");
        int rc = run(SolutionAssembler.class.getName(), console, "watt.server.homeDir=" + source, "IS.useRootDir=false",
                "watt.server.deployer.packages=Nothing", "watt.server.deployer.exportType=design", "build.output.dir=" + out);
        assertEquals(0, rc);
        assertTrue(Files.readString(console).contains("[Nothing] is not an Integration Server package."));
        assertFalse(Files.exists(out.resolve("Nothing.zip")));
    }

    static Path settingsHome;
    static int guardedPort;
    static String settingsExport;

    /** Writes an IData as the IDataXMLCoder file that the server reads. */
    static void coded(Path file, IData data) throws Exception {
        Files.createDirectories(file.getParent());
        try (OutputStream out = Files.newOutputStream(file)) {
            new IDataXMLCoder().encode(out, data);
        }
    }

    /** Stores a secure global variable's value in the password store of the home that system property "home" names. */
    static final class SecureValue {
        public static void main(String[] args) throws Exception {
            OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(System.getProperty("home"), "config"));
            OutboundPasswordManager.storePassword("gvhandle.apiKey", new WmSecureString("s3cret"));
        }
    }

    /**
     * A copy of the source home (where the server has run) with global variables (one secure), a
     * cache manager, gateway rules, quiesce, reliable messaging and data collector settings and a
     * port of WmPublic that allows only another host and names a host list service; its run-time
     * configuration exported into out46.
     */
    static void settingsAndPortAssets(Path source) throws Exception {
        settingsHome = dir.resolve("settings");
        try (var all = Files.walk(source)) {
            for (Path f : (Iterable<Path>) all::iterator) {
                Path to = settingsHome.resolve(source.relativize(f).toString());
                if (Files.isDirectory(f)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(f, to);
                }
            }
        }
        Path config = settingsHome.resolve("config");
        // the source's extended setting stays the other export's
        Files.writeString(config.resolve("server.cnf"), "");
        coded(config.resolve("globalVariables.cnf"), IDataFactory.create(new Object[][] {{"globalVariables", new IData[] {
                IDataFactory.create(new Object[][] {{"key", "greeting"}, {"value", "hi"}, {"isSecure", false}}),
                IDataFactory.create(new Object[][] {{"key", "apiKey"}, {"value", "gvhandle.apiKey"}, {"isSecure", true}})}}}));
        assertEquals(0, run(SecureValue.class.getName(), dir.resolve("secure.txt"), "home=" + settingsHome),
                Files.readString(dir.resolve("secure.txt")));
        Files.writeString(Files.createDirectories(config.resolve("Caching")).resolve("Orders.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ehcache name=\"Orders\" updateCheck=\"false\">\n  <defaultCache/>\n"
                + "  <cache name=\"byId\" eternal=\"true\" maxEntriesLocalHeap=\"100\"><persistence strategy=\"none\"/></cache>\n</ehcache>\n");
        coded(config.resolve("security/enterprisegateway/enterpriseGatewayRules.cnf"),
                IDataFactory.create(new Object[][] {{"mobileAppDeviceTypes", new String[] {"tablet"}}}));
        coded(config.resolve("quiesce.cnf"), IDataFactory.create(new Object[][] {{"portAlias", "guarded"}, {"auditingDisabled", "true"}}));
        StringBuilder rm = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n");
        for (String[] kv : new String[][] {{"retransmissionInterval", "7000"}, {"acknowledgementInterval", "3000"},
                {"exponentialBackoff", "true"}, {"inactivityTimeout", "5"}, {"inactivityTimeoutMeasure", "minutes"},
                {"sequenceRemovalTimeout", "2"}, {"sequenceRemovalTimeoutMeasure", "days"}, {"invokeInOrder", "true"},
                {"maximumRetransmissionCount", "4"}, {"houseKeepingInterval", "60000"}, {"storageType", "NONPERSISTENT"}}) {
            rm.append("  <value name=\"").append(kv[0]).append("\">").append(kv[1]).append("</value>\n");
        }
        Files.writeString(config.resolve("reliableMessaging.cnf"), rm.append("</Values>\n"));
        coded(config.resolve("monitor/monitor.cnf"), IDataFactory.create(new Object[][] {{"maxResults", "500"}, {"indexerThreadCount", "2"},
                {"searcherThreadCount", "2"}, {"maxJdbcPoolConnections", "5"}, {"retentionDays", "9"}, {"luceneMemorySize", "64"},
                {"enabled", "false"}}));
        guardedPort = BehindLicence.freePort();
        ListenerManager wmPublic = new ListenerManager("WmPublic");
        wmPublic.setConfigLocation(settingsHome.resolve("packages/WmPublic/config/listeners.cnf").toFile());
        wmPublic.registerListener(new HTTPListener(new Values(new Object[][] {{"port", Integer.toString(guardedPort)}, {"pkg", "WmPublic"},
                {"alias", "guarded"}, {"enabled", "true"}, {"hostAccessMode", "exclude"}, {"hostAllow", new String[] {"allowed.example"}},
                {"hostAllowService", "sample.math:addInts"}, {"hostAllowServiceRefreshInterval", "5"}})));
        wmPublic.saveSvcAccess(new Values(new Object[][] {{"key", "HTTPListener@" + guardedPort}, {"default", "include"},
                {"nodes", new StringSet()}}));
        Path console = dir.resolve("export46.txt");
        assertEquals(0, run(SolutionAssembler.class.getName(), console, "watt.server.homeDir=" + settingsHome, "IS.useRootDir=false",
                "watt.server.deployer.exportType=run", "build.output.dir=" + dir.resolve("out46"),
                "deployer.cipher.keyfile=" + dir.resolve("deployer.key")), Files.readString(console));
        settingsExport = Files.readString(console);
    }

    static List<AcdlReportMessage> deploySettings(CompositeConfig cfg) throws Exception {
        asAdministrator();
        Path work = Files.createDirectories(dir.resolve("work46"));
        try (InputStream zip = Files.newInputStream(dir.resolve("out46/isconfiguration.zip"))) {
            return new DeployerProcessor().deploy(work.toString(), zip, cfg, false);
        }
    }

    /** The first line of a request to the port from this host; null when the port closes the connection. */
    static String request(int port) throws Exception {
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(30_000);
            s.getOutputStream().write("GET / HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        } catch (SocketException e) {
            return null;
        }
    }

    @Test
    void deploysAndDeletesSettingsAndPortsThroughTheServersServices() throws Exception {
        CompositeConfig cfg = new CompositeConfig(dir.resolve("out46/isconfiguration.acdl").toFile());
        String[] types = {"isglobalvariable", "isjdbcdriveralias", "isjdbcpoolalias", "isjdbcfunctionalalias", "iscachemanager",
            "isenterprisegatewayrules", "isquiescesettings", "isreliablemessaging", "isstatsdatacollectorconfig", "isport"};
        for (int round = 0; round < 2; round++) {
            List<AcdlReportMessage> messages = deploySettings(cfg);
            assertTrue(messages.stream().noneMatch(m -> m.toString().contains("Unknown service")), messages.toString());
            for (String type : types) {
                assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Successfully deployed")
                        && m.toString().contains(" " + type)) || type.equals("isenterprisegatewayrules"), type + messages + settingsExport);
            }
            // the port's IP rules and host list service went through the server's services
            for (String done : new String[] {"The allow list of listener ", "The host list service of listener "}) {
                assertTrue(messages.stream().anyMatch(m -> m.toString().contains(done + "HTTPListener@" + guardedPort)), messages.toString());
            }
            // without the gateway's licence its deploy is refused with the deployer's own message
            assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Enterprise Gateway License is required for configuration.")),
                    messages.toString());
        }
        // each setting holds what the source held
        assertTrue(GlobalVariablesManager.getInstance().globalVariableExists("greeting"));
        assertEquals("s3cret", OutboundPasswordManager.retrievePassword("gvhandle.apiKey").toString());
        assertTrue(Files.exists(dir.resolve("target/config/Caching/Orders.xml")));
        assertTrue(QuiesceModeManager.getInstance().isAuditingDisabled());
        assertEquals("HTTPListener@" + guardedPort, QuiesceModeManager.getInstance().getQuiescePort());
        assertEquals("NONPERSISTENT", IDataUtil.getString(ReliableMessagingConfigManager.getInstance()
                .getReliableMessagingConfigurationAsIData().getCursor(), "storageType"));
        assertTrue(Files.readString(dir.resolve("target/config/monitor/monitor.cnf")).contains("500"));
        ServerListenerIf guarded = ListenerAdmin.getListener("HTTPListener@" + guardedPort, "WmPublic");
        assertArrayEquals(new String[] {"allowed.example"}, guarded.getAccessList(true));
        assertEquals("sample.math:addInts", guarded.getHostListService(true));
        assertEquals("5", guarded.getHostListServiceInterval(true));
        assertNull(request(guardedPort), "a host off the allow list gets the port's refusal");

        // deleted from the target
        List<Map<String, String>> ids = new ArrayList<>();
        for (String type : types) {
            for (ComponentConfig c : cfg.getComponents(type)) {
                if (!type.equals("isport") || c.getName().contains("WmPublic")) {
                    ids.add(Map.of("type", type, "id", c.getName()));
                }
            }
        }
        List<AcdlReportMessage> messages = new DeployerProcessor().deleteAssets(ids, true);
        assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR), messages.toString());
        assertFalse(GlobalVariablesManager.getInstance().globalVariableExists("greeting"));
        assertNull(OutboundPasswordManager.retrievePassword("gvhandle.apiKey"));
        assertFalse(Files.exists(dir.resolve("target/config/jdbc/pool/HistoryPool.xml")));
        assertFalse(Files.exists(dir.resolve("target/config/jdbc/function/DocumentHistory.xml")));
        assertFalse(Files.exists(dir.resolve("target/config/Caching/Orders.xml")));
        assertFalse(QuiesceModeManager.getInstance().isAuditingDisabled());
        assertFalse(Files.exists(dir.resolve("target/config/reliableMessaging.cnf")));
        assertNull(ListenerAdmin.getListener("HTTPListener@" + guardedPort, "WmPublic"));
        assertFalse(Files.readString(dir.resolve("target/packages/WmPublic/config/listeners.cnf")).contains("@" + guardedPort));
    }

    @Test
    void portMonitorListsPortsAndDeniesAHost() throws Exception {
        asAdministrator();
        Session session = SessionManager.create().createContext("monitor", UserManager.getUser("Administrator"));
        session.setUser(UserManager.getUser("Administrator"));
        InvokeState.setCurrentSession(session);
        int port = BehindLicence.freePort();
        String key = "HTTPListener@" + port;
        // a port added through the server's service, with the access settings that the primary port gets
        Service.doInvoke("wm.server.net.listeners", "addListener", IDataFactory.create(new Object[][] {{"factoryKey",
                HTTPListenerFactory.KEY}, {"port", Integer.toString(port)}, {"pkg", "WmPublic"}, {"enabled", "true"}}));
        // the monitor's server object reads system attributes that the server does not ship:
        // its port list and port are made as that object makes them
        Method list = ISPort.class.getDeclaredMethod("getListenerList", String.class);
        list.setAccessible(true);
        assertEquals("WmPublic", ((Map<?, ?>) list.invoke(null, "HTTP")).get(key));
        assertNull(((Map<?, ?>) list.invoke(null, "FTP")).get(key));
        Method create = HTTPPort.class.getDeclaredMethod("create", ServerListenerIf.class, String.class);
        create.setAccessible(true);
        HTTPPort monitored = (HTTPPort) create.invoke(null, ListenerAdmin.getListener(key, "WmPublic"), "1");
        assertNotNull(request(port));
        assertTrue(monitored.getDefaultSvcAccess());
        assertArrayEquals(new String[0], monitored.getSvcAccessList());
        monitored.allowIPAccessByDefault();
        monitored.denyIPAccessFromHost("127.0.0.1");
        assertTrue(monitored.getDefaultIPAccess());
        // kept as the port export reads it
        assertEquals("include", ListenerAdmin.getListener(key, "WmPublic").getProperties().getString("hostAccessMode"));
        assertArrayEquals(new String[] {"127.0.0.1"}, monitored.getIPAccessList());
        assertNull(request(port), "the denied host gets the port's refusal");
    }
}
