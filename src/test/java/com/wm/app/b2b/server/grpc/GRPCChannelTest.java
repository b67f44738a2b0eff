package com.wm.app.b2b.server.grpc;

import static org.junit.jupiter.api.Assertions.*;

import com.google.protobuf.Mixin;
import com.google.protobuf.StringValue;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IDataFactory;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;
import com.wm.app.b2b.server.testing.BehindLicence;
import grpcmath.CalcGrpc;
import io.grpc.CallOptions;
import io.grpc.Grpc;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.TlsChannelCredentials;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;
import io.grpc.stub.ClientCalls;
import io.grpc.stub.MetadataUtils;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the gRPC system package enabled, the start opens the default gRPC channel on the port its config
 * names and binds the services of the packages' gRPC descriptors to it.
 */
class GRPCChannelTest {

    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n";
    private static final String MANIFEST = HEAD + "  <value name=\"enabled\">yes</value>\n  <value name=\"system_package\">%s</value>\n</Values>\n";

    @TempDir
    Path home;

    @Test
    void defaultChannelListensAndRunsTheDescriptorsServices() throws Exception {
        int grpcPort = BehindLicence.freePort();
        BehindLicence.copyExampleHome(home);
        Path pkg = Files.createDirectories(home.resolve("packages/WmGRPC/config"));
        Files.writeString(pkg.resolveSibling("manifest.v3"), String.format(MANIFEST, "yes"));
        Files.writeString(pkg.resolve("grpcchannel.cnf"), HEAD
                + "  <record name=\"GRPCDefault\" javaclass=\"com.wm.data.ISMemDataImpl\">\n    <value name=\"port\">" + grpcPort
                + "</value>\n    <value name=\"enabled\">true</value>\n    <value name=\"packageName\">WmGRPC</value>\n  </record>\n</Values>\n");
        writeMathPackage(home.resolve("packages/GrpcMath"));
        try {
            BehindLicence.start(home);
            assertTrue(GRPCAdmin.isStarted(), BehindLicence.log(home));
            try (Socket s = new Socket("127.0.0.1", grpcPort)) {
                assertTrue(s.isConnected());
            }
            ServerException e = assertThrows(ServerException.class, () -> GRPCAdmin.updateChannel("nochannel", 1, true));
            assertTrue(e.getMessage().contains("nochannel"), e.getMessage());
            assertEquals(1, GRPCAdmin.getServiceRegistryAsData("GRPCDefault").length, BehindLicence.log(home));

            // Over the network the call reaches the bound service (not UNIMPLEMENTED); its executor gets no session from the licence.
            ManagedChannel net = ManagedChannelBuilder.forAddress("127.0.0.1", grpcPort).usePlaintext().build();
            try {
                StatusRuntimeException r = assertThrows(StatusRuntimeException.class,
                        () -> ClientCalls.blockingUnaryCall(net, CalcGrpc.ADD, CallOptions.DEFAULT, add("2", "3")));
                assertEquals(Status.Code.INTERNAL, r.getStatus().getCode(), r.toString());
                assertTrue(r.getStatus().getDescription().contains("session"), r.toString());
            } finally {
                net.shutdownNow();
            }

            // Behind the licence check: the call runs on this thread, whose invoke state holds the administrator.
            new InvokeState();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            GRPCChannel channel = GRPCChannelManager.getChannel("GRPCDefault");
            Server local = InProcessServerBuilder.forName("grpc-test").directExecutor().fallbackHandlerRegistry(channel.registry())
                    .intercept(new GRPCAuthInterceptor()).build().start();
            ManagedChannel in = InProcessChannelBuilder.forName("grpc-test").directExecutor().build();
            try {
                assertEquals("5", ClientCalls.blockingUnaryCall(io.grpc.ClientInterceptors.intercept(in, basic("Administrator:manage")), CalcGrpc.ADD,
                        CallOptions.DEFAULT, add("2", "3")).getValue());
                StatusRuntimeException r = assertThrows(StatusRuntimeException.class, () -> ClientCalls.blockingUnaryCall(
                        io.grpc.ClientInterceptors.intercept(in, basic("Administrator:manage")), CalcGrpc.ADD, CallOptions.DEFAULT, add("2", "x")));
                assertTrue(r.getStatus().getDescription().contains("integers"), r.toString());
                // Without credentials the method service runs as the default user, whom its ACL refuses.
                r = assertThrows(StatusRuntimeException.class, () -> ClientCalls.blockingUnaryCall(in, CalcGrpc.ADD,
                        CallOptions.DEFAULT, add("2", "3")));
                assertTrue(r.getStatus().getDescription().contains("Access Denied"), r.toString());
                r = assertThrows(StatusRuntimeException.class, () -> ClientCalls.blockingUnaryCall(
                        io.grpc.ClientInterceptors.intercept(in, basic("Administrator:wrong")), CalcGrpc.ADD, CallOptions.DEFAULT, add("2", "3")));
                assertEquals(Status.Code.UNAUTHENTICATED, r.getStatus().getCode(), r.toString());
            } finally {
                in.shutdownNow();
                local.shutdownNow();
            }

            // With a keystore, key entry and truststore set on it, the channel takes TLS calls only.
            Path jks = home.resolve("config/grpc.jks");
            BehindLicence.keytool("-genkeypair", "-alias", "grpc", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                    "-ext", "san=dns:localhost", "-validity", "2", "-storetype", "JKS", "-keystore", jks.toString(),
                    "-storepass", "changeit", "-keypass", "changeit");
            BehindLicence.keytool("-exportcert", "-rfc", "-alias", "grpc", "-keystore", jks.toString(), "-storepass", "changeit",
                    "-file", home.resolve("config/grpc.pem").toString());
            ISKeyStoreManager.getInstance().createKeyStore(IDataFactory.create(new Object[][] {{"keyStoreName", "grpcKeys"},
                    {"keyStoreType", "JKS"}, {"keyStoreLocation", jks.toString()}, {"keyStorePassword", "changeit"}}));
            ISKeyStoreManager.getInstance().createTrustStore(IDataFactory.create(new Object[][] {{"keyStoreName", "grpcTrust"},
                    {"keyStoreType", "JKS"}, {"keyStoreLocation", jks.toString()}, {"keyStorePassword", "changeit"}}));
            GRPCAdmin.updateChannel("GRPCDefault", "grpcKeys", "grpc", "grpcTrust");
            assertTrue(channel.started, BehindLicence.log(home));
            ManagedChannel plain = ManagedChannelBuilder.forAddress("127.0.0.1", grpcPort).usePlaintext().build();
            ManagedChannel tls = Grpc.newChannelBuilderForAddress("localhost", grpcPort,
                    TlsChannelCredentials.newBuilder().trustManager(home.resolve("config/grpc.pem").toFile()).build()).build();
            try {
                StatusRuntimeException r = assertThrows(StatusRuntimeException.class,
                        () -> ClientCalls.blockingUnaryCall(plain, CalcGrpc.ADD, CallOptions.DEFAULT, add("2", "3")));
                assertEquals(Status.Code.UNAVAILABLE, r.getStatus().getCode(), r.toString());
                r = assertThrows(StatusRuntimeException.class,
                        () -> ClientCalls.blockingUnaryCall(tls, CalcGrpc.ADD, CallOptions.DEFAULT, add("2", "3")));
                assertEquals(Status.Code.INTERNAL, r.getStatus().getCode(), r.toString());
                assertTrue(r.getStatus().getDescription().contains("session"), r.toString());
            } finally {
                plain.shutdownNow();
                tls.shutdownNow();
            }
        } finally {
            BehindLicence.stop();
        }
        assertThrows(Exception.class, () -> new Socket("127.0.0.1", grpcPort).close(), "the channel stops with the server");
    }

