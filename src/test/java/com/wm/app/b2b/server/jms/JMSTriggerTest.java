package com.wm.app.b2b.server.jms;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.jca.transactions.ResourceResolver;
import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.b2b.server.jms.producer.ProducerFacade;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;
import javax.jms.Connection;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.tools.ToolProvider;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * JMS from the server's start: an ActiveMQ broker on loopback, a JNDI connection alias in
 * config/jms.cnf and a package with a Java service and a JMS trigger on queue Q1.
 */
public class JMSTriggerTest {

    @TempDir
    static Path home;

    static BrokerService broker;
    static String url;
    static int port;

    /** The pipelines the package's service got. */
    static final BlockingQueue<IData> RECEIVED = new LinkedBlockingQueue<>();

    /** Called by the package's service. */
    public static void received(IData pipeline) throws Exception {
        RECEIVED.add(IDataUtil.deepClone(pipeline));
    }

    /** How often the flaky service was called for each text. */
    static final Map<String, Integer> CALLS = new ConcurrentHashMap<>();

    /** Called by the package's fourth service: a text "fail N" fails as a transient error for its first N calls. */
    public static void flaky(IData pipeline) throws Exception {
        String text = body(pipeline);
        if (CALLS.merge(text, 1, Integer::sum) <= Integer.parseInt(text.substring(5))) {
            throw new com.wm.app.b2b.server.ISRuntimeException();
        }
        RECEIVED.add(IDataUtil.deepClone(pipeline));
    }

    /** Called by the package's second service: answers "re: " and the request's text. */
    public static void reply(IData pipeline) throws Exception {
        IData body = IDataUtil.getIData(IDataUtil.getIData(pipeline.getCursor(), "JMSMessage").getCursor(), "body");
        ProducerFacade.sendReplyFromTrigger(null, null, text("re: " + IDataUtil.getString(body.getCursor(), "string")));
    }

    /** Called by the package's third service: sends the text on to Q1 through a second XA alias. */
    public static void forward(IData pipeline) throws Exception {
        ProducerFacade.send("localxa2", "Q1", 0, null, null, text("forwarded: " + body(pipeline)), false);
    }

    static IData text(String s) {
        IData d = IDataFactory.create();
        IDataUtil.put(d.getCursor(), "string", s);
        return d;
    }

    /** The text body of a received JMSMessage. */
    static String body(IData pipeline) {
        IData m = IDataUtil.getIData(pipeline.getCursor(), "JMSMessage");
        m = m == null ? IDataUtil.getIData(pipeline.getCursor(), "JMSReplyMessage") : m;
        return IDataUtil.getString(IDataUtil.getIData(m.getCursor(), "body").getCursor(), "string");
    }

    @BeforeAll
    static void start() throws Exception {
        url = "tcp://127.0.0.1:" + BehindLicence.freePort();
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url);
        broker.start();

        Path config = Files.createDirectories(home.resolve("config/jndi"));
        Files.writeString(config.resolve("jndi_local.properties"),
                "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"
                        + "java.naming.provider.url=" + url + "\nqueue.Q1=Q1\nqueue.Q2=Q2\nqueue.Q3=Q3\nqueue.Q5=Q5\nqueue.Q6=Q6\nqueue.Q9=Q9\n");
        // the triggers of a trigger group carry the group tag and the group's id in their names
        Files.writeString(home.resolve("config/server.cnf"), "watt.server.jms.trigger.groupTag=WMTG\n");
        Files.writeString(config.resolve("jndi_localxa.properties"),
                "java.naming.factory.initial=org.apache.activemq.jndi.ActiveMQInitialContextFactory\n"
                        + "java.naming.provider.url=" + url + "\nxa=true\nqueue.Q1=Q1\nqueue.Q4=Q4\n");
        Files.writeString(home.resolve("config/jms.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + " <array name=\"JMSConfiguration\" type=\"record\" depth=\"1\">\n  <record javaclass=\"com.wm.util.Values\">\n"
                + "   <value name=\"aliasName\">local</value>\n   <value name=\"associationType\">0</value>\n"
                + "   <value name=\"enabled\">true</value>\n   <value name=\"transactionType\">0</value>\n"
                + "   <value name=\"jndi_jndiAliasName\">local</value>\n"
                + "   <value name=\"jndi_connectionFactoryLookupName\">ConnectionFactory</value>\n"
                + "  </record>\n  <record javaclass=\"com.wm.util.Values\">\n"
                + "   <value name=\"aliasName\">localxa</value>\n   <value name=\"associationType\">0</value>\n"
                + "   <value name=\"enabled\">true</value>\n   <value name=\"transactionType\">2</value>\n"
                + "   <value name=\"jndi_jndiAliasName\">localxa</value>\n"
                + "   <value name=\"jndi_connectionFactoryLookupName\">ConnectionFactory</value>\n"
                + "  </record>\n  <record javaclass=\"com.wm.util.Values\">\n"
                + "   <value name=\"aliasName\">localxa2</value>\n   <value name=\"associationType\">0</value>\n"
                + "   <value name=\"enabled\">true</value>\n   <value name=\"transactionType\">2</value>\n"
                + "   <value name=\"jndi_jndiAliasName\">localxa</value>\n"
                + "   <value name=\"jndi_connectionFactoryLookupName\">ConnectionFactory</value>\n"
                + "  </record>\n </array>\n</Values>\n");
        userPackage();
        port = BehindLicence.start(home);
    }

