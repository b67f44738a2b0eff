package com.zallador.is.enterprisegateway;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.wm.app.b2b.server.HTTPListener;
import com.wm.app.b2b.server.ListenerManager;
import com.wm.app.b2b.server.lic.ISComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.util.Values;
import com.zallador.is.enterprisegateway.framework.EnterpriseGatewayRuleManager;
import com.zallador.util.IDataMap;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The gateway's rules at its external port (a listener of type revinvoke, saved in listeners.cnf and
 * brought back by the start) over real HTTP. They run
 * behind the enterprise gateway licence, which the refused key keeps off: the test's own code puts
 * a server component that grants that one feature in the key's place while it runs.
 */
class GatewayPortTest {

    @TempDir
    Path home;

    /** A request to the port with a body of that size (none below 0); answers the status code. */
    static int send(int port, int size) throws Exception {
        String path = "/invoke/sample.math/addInts";
        return (size < 0 ? BehindLicence.get(port, null, path)
                : BehindLicence.request(port, null, "POST", path, "text/plain", new byte[size])).code();
    }

    static IData rule(String name, String action, IData filter, IData alertOption) {
        IDataMap rule = new IDataMap();
        rule.put("ruleName", name);
        rule.put("action", action);
        rule.put("isRuleEnabled", "true");
        rule.put("requestType", "ALL");
        rule.put("fromUI", "false");
        rule.put("Filters", new IData[] {filter});
        if (alertOption != null) {
            rule.put("alertOption", alertOption);
        }
        return rule.getIData();
    }

    @Test
    void theExternalPortRefusesBigBodiesBlocksFloodsAndMailsAlerts() throws Exception {
        GreenMail mail = new GreenMail(new ServerSetup(BehindLicence.freePort(), "127.0.0.1", "smtp"));
        mail.start();
        Files.createDirectories(home.resolve("config"));
        Files.writeString(home.resolve("config/server.cnf"),
                "watt.server.smtpServer=127.0.0.1\nwatt.server.smtpServerPort=" + mail.getSmtp().getPort() + "\n");
        int port = BehindLicence.freePort();
        Values props = new Values();
        props.put("port", Integer.toString(port));
        props.put("listenerType", "revinvoke");
        props.put("internalPort", Integer.toString(BehindLicence.freePort()));
        ListenerManager saved = new ListenerManager("WmRoot");
        saved.setConfigLocation(home.resolve("packages/WmRoot/config/listeners.cnf").toFile());
        saved.registerListener(new HTTPListener(props));
        BehindLicence.start(home);
        Field key = KeyInfo.class.getDeclaredField("isCompInfo");
        key.setAccessible(true);
        Object refused = key.get(null);
        key.set(null, new ISComponentInfo() {
            @Override
            public boolean isEnterpriseGatewayLicensed() {
                return true;
            }
        });
        try {
            EnterpriseGatewayRuleManager m = EnterpriseGatewayRuleManager.getInstance();
            IDataMap size = new IDataMap();
            size.put("filterName", "MsgSizeLimitFilter");
            size.put("isMessageSizeEnabled", "true");
            size.put("maximumMessageSize", "1");
            IDataMap option = new IDataMap();
            option.put("alertType", "Email");
            option.put("emailTo", "admin@localhost");
            option.put("alertOnEvery", "true");
            m.addRule(rule("watch", "ALERT", size.getIData(), option.getIData()));
            assertNotEquals(403, send(port, 2 * 1024 * 1024), "an alert rule lets the request on");
            assertTrue(mail.waitForIncomingEmail(10_000, 1));
            assertEquals("Enterprise gateway alert: watch", mail.getReceivedMessages()[0].getSubject());
            m.deleteRule("ALERT", "watch");

            m.addRule(rule("bigBody", "DENY", size.getIData(), null));
            assertNotEquals(403, send(port, 512 * 1024), "under the limit");
            BehindLicence.Response denied = BehindLicence.request(port, null, "POST", "/invoke/sample.math/addInts", "text/plain",
                    new byte[2 * 1024 * 1024]);
            assertTrue(denied.code() == 403 && denied.body.contains("Access Denied"), denied.toString());
            assertTrue(BehindLicence.logs(home, "Message size exceeded the limit of 1 MB."), "the filter's message is logged");
            m.deleteRule("DENY", "bigBody");

            IDataMap xml = new IDataMap();
            xml.put("filterName", "xmlThreatProtectionFilter");
            xml.put("isXMLThreatProtectionEnabled", "true");
            xml.put("applicableContentTypesForXml", new String[] {"application/xml"});
            xml.put("maxElementNameLength", "8");
            xml.put("maxTextLength", "100");
            m.addRule(rule("xmlLimits", "DENY", xml.getIData(), null));
            assertEquals(403, BehindLicence.request(port, null, "POST", "/invoke/sample.math/addInts", "Application/XML",
                    "<aVeryLongElementName/>".getBytes()).code(), "the media type in other letter case is checked");
            assertNotEquals(403, BehindLicence.request(port, null, "POST", "/invoke/sample.math/addInts", "application/xml",
                    "<!DOCTYPE num1 [<!ENTITY one \"1\">]><num1>&one;</num1>".getBytes()).code(),
                    "a document with a document type declaration and an entity within the limits");
            m.deleteRule("DENY", "xmlLimits");

            IDataMap dos = new IDataMap();
            dos.put("limitBy", "IP");
            dos.put("isDOSEnabled", "true");
            dos.put("maximumRequests", "2");
            dos.put("requestsPerSeconds", "60");
            dos.put("whenLimitExceeds", "Deny");
            m.saveDOS(dos.getIData());
            for (int i = 0; i < 2; i++) {
                assertNotEquals(403, send(port, -1), "within the rate");
            }
            assertEquals(403, send(port, -1), "past its rate");
            try (Stream<Path> s = Files.walk(home)) {
                Path list = s.filter(p -> p.endsWith("deniedIPAddressList.cnf")).findFirst().orElseThrow();
                assertTrue(Files.readString(list).contains("127.0.0.1"), Files.readString(list));
            }
        } finally {
            key.set(null, refused);
            BehindLicence.stop();
            mail.stop();
        }
    }
}
