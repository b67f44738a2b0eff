package com.zallador.is.enterprisegateway;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayException;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleSet;
import com.zallador.util.IDataMap;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The started server's gateway rules on requests read from a real socket. The rules run in the
 * gateway's dispatch behind the enterprise gateway licence, which the refused key keeps off: the
 * test runs what that dispatch runs past the check (the rule set's process).
 */
class GatewayRuleProcessingTest {

    @TempDir
    Path home;

    /** The gateway's port on loopback. */
    static ServerSocket port;

    /** The state of a request that a client sends to the port. */
    static HTTPState request(String head) throws Exception {
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), port.getLocalPort())) {
            OutputStream out = client.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            HTTPState st = new HTTPState(port.accept());
            st.readHeader();
            return st;
        }
    }

    @Test
    void aDenyRuleRefusesABigBodyAndADoSRuleBlocksAClientPastItsRate() throws Exception {
        BehindLicence.start(home);
        port = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        try {
            InvokeState.create();
            EnterpriseGatewayRuleManager m = EnterpriseGatewayRuleManager.getInstance();
            IDataMap size = new IDataMap();
            size.put("filterName", "MsgSizeLimitFilter");
            size.put("isMessageSizeEnabled", "true");
            size.put("maximumMessageSize", "1");
            IDataMap rule = new IDataMap();
            rule.put("ruleName", "bigBody");
            rule.put("action", "DENY");
            rule.put("isRuleEnabled", "true");
            rule.put("requestType", "ALL");
            rule.put("fromUI", "false");
            rule.put("Filters", new IData[] {size.getIData()});
            m.addRule(rule.getIData());
            EnterpriseGatewayRuleSet rules = EnterpriseGatewayRuleSet.getInstance();

            String post = "POST /invoke/sample.math/addInts HTTP/1.1\r\nHost: localhost\r\nContent-Length: ";
            HTTPState small = request(post + (512 * 1024) + "\r\n\r\n");
            rules.process(small, small.getReqHdr());
            HTTPState big = request(post + (2 * 1024 * 1024) + "\r\n\r\n");
            EnterpriseGatewayException e = assertThrows(EnterpriseGatewayException.class, () -> rules.process(big, big.getReqHdr()));
            assertEquals("Access Denied", e.getMessage(), "the rule's error message (the dispatch answers it with 403)");
            assertTrue(BehindLicence.logs(home, "Message size exceeded the limit of 1 MB."), "the filter's message is logged");

            m.deleteRule("DENY", "bigBody");
            IDataMap dos = new IDataMap();
            dos.put("limitBy", "IP");
            dos.put("isDOSEnabled", "true");
            dos.put("maximumRequests", "2");
            dos.put("requestsPerSeconds", "60");
            dos.put("whenLimitExceeds", "Deny");
            m.saveDOS(dos.getIData());
            for (int i = 0; i < 2; i++) {
                HTTPState ok = request("GET /invoke/sample.math/addInts HTTP/1.1\r\nHost: localhost\r\n\r\n");
                rules.process(ok, ok.getReqHdr());
            }
            HTTPState third = request("GET /invoke/sample.math/addInts HTTP/1.1\r\nHost: localhost\r\n\r\n");
            assertThrows(EnterpriseGatewayException.class, () -> rules.process(third, third.getReqHdr()), "past its rate");
            try (Stream<Path> s = Files.walk(home)) {
                Path denied = s.filter(p -> p.endsWith("deniedIPAddressList.cnf")).findFirst().orElseThrow();
                assertTrue(Files.readString(denied).contains("127.0.0.1"), Files.readString(denied));
            }
        } finally {
            port.close();
            BehindLicence.stop();
        }
    }
}
