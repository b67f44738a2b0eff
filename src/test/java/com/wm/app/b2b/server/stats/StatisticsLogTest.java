package com.wm.app.b2b.server.stats;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.testing.BehindLicence;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The started server's statistics poll writes logs/stats.csv through the default Stat Event handler. */
class StatisticsLogTest {

    @TempDir
    Path home;

    @Test
    void statsFileGrowsEachPoll() throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.stats.pollTime=1\n");
        BehindLicence.start(home);
        try {
            Path csv = home.resolve("logs/stats.csv");
            long end = System.currentTimeMillis() + 20_000;
            while ((!Files.exists(csv) || Files.readAllLines(csv).size() < 3) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(Files.readAllLines(csv).size() >= 3, BehindLicence.log(home));
            String log = BehindLicence.log(home);
            assertFalse(log.substring(log.indexOf("Initialization completed")).contains("Exception"), log);
        } finally {
            BehindLicence.stop();
        }
    }
}
