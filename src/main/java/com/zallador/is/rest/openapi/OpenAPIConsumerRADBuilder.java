/*
 * Builds a consumer REST API descriptor (NSConsumerDescriptor) from the parsed OpenAPI model in
 * openAPIData and stores it as a namespace node. It does this in one of three ways: it creates the
 * node through wm.server.ns:makeNode, rewrites it in full through wm.server.ns:putNode, or
 * rewrites only the operations named in the operation delta. Each way fills the descriptor through
 * a fixed sequence of setters, several overridden here, then serializes it with getAsData and
 * invokes the namespace service. The two rewrite ways first copy the stored node into
 * backupFolder, and they set restData's failure level to 4 whether they succeed or fail.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.OperationDelta;
import com.zallador.is.rest.RestData;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.client.ServiceException;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;
import com.wm.lang.ns.openapi.models.APIKeyDefinition;
import com.wm.lang.ns.openapi.models.Components;
import com.wm.lang.ns.openapi.models.OpenIDDefinition;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.ParameterType;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;
import com.wm.net.HTTPMethod;
import com.wm.util.JournalLogger;

import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.security.SecurityRequirement;
import io.swagger.v3.oas.models.security.SecurityScheme;
import io.swagger.v3.oas.models.servers.ServerVariables;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class OpenAPIConsumerRADBuilder extends OpenAPIRADBuilder {

    public OpenAPIConsumerRADBuilder(RestData restData, GenericBuilder nestedBuilder) {
        super(restData, nestedBuilder);
    }

    /**
     * Creates the descriptor node for the first time. The node name is built from the folder and
     * the RAD name, and the package name goes in the creation IData. Any failure is logged and
     * rethrown as SwaggerBuilderException.
     */
    @Override
    protected void generateRAD() throws SwaggerBuilderException {
        IData data = IDataFactory.create();
        IDataCursor cursor = data.getCursor();
        // NSConsumerDescriptor.create reads the node name and package from this IData, so both
        // keys must be inserted before the cursor is destroyed.
        cursor.insertAfter("node_nsName", NSName.create(openAPIData.getFolder(), openAPIData.getRADName()));
        cursor.insertAfter("node_pkg", openAPIData.getPkg().getName());
        cursor.destroy();

        NSConsumerDescriptor rad = NSConsumerDescriptor.create(openAPIData.getNamespace(), data);
        rad.setSourceUri(openAPIData.getSourceUri());
        rad.setSwaggerUrl(openAPIData.getSwaggerUrl());
        rad.setGeneratedDoctypes(openAPIData.getDoctypes());
        rad.setGeneratedServices(openAPIData.getServices());
        rad.setGeneratedCallbackServices(openAPIData.getCallbackServices());
        rad.setGeneratedResources(openAPIData.getRestResources());
        rad.setUntitledPrefix(openAPIData.getUntitledKey());
        // The setters run in this order so that paths are built after components and servers have
        // been put on the descriptor.
        try {
            setAPIVersion(rad);
            setInfoData(rad);
            setServerData(rad);
            setComponenets(rad);
            setPaths(rad);
            setTags(rad);
            setSecurities(rad);
            setExternalDocs(rad);
            rad.setSelectedOperations(openAPIData.getSelectedOperations());

            // getAsData is called only after every setter has run, so that the serialized IData
            // reflects the whole descriptor; the two extra keys are added to that IData rather
            // than to the descriptor.
            IData restDescriptorIData = rad.getAsData();
            IDataUtil.put(restDescriptorIData.getCursor(), "LOCK_REQUIRED", "false");
            IDataUtil.put(restDescriptorIData.getCursor(), "openApiContent", openAPIData.getOpenAPIContent());
            // makeNode creates the node from the IData; a ServiceException from it, or from any
            // setter, takes the first catch.
            Service.doInvoke(NSName.create("wm.server.ns:makeNode"), restDescriptorIData);
            JournalLogger.logInfo(7, 166, rad.getNSName());
        } catch (ServiceException ex) {
            JournalLogger.logError(17, 166, ex.getMessage());
            throw new SwaggerBuilderException(ex);
        } catch (Exception ex) {
            Server.logError(ex);
            JournalLogger.logError(1, 166, rad.getNodeTypeObj().toString(), rad.getNSName().getFullName());
            if (ex.getMessage() != null) {
                throw new SwaggerBuilderException(ex.getMessage());
            }
            throw new SwaggerBuilderException(ex);
        }
    }

    /**
     * Replaces the descriptor's servers with the model's top-level servers, keeping their order.
     * Clearing comes first, so a refresh does not add to servers stored earlier.
     */
    @Override
    protected void setServerData(APIDescriptor rad) throws ServiceException {
        List<io.swagger.v3.oas.models.servers.Server> servers = this.getOpenAPIData().getOpenAPI().getServers();
        if (rad.getServers() != null) {
            rad.getServers().clear();
        }
        // With no servers in the model, the descriptor is left with an empty server list, not the
        // old one.
        if (servers == null || servers.isEmpty()) {
            return;
        }
        for (io.swagger.v3.oas.models.servers.Server server : servers) {
            com.wm.lang.ns.openapi.models.Server srv = new com.wm.lang.ns.openapi.models.Server(server.getUrl());
            srv.setDescription(server.getDescription());
            // Server variables are converted by the inherited setServerVariablesData after the
            // URL, description and extensions are set.
            srv.setExtentions(server.getExtensions());
            ServerVariables variables = server.getVariables();
            setServerVariablesData(srv, variables);
            rad.addServer(srv);
        }
    }

    /**
     * Rebuilds all descriptor paths. When a selection exists, only the selected paths and methods
     * are built. An empty selection map still counts as present, so it adds no paths at all.
     */
    @Override
    protected void setPaths(APIDescriptor rad) throws ServiceException, com.wm.app.b2b.server.ServiceException {
        Optional<Map<String, Collection<HTTPMethod>>> selectedOperations = Optional.ofNullable(openAPIData.getSelectedOperations());
        if (rad.getPaths() != null) {
            rad.getPaths().clear();
        }
        Paths paths = this.openAPIData.getOpenAPI().getPaths();
        // For each selected path, the matching model PathItem is looked up by the same key, and
        // the selected methods for that key are passed on to filter its operations.
        selectedOperations.map(Map::entrySet).ifPresent(e -> e.stream().forEach(ThrowingConsumer.uncheck(selOperation -> rad.addPath(selOperation.getKey(), this.buildPathItem(selOperation.getKey(), (PathItem)paths.get(selOperation.getKey()), selectedOperations.get().get(selOperation.getKey()))))));

        // Without a selection, every path is added with all of its operations.
        if (!selectedOperations.isPresent()) {
            paths.entrySet().forEach(ThrowingConsumer.uncheck(entry -> rad.addPath(entry.getKey(), this.buildPathItem(entry.getKey(), entry.getValue(), null))));
        }
    }

    /**
     * Converts one model PathItem into a descriptor PathItem. It copies the path-level fields and
     * adds an operation for each HTTP method that the model defines and that operations allows. A
     * null or empty operations collection allows all eight methods.
     */
    protected com.wm.lang.ns.openapi.models.PathItem buildPathItem(String path, PathItem modelPathItem, Collection<HTTPMethod> operations) throws ServiceException, com.wm.app.b2b.server.ServiceException {
        com.wm.lang.ns.openapi.models.PathItem pathItem = new com.wm.lang.ns.openapi.models.PathItem();
        pathItem.setDescription(modelPathItem.getDescription());
        pathItem.setPath(path);
        // The reference is set only when present, so a null does not overwrite whatever the new
        // PathItem holds by default.
        if (modelPathItem.get$ref() != null) {
            pathItem.setRef(modelPathItem.get$ref());
        }
        pathItem.setSummary(modelPathItem.getSummary());
        if (modelPathItem.getServers() != null) {
            pathItem.setServers(buildServers(modelPathItem.getServers()));
        }
        if (modelPathItem.getParameters() != null) {
            pathItem.setParameters(this.buildParameters(modelPathItem.getParameters()));
        }
        // Each operation is linked to its generated service, which is looked up by path, an
        // underscore and the method name. For path "/pets", the GET key is "/pets" + "_" +
        // HTTPMethod.GET.getName().
        if (modelPathItem.getGet() != null && (operations == null || operations.isEmpty() || operations.contains(HTTPMethod.GET))) {
            pathItem.addOperation(HTTPMethod.GET, buildOperation(modelPathItem.getGet(), openAPIData.getService(path + "_" + HTTPMethod.GET.getName()).toString(), null, path, HTTPMethod.GET));
        }
        if (modelPathItem.getPut() != null && (operations == null || operations.isEmpty() || operations.contains(HTTPMethod.PUT))) {
            pathItem.addOperation(HTTPMethod.PUT, buildOperation(modelPathItem.getPut(), openAPIData.getService(path + "_" + HTTPMethod.PUT.getName()).toString(), null, path, HTTPMethod.PUT));
        }
        if (modelPathItem.getPost() != null && (operations == null || operations.isEmpty() || operations.contains(HTTPMethod.POST))) {
            pathItem.addOperation(HTTPMethod.POST, buildOperation(modelPathItem.getPost(), openAPIData.getService(path + "_" + HTTPMethod.POST.getName()).toString(), null, path, HTTPMethod.POST));
        }
        if (modelPathItem.getPatch() != null && (operations == null || operations.isEmpty() || operations.contains(HTTPMethod.PATCH))) {
            pathItem.addOperation(HTTPMethod.PATCH, buildOperation(modelPathItem.getPatch(), openAPIData.getService(path + "_" + HTTPMethod.PATCH.getName()).toString(), null, path, HTTPMethod.PATCH));
        }
        if (modelPathItem.getDelete() != null && (operations == null || operations.isEmpty() || operations.contains(HTTPMethod.DELETE))) {
            pathItem.addOperation(HTTPMethod.DELETE, buildOperation(modelPathItem.getDelete(), openAPIData.getService(path + "_" + HTTPMethod.DELETE.getName()).toString(), null, path, HTTPMethod.DELETE));
        }
        if (modelPathItem.getHead() != null && (operations == null || operations.isEmpty() || operations.contains(HTTPMethod.HEAD))) {
            pathItem.addOperation(HTTPMethod.HEAD, buildOperation(modelPathItem.getHead(), openAPIData.getService(path + "_" + HTTPMethod.HEAD.getName()).toString(), null, path, HTTPMethod.HEAD));
        }
        if (modelPathItem.getOptions() != null && (operations == null || operations.isEmpty() || operations.contains(HTTPMethod.OPTIONS))) {
            pathItem.addOperation(HTTPMethod.OPTIONS, buildOperation(modelPathItem.getOptions(), openAPIData.getService(path + "_" + HTTPMethod.OPTIONS.getName()).toString(), null, path, HTTPMethod.OPTIONS));
        }
        if (modelPathItem.getTrace() != null && (operations == null || operations.isEmpty() || operations.contains(HTTPMethod.TRACE))) {
            pathItem.addOperation(HTTPMethod.TRACE, buildOperation(modelPathItem.getTrace(), openAPIData.getService(path + "_" + HTTPMethod.TRACE.getName()).toString(), null, path, HTTPMethod.TRACE));
        }
        pathItem.setExtentions(modelPathItem.getExtensions());
        return pathItem;
    }

    /**
     * Rewrites the stored descriptor in full from the current model and stores it with putNode. It
     * reuses the existing node object rather than creating a new one.
     */
    @Override
    protected void refreshSelf() throws SwaggerBuilderException {
        // The node is found by restData's folder and RAD name; the cast assumes the node stored
        // there is a consumer descriptor.
        NSConsumerDescriptor rad = (NSConsumerDescriptor)openAPIData.getNamespace().getNode(NSName.create(restData.getFolder(), restData.getRADName()));
        try {

            // The backup copy is taken before any field of rad is changed, so the copy holds the
            // previous state.
            copyNode(openAPIData.getFolder() + ":" + openAPIData.getRADName(), backupFolder + ":" + openAPIData.getRADName());
            rad.setSourceUri(restData.getSourceUri());
            rad.setSwaggerUrl(restData.getSwaggerUrl());
            rad.setGeneratedDoctypes(restData.getDoctypes());
            rad.setGeneratedServices(restData.getServices());
            // The generated doctypes and services come from restData, but the callback services
            // come from openAPIData.
            rad.setGeneratedCallbackServices(openAPIData.getCallbackServices());

            setAPIVersion(rad);
            setInfoData(rad);
            setServerData(rad);
            setComponenets(rad);
            setPaths(rad);
            setTags(rad);
            setSecurities(rad);
            setExternalDocs(rad);
            rad.setSelectedOperations(openAPIData.getSelectedOperations());
            IData restDescriptorIData = rad.getAsData();
            // openApiContent is read from restData cast to OpenAPIData; unlike generateRAD, no
            // LOCK_REQUIRED key is added before putNode.
            IDataUtil.put(restDescriptorIData.getCursor(), "openApiContent", ((OpenAPIData)restData).getOpenAPIContent());
            Service.doInvoke(NSName.create("wm.server.ns:putNode"), restDescriptorIData);
            JournalLogger.logInfo(7, 166, rad.getNSName());
        } catch (ServiceException ex) {
            JournalLogger.logError(14, 166, ex.getMessage());
            throw new SwaggerBuilderException(ex);
        } catch (Exception ex) {
            JournalLogger.logError(1, 166, rad.getNodeTypeObj().toString(), rad.getNSName().getFullName());
            if (ex.getMessage() != null) {
                throw new SwaggerBuilderException(ex.getMessage());
            }
            throw new SwaggerBuilderException(ex);
        } finally {
            restData.setFailureLevel(4);
        }
    }

    /**
     * Rewrites only the parts touched by the operation delta. Components and paths are updated in
     * place; info, servers, tags, security and external docs stay as stored.
     */
    @Override
    protected void updateSelectedOprSelf() throws SwaggerBuilderException {
        NSConsumerDescriptor rad = (NSConsumerDescriptor)openAPIData.getNamespace().getNode(NSName.create(restData.getFolder(), restData.getRADName()));
        try {
            copyNode(openAPIData.getFolder() + ":" + openAPIData.getRADName(), backupFolder + ":" + openAPIData.getRADName());

            rad.setGeneratedDoctypes(restData.getDoctypes());
            // The temporary inline schemas are merged into the doctype map already set on rad; an
            // entry with the same key replaces the entry from restData.
            rad.getGeneratedDoctypes().putAll(openAPIData.getTempInlineSchemas());
            rad.setGeneratedServices(restData.getServices());
            rad.setGeneratedCallbackServices(openAPIData.getCallbackServices());
            // Components are updated before paths, so that schemas used by new operations are in
            // place when those operations are built.
            updateComponents(rad);
            updatePaths(rad);
            rad.setSelectedOperations(openAPIData.getSelectedOperations());
            IData restDescriptorIData = rad.getAsData();
            Service.doInvoke(NSName.create("wm.server.ns:putNode"), restDescriptorIData);
            JournalLogger.logInfo(7, 166, rad.getNSName());
        } catch (ServiceException ex) {
            JournalLogger.logError(14, 166, ex.getMessage());
            throw new SwaggerBuilderException(ex);
        } catch (Exception ex) {
            JournalLogger.logError(1, 166, rad.getNodeTypeObj().toString(), rad.getNSName().getFullName());
            if (ex.getMessage() != null) {
                throw new SwaggerBuilderException(ex.getMessage());
            }
            throw new SwaggerBuilderException(ex);
        } finally {
            restData.setFailureLevel(4);
        }
    }

    /**
     * Makes sure components and their schema map exist on the descriptor, then removes schemas of
     * removed operations and adds schemas of updated ones.
     */
    private void updateComponents(NSConsumerDescriptor rad) throws SwaggerBuilderException {
        Components radComponents = rad.getComponents();
        if (radComponents == null) {
            // A new Components object created here is set on the descriptor so that schemas
            // added to it are kept.
            radComponents = new Components();
            rad.setComponents(radComponents);
        }
        Map<String, Schema> schemas = radComponents.getSchemas();
        if (schemas == null) {
            schemas = new LinkedHashMap<>();
            radComponents.setSchemas(schemas);
        }
        // Both collections hold schema names that OpenAPIUtils derives from the delta's removed
        // and updated operations.
        Collection<String> schemasForDeletedOpr = OpenAPIUtils.getSchemas(openAPIData.getOperationsDelta().getRemoved(), openAPIData);
        Collection<String> schemasForUpdatedOpr = OpenAPIUtils.getSchemas(openAPIData.getOperationsDelta().getUpdated(), openAPIData);
        // Schemas still used by an updated operation are kept.
        for (String schema: schemasForDeletedOpr) {
            if (!schemasForUpdatedOpr.contains(schema)) {
                schemas.remove(schema);
            }
        }
        // Only schemas missing from the map are added, so existing entries, including ones just
        // kept above, are not replaced.
        for (String updatedOprSchema: schemasForUpdatedOpr) {
            if (!schemas.containsKey(updatedOprSchema)) {
                Schema schema = new Schema();
                // The description is taken from the model component of that name, and the schema
                // points to the doctype generated for it, as a DOCUMENT_REF.
                io.swagger.v3.oas.models.media.Schema<?> refData = (io.swagger.v3.oas.models.media.Schema<?>) getRefComponent(updatedOprSchema, io.swagger.v3.oas.models.media.Schema.class);
                schema.setDescription(refData.getDescription());
                schema.setFieldName(updatedOprSchema);
                schema.setType(ParameterType.DOCUMENT_REF);
                schema.setDocumentRefNSName(openAPIData.getDoctype(updatedOprSchema));
                radComponents.addSchema(updatedOprSchema, schema);
            }
        }
    }

    /**
     * Rebuilds the descriptor's path map from the operation delta, following the order of paths in
     * the model. Paths that are not in the delta's updated map are not added back, so they drop
     * out of the descriptor.
     */
    private void updatePaths(NSConsumerDescriptor rad) throws ServiceException, com.wm.app.b2b.server.ServiceException {
        OperationDelta delta = openAPIData.getOperationsDelta();
        Paths openAPIPaths = openAPIData.getOpenAPI().getPaths();
        Map<String, com.wm.lang.ns.openapi.models.PathItem> origPaths = rad.getPaths();
        // The original map is held in origPaths before clearing, so stored PathItems can be reused
        // below.
        rad.setPaths(null);
        for (Map.Entry<String, io.swagger.v3.oas.models.PathItem> pathItemEntry : openAPIPaths.entrySet()) {
            String path = pathItemEntry.getKey();
            if (delta.getUpdated().containsKey(path)) {
                Collection<HTTPMethod> updatedMethods = delta.getUpdated().get(path);
                // A path already stored keeps its PathItem object and its path-level fields, and
                // only its operations are rebuilt. A new path is built in full by buildPathItem.
                if (origPaths.containsKey(path)) {
                    com.wm.lang.ns.openapi.models.PathItem origPathItem = origPaths.get(path);
                    Map<HTTPMethod, Operation> origOperations = origPathItem.getOperations();
                    // The stored operations map is cleared and refilled, so methods missing from
                    // updatedMethods are dropped from this path.
                    origPathItem.setOperations(null);
                    // Existing operations are reused; only new ones are built from the model.
                    for (HTTPMethod httpMethod: updatedMethods) {
                        if (origOperations.containsKey(httpMethod)) {
                             origPathItem.addOperation(httpMethod, origOperations.get(httpMethod));
                        } else {
                            // Enum valueOf needs the method name to match a PathItem.HttpMethod
                            // constant exactly; otherwise it throws IllegalArgumentException.
                            io.swagger.v3.oas.models.Operation modelOperation = pathItemEntry.getValue().readOperationsMap().get(PathItem.HttpMethod.valueOf(httpMethod.getName()));
                            Operation operation = buildOperation(modelOperation, openAPIData.getService(path + "_" + httpMethod.getName()).toString(), null, path, httpMethod);
                            origPathItem.addOperation(httpMethod, operation);
                        }
                    }
                    rad.addPath(path, origPathItem);
                } else {
                    // If updatedMethods is empty here, buildPathItem adds all methods the model
                    // defines for the path.
                    rad.addPath(path, buildPathItem(path, pathItemEntry.getValue(), updatedMethods));
                }
            }
        }
    }

    /**
     * Handles API key and OpenID Connect schemes here and passes every other scheme type to the
     * parent builder. The model's extensions are copied onto each definition built here.
     */
    @Override
    protected AbstractSecuritySchemeDefinition buildSecurityScheme(String schemeName, SecurityScheme scheme) throws ServiceException {
        if (scheme.getType().equals(SecurityScheme.Type.APIKEY)) {
            // The location comes from the toString of the model's "in" enum, and scheme.getName()
            // is the name of the key parameter, not the scheme name.
            AbstractSecuritySchemeDefinition securityScheme = new APIKeyDefinition(schemeName, scheme.getIn().toString(), scheme.getName(), scheme.getDescription());
            securityScheme.setExtentions(scheme.getExtensions());
            return securityScheme;
        } else if (scheme.getType().equals(SecurityScheme.Type.OPENIDCONNECT)) {
            AbstractSecuritySchemeDefinition securityScheme = new OpenIDDefinition(schemeName, scheme.getOpenIdConnectUrl(), scheme.getDescription());
            securityScheme.setExtentions(scheme.getExtensions());
            return securityScheme;
        } else {
            return super.buildSecurityScheme(schemeName, scheme);
        }
    }

    /**
     * Converts the model's security requirements into descriptor requirements, one for each scheme
     * entry. The scheme type is found in the model's component security schemes.
     */
    @Override
    protected List<com.wm.lang.ns.rsd.SecurityRequirement> buildSecurityRequirements(List<SecurityRequirement> securities) {
        List<com.wm.lang.ns.rsd.SecurityRequirement> securityList = null;
        // A null input gives a null result, while a non-null input always gives a list, which may
        // be empty.
        if (securities != null) {
            // schemes stays null when the model has no components, or when the components have no
            // security schemes.
            Map<String, SecurityScheme> schemes = null;
            if (this.getOpenAPIData().getOpenAPI().getComponents() != null) {
                schemes = this.getOpenAPIData().getOpenAPI().getComponents().getSecuritySchemes();
            }
            securityList = new LinkedList<com.wm.lang.ns.rsd.SecurityRequirement>();
            for (SecurityRequirement req : securities) {
                for (Map.Entry<String, List<String>> entry : req.entrySet()) {
                    String schemeType = null;
                    // Without scheme definitions, every entry is skipped. With them, an entry
                    // {"petAuth": ["read"]} whose scheme has type OAUTH2 becomes a requirement
                    // (petAuth, [read], "OAUTH2"), since the type is stored by enum constant name.
                    if (schemes != null) {
                        SecurityScheme scheme = schemes.get(entry.getKey());
                        schemeType = scheme.getType().name();
                        com.wm.lang.ns.rsd.SecurityRequirement secReq = new com.wm.lang.ns.rsd.SecurityRequirement(entry.getKey(), entry.getValue(), schemeType);
                        securityList.add(secReq);
                    }
                }
            }
        }
        return securityList;
    }
}
