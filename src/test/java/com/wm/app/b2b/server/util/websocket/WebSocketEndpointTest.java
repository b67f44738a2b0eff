/*
 * Builds a server home by hand: a WebSocket listener on a free port in WmRoot's listeners.cnf, and
 * a WsEcho package holding an endpoint on /echo/{room} whose connect, text and close handlers are
 * java services in wsecho.chat. It then starts the server and talks to it with the JDK's WebSocket
 * client. An upgrade with no session must get 503. With the administrator's session cookie, the
 * client must receive welcome and get "echo: hi" back for hi. Closing must reach the close
 * handler, whose report the test reads from chat.CLOSED.
 */
package com.wm.app.b2b.server.util.websocket;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.testing.BehindLicence;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.net.http.WebSocketHandshakeException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import wsecho.chat;

/** A package's WebSocket endpoint answers through the WebSocket port that WmRoot's listeners.cnf saves. */
class WebSocketEndpointTest {

    /**
     * Shared start of every written file: the XML declaration and the opening Values element,
     * which each file closes itself.
     */
    private static final String HEAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n";

    @TempDir
    Path home;

    @Test
    void endpointServicesAnswerTextFrames() throws Exception {
        // Chosen before the files are written, because both the listener record's name and its
        // port value carry it.
        int wsPort = BehindLicence.freePort();
        Path root = Files.createDirectories(home.resolve("packages/WmRoot/config"));
        Files.writeString(root.resolve("listeners.cnf"), HEAD + "  <record name=\"listeners\" javaclass=\"com.wm.util.Values\">\n"
                + "    <record name=\"WEBSOCKETListener@" + wsPort + "\" javaclass=\"com.wm.util.Values\">\n"
                + "      <value name=\"factoryKey\">WebSocket</value>\n      <value name=\"protocol\">WebSocket</value>\n"
                + "      <value name=\"port\">" + wsPort + "</value>\n      <value name=\"enabled\">true</value>\n"
                + "      <value name=\"pkg\">WmRoot</value>\n    </record>\n  </record>\n</Values>\n");
        Path pkg = Files.createDirectories(home.resolve("packages/WsEcho"));
        Files.writeString(pkg.resolve("manifest.v3"), HEAD + "  <value name=\"enabled\">yes</value>\n</Values>\n");
        // Each handler node only declares a java service of the default subtype; the three names
        // must match the onConnect, onText and onClose values of the endpoint below.
        for (String svc : new String[] {"onConnect", "onText", "onClose"}) {
            Files.writeString(Files.createDirectories(pkg.resolve("ns/wsecho/chat/" + svc)).resolve("node.ndf"),
                    HEAD + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n</Values>\n");
        }
        // The endpoint's handler values name the nodes written above in folder:service form. The
        // {room} in uri takes the value lobby from the test's request.
        Files.writeString(Files.createDirectories(pkg.resolve("ns/wsecho/echo")).resolve("node.ndf"), HEAD
                + "  <value name=\"node_type\">websocketEndpoint</value>\n  <value name=\"node_nsName\">wsecho:echo</value>\n"
                + "  <value name=\"node_pkg\">WsEcho</value>\n  <value name=\"uri\">/echo/{room}</value>\n"
                + "  <value name=\"behaviour\">Server</value>\n  <value name=\"onConnect\">wsecho.chat:onConnect</value>\n"
                + "  <value name=\"onText\">wsecho.chat:onText</value>\n  <value name=\"onClose\">wsecho.chat:onClose</value>\n</Values>\n");
        // stop sits in finally, so a failed assertion still shuts down the in-process server.
        try {
            BehindLicence.start(home);
            URI uri = URI.create("ws://127.0.0.1:" + wsPort + "/echo/lobby");
            HttpClient http = HttpClient.newHttpClient();

            // Without a session the upgrade request is refused by the licence code, as HTTP requests are.
            ExecutionException refused = assertThrows(ExecutionException.class,
                    () -> http.newWebSocketBuilder().buildAsync(uri, new WebSocket.Listener() { }).get(30, TimeUnit.SECONDS));
            // The handshake failure arrives as the cause of the ExecutionException and carries the
            // HTTP response whose status is checked.
            assertEquals(503, ((WebSocketHandshakeException) refused.getCause()).getResponse().statusCode(), BehindLicence.log(home));

            BlockingQueue<String> got = new LinkedBlockingQueue<String>();
            // The session cookie goes on the upgrade request itself. Every text frame received
            // lands in got, in arrival order.
            WebSocket ws = http.newWebSocketBuilder().header("Cookie", "ssnid=" + BehindLicence.adminSession())
                    .buildAsync(uri, new WebSocket.Listener() {
                        @Override
                        public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
                            got.add(data.toString());
                            // Asks for one more message. The client delivers frames only as they
                            // are requested, so without this nothing after the first frame would
                            // arrive.
                            w.request(1);
                            return null;
                        }
                    }).get(30, TimeUnit.SECONDS);
            // The first frame, sent when the connection opens, is welcome.
            assertEquals("welcome", got.poll(30, TimeUnit.SECONDS), BehindLicence.log(home));
            ws.sendText("hi", true).get(30, TimeUnit.SECONDS);
            assertEquals("echo: hi", got.poll(30, TimeUnit.SECONDS));
            ws.sendClose(WebSocket.NORMAL_CLOSURE, "bye").get(30, TimeUnit.SECONDS);
            // The close handler reports the close code and reason; 1000 is NORMAL_CLOSURE.
            assertEquals("1000 bye", chat.CLOSED.poll(30, TimeUnit.SECONDS));
        } finally {
            BehindLicence.stop();
        }
    }
}
