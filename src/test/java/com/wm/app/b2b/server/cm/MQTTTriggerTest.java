package com.wm.app.b2b.server.cm;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.cm.admin.ConnectionAlias;
import com.wm.app.b2b.server.cm.producer.mqtt.MQTTProducer;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.apache.activemq.broker.BrokerService;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * MQTT from the server's start: a broker with an MQTT connector on loopback, a package with the
 * alias in its config/commonmessaging.cnf and an MQTT trigger on topic test/t1 calling a Java service.
 */
public class MQTTTriggerTest {

    @TempDir
    static Path home;

    static BrokerService broker;
    static String url;

    /** The pipelines the package's service got. */
    static final BlockingQueue<IData> RECEIVED = new LinkedBlockingQueue<>();

    /** The pipelines the service of the mock alias's trigger got. */
    static final BlockingQueue<IData> MOCKED = new LinkedBlockingQueue<>();

    /** Called by the service of the mock alias's trigger. */
    public static void mocked(IData pipeline) throws Exception {
        MOCKED.add(IDataUtil.deepClone(pipeline));
    }

    /** Called by the package's service. */
    public static void received(IData pipeline) throws Exception {
        RECEIVED.add(IDataUtil.deepClone(pipeline));
    }

    @BeforeAll
    static void start() throws Exception {
        url = "tcp://127.0.0.1:" + BehindLicence.freePort();
        broker = new BrokerService();
        broker.setPersistent(false);
        broker.setUseJmx(false);
        broker.addConnector(url.replace("tcp:", "mqtt:"));
        broker.start();

        Path pkg = home.resolve("packages/MqttTest");
        Files.createDirectories(pkg.resolve("config"));
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        Files.writeString(pkg.resolve("config/commonmessaging.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\">\n <array name=\"CommonMessagingConfiguration\" type=\"record\" depth=\"1\">\n"
                + "  <record javaclass=\"com.wm.util.Values\">\n   <value name=\"name\">mq</value>\n"
                + "   <value name=\"host\">" + url + "</value>\n   <value name=\"clientId\">isclient</value>\n"
                + "   <value name=\"description\">test</value>\n   <value name=\"package\">MqttTest</value>\n   <value name=\"enabled\">true</value>\n"
                + "  </record>\n  <record javaclass=\"com.wm.util.Values\">\n   <value name=\"name\">mockmq</value>\n"
                + "   <value name=\"host\">mock-tcp://localhost:1883</value>\n   <value name=\"clientId\">mockclient</value>\n"
                + "   <value name=\"description\">test</value>\n   <value name=\"package\">MqttTest</value>\n   <value name=\"enabled\">true</value>\n"
                + "  </record>\n </array>\n</Values>\n");
        Path svc = Files.createDirectories(pkg.resolve("ns/mqtest/receive"));
        Files.writeString(svc.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n");
        Files.createDirectories(pkg.resolve("ns/mqtest/mock"));
        Files.copy(svc.resolve("node.ndf"), pkg.resolve("ns/mqtest/mock/node.ndf"));
        trigger(pkg, "onT1", "mq", "test/t1", "mqtest:receive", "<value name=\"executeUser\">Administrator</value>");
        trigger(pkg, "onT2", "mq", "test/t2", "mqtest:receive", "");
        trigger(pkg, "onMock", "mockmq", "test/mock", "mqtest:mock", "<value name=\"executeUser\">Administrator</value>");
        // what MockMQTTProvider delivers to a trigger of a mock-tcp alias
        System.setProperty("my.provider.message", "from the mock");
        Path src = pkg.resolve("code/source/mqtest.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "public class mqtest {\n public static void receive(com.wm.data.IData pipeline) throws Exception {\n"
                + "  " + MQTTTriggerTest.class.getName() + ".received(pipeline);\n }\n"
                + " public static void mock(com.wm.data.IData pipeline) throws Exception {\n"
                + "  " + MQTTTriggerTest.class.getName() + ".mocked(pipeline);\n }\n}\n");
        Path classes = Files.createDirectories(pkg.resolve("code/classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), src.toString()));
        BehindLicence.start(home);
        // the trigger subscribes in its own thread: probe until its service is reached
        long end = System.currentTimeMillis() + 20_000;
        while (RECEIVED.isEmpty() && System.currentTimeMillis() < end) {
            outside("test/t1", "probe");
            Thread.sleep(500);
        }
        Thread.sleep(500);
        RECEIVED.clear();
    }

    static void trigger(Path pkg, String name, String alias, String topic, String service, String user) throws Exception {
        Path trg = Files.createDirectories(pkg.resolve("ns/mqtest/" + name));
        Files.writeString(trg.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">trigger</value>\n  <value name=\"trigger_type\">mqtt-trigger</value>\n"
                + "  <record name=\"trigger\" javaclass=\"com.wm.util.Values\">\n"
                + "    <value name=\"enabled\">true</value>\n    <value name=\"aliasName\">" + alias + "</value>\n"
                + "    <value name=\"serviceName\">" + service + "</value>\n    <value name=\"topic\">" + topic + "</value>\n"
                + "    " + user + "\n  </record>\n</Values>\n");
    }

    static void outside(String topic, String text) throws Exception {
        MqttClient c = new MqttClient(url, "outside", new MemoryPersistence());
        c.connect();
        try {
            c.publish(topic, text.getBytes(), 1, false);
        } finally {
            c.disconnect();
        }
    }

    @AfterAll
    static void stop() throws Exception {
        BehindLicence.stop();
        broker.stop();
    }

    static String payload(IData pipeline) {
        IData m = IDataUtil.getIData(pipeline.getCursor(), "MqttMessage");
        return IDataUtil.getString(IDataUtil.getIData(m.getCursor(), "payload").getCursor(), "string");
    }

    static RuntimeConfiguration runtime() {
        return CommonMessagingSubsystem.getInstance().getRuntimeConfiguration();
    }

    @Test
    void messageFromOutsideReachesTheService() throws Exception {
        assertTrue(runtime().getConnectionAlias("mq").isConnected(), BehindLicence.log(home));
        assertFalse(BehindLicence.log(home).contains("Cannot initialize JMS"), "a home without jms.cnf starts JMS all the same");
        outside("test/t1", "hello");
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("hello", payload(got));
        assertEquals("test/t1", IDataUtil.getString(got.getCursor(), "topicName"));
    }

    @Test
    void publishThroughTheAliasReachesTheService() throws Exception {
        new MQTTProducer("mq").publish("from the alias".getBytes(), "test/t1", null, false);
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("from the alias", payload(got));
    }

    @Test
    void aCreatedAliasIsWrittenIntoItsPackage() throws Exception {
        runtime().createConnectionAlias(ConnectionAlias.ConnectionType.MQTT3, alias("mq2", "isclient2"));
        StringBuilder names = new StringBuilder();
        IData kept = new com.wm.util.coder.IDataXMLCoder().readFromFile(home.resolve("packages/MqttTest/config/commonmessaging.cnf").toFile());
        for (IData a : PkgConfigurationIO.getAliasesData(kept)) {
            names.append(IDataUtil.getString(a.getCursor(), "name")).append(' ');
        }
        assertEquals("mq mockmq mq2 ", names.toString(), "the next start reads it from the package's file");
    }

    @Test
    void mistakesGetTheCodesMessages() throws Exception {
        CommonMessagingException noTopic = assertThrows(CommonMessagingException.class,
                () -> new MQTTProducer("mq").publish("x".getBytes(), null, null, false));
        assertTrue(noTopic.getMessage().contains("required input is missing: topicName"), noTopic.getMessage());
        assertThrows(CommonMessagingException.class, () -> new MQTTProducer("nope"));
        CommonMessagingException digit = assertThrows(CommonMessagingException.class,
                () -> runtime().createConnectionAlias(ConnectionAlias.ConnectionType.MQTT3, alias("mq3", "1client")));
        assertTrue(digit.getMessage().contains("must start with a letter"), digit.getMessage());
    }

    static IData alias(String name, String clientId) {
        IData d = com.wm.data.IDataFactory.create();
        IDataUtil.put(d.getCursor(), "name", name);
        IDataUtil.put(d.getCursor(), "description", "test");
        IDataUtil.put(d.getCursor(), "host", url);
        IDataUtil.put(d.getCursor(), "clientId", clientId);
        IDataUtil.put(d.getCursor(), "package", "MqttTest");
        return d;
    }

    @Test
    void triggerWithoutExecuteUserRunsItsService() throws Exception {
        // the trigger subscribes in its own thread: publish until its service is reached
        IData got = null;
        for (long end = System.currentTimeMillis() + 20_000; got == null && System.currentTimeMillis() < end; ) {
            outside("test/t2", "no user");
            got = RECEIVED.poll(1, TimeUnit.SECONDS);
        }
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("test/t2", IDataUtil.getString(got.getCursor(), "topicName"));
        Thread.sleep(500);
        RECEIVED.clear();
    }

    @Test
    void triggerOfAMockAliasGetsTheMockProvidersMessage() throws Exception {
        assertTrue(runtime().getConnectionAlias("mockmq").isConnected(), BehindLicence.log(home));
        IData got = MOCKED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        assertEquals("from the mock", payload(got));
        assertEquals("test/mock", IDataUtil.getString(got.getCursor(), "topicName"));
    }
}