    @AfterAll
    static void stop() throws Exception {
        BehindLicence.stop();
        broker.stop();
    }

    static void userPackage() throws Exception {
        Path pkg = home.resolve("packages/JmsTest");
        Files.createDirectories(pkg.resolve("ns/jmstest/receive"));
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        Files.writeString(pkg.resolve("ns/jmstest/receive/node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\">\n  <value name=\"svc_type\">java</value>\n"
                + "  <value name=\"svc_subtype\">default</value>\n</Values>\n");
        trigger(pkg, "onQ1", "Q1", "jmstest:receive", "Administrator");
        trigger(pkg, "onQ2", "Q2", "jmstest:reply", "Administrator");
        trigger(pkg, "onQ3", "Q3", "jmstest:receive", "Default");
        trigger(pkg, "onQ4", "Q4", "jmstest:forward", "Administrator");
        trigger(pkg, "onQ5", "Q5", "jmstest:flaky", "Administrator");
        trigger(pkg, "onQ6", "Q6", "jmstest:echo", "Administrator");
        // flow services of the package that send, ask and answer through the built-in pub.jms services
        flow(pkg, "sendFlow", "<INVOKE SERVICE=\"pub.jms:send\"/>");
        flow(pkg, "askFlow", "<INVOKE SERVICE=\"pub.jms:sendAndWait\"/>");
        flow(pkg, "askLater", "<INVOKE SERVICE=\"pub.jms:sendAndWait\"/><MAP><MAPCOPY FROM=\"/returnedHeader;2;0/JMSMessageID;1;0\""
                + " TO=\"/correlationID;1;0\"/></MAP><MAP><MAPSET FIELD=\"/waitTime;1;0\"><DATA ENCODING=\"XMLValues\"><Values version=\"2.0\">"
                + "<value name=\"xyz\">20000</value></Values></DATA></MAPSET></MAP><INVOKE SERVICE=\"pub.jms:waitForReply\"/>");
        flow(pkg, "echo", "<MAP><MAPDELETE FIELD=\"/JMSMessage;2;0/header;2;0\"/><MAPDELETE FIELD=\"/JMSMessage;2;0/properties;2;0\"/></MAP>"
                + "<INVOKE SERVICE=\"pub.jms:reply\"/>");
        trigger(pkg, "onQ9_WMTG_g1", "Q9", "jmstest:receive", "Administrator");
        Files.createDirectories(pkg.resolve("ns/jmstest/flaky"));
        Files.copy(pkg.resolve("ns/jmstest/receive/node.ndf"), pkg.resolve("ns/jmstest/flaky/node.ndf"));
        Files.createDirectories(pkg.resolve("ns/jmstest/forward"));
        Files.copy(pkg.resolve("ns/jmstest/receive/node.ndf"), pkg.resolve("ns/jmstest/forward/node.ndf"));
        Files.createDirectories(pkg.resolve("ns/jmstest/reply"));
        Files.copy(pkg.resolve("ns/jmstest/receive/node.ndf"), pkg.resolve("ns/jmstest/reply/node.ndf"));
        Path src = pkg.resolve("code/source/jmstest.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "public class jmstest {\n public static void receive(com.wm.data.IData pipeline) throws Exception {\n"
                + "  " + JMSTriggerTest.class.getName() + ".received(pipeline);\n }\n"
                + " public static void reply(com.wm.data.IData pipeline) throws Exception {\n"
                + "  " + JMSTriggerTest.class.getName() + ".reply(pipeline);\n }\n"
                + " public static void forward(com.wm.data.IData pipeline) throws Exception {\n"
                + "  " + JMSTriggerTest.class.getName() + ".forward(pipeline);\n }\n"
                + " public static void flaky(com.wm.data.IData pipeline) throws Exception {\n"
                + "  " + JMSTriggerTest.class.getName() + ".flaky(pipeline);\n }\n}\n");
        Path classes = Files.createDirectories(pkg.resolve("code/classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), src.toString()));
    }

    static void flow(Path pkg, String name, String body) throws Exception {
        Path dir = Files.createDirectories(pkg.resolve("ns/jmstest/" + name));
        Files.writeString(dir.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">"
                + "<value name=\"svc_type\">flow</value><value name=\"svc_subtype\">default</value></Values>\n");
        Files.writeString(dir.resolve("flow.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FLOW VERSION=\"3.0\" CLEANUP=\"true\">"
                + body + "</FLOW>\n");
    }

    static void trigger(Path pkg, String name, String queue, String service, String user) throws Exception {
        String alias = queue.equals("Q4") ? "localxa" : "local";
        Path dir = Files.createDirectories(pkg.resolve("ns/jmstest/" + name));
        Files.writeString(dir.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">trigger</value>\n  <value name=\"trigger_type\">jms-trigger</value>\n"
                + "  <record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n"
                + "    <value name=\"enabled\">true</value>\n    <value name=\"aliasName\">" + alias + "</value>\n"
                + "    <value name=\"jmsTriggerType\">0</value>\n"
                // only onQ5 sets its retries: the others are the minimal node a user writes, without deliveryMax
                + (queue.equals("Q5") ? "    <value name=\"deliveryMax\">2</value>\n" : "")
                + "    <value name=\"executeUser\">" + user + "</value>\n"
                + "    <array name=\"destinationFilterPairs\" type=\"record\" depth=\"1\">\n"
                + "      <record javaclass=\"com.wm.util.Values\">\n        <value name=\"destinationName\">" + queue + "</value>\n"
                + "        <value name=\"destinationType\">0</value>\n      </record>\n    </array>\n"
                + "    <array name=\"routingRules\" type=\"record\" depth=\"1\">\n"
                + "      <record javaclass=\"com.wm.util.Values\">\n        <value name=\"name\">rule1</value>\n"
                + "        <value name=\"serviceName\">" + service + "</value>\n      </record>\n    </array>\n"
                + "  </record>\n</Values>\n");
    }

    static void sendFromOutside(String queue, String text) throws Exception {
        Connection c = new ActiveMQConnectionFactory(url).createConnection();
        try {
            Session s = c.createSession(false, Session.AUTO_ACKNOWLEDGE);
            MessageProducer p = s.createProducer(s.createQueue(queue));
            TextMessage m = s.createTextMessage(text);
            m.setStringProperty("color", "blue");
            p.send(m);
        } finally {
            c.close();
        }
    }

    @Test
    void triggerStartsWithTheServerAndGetsAnOutsideMessage() throws Exception {
        assertTrue(BehindLicence.log(home).contains("JMS trigger jmstest:onQ1 has started"));
        assertTrue(JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias("local").isConnected());
        sendFromOutside("Q1", "hello");
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        IData m = IDataUtil.getIData(got.getCursor(), "JMSMessage");
        assertEquals("hello", body(got));
        assertEquals("blue", IDataUtil.getString(IDataUtil.getIData(m.getCursor(), "properties").getCursor(), "color"));
        assertEquals("queue://Q1", String.valueOf(IDataUtil.get(IDataUtil.getIData(m.getCursor(), "header").getCursor(), "JMSDestination")));
    }

    @Test
    void sendThroughTheAliasAndWaitForTheReply() throws Exception {
        ProducerFacade.send("local", "Q1", 0, null, null, text("sent by the alias"), false);
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("sent by the alias", body(got));

        IData reply = ProducerFacade.sendAndWait("local", "Q2", 0, null, 0, 20000, null, null, text("ping"), false);
        assertNotNull(reply, BehindLicence.log(home));
        assertEquals("re: ping", body(reply), String.valueOf(reply));
    }

    @Test
    void aReplyThatComesBeforeItsRequesterWaitsIsKept() throws Exception {
        ConnectionAlias alias = JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias("local");
        RequestReplyHandler handler = new RequestReplyHandler(alias);
        RequestReplyHandler.RequestReplyExchange exchange = handler.createRequestReplyExchange("early", 3000);
        TextMessage reply = new org.apache.activemq.command.ActiveMQTextMessage();
        reply.setText("re: early");
        reply.setJMSCorrelationID("early");
        handler.new RequestReplyListener(alias).onMessage(reply);
        javax.jms.Message got = exchange.waitForReply();
        assertNotNull(got, "the reply came before waitForReply");
        assertEquals("re: early", ((TextMessage) got).getText());
    }

    @Test
    void xaTriggerAndItsSendCommitTogether() throws Exception {
        sendFromOutside("Q4", "in a transaction");
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("forwarded: in a transaction", body(got));
        StringBuilder records = new StringBuilder();
        try (Stream<Path> files = Files.list(home.resolve("XAStore/logs"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                records.append(new String(Files.readAllBytes(f), java.nio.charset.StandardCharsets.UTF_16BE));
            }
        }
        assertTrue(records.toString().contains("localxa localxa2"), "a two-phase commit of both sessions is recorded: " + records);
        assertNotNull(ResourceResolver.resolveXAResource("localxa2").recover(javax.transaction.xa.XAResource.TMSTARTRSCAN),
                "recovery reaches the XA alias by its name");
    }

    @Test
    void disabledTriggerGetsNothingUntilEnabled() throws Exception {
        JMSTriggerFacade t = new JMSTriggerFacade("jmstest:onQ1");
        t.disableTrigger();
        try {
            sendFromOutside("Q1", "while disabled");
            assertNull(RECEIVED.poll(2, TimeUnit.SECONDS));
        } finally {
            t.enableTrigger();
        }
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("while disabled", body(got));
    }

    @Test
    void mistakesGetTheCodesMessages() throws Exception {
        JMSSubsystemException noAlias = assertThrows(JMSSubsystemException.class,
                () -> ProducerFacade.send("nope", "Q1", 0, null, null, text("x"), false));
        assertTrue(noAlias.getMessage().contains("No JMS connection alias found with name"), noAlias.getMessage());

        JMSSubsystemException noQueue = assertThrows(JMSSubsystemException.class,
                () -> ProducerFacade.send("local", "NOPE", 0, null, null, text("x"), false));
        assertTrue(noQueue.getMessage().contains("NOPE"), noQueue.getMessage());

        IData bad = IDataFactory.create();
        IDataUtil.put(bad.getCursor(), "aliasName", "tx3");
        IDataUtil.put(bad.getCursor(), "transactionType", "3");
        IDataUtil.put(bad.getCursor(), "jndi_jndiAliasName", "local");
        IDataUtil.put(bad.getCursor(), "jndi_connectionFactoryLookupName", "ConnectionFactory");
        Exception refused = assertThrows(Exception.class,
                () -> JMSSubsystem.getInstance().getRuntimeConfiguration().createConnectionAlias(0, bad));
        assertTrue(refused.getMessage().contains("transactionType"), refused.getMessage());
    }

    @Test
    void joinRulesOfTheTrigger() throws Exception {
        JMSTriggerFacade xa = new JMSTriggerFacade("jmstest:onQ4");
        xa.setJoinType(1);
        JMSSubsystemException join = assertThrows(JMSSubsystemException.class, xa::updateTrigger);
        assertEquals("Transacted JMS triggers do not support AND joins or XOR joins.", join.getMessage());

        JMSTriggerFacade plain = new JMSTriggerFacade("jmstest:onQ1");
        plain.setJoinType(4);
        JMSSubsystemException bad = assertThrows(JMSSubsystemException.class, plain::updateTrigger);
        assertTrue(bad.getMessage().contains("joinType"), bad.getMessage());
        assertEquals(3, new JMSTriggerFacade("jmstest:onQ1").getJoinType(), "a trigger without join settings has none");
    }

    @Test
    void aCreatedAliasIsKeptInJmsCnf() throws Exception {
        IData data = IDataFactory.create();
        IDataUtil.put(data.getCursor(), "aliasName", "kept");
        IDataUtil.put(data.getCursor(), "transactionType", "0");
        IDataUtil.put(data.getCursor(), "jndi_jndiAliasName", "local");
        IDataUtil.put(data.getCursor(), "jndi_connectionFactoryLookupName", "ConnectionFactory");
        JMSSubsystem.getInstance().getRuntimeConfiguration().createConnectionAlias(0, data);
        StringBuilder names = new StringBuilder();
        for (IData a : JMSSubsystem.getAliasesData(home.toFile())) {
            names.append(IDataUtil.getString(a.getCursor(), "aliasName")).append(' ');
        }
        assertEquals("local localxa localxa2 kept ", names.toString(), "the next start reads it from jms.cnf");
    }

    @Test
    void triggerOfAUserWithoutSeatIsRefusedItsSession() throws Exception {
        sendFromOutside("Q3", "for a user without seat");
        IData got = RECEIVED.poll(5, TimeUnit.SECONDS);
        assertNull(got, "the service is not run");
        String log = BehindLicence.log(home);
        assertTrue(log.contains("[ISS.0014.0058C]"), log);
        assertTrue(log.contains("JMS Trigger jmstest:onQ3 failed: com.wm.app.b2b.server.AccessException"), log);
    }

    @Test
    void transientErrorsAreRetriedUpToTheTriggersMaximum() throws Exception {
        // onQ5 retries twice: the third call of "fail 2" succeeds, "fail 3" is given up after three calls
        sendFromOutside("Q5", "fail 3");
        sendFromOutside("Q5", "fail 2");
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("fail 2", body(got));
        assertEquals(3, CALLS.get("fail 2"));
        assertEquals(3, CALLS.get("fail 3"));
        assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));
    }

    @Test
    void flowServicesSendAskAndAnswerThroughPubJms() throws Exception {
        BehindLicence.Response sent = BehindLicence.post(port, "jmstest/sendFlow",
                "{\"connectionAliasName\":\"local\",\"destinationName\":\"Q1\",\"JMSMessage\":{\"body\":{\"string\":\"from a flow\"}}}");
        assertEquals(200, sent.code(), sent.toString());
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("from a flow", body(got));

        // onQ6 runs a flow that answers with pub.jms:reply
        BehindLicence.Response asked = BehindLicence.post(port, "jmstest/askFlow", "{\"connectionAliasName\":\"local\",\"destinationName\":\"Q6\","
                + "\"waitTime\":\"20000\",\"JMSMessage\":{\"body\":{\"string\":\"ping\"}}}");
        assertTrue(asked.body.matches("(?s).*\"JMSReplyMessage\":\\{.*\"string\":\"ping\".*"), asked.toString());
        BehindLicence.Response later = BehindLicence.post(port, "jmstest/askLater", "{\"connectionAliasName\":\"local\",\"destinationName\":\"Q6\","
                + "\"waitTime\":\"0\",\"JMSMessage\":{\"body\":{\"string\":\"later\"}}}");
        assertTrue(later.body.matches("(?s).*\"JMSReplyMessage\":\\{.*\"string\":\"later\".*"), later.toString());

        // pub.jms:sendBatch sends a batch only through the broker's and the messaging server's producers, not ActiveMQ's
        BehindLicence.Response batch = BehindLicence.post(port, "pub.jms/sendBatch", "{\"connectionAliasName\":\"local\",\"destinationName\":\"Q1\",\"JMSMessages\":["
                + "{\"body\":{\"string\":\"b1\"}},{\"body\":{\"string\":\"b2\"}},{\"body\":{\"string\":\"b3\"}}]}");
        assertTrue(batch.body.contains("The pub.jms:sendBatch service is not supported with this provider."), batch.toString());
        assertNull(RECEIVED.poll(1, TimeUnit.SECONDS));

        BehindLicence.Response refused = BehindLicence.post(port, "jmstest/sendFlow",
                "{\"connectionAliasName\":\"nope\",\"destinationName\":\"Q1\",\"JMSMessage\":{\"body\":{\"string\":\"x\"}}}");
        assertEquals(500, refused.code(), refused.toString());
        assertTrue(refused.body.contains("No JMS connection alias found with name"), refused.toString());
    }

    @Test
    void aTriggerGroupIsDeletedWithItsTriggers() throws Exception {
        // as the administrator, whose request it is
        if (com.wm.app.b2b.server.InvokeState.getCurrentState() == null) {
            com.wm.app.b2b.server.InvokeState.create();
        }
        com.wm.app.b2b.server.InvokeState.setCurrentUser(com.wm.app.b2b.server.UserManager.getUser("Administrator"));
        IData[] deleted = com.wm.app.b2b.server.jms.consumer.JMSTriggerGroupFacade.deleteTriggersForGroupId("g1");
        assertEquals(1, deleted.length);
        assertEquals("jmstest:onQ9_WMTG_g1", IDataUtil.getString(deleted[0].getCursor(), "triggerName"));
        assertNull(IDataUtil.getString(deleted[0].getCursor(), "error"));
        assertNull(com.wm.app.b2b.server.ns.Namespace.current().getNode(com.wm.lang.ns.NSName.create("jmstest:onQ9_WMTG_g1")));
        assertFalse(Files.exists(home.resolve("packages/JmsTest/ns/jmstest/onQ9_WMTG_g1")));
        assertNotNull(com.wm.app.b2b.server.ns.Namespace.current().getNode(com.wm.lang.ns.NSName.create("jmstest:onQ1")));
    }
}
