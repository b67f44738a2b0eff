/*
 * Generates connector flow services from an OpenAPI document: for each path it considers eight
 * HTTP methods and creates or updates one service for each operation that exists, limited to the
 * user's selected operations when a selection is present. getSignature rebuilds each service's
 * input into a fixed field order and puts code and phrase first in the output. setServiceImpl
 * fills the service with a flow that invokes the request and then branches on the response.
 * updateSelectedOprSelf applies a changed selection: it backs up previous services, deletes
 * removed operations and their callbacks, generates added ones and carries names over for updated
 * ones, all through the shared openAPIData state.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.FlowGenerator;
import com.zallador.is.rest.OperationHolder;
import com.zallador.is.rest.RestData;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.lang.ns.openapi.OpenAPIProperties;
import com.wm.net.HTTPMethod;
import com.wm.util.Values;
import com.wm.util.text.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.callbacks.Callback;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class OpenAPIConnectorBuilder extends OpenAPIServiceBuilder {

    /**
     * Initialised once, after the superclass constructor has returned, so it holds assetFolder's
     * value at that moment; later changes to assetFolder do not reach this field.
     */
    private String connectorFolder = assetFolder + ".connectors";
    /**
     * Label passed to backup() for connector services in updateSelectedOprSelf, alongside the
     * literal "callbacks" label used for callback services.
     */
    public static final String CONNECTOR = "connectors";

    public OpenAPIConnectorBuilder(RestData restData, GenericBuilder nestedBuilder) {
        super(restData, nestedBuilder);
    }

    @Override
    protected void buildSelf() throws SwaggerBuilderException {
        final OpenAPI swagger = openAPIData.getOpenAPI();
        final Paths paths = swagger.getPaths();
        // Both folders are created before any service is generated, so generateService always has
        // a target folder.
        createFolder(assetFolder);
        createFolder(getServicesFolder());

        final Map<String, Collection<HTTPMethod>> selectedOpr = openAPIData.getSelectedOperations();
        // A null or empty selection means every operation in the document is generated; otherwise
        // only paths and methods listed in the selection are generated.
        if (selectedOpr != null && !selectedOpr.isEmpty()) {
            // The loop walks the document's paths, not the selection, so a selected path that is
            // absent from the document is ignored without error.
            for (final Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
                if (selectedOpr.containsKey(pathEntry.getKey())) {
                    final Collection<HTTPMethod> methods = selectedOpr.get(pathEntry.getKey());
                    final PathItem pathObj = pathEntry.getValue();
                    final String resourceName = computeResourceName(pathEntry.getKey());
                    // Each of the eight methods is tried in turn; generateSelectedSvc skips those
                    // the path does not define or the selection does not list.
                    generateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getGet(), HTTPMethod.GET, methods);
                    generateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getPut(), HTTPMethod.PUT, methods);
                    generateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getPost(), HTTPMethod.POST, methods);
                    generateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getDelete(), HTTPMethod.DELETE,
                            methods);
                    generateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getPatch(), HTTPMethod.PATCH, methods);
                    generateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getHead(), HTTPMethod.HEAD, methods);
                    generateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getOptions(), HTTPMethod.OPTIONS,
                            methods);
                    generateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getTrace(), HTTPMethod.TRACE, methods);
                }
            }
        } else {
            for (final Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
                final PathItem pathObj = pathEntry.getValue();
                final String resourceName = computeResourceName(pathEntry.getKey());
                generateSvc(pathEntry.getKey(), resourceName, pathObj.getGet(), HTTPMethod.GET);
                generateSvc(pathEntry.getKey(), resourceName, pathObj.getPut(), HTTPMethod.PUT);
                generateSvc(pathEntry.getKey(), resourceName, pathObj.getPost(), HTTPMethod.POST);
                generateSvc(pathEntry.getKey(), resourceName, pathObj.getDelete(), HTTPMethod.DELETE);
                generateSvc(pathEntry.getKey(), resourceName, pathObj.getPatch(), HTTPMethod.PATCH);
                generateSvc(pathEntry.getKey(), resourceName, pathObj.getHead(), HTTPMethod.HEAD);
                generateSvc(pathEntry.getKey(), resourceName, pathObj.getOptions(), HTTPMethod.OPTIONS);
                generateSvc(pathEntry.getKey(), resourceName, pathObj.getTrace(), HTTPMethod.TRACE);
            }
        }

        // Runs after every service is generated, so that inline schemas met while building the
        // signatures can be turned into doctypes in one pass.
        createInlineSchemaDoctypes();
    }

    @Override
    protected void updateOrGenerateServices() throws SwaggerBuilderException {
        final Map<String, Collection<HTTPMethod>> selectedOpr = openAPIData.getSelectedOperations();
        // With a selection, each selected operation is passed to updateGenerate, and
        // deleteServices then runs before the inline doctypes are created; without a selection the
        // whole job is left to the superclass.
        if (selectedOpr != null && !selectedOpr.isEmpty()) {
            final OpenAPI openAPI = openAPIData.getOpenAPI();
            final Paths paths = openAPI.getPaths();
            for (final Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
                String path = pathEntry.getKey();
                if (selectedOpr.containsKey(path)) {
                    final Collection<HTTPMethod> methods = selectedOpr.get(pathEntry.getKey());
                    final PathItem pathObj = pathEntry.getValue();
                    final String resourceName = computeResourceName(pathEntry.getKey());
                    updateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getGet(), HTTPMethod.GET, methods);
                    updateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getPut(), HTTPMethod.PUT, methods);
                    updateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getPost(), HTTPMethod.POST, methods);
                    updateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getDelete(), HTTPMethod.DELETE,
                            methods);
                    updateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getPatch(), HTTPMethod.PATCH, methods);
                    updateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getHead(), HTTPMethod.HEAD, methods);
                    updateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getOptions(), HTTPMethod.OPTIONS,
                            methods);
                    updateSelectedSvc(pathEntry.getKey(), resourceName, pathObj.getTrace(), HTTPMethod.TRACE, methods);
                }
            }
            deleteServices();
            createInlineSchemaDoctypes();
        } else {
            super.updateOrGenerateServices();
        }
    }

    private void generateSvc(final String path, final String resourceName, final Operation operation,
            final HTTPMethod method) throws SwaggerBuilderException {
        // Paths define only some methods, and the getter returns null for the rest, so those are
        // skipped. The method name passed here is parsed again by HTTPMethod.valueOf in
        // setServiceImpl, so the two must round-trip.
        if (operation != null) {
            generateService(path, resourceName, method.getName(), new OperationHolder(path, operation));
        }
    }

    private void generateSelectedSvc(final String path, final String resourceName, final Operation operation,
            final HTTPMethod method, final Collection<HTTPMethod> methods) throws SwaggerBuilderException {
        // The selection list must be non-null. An operation is generated only if it exists and its
        // method is listed, e.g. a path with GET and POST and a selection of [GET] yields one
        // service.
        if (operation != null && methods.contains(method)) {
            generateService(path, resourceName, method.getName(), new OperationHolder(path, operation));
        }
    }

    private void updateSelectedSvc(final String path, final String resourceName, final Operation operation,
            final HTTPMethod method, final Collection<HTTPMethod> methods) throws SwaggerBuilderException {
        if (operation != null && methods.contains(method)) {
            updateGenerate(path, resourceName, method.getName(), new OperationHolder(path, operation));
        }
    }

    @Override
    protected NSSignature getSignature(final OperationHolder operationHolder, final NSName svcNsName)
            throws SwaggerBuilderException {
        final NSSignature signature = super.getSignature(operationHolder, svcNsName);
        final NSRecord input = signature.getInput();
        final NSField requestBody = input.getFieldByName("requestBody");
        final NSField params = input.getFieldByName("params");
        // delete existing fields and then add input fields in order
        input.removeField(requestBody);
        input.removeField(params);

        InputFieldBuilder inputFieldBuilder = new InputFieldBuilder(openAPIData.getOpenAPI(),
                openAPIData.getNamespace(), operationHolder.getPath(), operationHolder.getOpenAPIOperation());
        input.addField(inputFieldBuilder.buildServerURL(openAPIData.getSwaggerUrl()));
        input.addField(inputFieldBuilder.buildContentType());
        input.addField(inputFieldBuilder.buildAccept());
        input.addField(params);
        input.addField(requestBody);
        input.addField(inputFieldBuilder.buildAuth());
        input.addField(inputFieldBuilder.buildSecure());
        input.addField(inputFieldBuilder.buildTimeout());

        NSRecord output = signature.getOutput();
        NSField code = new NSField(openAPIData.getNamespace(), "code", 1, 0);
        code.setJson(true);
        code.setJsonSchemaProperties(new OpenAPIProperties());
        NSField phrase = new NSField(openAPIData.getNamespace(), "phrase", 1, 0);
        phrase.setJson(true);
        phrase.setJsonSchemaProperties(new OpenAPIProperties());
        // addField appends, so both fields are moved to the front afterwards; code is placed
        // first, then phrase, which keeps code at 0 and phrase at 1 ahead of the inherited output
        // fields.
        output.addField(code);
        output.addField(phrase);
        output.reorderField(code, 0);
        output.reorderField(phrase, 1);
        return signature;
    }

    @Override
    protected void setServiceImpl(final NSService svc, final String path, final String method,
            final OperationHolder operationHolder) throws SwaggerBuilderException {
        final Operation opr = operationHolder.getOpenAPIOperation();
        // The cast requires the service to be a flow service; any other implementation throws
        // ClassCastException here.
        final FlowSvcImpl fsi = (FlowSvcImpl) svc;
        svc.setComment(opr.getDescription());
        // Links the service to its parent RAD by full name built from the asset folder and RAD
        // name; the invoke step below targets the same folder:RADName pair.
        fsi.setParentRAD(NSName.create(openAPIData.getFolder(), openAPIData.getRADName()).getFullName());
        fsi.getServiceType().setSubtype("restConsumer");

        // Creating flow root
        final FlowRoot flowRoot = new FlowRoot(new Values());
        // Creating flow nodes and branches for the flow
        final FlowSequence rootSeq = FlowGenerator.createFlowSequence("", "failure");

        final FlowInvoke invokeSvc = FlowGenerator.generateOpenAPIInvokeSvc(path, HTTPMethod.valueOf(method),
                openAPIData.getFolder() + ":" + openAPIData.getRADName());

        // The branch is built against the service's current output signature, so getSignature must
        // already have applied code and phrase to the service before this runs.
        final FlowBranch branchCode = FlowGenerator.generateOpenAPIBranchSequence(opr.getResponses(),
                svc.getSignature().getOutput(), openAPIData.getOpenAPI());
        // building the flow tree
        flowRoot.addNode(rootSeq);
        rootSeq.addNode(invokeSvc);
        rootSeq.addNode(branchCode);

        fsi.setFlowRoot(flowRoot);
    }

    @Override
    protected String getServicesFolder() {
        return connectorFolder;
    }

    @Override
    protected void updateSelectedOprSelf() throws SwaggerBuilderException {
        // Backup folders are created before backing up so backup() has somewhere to write;
        // services and callbacks go into separate folders.
        createFolder(assetFolder + ".$backup." + getServicesFolderName());
        createFolder(assetFolder + ".$backup." + "callbacks");
        try {
            backup(openAPIData.getPrevServices(), CONNECTOR);
            backup(openAPIData.getPrevCallbackServices(), "callbacks");
        } catch (SwaggerBuilderException e) {
            // Records failure level 2 on openAPIData before rethrowing, so the caller sees both
            // the exception and the stage at which it occurred.
            openAPIData.setFailureLevel(2);
            throw e;
        }
        final OpenAPI swagger = openAPIData.getOpenAPI();
        final Paths paths = swagger.getPaths();

        for (final Map.Entry<String, Collection<HTTPMethod>> removedEntry : openAPIData.getOperationsDelta()
                .getRemoved().entrySet()) {
            final String removedPath = removedEntry.getKey();
            for (final HTTPMethod method : removedEntry.getValue()) {
                // Service keys combine path and upper-case method name, e.g. "/pets" with GET
                // gives "/pets_GET"; getCallbackIds extends the same key for callbacks.
                final String opId = removedPath + "_" + method.getName();
                deleteNode(openAPIData.getPkg().getName(), openAPIData.getPrevServices().get(opId));
                // The removed operation is looked up in the current document to find its
                // callbacks, so its path must still be present there.
                final Operation opr = openAPIData.getOpenAPI().getPaths().get(removedPath).readOperationsMap()
                        .get(PathItem.HttpMethod.valueOf(method.getName()));
                final Collection<String> callbackIds = getCallbackIds(opr.getCallbacks(), opId);
                for (final String callbackId : callbackIds) {
                    this.deleteNode(openAPIData.getPkg().getName(), openAPIData.getPrevCallbackServices().get(callbackId));
                }
            }
        }
        // The temporary inline schemas are copied before the shared map is cleared, so the cleanup
        // call still receives them while openAPIData starts empty for the generation below.
        Map<String, NSName> inlineSchemas = new HashMap<String, NSName>();
        inlineSchemas.putAll(openAPIData.getTempInlineSchemas());
        openAPIData.getTempInlineSchemas().clear();
        OpenAPIUtils.deleteUnusedInlineDoctypes(assetFolder, openAPIData, inlineSchemas);

        final Map<String, Collection<HTTPMethod>> added = openAPIData.getOperationsDelta().getAdded();
        // Only added operations are generated here; inline doctypes are created only if at least
        // one operation was added.
        if (!added.isEmpty()) {
            for (final Map.Entry<String, Collection<HTTPMethod>> addedEntry : added.entrySet()) {
                final String addedPath = addedEntry.getKey();
                final PathItem pathObj = paths.get(addedPath);
                final Collection<HTTPMethod> methods = addedEntry.getValue();
                final String resourceName = computeResourceName(addedPath);
                generateSelectedSvc(addedPath, resourceName, pathObj.getGet(), HTTPMethod.GET, methods);
                generateSelectedSvc(addedPath, resourceName, pathObj.getPut(), HTTPMethod.PUT, methods);
                generateSelectedSvc(addedPath, resourceName, pathObj.getPost(), HTTPMethod.POST, methods);
                generateSelectedSvc(addedPath, resourceName, pathObj.getDelete(), HTTPMethod.DELETE, methods);
                generateSelectedSvc(addedPath, resourceName, pathObj.getPatch(), HTTPMethod.PATCH, methods);
                generateSelectedSvc(addedPath, resourceName, pathObj.getHead(), HTTPMethod.HEAD, methods);
                generateSelectedSvc(addedPath, resourceName, pathObj.getOptions(), HTTPMethod.OPTIONS, methods);
                generateSelectedSvc(addedPath, resourceName, pathObj.getTrace(), HTTPMethod.TRACE, methods);
            }
            createInlineSchemaDoctypes();
        }
        // Updated operations are not regenerated; their previous service names and callback
        // service names are copied into the current maps so existing services stay registered.
        // Entries with no previous service are skipped.
        for (final Map.Entry<String, Collection<HTTPMethod>> updatedEntry : openAPIData.getOperationsDelta()
                .getUpdated().entrySet()) {
            final String removedPath = updatedEntry.getKey();
            for (final HTTPMethod method : updatedEntry.getValue()) {
                final String opId = removedPath + "_" + method.getName();
                if (openAPIData.getPrevServices().containsKey(opId)) {
                    openAPIData.getServices().put(opId, openAPIData.getPrevServices().get(opId));
                }
                final Operation opr = openAPIData.getOpenAPI().getPaths().get(removedPath).readOperationsMap()
                        .get(PathItem.HttpMethod.valueOf(method.getName()));
                final Collection<String> callbackIds = getCallbackIds(opr.getCallbacks(), opId);
                for (final String callbackId : callbackIds) {
                    if (openAPIData.getPrevCallbackServices().containsKey(callbackId)) {
                        openAPIData.getCallbackServices().put(callbackId, openAPIData.getPrevCallbackServices().get(callbackId));
                    }
                }
            }
        }
    }

    /**
     * Builds the keys of every callback service belonging to an operation. Each callback with a
     * $ref is first resolved to its target, and one key is made per callback URL and method as
     * opId_name_url_METHOD, e.g. "/pets_POST", callback "onEvent", URL "/hook", POST gives
     * "/pets_POST_onEvent_/hook_POST". It returns an empty set when there are no callbacks.
     */
    private Collection<String> getCallbackIds(final Map<String, Callback> callbacks, final String opId) {
        final Collection<String> callbackIds = new HashSet<>();
        if (callbacks != null && !callbacks.isEmpty()) {
            for (final Map.Entry<String, Callback> callbackEntry : callbacks.entrySet()) {
                final String callbackName = callbackEntry.getKey();
                Callback actualCallback = callbackEntry.getValue();
                if (!Strings.isEmpty(callbackEntry.getValue().get$ref())) {
                    actualCallback = OpenAPIUtils.getCallbackRecursively(actualCallback, openAPIData.getOpenAPI());
                }
                for (final Map.Entry<String, PathItem> callbackOprEntry : actualCallback.entrySet()) {
                    final String callbackUrl = callbackOprEntry.getKey();
                    final PathItem pathObj = callbackOprEntry.getValue();
                    for (final Map.Entry<PathItem.HttpMethod, Operation> callbackOprs : pathObj.readOperationsMap()
                            .entrySet()) {
                        String callbackId = opId + "_" + callbackName + "_" + callbackUrl + "_" + callbackOprs.getKey().name();
                        callbackIds.add(callbackId);
                    }
                }
            }
        }

        return callbackIds;
    }
}
