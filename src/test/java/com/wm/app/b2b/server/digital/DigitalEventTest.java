package com.wm.app.b2b.server.digital;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.server.digital.event.services.DigitalEventManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.msg.ConditionFactory;
import com.wm.msg.ICondition;
import javax.tools.ToolProvider;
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
 * repository, and a document published to it reaches the service of its DES trigger; a type not
 * synced, or an alias that is disabled, stops a document as the code says.
 */
public class DigitalEventTest {

    @TempDir
    static Path home;

    /** The documents that the trigger's service got. */
    public static final BlockingQueue<IData> RECEIVED = new LinkedBlockingQueue<>();

    /** A publishable document type bound to the digital event services alias. */
    static String order(String name) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">record</value>\n  <value name=\"field_type\">record</value>\n  <value name=\"field_dim\">0</value>\n"
                + "  <value name=\"is_publishable\">true</value>\n  <record name=\"event_description\" javaclass=\"com.wm.util.Values\">\n"
                + "    <value name=\"connectionAliasName\">IS_DES_CONNECTION</value>\n"
                + "    <value name=\"brokerEventTypeName\">wm::is::destry::" + name + "</value>\n  </record>\n"
                + "  <array name=\"rec_fields\" javaclass=\"[Lcom.wm.util.Values;\">\n"
                + "    <record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">id</value><value name=\"field_type\">string</value><value name=\"field_dim\">0</value></record>\n"
                + "    <record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">items</value><value name=\"field_type\">string</value><value name=\"field_dim\">1</value></record>\n"
                + "  </array>\n</Values>\n";
    }

    @BeforeAll
    static void start() throws Exception {
        Path pkg = home.resolve("packages/DesTry");
        Path node = pkg.resolve("ns/destry/Order/node.ndf");
        Files.createDirectories(node.getParent());
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        Files.writeString(node, order("Order"));
        Files.createDirectories(pkg.resolve("ns/destry/Unsynced"));
        Files.writeString(pkg.resolve("ns/destry/Unsynced/node.ndf"), order("Unsynced"));
        Files.createDirectories(pkg.resolve("ns/destry/Offline"));
        Files.writeString(pkg.resolve("ns/destry/Offline/node.ndf"), order("Offline"));
        String svc = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n";
        Files.createDirectories(pkg.resolve("ns/destry/receive"));
        Files.writeString(pkg.resolve("ns/destry/receive/node.ndf"), svc);
        Files.createDirectories(pkg.resolve("ns/destry/onOrder"));
        Files.writeString(pkg.resolve("ns/destry/onOrder/node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">trigger</value>\n  <value name=\"trigger_type\">broker-trigger</value>\n"
                + "  <record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n    <value name=\"isConcurrent\">true</value>\n"
                + "    <value name=\"executeUser\">Administrator</value>\n"
                + "    <array name=\"conditions\" type=\"record\" depth=\"1\">\n      <record javaclass=\"com.wm.util.Values\">\n"
                + "        <value name=\"name\">c1</value>\n        <value name=\"service\">destry:receive</value>\n"
                + "        <array name=\"documentTypeFilterPairs\" type=\"record\" depth=\"1\">\n"
                + "          <record javaclass=\"com.wm.util.Values\"><value name=\"documentType\">destry:Order</value></record>\n"
                + "        </array>\n      </record>\n    </array>\n  </record>\n</Values>\n");
        Path source = pkg.resolve("code/source/destry.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "import com.wm.data.*;\npublic class destry {\n public static void receive(IData p) {\n  "
                + DigitalEventTest.class.getName() + ".RECEIVED.add(IDataUtil.getIData(p.getCursor(), \"destry:Order\"));\n }\n}\n");
        Path classes = Files.createDirectories(pkg.resolve("code/classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), source.toString()));
        BehindLicence.start(home);
        // the start runs the dispatcher's init; where that made no runtime configuration, the test runs it
        if (DispatchFacade.getRuntimeConfiguration() == null) {
            DispatchFacade.init();
        }
        beginBehindTheLicenceCheck();
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    /** What DispatchFacade.start runs past its licence check, in the test's own code. */
    static void beginBehindTheLicenceCheck() throws Exception {
        TriggerManager.start();
        var f = DispatchFacade.class.getDeclaredField("_initialized");
        f.setAccessible(true);
        f.setBoolean(null, true);
    }

    @Test
    void anEmittedEventReachesTheTriggersService() throws Exception {
        // the trigger's condition, as the administrator's edit of the trigger sets it
        Trigger trigger = (Trigger) Namespace.current().getNode(NSName.create("destry:onOrder"));
        IData pair = IDataFactory.create();
        IDataUtil.put(pair.getCursor(), "documentType", "destry:Order");
        IData c = IDataFactory.create();
        IDataUtil.put(c.getCursor(), "name", "c1");
        IDataUtil.put(c.getCursor(), "service", "destry:receive");
        IDataUtil.put(c.getCursor(), "documentTypeFilterPairs", new IData[] {pair});
        trigger.setConditions(new ICondition[] {ConditionFactory.create(c)});
        TriggerManager.getDefault().registerTrigger(trigger);

        // syncing the document type puts its event type in the repository and starts its triggers
        NSRecord order = (NSRecord) Namespace.current().getNode(NSName.create("destry:Order"));
        IData synced = BrokerUtil.submit(order, false);
        assertEquals("true", IDataUtil.getString(synced.getCursor(), "isSuccessful"), String.valueOf(synced));
        assertTrue(trigger.isDESTrigger());
        for (int i = 0; i < 100 && !trigger.isConsumerStarted(); i++) {
            Thread.sleep(100);
        }
        assertTrue(trigger.isConsumerStarted(), BehindLicence.log(home));

        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "id", "o-1");
        IDataUtil.put(doc.getCursor(), "items", new String[] {"pen", "ink"});
        DispatchFacade.publish(NSName.create("destry:Order"), doc, false);

        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("o-1", IDataUtil.getString(got.getCursor(), "id"));
        assertArrayEquals(new String[] {"pen", "ink"}, IDataUtil.getStringArray(got.getCursor(), "items"));
    }

    @Test
    void aDocumentTypeNotSyncedHasNoEventToEmit() throws Exception {
        IData doc = IDataFactory.create();
        IDataUtil.put(doc.getCursor(), "id", "u-1");
        Exception e = assertThrows(Exception.class, () -> DispatchFacade.publish(NSName.create("destry:Unsynced"), doc, false));
        assertTrue(String.valueOf(e.getCause()).contains("No digital event type found with name destry.Unsynced"), e.toString());
    }

    @Test
    void aDisabledAliasNeitherSyncsNorPublishes() throws Exception {
        ConnectionAlias alias = DispatchFacade.getRuntimeConfiguration().getConnectionAlias("IS_DES_CONNECTION");
        alias.setEnabled(false);
        try {
            NSRecord offline = (NSRecord) Namespace.current().getNode(NSName.create("destry:Offline"));
            IData synced = DigitalEventManager.instance().submit(offline, false);
            assertEquals("false", IDataUtil.getString(synced.getCursor(), "isSuccessful"));
            assertArrayEquals(new String[] {"destry:Offline"}, IDataUtil.getStringArray(synced.getCursor(), "unsuccessfulPDTs"));
            IData[] errors = IDataUtil.getIDataArray(synced.getCursor(), "errors");
            assertTrue(IDataUtil.getString(errors[0].getCursor(), "errorMessage").startsWith("Not connected"));

            IData doc = IDataFactory.create();
            IDataUtil.put(doc.getCursor(), "id", "f-1");
            Exception e = assertThrows(Exception.class, () -> DispatchFacade.publish(NSName.create("destry:Offline"), doc, false));
            assertTrue(e.getMessage().contains("IS_DES_CONNECTION\" is disabled"), e.getMessage());
        } finally {
            alias.setEnabled(true);
        }
    }
}
