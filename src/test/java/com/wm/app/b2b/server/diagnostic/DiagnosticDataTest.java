package com.wm.app.b2b.server.diagnostic;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.scheduler.ScheduledTask;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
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

    // one home for the class: the collectors keep the resources of the first server started (DataCollector.RESOURCES)
    @TempDir
    static Path home;

    private static Set<String> entries(byte[] zip) throws Exception {
        Set<String> names = new HashSet<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /** The text of the zip's entry, or null. */
    private static String text(byte[] zip, String name) throws Exception {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                if (e.getName().equals(name)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }

    @Test
    void collectorsZipLogsRuntimeAndConfiguration() throws Exception {
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.stats.pollTime=1\n");
        // an e-mail listener from application.properties, in a package of its own (a package is a folder with a manifest)
        Files.writeString(Files.createDirectories(home.resolve("packages/Diag")).resolve("manifest.v3"),
                "<Values version=\"2.0\"><value name=\"enabled\">yes</value></Values>\n");
        Files.writeString(home.resolve("application.properties"), "email.Diag.diagmail.host=mail.example.org\nemail.Diag.diagmail.user=mailer\n");
        BehindLicence.start(home);
        try {
            long end = System.currentTimeMillis() + 20_000;
            while (Files.readAllLines(home.resolve("logs/stats.csv")).size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            // a user task, repeating every hour from tomorrow; the collector lists it through the scheduler's service
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            String oid = ScheduleManager.addRepeatingTask("diagnostics", "sample.math:addInts", ScheduledTask.TARGET_ANY, "Administrator", 0, 0,
                    3_600_000L, false, System.currentTimeMillis() + 86_400_000L, -1, null, false, null, false, ScheduledTask.STATE_READY);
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
            String tasks = text(bytes.toByteArray(), "runtime/Scheduler.txt");
            assertTrue(tasks.contains(oid) && tasks.contains("sample.math:addInts") && tasks.contains("3600 sec"), tasks);
            // the port lists show the e-mail listener as user@host: runtime, configuration as a table and, on request, as a list
            System.setProperty("watt.server.diagnostic.tabular", "false");
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(list)) {
                ConfigDataCollector.getConfigData(true, zip);
            } finally {
                System.clearProperty("watt.server.diagnostic.tabular");
            }
            String runtime = text(bytes.toByteArray(), "runtime/Ports.txt"), table = text(bytes.toByteArray(), "config/Ports.txt"),
                    listed = text(list.toByteArray(), "config/Ports.txt");
            assertTrue(runtime.contains("\nmailer@mail.example.org ") && table.contains("\nmailer@mail.example.org ")
                    && listed.contains("Port: mailer@mail.example.org"), runtime + table + listed);
        } finally {
            BehindLicence.stop();
        }
    }

    @Test
    void auditRecordsAreZippedThroughTheHomesLogsFolder() throws Exception {
        // the working folder (the checkout) has no logs/: the audit records' files go to the home's
        BehindLicence.copyExampleHome(home);
        int port = BehindLicence.start(home);
        try {
            assertEquals(500, BehindLicence.get(port, BehindLicence.adminSession(), "/invoke/sample.math/addInts?num1=x&num2=1").code());
            Set<String> names = Set.of();
            for (long end = System.currentTimeMillis() + 20_000; !names.containsAll(Set.of("logs/error.log", "logs/session.log"))
                    && System.currentTimeMillis() < end; Thread.sleep(200)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                    LogDataCollector.getLogData(zip, 0);
                }
                names = entries(bytes.toByteArray());
            }
            assertTrue(names.containsAll(Set.of("logs/server.log", "logs/error.log", "logs/session.log")), names.toString());
        } finally {
            BehindLicence.stop();
        }
    }
}
