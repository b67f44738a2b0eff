package com.wm.app.b2b.server.migrate;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.migrate.cmd.IntegrationServerCmdLineToolMigrationDriver;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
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
        assertTrue(Files.readString(dest.resolve("config/users.cnf")).contains("Ann"));
        assertEquals(LISTENERS, Files.readString(dest.resolve("packages/WmRoot/config/listeners.cnf")));
        assertTrue(Files.readString(dest.resolve("config/server.cnf")).contains("watt.old.setting=kept"));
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