    private static Mixin add(String a, String b) {
        return Mixin.newBuilder().setName(a).setRoot(b).build();
    }

    private static io.grpc.ClientInterceptor basic(String userPassword) {
        Metadata m = new Metadata();
        m.put(Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER),
                "Basic " + Base64.getEncoder().encodeToString(userPassword.getBytes(StandardCharsets.UTF_8)));
        return MetadataUtils.newAttachHeadersInterceptor(m);
    }

    /** A package with a gRPC descriptor whose method Add runs the Java service grpcmath.calc:addInts. */
    private static void writeMathPackage(Path p) throws Exception {
        Files.createDirectories(p);
        Files.writeString(p.resolve("manifest.v3"), String.format(MANIFEST, "no"));
        Path svc = Files.createDirectories(p.resolve("ns/grpcmath/calc/addInts"));
        String field = "        <record javaclass=\"com.wm.util.Values\">\n          <value name=\"field_name\">%s</value>\n"
                + "          <value name=\"field_type\">string</value>\n          <value name=\"field_dim\">0</value>\n        </record>\n";
        Files.writeString(svc.resolve("node.ndf"), HEAD + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n"
                + "  <record name=\"svc_sig\" javaclass=\"com.wm.util.Values\">\n    <record name=\"sig_in\" javaclass=\"com.wm.util.Values\">\n"
                + "      <value name=\"field_type\">record</value>\n      <value name=\"field_dim\">0</value>\n"
                + "      <array name=\"rec_fields\" javaclass=\"[Lcom.wm.util.Values;\">\n"
                + "        <record javaclass=\"com.wm.util.Values\">\n          <value name=\"field_name\">inputRecord</value>\n"
                + "          <value name=\"field_type\">record</value>\n          <value name=\"field_dim\">0</value>\n"
                + "          <array name=\"rec_fields\" javaclass=\"[Lcom.wm.util.Values;\">\n"
                + String.format(field, "num1") + String.format(field, "num2")
                + "          </array>\n        </record>\n      </array>\n    </record>\n  </record>\n</Values>\n");
        Path desc = Files.createDirectories(p.resolve("ns/grpcmath/calcDescriptor"));
        Files.writeString(desc.resolve("node.ndf"), HEAD + "  <value name=\"node_type\">grpcDescriptor</value>\n"
                + "  <value name=\"enabled\">true</value>\n  <value name=\"channelName\">GRPCDefault</value>\n"
                + "  <array name=\"services\" javaclass=\"[Lcom.wm.util.Values;\">\n    <record javaclass=\"com.wm.util.Values\">\n"
                + "      <value name=\"package\">grpcmath</value>\n      <value name=\"name\">Calc</value>\n"
                + "      <record name=\"methods\" javaclass=\"com.wm.util.Values\">\n        <value name=\"Add\">grpcmath.calc:addInts</value>\n"
                + "      </record>\n    </record>\n  </array>\n</Values>\n");
    }
}
