package com.wm.app.b2b.server.deployer;

import static org.junit.jupiter.api.Assertions.*;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.wm.app.b2b.server.AuthenticationManager;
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
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.app.b2b.server.accountlocking.AccountLockingManager;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.app.b2b.server.auth.saml.SAMLIssuerUtil;
import com.wm.app.b2b.server.certificate.CertificateMapEntry;
import com.wm.app.b2b.server.certificate.CertificateMapper;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.auto.AutoPackageDeployer;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.BrokerDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.globalvariables.GlobalVariablesManager;
import com.wm.app.b2b.server.jwt.JWTConfigManager;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.app.b2b.server.mon.HTTPPort;
import com.wm.app.b2b.server.mon.ISServer;
import com.wm.app.b2b.server.mon.ISPort;
import com.wm.app.b2b.server.quiesce.framework.QuiesceModeManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.wss.rm.ReliableMessagingConfigManager;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.util.ISProxyManager;
import com.wm.util.StringSet;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;
import com.wm.util.coder.XMLCoder;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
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
                "watt.server.extendedSettingsList=watt.test.greeting;watt.server.jndi.provider\nwatt.test.greeting=hello\n"
                + "watt.server.jndi.provider=com.wm.app.b2b.server.ldap.LDAPUserManagerV2\n");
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
        connectionAliases(source);
        proxyServerAlias(source);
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
        remoteServerAndRegistryAliases(source);
        serverUrlAlias(source);
        securityAssets(source);
        wsEndpointAlias(source);
        // the export and the deploy read secure values (the pool's password) with one key
        String key = "deployer.cipher.keyfile=" + dir.resolve("deployer.key");
        System.setProperty("deployer.cipher.keyfile", dir.resolve("deployer.key").toString());
        Path console = dir.resolve("export.txt");
        exported = run(SolutionAssembler.class.getName(), console, "watt.server.homeDir=" + source, "IS.useRootDir=false",
                "watt.server.deployer.packages=Sample", "build.output.dir=" + out, key);
        exportText = Files.readString(console, StandardCharsets.UTF_8);

        BehindLicence.start(dir.resolve("target"));
    }

    /** A proxy server alias with a password in the source home's application.properties, which its server writes into config/proxy.cnf. */
    static void proxyServerAlias(Path source) throws Exception {
        Files.writeString(source.resolve("application.properties"), "proxyserver.deployedProxy.host=proxy.example\n"
                + "proxyserver.deployedProxy.port=3128\nproxyserver.deployedProxy.username=pu\nproxyserver.deployedProxy.password=pp\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    /** A remote server alias in config/remote.cnf and a registry alias in config/microservices/registry.cnf. */
    static void remoteServerAndRegistryAliases(Path source) throws Exception {
        Values remote = new Values();
        remote.put("other", new Values(new Object[][] {{"alias", "other"}, {"host", "127.0.0.1"}, {"port", "5556"},
                {"user", "Administrator"}, {"ssl", "false"}}));
        new XMLCoder().writeToFile(source.resolve("config/remote.cnf").toFile(), remote);
        Values registry = new Values();
        registry.put("consul", new Values(new Object[][] {{"alias", "consul"}, {"host", "127.0.0.1"}, {"port", "8500"}}));
        Files.createDirectories(source.resolve("config/microservices"));
        new XMLCoder().writeToFile(source.resolve("config/microservices/registry.cnf").toFile(), registry);
    }

    /** A server-level URL alias in config/urlalias.cnf, with a port map. */
    static void serverUrlAlias(Path source) throws Exception {
        Values alias = new Values(new Object[][] {{"urlPath", "invoke/sample.math/addInts"},
                {"portMap", new Values(new Object[][] {{"5555", "invoke/sample.math/addInts"}})}});
        new XMLCoder(true).writeToFile(source.resolve("config/urlalias.cnf").toFile(), new Values(new Object[][] {{"sum", alias}}));
    }

    /**
     * Connection aliases of the source home: a JNDI alias and a JMS alias on it to an ActiveMQ broker
     * on loopback, an MQTT alias of package AliasPkg, and an SFTP server and user alias to an SFTP
     * server on loopback (made through the WmRoot services by AliasPkg's startup service as the
     * source server runs). The target home gets its AliasPkg: a JMS trigger on the alias's queue DQ
     * whose service writes the text it gets to received.txt.
     */
    static void connectionAliases(Path source) throws Exception {
        String url = "tcp://127.0.0.1:" + BehindLicence.freePort();
        org.apache.activemq.broker.BrokerService broker = new org.apache.activemq.broker.BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();
        int sftpPort = BehindLicence.freePort();
        Files.writeString(Files.createDirectories(dir.resolve("sftp/root")).resolve("listed.txt"), "hello");
        Process sftp = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                com.wm.app.b2b.server.sftp.SftpTestServer.class.getName(), Integer.toString(sftpPort), dir.resolve("sftp/root").toString(),
                "ann", "pw1").redirectErrorStream(true).redirectOutput(dir.resolve("sftp.txt").toFile()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(sftp::destroy));
        Files.writeString(Files.createDirectories(source.resolve("config/jndi")).resolve("jndi_amq.properties"),
                "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory\njava.naming.provider.url=" + url
                        + "\nqueue.DQ=DQ\n");
        String values = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n";
        Files.writeString(source.resolve("config/jms.cnf"), values + " <array name=\"JMSConfiguration\" type=\"record\" depth=\"1\">\n"
                + "  <record javaclass=\"com.wm.util.Values\">\n   <value name=\"aliasName\">deployedJms</value>\n"
                + "   <value name=\"associationType\">0</value>\n   <value name=\"enabled\">true</value>\n"
                + "   <value name=\"transactionType\">0</value>\n   <value name=\"jndi_jndiAliasName\">amq</value>\n"
                + "   <value name=\"jndi_connectionFactoryLookupName\">ConnectionFactory</value>\n  </record>\n </array>\n</Values>\n");
        String manifest = values + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n";
        String java = values + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n";
        Path pkg = Files.createDirectories(source.resolve("packages/AliasPkg/config"));
        Files.writeString(pkg.resolve("commonmessaging.cnf"), values
                + " <array name=\"CommonMessagingConfiguration\" type=\"record\" depth=\"1\">\n  <record javaclass=\"com.wm.util.Values\">\n"
                + "   <value name=\"name\">deployedMq</value>\n   <value name=\"host\">mock-tcp://localhost:1883</value>\n"
                + "   <value name=\"clientId\">deployed</value>\n   <value name=\"package\">AliasPkg</value>\n"
                + "   <value name=\"description\">deployed</value>\n"
                + "   <value name=\"enabled\">false</value>\n  </record>\n </array>\n</Values>\n");
        Files.writeString(pkg.resolveSibling("manifest.v3"), manifest
                + "  <record name=\"startup_services\"><value name=\"aliaspkg:setup\"></value></record>\n</Values>\n");
        Files.writeString(Files.createDirectories(pkg.resolveSibling("ns/aliaspkg/setup")).resolve("node.ndf"), java);
        String sftpAliases = "public class aliaspkg {\n public static void setup(com.wm.data.IData p) throws Exception {\n"
                + "  com.wm.data.IData box = com.wm.data.IDataFactory.create(new Object[][] {{\"alias\", \"box\"}, {\"hostName\", \"127.0.0.1\"},"
                + " {\"port\", \"" + sftpPort + "\"}});\n  com.wm.data.IDataUtil.put(box.getCursor(), \"hostKeyLocation\","
                + " com.wm.app.b2b.server.sftp.client.SFTPClientManager.getInstance().getSFTPServerHostKey(box));\n"
                + "  com.wm.app.b2b.server.Service.doInvoke(\"wm.server.sftpclient\", \"createServerAlias\", box);\n"
                + "  com.wm.app.b2b.server.Service.doInvoke(\"wm.server.sftpclient\", \"createUserAlias\", com.wm.data.IDataFactory.create("
                + "new Object[][] {{\"alias\", \"ann\"}, {\"sftpServerAlias\", \"box\"}, {\"userName\", \"ann\"},"
                + " {\"authenticationType\", \"password\"}, {\"password\", \"pw1\"}}));\n }\n}\n";
        Path target = Files.createDirectories(dir.resolve("target/packages/AliasPkg/ns/aliaspkg/receive"));
        Files.writeString(target.resolve("node.ndf"), java);
        Files.writeString(dir.resolve("target/packages/AliasPkg/manifest.v3"), manifest + "</Values>\n");
        Files.writeString(Files.createDirectories(target.resolveSibling("onDQ")).resolve("node.ndf"), values
                + "  <value name=\"node_type\">trigger</value>\n  <value name=\"trigger_type\">jms-trigger</value>\n"
                + "  <record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n    <value name=\"enabled\">true</value>\n"
                + "    <value name=\"aliasName\">deployedJms</value>\n    <value name=\"jmsTriggerType\">0</value>\n"
                + "    <value name=\"executeUser\">Administrator</value>\n    <array name=\"destinationFilterPairs\" type=\"record\" depth=\"1\">\n"
                + "      <record javaclass=\"com.wm.util.Values\">\n        <value name=\"destinationName\">DQ</value>\n"
                + "        <value name=\"destinationType\">0</value>\n      </record>\n    </array>\n"
                + "    <array name=\"routingRules\" type=\"record\" depth=\"1\">\n      <record javaclass=\"com.wm.util.Values\">\n"
                + "        <value name=\"name\">rule1</value>\n        <value name=\"serviceName\">aliaspkg:receive</value>\n"
                + "      </record>\n    </array>\n  </record>\n</Values>\n");
        String received = "public class aliaspkg {\n public static void receive(com.wm.data.IData p) throws Exception {\n"
                + "  com.wm.data.IData m = com.wm.data.IDataUtil.getIData(p.getCursor(), \"JMSMessage\");\n"
                + "  java.nio.file.Files.writeString(new java.io.File(com.wm.app.b2b.server.Server.getHomeDir(), \"received.txt\").toPath(),"
                + " com.wm.data.IDataUtil.getString(com.wm.data.IDataUtil.getIData(m.getCursor(), \"body\").getCursor(), \"string\"));\n }\n}\n";
        for (String[] code : new String[][] {{source.resolve("packages/AliasPkg").toString(), sftpAliases},
                {dir.resolve("target/packages/AliasPkg").toString(), received}}) {
            Path src = Files.createDirectories(Path.of(code[0], "code/source")).resolve("aliaspkg.java");
            Files.writeString(src, code[1]);
            assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"), "-d",
                    Files.createDirectories(Path.of(code[0], "code/classes")).toString(), src.toString()));
        }
        long end = System.currentTimeMillis() + 30_000;
        while (!Files.readString(dir.resolve("sftp.txt")).contains("listening") && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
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
        assertTrue(text.contains("Successfully extracted 2 isproperty"), text);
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
        for (String looked : new String[] {"isjndialias", "isglobalvariable", "issftpserveralias", "issftpuseralias", "isldapdirectory"}) {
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
    void autoDeployTakesAChecksumFileEndingInANewline() throws Exception {
        Path drop = Files.createDirectories(dir.resolve("target/replicate/autodeploy"));
        // the other auto-deploy case's package, installed already, is not installed again
        Files.deleteIfExists(drop.resolve("Sample.zip"));
        try (java.util.zip.ZipOutputStream zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(drop.resolve("Checked.zip")))) {
            zip.putNextEntry(new java.util.zip.ZipEntry("manifest.v3"));
            zip.write("<Values version=\"2.0\"><value name=\"enabled\">yes</value></Values>\n".getBytes(StandardCharsets.UTF_8));
        }
        byte[] sha = java.security.MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(drop.resolve("Checked.zip")));
        Files.writeString(drop.resolve("Checked.zip.sha256"), java.util.HexFormat.of().formatHex(sha) + "\n");
        new AutoPackageDeployer().run();
        // the dropped files and the archive in replicate/archive would disturb the other auto-deploy case
        File[] archived = com.wm.app.b2b.server.Server.getPkgArchiveDir().listFiles((d, n) -> n.startsWith("Checked.zip_"));
        Files.delete(drop.resolve("Checked.zip"));
        Files.delete(drop.resolve("Checked.zip.sha256"));
        assertEquals(1, archived.length, BehindLicence.log(dir.resolve("target")));
        archived[0].delete();
        long end = System.currentTimeMillis() + 30_000;
        while (!PackageManager.isEnabled("Checked") && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertTrue(PackageManager.isEnabled("Checked"), BehindLicence.log(dir.resolve("target")));
    }

    @Test
    void deploysRemoteServerAndRegistryAliasesThenDeletesThem() throws Exception {
        asAdministrator();
        CompositeConfig cfg = new CompositeConfig(out.resolve("isconfiguration.acdl").toFile());
        Path work = Files.createDirectories(dir.resolve("work-aliases"));
        List<String> types = List.of("isremoteserveralias", "isregistryalias");
        for (String port : new String[] {"5556", "5557"}) {
            List<AcdlReportMessage> messages;
            try (InputStream zip = Files.newInputStream(out.resolve("isconfiguration.zip"))) {
                messages = new DeployerProcessor(new ArrayList<>(types)).deploy(work.toString(), zip, cfg, false);
            }
            assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Successfully deployed 1 isremoteserveralias")), messages.toString());
            assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Successfully deployed 1 isregistryalias")), messages.toString());
            Values other = new ValuesRegistry(dir.resolve("target/config/remote.cnf").toFile()).getValues("other");
            assertEquals(port, other.getString("port"));
            // the second deploy substitutes the alias's port and password
            for (var p : cfg.getComponents("isremoteserveralias").get(0).getProperties()) {
                p.setValue(p.getName().equals("port") ? "5557" : p.getName().equals("pass") ? "s3cret" : p.getValue());
            }
        }
        Values other = new ValuesRegistry(dir.resolve("target/config/remote.cnf").toFile()).getValues("other");
        assertEquals("s3cret", OutboundPasswordManager.retrievePassword(other.getString("handle")).toString());
        assertNull(other.get("pass"));
        assertEquals("8500", new ValuesRegistry(dir.resolve("target/config/microservices/registry.cnf").toFile())
                .getValues("consul").getString("port"));

        DeployerProcessor processor = new DeployerProcessor(new ArrayList<>(types));
        IData[] assets = {IDataFactory.create(new Object[][] {{"type", "isremoteserveralias"}, {"id", "RemoteServerAlias.other"}}),
                IDataFactory.create(new Object[][] {{"type", "isregistryalias"}, {"id", "RegistryAlias.consul"}})};
        processor.checkIfAssetExists(assets);
        for (IData asset : assets) {
            assertEquals("true", IDataUtil.getString(asset.getCursor(), "exists"));
        }
        processor.deleteAssets(List.of(Map.of("type", "isremoteserveralias", "id", "RemoteServerAlias.other"),
                Map.of("type", "isregistryalias", "id", "RegistryAlias.consul")), false);
        processor.checkIfAssetExists(assets);
        for (IData asset : assets) {
            assertEquals("false", IDataUtil.getString(asset.getCursor(), "exists"));
        }
        assertNull(OutboundPasswordManager.retrievePassword(other.getString("handle")));
    }

    @Test
    void brokerSettingsCarryTheKeystoreNamedRelativeToTheServerRoot() throws Exception {
        Path home = dir.resolve("brokerhome");
        Files.write(Files.createDirectories(home.resolve("config")).resolve("broker.p12"), new byte[] {1, 2, 3});
        IData endPoint = IDataFactory.create(new Object[][] {{"brokerHost", "localhost:6849"}, {"certfile", "config/broker.p12"}});
        IData factory = IDataFactory.create(new Object[][] {{"ENDPOINTS", IDataFactory.create(new Object[][] {{"DEFAULT_ENDPOINT", endPoint}})}});
        IData dispatch = IDataFactory.create(new Object[][] {{"TRANSPORTPROPERTIES",
                IDataFactory.create(new Object[][] {{"BROKERTRANSPORTFACTORY", factory}})}});
        try (java.io.OutputStream os = Files.newOutputStream(home.resolve("config/dispatch.cnf"))) {
            new IDataXMLCoder().encode(os, dispatch);
        }
        List<AcdlReportMessage> messages = new ArrayList<>();
        Path work = dir.resolve("brokerwork");
        assertEquals(1, new BrokerDeployerImpl().extract(new FileHandler(home.toString(), work.toString()), messages).size(),
                messages.toString());
        try (var files = Files.list(work.resolve("broker"))) {
            String archived = Files.readString(files.findFirst().orElseThrow());
            assertTrue(archived.contains(BrokerDeployerImpl.BROKER_KEYSTORE_CONTENT), archived);
        }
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

    static InMemoryDirectoryServer directory;
    static PrivateKey issuerKey;
    static X509Certificate issuerCert;
    /** The security assets' types, each deployed as one component. */
    static final String[] SECURITY = {"isjwttrustedissuers", "isjwtissercertificatemappings", "isjwtissuerskewmappings",
        "isjwtglobalclaimsettings", "issamlissuer", "isldapdirectory", "isclientcerts", "isaccountlockingsettings",
        "iscsrfguardconfig", "iskerberosconfig", "iskeystorealias", "istruststorealias"};

    /**
     * The source home's security settings: an issuer's key pair (keytool), a trusted JWT issuer
     * mapped to its certificate in the truststore alias jwtIssuers, with a skew,
     * the JWT global settings, a SAML issuer, an LDAP directory (in memory, on loopback), the
     * certificate mapped to Developer in the embedded database, account locking, the CSRF guard,
     * kerberos.cnf and the issuer's keystore as the keystore alias issuerKeys and the truststore
     * alias jwtIssuers; the source's server takes its users from LDAP, the target's gets that setting by the deploy.
     */
    static void securityAssets(Path source) throws Exception {
        Path config = source.resolve("config");
        Path jks = config.resolve("issuer.jks");
        BehindLicence.keytool("-genkeypair", "-alias", "issuer", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=test-issuer",
                "-validity", "2", "-storetype", "JKS", "-keystore", jks.toString(), "-storepass", "changeit", "-keypass", "changeit");
        KeyStore ks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks.toFile())) {
            ks.load(in, "changeit".toCharArray());
        }
        issuerKey = (PrivateKey) ks.getKey("issuer", "changeit".toCharArray());
        issuerCert = (X509Certificate) ks.getCertificate("issuer");
        IDataXMLCoder coder = new IDataXMLCoder();
        coder.writeToFile(config.resolve("jwt/jwt.cnf").toFile(), IDataFactory.create(new Object[][] {
            {"trustedIssuers", new IData[] {IDataFactory.create(new Object[][] {{"issuer", "test-issuer"}})}},
            {"issuerCertificateMappings", new IData[] {IDataFactory.create(new Object[][] {{"issuer", "test-issuer"},
                {"truststoreAlias", "jwtIssuers"}, {"certificateAlias", "issuer"}})}},
            {"issuerSkewMappings", new IData[] {IDataFactory.create(new Object[][] {{"issuer", "test-issuer"}, {"maxIssuerSkew", "30"}})}},
            {"globalSettings", IDataFactory.create(new Object[][] {{"audience", "deploy-test"}, {"maxGlobalSkew", "20"}})}}));
        coder.writeToFile(config.resolve("security/saml/trusted_saml_issuers.cnf").toFile(), IDataFactory.create(new Object[][] {
            {"test-idp", IDataFactory.create(new Object[][] {{"IssuerName", "test-idp"}, {"TruststoreAlias", "jwtIssuers"},
                {"CertAlias", "issuer"}, {"ClockSkew", 30}})}}));
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 0, null));
        directory = new InMemoryDirectoryServer(cfg);
        directory.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
        directory.add("dn: uid=lena,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lena", "cn: Lena", "sn: L",
                "userPassword: Lena12345!");
        directory.startListening();
        coder.writeToFile(config.resolve("ldap.cnf").toFile(), IDataFactory.create(new Object[][] {{"ConfiguredServers", new IData[] {
            IDataFactory.create(new Object[][] {{"url", "ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com"},
                {"uidprop", "uid"}, {"userrootdn", "ou=people"}, {"useaf", "false"}})}}}));
        String db = "jdbc:derby:" + source.resolve("db/embedded");
        try (Connection c = DriverManager.getConnection(db, "APP", "APP");
                PreparedStatement ps = c.prepareStatement("INSERT INTO IS_CERTIFICATE_MAP (ISSUER_SERIAL_NUM, CERT_USAGE, CERT_USER,"
                        + " CERT_BYTES, CERT_EXPIRATION, CTRL_INSERT_DT) VALUES (?, ?, ?, ?, ?, ?)")) {
            Object[] values = {"test-issuer", CertificateMapEntry.CERT_USAGE_SSL, "Developer", issuerCert.getEncoded(),
                new Timestamp(issuerCert.getNotAfter().getTime()), new Timestamp(System.currentTimeMillis())};
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            assertEquals(1, ps.executeUpdate());
        }
        assertThrows(SQLException.class, () -> DriverManager.getConnection(db + ";shutdown=true"));
        coder.writeToFile(config.resolve("accountLockingSettings.cnf").toFile(), IDataFactory.create(new Object[][] {
            {"isEnabled", "true"}, {"maximumLoginAttempts", "4"}, {"timeInterval", "10"}, {"timeIntervalUnit", "Minutes"},
            {"blockDuration", "5"}, {"blockDurationUnit", "Minutes"}, {"appliesToUsers", "allUsers"}}));
        coder.writeToFile(config.resolve("security/csrf/csrfguard.cnf").toFile(), IDataFactory.create(new Object[][] {
            {"isEnabled", "false"}, {"denialAction", "REDIRECT"}, {"excludedUserAgents", "deploy-agent"}}));
        Files.writeString(config.resolve("kerberos.cnf"), "java.security.krb5.realm=EXAMPLE.COM\njava.security.krb5.kdc=localhost\n");
        assertEquals(0, run(IssuerStores.class.getName(), dir.resolve("stores.txt"), "watt.server.homeDir=" + source, "jks=" + jks));
    }

    /**
     * The keystore alias issuerKeys and the truststore alias jwtIssuers of the keystore in "jks", in
     * the home that watt.server.homeDir names, made through its keystore manager with their password
     * as the administrator makes them (a process of its own, with that home's password store).
     */
    public static class IssuerStores {
        public static void main(String[] args) throws Exception {
            com.wm.app.b2b.server.OutboundPasswordAdministrator.initWithAbsolutePathnames(com.wm.app.b2b.server.Server.getConfDir());
            IData in = IDataFactory.create(new Object[][] {{"keyStoreName", "issuerKeys"}, {"keyStoreType", "JKS"},
                {"keyStoreLocation", System.getProperty("jks")}, {"keyStorePassword", "changeit"}});
            ISKeyStoreManager.getInstance().createKeyStore(in);
            IDataUtil.put(in.getCursor(), "keyStoreName", "jwtIssuers");
            ISKeyStoreManager.getInstance().createTrustStore(in);
        }
    }

    /** A consumer web service endpoint alias orders_ws over HTTP in the source home's config/wsendpoints.cnf. */
    static void wsEndpointAlias(Path source) throws Exception {
        assertEquals(0, run(ConsumerEndpoint.class.getName(), dir.resolve("wsendpoint.txt"), "home=" + source),
                Files.readString(dir.resolve("wsendpoint.txt")));
    }

    /** Adds the alias through the endpoint manager of the home that system property "home" names (a process of its own). */
    public static class ConsumerEndpoint {
        public static void main(String[] args) throws Exception {
            WSEndpointManagerFacade.initializeEndpointManager(new File(System.getProperty("home"), "config"), false);
            WSEndpointManagerFacade.addEndpoint("orders_ws", null, "orders", WSEndpoint.CONSUMER, new WSEndpoint.HTTPTransportInfo(
                    WSEndpoint.TransportInfo.TransportType.HTTP, new Values(new Object[][] {{"host", "127.0.0.1"}, {"port", "5599"}})),
                    null, null, null, null);
        }
    }

    @Test
    void deploysProxyServerWebServiceEndpointAndURLAliasesThenDeletesThem() throws Exception {
        asAdministrator();
        CompositeConfig cfg = new CompositeConfig(out.resolve("isconfiguration.acdl").toFile());
        String[] types = {"isproxyserveralias", "iswsendpointalias", "isurlalias"};
        List<AcdlReportMessage> messages;
        // these types alone, so that the other tests find the target as they expect it
        try (InputStream zip = Files.newInputStream(out.resolve("isconfiguration.zip"))) {
            messages = new DeployerProcessor(new ArrayList<>(List.of(types))).deploy(Files.createTempDirectory(dir, "work").toString(),
                    zip, cfg, false);
        }
        for (String type : types) {
            assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Successfully deployed 1 " + type + ".")), type + messages);
        }
        assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR), messages.toString());
        // each is in the target's file as its readers read it, the proxy alias's password under its handle
        Values proxy = ISProxyManager.getProxyDetails("deployedProxy");
        assertEquals("proxy.example", proxy.getString("host"));
        assertEquals(3128, proxy.get("port"));
        String handle = proxy.getString("handle");
        assertEquals("pp", ISProxyManager.getProxyPassword(handle));
        WSEndpoint endpoint = WSEndpointManagerFacade.getConsumerEndpoint("orders_ws", WSEndpoint.TransportInfo.TransportType.HTTP);
        assertEquals("5599", ((WSEndpoint.HTTPTransportInfo) endpoint.getTransportInfo()).getPort());
        Path urlAliases = dir.resolve("target/config/urlalias.cnf");
        assertEquals(Files.readString(source.resolve("config/urlalias.cnf")), Files.readString(urlAliases));
        // the server-level alias is live: a request's path resolves to its target, as HTTPState resolves it
        assertEquals("invoke/sample.math/addInts", URLAliasAdmin.resolveUrlAlias("sum", null));

        List<Map<String, String>> ids = assets(cfg, types);
        messages = new DeployerProcessor().deleteAssets(ids, false);
        assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR), messages.toString());
        assertNull(ISProxyManager.getProxyDetails("deployedProxy"));
        assertNull(ISProxyManager.getProxyPassword(handle));
        assertNull(WSEndpointManagerFacade.getConsumerEndpoint("orders_ws", WSEndpoint.TransportInfo.TransportType.HTTP));
        assertFalse(Files.readString(dir.resolve("target/config/wsendpoints.cnf")).contains("orders_ws"));
        assertFalse(Files.exists(urlAliases) && Files.readString(urlAliases).contains("sum"));
        assertEquals("sum", URLAliasAdmin.resolveUrlAlias("sum", null));
        // again: the aliases are gone, and the deployer says so
        messages = new DeployerProcessor().deleteAssets(ids, false);
        assertEquals(3, messages.stream().filter(m -> m.toString().contains("does not exist, cannot delete asset")).count(),
                messages.toString());
    }

    /** Deploys the run-time configuration exported into the folder into this server as the administrator. */
    static List<AcdlReportMessage> deployRunTime(Path export, CompositeConfig cfg) throws Exception {
        asAdministrator();
        Path work = Files.createTempDirectory(dir, "work");
        try (InputStream zip = Files.newInputStream(export.resolve("isconfiguration.zip"))) {
            return new DeployerProcessor().deploy(work.toString(), zip, cfg, false);
        }
    }

    /** The export's components of these types, as assets to delete. */
    static List<Map<String, String>> assets(CompositeConfig cfg, String... types) {
        List<Map<String, String>> assets = new ArrayList<>();
        for (String type : types) {
            for (ComponentConfig c : cfg.getComponents(type)) {
                assets.add(Map.of("type", type, "id", c.getName()));
            }
        }
        return assets;
    }

    /** A JWT of the issuer for the audience of the global settings, signed in as a bearer token. */
    static String signInWithJWT(String subject) throws Exception {
        SignedJWT t = new SignedJWT(new JWSHeader(JWSAlgorithm.RS256), new JWTClaimsSet.Builder().issuer("test-issuer").subject(subject)
                .audience("deploy-test").expirationTime(new Date(System.currentTimeMillis() + 300_000)).build());
        t.sign(new RSASSASigner(issuerKey));
        InvokeState.setCurrentState(new InvokeState());
        return AuthenticationManager.authenticate(ISCredentials.create("Bearer", t.serialize().toCharArray(), null, null, null,
                "invoke/sample.math/addInts", null), null, null).getName();
    }

    @Test
    void deploysTheSecurityAssetsAndUpdatesThemOnASecondDeploy() throws Exception {
        assertEquals(0, exported, exportText);
        CompositeConfig cfg = new CompositeConfig(out.resolve("isconfiguration.acdl").toFile());
        // a target without the issuer (an earlier deploy may have brought it): its mappings arrive with it
        new DeployerProcessor().deleteAssets(assets(cfg, "isjwttrustedissuers", "isjwtissercertificatemappings", "isjwtissuerskewmappings"), false);
        for (int round = 0; round < 2; round++) {
            List<AcdlReportMessage> messages = deployRunTime(out, cfg);
            for (String type : SECURITY) {
                assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Successfully deployed 1 " + type + ".")), type + messages);
            }
            assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR), messages.toString());
            assertFalse(BehindLicence.log(dir.resolve("target")).contains("Unknown service"));
        }
        // no issuer, directory or mapping twice
        IData issuers = IDataFactory.create();
        JWTConfigManager.getInstance().listIssuers(issuers);
        assertEquals(1, IDataUtil.getIDataArray(issuers.getCursor(), "trustedIssuers").length);
        assertEquals(1, LDAPUserManagerV2.getInstance().getConfiguredServers().size());
        assertEquals(1, JWTConfigManager.getInstance().getMappingsForIssuer("test-issuer").size());
        assertEquals(1, CertificateMapper.current().listMappings().length);

        // on this server: a JWT of the issuer, the directory's user and the mapped certificate sign in
        assertEquals("Administrator", signInWithJWT("Administrator"));
        assertEquals("lena", AuthenticationManager.authenticate(ISCredentials.create("lena", "Lena12345!".toCharArray()), null, null).getName());
        assertEquals("Developer", CertificateMapper.current().getMapping(issuerCert, CertificateMapEntry.CERT_USAGE_SSL).getName());
        assertEquals(4, AccountLockingManager.getInstance().getAccountLockingSetting().getMaximumLoginAttempts());
        assertEquals("REDIRECT", CSRFGuardManager.getInstance().getActionToPerform());
        assertTrue(CSRFGuardManager.getInstance().isAgentAllowed("deploy-agent/1.0"));
        assertNotNull(SAMLIssuerUtil.getSAMLIssuer("test-idp"));
        assertEquals(30, JWTConfigManager.getInstance().getSkewForIssuer("test-issuer"));
        assertEquals("deploy-test", JWTConfigManager.getInstance().getAudienceValue());
        Path config = dir.resolve("target/config");
        assertTrue(Files.readString(config.resolve("kerberos.cnf")).contains("java.security.krb5.realm=EXAMPLE.COM"));
        assertTrue(Files.readString(config.resolve("ldap.cnf")).contains("ldap://localhost:" + directory.getListenPort()));
        assertTrue(Files.readString(config.resolve("accountLockingSettings.cnf")).contains(">4<"));
        assertTrue(Files.readString(config.resolve("security/csrf/csrfguard.cnf")).contains("REDIRECT"));
    }

    @Test
    void deletesTheSecurityAssets() throws Exception {
        CompositeConfig cfg = new CompositeConfig(out.resolve("isconfiguration.acdl").toFile());
        deployRunTime(out, cfg);
        List<Map<String, String>> assets = assets(cfg, SECURITY);
        List<AcdlReportMessage> messages = new DeployerProcessor().deleteAssets(assets, false);
        assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR), messages.toString());
        JWTConfigManager jwt = JWTConfigManager.getInstance();
        assertFalse(jwt.issuerExists("test-issuer"));
        assertTrue(jwt.getMappingsForIssuer("test-issuer").isEmpty());
        assertNull(jwt.getSkewForIssuer("test-issuer"));
        assertNull(SAMLIssuerUtil.getSAMLIssuer("test-idp"));
        assertTrue(LDAPUserManagerV2.getInstance().getConfiguredServers().isEmpty());
        assertNull(CertificateMapper.current().getMapping(issuerCert, CertificateMapEntry.CERT_USAGE_SSL));
        assertFalse(AccountLockingManager.getInstance().getAccountLockingSetting().isEnabled());
        assertFalse(CSRFGuardManager.getInstance().isCSRFGuardConfigured());
        assertFalse(List.of(ISKeyStoreManager.getInstance().listKeyStoreNames()).contains("issuerKeys"));
        assertFalse(List.of(ISKeyStoreManager.getInstance().listTrustStoreNames()).contains("jwtIssuers"));
        Path config = dir.resolve("target/config");
        assertFalse(Files.readString(config.resolve("kerberos.cnf")).contains("krb5"));
        assertFalse(Files.readString(config.resolve("jwt/jwt.cnf")).contains("test-issuer"));
        assertFalse(Files.readString(config.resolve("ldap.cnf")).contains("ldap://"));
        assertFalse(Files.exists(config.resolve("security/keystore/jwtissuers_ts_config.xml")));

        // an issuer that this server does not hold: the manager's own message
        messages = new DeployerProcessor().deleteAssets(List.of(Map.of("type", "isjwttrustedissuers", "id", "JWTTrustedIssuer.test-issuer")), false);
        assertTrue(messages.stream().anyMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR
                && m.toString().contains("Issuer \"test-issuer\" does not exist.")), messages.toString());
    }

    @Test
    void connectionAliasesAreDeployedUpdatedAndWork() throws Exception {
        // the first deploy creates them (or updates them where another test deployed them), the second updates them
        for (int i = 0; i < 2; i++) {
            List<AcdlReportMessage> messages = deployRunTime(out, new CompositeConfig(out.resolve("isconfiguration.acdl").toFile()));
            for (String type : new String[] {"isjndialias", "isjmsalias", "ismqttalias", "issftpserveralias", "issftpuseralias"}) {
                assertTrue(messages.stream().anyMatch(m -> m.toString().contains("Successfully deployed 1 " + type + ".")), messages.toString());
            }
            assertTrue(messages.stream().noneMatch(m -> m.toString().contains("Unknown service")), messages.toString());
        }
        // the JMS alias sends what the trigger of AliasPkg gets
        IData text = IDataFactory.create(new Object[][] {{"string", "through the deployed alias"}});
        com.wm.app.b2b.server.jms.producer.ProducerFacade.send("deployedJms", "DQ", 0, null, null, text, false);
        Path received = dir.resolve("target/received.txt");
        long end = System.currentTimeMillis() + 20_000;
        while (!Files.exists(received) && System.currentTimeMillis() < end) {
            Thread.sleep(200);
        }
        assertEquals("through the deployed alias", Files.readString(received), BehindLicence.log(dir.resolve("target")));
        // the JNDI alias looks up, the MQTT alias is listed, the SFTP user alias lists the server's folder
        IData lookup = Service.doInvoke("wm.server.jndi", "testJNDILookup", IDataFactory.create(new Object[][] {{"jndiAliasName", "amq"}}));
        assertEquals("success", IDataUtil.getString(lookup.getCursor(), "test"));
        IData[] mqtt = IDataUtil.getIDataArray(Service.doInvoke("wm.server.mqtt", "getConnectionAliasReport", IDataFactory.create()).getCursor(),
                "aliasDataList");
        assertEquals("deployedMq", IDataUtil.getString(mqtt[0].getCursor(), "name"));
        com.jcraft.jsch.Session session = com.wm.app.b2b.server.sftp.client.SFTPClientManager.getInstance().login("ann");
        com.jcraft.jsch.ChannelSftp sftp = (com.jcraft.jsch.ChannelSftp) session.openChannel("sftp");
        sftp.connect();
        assertEquals(1, sftp.ls("listed.txt").size());
        session.disconnect();
    }

    @Test
    void deletedConnectionAliasesLeaveTheTargetAndItsFiles() throws Exception {
        deployRunTime(out, new CompositeConfig(out.resolve("isconfiguration.acdl").toFile()));
        // a Broker messaging alias of the target, changed to configured: the dispatcher saves its settings through
        // wm.server.dispatcher.adminui:setBrokerSettings
        var messaging = com.wm.app.b2b.server.dispatcher.DispatchFacade.getRuntimeConfiguration();
        var brokerType = com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias.TYPE.BROKER;
        IData broker = Service.doInvoke("wm.server.dispatcher", "getBrokerSettings", IDataFactory.create());
        IDataUtil.put(broker.getCursor(), "aliasName", "IS_BROKER_CONNECTION");
        messaging.createConnectionAlias(brokerType, broker);
        IDataUtil.put(broker.getCursor(), "BROKERCONFIGURATION", "true");
        messaging.updateConnectionAlias(brokerType, "IS_BROKER_CONNECTION", broker);
        assertFalse(String.valueOf(IDataUtil.getString(broker.getCursor(), "message")).contains("Exception"), broker.toString());
        assertTrue(com.wm.app.b2b.server.dispatcher.Configurator.isBrokerConfiguredPersisted());
        // the user alias first: a server alias that a user alias names is kept
        List<AcdlReportMessage> messages = new DeployerProcessor().deleteAssets(List.of(Map.of("type", "issftpuseralias", "id", "SFTPUserAlias.ann"),
                Map.of("type", "isjmsalias", "id", "JMSAlias.deployedJms")), false);
        messages.addAll(new DeployerProcessor().deleteAssets(List.of(Map.of("type", "issftpserveralias", "id", "SFTPServerAlias.box"),
                Map.of("type", "isjndialias", "id", "JNDIAlias.amq"), Map.of("type", "ismessaging", "id", "MessagingAlias.IS_BROKER_CONNECTION"),
                Map.of("type", "isbrokersettings", "id", "Broker.default")), false));
        assertTrue(messages.stream().noneMatch(m -> m.getMessageType() == AcdlReportMessage.MessageType.ERROR), messages.toString());
        assertEquals(6, messages.stream().filter(m -> m.getMessageType() == AcdlReportMessage.MessageType.DELETE).count(), messages.toString());
        Path config = dir.resolve("target/config");
        assertFalse(com.wm.app.b2b.server.jms.JMSSubsystem.getInstance().getRuntimeConfiguration().doesConnectionAliasExist("deployedJms"));
        assertFalse(Files.readString(config.resolve("jms.cnf")).contains("deployedJms"));
        assertFalse(com.wm.app.b2b.server.jndi.JNDIConfigurationManager.getInstance().containsJNDIConfiguration("amq"));
        assertFalse(Files.exists(config.resolve("jndi/jndi_amq.properties")));
        assertFalse(com.wm.app.b2b.server.sftp.client.SFTPClientManager.getInstance().sftpUserAliasExists("ann"));
        assertFalse(com.wm.app.b2b.server.sftp.client.SFTPClientManager.getInstance().sftpServerAliasExists("box"));
        assertFalse(Files.readString(config.resolve("sftp/sftpServerAliases.cnf")).contains(">box<"));
        assertFalse(Files.readString(config.resolve("sftp/sftpUserAliases.cnf")).contains(">ann<"));
        assertFalse(messaging.doesConnectionAliasExist("IS_BROKER_CONNECTION"));
        assertFalse(Files.readString(config.resolve("messaging.cnf")).contains("IS_BROKER_CONNECTION"));
        assertFalse(com.wm.app.b2b.server.dispatcher.Configurator.isBrokerConfiguredPersisted());
    }

    static Path settingsHome;
    static int guardedPort;
    static String settingsExport;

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
     * configuration exported into settingsOut.
     */
    static void settingsAndPortAssets(Path source) throws Exception {
        settingsHome = dir.resolve("settings");
        BehindLicence.copyTree(source, settingsHome);
        Path config = settingsHome.resolve("config");
        // the source's extended setting stays the other export's
        Files.writeString(config.resolve("server.cnf"), "");
        new IDataXMLCoder().writeToFile(config.resolve("globalVariables.cnf").toFile(), IDataFactory.create(new Object[][] {{"globalVariables", new IData[] {
                IDataFactory.create(new Object[][] {{"key", "greeting"}, {"value", "hi"}, {"isSecure", false}}),
                IDataFactory.create(new Object[][] {{"key", "apiKey"}, {"value", "gvhandle.apiKey"}, {"isSecure", true}})}}}));
        assertEquals(0, run(SecureValue.class.getName(), dir.resolve("secure.txt"), "home=" + settingsHome),
                Files.readString(dir.resolve("secure.txt")));
        Files.writeString(Files.createDirectories(config.resolve("Caching")).resolve("Orders.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<ehcache name=\"Orders\" updateCheck=\"false\">\n  <defaultCache/>\n"
                + "  <cache name=\"byId\" eternal=\"true\" maxEntriesLocalHeap=\"100\"><persistence strategy=\"none\"/></cache>\n</ehcache>\n");
        new IDataXMLCoder().writeToFile(config.resolve("security/enterprisegateway/enterpriseGatewayRules.cnf").toFile(),
                IDataFactory.create(new Object[][] {{"mobileAppDeviceTypes", new String[] {"tablet"}}}));
        new IDataXMLCoder().writeToFile(config.resolve("quiesce.cnf").toFile(), IDataFactory.create(new Object[][] {{"portAlias", "guarded"}, {"auditingDisabled", "true"}}));
        new XMLCoder().writeToFile(config.resolve("reliableMessaging.cnf").toFile(), new Values(new Object[][] {
                {"retransmissionInterval", "7000"}, {"acknowledgementInterval", "3000"}, {"exponentialBackoff", "true"},
                {"inactivityTimeout", "5"}, {"inactivityTimeoutMeasure", "minutes"}, {"sequenceRemovalTimeout", "2"},
                {"sequenceRemovalTimeoutMeasure", "days"}, {"invokeInOrder", "true"}, {"maximumRetransmissionCount", "4"},
                {"houseKeepingInterval", "60000"}, {"storageType", "NONPERSISTENT"}}));
        new IDataXMLCoder().writeToFile(config.resolve("monitor/monitor.cnf").toFile(), IDataFactory.create(new Object[][] {{"maxResults", "500"}, {"indexerThreadCount", "2"},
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
        Path console = dir.resolve("settingsExport.txt");
        assertEquals(0, run(SolutionAssembler.class.getName(), console, "watt.server.homeDir=" + settingsHome, "IS.useRootDir=false",
                "watt.server.deployer.exportType=run", "build.output.dir=" + dir.resolve("settingsOut"),
                "deployer.cipher.keyfile=" + dir.resolve("deployer.key")), Files.readString(console));
        settingsExport = Files.readString(console);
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
        CompositeConfig cfg = new CompositeConfig(dir.resolve("settingsOut/isconfiguration.acdl").toFile());
        String[] types = {"isglobalvariable", "isjdbcdriveralias", "isjdbcpoolalias", "isjdbcfunctionalalias", "iscachemanager",
            "isenterprisegatewayrules", "isquiescesettings", "isreliablemessaging", "isstatsdatacollectorconfig", "isport"};
        for (int round = 0; round < 2; round++) {
            List<AcdlReportMessage> messages = deployRunTime(dir.resolve("settingsOut"), cfg);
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
        List<Map<String, String>> ids = assets(cfg, types);
        ids.removeIf(a -> a.get("type").equals("isport") && !a.get("id").contains("WmPublic"));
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
        // the monitor's server object lists it among its HTTP ports, not its FTP ports
        ISServer server = ISServer.create();
        assertTrue(java.util.Arrays.stream(server.getHTTPPorts()).anyMatch(p -> key.equals(p.getSystemName())));
        assertNull(server.getFTPPorts());
        HTTPPort monitored = (HTTPPort) ISPort.getPort(key);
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
