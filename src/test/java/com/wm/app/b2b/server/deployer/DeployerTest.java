package com.wm.app.b2b.server.deployer;

import static org.junit.jupiter.api.Assertions.*;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.auto.AutoPackageDeployer;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;
import com.wm.util.coder.XMLCoder;
import java.io.File;
import java.io.InputStream;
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
        // the export and the deploy read secure values (the pool's password) with one key
        String key = "deployer.cipher.keyfile=" + dir.resolve("deployer.key");
        System.setProperty("deployer.cipher.keyfile", dir.resolve("deployer.key").toString());
        Path console = dir.resolve("export.txt");
        exported = run(SolutionAssembler.class.getName(), console, "watt.server.homeDir=" + source, "IS.useRootDir=false",
                "watt.server.deployer.packages=Sample", "build.output.dir=" + out, key);
        exportText = Files.readString(console, StandardCharsets.UTF_8);

        BehindLicence.start(dir.resolve("target"));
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
    void refusesAnUnknownPackage() throws Exception {
        Path console = dir.resolve("unknown.txt");
        int rc = run(SolutionAssembler.class.getName(), console, "watt.server.homeDir=" + source, "IS.useRootDir=false",
                "watt.server.deployer.packages=Nothing", "watt.server.deployer.exportType=design", "build.output.dir=" + out);
        assertEquals(0, rc);
        assertTrue(Files.readString(console).contains("[Nothing] is not an Integration Server package."));
        assertFalse(Files.exists(out.resolve("Nothing.zip")));
    }
}
