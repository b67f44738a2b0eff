/*
 * Starts a server whose JDBC configuration points the ISInternal function at a pool whose driver
 * class cannot be loaded. It checks that the server still runs while the log says no pool is
 * configured for ISInternal and that the scheduler is not running. Unlike the other tests, no
 * example home is copied, so the home holds only these JDBC files. The server is stopped in
 * finally.
 */
package com.wm.app.b2b.server.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A home whose ISInternal function gets no pool. */
class SchedulerWithoutPoolTest {

    @TempDir
    Path home;

    @Test
    void serverStartsAndTheSchedulerSaysWhy() throws Exception {
        // the pool's driver cannot be loaded, so ISInternal gets no pool
        Path jdbc = home.resolve("config/jdbc");
        // Each XML file is head, its values, then tail; the function file names the pool, the pool
        // names the driver alias, and the driver names a class that cannot be loaded.
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n";
        String tail = "  </record>\n</IDataXMLCoder>\n";
        // The driver, pool and function directories are created first, since Files.writeString
        // does not create parent directories.
        for (String d : new String[] {"driver", "pool", "function"}) {
            Files.createDirectories(jdbc.resolve(d));
        }
        Files.writeString(jdbc.resolve("driver/Missing Driver.xml"), head + "    <value name=\"alias\">Missing Driver</value>\n"
                + "    <value name=\"jdbcDriver\">no.such.Driver</value>\n" + tail);
        Files.writeString(jdbc.resolve("pool/Some Pool.xml"), head + "    <value name=\"alias\">Some Pool</value>\n"
                + "    <value name=\"dbURL\">jdbc:nosuch:db</value>\n    <value name=\"driverAlias\">Missing Driver</value>\n" + tail);
        Files.writeString(jdbc.resolve("function/ISInternal.xml"), head + "    <value name=\"alias\">ISInternal</value>\n"
                + "    <value name=\"connPoolAlias\">Some Pool</value>\n" + tail);
        try {
            BehindLicence.start(home);
            assertTrue(Server.isRunning());
            assertTrue(BehindLicence.logs(home, "No JDBC pool is configured for the ISInternal function."));
            assertTrue(BehindLicence.logs(home, "The scheduler is not running."));
        } finally {
            BehindLicence.stop();
        }
    }
}
