package com.wm.app.b2b.server.rest;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** The Java services of the test package RestTry (its node.ndf files name this class). */
public final class RestTryServices {

    private RestTryServices() {
    }

    public static void get(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "got", "item " + IDataUtil.getString(c, "id"));
        c.destroy();
    }

    public static void post(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "created", IDataUtil.getString(c, "name"));
        c.destroy();
    }

    public static void getItem(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "name", "item " + IDataUtil.getString(c, "id"));
        IDataUtil.put(c, "extra", "not in the output signature");
        c.destroy();
    }

    /** Turns the OpenAPI document api into the descriptor rt.pets:petsApi with the program's OpenAPI builders. */
    public static void importApi(IData pipeline) throws Exception {
        com.zallador.is.rest.openapi.OpenAPIData data = openAPIData(pipeline, "rt.pets", "petsApi");
        new com.zallador.is.rest.openapi.OpenAPIRADBuilder(data, new com.zallador.is.rest.openapi.OpenAPIResourceBuilder(data,
                new com.zallador.is.rest.openapi.OpenAPIServiceBuilder(data, new com.zallador.is.rest.openapi.OpenAPIDoctypeBuilder(data))))
                .build();
    }

    /** Turns the OpenAPI document api into the consumer descriptor rt.client:itemsApi (or rt.client:rad) and its connector services. */
    public static void importConsumer(IData pipeline) throws Exception {
        String rad = IDataUtil.getString(pipeline.getCursor(), "rad");
        com.zallador.is.rest.openapi.OpenAPIData data = openAPIData(pipeline, "rt.client", rad == null ? "itemsApi" : rad);
        new com.zallador.is.rest.openapi.OpenAPIConsumerRADBuilder(data, new com.zallador.is.rest.openapi.OpenAPIConnectorBuilder(data,
                new com.zallador.is.rest.openapi.OpenAPIConsumerDoctypeBuilder(data))).build();
    }

    /** Turns the Swagger document api into the consumer descriptor rt.swagger:itemsClient (or rt.swagger:rad) and its connector services. */
    public static void importSwagger(IData pipeline) throws Exception {
        IDataCursor c = pipeline.getCursor();
        String api = IDataUtil.getString(c, "api");
        String rad = IDataUtil.getString(c, "rad");
        c.destroy();
        com.zallador.is.rest.swagger.ConsumerData.ConsumerDataBuilder b =
                new com.zallador.is.rest.swagger.ConsumerData.ConsumerDataBuilder(com.wm.app.b2b.server.ns.Namespace.current());
        b.setSwagger(io.swagger.util.Json.mapper().readValue(api, io.swagger.models.Swagger.class));
        b.setPackage(com.wm.app.b2b.server.PackageManager.getPackage("RestTry")).setFolder("rt.swagger").setRADName(rad == null ? "itemsClient" : rad)
                .setRadVersion("2.0").setSwaggerUrl("swagger.json").setSourceUri("swagger.json");
        com.zallador.is.rest.swagger.ConsumerData data = b.build();
        data.setSwaggerContent(api);
        new com.zallador.is.rest.swagger.ConsumerRADBuilder(data, new com.zallador.is.rest.swagger.ConsumerServiceBuilder(data,
                new com.zallador.is.rest.swagger.ConsumerDoctypeBuilder(data))).build();
    }

    /** The builders' data of the OpenAPI document api for the descriptor folder:rad in the package RestTry. */
    private static com.zallador.is.rest.openapi.OpenAPIData openAPIData(IData pipeline, String folder, String rad) throws Exception {
        IDataCursor c = pipeline.getCursor();
        String api = IDataUtil.getString(c, "api");
        c.destroy();
        com.zallador.is.rest.openapi.OpenAPIData.OpenAPIDataBuilder b =
                new com.zallador.is.rest.openapi.OpenAPIData.OpenAPIDataBuilder(com.wm.app.b2b.server.ns.Namespace.current());
        b.setOpenAPI(new io.swagger.v3.parser.OpenAPIV3Parser().readContents(api).getOpenAPI()).setOpenAPIContent(api).setUntitledKey("Untitled");
        b.setPackage(com.wm.app.b2b.server.PackageManager.getPackage("RestTry")).setFolder(folder).setRADName(rad)
                .setRadVersion("2.0").setSwaggerUrl("openapi.json").setSourceUri("openapi.json");
        return b.build();
    }
    /** The URL alias of a Swagger document's basePath (/shop) for the descriptor rt:api, made by URLAliasBuilder. */
    public static void aliasApi(IData pipeline) throws Exception {
        com.zallador.is.rest.swagger.SwaggerData.SwaggerDataBuilder b =
                new com.zallador.is.rest.swagger.SwaggerData.SwaggerDataBuilder(com.wm.app.b2b.server.ns.Namespace.current());
        b.setSwagger(new io.swagger.models.Swagger().basePath("/shop"));
        b.setPackage(com.wm.app.b2b.server.PackageManager.getPackage("RestTry")).setFolder("rt").setRADName("api");
        new com.zallador.is.rest.swagger.URLAliasBuilder(b.build(), null).build();
    }
}
