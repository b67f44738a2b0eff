/*
 * Writes two files into config/jdbc: a pool definition that points at the embedded database, and a
 * DocumentHistory function that uses that pool with auto-commit on. It then starts the server
 * behind the licence check and creates the message history table through the function's
 * connection. The test feeds the redelivery-count resolver a stub message and a map of trigger
 * features. Through the table rows and log lines it follows a document from new to in doubt to
 * duplicate, and an expired entry that is replaced.
 */
package com.wm.app.b2b.server.indoubtresolver;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.msg.Header;
import com.wm.msg.IMessage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The redelivery-count resolver decides over the message history table of the DocumentHistory
 * function, here on the embedded database.
 */
class InDoubtResolverTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        // The pool and function files are written before the server starts, and the test
        // afterwards expects the DocumentHistory pool to exist with no other setup.
        Path jdbc = home.resolve("config/jdbc");
        // Each file is one JDBCBasicData record in IDataXMLCoder form, and only its value lines
        // differ.
        String head = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
                + "  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n";
        String tail = "  </record>\n</IDataXMLCoder>\n";
        Files.createDirectories(jdbc.resolve("pool"));
        Files.createDirectories(jdbc.resolve("function"));
        Files.writeString(jdbc.resolve("pool/" + EmbeddedDBCreator.DERBY_POOL + ".xml"), head
                + "    <value name=\"alias\">" + EmbeddedDBCreator.DERBY_POOL + "</value>\n"
                + "    <value name=\"dbURL\">" + EmbeddedDBCreator.DERBY_URL + "</value>\n"
                + "    <value name=\"driverAlias\">" + EmbeddedDBCreator.DERBY_DRV_NM + "</value>\n" + tail);
        Files.writeString(jdbc.resolve("function/DocumentHistory.xml"), head
                + "    <value name=\"alias\">DocumentHistory</value>\n"
                + "    <value name=\"connPoolAlias\">" + EmbeddedDBCreator.DERBY_POOL + "</value>\n"
                + "    <value name=\"autoCommit\">true</value>\n" + tail);
        BehindLicence.start(home);
        // The key includes P_STATE, so one document can hold both a P and a C row; the later query
        // that expects C and P relies on this.
        execute("CREATE TABLE WM_IDR_MSG_HST (TRIGGERNAME VARCHAR(36) NOT NULL, UUID VARCHAR(96) NOT NULL,"
                + " P_STATE CHAR(1) NOT NULL, EXP_TIME VARCHAR(19), PRIMARY KEY (TRIGGERNAME, UUID, P_STATE))");
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    /**
     * Borrows a connection from the DocumentHistory function's pool and runs any SQL. For a query
     * it returns the first column of every row as a string. For a statement without a result set
     * it returns an empty list. The connection is released in the finally block even when the SQL
     * fails.
     */
    static List<String> execute(String sql) throws Exception {
        Connection c = JDBCConnectionManager.getConnection("DocumentHistory");
        List<String> rows = new ArrayList<String>();
        try (Statement st = c.createStatement()) {
            if (st.execute(sql)) {
                ResultSet rs = st.getResultSet();
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
        } finally {
            JDBCConnectionManager.releaseConnection("DocumentHistory", c);
        }
        return rows;
    }

    /**
     * A stub message of type test:doc with the given id, no headers and an empty IData; setData
     * ignores its argument. The type and id are what the checked log lines contain.
     */
    static IMessage message(String id) {
        IData data = IDataFactory.create();
        return new IMessage() {
            public String getType() {
                return "test:doc";
            }

            public String getMsgID() {
                return id;
            }

            public Header getHeader(String name) {
                return null;
            }

            public Header[] getHeaders() {
                return new Header[0];
            }

            public Object getData() {
                return data;
            }

            public void setData(Object d) {
            }
        };
    }

    /** What the trigger knows of a redelivered document that has a message history. */
    static HashMap<String, String> redelivered(String uuid) {
        HashMap<String, String> info = new HashMap<String, String>();
        // Redelivery count ">0", history Y and resolver service N: a redelivered document whose
        // in-doubt status is decided from the message history alone.
        info.put(RedeliveryCountInDoubtResolver.FEATURE_RED_COUNT, ">0");
        info.put(RedeliveryCountInDoubtResolver.FEATURE_MSG_HIST, "Y");
        info.put(RedeliveryCountInDoubtResolver.FEATURE_RES_SVC, "N");
        info.put(RedeliveryCountInDoubtResolver.FEATURE_UUID, uuid);
        info.put(RedeliveryCountInDoubtResolver.TRIGGER_NAME, "trigger1");
        info.put(RedeliveryCountInDoubtResolver.TRIGGER_DISPLAY_NAME, "sample:trigger1");
        // Expiration is epoch milliseconds as a string, ten minutes (600 000 ms) from now.
        info.put(RedeliveryCountInDoubtResolver.EXPIRATION_TIME, String.valueOf(System.currentTimeMillis() + 600_000));
        return info;
    }

    @Test
    void newThenInDoubtThenDuplicate() throws Exception {
        assertNotNull(JDBCConnectionManager.getConnPool("DocumentHistory"));
        RedeliveryCountInDoubtResolver resolver = RedeliveryCountInDoubtResolver.getInstance();
        IMessage doc = message("uuid-1");

        // First call for uuid-1 returns true and leaves one row in state P.
        assertTrue(resolver.resolveDocument(doc, redelivered("uuid-1")), "first seen: new, processed");
        assertEquals(List.of("P"), execute("SELECT P_STATE FROM WM_IDR_MSG_HST WHERE UUID = 'uuid-1'"));

        // The same uuid while its only row is still P is reported as in doubt and returns false.
        assertFalse(resolver.resolveDocument(doc, redelivered("uuid-1")), "still processing: in doubt");
        assertTrue(BehindLicence.logs(home, "In Doubt document of type:test:doc with Id:uuid-1"));

        resolver.markComplete(doc, redelivered("uuid-1"));
        // ORDER BY P_STATE sorts C before P, so after markComplete both rows are expected.
        assertEquals(List.of("C", "P"), execute("SELECT P_STATE FROM WM_IDR_MSG_HST WHERE UUID = 'uuid-1' ORDER BY P_STATE"));
        assertFalse(resolver.resolveDocument(doc, redelivered("uuid-1")), "completed: duplicate");
        assertTrue(BehindLicence.logs(home, "Duplicate document of type:test:doc with Id:uuid-1"));

        // an expired entry is removed: the document counts as new again
        HashMap<String, String> expired = redelivered("uuid-2");
        // One second in the past, so the entry this call writes is already expired for the next
        // call.
        expired.put(RedeliveryCountInDoubtResolver.EXPIRATION_TIME, String.valueOf(System.currentTimeMillis() - 1000));
        assertTrue(resolver.resolveDocument(message("uuid-2"), expired));
        assertTrue(resolver.resolveDocument(message("uuid-2"), redelivered("uuid-2")));
        // The test expects a single row for uuid-2 whose EXP_TIME lies in the future, so the
        // second call's ten-minute expiry has replaced the first call's past one.
        List<String> exp = execute("SELECT EXP_TIME FROM WM_IDR_MSG_HST WHERE UUID = 'uuid-2'");
        assertEquals(1, exp.size());
        assertTrue(Long.parseLong(exp.get(0)) > System.currentTimeMillis(), "the entry has the new expiration time");
    }
}
