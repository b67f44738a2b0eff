package com.wm.app.b2b.server.audit;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.audit.reader.ServiceMonitorJDBCReader;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.List;
import java.util.TimeZone;
import java.lang.reflect.Proxy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With an ISCoreAudit pool, the Error Logger writes WMERROR rows to its database destination through that pool. */
class AuditDatabaseTest {

    @TempDir
    Path home;

    static final String DB = "jdbc:derby:memory:audit;create=true";

    @Test
    void errorRecordsGoToTheISCoreAuditDatabase() throws Exception {
        // Derby keeps its files under the home, as the start sets it
        System.setProperty("derby.system.home", home.resolve("db").toString());
        // the audit database, with the table of the error record type (as the database scripts make it)
        try (Connection c = DriverManager.getConnection(DB)) {
            c.createStatement().execute("CREATE TABLE WMERROR (AUDITTIMESTAMP TIMESTAMP, SERVERID VARCHAR(128),"
                    + " ROOTCONTEXTID VARCHAR(36), PARENTCONTEXTID VARCHAR(36), CONTEXTID VARCHAR(36),"
                    + " ERRORMESSAGE VARCHAR(1024), ERRSTACKTRACE VARCHAR(4000), SERVICENAME VARCHAR(256), SERVICESTACK VARCHAR(4000))");
        }
        BehindLicence.copyExampleHome(home);
        Path jdbc = home.resolve("config/jdbc");
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n";
        String tail = "  </record>\n</IDataXMLCoder>\n";
        // a second Derby database, through Derby's autoloaded driver
        Files.writeString(Files.createDirectories(jdbc.resolve("driver")).resolve("Derby Driver.xml"), head
                + "    <value name=\"alias\">Derby Driver</value>\n"
                + "    <value name=\"jdbcDriver\">org.apache.derby.iapi.jdbc.AutoloadedDriver</value>\n" + tail);
        Files.writeString(Files.createDirectories(jdbc.resolve("pool")).resolve("AuditPool.xml"), head
                + "    <value name=\"alias\">AuditPool</value>\n    <value name=\"driverAlias\">Derby Driver</value>\n"
                + "    <value name=\"dbURL\">" + DB + "</value>\n"
                + "    <number name=\"maxConns\" type=\"java.lang.Integer\">5</number>\n" + tail);
        Files.writeString(Files.createDirectories(jdbc.resolve("function")).resolve("ISCoreAudit.xml"), head
                + "    <value name=\"alias\">ISCoreAudit</value>\n    <value name=\"connPoolAlias\">AuditPool</value>\n"
                + "    <value name=\"autoCommit\">true</value>\n" + tail);
        BehindLicence.start(home);
        try {
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            IData in = IDataFactory.create(new Object[][] {{"num1", "x"}, {"num2", "1"}});
            assertThrows(ServiceException.class, () -> Service.doInvoke("sample.math", "addInts", in));
            try (Connection c = DriverManager.getConnection(DB)) {
                String found = null;
                long end = System.currentTimeMillis() + 20_000;
                while (found == null && System.currentTimeMillis() < end) {
                    ResultSet rs = c.createStatement().executeQuery("SELECT SERVICENAME, ERRORMESSAGE, CONTEXTID FROM WMERROR");
                    found = rs.next() ? rs.getString(1) + " " + rs.getString(2) + " " + rs.getString(3) : null;
                    Thread.sleep(found == null ? 200 : 0);
                }
                assertNotNull(found, BehindLicence.log(home));
                assertTrue(found.matches("sample\\.math:addInts .*num1 and num2 must be integers.* [0-9a-f-]{36}"), found);
            }
            // the start gave the Error Logger its database destination, since the ISCoreAudit pool is there,
            // and enlarged the pool for the audit destinations in the home's pool file
            String cfg = Files.readString(home.resolve("config/AuditConfig.xml"));
            assertTrue(Files.readString(jdbc.resolve("pool/AuditPool.xml")).contains("<number name=\"maxConns\" type=\"java.lang.Integer\">7<"));
            assertFalse(Files.exists(Path.of("config/jdbc/pool/AuditPool.xml")), "nothing is written in the working directory");
            assertTrue(cfg.matches("(?s).*<name>ErrorDBDest</name>\\s*<uri>java:webmethods/jdbc/ISCoreAudit</uri>.*"), cfg);
            // a read of the last entry gives the newest record, as the file reader does
            Thread.sleep(50);
            assertThrows(ServiceException.class, () -> Service.doInvoke("sample.math", "addInts", in));
            try (Connection c = DriverManager.getConnection(DB)) {
                String newest = null;
                long end = System.currentTimeMillis() + 20_000;
                while (newest == null && System.currentTimeMillis() < end) {
                    ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM WMERROR");
                    rs.next();
                    if (rs.getInt(1) == 2) {
                        rs = c.createStatement().executeQuery("SELECT CONTEXTID FROM WMERROR ORDER BY AUDITTIMESTAMP DESC");
                        rs.next();
                        newest = rs.getString(1);
                    }
                    Thread.sleep(newest == null ? 200 : 0);
                }
                IData[] last = AuditLogManager.getErrorLog(1, false);
                assertEquals(1, last.length);
                assertEquals(newest, IDataUtil.getString(last[0].getCursor(), "ContextID"));
            }
        } finally {
            BehindLicence.stop();
        }
    }

    /** The service monitor's executions of a service carry the epoch time of their audit rows, on a server outside GMT. */
    @Test
    void serviceMonitorContextIdsKeepTheirTimesOutsideGmt() throws Exception {
        System.setProperty("derby.system.home", home.resolve("db").toString());
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
        try {
            String url = "jdbc:derby:memory:svcmon;create=true";
            long start = 1_700_000_000_123L;
            try (Connection c = DriverManager.getConnection(url)) {
                c.createStatement().execute("CREATE TABLE WMSERVICE (CONTEXTID VARCHAR(36), PARENTCONTEXTID VARCHAR(36),"
                        + " INSERTTIMESTAMP TIMESTAMP, STATUS VARCHAR(8), SERVICENAME VARCHAR(256))");
                PreparedStatement ps = c.prepareStatement("INSERT INTO WMSERVICE VALUES (?, ?, ?, ?, ?)");
                ps.setString(1, "ctx1");
                ps.setString(2, null);
                ps.setTimestamp(3, new Timestamp(start));
                ps.setString(4, ServiceMonitorJDBCReader.STATUS_START);
                ps.setString(5, "sample.math:addInts");
                ps.executeUpdate();
            }
            IJDBCConnPool pool = (IJDBCConnPool) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {IJDBCConnPool.class},
                    (p, m, a) -> m.getName().equals("getConnection") ? DriverManager.getConnection(url)
                            : m.getName().equals("releaseConnection") ? closed((Connection) a[0]) : null);
            IWmAuditRecordType type = new WmAuditRecordType("WMSERVICE", null) { };
            List<IData> runs = new ServiceMonitorJDBCReader(pool, "svcmon", type).getContextId("sample.math:addInts");
            assertEquals(1, runs.size());
            assertEquals(start, IDataUtil.get(runs.get(0).getCursor(), "startTime"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private static Object closed(Connection c) throws Exception {
        c.close();
        return null;
    }
}
