package com.wm.app.b2b.server.streaming;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.streaming.producer.ProducerFacade;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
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
}
