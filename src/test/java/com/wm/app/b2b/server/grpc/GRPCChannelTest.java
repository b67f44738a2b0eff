package com.wm.app.b2b.server.grpc;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.util.ServerException;
import com.wm.app.b2b.server.testing.BehindLicence;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** With the gRPC system package enabled, the start opens the default gRPC channel on the port its config names. */
class GRPCChannelTest {

    @TempDir
    Path home;

    @Test
    void defaultChannelListensAndAnUnknownChannelIsRefused() throws Exception {
        int grpcPort = BehindLicence.freePort();
        Path pkg = Files.createDirectories(home.resolve("packages/WmGRPC/config"));
        Files.writeString(pkg.resolveSibling("manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"enabled\">yes</value>\n  <value name=\"system_package\">yes</value>\n</Values>\n");
        Files.writeString(pkg.resolve("grpcchannel.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <record name=\"GRPCDefault\" javaclass=\"com.wm.data.ISMemDataImpl\">\n    <value name=\"port\">" + grpcPort
                + "</value>\n    <value name=\"enabled\">true</value>\n    <value name=\"packageName\">WmGRPC</value>\n  </record>\n</Values>\n");
        try {
            BehindLicence.start(home);
            assertTrue(GRPCAdmin.isStarted(), BehindLicence.log(home));
            try (Socket s = new Socket("127.0.0.1", grpcPort)) {
                assertTrue(s.isConnected());
            }
            ServerException e = assertThrows(ServerException.class, () -> GRPCAdmin.updateChannel("nochannel", 1, true));
            assertTrue(e.getMessage().contains("nochannel"), e.getMessage());
        } finally {
            BehindLicence.stop();
        }
        assertThrows(Exception.class, () -> new Socket("127.0.0.1", grpcPort).close(), "the channel stops with the server");
    }
}
