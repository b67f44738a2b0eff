package com.wm.app.b2b.server.streaming;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.streaming.consumer.Trigger;
import com.wm.app.b2b.server.streaming.producer.ProducerFacade;
import com.wm.app.b2b.server.streamprocessing.ProcessingEngine;
import com.wm.app.b2b.server.streamprocessing.ProcessingRules;
import com.wm.app.b2b.server.streamprocessing.operations.Intermediate;
import com.wm.app.b2b.server.streamprocessing.operations.Target;
import com.wm.app.b2b.server.streamprocessing.serialization.StringCoder;
import com.wm.streamprocessing.operations.FilterConfig;
import com.wm.streamprocessing.windowing.WindowConfig;
import com.zallador.eventstreaming.api.EventId;
import com.zallador.eventstreaming.api.StreamingEvent;
import com.zallador.eventstreaming.api.TopicPartition;
import com.zallador.eventstreaming.mock.EventIdImpl;
import com.zallador.eventstreaming.mock.StreamingEventImpl;
import com.zallador.eventstreaming.mock.TopicPartitionImpl;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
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
 * Event streaming from the server's start: a package with a streaming alias of the in-memory Mock
 * provider and a streaming trigger that filters and counts the events of a count window.
 */
public class StreamingAliasTest {

    @TempDir
    static Path home;

    /** The pipelines the package's target service got. */
    static final BlockingQueue<IData> RECEIVED = new LinkedBlockingQueue<>();

    /** Called by the package's service. */
    public static void received(IData pipeline) throws Exception {
        RECEIVED.add(IDataUtil.deepClone(pipeline));
    }

