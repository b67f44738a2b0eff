package com.wm.app.b2b.server.dispatcher;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.ICondition;
import com.wm.msg.JoinCondition;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Local publishing from the server's start: a package with publishable document types, Java
 * services and document triggers (a plain one, one with a filter, an OR join, one that replies).
 * The test begins behind the licence check: it runs what DispatchFacade.start runs past it.
 */
public class PublishTriggerTest {

    @TempDir
    static Path home;

    static int port;

    /** What the package's services got: the service's name, then the document. */
    static final BlockingQueue<String[]> RECEIVED = new LinkedBlockingQueue<>();

    /** Called by the package's services. */
    public static void received(String service, IData doc) {
        RECEIVED.add(new String[] {service, IDataUtil.getString(doc.getCursor(), "id"), IDataUtil.getString(doc.getCursor(), "kind")});
    }

    static String record(String name) {
        return record(name, "IS_LOCAL_CONNECTION");
    }

    static String record(String name, String alias) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">record</value>\n  <value name=\"field_type\">record</value>\n  <value name=\"field_dim\">0</value>\n"
                + "  <value name=\"is_publishable\">true</value>\n  <record name=\"event_description\" javaclass=\"com.wm.util.Values\">\n"
                + "    <value name=\"connectionAliasName\">" + alias + "</value>\n"
                + "    <value name=\"brokerEventTypeName\">wm::is::pubtry::" + name + "</value>\n  </record>\n"
                + "  <array name=\"rec_fields\" javaclass=\"[Lcom.wm.util.Values;\">\n"
                + "    <record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">id</value><value name=\"field_type\">string</value><value name=\"field_dim\">0</value></record>\n"
                + "    <record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">kind</value><value name=\"field_type\">string</value><value name=\"field_dim\">0</value></record>\n"
                + "  </array>\n</Values>\n";
    }

    /** A trigger with one condition: its service, join type and document types (type=filter). */
    static String trigger(String service, String join, String... types) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">trigger</value>\n  <value name=\"trigger_type\">broker-trigger</value>\n"
                + "  <record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n"
                + "    <array name=\"conditions\" type=\"record\" depth=\"1\">\n      <record javaclass=\"com.wm.util.Values\">\n"
                + "        <value name=\"name\">c1</value>\n        <value name=\"service\">" + service + "</value>\n"
                + "        <value name=\"joinType\">" + join + "</value>\n"
                + "        <array name=\"documentTypeFilterPairs\" type=\"record\" depth=\"1\">\n");
        for (String t : types) {
            String[] p = t.split("=", 2);
            b.append("          <record javaclass=\"com.wm.util.Values\"><value name=\"documentType\">").append(p[0])
                    .append("</value><value name=\"filterSource\">").append(p.length > 1 ? p[1] : "").append("</value></record>\n");
        }
        return b.append("        </array>\n      </record>\n    </array>\n  </record>\n</Values>\n").toString();
    }

    static void flow(Path pkg, String name, String body) throws Exception {
        write(pkg, name, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\"><value name=\"svc_type\">flow</value>"
                + "<value name=\"svc_subtype\">default</value></Values>\n");
        Files.writeString(pkg.resolve("ns/pubtry/" + name + "/flow.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<FLOW VERSION=\"3.0\" CLEANUP=\"true\">" + body + "</FLOW>\n");
    }

    static void write(Path pkg, String node, String text) throws Exception {
        Path p = pkg.resolve("ns/pubtry/" + node + "/node.ndf");
        Files.createDirectories(p.getParent());
        Files.writeString(p, text);
    }

    @BeforeAll
    static void start() throws Exception {
        Path pkg = home.resolve("packages/PubTry");
        Files.createDirectories(pkg);
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        for (String r : new String[] {"Order", "Other", "Ask", "Answer", "Part1", "Part2", "Paused", "Question", "Response"}) {
            write(pkg, r, record(r));
        }
        write(pkg, "Signal", record("Signal", "IS_DES_CONNECTION"));
        // its alias is created only by a test
        write(pkg, "Orphan", record("Orphan", "pubmissing"));
        String java = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n";
        for (String s : new String[] {"receive", "receiveBig", "receiveEither", "answer", "receiveBoth", "receiveFirst", "resumed"}) {
            write(pkg, s, java);
        }
        write(pkg, "onOrder", trigger("pubtry:receive", "N/A", "pubtry:Order"));
        write(pkg, "onBig", trigger("pubtry:receiveBig", "N/A", "pubtry:Order=%kind% == \"big\""));
        write(pkg, "onEither", trigger("pubtry:receiveEither", "OR", "pubtry:Order", "pubtry:Other"));
        // a trigger of the digital event services takes its documents concurrently
        write(pkg, "onSignal", trigger("pubtry:receive", "N/A", "pubtry:Signal").replace("<record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n",
                "<record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n    <value name=\"isConcurrent\">true</value>\n"
                        + "    <value name=\"maxConcurrentThreads\">2</value>\n    <value name=\"executeUser\">Administrator</value>\n"));
        write(pkg, "onAsk", trigger("pubtry:answer", "N/A", "pubtry:Ask"));
        write(pkg, "onOrphan", trigger("pubtry:receive", "N/A", "pubtry:Orphan"));
        write(pkg, "onBoth", trigger("pubtry:receiveBoth", "AND", "pubtry:Part1", "pubtry:Part2"));
        write(pkg, "onFirst", trigger("pubtry:receiveFirst", "XOR", "pubtry:Part1", "pubtry:Part2"));
        // its processing was suspended before this start, as the suspension saves it
        write(pkg, "onPaused", trigger("pubtry:resumed", "N/A", "pubtry:Paused").replace("<record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n",
                "<record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n    <value name=\"processingSuspended\">true</value>\n"));
        // flow services that publish, ask and answer through the built-in pub.publish services
        flow(pkg, "publishFlow", "<INVOKE SERVICE=\"pub.publish:publish\"/>");
        flow(pkg, "askFlow", "<INVOKE SERVICE=\"pub.publish:publishAndWait\"/><INVOKE SERVICE=\"pub.publish:waitForReply\"/>");
        flow(pkg, "answerFlow", "<MAP><MAPCOPY FROM=\"/pubtry:Question;2;0/_env;2;0\" TO=\"/envelope;2;0\"/>"
                + "<MAPCOPY FROM=\"/pubtry:Question;2;0/id;1;0\" TO=\"/document;2;0/id;1;0\"/></MAP><MAP><MAPSET FIELD=\"/documentTypeName;1;0\">"
                + "<DATA ENCODING=\"XMLValues\"><Values version=\"2.0\"><value name=\"xyz\">pubtry:Response</value></Values></DATA></MAPSET></MAP>"
                + "<INVOKE SERVICE=\"pub.publish:reply\"/>");
        write(pkg, "onQuestion", trigger("pubtry:answerFlow", "N/A", "pubtry:Question"));
        String test = PublishTriggerTest.class.getName();
        StringBuilder src = new StringBuilder("import com.wm.data.*;\npublic class pubtry {\n");
        // each document of the pipeline (a join hands over several) is reported
        for (String s : new String[] {"receive", "receiveBig", "receiveEither", "receiveBoth", "receiveFirst", "resumed"}) {
            src.append(" public static void ").append(s).append("(IData p) {\n  IDataCursor c = p.getCursor();\n  while (c.next()) ")
                    .append(test).append(".received(\"").append(s).append("\", (IData) c.getValue());\n }\n");
        }
        src.append(" public static void answer(IData p) throws Exception {\n"
                + "  IData ask = IDataUtil.getIData(p.getCursor(), \"pubtry:Ask\");\n  IData answer = IDataFactory.create();\n"
                + "  IDataUtil.put(answer.getCursor(), \"id\", \"re:\" + IDataUtil.getString(ask.getCursor(), \"id\"));\n"
                + "  com.wm.app.b2b.server.dispatcher.DispatchFacade.reply(IDataUtil.getIData(ask.getCursor(), \"_env\"),"
                + " com.wm.lang.ns.NSName.create(\"pubtry:Answer\"), answer);\n }\n}\n");
        Path source = pkg.resolve("code/source/pubtry.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, src);
        Path classes = Files.createDirectories(pkg.resolve("code/classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), source.toString()));
        fatalTrigger(pkg);
        port = BehindLicence.start(home);
        // without the test's own start, the licence keeps the dispatcher off
        Exception off = assertThrows(Exception.class, () -> DispatchFacade.publish(NSName.create("pubtry:Order"), doc("0", "small"), true));
        assertTrue(off.getMessage().contains("not initialized"), off.getMessage());
        beginBehindTheLicenceCheck();
    }

    /** What DispatchFacade.start runs past its licence check, in the test's own code. */
    static void beginBehindTheLicenceCheck() throws Exception {
        TriggerManager.start();
        DispatcherManager.getDispatcherManager("DEFAULT").getOutboundDispatcher().start();
        PersistenceManager.startAll();
        CommsFactory.start();
        var f = DispatchFacade.class.getDeclaredField("_initialized");
        f.setAccessible(true);
        f.setBoolean(null, true);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    static IData doc(String id, String kind) {
        IData d = IDataFactory.create();
        IDataUtil.put(d.getCursor(), "id", id);
        IDataUtil.put(d.getCursor(), "kind", kind);
        return d;
    }

    @Test
    void publishingBehindTheLicenceCheckReachesTheTriggers() throws Exception {
        DispatchFacade.publish(NSName.create("pubtry:Order"), doc("1", "small"), true);
        DispatchFacade.publish(NSName.create("pubtry:Order"), doc("2", "big"), true);
        DispatchFacade.publish(NSName.create("pubtry:Other"), doc("3", "small"), true);
        java.util.List<String> got = new java.util.ArrayList<>();
        for (int i = 0; i < 6; i++) {
            String[] r = RECEIVED.poll(20, TimeUnit.SECONDS);
            assertNotNull(r, got + "\n" + BehindLicence.log(home));
            got.add(r[0] + ":" + r[1] + ":" + r[2]);
        }
        java.util.Collections.sort(got);
        // the filter lets only the big order through; the OR join runs once per document
        assertEquals(java.util.List.of("receive:1:small", "receive:2:big", "receiveBig:2:big", "receiveEither:1:small",
                "receiveEither:2:big", "receiveEither:3:small"), got);
        assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));

        // the code's local alias does not deliver to a client id
        Exception deliver = assertThrows(Exception.class,
                () -> DispatchFacade.deliver(NSName.create("pubtry:Order"), doc("4", "small"), "pubtry:onOrder"));
        assertTrue(deliver.getMessage().contains("Deliver"), deliver.getMessage());

        IData reply = DispatchFacade.publishAndWait(NSName.create("pubtry:Ask"), doc("7", "q"), NSName.create("pubtry:Answer"), 20_000, true);
        assertNotNull(reply, BehindLicence.log(home));
        assertEquals("re:7", IDataUtil.getString(reply.getCursor(), "id"));
    }

    @Test
    void conditionsSetOnATriggerAreTheOnesItSaves() {
        Trigger order = (Trigger) Namespace.current().getNode("pubtry:onOrder");
        Trigger either = (Trigger) Namespace.current().getNode("pubtry:onEither");
        Trigger copy = Trigger.getInstance(order.getAsData());
        copy.setConditions(either.getConditions());
        ICondition[] saved = Trigger.getInstance(copy.getAsData()).getConditions();
        assertEquals(1, saved.length);
        assertEquals("pubtry:receiveEither", saved[0].getServiceName().getFullName());
        assertEquals(JoinCondition.OR, ((JoinCondition) saved[0]).getJoinType());
        assertEquals(List.of("pubtry:Order", "pubtry:Other"), saved[0].getMessageTypes());
    }

    @Test
    void aBodyThatDoesNotDecodeIsNotClonedAsAnEmptyOne() {
        DispatcherMessage m = new DispatcherMessage(IDataFactory.create(), "pubtry:Order", null, null);
        m.setData(new byte[] {1, 2, 3});
        assertThrows(java.io.IOException.class, () -> DispatcherMessage.deepClone(m));
    }

    @Test
    void storesLieInTheHome() {
        assertTrue(Files.exists(home.resolve("DocumentStore/TriggerStore.fsd")));
        assertTrue(Files.exists(home.resolve("DocumentStore/ISTransStore.fsd")));
    }

    @Test
    void aliasMistakesGetTheCodesMessages() throws Exception {
        var rt = DispatchFacade.getRuntimeConfiguration();
        Exception unknown = assertThrows(Exception.class, () -> rt.getConnectionAlias("nope"));
        assertTrue(unknown.getMessage().contains("connection alias found with name nope"), unknown.getMessage());
        Exception empty = assertThrows(Exception.class, () -> rt.getConnectionAlias(""));
        assertTrue(empty.getMessage().contains("Missing required parameter: \"aliasName\""), empty.getMessage());

        // an alias of the messaging server (no messaging server is reachable here) fails to connect and stays disabled
        IData data = IDataFactory.create();
        IDataUtil.put(data.getCursor(), "aliasName", "umtry");
        IDataUtil.put(data.getCursor(), "description", "try");
        IDataUtil.put(data.getCursor(), "clientID", "tryclient");
        IDataUtil.put(data.getCursor(), "enabled", "false");
        IDataUtil.put(data.getCursor(), "um_rname", "nsp://127.0.0.1:" + BehindLicence.freePort());
        rt.createConnectionAlias(com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias.TYPE.UM, data);
        assertThrows(Exception.class, () -> rt.enableConnectionAlias("umtry"));
        assertFalse(rt.getConnectionAlias("umtry").isEnabled());
    }

    static IData umAlias(String name) throws Exception {
        IData data = IDataFactory.create();
        IDataUtil.put(data.getCursor(), "aliasName", name);
        IDataUtil.put(data.getCursor(), "description", "try");
        IDataUtil.put(data.getCursor(), "clientID", "tryclient");
        IDataUtil.put(data.getCursor(), "enabled", "false");
        IDataUtil.put(data.getCursor(), "um_rname", "nsp://127.0.0.1:" + BehindLicence.freePort());
        return data;
    }

    @Test
    void aTriggerWhoseAliasIsMissingIsBoundWhenThatAliasIsCreatedAfterAnother() throws Exception {
        var rt = DispatchFacade.getRuntimeConfiguration();
        var trigger = TriggerManager.getDefault().getTrigger("pubtry:onOrphan");
        assertEquals("", trigger.getConnectionAliasDisplayValue(), BehindLicence.log(home));
        rt.createConnectionAlias(com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias.TYPE.UM, umAlias("umother"));
        rt.createConnectionAlias(com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias.TYPE.UM, umAlias("pubmissing"));
        assertEquals("pubmissing", trigger.getConnectionAliasDisplayValue(), BehindLicence.log(home));
    }

    @Test
    void joinsRunOncePerActivation() throws Exception {
        for (String[] part : new String[][] {{"pubtry:Part1", "a"}, {"pubtry:Part2", "b"}}) {
            IData d = doc(part[1], "part");
            IData env = IDataFactory.create();
            IDataUtil.put(env.getCursor(), "activation", "act1");
            IDataUtil.put(d.getCursor(), "_env", env);
            DispatchFacade.publish(NSName.create(part[0]), d, true);
        }
        java.util.List<String> got = new java.util.ArrayList<>();
        String[] r;
        while ((r = RECEIVED.poll(got.size() < 3 ? 20 : 2, TimeUnit.SECONDS)) != null) {
            got.add(r[0] + ":" + r[1]);
        }
        java.util.Collections.sort(got);
        // AND waits for a document of each type and runs once with both; XOR runs for the first only
        assertEquals(3, got.size(), got + "\n" + BehindLicence.log(home));
        assertEquals(java.util.List.of("receiveBoth:a", "receiveBoth:b"), got.subList(0, 2));
        assertTrue(got.get(2).startsWith("receiveFirst:"), got.toString());
    }

    @Test
    void anEmittedDigitalEventReachesTheTriggerOfItsType() throws Exception {
        var dem = com.wm.app.b2b.server.digital.event.services.DigitalEventManager.instance();
        assertNotNull(dem.getEventRoutingInstance(), BehindLicence.log(home));
        // the type goes to the repository, and the trigger that waited for it subscribes
        var rec = (com.wm.lang.ns.NSRecord) com.wm.app.b2b.server.ns.Namespace.current().getNode(NSName.create("pubtry:Signal"));
        assertEquals("true", IDataUtil.getString(dem.submit(rec, false).getCursor(), "isSuccessful"));
        String[] got = null;
        for (int i = 0; i < 40 && got == null; i++) {
            com.wm.app.b2b.server.digital.event.services.DigitalEventManager.emitEvent("pubtry:Signal", doc("s" + i, "signal"), true);
            got = RECEIVED.poll(500, TimeUnit.MILLISECONDS);
        }
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("receive", got[0]);
        assertEquals("signal", got[2]);
        Thread.sleep(500);
        RECEIVED.clear();
    }

    @Test
    void aTriggerSuspendedBeforeTheStartKeepsWhatIsPublishedAndRunsItOnResume() throws Exception {
        DispatchFacade.publish(NSName.create("pubtry:Paused"), doc("p1", "paused"), true);
        assertNull(RECEIVED.poll(2, TimeUnit.SECONDS));
        new com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade("pubtry:onPaused").setProcessingSuspended(false, true);
        String[] got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("resumed:p1", got[0] + ":" + got[1]);
        // the resume is saved under the name that the next start reads
        assertTrue(Files.readString(home.resolve("packages/PubTry/ns/pubtry/onPaused/node.ndf"))
                .matches("(?s).*\"processingSuspended\">false<.*"));
    }

    @Test
    void flowServicesPublishAskAndAnswerThroughPubPublish() throws Exception {
        BehindLicence.Response sent = BehindLicence.post(port, "pubtry/publishFlow",
                "{\"documentTypeName\":\"pubtry:Order\",\"document\":{\"id\":\"f1\",\"kind\":\"flow\"},\"isLocalPublish\":\"true\"}");
        assertEquals(200, sent.code(), sent.toString());
        java.util.List<String> got = new java.util.ArrayList<>();
        for (int i = 0; i < 2; i++) {
            String[] r = RECEIVED.poll(20, TimeUnit.SECONDS);
            assertNotNull(r, got + "\n" + BehindLicence.log(home));
            got.add(r[0] + ":" + r[1]);
        }
        java.util.Collections.sort(got);
        assertEquals(java.util.List.of("receive:f1", "receiveEither:f1"), got);

        // onQuestion runs a flow that answers with pub.publish:reply; the ask waits at once, then through its tag
        String ask = "{\"documentTypeName\":\"pubtry:Question\",\"document\":{\"id\":\"q1\"},\"replyDocumentTypeName\":\"pubtry:Response\","
                + "\"waitTime\":\"20000\",\"isLocalPublish\":\"true\"";
        for (String async : new String[] {"false", "true"}) {
            BehindLicence.Response asked = BehindLicence.post(port, "pubtry/askFlow", ask + ",\"async\":\"" + async + "\"}");
            assertTrue(asked.body.contains("\"receivedDocument\":{\"id\":\"q1\""), asked.toString());
        }

        BehindLicence.Response delivered = BehindLicence.post(port, "pub.publish/deliver", "{\"documentTypeName\":\"pubtry:Order\",\"document\":{\"id\":\"d\"},"
                + "\"destId\":\"pubtry:onOrder\"}");
        assertTrue(delivered.body.contains("Deliver"), delivered.toString());
        BehindLicence.Response synced = BehindLicence.post(port, "pub.publish/syncToBroker", "{\"nsNames\":[\"pubtry:Order\"]}");
        assertTrue(synced.body.contains("\"unsuccessfulPDTs\":[\"pubtry:Order\"]"), synced.toString());
        assertTrue(synced.body.contains("Not connected to the messaging provider"), synced.toString());
    }

    /** Fails once with a fatal (not a runtime) error; called by the service pubfail:fail. */
    public static void failOnce() throws Exception {
        if (FAILED.compareAndSet(false, true)) {
            throw new IllegalStateException("fatal");
        }
    }

    static final java.util.concurrent.atomic.AtomicBoolean FAILED = new java.util.concurrent.atomic.AtomicBoolean();

    /**
     * A serial trigger that suspends on an error, whose service fails once; the function
     * DocumentHistory of the home has no pool yet.
     */
    static void fatalTrigger(Path pkg) throws Exception {
        write(pkg, "Fatal", record("Fatal"));
        write(pkg, "fail", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n  <value name=\"svc_type\">java</value>\n"
                + "  <value name=\"svc_subtype\">default</value>\n  <value name=\"class\">pubfail</value>\n  <value name=\"method\">fail</value>\n</Values>\n");
        write(pkg, "onFatal", trigger("pubtry:fail", "N/A", "pubtry:Fatal").replace("<record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n",
                "<record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n    <value name=\"serialSuspendOnError\">true</value>\n"));
        Path source = Files.createDirectories(pkg.resolve("code/source")).resolve("pubfail.java");
        Files.writeString(source, "public class pubfail {\n public static void fail(com.wm.data.IData p) throws Exception {\n  "
                + PublishTriggerTest.class.getName() + ".failOnce();\n }\n}\n");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", Files.createDirectories(pkg.resolve("code/classes")).toString(), source.toString()));
        Files.writeString(Files.createDirectories(home.resolve("config/jdbc/function")).resolve("DocumentHistory.xml"),
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">\n"
                + "    <value name=\"alias\">DocumentHistory</value>\n    <null name=\"connPoolAlias\"/>\n  </record>\n</IDataXMLCoder>\n");
    }

    /** Whether the trigger's processing comes to the state within 20 seconds (a local trigger has no retrieval of its own). */
    static boolean suspended(com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade f, boolean expected) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        while (f.isProcessingSuspendedTemp() != expected && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        return f.isProcessingSuspendedTemp() == expected;
    }

    @Test
    void aSerialTriggerIsSuspendedByAFatalErrorAndResumedWhenItsDatabaseIsBack() throws Exception {
        DispatchFacade.publish(NSName.create("pubtry:Fatal"), doc("f1", "fatal"), true);
        var facade = new com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade("pubtry:onFatal");
        assertTrue(suspended(facade, true), BehindLicence.log(home));
        // as a failure of the document history database hands it to the resource monitor
        com.wm.util.Config.setProperty("watt.server.trigger.monitoringInterval", "1");
        var trigger = com.wm.app.b2b.server.dispatcher.trigger.TriggerManager.getDefault().getTrigger("pubtry:onFatal");
        trigger.overrideResourceMonitoringSvcName(NSName.create("wm.server.triggers:monitorHistoryDB"));
        com.wm.app.b2b.server.dispatcher.trigger.TriggerResourceMonitor.getInstance().addTrigger(trigger);
        Thread.sleep(2500);
        assertTrue(facade.isProcessingSuspendedTemp(), "the database has no pool yet");
        com.wm.app.b2b.server.jdbc.EmbeddedDBCreator.createEmbeddedPool("DocumentHistory");
        assertTrue(suspended(facade, false), BehindLicence.log(home));
    }
}
