package com.wm.app.b2b.server.scheduler;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Tasks of the sample package's service on the embedded database, from the server's start. */
class SchedulerTest {

    static final String SVC = "sample.math:addInts";
    static final String ADMIN = "Administrator";

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.scheduler.deleteCompletedTasks=false\n",
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    static IData inputs(String num1, String num2) {
        IData in = IDataFactory.create();
        IDataUtil.put(in.getCursor(), "num1", num1);
        IDataUtil.put(in.getCursor(), "num2", num2);
        return in;
    }

    static void await(String what, BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, what);
            Thread.sleep(100);
        }
    }

    static ScheduledTask task(String id) {
        try {
            return ScheduleManager.getTask(id);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void oneTimeTaskRunsAndIsKeptDone() throws Exception {
        assertTrue(ScheduleManager.isRunning());
        long at = System.currentTimeMillis() + 1000;
        String id = ScheduleManager.addOneTimeTask("once", SVC, "$any", ADMIN, 0, 0, at, inputs("2", "3"), false, null, false, 0);
        assertEquals(ScheduledTask.STATE_READY, task(id).getState());
        await("the one-time task ran", () -> task(id).getState() == ScheduledTask.STATE_SUSPENDED);
        assertTrue(System.currentTimeMillis() >= at);
        assertNull(task(id).getLastError(), task(id).getLastError());
        assertEquals("2", IDataUtil.getString(task(id).getInputs().getCursor(), "num1"));
    }

    @Test
    void serviceErrorIsTheTasksLastError() throws Exception {
        String id = ScheduleManager.addOneTimeTask("bad input", SVC, "$any", ADMIN, 0, 0, System.currentTimeMillis() + 200,
                inputs("x", "3"), false, null, false, 0);
        await("the failing task ran", () -> task(id).getLastError() != null);
        assertTrue(task(id).getLastError().contains("NumberFormatException") || task(id).getLastError().contains("x"),
                task(id).getLastError());
    }

    @Test
    void unknownServiceSuspendsTheTask() throws Exception {
        String id = ScheduleManager.addOneTimeTask("missing", "sample.math:noSuchService", "$any", ADMIN, 0, 0,
                System.currentTimeMillis() + 200, inputs("1", "1"), false, null, false, 0);
        await("the task was suspended", () -> task(id).getState() == ScheduledTask.STATE_SUSPENDED && task(id).getLastError() != null);
        assertTrue(task(id).getLastError().endsWith("The scheduled service does not exist."), task(id).getLastError());
    }

    @Test
    void complexTaskGetsTheNextRunOfItsMasks() throws Exception {
        // 02:30 on the 31st of any month
        String id = ScheduleManager.addComplexTask("masks", SVC, "$any", ADMIN, 0, 0, 1L << 30, 1 << 2, 1 << 30, 0, 0, false,
                System.currentTimeMillis(), 0, inputs("1", "1"), false, null, false, 0);
        java.time.ZonedDateTime now = java.time.ZonedDateTime.now();
        java.time.ZonedDateTime expected = null;
        for (java.time.LocalDate d = now.toLocalDate(); expected == null; d = d.plusDays(1)) {
            java.time.ZonedDateTime t = d.atTime(2, 30).atZone(now.getZone());
            if (d.getDayOfMonth() == 31 && t.isAfter(now)) {
                expected = t;
            }
        }
        assertEquals(expected.toInstant().toEpochMilli(), task(id).getNextRun());
        assertEquals(ScheduledTask.TYPE_COMPLEX, task(id).getType());
        assertTrue(ScheduleManager.cancelTask(id));
    }

    @Test
    void mistakesAreRefusedAsTheCodeSays() throws Exception {
        ServiceException e = assertThrows(ServiceException.class, () -> ScheduleManager.addOneTimeTask("late", SVC, "$any",
                ADMIN, 1000, 1, System.currentTimeMillis() + 60_000, inputs("1", "1"), false, null, false, 0));
        assertEquals("Invalid Option", e.getMessage());
        java.sql.SQLException unknown = assertThrows(java.sql.SQLException.class, () -> ScheduleManager.cancelTask("no-such-task"));
        assertEquals("Invalid scheduled task id.", unknown.getMessage());
    }

    @Test
    void repeatingTaskRunsSuspendsResumesAndSurvivesARestart() throws Exception {
        long start = System.currentTimeMillis();
        String id = ScheduleManager.addRepeatingTask("every 2s", SVC, "$any", ADMIN, 0, 0, 2000, false, start, 0,
                inputs("1", "2"), false, null, false, 0);
        long first = task(id).getNextRun();
        await("the next run moved on twice", () -> task(id).getNextRun() >= first + 4000);
        assertEquals(0, (task(id).getNextRun() - first) % 2000, "runs every two seconds");
        assertNull(task(id).getLastError());

        assertTrue(ScheduleManager.suspendTask(id));
        assertEquals(ScheduledTask.STATE_SUSPENDED, task(id).getState());
        long suspendedAt = task(id).getNextRun();
        Thread.sleep(2500);
        assertEquals(suspendedAt, task(id).getNextRun(), "a suspended task does not run");
        assertTrue(ScheduleManager.resumeTask(id));
        await("the resumed task runs again", () -> task(id).getNextRun() > suspendedAt);

        BehindLicence.stop();
        BehindLicence.start(home);
        assertTrue(ScheduleManager.isRunning());
        assertNotNull(task(id), "the task is still there after a restart");
        assertEquals(2000, task(id).getInterval());
        assertTrue(ScheduleManager.cancelTask(id));
        assertThrows(java.sql.SQLException.class, () -> ScheduleManager.getTask(id), "Invalid scheduled task id.");
    }
}
