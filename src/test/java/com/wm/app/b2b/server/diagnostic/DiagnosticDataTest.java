package com.wm.app.b2b.server.diagnostic;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.testing.BehindLicence;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The diagnostic data collectors of the started server: the logs, the runtime data and the configuration. */
class DiagnosticDataTest {

    @TempDir
    Path home;

    private static Set<String> entries(byte[] zip) throws Exception {
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    @Test
    void collectorsZipLogsRuntimeAndConfiguration() throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.stats.pollTime=1\n");
        BehindLicence.start(home);
        try {
            long end = System.currentTimeMillis() + 20_000;
            while (Files.readAllLines(home.resolve("logs/stats.csv")).size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                LogDataCollector.getLogData(zip, 0);
                RuntimeDataCollector.getRuntimeData(true, zip);
                ConfigDataCollector.getConfigData(true, zip);
            }
            Set<String> names = entries(bytes.toByteArray());
            assertTrue(names.contains("logs/server.log") && names.contains("logs/stats.csv"), names.toString());
            assertTrue(names.contains("runtime/ClientSocketPool.txt"), names.toString());
            assertTrue(names.stream().anyMatch(n -> n.startsWith("config/")), names.toString());
        } finally {
            BehindLicence.stop();
        }
    }
}
