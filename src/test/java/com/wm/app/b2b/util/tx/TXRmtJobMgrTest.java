/*
 * Checks that an outbound remote job written into the job store during one server run is delivered
 * only after a restart, and delivered once. A local HTTP server on a free port acts as the remote
 * target: it decodes each binary-coded request, records the path with num1, and answers with sum
 * 3. The first run only stores job GD1, so nothing is called before it stops. The second run's job
 * manager must invoke the service, mark the job DONE and keep the reply as the job's data. The
 * calls list is written by the HTTP handler thread and read by the test thread, hence the
 * synchronized wrapper.
 */
package com.wm.app.b2b.util.tx;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.client.TContext;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.tx.TXDBJobStore;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.tx.TXJob;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A remote guaranteed-delivery job kept in the outbound job store is run by the started server's job manager, once. */
class TXRmtJobMgrTest {

    @TempDir
    Path home;

    @Test
    void aStoredJobSurvivesARestartAndRunsOnce() throws Exception {
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        // Port 0 lets the system choose a free port, which the connect call reads back through
        // getAddress.
        HttpServer target = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        target.createContext("/invoke/", x -> {
            IData in = new IDataBinCoder().decode(x.getRequestBody());
            // Each request is recorded as its path plus num1, so a repeated delivery shows up as a
            // second entry in the list.
            calls.add(x.getRequestURI().getPath() + " " + IDataUtil.getString(in.getCursor(), "num1"));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            new IDataBinCoder().encode(out, IDataFactory.create(new Object[][] {{"sum", "3"}}));
            // The reply is buffered first so its exact length can be sent before the body.
            x.sendResponseHeaders(200, out.size());
            x.getResponseBody().write(out.toByteArray());
            x.close();
        });
        target.start();
        Files.createDirectories(home.resolve("config"));
        // Written before either start, so both server runs read the same sweep setting.
        Files.writeString(home.resolve("config/server.cnf"), "watt.tx.sweepTime=1\n");
        try {
            BehindLicence.start(home);
            try {
                TContext ctx = new TContext();
                ctx.connect("localhost:" + target.getAddress().getPort(), "Administrator", "manage");
                TXRmtJob job = new TXRmtJob();
                job.setValue("tid", "GD1");
                job.setValue("ttl", Long.valueOf(600_000));
                job.setValue("status", "NEW");
                job.setValue("timeCreated", Long.valueOf(System.currentTimeMillis()));
                job.setValue("ifc", "sample.math");
                job.setValue("svc", "addInts");
                job.setValue("retryLimit", Integer.valueOf(3));
                job.setValue("context", ctx);
                job.setValue("data", IDataFactory.create(new Object[][] {{"num1", "1"}}));
                TXDBJobStore store = new TXDBJobStore(TXDBJobStore.DIRECTION_OUT);
                store.loadJobs();
                // addJob returning true means the store accepted GD1 while the first server was
                // still running.
                assertTrue(store.addJob("GD1", job));
            } finally {
                BehindLicence.stop();
            }
            assertEquals(List.of(), calls, "the running manager had not loaded the job");

            BehindLicence.start(home);
            try {
                // Polls for up to 20 seconds for the first delivery, then waits 2.5 more seconds
                // so that a duplicate delivery would have time to appear before the exact-list
                // check.
                long end = System.currentTimeMillis() + 20_000;
                while (calls.isEmpty() && System.currentTimeMillis() < end) {
                    Thread.sleep(100);
                }
                Thread.sleep(2500);
                assertEquals(List.of("/invoke/sample.math/addInts 1"), calls, BehindLicence.log(home));
                TXDBJobStore store = new TXDBJobStore(TXDBJobStore.DIRECTION_OUT);
                // A fresh store reads the persisted job, so the status and data checked here are
                // what the second run saved.
                TXJob done = (TXJob) store.loadJobs().get("GD1");
                assertEquals("DONE", done.getStatus());
                assertEquals("3", IDataUtil.getString(store.getJobData(done).getCursor(), "sum"), "the output is kept as the job's data");
            } finally {
                BehindLicence.stop();
            }
        } finally {
            // The target stops in the outer finally, so it stays up through both server runs.
            target.stop(0);
        }
    }
}
