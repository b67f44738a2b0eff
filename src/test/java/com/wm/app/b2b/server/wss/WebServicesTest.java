package com.wm.app.b2b.server.wss;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.jaxrpc.HandlerTemplate;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.ws.util.WSACLUtil;
import com.wm.app.b2b.ws.wsdl.Builder;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.jaxrpc.JAXHandlerRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Web services of the started server: a provider descriptor over sample.math:addInts, over HTTP behind the licence check. */
class WebServicesTest {

    // a document/literal binding: the body is the addInts element of the types
    static final String TNS = "http://localhost/sample.math:mathWS";

    static final String WSDL = "<wsdl:definitions xmlns:wsdl=\"http://schemas.xmlsoap.org/wsdl/\""
            + " xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
            + " xmlns:tns=\"" + TNS + "\" targetNamespace=\"" + TNS + "\" name=\"mathWS\">"
            + "<wsdl:types><xsd:schema targetNamespace=\"" + TNS + "\">"
            + "<xsd:element name=\"addInts\"><xsd:complexType><xsd:sequence><xsd:element name=\"num1\" type=\"xsd:string\"/>"
            + "<xsd:element name=\"num2\" type=\"xsd:string\"/></xsd:sequence></xsd:complexType></xsd:element>"
            + "<xsd:element name=\"addIntsResponse\"><xsd:complexType><xsd:sequence><xsd:element name=\"value\" type=\"xsd:string\"/>"
            + "</xsd:sequence></xsd:complexType></xsd:element></xsd:schema></wsdl:types>"
            + "<wsdl:message name=\"addIntsInput\"><wsdl:part name=\"parameters\" element=\"tns:addInts\"/></wsdl:message>"
            + "<wsdl:message name=\"addIntsOutput\"><wsdl:part name=\"parameters\" element=\"tns:addIntsResponse\"/></wsdl:message>"
            + "<wsdl:portType name=\"mathWS_PortType\"><wsdl:operation name=\"addInts\">"
            + "<wsdl:input message=\"tns:addIntsInput\"/><wsdl:output message=\"tns:addIntsOutput\"/></wsdl:operation></wsdl:portType>"
            + "<wsdl:binding name=\"mathWS_Binder\" type=\"tns:mathWS_PortType\">"
            + "<soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
            + "<wsdl:operation name=\"addInts\"><soap:operation soapAction=\"sample_math_mathWS_Binder_addInts\" style=\"document\"/>"
            + "<wsdl:input><soap:body use=\"literal\"/></wsdl:input><wsdl:output><soap:body use=\"literal\"/></wsdl:output>"
            + "</wsdl:operation></wsdl:binding>"
            + "<wsdl:service name=\"sample.math.mathWS\"><wsdl:port name=\"mathWS_Port\" binding=\"tns:mathWS_Binder\">"
            + "<soap:address location=\"http://localhost:5555/ws/sample.math:mathWS/mathWS_Port\"/></wsdl:port></wsdl:service>"
            + "</wsdl:definitions>";

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The descriptor over sample.math:addInts named ws, with its extra values. */
    static String node(String ws, String extra) {
        return NODE.replace("mathWS", ws).replace("</Values>", extra + "</Values>");
    }

