package com.wm.lang.flow;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Flow services of a package as a user writes them (node.ndf and flow.xml), loaded from the start
 * and invoked in the server's process: maps, invoke, branch, exit, loop, retry, timeout, scope,
 * conditions, try/catch, input validation and the mistakes.
 */
class FlowServiceTest {

    @TempDir
    static Path home;

    static int port;

    static final String SET = "<MAPSET FIELD=\"/%s;1;0\" VARIABLES=\"true\"><DATA ENCODING=\"XMLValues\" I18N=\"true\">"
            + "<Values version=\"2.0\"><value name=\"xyz\">%s</value></Values></DATA></MAPSET>";

    static void flow(String name, String body) throws Exception {
        flow(name, body, "");
    }

    static void flow(String name, String body, String ndf) throws Exception {
        Path node = home.resolve("packages/Flows/ns/flows").resolve(name);
        Files.createDirectories(node);
        Files.writeString(node.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">"
                + "<value name=\"svc_type\">flow</value><value name=\"svc_subtype\">default</value>" + ndf + "</Values>\n");
        if (body != null) {
            Files.writeString(node.resolve("flow.xml"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<FLOW VERSION=\"3.0\" CLEANUP=\"true\">"
                    + body + "</FLOW>\n");
        }
    }

    /** A schema node of the package: its target namespace and its XSD source, as the schema compiler saves them. */
    static void schema(String name, String tns, String body) throws Exception {
        String xsd = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:t=\"urn:t\" targetNamespace=\"" + tns
                + "\" elementFormDefault=\"qualified\">" + body + "</xs:schema>";
        Path node = home.resolve("packages/Flows/ns/flows").resolve(name);
        Files.createDirectories(node);
        Files.writeString(node.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">"
                + "<record name=\"schema\" javaclass=\"com.wm.util.Values\"><value name=\"targetNamespace\">" + tns + "</value>"
                + "<value name=\"source\">" + xsd.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</value></record></Values>\n");
    }

    static String add(String attrs, String in, String out) {
        return "<INVOKE SERVICE=\"sample.math:addInts\" " + attrs + "><MAP MODE=\"INPUT\">" + in + "</MAP><MAP MODE=\"OUTPUT\">"
                + out + "</MAP></INVOKE>";
    }

    static String copy(String from, String to, String extra) {
        return "<MAPCOPY FROM=\"" + from + "\" TO=\"" + to + "\" " + extra + "/>";
    }

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Files.createDirectories(home.resolve("packages/Flows"));
        Files.writeString(home.resolve("packages/Flows/manifest.v3"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<Values version=\"2.0\"><value name=\"enabled\">yes</value><value name=\"version\">1.0</value>"
                + "<record name=\"requires\" javaclass=\"com.wm.util.Values\"><value name=\"Sample\">*.*</value></record></Values>\n");
        flow("calc", add("", copy("/a;1;0", "/num1;1;0", "") + copy("/b;1;0", "/num2;1;0", ""),
                copy("/value;1;0", "/sum;1;0", "") + "<MAPDELETE FIELD=\"/value;1;0\"/>")
                + "<BRANCH LABELEXPRESSIONS=\"true\"><EXIT NAME=\"%sum% &gt; 10\" FROM=\"$flow\" SIGNAL=\"FAILURE\""
                + " FAILURE-MESSAGE=\"too big: %sum%\"/><MAP NAME=\"$default\">" + String.format(SET, "size", "small %sum%")
                + "</MAP></BRANCH>");
        flow("loop", "<LOOP IN-ARRAY=\"/nums;1;1\" OUT-ARRAY=\"/sums;1;1\">" + add("", copy("/nums;1;0", "/num1;1;0", "")
                + String.format(SET, "num2", "1"), copy("/value;1;0", "/sums;1;0", "")) + "</LOOP>");
        flow("scoped", "<INVOKE SERVICE=\"sample.math:addInts\" SCOPE=\"doc\"/><MAP>"
                + copy("/doc;2;0/value;1;0", "/big;1;0", "CONDITION=\"%doc/value% &gt; 10\"")
                + copy("/doc;2;0/value;1;0", "/small;1;0", "CONDITION=\"%doc/value% &lt; 10\"") + "</MAP>");
        flow("tried", "<SEQUENCE FORM=\"TRY\"><INVOKE SERVICE=\"sample.math:addInts\"/></SEQUENCE>"
                + "<SEQUENCE FORM=\"CATCH\" FAILURES=\"java.lang.NullPointerException\"><MAP>" + String.format(SET, "npe", "yes")
                + "</MAP></SEQUENCE><SEQUENCE FORM=\"CATCH\"><MAP>" + String.format(SET, "caught", "yes") + "</MAP></SEQUENCE>"
                + "<SEQUENCE FORM=\"FINALLY\"><MAP>" + String.format(SET, "done", "yes") + "</MAP></SEQUENCE>");
        flow("slow", "<RETRY COUNT=\"10\" BACK-OFF=\"2\" TIMEOUT=\"1\"><INVOKE SERVICE=\"sample.math:addInts\"/></RETRY>");
        flow("checked", "<INVOKE SERVICE=\"sample.math:addInts\" VALIDATE-IN=\"$default\"/>");
        flow("unknown", "<INVOKE SERVICE=\"flows:nothere\"/>");
        flow("nofile", null);
        flow("outer", "<INVOKE SERVICE=\"flows:calc\"/>");
        flow("bigxml", "<BRANCH LABELEXPRESSIONS=\"true\"><MAP NAME=\"%node% != $null\">" + String.format(SET, "got", "yes")
                + "</MAP></BRANCH><MAP><MAPDELETE FIELD=\"/node;3;0\"/></MAP>", "<value name=\"xml_format\">enhanced</value>");
        Files.createDirectories(home.resolve("packages/Flows/ns/flows/order"));
        Files.writeString(home.resolve("packages/Flows/ns/flows/order/node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + com.wm.lang.schema.ValidatorTest.ORDER + "\n");
        flow("xmlcheck", "<INVOKE SERVICE=\"pub.xml:xmlStringToXMLNode\"/><INVOKE SERVICE=\"pub.schema:validate\"><MAP MODE=\"INPUT\">"
                + copy("/node;3;0", "/object;3;0", "") + String.format(SET, "conformsTo", "flows:order")
                + "</MAP></INVOKE><MAP><MAPDELETE FIELD=\"/node;3;0\"/><MAPDELETE FIELD=\"/object;3;0\"/></MAP>");
        schema("types", "urn:t", "<xs:simpleType name=\"qty\"><xs:restriction base=\"xs:int\"><xs:maxInclusive value=\"10\"/>"
                + "</xs:restriction></xs:simpleType>");
        schema("orderXsd", "urn:o", "<xs:import namespace=\"urn:t\"/><xs:element name=\"order\"><xs:complexType><xs:sequence>"
                + "<xs:element name=\"id\" type=\"xs:string\"/><xs:element name=\"qty\" type=\"t:qty\"/></xs:sequence></xs:complexType>"
                + "</xs:element>");
        flow("xsdcheck", "<INVOKE SERVICE=\"pub.xml:xmlStringToXMLNode\"/><INVOKE SERVICE=\"pub.schema:validate\"><MAP MODE=\"INPUT\">"
                + copy("/node;3;0", "/object;3;0", "") + String.format(SET, "conformsTo", "flows:orderXsd")
                + "</MAP></INVOKE><MAP><MAPDELETE FIELD=\"/node;3;0\"/><MAPDELETE FIELD=\"/object;3;0\"/></MAP>");
        flow("xmlin", "<INVOKE SERVICE=\"pub.xml:xmlNodeToDocument\"/><MAP><MAPDELETE FIELD=\"/node;3;0\"/></MAP>");
        flow("xmlround", "<INVOKE SERVICE=\"pub.xml:xmlStringToXMLNode\"/><INVOKE SERVICE=\"pub.xml:xmlNodeToDocument\"/>"
                + "<MAP><MAPDELETE FIELD=\"/node;3;0\"/><MAPDELETE FIELD=\"/xmldata;1;0\"/></MAP>"
                + "<INVOKE SERVICE=\"pub.xml:documentToXMLString\"/>");
        port = BehindLicence.start(home);
        InvokeState.create();
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    static IData run(String svc, Object... kv) throws Exception {
        IData in = IDataFactory.create();
        IDataCursor c = in.getCursor();
        for (int i = 0; i < kv.length; i += 2) {
            IDataUtil.put(c, (String) kv[i], kv[i + 1]);
        }
        c.destroy();
        return Service.doInvoke("flows", svc, in);
    }

    static Object get(IData d, String key) {
        IDataCursor c = d.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v;
    }

    @Test
    void mapsInvokesBranchesAndExitsWithTheValueInItsMessage() throws Exception {
        IData out = run("calc", "a", "2", "b", "3");
        assertEquals("5", get(out, "sum"));
        assertEquals("small 5", get(out, "size"));
        assertNull(get(out, "value"));
        Exception e = assertThrows(Exception.class, () -> run("calc", "a", "7", "b", "8"));
        assertEquals("too big: 15", e.getMessage());
    }

    @Test
    void loopsOverAListAndGathersItsOutput() throws Exception {
        IData out = run("loop", "nums", new String[] {"1", "2", "3"});
        assertEquals("[2, 3, 4]", java.util.Arrays.toString((Object[]) get(out, "sums")));
        assertEquals("[1, 2, 3]", java.util.Arrays.toString((Object[]) get(out, "nums")));
    }

    @Test
    void scopeAndCopyConditions() throws Exception {
        IData doc = IDataFactory.create();
        IDataCursor c = doc.getCursor();
        IDataUtil.put(c, "num1", "9");
        IDataUtil.put(c, "num2", "4");
        c.destroy();
        IData out = run("scoped", "doc", doc, "num1", "x");
        assertEquals("13", get(doc, "value"));
        assertNull(get(out, "value"));
        assertEquals("13", get(out, "big"));
        assertNull(get(out, "small"));
    }

    @Test
    void tryCatchFinallyAndATimeoutThatStopsARetry() throws Exception {
        IData out = run("tried", "num1", "x", "num2", "1");
        assertEquals("yes", get(out, "caught"));
        assertEquals("yes", get(out, "done"));
        assertNull(get(out, "npe"));
        long t0 = System.currentTimeMillis();
        Exception e = assertThrows(Exception.class, () -> run("slow", "num1", "x", "num2", "1"));
        assertTrue(e.getMessage().contains("timed out"), e.getMessage());
        assertTrue(System.currentTimeMillis() - t0 < 5000);
    }

    @Test
    void mistakes() throws Exception {
        Exception e = assertThrows(Exception.class, () -> run("checked", "num1", "1"));
        assertTrue(e.getMessage().contains("/num2: Missing Object"), e.getMessage());
        assertEquals("3", get(run("checked", "num1", "1", "num2", "2"), "value"));
        e = assertThrows(Exception.class, () -> run("unknown"));
        assertEquals("Service 'flows:nothere' not found", e.getMessage());
        e = assertThrows(Exception.class, () -> run("nofile"));
        assertTrue(e.getMessage().contains("Missing flow.xml"), e.getMessage());
        assertTrue(BehindLicence.log(home).contains("Missing flow.xml"));
    }

    @Test
    void aRegisteredFlowIsSavedAndRunsFromItsFlowXml() throws Exception {
        FlowRoot root = FlowRoot.createRoot(new Values());
        root.addNode(FlowElement.create(new Values(new Object[][] {{"type", "INVOKE"}, {"service", "sample.math:addInts"},
            {"timeout", "30"}})));
        FlowExit exit = new FlowExit(new Values(new Object[][] {{"type", "EXIT"}, {"signal", "FAILURE"}, {"from", "$flow"},
            {"failure-message", "sum <%value%> & more"}}));
        root.addNode(exit);
        ServerAPI.registerFlowService("Flows", NSName.create("flows:saved"), root, null);
        Path file = home.resolve("packages/Flows/ns/flows/saved/flow.xml");
        String xml = Files.readString(file);
        assertTrue(xml.contains("SERVICE=\"sample.math:addInts\"") && xml.contains("&gt; &amp; more"), xml);
        Exception e = assertThrows(Exception.class, () -> run("saved", "num1", "1", "num2", "2"));
        assertEquals("sum <3> & more", e.getMessage());
        BehindLicence.stop();
        // changed on disk while stopped: the start must read the file, not a flow kept from the first start
        Files.writeString(file, xml.replace("&gt; &amp; more", "&gt; again"));
        port = BehindLicence.start(home);
        e = assertThrows(Exception.class, () -> run("saved", "num1", "4", "num2", "2"));
        assertEquals("sum <6> again", e.getMessage(), "the restart runs the flow from its flow.xml");
    }

    @Test
    void anEnhancedXmlBodyIsParsedIntoTheXmlStore() throws Exception {
        StringBuilder sb = new StringBuilder("<orders>");
        for (int i = 0; i < 40000; i++) {
            sb.append("<order id=\"").append(i).append("\"><item>widget number ").append(i).append("</item></order>");
        }
        byte[] body = sb.append("</orders>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        assertTrue(body.length > 2_000_000);
        InvokeState state = InvokeState.getCurrentState();
        state.setXmlFormat("enhanced");
        Values in = new com.wm.app.b2b.server.ContentHandler_XML().getInputValues(new java.io.ByteArrayInputStream(body), state);
        com.wm.cacheddom.CachedDocumentImpl doc = (com.wm.cacheddom.CachedDocumentImpl) in.get("node");
        assertEquals("orders", doc.getDocumentElement().getNodeName());
        assertTrue(doc.getTotalPartitionCount() > 0);
        state.setXmlFormat(null);
    }

    @Test
    void theDebuggerSteps() throws Exception {
        FlowRoot calc = com.wm.app.b2b.server.FlowManager.getFlowByName(NSName.create("flows:calc"));
        FlowElement dflt = calc.getNodeAt(1).getNodeAt(1);
        assertEquals(dflt, com.wm.app.b2b.server.debugger.BreakPointHelper.getElementUnderMap(calc, dflt.getPath()));
        assertTrue(com.wm.app.b2b.server.debugger.BreakPointHelper.createBreakPoint(
                new com.wm.app.b2b.server.debugger.BreakPointClientData("localhost", 1), dflt).isMap());
        assertTrue(com.wm.app.b2b.server.debugger.BreakPointHelper.canStepInto(dflt));
        assertTrue(!com.wm.app.b2b.server.debugger.BreakPointHelper.canStepInto(calc.getNodeAt(0)));
        FlowRoot outer = com.wm.app.b2b.server.FlowManager.getFlowByName(NSName.create("flows:outer"));
        assertTrue(com.wm.app.b2b.server.debugger.BreakPointHelper.canStepInto(outer.getNodeAt(0)));
    }

    @Test
    void overHttpAFlowAnswersAndItsFailureCarriesTheValueAndAnEnhancedServiceTakesALargeBody() throws Exception {
        String ssn = BehindLicence.adminSession();
        String[] h = {"Authorization: Basic " + java.util.Base64.getEncoder().encodeToString("Administrator:manage".getBytes()),
            "Accept: application/json"};
        BehindLicence.Response r = BehindLicence.request(port, ssn, "GET", "/invoke/flows/calc?a=2&b=3", null, null, h);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("\"sum\":\"5\""), r.toString());
        r = BehindLicence.request(port, ssn, "GET", "/invoke/flows/calc?a=7&b=8", null, null, h);
        assertEquals(500, r.code(), r.toString());
        assertTrue(r.toString().contains("too big: 15"), r.toString());
        StringBuilder sb = new StringBuilder("<orders>");
        for (int i = 0; i < 40000; i++) {
            sb.append("<order id=\"").append(i).append("\"><item>widget number ").append(i).append("</item></order>");
        }
        r = BehindLicence.request(port, ssn, "POST", "/invoke/flows/bigxml", "text/xml",
                sb.append("</orders>").toString().getBytes(java.nio.charset.StandardCharsets.UTF_8), h);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("\"got\":\"yes\""), r.toString());
    }

    @Test
    void anXmlStringIsConvertedAndValidatedAgainstItsDocumentType() throws Exception {
        IData out = run("xmlround", "xmldata", "<order><id>7</id></order>");
        assertEquals("7", get((IData) get((IData) get(out, "document"), "order"), "id"));
        assertTrue(((String) get(out, "xmldata")).replaceAll("\\s", "").endsWith("<order><id>7</id></order>"), (String) get(out, "xmldata"));
        String ssn = BehindLicence.adminSession();
        BehindLicence.Response r = BehindLicence.request(port, ssn, "POST", "/invoke/flows/xmlcheck", "application/json",
                "{\"xmldata\":\"<item><n>2</n></item>\"}".getBytes(), "Accept: application/json");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("\"isValid\":\"false\""), r.body);
        assertTrue(r.body.contains("\"pathName\":\"/id\"") && r.body.contains("Missing Object"), r.body);
        r = BehindLicence.request(port, ssn, "POST", "/invoke/flows/xmlcheck", "application/json", "{\"xmldata\":\"<id>7</id>\"}".getBytes(),
                "Accept: application/json");
        assertTrue(r.body.contains("\"isValid\":\"true\""), r.body);
        r = BehindLicence.request(port, ssn, "POST", "/invoke/flows/xmlin", "text/xml", "<order><id>7</id></order>".getBytes(),
                "Accept: application/json");
        assertTrue(r.body.replaceAll("\\s", "").contains("\"document\":{\"order\":{\"id\":\"7\"}}"), r.toString());
    }

    @Test
    void anXmlStringIsValidatedAgainstAnXmlSchemaThatImportsAnother() throws Exception {
        String ssn = BehindLicence.adminSession();
        String[] bodies = {"<order xmlns=\\\"urn:o\\\"><id>1</id></order>", "<order xmlns=\\\"urn:o\\\"><id>1</id><qty>12</qty></order>",
            "<order xmlns=\\\"urn:o\\\"><id>1</id><qty>3</qty></order>"};
        String[] r = new String[3];
        for (int i = 0; i < 3; i++) {
            BehindLicence.Response res = BehindLicence.request(port, ssn, "POST", "/invoke/flows/xsdcheck", "application/json",
                    ("{\"xmldata\":\"" + bodies[i] + "\"}").getBytes(), "Accept: application/json");
            assertEquals(200, res.code(), res.toString());
            r[i] = res.body.replaceAll("\\s", "");
        }
        assertTrue(r[0].contains("\"isValid\":\"false\"") && r[0].contains("\"pathName\":\"/order\"")
                && r[0].contains("\"errorCode\":\"cvc-complex-type.2.4.b\""), r[0]);
        assertTrue(r[1].contains("\"pathName\":\"/order/qty\"") && r[1].contains("\"errorCode\":\"cvc-maxInclusive-valid\""), r[1]);
        assertTrue(r[2].contains("\"isValid\":\"true\"") && r[2].contains("\"errors\":[]"), r[2]);
    }
}
