package com.wm.app.b2b.server.tx;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.util.tx.TXRmtJob;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.tx.TXJob;
import java.nio.file.Path;
import java.util.Hashtable;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Guaranteed delivery's job store in the ISInternal pool of the running server. */
class TXDBJobStoreTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void aStoredJobIsReadBackByTheNextStore() throws Exception {
        TXRmtJob job = new TXRmtJob();
        long now = System.currentTimeMillis();
        job.setValue("tid", "T1");
        job.setValue("ttl", Long.valueOf(60_000));
        job.setValue("status", "PENDING");
        job.setValue("timeCreated", Long.valueOf(now));
        job.setValue("timeUpdated", Long.valueOf(now));
        job.setValue("svc", "sample.math:addInts");
        IData data = IDataFactory.create();
        IDataUtil.put(data.getCursor(), "num1", "1");
        job.setValue("data", data);
        TXDBJobStore store = new TXDBJobStore(TXDBJobStore.DIRECTION_OUT);
        assertTrue(store.loadJobs().isEmpty());
        assertTrue(store.addJob("T1", job), BehindLicence.log(home));

        Hashtable jobs = new TXDBJobStore(TXDBJobStore.DIRECTION_OUT).loadJobs();
        TXJob read = (TXJob) jobs.get("T1");
        assertNotNull(read, String.valueOf(jobs));
        assertEquals("PENDING", read.getStatus());
        assertTrue(new TXDBJobStore(TXDBJobStore.DIRECTION_IN).loadJobs().isEmpty(), "the inbound jobs are kept apart");

        job.setValue("status", "DONE");
        store.updateJob(job);
        TXJob updated = (TXJob) new TXDBJobStore(TXDBJobStore.DIRECTION_OUT).loadJobs().get("T1");
        assertEquals("DONE", updated.getStatus(), "a stored job without a context is updated");

        IllegalArgumentException bad = assertThrows(IllegalArgumentException.class, () -> new TXDBJobStore("SIDEWAYS"));
        assertEquals("Bad direction: SIDEWAYS", bad.getMessage());
    }
}