    static final String NODE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
            + "  <value name=\"node_type\">webServiceDescriptor</value>\n"
            + "  <value name=\"wsdType\">0</value>\n"
            + "  <value name=\"serviceName\">sample.math.mathWS</value>\n"
            + "  <value name=\"targetNamespace\">" + TNS + "</value>\n"
            + "  <record name=\"nsDecls\" javaclass=\"com.wm.util.Values\"><value name=\"tns\">" + TNS + "</value></record>\n"
            + "  <value name=\"wsdl\">" + esc(WSDL) + "</value>\n"
            + "  <array name=\"binders\" javaclass=\"[Lcom.wm.util.Values;\"><record javaclass=\"com.wm.util.Values\">\n"
            + "    <value name=\"bindingName\">mathWS_Binder</value><value name=\"portName\">mathWS_Port</value><value name=\"style\">rpc</value>\n"
            + "    <value name=\"portTypeName\">mathWS_PortType</value>\n"
            + "    <array name=\"operations\" javaclass=\"[Lcom.wm.util.Values;\"><record javaclass=\"com.wm.util.Values\">\n"
            + "      <value name=\"operationName\">addInts</value><value name=\"soapAction\">sample_math_mathWS_Binder_addInts</value>\n"
            + "      <value name=\"serviceName\">sample.math:addInts</value><value name=\"mep\">http://www.w3.org/ns/wsdl/in-out</value>\n"
            + "      <record name=\"request\" javaclass=\"com.wm.util.Values\"><record name=\"body\" javaclass=\"com.wm.util.Values\">"
            + "<value name=\"name\">addInts</value><value name=\"docType\">sample.math:addIntsInput</value><value name=\"nsOwnerType\">2</value></record></record>\n"
            + "      <record name=\"response\" javaclass=\"com.wm.util.Values\"><record name=\"body\" javaclass=\"com.wm.util.Values\">"
            + "<value name=\"name\">addIntsResponse</value><value name=\"docType\">sample.math:addIntsOutput</value><value name=\"nsOwnerType\">2</value></record></record>\n"
            + "    </record></array>\n"
            + "  </record></array>\n"
            + "</Values>\n";

