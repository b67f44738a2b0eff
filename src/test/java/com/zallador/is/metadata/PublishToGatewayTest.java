package com.zallador.is.metadata;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpServer;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.zallador.is.metadata.api.APIConnection;
import com.zallador.is.metadata.api.beans.APIBean;
import com.zallador.is.metadata.api.beans.APIPublishResult;
import com.zallador.is.metadata.apigateway.publish.APIGatewayPublishEvent;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A REST descriptor's metadata published to a gateway that the test runs on loopback, with basic authentication. */
class PublishToGatewayTest {

    @TempDir
    Path home;

    @Test
    void aDescriptorIsPublishedWithBasicAuthentication() throws Exception {
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        String good = "Basic " + Base64.getEncoder().encodeToString("gw:secret".getBytes(StandardCharsets.UTF_8));
        HttpServer gw = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gw.createContext("/rest/apigateway/apis", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            boolean ok = good.equals(x.getRequestHeaders().getFirst("Authorization"));
            seen.add(x.getRequestMethod() + " " + ok + " " + body.contains("swagger"));
            String status = body.contains("refused") ? "FAILURE" : "SUCCESS";
            byte[] b = (ok ? "{\"apiResponse\":{\"responseStatus\":\"" + status + "\",\"api\":{\"id\":\"A1\"}}}" : "{}").getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(ok ? ("POST".equals(x.getRequestMethod()) ? 201 : 200) : 401, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        gw.start();
        BehindLicence.copyExampleHome(home);
        Path rad = home.resolve("packages/Sample/ns/sample/api/node.ndf");
        Files.createDirectories(rad.getParent());
        Files.writeString(rad, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">restDescriptor</value>\n  <value name=\"node_nsName\">sample:api</value>\n</Values>\n");
        BehindLicence.start(home);
        try {
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            String host = "http://127.0.0.1:" + gw.getAddress().getPort();
            APIGatewayPublishEvent.setConnectionList(List.of(host));
            APIBean bean = new APIBean();
            bean.setDescriptorName("sample:api");
            APIGatewayPublishEvent ev = new APIGatewayPublishEvent(new APIConnection("gw", "secret", host), List.of(bean));
            ev.execute();
            APIPublishResult r = ev.getResults().get(0);
            assertEquals("Success", r.getResult(), seen + BehindLicence.log(home));
            assertTrue(seen.contains("POST true true"), seen.toString());
            assertTrue(Files.readString(rad.resolveSibling("apigateway.cnf")).contains("A1"), "the gateway's id is kept beside the descriptor");

            APIBean again = new APIBean();
            again.setDescriptorName("sample:api");
            ev = new APIGatewayPublishEvent(new APIConnection("gw", "wrong", host), List.of(again));
            ev.execute();
            assertEquals("Failure", ev.getResults().get(0).getResult());
            assertTrue(BehindLicence.logs(home, "[ISS.0138.0603]"), BehindLicence.log(home));

            APIBean refused = new APIBean();
            refused.setDescriptorName("sample:api");
            refused.setApiName("refused");
            ev = new APIGatewayPublishEvent(new APIConnection("gw", "secret", host), List.of(refused));
            ev.execute();
            assertEquals("Failure", ev.getResults().get(0).getResult(), "a reply without SUCCESS is no publish");
            assertTrue(Files.readString(rad.resolveSibling("apigateway.cnf")).contains("A1"), "the stored id is kept");
        } finally {
            BehindLicence.stop();
            gw.stop(0);
        }
    }
}
