package com.wm.app.b2b.server.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Audit records of the started server reach the file destination of AuditConfig.xml under the home. */
class AuditLogTest {

    @TempDir
    Path home;

    private String logs(String prefix) throws Exception {
        StringBuilder all = new StringBuilder();
        try (Stream<Path> s = Files.list(home.resolve("logs"))) {
            for (Path p : (Iterable<Path>) s::iterator) {
                if (p.getFileName().toString().startsWith(prefix)) {
                    all.append(Files.readString(p, StandardCharsets.UTF_8));
                }
            }
        }
        return all.toString();
    }

    @Test
    void sessionAndErrorRecordsAreWritten() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.audit.logRotateSize=32KB\n");
        BehindLicence.start(home);
        try {
            String ssnid = BehindLicence.adminSession();
            InvokeState.create();
            InvokeState.setCurrentSession(SessionManager.create().getSession(ssnid));
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            IData in = IDataFactory.create(new Object[][] {{"num1", "x"}, {"num2", "1"}});
            assertThrows(ServiceException.class, () -> Service.doInvoke("sample.math", "addInts", in));
            SessionManager.create().deleteContext(ssnid);
            long end = System.currentTimeMillis() + 20_000;
            while ((logs("WMSESSION").isEmpty() || logs("WMERROR").isEmpty()) && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertTrue(logs("WMSESSION").contains("Administrator"), logs("WMSESSION"));
            String err = logs("WMERROR");
            assertTrue(err.contains("sample.math:addInts") && err.contains("num1 and num2 must be integers")
                    && err.contains("at sample.math.addInts("), err);
            // the context ids are in the standard textual form that the audit runtime parses back
            assertTrue(err.matches("(?s)\\S+ \\S+\t\\S+\t[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\t.*"), err);
            assertFalse(BehindLicence.log(home).contains("Invalid"), BehindLicence.log(home));
            // read back as the diagnostic data's error.log is: the tabs of the stack trace do not split its fields
            IDataCursor rc = AuditLogManager.getErrorLog(1, true)[0].getCursor();
            assertEquals("sample.math:addInts", IDataUtil.getString(rc, "ServiceName"));

            // past watt.server.audit.logRotateSize the error log is renamed with the time added
            for (int i = 0; i < 30; i++) {
                assertThrows(ServiceException.class, () -> Service.doInvoke("sample.math", "addInts", in));
            }
            try (Stream<Path> s = Files.list(home.resolve("logs"))) {
                assertTrue(s.anyMatch(p -> p.getFileName().toString().matches("WMERROR_\\d{8}\\.log\\.\\d{14}")));
            }
        } finally {
            BehindLicence.stop();
        }
    }

    /** Adding a logger while AuditConfig.xml cannot be read fails, and the file is kept as it is. */
    @Test
    void addingToAConfigThatCannotBeReadKeepsTheFile() throws Exception {
        Path file = home.resolve("AuditConfig.xml");
        String cut = "<AuditConfig><server-id>s1</server-id><logDestinations>";
        Files.writeString(file, cut);
        com.talrero.sc.auditing.WmAuditingImpl auditing = new com.talrero.sc.auditing.WmAuditingImpl();
        com.talrero.sc.auditing.api.config.IWmLoggerConfig logger = auditing.createLoggerConfig();
        logger.setName("Session Logger");
        assertThrows(IllegalStateException.class, () -> auditing.addAndSaveNewConfig(file.toString(), logger, null, null));
        assertEquals(cut, Files.readString(file));
    }
}