    static String record(String... fields) {
        StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"node_type\">record</value>\n  <value name=\"field_type\">record</value>\n  <value name=\"field_dim\">0</value>\n"
                + "  <array name=\"rec_fields\" javaclass=\"[Lcom.wm.util.Values;\">\n");
        for (String f : fields) {
            b.append("    <record javaclass=\"com.wm.util.Values\"><value name=\"field_name\">").append(f)
                    .append("</value><value name=\"field_type\">string</value><value name=\"field_dim\">0</value></record>\n");
        }
        return b.append("  </array>\n</Values>\n").toString();
    }

    @TempDir
    static Path home;
    static int port;
    static String ssnid;

    @BeforeAll
    static void start() throws Exception {
        BehindLicence.copyExampleHome(home);
        Path wsd = home.resolve("packages/Sample/ns/sample/math/mathWS");
        Files.createDirectories(wsd);
        Files.writeString(wsd.resolve("node.ndf"), NODE, StandardCharsets.UTF_8);
        // the same with the user name token policy on its input
        Path secure = Files.createDirectories(home.resolve("packages/Sample/ns/sample/math/secureMathWS"));
        Files.writeString(secure.resolve("node.ndf"), node("secureMathWS", "  <array name=\"policyAttachments\" javaclass=\"[Lcom.wm.util.Values;\">"
                + "<record javaclass=\"com.wm.util.Values\"><value name=\"policyId\">UsernameToken</value>"
                + "<value name=\"bindingOperationMessageType\">1</value></record></array>\n"), StandardCharsets.UTF_8);
        Path in = Files.createDirectories(home.resolve("packages/Sample/ns/sample/math/addIntsInput"));
        Files.writeString(in.resolve("node.ndf"), record("num1", "num2"), StandardCharsets.UTF_8);
        Path out = Files.createDirectories(home.resolve("packages/Sample/ns/sample/math/addIntsOutput"));
        Files.writeString(out.resolve("node.ndf"), record("value"), StandardCharsets.UTF_8);
        // the same with reliable messaging, its sequences kept in memory
        Files.writeString(Files.createDirectories(home.resolve("config")).resolve("reliableMessaging.cnf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"storageType\">NONPERSISTENT</value>\n  <value name=\"invokeInOrder\">true</value>\n</Values>\n",
                StandardCharsets.UTF_8);
        Path rm = Files.createDirectories(home.resolve("packages/Sample/ns/sample/math/rmMathWS"));
        Files.writeString(rm.resolve("node.ndf"), node("rmMathWS", "  <array name=\"policyAttachments\" javaclass=\"[Lcom.wm.util.Values;\">"
                + "<record javaclass=\"com.wm.util.Values\"><value name=\"policyId\">WSReliableMessaging</value></record></array>\n"),
                StandardCharsets.UTF_8);
        // the RPC processor answers to the universal name of addInts' body entry too
        Path rpc = Files.createDirectories(home.resolve("packages/WmRoot/ns/wm/server/soap/rpc"));
        Files.writeString(rpc.resolve("node.ndf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Values version=\"2.0\">\n"
                + "  <value name=\"svc_type\">java</value>\n  <value name=\"svc_subtype\">default</value>\n"
                + "  <record name=\"svc_universal_name\" javaclass=\"com.wm.util.Values\"><value name=\"namespace\">"
                + ADD_INTS + "</value><value name=\"localname\">addInts</value></record>\n</Values>\n", StandardCharsets.UTF_8);
        port = BehindLicence.start(home);
        ssnid = BehindLicence.adminSession();
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    static String envelope(String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"" + TNS + "\">"
                + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    @Test
    void providerServesItsWsdlAndRunsItsService() throws Exception {
        BehindLicence.Response wsdl = BehindLicence.get(port, ssnid, "/ws/sample.math:mathWS?WSDL");
        assertEquals(200, wsdl.code(), wsdl.toString());
        assertTrue(wsdl.body.contains(":" + port + "/ws/sample.math:mathWS/mathWS_Port\""), wsdl.body);

        byte[] req = envelope("<m:addInts><num1>2</num1><num2>3</num2></m:addInts>").getBytes(StandardCharsets.UTF_8);
        BehindLicence.Response r = BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/ws/sample.math:mathWS/mathWS_Port",
                "text/xml; charset=UTF-8", req, "SOAPAction: \"sample_math_mathWS_Binder_addInts\"");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("<value>5</value>"), r.body);
    }

    static BehindLicence.Response secure(String header) throws Exception {
        String tns = "http://localhost/sample.math:secureMathWS";
        byte[] req = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:m=\"" + tns + "\">"
                + "<soapenv:Header>" + header + "</soapenv:Header>"
                + "<soapenv:Body><m:addInts><num1>2</num1><num2>3</num2></m:addInts></soapenv:Body></soapenv:Envelope>")
                .getBytes(StandardCharsets.UTF_8);
        return BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/ws/sample.math:secureMathWS/secureMathWS_Port",
                "text/xml; charset=UTF-8", req, "SOAPAction: \"sample_math_secureMathWS_Binder_addInts\"");
    }

    static String usernameToken(String user, String password) {
        String wsse = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";
        return "<wsse:Security xmlns:wsse=\"" + wsse + "\" soapenv:mustUnderstand=\"1\"><wsse:UsernameToken>"
                + "<wsse:Username>" + user + "</wsse:Username><wsse:Password Type=\"http://docs.oasis-open.org/wss/2004/01/"
                + "oasis-200401-wss-username-token-profile-1.0#PasswordText\">" + password + "</wsse:Password>"
                + "</wsse:UsernameToken></wsse:Security>";
    }

    @Test
    void securityPolicyTakesOnlyAServerUsersToken() throws Exception {
        BehindLicence.Response unsigned = secure("");
        assertEquals(500, unsigned.code(), unsigned.toString());
        assertTrue(unsigned.body.contains("Missing wsse:Security header in request"), unsigned.body);

        BehindLicence.Response wrong = secure(usernameToken("Administrator", "wrong"));
        assertEquals(500, wrong.code(), wrong.toString());
        assertTrue(wrong.body.contains("The security token could not be authenticated or authorized"), wrong.body);

        BehindLicence.Response signed = secure(usernameToken("Administrator", "manage"));
        assertEquals(200, signed.code(), signed.toString());
        assertTrue(signed.body.contains("<value>5</value>"), signed.body);
    }

    static final String WSA = "http://www.w3.org/2005/08/addressing";
    static final String WSRM = "http://schemas.xmlsoap.org/ws/2005/02/rm";

    static BehindLicence.Response rm(String action, String headers, String body) throws Exception {
        String to = "http://localhost:" + port + "/ws/sample.math:rmMathWS/rmMathWS_Port";
        byte[] req = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsa=\"" + WSA
                + "\" xmlns:wsrm=\"" + WSRM + "\" xmlns:m=\"http://localhost/sample.math:rmMathWS\"><soapenv:Header>"
                + "<wsa:To>" + to + "</wsa:To><wsa:MessageID>urn:uuid:" + UUID.randomUUID() + "</wsa:MessageID>"
                + "<wsa:Action>" + action + "</wsa:Action><wsa:ReplyTo><wsa:Address>" + WSA + "/anonymous</wsa:Address></wsa:ReplyTo>"
                + headers + "</soapenv:Header><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        return BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/ws/sample.math:rmMathWS/rmMathWS_Port",
                "text/xml; charset=UTF-8", req, "SOAPAction: \"" + action + "\"");
    }

    static BehindLicence.Response message(String id, int n, String a, String b, boolean last) throws Exception {
        return rm("sample_math_rmMathWS_Binder_addInts", "<wsrm:Sequence soapenv:mustUnderstand=\"1\"><wsrm:Identifier>" + id
                + "</wsrm:Identifier><wsrm:MessageNumber>" + n + "</wsrm:MessageNumber>" + (last ? "<wsrm:LastMessage/>" : "")
                + "</wsrm:Sequence>", "<m:addInts><num1>" + a + "</num1><num2>" + b + "</num2></m:addInts>");
    }

    @Test
    void reliableMessagingSequenceDeliversInOrder() throws Exception {
        BehindLicence.Response created = rm(WSRM + "/CreateSequence", "", "<wsrm:CreateSequence><wsrm:AcksTo><wsa:Address>" + WSA
                + "/anonymous</wsa:Address></wsrm:AcksTo><wsrm:Offer><wsrm:Identifier>urn:uuid:offered1</wsrm:Identifier></wsrm:Offer></wsrm:CreateSequence>");
        assertEquals(200, created.code(), created.toString());
        String id = created.body.replaceAll("(?s).*<wsrm:Identifier>([^<]*)</wsrm:Identifier>.*", "$1");
        // the second message waits for the first
        CompletableFuture<BehindLicence.Response> second = CompletableFuture.supplyAsync(() -> {
            try {
                return message(id, 2, "4", "5", true);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        Thread.sleep(1000);
        assertFalse(second.isDone());
        BehindLicence.Response first = message(id, 1, "2", "3", false);
        assertEquals(200, first.code(), first.toString());
        assertTrue(first.body.contains("<value>5</value>") && first.body.contains("<wsrm:MessageNumber>1</wsrm:MessageNumber>"), first.body);
        BehindLicence.Response then = second.get(20, TimeUnit.SECONDS);
        assertEquals(200, then.code(), then.toString());
        assertTrue(then.body.contains("<value>9</value>") && then.body.contains("<wsrm:MessageNumber>2</wsrm:MessageNumber>"), then.body);
    }

    static final String ADD_INTS = "http://localhost/sample/math/addInts";

    static BehindLicence.Response processor(String processor, String namespace) throws Exception {
        byte[] req = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<m:addInts xmlns:m=\"" + namespace + "\"><num1>2</num1><num2>3</num2></m:addInts>"
                + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        return BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/soap/" + processor, "text/xml; charset=UTF-8", req);
    }

    @Test
    void rpcEncodedRequestKeepsEveryRepeatedPartWithAReferenceAmongThem() throws Exception {
        // the second of three num parts refers to a multi-reference value that follows the body entry
        byte[] req = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
                + "<m:addInts xmlns:m=\"" + ADD_INTS + "\"><num>2</num><num href=\"#id0\"/><num>4</num></m:addInts>"
                + "<multiRef id=\"id0\">3</multiRef></soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
        javax.xml.soap.SOAPMessage request = com.wm.app.b2b.server.saaj.MessageFactory.newInstance().createMessage(null,
                new java.io.ByteArrayInputStream(req));
        IData in = com.wm.app.b2b.server.soap.coder.SoapCoderFactory.create(0).decode((com.wm.app.b2b.server.saaj.SOAPMessage) request, null);
        Object num = IDataUtil.get(in.getCursor(), "num");
        assertArrayEquals(new Object[] {"2", "3", "4"}, num instanceof Object[] ? (Object[]) num : new Object[] {num}, String.valueOf(in));
    }

    @Test
    void descriptorSavesTheNamespaceDeclarationsSetOnIt() throws Exception {
        NSWSDescriptor wsd = new NSWSDescriptor(Namespace.current(), new Values(new Object[][] {
                {"nsDecls", new Values(new Object[][] {{"tns", TNS}})}}));
        wsd.setPersistedNSDecls(new com.wm.lang.xml.NamespaceDecl[] {new com.wm.lang.xml.NamespaceDecl(null, null,
                com.wm.util.Name.create("wsa"), com.wm.util.Name.create(WSA))});
        // saved as its node definition and read back
        java.io.ByteArrayOutputStream saved = new java.io.ByteArrayOutputStream();
        new com.wm.util.coder.XMLCoder().encode(saved, wsd.getValues());
        NSWSDescriptor read = new NSWSDescriptor(Namespace.current(), new com.wm.util.coder.XMLCoder().decode(
                new java.io.ByteArrayInputStream(saved.toByteArray())));
        assertEquals(1, read.getPersistedNSDecls().length, saved.toString(StandardCharsets.UTF_8));
        assertEquals("wsa", read.getPersistedNSDecls()[0].getPrefixWm().toString());
        assertEquals(WSA, read.getPersistedNSDecls()[0].getValue());
    }

    @Test
    void handlerChainIsCheckedForTheUserGiven() throws Exception {
        // a provider handler whose request service only administrators may run, asked for the Default user from the administrator's thread
        NSWSDescriptor wsd = new NSWSDescriptor(Namespace.current(), new Values(new Object[][] {
                {"handlers", new Values[] {new Values(new Object[][] {{"name", "adminOnlyHandler"}})}}}));
        JAXHandlerRegistry.current().register("adminOnlyHandler", new HandlerTemplate("adminOnlyHandler", "sample.math:addInts", null, null, null), true);
        BaseService addInts = (BaseService) Namespace.current().getNode("sample.math:addInts");
        String acl = ACLManager.getAuthAclGroup("sample.math:addInts");
        ACLManager.setAclGroup("sample.math:addInts", "Administrators");
        addInts.setCheckAclsInternally(true);
        try {
            InvokeState.setCurrentState(new InvokeState());
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            StringBuffer failed = new StringBuffer();
            assertFalse(WSACLUtil.isHandlerChainAuthorized(wsd, failed, UserManager.getUser("Default")));
            assertEquals("sample.math:addInts", failed.toString());
            assertTrue(WSACLUtil.isHandlerChainAuthorized(wsd, new StringBuffer(), null));
        } finally {
            addInts.setCheckAclsInternally(false);
            ACLManager.setAclGroup("sample.math:addInts", acl);
            JAXHandlerRegistry.current().unregister("adminOnlyHandler", true);
        }
    }

    @Test
    void rpcProcessorRunsTheServiceThatTheBodyEntryNames() throws Exception {
        BehindLicence.Response r = processor("rpc", ADD_INTS);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("addIntsResponse") && r.body.matches("(?s).*<value[^>]*>5</value>.*"), r.body);
    }

    @Test
    void defaultProcessorHandsTheMessageToTheServiceOfItsUniversalName() throws Exception {
        BehindLicence.Response r = processor("default", ADD_INTS);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("addIntsResponse") && r.body.matches("(?s).*<value[^>]*>5</value>.*"), r.body);

        BehindLicence.Response unknown = processor("default", "urn:nosuch");
        assertEquals(500, unknown.code(), unknown.toString());
        assertTrue(unknown.body.contains("Cannot load or execute the SOAP processor urn:nosuch:addInts"), unknown.body);
    }

    @Test
    void consumerBuiltFromTheWsdlCallsTheProvider() throws Exception {
        String wsdl = BehindLicence.get(port, BehindLicence.adminSession(), "/ws/sample.math:mathWS?WSDL").body;
        InvokeState.create();
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        Builder builder = Builder.create(IDataFactory.create(new Object[][] {{"source", wsdl}, {"url", "http://localhost:" + port
                + "/ws/sample.math:mathWS?WSDL"}, {"folder", "consumer.math"}, {"package", "Sample"}, {"nsWsd", "consumer.math:mathWSConsumer"}}));
        assertTrue(builder.buildFlows(), java.util.Arrays.toString(builder.getErrorList()));

        // the generated service sends addInts' request to the provider's endpoint that the WSDL names
        IData out = Service.doInvoke(NSName.create("consumer.math.connectors:mathWS_PortType_addInts"), IDataFactory.create(new Object[][] {
                {"tns:addInts", IDataFactory.create(new Object[][] {{"num1", "2"}, {"num2", "3"}})},
                {"transportHeaders", IDataFactory.create(new Object[][] {{"Cookie", "ssnid=" + BehindLicence.adminSession()}})}}));
        IData response = IDataUtil.getIData(out.getCursor(), "tns:addIntsResponse");
        assertNotNull(response, String.valueOf(out));
        assertEquals("5", IDataUtil.getString(response.getCursor(), "value"));
    }

    @Test
    void soapClientReadsARepeatedElementOnceEmpty() throws Exception {
        var api = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", x -> {
            x.getRequestBody().readAllBytes();
            // a list of documents whose second entry is empty
            byte[] answer = envelope("<m:list><item><value>5</value></item><item/></m:list>").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "text/xml");
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        api.start();
        try {
            InvokeState.create();
            InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
            IData out = Service.doInvoke(NSName.create("pub.client:soapClient"), IDataFactory.create(new Object[][] {
                    {"address", "http://127.0.0.1:" + api.getAddress().getPort() + "/list"}}));
            IData list = IDataUtil.getIData(IDataUtil.getIData(out.getCursor(), "response").getCursor(), "m:list");
            Object[] items = (Object[]) IDataUtil.get(list.getCursor(), "item");
            assertEquals("5", IDataUtil.getString(((IData) items[0]).getCursor(), "value"));
            assertEquals("", items[1]);
        } finally {
            api.stop(0);
        }
    }

    static Builder build(String wsdl, String folder) throws Exception {
        InvokeState.create();
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        // the builder's messages are in the caller's session's language
        InvokeState.setCurrentSession(com.wm.app.b2b.server.SessionManager.create().getSession(BehindLicence.adminSession()));
        return Builder.create(IDataFactory.create(new Object[][] {{"source", wsdl}, {"url", "http://localhost/" + folder + ".wsdl"},
                {"folder", folder}, {"package", "Sample"}}));
    }

    @Test
    void builderReportsWhatTheWsdlLeavesUndefined() throws Exception {
        // a port whose binding the WSDL does not define: an error of the compiled WSDL, not an exception
        Builder noBinding = build(WSDL.replace("binding=\"tns:mathWS_Binder\"", "binding=\"tns:nosuch\""), "consumer.nobinding");
        assertTrue(java.util.Arrays.toString(noBinding.getErrorList()).contains("Port mathWS_Port names an undefined binding tns:nosuch"),
                java.util.Arrays.toString(noBinding.getErrorList()));
        // a part whose element no schema declares: no document type, no service
        Builder noElement = build(WSDL.replace("element=\"tns:addIntsResponse\"", "element=\"tns:nosuch\""), "consumer.noelement");
        assertFalse(noElement.buildFlows());
        assertTrue(java.util.Arrays.toString(noElement.getErrorList()).contains("Element {" + TNS + "}nosuch of part parameters is not declared"),
                java.util.Arrays.toString(noElement.getErrorList()));
        assertNull(com.wm.app.b2b.server.ns.Namespace.current().getNode("consumer.noelement.connectors:mathWS_PortType_addInts"));
    }

    @Test
    void consumerGetsTheProvidersFault() throws Exception {
        Builder builder = build(WSDL.replace("localhost:5555", "localhost:" + port), "consumer.fault");
        assertTrue(builder.buildFlows(), java.util.Arrays.toString(builder.getErrorList()));
        IData out = Service.doInvoke(NSName.create("consumer.fault.connectors:mathWS_PortType_addInts"), IDataFactory.create(new Object[][] {
                {"tns:addInts", IDataFactory.create(new Object[][] {{"num1", "two"}, {"num2", "3"}})},
                {"transportHeaders", IDataFactory.create(new Object[][] {{"Cookie", "ssnid=" + BehindLicence.adminSession()}})}}));
        assertNull(IDataUtil.get(out.getCursor(), "tns:addIntsResponse"), String.valueOf(out));
        IData fault = IDataUtil.getIData(out.getCursor(), "fault");
        assertNotNull(fault, String.valueOf(out));
        assertTrue(String.valueOf(fault).contains("two"), String.valueOf(fault));
    }

    @Test
    void mistakesGetTheirFaults() throws Exception {
        byte[] req = envelope("<m:addInts><num1>2</num1><num2>3</num2></m:addInts>").getBytes(StandardCharsets.UTF_8);
        BehindLicence.Response noProcessor = BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/soap/nosuch",
                "text/xml; charset=UTF-8", req);
        assertEquals(500, noProcessor.code(), noProcessor.toString());
        assertTrue(noProcessor.body.contains("Requested SOAP processor nosuch is not registered on this server"), noProcessor.body);

        BehindLicence.Response noTarget = BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/soap/rpc",
                "text/xml; charset=UTF-8", req);
        assertEquals(500, noTarget.code(), noTarget.toString());
        assertTrue(noTarget.body.contains("Cannot load or execute the SOAP processor " + TNS + ":addInts"), noTarget.body);

        BehindLicence.Response noDescriptor = BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/oldws/sample.math:nosuch",
                "text/xml; charset=UTF-8", req);
        assertEquals(500, noDescriptor.code(), noDescriptor.toString());
        assertTrue(noDescriptor.body.contains("Could not retrieve WSDL for service sample.math:nosuch, WSD not found."), noDescriptor.body);

        BehindLicence.Response notXml = BehindLicence.request(port, BehindLicence.adminSession(), "POST", "/ws/sample.math:mathWS/mathWS_Port",
                "text/xml; charset=UTF-8", "this is not XML".getBytes(StandardCharsets.UTF_8), "SOAPAction: \"sample_math_mathWS_Binder_addInts\"");
        assertEquals(500, notXml.code(), notXml.toString());
        assertTrue(notXml.body.contains("<soapenv:Fault>") && notXml.body.contains("Unexpected character 't'"), notXml.body);
    }

    @Test
    void mtomPackageWithAnAttachmentBeforeItsRootPartIsRead() throws Exception {
        String mime = "--b1\r\nContent-Type: text/plain\r\nContent-ID: <note>\r\n\r\nthe sum\r\n--b1\r\n"
                + "Content-Type: application/xop+xml; charset=UTF-8; type=\"text/xml\"\r\nContent-ID: <root>\r\n\r\n"
                + envelope("<m:addInts><num1>2</num1><num2>3</num2></m:addInts>") + "\r\n--b1--\r\n";
        javax.xml.soap.SOAPMessage m = com.wm.app.b2b.server.soap.attachments.AttachmentsUtil.deserializeXopPackage(
                new java.io.ByteArrayInputStream(mime.getBytes(StandardCharsets.UTF_8)), new javax.mail.internet.ContentType(
                "multipart/related; type=\"application/xop+xml\"; start=\"<root>\"; start-info=\"text/xml\"; boundary=b1"));
        assertTrue(m.getSOAPBody().getFirstChild().toString().contains("<num1>2</num1>"), m.getSOAPBody().toString());
        assertEquals(1, m.countAttachments());
    }

    /** The WSDL with an HTTP POST binding of addInts too (XML in, the output as binding), its port at the address. */
    static String httpWsdl(String address, String output) {
        return WSDL.replace("xmlns:soap=", "xmlns:http=\"http://schemas.xmlsoap.org/wsdl/http/\" xmlns:mime=\"http://schemas.xmlsoap.org/wsdl/mime/\" xmlns:soap=")
                .replace("<wsdl:service", "<wsdl:binding name=\"mathHttp\" type=\"tns:mathWS_PortType\"><http:binding verb=\"POST\"/>"
                + "<wsdl:operation name=\"addInts\"><http:operation location=\"/addInts\"/><wsdl:input><mime:content type=\"text/xml\"/></wsdl:input>"
                + "<wsdl:output>" + output + "</wsdl:output></wsdl:operation></wsdl:binding><wsdl:service")
                .replace("</wsdl:service>", "<wsdl:port name=\"mathHttp_Port\" binding=\"tns:mathHttp\"><http:address location=\"" + address
                + "\"/></wsdl:port></wsdl:service>");
    }

    @Test
    void consumerOfAnHttpBindingPostsTheDocumentAndReadsTheAnswer() throws Exception {
        var got = new java.util.ArrayList<String>();
        var api = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/", x -> {
            got.add(x.getRequestURI() + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).replaceAll("\\s", ""));
            String xml = "<m:addIntsResponse xmlns:m=\"" + TNS + "\"><value>5</value></m:addIntsResponse>";
            boolean mime = x.getRequestURI().getPath().startsWith("/mime/");
            byte[] answer = (mime ? "--b1\r\nContent-Type: text/xml\r\n\r\n" + xml + "\r\n--b1\r\nContent-Type: text/plain\r\n\r\nthe sum\r\n--b1--\r\n"
                    : xml).getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", mime ? "multipart/related; boundary=b1; type=\"text/xml\"" : "text/xml");
            x.sendResponseHeaders(200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        api.start();
        try {
            String address = "http://127.0.0.1:" + api.getAddress().getPort();
            Builder builder = build(httpWsdl(address + "/math", "<mime:mimeXml part=\"parameters\"/>"), "consumer.http");
            assertTrue(builder.buildFlows(), java.util.Arrays.toString(builder.getErrorList()));
            builder = build(httpWsdl(address + "/mime", "<mime:multipartRelated><mime:part><mime:content part=\"parameters\" type=\"text/xml\"/></mime:part>"
                    + "<mime:part><mime:content part=\"note\" type=\"text/plain\"/></mime:part></mime:multipartRelated>").replace(
                    "element=\"tns:addIntsResponse\"/>", "element=\"tns:addIntsResponse\"/><wsdl:part name=\"note\" type=\"xsd:string\"/>"), "consumer.mime");
            assertTrue(builder.buildFlows(), java.util.Arrays.toString(builder.getErrorList()));
            for (String folder : new String[] {"http", "mime"}) {
                // the HTTP port of the port type, chosen by its name
                IData out = Service.doInvoke(NSName.create("consumer." + folder + ".connectors:mathWS_PortType_addInts"), IDataFactory.create(new Object[][] {
                        {"tns:addInts", IDataFactory.create(new Object[][] {{"num1", "2"}, {"num2", "3"}})}, {"_port", "mathHttp_Port"}}));
                IData response = IDataUtil.getIData(out.getCursor(), "tns:addIntsResponse");
                assertNotNull(response, folder + ": " + out);
                assertEquals("5", IDataUtil.getString(response.getCursor(), "value"));
                if ("mime".equals(folder)) {
                    // every part of the multipart answer is mapped, the second as well as the first
                    assertEquals("the sum", IDataUtil.getString(out.getCursor(), "note"), String.valueOf(out));
                }
            }
            String sent = "/addInts <?xmlversion=\"1.0\"?><tns:addIntsxmlns:tns=\"" + TNS + "\"><num1>2</num1><num2>3</num2></tns:addInts>";
            assertEquals(java.util.List.of("/math" + sent, "/mime" + sent), got);
        } finally {
            api.stop(0);
        }
    }

    @Test
    void consumerGeneratedIntoANewPackageWithAnEmptyMessageAndASpecificationOfItsService() throws Exception {
        InvokeState.create();
        InvokeState.setCurrentUser(UserManager.getUser("Administrator"));
        String empty = WSDL.replace("<wsdl:message name=\"addIntsOutput\"><wsdl:part name=\"parameters\" element=\"tns:addIntsResponse\"/>"
                + "</wsdl:message>", "<wsdl:message name=\"addIntsOutput\"/>");
        Builder builder = Builder.create(IDataFactory.create(new Object[][] {{"source", empty}, {"url", "http://localhost/gen.wsdl"},
                {"folder", "gen.math"}, {"package", "WsGen"}}));
        assertTrue(builder.buildFlows(), java.util.Arrays.toString(builder.getErrorList()));
        var pkg = com.wm.app.b2b.server.PackageManager.getPackage("WsGen");
        assertTrue(pkg != null && pkg.isEnabled() && Files.exists(home.resolve("packages/WsGen/manifest.v3")), BehindLicence.log(home));
        var ns = com.wm.app.b2b.server.ns.Namespace.current();
        // the empty output message's document type, saved and unlocked
        assertNotNull(ns.getNode("gen.math.docTypes:addIntsOutput"));
        NSName connector = NSName.create("gen.math.connectors:mathWS_PortType_addInts");
        var spec = com.wm.app.b2b.ws.codegen.FlowGenUtil.genSvcSpcFrmSvc(connector, pkg, NSName.create("gen.math:addIntsSpec"));
        assertSame(((com.wm.lang.ns.NSService) ns.getNode(connector)).getSignature(), spec.getSignature());
    }
}
