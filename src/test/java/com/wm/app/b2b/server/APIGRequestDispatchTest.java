package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.net.HttpHeader;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.util.Values;
import com.zallador.is.apigateway.APIGHandler;
import com.zallador.is.apigateway.APIGRequestProcessor;
import com.zallador.is.apigateway.APIGState;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import org.junit.jupiter.api.Test;

/**
 * A mediated request forwarded to the internal server over a pooled reverse-invoke socket: the
 * socket stays out of the pool while the mediator reads the response from it.
 */
class APIGRequestDispatchTest {

    @Test
    void theSocketOfAResponseReturnsToThePoolOnlyOnceTheResponseIsRead() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        try (ServerSocket rg = new ServerSocket(0, 5, loopback);
                Socket internal = new Socket(loopback, rg.getLocalPort());
                Socket pooled = rg.accept();
                Socket client = new Socket(loopback, rg.getLocalPort());
                Socket fromClient = rg.accept()) {
            int port = rg.getLocalPort();
            SocketPoolManager pool = new SocketPoolManager();
            pool.put("127.0.0.1", port, pooled);
            // the internal server reads the begin marker and the request, and answers with a body
            Thread server = new Thread(() -> {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(internal.getInputStream(), StandardCharsets.ISO_8859_1));
                    String line;
                    do {
                        line = in.readLine();
                    } while (line != null && !line.startsWith("GET "));
                    while (line != null && !line.isEmpty()) {
                        line = in.readLine();
                    }
                    internal.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello".getBytes(StandardCharsets.ISO_8859_1));
                    internal.getOutputStream().flush();
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            server.start();
            HTTPState httpState = new HTTPState(fromClient) {
                @Override
                public X509Certificate[] getCertificateChain() {
                    return null;
                }
            };
            httpState.setRequestHeader(new HttpHeader(HttpHeader.REQUEST, "/items"));
            String[] read = new String[1];
            Socket[] duringRead = new Socket[1];
            APIGRequestProcessor registered = APIGHandler.getInstance().getRegisteredReqProcessor();
            APIGHandler.getInstance().registerReqProcessor(new APIGRequestProcessor() {
                @Override
                public boolean isMediatorRequest(String requestUrl) {
                    return true;
                }

                @Override
                public APIGState processRequest(APIGState state) {
                    try {
                        state.setReqHeader(new HttpHeader(HttpHeader.REQUEST, "/items"));
                        state.setRequest(new ByteArrayInputStream(new byte[0]));
                        APIGState answered = state.getAPIGReqDispatchInstance().forwardToInternalServer(state, port);
                        duringRead[0] = pool.get(port, false, 0);
                        read[0] = new String(answered.getResponse().readNBytes(5), StandardCharsets.ISO_8859_1);
                        return answered;
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            });
            try {
                new APIGRequestDispatch(pool, new Values()).handleMediatorRequest(httpState);
            } finally {
                APIGHandler.getInstance().registerReqProcessor(registered);
            }
            server.join(10_000);
            assertNull(duringRead[0], "no other request takes the socket while the response is read from it");
            assertEquals("hello", read[0]);
            assertSame(pooled, pool.get(port, false, 0), "back in the pool once the response is read");
        }
    }
}
