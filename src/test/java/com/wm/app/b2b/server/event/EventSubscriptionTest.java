package com.wm.app.b2b.server.event;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.event.EventQueue;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A package's Java service subscribed to "Exception Event" in the started server. */
class EventSubscriptionTest {

    @TempDir
    Path home;

    private static final String HANDLER = "eventtest.handler:onException";

    @Test
    void exceptionEventReachesSubscriberAndSubscriptionIsKept() throws Exception {
        startWithHandlerPackage();
        try {
            assertFalse(EventManager.subscribe("No Such Event", new BaseSubscriber("*", HANDLER, "test", true)),
                    "an unknown event type is refused");
            assertTrue(EventManager.subscribe("Exception Event", new BaseSubscriber("*", HANDLER, "test", true)));

            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            IData in = IDataFactory.create(new Object[][] {{"num1", "x"}, {"num2", "1"}});
            assertThrows(ServiceException.class, () -> Service.doInvoke("sample.math", "addInts", in));
            long end = System.currentTimeMillis() + 20_000;
            while (eventtest.handler.received == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertNotNull(eventtest.handler.received, BehindLicence.log(home));
            IDataCursor c = eventtest.handler.received.getCursor();
            assertEquals("sample.math:addInts", IDataUtil.getString(c, "service"));
            assertTrue(IDataUtil.getString(c, "error").contains("num1 and num2 must be integers"), IDataUtil.getString(c, "error"));
        } finally {
            BehindLicence.stop();
        }
        // the subscription is kept in config/eventcfg.bin for the next start
        IData cfg;
        try (InputStream is = Files.newInputStream(home.resolve("config/eventcfg.bin"))) {
            cfg = new IDataBinCoder().decode(is);
        }
        Map<?, ?> queues = (Map<?, ?>) IDataUtil.get(cfg.getCursor(), "queues");
        EventQueue q = (EventQueue) queues.get(ExceptionEvent.class.getName());
        assertTrue(Collections.list(q.getSubscribers()).stream()
                .anyMatch(s -> s instanceof BaseSubscriber && HANDLER.equals(((BaseSubscriber) s).getService())));
    }

    @Test
    void criticalJournalEntryOfThePersistedFilterReachesAJournalEventSubscriber() throws Exception {
        startWithHandlerPackage();
        try {
            ISMonEvtMgr.create();
            assertTrue(EventManager.subscribe("Journal Event", new BaseSubscriber("*", HANDLER, "test", true)));
            eventtest.handler.received = null;
            // ISS 1.3 at critical level is in the default filter
            JournalLogger.logCritical(3, 1, "journal event test");
            long end = System.currentTimeMillis() + 20_000;
            while (eventtest.handler.received == null && System.currentTimeMillis() < end) {
                Thread.sleep(100);
            }
            assertNotNull(eventtest.handler.received, BehindLicence.log(home));
            IDataCursor c = eventtest.handler.received.getCursor();
            assertEquals("ISS", IDataUtil.getString(c, "productId"));
            assertEquals("1", IDataUtil.getString(c, "major"));
            assertEquals("3", IDataUtil.getString(c, "minor"));
        } finally {
            BehindLicence.stop();
        }
    }

    /** Starts the server on the example home with package EventTest, which holds the Java service HANDLER. */
    private void startWithHandlerPackage() throws Exception {
        BehindLicence.copyExampleHome(home);
        Path pkg = home.resolve("packages/EventTest");
        Files.createDirectories(pkg.resolve("ns/eventtest/handler/onException"));
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        Files.writeString(pkg.resolve("ns/eventtest/handler/onException/node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\">\n  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n");
        BehindLicence.start(home);
    }
}
