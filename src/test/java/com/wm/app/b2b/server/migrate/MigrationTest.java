package com.wm.app.b2b.server.migrate;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.migrate.cmd.IntegrationServerCmdLineToolMigrationDriver;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The command-line migration from a made-up older home, run as a user runs it, in a process of its own. */
class MigrationTest {

    @TempDir
    Path dir;

    static final String LISTENERS = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
            + "  <record name=\"HTTPListener@7777\" javaclass=\"com.wm.util.Values\">\n"
            + "    <value name=\"port\">7777</value>\n    <value name=\"enabled\">true</value>\n  </record>\n</Values>\n";

    /** Runs the migration tool with the arguments and the answers on its input; answers exit status and output. */
    String[] migrate(String answers, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), IntegrationServerCmdLineToolMigrationDriver.class.getName()));
        cmd.addAll(List.of(args));
        Path console = dir.resolve("console.txt");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(console.toFile()).start();
        p.getOutputStream().write(answers.getBytes(StandardCharsets.UTF_8));
        p.getOutputStream().close();
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        return new String[] {Integer.toString(p.exitValue()), Files.readString(console, StandardCharsets.UTF_8)};
    }

    Path oldHome() throws Exception {
        Path old = dir.resolve("old");
        Files.createDirectories(old.resolve("lib"));
        Files.createDirectories(old.resolve("config"));
        Files.createDirectories(old.resolve("packages/WmRoot/config"));
        Files.writeString(old.resolve("config/users.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <record name=\"users\" javaclass=\"com.wm.util.Values\">\n    <record name=\"Ann\" javaclass=\"com.wm.util.Values\">\n"
                + "      <value name=\"name\">Ann</value>\n    </record>\n  </record>\n</Values>\n");
        Files.writeString(old.resolve("config/server.cnf"), "watt.server.port=5555\nwatt.old.setting=kept\n");
        Files.writeString(old.resolve("packages/WmRoot/config/listeners.cnf"), LISTENERS);
        return old;
    }

    @Test
    void migratesTheListedConfigurationFiles() throws Exception {
        Path old = oldHome();
        Path dest = dir.resolve("new");
        Files.createDirectories(dest.resolve("config"));
        Files.writeString(dest.resolve("config/server.cnf"), "watt.server.port=5556\n");
        // all configuration files, new defaults, no JDBC aliases, no server id update, start
        String[] r = migrate("A\nN\nn\nn\nn\nn\ny\n", "-srcDir", old.toString(), "-srcVersion", "10.5", "-destDir", dest.toString());
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("Migration ended: 3 events, 0 failed."), r[1]);
        assertTrue(r[1].contains("Migrate the configuration files of Integration Server"), r[1]);
        assertTrue(Files.readString(dest.resolve("config/users.cnf")).contains("Ann"));
        assertEquals(LISTENERS, Files.readString(dest.resolve("packages/WmRoot/config/listeners.cnf")));
        assertTrue(Files.readString(dest.resolve("config/server.cnf")).contains("watt.old.setting=kept"));
    }

    @Test
    void convertsTheOldLogRotateIntervalToMinutes() throws Exception {
        Path old = oldHome();
        Files.writeString(old.resolve("config/server.cnf"), "watt.server.port=5555\nwatt.server.logRotateInterval=3600000\n");
        Path dest = dir.resolve("new");
        Files.createDirectories(dest.resolve("config"));
        Files.writeString(dest.resolve("config/server.cnf"), "watt.server.port=5556\n");
        String[] r = migrate("A\nN\nn\nn\nn\nn\ny\n", "-srcDir", old.toString(), "-srcVersion", "10.5", "-destDir", dest.toString());
        assertEquals("0", r[0], r[1]);
        String cnf = Files.readString(dest.resolve("config/server.cnf"));
        assertTrue(cnf.contains("watt.server.statsLogRotateInterval=60"), cnf);
        assertFalse(cnf.contains("watt.server.logRotateInterval"), cnf);
    }

    @Test
    void movesTheAuditLogsOfAHomeOutsideAnIntegrationServerFolder() throws Exception {
        Path old = oldHome();
        Files.writeString(old.resolve("config/AuditConfig.xml"), "<auditingConfig><logDestinations>\n"
                + "  <logDestination><name>FailedAuditLog</name><uri>file:" + old + "/logs/FailedAudit.log</uri></logDestination>\n"
                + "  <logDestination><name>AuditFSDest</name><uri>dir:logs</uri></logDestination>\n"
                + "</logDestinations></auditingConfig>\n");
        Path dest = dir.resolve("new");
        Files.createDirectories(dest.resolve("config"));
        Files.writeString(dest.resolve("config/server.cnf"), "watt.server.port=5556\n");
        String[] r = migrate("A\nN\nn\nn\nn\nn\ny\n", "-srcDir", old.toString(), "-srcVersion", "10.5", "-destDir", dest.toString());
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains(", 0 failed."), r[1]);
        String audit = Files.readString(dest.resolve("config/AuditConfig.xml"));
        assertTrue(audit.contains("<uri>file:" + dest + "/logs/FailedAudit.log</uri>") && audit.contains("<uri>dir:logs</uri>"), audit);
    }

    @Test
    void migratesJDBCAliasesWithANewPoolURLIntoAHomeNeverStarted() throws Exception {
        Path old = oldHome();
        Path jdbc = Files.createDirectories(old.resolve("config/jdbc"));
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n";
        String tail = "  </record>\n</IDataXMLCoder>\n";
        Files.writeString(Files.createDirectories(jdbc.resolve("pool")).resolve("AuditPool.xml"), head
                + "    <value name=\"alias\">AuditPool</value>\n    <value name=\"driverAlias\">Embedded Database Driver</value>\n"
                + "    <value name=\"dbURL\">jdbc:derby:memory:old;create=true</value>\n"
                + "    <number name=\"maxConns\" type=\"java.lang.Integer\">5</number>\n" + tail);
        Files.writeString(Files.createDirectories(jdbc.resolve("function")).resolve("ISCoreAudit.xml"), head
                + "    <value name=\"alias\">ISCoreAudit</value>\n    <value name=\"connPoolAlias\">AuditPool</value>\n" + tail);
        Files.copy(getClass().getResourceAsStream("/config/jdbc/driver/Embedded Database Driver.xml"),
                Files.createDirectories(jdbc.resolve("driver")).resolve("Embedded Database Driver.xml"));
        Path dest = dir.resolve("new");
        Files.createDirectories(dest.resolve("config"));
        Files.writeString(dest.resolve("config/server.cnf"), "watt.server.port=5556\n");
        // no configuration files; functions, drivers and pools, the pool on a new URL; the server id too
        String[] r = migrate("N\ny\ny\ny\nn\njdbc:derby:memory:new;create=true\nAPP\nsecret\ny\ny\n",
                "-srcDir", old.toString(), "-srcVersion", "10.5", "-destDir", dest.toString());
        assertEquals("0", r[0], r[1]);
        assertTrue(r[1].contains("Migrated config/jdbc/pool/AuditPool.xml"), r[1]);
        assertTrue(r[1].contains(", 0 failed."), r[1]);
        assertFalse(r[1].contains("Cannot initialize the JDBC connections"), r[1]);
        // the destination's offline JDBC start turned the new URL into the pool alias, its password in the vault
        String pool = Files.readString(dest.resolve("config/jdbc/pool/AuditPool.xml"));
        assertTrue(pool.contains("jdbc:derby:memory:new;create=true") && pool.contains("pswdHandle"), pool);
        assertFalse(pool.contains("secret"));
        assertFalse(Files.exists(dest.resolve("config/jdbc/properties/AuditPool.properties")));
        assertTrue(Files.readString(dest.resolve("config/jdbc/function/ISCoreAudit.xml")).contains("exposeFailFast"));
        assertTrue(Files.exists(dest.resolve("config/jdbc/function/ISInternal.xml")));
    }

    @Test
    void givesTheAuditRowsTheNewServerId() throws Exception {
        Path old = oldHome();
        String db = "jdbc:derby:" + dir.resolve("audit");
        try (Connection c = DriverManager.getConnection(db + ";create=true"); Statement s = c.createStatement()) {
            for (String t : new String[] {"WMDOCUMENT", "WMSERVICE", "WMSERVICE4X", "WMSERVICEACTIVITYLOG", "WMSERVICEASSOC", "WMSERVICECUSTOMFLDS"}) {
                s.execute("CREATE TABLE " + t + " (SERVERID VARCHAR(64))");
            }
            s.execute("INSERT INTO WMSERVICE VALUES ('oldhost:5555')");
        }
        assertThrows(SQLException.class, () -> DriverManager.getConnection(db + ";shutdown=true"));
        Path dest = dir.resolve("new");
        Path jdbc = Files.createDirectories(dest.resolve("config/jdbc"));
        Files.writeString(dest.resolve("config/server.cnf"), "watt.server.port=5556\n");
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n";
        String tail = "  </record>\n</IDataXMLCoder>\n";
        Files.writeString(Files.createDirectories(jdbc.resolve("pool")).resolve("AuditPool.xml"), head
                + "    <value name=\"alias\">AuditPool</value>\n    <value name=\"driverAlias\">Embedded Database Driver</value>\n"
                + "    <value name=\"dbURL\">" + db + "</value>\n" + tail);
        Files.writeString(Files.createDirectories(jdbc.resolve("function")).resolve("ISCoreAudit.xml"), head
                + "    <value name=\"alias\">ISCoreAudit</value>\n    <value name=\"connPoolAlias\">AuditPool</value>\n" + tail);
        Files.copy(getClass().getResourceAsStream("/config/jdbc/driver/Embedded Database Driver.xml"),
                Files.createDirectories(jdbc.resolve("driver")).resolve("Embedded Database Driver.xml"));
        // no configuration files, no JDBC aliases; the server id, from oldhost to newhost
        String[] r = migrate("N\nn\nn\nn\ny\ny\n", "-srcDir", old.toString(), "-srcVersion", "10.5", "-destDir", dest.toString(),
                "-oldHostName", "oldhost", "-newHostName", "newhost");
        assertEquals("0", r[0], r[1]);
        try (Connection c = DriverManager.getConnection(db); Statement s = c.createStatement();
                ResultSet rs = s.executeQuery("SELECT SERVERID FROM WMSERVICE")) {
            assertTrue(rs.next());
            assertEquals("newhost:5556", rs.getString(1), r[1]);
        }
    }

    @Test
    void rebasesTheWrapperConfigurationOntoTheNewInstallation() throws Exception {
        Path old = dir.resolve("sag"), dest = dir.resolve("sag2");
        for (Path root : new Path[] {old, dest}) {
            Files.createDirectories(root.resolve("IntegrationServer/lib"));
            Files.createDirectories(root.resolve("IntegrationServer/instances/default/config"));
            Files.createDirectories(root.resolve("profiles/IS_default/configuration"));
        }
        Files.writeString(old.resolve("profiles/IS_default/configuration/custom_wrapper.conf"), "wrapper.java.command=" + old + "/jvm/bin/java\n");
        Files.writeString(dest.resolve("profiles/IS_default/configuration/custom_wrapper.conf"), "");
        // no configuration files, no JDBC aliases, no JAAS; the wrapper configuration; no server id; start
        String[] r = migrate("N\nn\nn\nn\nn\ny\nn\ny\n", "-srcDir", old.toString(), "-srcVersion", "10.5",
                "-destDir", dest.resolve("IntegrationServer").toString(), "-instanceName", "default");
        assertTrue(r[1].contains("The wrapper configuration was migrated."), r[1]);
        String conf = Files.readString(dest.resolve("profiles/IS_default/configuration/custom_wrapper.conf"));
        assertTrue(conf.contains("wrapper.java.command=" + dest + "/jvm/bin/java\n"), conf);
    }

    @Test
    void refusesSilentRunsWithoutAnswersAndSourcesWithoutAVersion() throws Exception {
        Path old = oldHome();
        String[] r = migrate("", "-silent", "-srcDir", old.toString(), "-srcVersion", "10.5");
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("A silent migration needs -importFile"), r[1]);

        r = migrate("", "-srcDir", old.toString(), "-destDir", dir.toString());
        assertEquals("1", r[0]);
        assertTrue(r[1].contains("cannot be read; give it with -srcVersion"), r[1]);
    }
}
