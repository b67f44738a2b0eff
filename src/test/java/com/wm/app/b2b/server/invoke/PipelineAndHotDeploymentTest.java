package com.wm.app.b2b.server.invoke;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.ConcurrentRequestLimitConfig;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The invoke chain's pipeline option from a service's node.ndf, and a package reload under hot deployment. */
class PipelineAndHotDeploymentTest {

    static final NSName ADD = NSName.create("sample.math:addInts");

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Path ndf = home.resolve("packages/Sample/ns/sample/math/addInts/node.ndf");
        Files.writeString(ndf, Files.readString(ndf).replace("<value name=\"svc_type\">java</value>",
                "<value name=\"svc_type\">java</value>\n  <value name=\"pipeline_option\">2</value>"));
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @BeforeEach
    void asAdministrator() {
        InvokeState.create();
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
    }

    static IData add(String a, String b) throws Exception {
        return Service.doInvoke(ADD, IDataFactory.create(new Object[][] {{"num1", a}, {"num2", b}}));
    }

    @Test
    void aSavedPipelineIsRestored() throws Exception {
        assertEquals("3", IDataUtil.getString(add("1", "2").getCursor(), "value"));
        Path saved = home.resolve("pipeline/sample.math:addInts.xml");
        assertTrue(Files.readString(saved).contains("num1"), "the pipeline is saved as node.ndf says");

        BaseService svc = (BaseService) Namespace.current().getNode(ADD);
        svc.setPipelineOption(PipelineProcessor.PIPELINE_RESTORE_OVERRIDE);
        try {
            assertEquals("3", IDataUtil.getString(add("5", "5").getCursor(), "value"), "runs with the saved pipeline");
            svc.setPipelineOption(PipelineProcessor.PIPELINE_RESTORE_MERGE);
            IData out = Service.doInvoke(ADD, IDataFactory.create(new Object[][] {{"extra", "x"}}));
            assertEquals("3", IDataUtil.getString(out.getCursor(), "value"));
            assertEquals("x", IDataUtil.getString(out.getCursor(), "extra"), "merged into the given pipeline");
            Files.delete(saved);
            assertThrows(Exception.class, () -> add("1", "1"), "nothing saved to restore");
        } finally {
            svc.setPipelineOption(PipelineProcessor.PIPELINE_NONE);
        }
    }

    @Test
    void aDirectCallOverTheConcurrentLimitIsRefused() throws Exception {
        BaseService svc = (BaseService) Namespace.current().getNode(ADD);
        ConcurrentRequestLimitConfig limit = new ConcurrentRequestLimitConfig();
        limit.setConcurrentRequestLimitEnabled(true);
        limit.setMaxConcurrentRequests(1L);
        svc.setConcurrentRequestLimitSettings(limit);
        Statistics.addInFlightServiceCount(ADD);
        try {
            assertThrows(Exception.class, () -> add("1", "2"), "refused, not answered with the unchanged pipeline");
        } finally {
            Statistics.decrementInFlightServiceCount(ADD);
            svc.setConcurrentRequestLimitSettings(null);
        }
    }

    @Test
    void aThresholdThatIsNotANumberLeavesNoCallInFlight() throws Exception {
        BaseService svc = (BaseService) Namespace.current().getNode(ADD);
        ConcurrentRequestLimitConfig limit = new ConcurrentRequestLimitConfig();
        limit.setConcurrentRequestLimitEnabled(true);
        limit.setMaxConcurrentRequests(10L);
        svc.setConcurrentRequestLimitSettings(limit);
        String threshold = Config.getProperty("watt.server.control.serverThreadThreshold");
        Config.setProperty("watt.server.control.serverThreadThreshold", "15%");
        try {
            assertThrows(Exception.class, () -> add("1", "2"));
            assertEquals(0, Statistics.getInFlightServiceCount(ADD), "the failed call is no longer counted as running");
        } finally {
            Config.setProperty("watt.server.control.serverThreadThreshold", threshold);
            svc.setConcurrentRequestLimitSettings(null);
        }
    }

    @Test
    void aReloadWaitsForTheRunningCall() throws Exception {
        HotDeploymentManager hdm = HotDeploymentManager.getInstance();
        hdm.setEnableHotDeployment(true);
        Statistics.addInFlightServiceCount(ADD);
        boolean running = true;
        try {
            CompletableFuture<IData> reload = CompletableFuture.supplyAsync(() -> {
                InvokeState.create();
                InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
                try {
                    return Service.doInvoke("wm.server.packages", "packageActivate", IDataFactory.create(new Object[][] {{"package", "Sample"}}));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            assertThrows(TimeoutException.class, () -> reload.get(2, TimeUnit.SECONDS), "waits while the call runs");
            assertTrue(hdm.isHotDeploymentInProgress("Sample"));
            Statistics.decrementInFlightServiceCount(ADD);
            running = false;
            assertEquals("1", IDataUtil.getString(reload.get(20, TimeUnit.SECONDS).getCursor(), "code"));
            assertFalse(hdm.isHotDeploymentInProgress());
            assertEquals("3", IDataUtil.getString(add("1", "2").getCursor(), "value"));
        } finally {
            if (running) {
                Statistics.decrementInFlightServiceCount(ADD);
            }
            hdm.setEnableHotDeployment(false);
        }
    }
}
