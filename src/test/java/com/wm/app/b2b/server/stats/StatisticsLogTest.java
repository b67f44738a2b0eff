package com.wm.app.b2b.server.stats;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started server's statistics poll writes logs/stats.csv through the default Stat Event
 * handler; with the metering simulator on, a top-level invoke logs its simulated metrics, but not
 * one of the server's system packages. The metrics service answers the statistics as Prometheus text.
 */
class StatisticsLogTest {

    @TempDir
    Path home;

    @Test
    void statsFileGrowsEachPollAndInvokesAreMetered() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"),
                "watt.server.stats.pollTime=1\nwatt.server.metering.simulator.enabled=true\n");
        int port = BehindLicence.start(home);
        try {
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            Service.doInvoke("wm.server", "ping", IDataFactory.create());
            Service.doInvoke("sample.math", "addInts", IDataFactory.create(new Object[][] {{"num1", "1"}, {"num2", "2"}}));
            Path csv = home.resolve("logs/stats.csv");
            long end = System.currentTimeMillis() + 20_000;
            while ((!Files.exists(csv) || Files.readAllLines(csv).size() < 3) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(Files.readAllLines(csv).size() >= 3, BehindLicence.log(home));
            String log = BehindLicence.log(home);
            assertTrue(log.contains("Simulated metering metrics for service: sample.math:addInts"), log);
            // the server's system packages are left out of metering (packages.cnf), and both exception lists are found
            assertFalse(log.contains("Simulated metering metrics for service: wm.server:ping"), log);
            assertFalse(log.contains("[ISS.0014.0067C]"), log);
            assertFalse(log.substring(log.indexOf("Initialization completed")).contains("Exception"), log);
            // the Prometheus text of these statistics, as the metrics alias answers it
            BehindLicence.Response metrics = BehindLicence.get(port, BehindLicence.adminSession(), "/invoke/wm.server.query:getPrometheusStats");
            assertTrue(metrics.body.contains("sag_is_service_number_access{service=\"SAMPLE.MATH:ADDINTS\"} 1 "), metrics.toString());
            assertTrue(metrics.body.contains("# TYPE sag_is_uptime_seconds counter\nsag_is_uptime_seconds "), metrics.body);
        } finally {
            BehindLicence.stop();
        }
    }
}
