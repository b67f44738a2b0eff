package com.wm.app.b2b.server.digital;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.zallador.events.Event;
import com.zallador.events.routing.EventRouting;
import com.zallador.events.routing.subscriber.SharedDurableParams;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Digital events from the server's start: the embedded OSGi framework hosts the event services,
 * a publishable document type bound to the digital event services alias is synced to the type
 * repository, and a document published to it reaches the subscriber of its event type.
 */
public class DigitalEventTest {

    @TempDir
    static Path home;

    @BeforeAll
    static void start() throws Exception {
        Path pkg = home.resolve("packages/DesTry");
        Path node = pkg.resolve("ns/destry/Order/node.ndf");
        Files.createDirectories(node.getParent());
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        Files.writeString(node, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">record</value>\n  <value name=\"field_type\">record</value>\n  <value name=\"field_dim\">0</value>\n"
                + "  <value name=\"is_publishable\">true</value>\n  <record name=\"event_description\" javaclass=\"com.wm.util.Values\">\n"
                + "    <value name=\"connectionAliasName\">IS_DES_CONNECTION</value>\n"
                + "    <value name=\"brokerEventTypeName\">wm::is::destry::Order</value>\n  </record>\n"
                + "  <array name=\"rec_fields\" javaclass=\"[Lcom.wm.util.Values;\">\n"
                + "    <record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">id</value><value name=\"field_type\">string</value><value name=\"field_dim\">0</value></record>\n"
                + "    <record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">items</value><value name=\"field_type\">string</value><value name=\"field_dim\">1</value></record>\n"
                + "  </array>\n</Values>\n");
        BehindLicence.start(home);
        if (DispatchFacade.getRuntimeConfiguration() == null) {
            DispatchFacade.init();
        }
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void anEmittedEventReachesItsSubscriber() throws Exception {
        NSRecord order = (NSRecord) Namespace.current().getNode(NSName.create("destry:Order"));
        IData synced = BrokerUtil.submit(order, false);
        assertEquals("true", IDataUtil.getString(synced.getCursor(), "isSuccessful"), String.valueOf(synced));

        DigitalEventManager dem = DigitalEventManager.instance();
        EventRouting routing = dem.getEventRoutingInstance();
        BlockingQueue<Event> got = new LinkedBlockingQueue<>();
        routing.subscribeSharedDurable((event, info, ack) -> {
            got.add(event);
            ack.ackEvent();
        }, SharedDurableParams.create(dem.getUniqueEventType("destry.Order"), "test", null, 10));

        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "id", "o-1");
        IDataUtil.put(doc.getCursor(), "items", new String[] {"pen", "ink"});
        var f = DispatchFacade.class.getDeclaredField("_initialized");
        f.setAccessible(true);
        f.setBoolean(null, true);
        DispatchFacade.publish(NSName.create("destry:Order"), doc, false);

        Event event = got.poll(10, TimeUnit.SECONDS);
        assertNotNull(event, BehindLicence.log(home));
        IData back = dem.decode(event, order);
        assertEquals("o-1", IDataUtil.getString(back.getCursor(), "id"));
        assertArrayEquals(new String[] {"pen", "ink"}, IDataUtil.getStringArray(back.getCursor(), "items"));
    }
}
