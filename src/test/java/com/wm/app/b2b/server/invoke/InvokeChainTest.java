package com.wm.app.b2b.server.invoke;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.packageLoader.ParallelPackageLoader;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started server's invoke chain and control: packages loaded in parallel as
 * watt.server.package.parallel.load says, a processor of config/invokemanager.cnf that cannot be
 * made is logged and dropped, and deleting bin/.lock stops the server.
 */
class InvokeChainTest {

    @TempDir
    Path home;

    @Test
    void parallelLoadUnknownProcessorAndShutdownWatcher() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("config"));
        Files.createDirectories(home.resolve("bin"));
        Files.writeString(home.resolve("config/server.cnf"),
                "watt.server.package.parallel.load=true\nwatt.server.package.parallel.threads=2\n");
        Files.writeString(home.resolve("config/invokemanager.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\">\n  <array name=\"processorArray\" javaclass=\"[Ljava.lang.String;\">\n"
                + "    <value>no.such.Processor</value>\n  </array>\n</Values>\n");
        BehindLicence.start(home);
        try {
            assertTrue(PackageManager.packageLoader instanceof ParallelPackageLoader);
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            assertEquals("3", IDataUtil.getString(Service.doInvoke("sample.math", "addInts",
                    IDataFactory.create(new Object[][] {{"num1", "1"}, {"num2", "2"}})).getCursor(), "value"));
            String log = BehindLicence.log(home);
            assertTrue(log.contains("[ISS.0015.0002E]") && log.contains("no.such.Processor"), log);
            assertFalse(Files.readString(home.resolve("config/invokemanager.cnf")).contains("no.such.Processor"));

            Files.delete(home.resolve("bin/.lock"));
            long end = System.currentTimeMillis() + 30_000;
            while (Server.isRunning() && System.currentTimeMillis() < end) {
                Thread.sleep(200);
            }
            assertFalse(Server.isRunning(), "deleting bin/.lock stops the server");
        } finally {
            BehindLicence.stop();
        }
    }

    @Test
    void anInvokeListenerIsToldUntilItsServiceCompletes() throws Exception {
        InvokeState state = new InvokeState();
        int[] told = new int[1];
        ServiceCompletionImpl.InvokeListener listener = (se, pipeline, status) -> told[0]++;
        state.pushService(null);
        ServiceCompletionImpl.getInstance().addListener(listener);
        state.pushService(null);
        ServiceCompletionImpl.getInstance().process(java.util.Collections.emptyIterator(), null, null, new ServiceStatus());
        state.popService();
        ServiceCompletionImpl.getInstance().process(java.util.Collections.emptyIterator(), null, null, new ServiceStatus());
        state.popService();
        assertEquals(2, told[0], "told of the nested service and of its own");
        ServiceCompletionImpl.getInstance().process(java.util.Collections.emptyIterator(), null, null, new ServiceStatus());
        assertEquals(2, told[0], "not told of a later service");
    }

    @Test
    void aClearedStateCannotInvoke() {
        InvokeState state = new InvokeState();
        state.setUser(null);
        state.setSession(null);
        state.setService(null);
        state.setPipeline(null);
        assertTrue(state.canInvoke());
        state.clear();
        assertFalse(state.canInvoke());
        assertThrows(ServiceException.class, state::checkInvoke);
    }
}