    @BeforeAll
    static void start() throws Exception {
        Path pkg = home.resolve("packages/StreamTest");
        Files.createDirectories(pkg.resolve("config"));
        Files.createDirectories(pkg.resolve("ns"));
        Files.writeString(pkg.resolve("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"version\">1.0</value>\n</Values>\n");
        Files.writeString(pkg.resolve("config/streaming.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\">\n <array name=\"StreamingConfiguration\" type=\"record\" depth=\"1\">\n"
                + "  <record javaclass=\"com.wm.util.Values\">\n   <value name=\"name\">mock</value>\n"
                + "   <value name=\"type\">Mock</value>\n   <value name=\"description\">try</value>\n"
                + "   <value name=\"host\">localhost:1</value>\n   <value name=\"clientId\">isclient</value>\n"
                + "   <value name=\"package\">StreamTest</value>\n   <value name=\"enabled\">true</value>\n"
                + "  </record>\n </array>\n</Values>\n");
        Path svc = Files.createDirectories(pkg.resolve("ns/streamtest/result"));
        Files.writeString(svc.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n");
        String rec = "javaclass=\"com.wm.util.Values\"";
        Path trg = Files.createDirectories(pkg.resolve("ns/streamtest/counter"));
        Files.writeString(trg.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + " <value name=\"node_type\">trigger</value>\n <value name=\"trigger_type\">streaming-trigger</value>\n"
                + " <record name=\"trigger\" " + rec + ">\n  <value name=\"enabled\">true</value>\n"
                + "  <value name=\"aliasName\">mock</value>\n  <value name=\"sourceName\">source1</value>\n"
                + "  <value name=\"executeUser\">Administrator</value>\n  <value name=\"pollingInterval\">200</value>\n"
                + "  <record name=\"keyCoder\" " + rec + "><value name=\"coderType\">STRING</value></record>\n"
                + "  <record name=\"valueCoder\" " + rec + "><value name=\"coderType\">STRING</value></record>\n"
                + "  <record name=\"window\" " + rec + "><value name=\"type\">COUNT_BASED</value>\n"
                + "   <record name=\"typeData\" " + rec + "><value name=\"count\">3</value></record></record>\n"
                + "  <array name=\"intermediateOperations\" type=\"record\" depth=\"1\"><record " + rec + ">\n"
                + "   <value name=\"type\">FILTER</value><record name=\"typeData\" " + rec + ">\n"
                + "   <value name=\"filterExpression\">%source1/value% != 'skip'</value></record></record></array>\n"
                + "  <array name=\"terminalOperations\" type=\"record\" depth=\"1\"><record " + rec + ">\n"
                + "   <value name=\"type\">CALCULATE</value><record name=\"typeData\" " + rec + ">\n"
                + "   <value name=\"fieldName\">source1/value</value>\n"
                + "   <array name=\"functions\" type=\"value\" depth=\"1\"><value>SUM</value></array></record></record></array>\n"
                + "  <record name=\"target\" " + rec + "><value name=\"type\">INVOKE_SERVICE</value>\n"
                + "   <record name=\"typeData\" " + rec + "><value name=\"serviceName\">streamtest:result</value></record></record>\n"
                + " </record>\n</Values>\n");
        Path src = pkg.resolve("code/source/streamtest.java");
        Files.createDirectories(src.getParent());
        Files.writeString(src, "public class streamtest {\n public static void result(com.wm.data.IData pipeline) throws Exception {\n"
                + "  " + StreamingAliasTest.class.getName() + ".received(pipeline);\n }\n}\n");
        Path classes = Files.createDirectories(pkg.resolve("code/classes"));
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp", System.getProperty("java.class.path"),
                "-d", classes.toString(), src.toString()));
        BehindLicence.start(home);
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    @Test
    void aliasOfThePackageSendsEvents() throws Exception {
        assertTrue(StreamingSubsystem.getInstance().getRuntimeConfiguration().doesConnectionAliasExist("mock"),
                BehindLicence.log(home));
        IData event = IDataFactory.create();
        IDataUtil.put(event.getCursor(), "key", "k1");
        IDataUtil.put(event.getCursor(), "value", "v1");
        ProducerFacade.sendEvents(new IData[] {event}, "mock", "source1", null, null);

        StreamingSubsystemException noSource = assertThrows(StreamingSubsystemException.class,
                () -> ProducerFacade.sendEvents(new IData[] {event}, "mock", null, null, null));
        assertTrue(noSource.getMessage().contains("sourceName"), noSource.getMessage());
        StreamingSubsystemException noAlias = assertThrows(StreamingSubsystemException.class,
                () -> ProducerFacade.sendEvents(new IData[] {event}, "nope", "source1", null, null));
        assertTrue(noAlias.getMessage().contains("nope"), noAlias.getMessage());
    }

    static IData event(String key, String value) {
        IData event = IDataFactory.create();
        IDataUtil.put(event.getCursor(), "key", key);
        IDataUtil.put(event.getCursor(), "value", value);
        return event;
    }

    @Test
    void triggerFiltersAndCountsOverACountWindow() throws Exception {
        // keys starting with A are on the partition that the trigger's consumer reads
        ProducerFacade.sendEvents(new IData[] {event("A1", "1"), event("A2", "skip"), event("A3", "2"), event("A4", "3")},
                "mock", "source1", null, null);
        IData got = RECEIVED.poll(20, TimeUnit.SECONDS);
        assertNotNull(got, BehindLicence.log(home));
        // the window closes after three events; the filter keeps two of them, which the service gets with their count and sum
        IData[] kept = IDataUtil.getIDataArray(got.getCursor(), "outputStream");
        assertEquals(2, kept.length, String.valueOf(got));
        assertEquals("A3", IDataUtil.getString(IDataUtil.getIData(kept[1].getCursor(), "source1").getCursor(), "key"));
        IData overall = null;
        for (IData row : IDataUtil.getIDataArray(got.getCursor(), "calculationStream")) {
            overall = "Overall".equals(IDataUtil.getString(row.getCursor(), "key")) ? row : overall;
        }
        assertNotNull(overall, String.valueOf(got));
        assertEquals("2", IDataUtil.getString(overall.getCursor(), "runningTotal"));
        assertEquals("3.0", IDataUtil.getString(overall.getCursor(), "calc_sum_source1/value"));
    }

    /** What the engine hands its target: the events of each window that was closed. */
    static final List<List<IData>> WINDOWS = new ArrayList<>();

    static final Target CAPTURE = new Target() {
        public EventId performOperation(List<IData> in, List<IData> out, List<IData> calc, IData info, TopicPartition tp,
                ProcessingRules rules) {
            WINDOWS.add(out == null ? List.of() : new ArrayList<>(out));
            return null;
        }

        public OperationType getType() {
            return OperationType.INVOKE_SERVICE;
        }

        public IData getTypeData() {
            return null;
        }

        public void setFromData(IData d) {
        }

        public void validate() {
        }
    };

    /** An engine of the package's trigger with the window and filter, whose windows go to CAPTURE. */
    static ProcessingEngine engine(String window, IData typeData, String filter) throws Exception {
        IData w = IDataFactory.create();
        IDataUtil.put(w.getCursor(), "type", window);
        IDataUtil.put(w.getCursor(), "typeData", typeData);
        List<Intermediate> ops = new ArrayList<>();
        if (filter != null) {
            ops.add(Intermediate.newInstance(new FilterConfig(filter)));
        }
        Trigger trigger = (Trigger) Namespace.current().getNode("streamtest:counter");
        ProcessingRules rules = new ProcessingRules(new StringCoder(), new StringCoder(), WindowConfig.newInstance(w), ops,
                new ArrayList<>(), CAPTURE, trigger);
        WINDOWS.clear();
        return new ProcessingEngine(rules, null, 0, new TopicPartitionImpl("source1", 0));
    }

    /** Runs a batch through the engine on a server thread, as a trigger's consumer does. */
    static void process(ProcessingEngine engine, List<StreamingEvent<byte[], byte[]>> batch) throws Exception {
        Exception[] failed = new Exception[1];
        Thread t = new com.wm.app.b2b.server.ServerThread(() -> {
            try {
                engine.processEvents(batch);
            } catch (Exception e) {
                failed[0] = e;
            }
        });
        t.start();
        t.join();
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    static List<StreamingEvent<byte[], byte[]>> events(long timestamp, String... values) throws Exception {
        List<StreamingEvent<byte[], byte[]>> list = new ArrayList<>();
        for (String v : values) {
            list.add(new StreamingEventImpl<>(new StringCoder().encode("A" + v), new StringCoder().encode(v),
                    new EventIdImpl("source1", 0, list.size()), timestamp));
        }
        return list;
    }

    static IData settings(String... kv) {
        IData d = IDataFactory.create();
        for (int i = 0; i < kv.length; i += 2) {
            IDataUtil.put(d.getCursor(), kv[i], kv[i + 1]);
        }
        return d;
    }

    @Test
    void countWindowClosesWhenFullOrTimedOut() throws Exception {
        ProcessingEngine engine = engine("COUNT_BASED", settings("count", "3", "timeoutMillis", "300"), null);
        process(engine, events(System.currentTimeMillis(), "1", "2", "3", "4"));
        assertEquals(1, WINDOWS.size(), "a full window is sent, the fourth event waits for the next");
        assertEquals(3, WINDOWS.get(0).size());
        process(engine, List.of());
        assertEquals(1, WINDOWS.size(), "before the timeout the open window is kept");
        Thread.sleep(400);
        process(engine, List.of());
        assertEquals(2, WINDOWS.size(), "after the timeout the open window is sent");
        assertEquals(1, WINDOWS.get(1).size());
    }

    @Test
    void countWindowSplitsALargeBatchIntoFullWindows() throws Exception {
        ProcessingEngine engine = engine("COUNT_BASED", settings("count", "3", "timeoutMillis", "60000"), null);
        process(engine, events(System.currentTimeMillis(), "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
        assertEquals(3, WINDOWS.size(), "three full windows are sent, the tenth event waits: " + WINDOWS);
        for (List<IData> window : WINDOWS) {
            assertEquals(3, window.size(), String.valueOf(WINDOWS));
        }
    }

    @Test
    void timeWindowGroupsEventsByTheirTimeAndClosesPastWindows() throws Exception {
        ProcessingEngine engine = engine("TIME_BASED", settings("windowSizeMillis", "1000", "gracePeriodMillis", "0"), null);
        long second = System.currentTimeMillis() / 1000 * 1000 - 3000;
        List<StreamingEvent<byte[], byte[]>> batch = events(second + 100, "1", "2");
        batch.addAll(events(second + 1500, "3"));
        batch.addAll(events(System.currentTimeMillis() + 5000, "4"));
        process(engine, batch);
        process(engine, List.of());
        WINDOWS.sort(Comparator.comparing(List::size));
        assertEquals(2, WINDOWS.size(), "the two past windows are sent, the future one is kept: " + WINDOWS);
        assertEquals(1, WINDOWS.get(0).size());
        assertEquals(2, WINDOWS.get(1).size());
    }

    @Test
    void timeWindowsAroundMidnightCloseWhenTheirGracePeriodHasPassed() throws Exception {
        ProcessingEngine engine = engine("TIME_BASED", settings("windowSizeMillis", "1000", "gracePeriodMillis", "2000"), null);
        long midnight = System.currentTimeMillis() / TimeUnit.DAYS.toMillis(1) * TimeUnit.DAYS.toMillis(1);
        List<StreamingEvent<byte[], byte[]>> batch = events(midnight - 4500, "1");
        batch.addAll(events(midnight - 1500, "2"));
        batch.addAll(events(midnight + 500, "3"));
        process(engine, batch);
        assertEquals(1, WINDOWS.size(), "only the window that ended before the grace period is sent: " + WINDOWS);
        process(engine, events(midnight + 4500, "4"));
        assertEquals(3, WINDOWS.size(), "the windows on both sides of midnight are sent once the grace period has passed: " + WINDOWS);
    }

    @Test
    void filterKeepsTheEventsItsExpressionHoldsFor() throws Exception {
        ProcessingEngine engine = engine("SINGLE_EVENT", null, "%source1/value% > 5");
        process(engine, events(System.currentTimeMillis(), "10", "9", "2"));
        assertEquals(1, WINDOWS.size());
        assertEquals(2, WINDOWS.get(0).size(), "numbers compare as numbers: " + WINDOWS);

        engine = engine("SINGLE_EVENT", null, "%source1/value% >");
        process(engine, events(System.currentTimeMillis(), "10"));
        assertTrue(WINDOWS.isEmpty() || WINDOWS.get(0).isEmpty(), "an expression that fails drops the event: " + WINDOWS);
    }
}
