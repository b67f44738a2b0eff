package com.zallador.is.dynamicvariables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.util.Config;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * application.properties applied as the start applies it past the licence check (the refused key
 * keeps processDynamicVariables from getting there, so the test runs what it runs next).
 */
@TestMethodOrder(MethodOrderer.MethodName.class) // the log of the dynamic variables opens once, in the first test's home
class DynamicVariablesTest {

    @TempDir
    Path home;

    @Test
    void settingsGoIntoServerCnfAndAnUnknownGroupIsLogged() throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.port=5555\n");
        Files.writeString(home.resolve("application.properties"), "settings.watt.server.x=$env{HOME}\nnosuch.thing.y=1\n");
        Resources r = new Resources(home.toFile(), true);
        com.wm.app.b2b.server.Server.setResources(r);
        DynamicVariablesLogger.init(r.getLogDir(), new String[0]);
        DynamicVariablesManager.delayedInit(r);
        String cnf = Files.readString(home.resolve("config/server.cnf"));
        String log = Files.readString(home.resolve("logs/dynamicVariables.log"));
        assertTrue(cnf.contains("watt.server.x=" + System.getenv("HOME")), cnf + log);
        assertTrue(log.contains("No processor found for the assetType nosuch"), log);
    }

    @Test
    void theFirstStartOfANewHomeAppliesItsSettings() throws Exception {
        Files.writeString(home.resolve("application.properties"), "settings.watt.server.cors.maxAge=600\n");
        BehindLicence.start(home);
        try {
            assertTrue(Files.readString(home.resolve("config/server.cnf")).contains("watt.server.cors.maxAge=600"));
            assertEquals("600", Config.getProperty("watt.server.cors.maxAge"));
        } finally {
            BehindLicence.stop();
        }
    }
}
