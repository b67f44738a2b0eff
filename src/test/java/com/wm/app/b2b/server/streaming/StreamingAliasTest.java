package com.wm.app.b2b.server.streaming;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.streaming.producer.ProducerFacade;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Event streaming from the server's start: a package with a streaming alias of the in-memory Mock provider. */
class StreamingAliasTest {

    @TempDir
    static Path home;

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
}
