package com.wm.app.b2b.server.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.testing.BehindLicence;
import com.wm.app.b2b.server.testing.BehindLicence.Response;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * REST resources (a REST folder, a REST v2 resource) and REST API descriptors over them, over HTTP
 * as the administrator; the package RestTry of the test resources holds them.
 */
class RESTTest {

    static Path home;
    static int port;
    static String ssnid;

    @BeforeAll
    static void start() throws Exception {
        home = Files.createTempDirectory("rest");
        BehindLicence.copyExampleHome(home);
        BehindLicence.copyTree(Path.of("src/test/resources/com/wm/app/b2b/server/rest/RestTry").toAbsolutePath(),
                home.resolve("packages/RestTry"));
        port = BehindLicence.start(home);
        ssnid = BehindLicence.adminSession();
    }

    @AfterAll
    static void stop() {
        BehindLicence.stop();
    }

    private static Response send(String method, String path, String type, String body) throws Exception {
        return BehindLicence.request(port, ssnid, method, path, type,
                body == null ? null : body.getBytes(StandardCharsets.UTF_8), "Accept: application/json");
    }

    @Test
    void restFolderRunsTheServiceOfTheMethod() throws Exception {
        Response r = send("GET", "/rest/rt/items?id=7", null, null);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("\"got\":\"item 7\""), r.toString());
        r = send("POST", "/rest/rt/items", "application/json", "{\"name\":\"box\"}");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("\"created\":\"box\""), r.toString());
        r = send("OPTIONS", "/rest/rt/items", "application/json", null);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.header("Allow").matches("(GET,POST|POST,GET)"), r.toString());
    }

    @Test
    void restV2ResourceTakesTheTemplateAndCutsTheOutput() throws Exception {
        Response r = send("GET", "/restv2/items/7", "application/json", null);
        assertEquals(200, r.code(), r.toString());
        assertEquals("{\"id\":\"7\",\"name\":\"item 7\"}", r.body);
        r = send("GET", "/restv2/rt.res:items/items/9", "application/json", null);
        assertEquals("{\"id\":\"9\",\"name\":\"item 9\"}", r.body, "by the resource node's name");
        r = send("GET", "/restv2/items/all", "application/json", null);
        assertEquals("{\"got\":\"item null\"}", r.body, "a literal segment wins over a template");
        r = send("GET", "/rad/rt:api/items/5", "application/json", null);
        assertEquals(200, r.code(), r.toString());
        assertEquals("{\"id\":\"5\",\"name\":\"item 5\"}", r.body);
    }

    @Test
    void aResourceWithoutDocTypeGetsItsFoldersAndDocTypeAtLoad() throws Exception {
        var ns = com.wm.app.b2b.server.ns.Namespace.current();
        String log = BehindLicence.log(home);
        assertEquals("rt.shelf.docTypes:books", ((com.wm.lang.ns.NSRESTResource) ns.getNode("rt.shelf:books")).getAssocDocTypeName(), log);
        assertNotNull(ns.getNode("rt.shelf.docTypes:books"), log);
        assertNotNull(ns.getNode("rt.shelf.services"), log);
        assertFalse(log.contains("NSRESTResourceFactory"), log);
        assertEquals(200, send("GET", "/restv2/books/12", "application/json", null).code());
        com.wm.app.b2b.server.InvokeState.create();
        com.wm.app.b2b.server.InvokeState.setCurrentUser(com.wm.app.b2b.server.UserManager.getUser("Administrator"));
        var nodes = new com.wm.data.IData[3];
        String[] names = {"rt.shelf.docTypes", "rt.shelf.services", "rt.shelf.docTypes:books"};
        for (int i = 0; i < 3; i++) {
            nodes[i] = new com.wm.util.Values(new Object[][] {{"node_nsName", names[i]}, {"node_pkg", "RestTry"}});
        }
        com.wm.app.b2b.server.util.RESTV2ResourceHelper.rollbackFolderStructure(ns, new com.wm.util.Values(new Object[][] {{"nodes", nodes}}));
        assertNull(ns.getNode("rt.shelf.docTypes"), BehindLicence.log(home));
        assertNull(ns.getNode("rt.shelf.services"));
    }

    @Test
    void descriptorDocumentsHoldTheResourcesOperations() throws Exception {
        Response r = send("GET", "/rad/rt:api?swagger.json", "application/json", null);
        assertEquals(200, r.code(), r.toString());
        String doc = r.body.replaceAll("\\s", "");
        assertTrue(doc.contains("\"paths\":{\"/items/{id}\":{\"get\":{"), doc);
        assertTrue(doc.contains("\"post\":{\"tags\":[],\"operationId\":\"getItem\""), doc);
        String op = "\"parameters\":[{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"type\":\"string\"}],"
                + "\"responses\":{\"200\":{\"description\":\"OK\"}}";
        assertEquals(2, doc.split(java.util.regex.Pattern.quote(op), -1).length - 1, "the get and the post: " + doc);
        r = send("GET", "/rad/rt:apiv1?swagger.json", "application/json", null);
        doc = r.body.replaceAll("\\s", "");
        assertTrue(doc.contains("\"/items\":{\"get\":{\"tags\":[],\"operationId\":\"_get\""), doc);
    }

    @Test
    void mistakesAnswer404Or405AndKeepTheSession() throws Exception {
        assertEquals(404, send("GET", "/restv2/nothing/7", "application/json", null).code());
        assertEquals(404, send("GET", "/rest/rt/nothing", "application/json", null).code());
        assertEquals(404, send("GET", "/rad/rt:nothing?swagger.json", "application/json", null).code());
        Response r = send("DELETE", "/restv2/items/7", "application/json", null);
        assertEquals(405, r.code(), r.toString());
        assertNull(r.header("Set-Cookie"), r.toString());
        r = send("GET", "/restv2/items/8", "application/json", null);
        assertEquals(200, r.code(), r.toString());
    }

    @Test
    void aJsonBodyIsValidatedAgainstAJsonSchema() throws Exception {
        Path schema = Files.writeString(home.resolve("item.schema.json"), "{\"$schema\":\"http://json-schema.org/draft-07/schema#\","
                + "\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}},\"required\":[\"name\"]}");
        String path = schema.toString().replace("\\", "\\\\");
        Response r = send("POST", "/invoke/pub.json.schema/validate", "application/json",
                "{\"conformsTo\":\"" + path + "\",\"jsonString\":\"{\\\"count\\\":2}\"}");
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.contains("\"isValid\":\"false\""), r.body);
        assertTrue(r.body.contains("required key [name] not found"), r.body);
        r = send("POST", "/invoke/pub.json.schema/validate", "application/json",
                "{\"conformsTo\":\"" + path + "\",\"jsonString\":\"{\\\"name\\\":\\\"box\\\"}\"}");
        assertTrue(r.body.contains("\"isValid\":\"true\""), r.body);
        com.wm.app.b2b.server.InvokeState.create();
        com.wm.app.b2b.server.InvokeState.setCurrentUser(com.wm.app.b2b.server.UserManager.getUser("Administrator"));
        com.wm.data.IData out = new com.zallador.is.json.validator.JSONSchemaValidatorProxyImpl().validate(new com.wm.util.Values(
                new Object[][] {{"conformsTo", schema.toString()}, {"jsonDocument", new com.wm.util.Values(new Object[][] {{"count", "2"}})}}));
        assertEquals("false", com.wm.data.IDataUtil.getString(out.getCursor(), "isValid"), "the proxy's call");
    }

    @Test
    void anOpenApiDocumentBecomesADescriptorWhoseResourcesAnswer() throws Exception {
        String api = "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"pets\",\"version\":\"1\"},\"paths\":{\"/pets/{petId}\":{\"get\":{"
                + "\"tags\":[\"pets\"],\"operationId\":\"getPet\",\"parameters\":[{\"name\":\"petId\",\"in\":\"path\",\"required\":true,"
                + "\"schema\":{\"type\":\"string\"}}],\"responses\":{\"200\":{\"description\":\"ok\",\"content\":{\"application/json\":"
                + "{\"schema\":{\"$ref\":\"#/components/schemas/Pet\"}}}}}}}},\"components\":{\"schemas\":{\"Pet\":{\"type\":\"object\","
                + "\"properties\":{\"id\":{\"type\":\"string\"},\"name\":{\"type\":\"string\"}}}}}}";
        Response r = send("POST", "/invoke/rt.svc/importApi", "application/json",
                "{\"api\":\"" + api.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
        assertEquals(200, r.code(), r.toString());
        assertTrue(Files.exists(home.resolve("packages/RestTry/ns/rt/pets/petsApi/node.ndf")), BehindLicence.log(home));
        r = send("GET", "/rad/rt.pets:petsApi/pets/5", "application/json", null);
        assertEquals(200, r.code(), r.toString());
        r = send("GET", "/rad/rt.pets:petsApi?openapi.json", "application/json", null);
        assertEquals(200, r.code(), r.toString());
        assertTrue(r.body.replaceAll("\\s", "").contains("\"/pets/{petId}\":{\"get\":"), r.body);
        r = send("POST", "/invoke/wm.server.ns/copyNode", "application/json",
                "{\"source\":\"rt.pets.petsApi_.services\",\"target\":\"rt.copies\",\"node_pkg\":\"RestTry\",\"targetpkg\":\"RestTry\"}");
        assertEquals(200, r.code(), r.toString());
        assertEquals(200, send("GET", "/invoke/rt.copies/getPet", "application/json", null).code(), "the copied folder's service");
    }

    /** An API on loopback: /api/items/{id} answers the id, the query q and the body's name; the id "none" is 404. */
    static com.sun.net.httpserver.HttpServer api(java.util.List<String> got) throws Exception {
        var api = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        api.createContext("/api/items/", x -> {
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            got.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Content-Type") + " " + body);
            String id = x.getRequestURI().getPath().substring("/api/items/".length());
            String q = x.getRequestURI().getQuery();
            byte[] answer = (id.equals("none") ? "{\"message\":\"no item " + id + "\"}"
                    : "{\"id\":\"" + id + "\",\"q\":\"" + q + "\",\"echo\":" + body + "}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", "application/json");
            x.sendResponseHeaders(id.equals("none") ? 404 : 200, answer.length);
            x.getResponseBody().write(answer);
            x.close();
        });
        api.start();
        return api;
    }

    @Test
    void anOpenApiConsumerCallsTheApiAndBranchesOnItsStatus() throws Exception {
        var got = new java.util.ArrayList<String>();
        var server = api(got);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            String api = "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"items\",\"version\":\"1\"},\"servers\":[{\"url\":\"" + url + "\"}],"
                    + "\"paths\":{\"/items/{id}\":{\"post\":{\"operationId\":\"putItem\",\"parameters\":["
                    + "{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}},"
                    + "{\"name\":\"q\",\"in\":\"query\",\"schema\":{\"type\":\"string\"}}],"
                    + "\"requestBody\":{\"content\":{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Item\"}}}},"
                    + "\"responses\":{\"200\":{\"description\":\"ok\",\"content\":{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Result\"}}}},"
                    + "\"404\":{\"description\":\"none\",\"content\":{\"application/json\":{\"schema\":{\"$ref\":\"#/components/schemas/Error\"}}}}}}}},"
                    + "\"components\":{\"schemas\":{\"Item\":{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}},"
                    + "\"Result\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"q\":{\"type\":\"string\"},"
                    + "\"echo\":{\"$ref\":\"#/components/schemas/Item\"}}},"
                    + "\"Error\":{\"type\":\"object\",\"properties\":{\"message\":{\"type\":\"string\"}}}}}}";
            Response r = send("POST", "/invoke/rt.svc/importConsumer", "application/json",
                    "{\"api\":\"" + api.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            assertEquals(200, r.code(), r + BehindLicence.log(home));
            String svc = "/invoke/rt.client.itemsApi_.connectors/putItem";
            r = send("POST", svc, "application/json", "{\"serverURL\":\"" + url + "\",\"accept\":\"application/json\","
                    + "\"contentType\":\"application/json\",\"params\":{\"path\":{\"id\":\"7\"},\"query\":{\"q\":\"red\"}},"
                    + "\"requestBody\":{\"Item\":{\"name\":\"box\"}}}");
            assertEquals(200, r.code(), r + BehindLicence.log(home));
            assertEquals("{\"code\":\"200\",\"phrase\":\"OK\",\"200\":{\"Result\":{\"id\":\"7\",\"q\":\"q=red\",\"echo\":{\"name\":\"box\"}}}}", r.body);
            assertEquals("POST /api/items/7?q=red application/json {\"name\":\"box\"}", got.get(0));
            r = send("POST", svc, "application/json", "{\"serverURL\":\"" + url + "\",\"accept\":\"application/json\","
                    + "\"contentType\":\"application/json\",\"params\":{\"path\":{\"id\":\"none\"}},\"requestBody\":{\"Item\":{\"name\":\"x\"}}}");
            assertEquals("{\"code\":\"404\",\"phrase\":\"Not Found\",\"404\":{\"Error\":{\"message\":\"no item none\"}}}", r.body, "the branch of the 404");
            // the consumer's validator refuses a call without the required path parameter (in a session of its own: an error ends it)
            r = BehindLicence.request(port, BehindLicence.adminSession(), "POST", svc, "application/json", ("{\"serverURL\":\"" + url
                    + "\",\"accept\":\"application/json\",\"params\":{\"query\":{\"q\":\"red\"}}}").getBytes(StandardCharsets.UTF_8));
            assertEquals(500, r.code(), r.toString());
            assertTrue(r.body.contains("\\\"path\\\" is a required field"), r.body);
            assertEquals(2, got.size(), "no call: " + got);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void anOpenApiConsumerSendsAMultipartBodyWithoutItsOptionalPart() throws Exception {
        var got = new java.util.ArrayList<String>();
        var server = api(got);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            String api = "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"forms\",\"version\":\"1\"},\"servers\":[{\"url\":\"" + url + "\"}],"
                    + "\"paths\":{\"/items/{id}\":{\"post\":{\"operationId\":\"postForm\",\"parameters\":["
                    + "{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}}],"
                    + "\"requestBody\":{\"content\":{\"multipart/form-data\":{\"schema\":{\"type\":\"object\",\"properties\":{"
                    + "\"name\":{\"type\":\"string\"},\"note\":{\"type\":\"string\"}}}}}},"
                    + "\"responses\":{\"200\":{\"description\":\"ok\"}}}}}}";
            Response r = send("POST", "/invoke/rt.svc/importConsumer", "application/json",
                    "{\"rad\":\"formsApi\",\"api\":\"" + api.replace("\"", "\\\"") + "\"}");
            assertEquals(200, r.code(), r + BehindLicence.log(home));
            r = send("POST", "/invoke/rt.client.formsApi_.connectors/postForm", "application/json", "{\"serverURL\":\"" + url + "\","
                    + "\"contentType\":\"multipart/form-data\",\"params\":{\"path\":{\"id\":\"7\"}},"
                    + "\"requestBody\":{\"Untitled_1\":{\"$part_1\":{\"name\":\"box\"}}}}");
            assertEquals("{\"code\":\"200\",\"phrase\":\"OK\"}", r.body, r.toString());
            assertTrue(got.get(0).startsWith("POST /api/items/7 "), got.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void anOpenApiConsumerSendsAReferencedDocumentQueryParameterAsPairs() throws Exception {
        var got = new java.util.ArrayList<String>();
        var server = api(got);
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            String api = "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"filters\",\"version\":\"1\"},\"servers\":[{\"url\":\"" + url + "\"}],"
                    + "\"paths\":{\"/items/{id}\":{\"get\":{\"operationId\":\"getItem\",\"parameters\":["
                    + "{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"schema\":{\"type\":\"string\"}},"
                    + "{\"name\":\"filter\",\"in\":\"query\",\"schema\":{\"$ref\":\"#/components/schemas/Filter\"}}],"
                    + "\"responses\":{\"200\":{\"description\":\"ok\"}}}}},"
                    + "\"components\":{\"schemas\":{\"Filter\":{\"type\":\"object\",\"properties\":{\"color\":{\"type\":\"string\"},\"size\":{\"type\":\"string\"}}}}}}";
            Response r = send("POST", "/invoke/rt.svc/importConsumer", "application/json",
                    "{\"rad\":\"filtersApi\",\"api\":\"" + api.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            assertEquals(200, r.code(), r + BehindLicence.log(home));
            r = send("POST", "/invoke/rt.client.filtersApi_.connectors/getItem", "application/json", "{\"serverURL\":\"" + url
                    + "\",\"params\":{\"path\":{\"id\":\"7\"},\"query\":{\"filter\":{\"color\":\"red\",\"size\":\"L\"}}}}");
            assertEquals(200, r.code(), r + BehindLicence.log(home));
            assertEquals(1, got.size(), r.toString());
            assertTrue(got.get(0).startsWith("GET /api/items/7?color=red&size=L "), got.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aConsumerMapsAnAnswerWithoutAnOptionalDocument() throws Exception {
        var server = api(new java.util.ArrayList<>());
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
            // the answer has no "more"; its document type holds an inline document before a reference
            String api = "{\"openapi\":\"3.0.1\",\"info\":{\"title\":\"more\",\"version\":\"1\"},\"servers\":[{\"url\":\"" + url + "\"}],"
                    + "\"paths\":{\"/items/{id}\":{\"post\":{\"operationId\":\"putItem\",\"parameters\":[{\"name\":\"id\",\"in\":\"path\","
                    + "\"required\":true,\"schema\":{\"type\":\"string\"}}],\"requestBody\":{\"content\":{\"application/json\":{\"schema\":"
                    + "{\"$ref\":\"#/components/schemas/Item\"}}}},\"responses\":{\"200\":{\"description\":\"ok\",\"content\":{\"application/json\":"
                    + "{\"schema\":{\"$ref\":\"#/components/schemas/Result\"}}}}}}}},\"components\":{\"schemas\":{"
                    + "\"Item\":{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}},"
                    + "\"Result\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"more\":{\"$ref\":\"#/components/schemas/More\"}}},"
                    + "\"More\":{\"type\":\"object\",\"properties\":{\"extra\":{\"type\":\"object\",\"properties\":{\"x\":{\"type\":\"string\"}}},"
                    + "\"item\":{\"$ref\":\"#/components/schemas/Item\"}}}}}}";
            Response r = send("POST", "/invoke/rt.svc/importConsumer", "application/json",
                    "{\"rad\":\"moreApi\",\"api\":\"" + api.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            assertEquals(200, r.code(), r + BehindLicence.log(home));
            r = send("POST", "/invoke/rt.client.moreApi_.connectors/putItem", "application/json", "{\"serverURL\":\"" + url
                    + "\",\"accept\":\"application/json\",\"contentType\":\"application/json\",\"params\":{\"path\":{\"id\":\"7\"}},"
                    + "\"requestBody\":{\"Item\":{\"name\":\"box\"}}}");
            assertEquals(200, r.code(), r.toString());
            assertTrue(r.body.startsWith("{\"code\":\"200\",\"phrase\":\"OK\",\"200\":{\"Result\":{\"id\":\"7\""), r.body);
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aSwaggerConsumerCallsTheApiAndBranchesOnItsStatus() throws Exception {
        var got = new java.util.ArrayList<String>();
        var server = api(got);
        try {
            String api = "{\"swagger\":\"2.0\",\"info\":{\"title\":\"items\",\"version\":\"1\"},\"host\":\"127.0.0.1:" + server.getAddress().getPort()
                    + "\",\"basePath\":\"/api\",\"schemes\":[\"http\"],\"consumes\":[\"application/json\"],\"produces\":[\"application/json\"],"
                    + "\"paths\":{\"/items/{id}\":{\"post\":{\"operationId\":\"putItem\",\"parameters\":["
                    + "{\"name\":\"id\",\"in\":\"path\",\"required\":true,\"type\":\"string\"},{\"name\":\"q\",\"in\":\"query\",\"type\":\"string\"},"
                    + "{\"name\":\"item\",\"in\":\"body\",\"schema\":{\"$ref\":\"#/definitions/Item\"}}],"
                    + "\"responses\":{\"200\":{\"description\":\"ok\",\"schema\":{\"$ref\":\"#/definitions/Result\"}},"
                    + "\"404\":{\"description\":\"none\",\"schema\":{\"$ref\":\"#/definitions/Error\"}}}}}},"
                    + "\"definitions\":{\"Item\":{\"type\":\"object\",\"properties\":{\"name\":{\"type\":\"string\"}}},"
                    + "\"Result\":{\"type\":\"object\",\"properties\":{\"id\":{\"type\":\"string\"},\"q\":{\"type\":\"string\"},"
                    + "\"echo\":{\"$ref\":\"#/definitions/Item\"}}},"
                    + "\"Error\":{\"type\":\"object\",\"properties\":{\"message\":{\"type\":\"string\"}}}}}";
            Response r = send("POST", "/invoke/rt.svc/importSwagger", "application/json",
                    "{\"api\":\"" + api.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
            assertEquals(200, r.code(), r + BehindLicence.log(home));
            String svc = "/invoke/rt.swagger.itemsClient_.connectors/putItem";
            r = send("POST", svc, "application/json", "{\"params\":{\"path\":{\"id\":\"7\"},\"query\":{\"q\":\"red\"}},\"item\":{\"name\":\"box\"}}");
            assertTrue(r.body.startsWith("{\"code\":\"200\",\"phrase\":\"OK\",\"200\":{\"Result\":{\"id\":\"7\",\"q\":\"q=red\",\"echo\":{\"name\":\"box\"}},"
                    + "\"headers\":{"), r.toString());
            assertEquals("POST /api/items/7?q=red application/json {\"name\":\"box\"}", got.get(0));
            r = send("POST", svc, "application/json", "{\"params\":{\"path\":{\"id\":\"none\"}},\"item\":{\"name\":\"x\"}}");
            assertTrue(r.body.startsWith("{\"code\":\"404\",\"phrase\":\"Not Found\",\"404\":{\"Error\":{\"message\":\"no item none\"}"), r.toString());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void aSwaggerConsumerWhoseResponseSchemaIsEmptyIsImported() throws Exception {
        String api = "{\"swagger\":\"2.0\",\"info\":{\"title\":\"notes\",\"version\":\"1\"},\"host\":\"127.0.0.1\",\"paths\":{\"/notes\":{\"get\":{"
                + "\"operationId\":\"getNotes\",\"responses\":{\"200\":{\"description\":\"any\",\"schema\":{}}}}}}}";
        Response r = send("POST", "/invoke/rt.svc/importSwagger", "application/json",
                "{\"rad\":\"notesClient\",\"api\":\"" + api.replace("\"", "\\\"") + "\"}");
        assertEquals(200, r.code(), r + BehindLicence.log(home));
        assertNotNull(com.wm.app.b2b.server.ns.Namespace.current().getNode("rt.swagger.notesClient_.connectors:getNotes"), BehindLicence.log(home));
    }

    @Test
    void aSwaggerBasePathBecomesAUrlAliasOfThePackageThatAnswers() throws Exception {
        Response r = send("POST", "/invoke/rt.svc/aliasApi", "application/json", "{}");
        assertEquals(200, r.code(), r.toString());
        assertTrue(Files.readString(home.resolve("packages/RestTry/config/urlalias.cnf")).contains("rad/rt:api"), BehindLicence.log(home));
        r = send("GET", "/shop/items/5", "application/json", null);
        assertEquals(200, r.code(), r.toString());
        assertEquals("{\"id\":\"5\",\"name\":\"item 5\"}", r.body);
    }

    @Test
    void aSwaggerDescriptorAdvertisesTheConfiguredLocalHostName() throws Exception {
        com.zallador.is.rest.swagger.SwaggerData.SwaggerDataBuilder b =
                new com.zallador.is.rest.swagger.SwaggerData.SwaggerDataBuilder(com.wm.app.b2b.server.ns.Namespace.current());
        b.setSwagger(new io.swagger.models.Swagger().basePath("/shop"));
        b.setFolder("rt").setRADName("api");
        com.zallador.is.rest.swagger.SwaggerData data = b.build();
        String old = com.wm.util.Config.getProperty("watt.net.localhost");
        com.wm.util.Config.setProperty("watt.net.localhost", "api.example.test");
        try {
            com.wm.lang.ns.rsd.RESTGeneralInfo info = new com.zallador.is.rest.swagger.RADBuilder(data, null) {
                com.wm.lang.ns.rsd.RESTGeneralInfo info() {
                    return getGeneralInfo();
                }
            }.info();
            assertTrue(info.getHostName().startsWith("api.example.test:"), info.getHostName());
        } finally {
            com.wm.util.Config.setProperty("watt.net.localhost", old);
        }
    }

    @Test
    void aResourceAssetMadeFromItsNameListsNoServices() {
        var asset = new com.zallador.is.metadata.assets.ns.NSRESTResourceAsset(com.wm.lang.ns.NSName.create("rt.res:items"), null);
        assertTrue(asset.getServices().isEmpty());
    }
}
