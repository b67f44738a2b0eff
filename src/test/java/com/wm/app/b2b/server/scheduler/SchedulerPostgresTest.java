package com.wm.app.b2b.server.scheduler;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.testing.PostgresServer;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The scheduler on an ISInternal pool to PostgreSQL. */
class SchedulerPostgresTest {

    @TempDir
    static Path home;

    static PostgresServer pg;

    @BeforeAll
    static void start() throws Exception {
        assumeTrue(PostgresServer.binDir() != null, "PostgreSQL is not installed (.ci/run installs it)");
        pg = PostgresServer.start();
        pg.execute("CREATE TABLE IS_USER_TASKS (UUID VARCHAR(128) PRIMARY KEY, DESCRIPTION VARCHAR(1024), SERVICE VARCHAR(1024),"
                + " TARGET VARCHAR(512), RUNASUSER VARCHAR(256), RUNFROMEND INTEGER, TASKTYPE INTEGER, STARTTIME TIMESTAMP,"
                + " ENDTIME TIMESTAMP, TIMEINTERVAL BIGINT, MONTHMASK INTEGER, DAYOFWEEKMASK INTEGER, DAYOFMONTHMASK INTEGER,"
                + " HOURMASK INTEGER, MINUTEMASK BIGINT, STATE INTEGER, RUNNINGON VARCHAR(512), UUIDREF VARCHAR(128),"
                + " NEXTRUN TIMESTAMP, LATENESS BIGINT, LATENESSACTION INTEGER, LASTERROR VARCHAR(1024),"
                + " LASTSTACKTRACE VARCHAR(4000), INPUTS BYTEA, INCLUDECLUSTERNODES VARCHAR(4000), INTERNALTASK CHAR(1),"
                + " START_AT BIGINT, END_AT BIGINT, RUN_AT BIGINT, LAST_UPDATED BIGINT)",
                "CREATE TABLE IS_OAUTH_SCOPE (SCOPE_NAME VARCHAR(256) PRIMARY KEY, SCOPE_VALUE BYTEA,"
                + " SCOPE_DESCRIPTION VARCHAR(2048), SCOPE_URL_TEMPLATES BYTEA)",
                "CREATE TABLE COMPONENT_EVENT (COMPONENT_EVENT_ID INTEGER PRIMARY KEY, COMPONENT_DESC VARCHAR(128) NOT NULL,"
                + " COMPONENT_EVENT VARCHAR(16) NOT NULL, COMPONENT_LEVEL VARCHAR(64), EVENT_TIME TIMESTAMP)",
                "INSERT INTO COMPONENT_EVENT VALUES (1, 'ISInternal', 'INSTALL', 'v10.15', CURRENT_TIMESTAMP)");
        BehindLicence.copyExampleHome(home);
        pg.configureISInternal(home);
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.scheduler.deleteCompletedTasks=false\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        BehindLicence.stop();
        if (pg != null) {
            pg.close();
        }
    }

    @Test
    void taskKeepsItsInputsAndRuns() throws Exception {
        assertEquals(7, JDBCConnectionManager.getConnPool("ISInternal").getDBVendor());
        assertTrue(ScheduleManager.isRunning());
        String id = ScheduleManager.addOneTimeTask("once on pg", SchedulerTest.SVC, "$any", SchedulerTest.ADMIN, 0, 0,
                System.currentTimeMillis() + 500, SchedulerTest.inputs("2", "3"), false, null, false, 0);
        assertEquals("3", IDataUtil.getString(SchedulerTest.task(id).getInputs().getCursor(), "num2"));
        SchedulerTest.await("the task ran", () -> SchedulerTest.task(id).getState() == ScheduledTask.STATE_SUSPENDED);
        assertNull(SchedulerTest.task(id).getLastError(), SchedulerTest.task(id).getLastError());
        assertEquals("2", IDataUtil.getString(SchedulerTest.task(id).getInputs().getCursor(), "num1"));
    }
}
