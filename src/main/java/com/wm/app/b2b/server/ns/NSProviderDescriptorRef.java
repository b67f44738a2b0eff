/*
 * Renames a namespace reference inside an OpenAPI provider descriptor, rewriting the places that
 * point at oldName so they point at newName. changeReferences runs three passes over the same
 * descriptor: generated doctypes, generated services, then generated resources. Each pass first
 * looks for a key in its generated-name map whose value is oldName. Only when such a key exists
 * does it repoint that map entry and then walk the paths and operations, so a name absent from the
 * map leaves the descriptor untouched for that pass. The doctype pass also rewrites the matching
 * component schema and schemas reachable from parameters, request bodies and responses.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.APIDescriptor;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.openapi.models.Content;
import com.wm.lang.ns.openapi.models.Header;
import com.wm.lang.ns.openapi.models.Operation;
import com.wm.lang.ns.openapi.models.Parameter;
import com.wm.lang.ns.openapi.models.PathItem;
import com.wm.lang.ns.openapi.models.Response;
import com.wm.lang.ns.openapi.models.Schema;
import com.wm.net.HTTPMethod;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Holds static helpers only; the private constructor blocks instantiation.
 */
public final class NSProviderDescriptorRef {

    private NSProviderDescriptorRef() {
    }

    /**
     * Mutates rsd in place; each pass checks only its own map, so a name listed in more than one
     * generated map is rewritten in each.
     */
    public static void changeReferences(NSProviderDescriptor rsd, NSName oldName, NSName newName) {
        // update references to doctype (handles references from services and
        // resources)
        updateDoctypeNSName(rsd, oldName, newName);

        // update doctype references from REST service
        updateServiceNSName(rsd, oldName, newName);

        // update doctype references from REST resources
        updateResourceNSName(rsd, oldName, newName);
    }

    /**
     * Only the first key found with oldName as its value is repointed; any other key with the same
     * value keeps oldName. After the map change, every operation in every path whose resource name
     * equals oldName is set to newName.
     */
    private static void updateResourceNSName(NSProviderDescriptor rsd, NSName oldName, NSName newName) {
        // update return type references
        if (rsd.getGeneratedResources().containsValue(oldName)) {
            Optional<String> key = rsd.getGeneratedResources().entrySet().stream()
                    .filter(entry -> entry.getValue().equals(oldName)).map(Map.Entry::getKey).findFirst();
            if (key.isPresent()) {
                rsd.getGeneratedResources().put(key.get(), newName);

                // update inputs
                List<Operation> operationList = rsd.getPaths().entrySet().stream()
                        .flatMap(entry -> entry.getValue().getOperations().entrySet().stream()) // stream with all
                                                                                                // verbs and operations
                        .filter(e -> oldName.equals(e.getValue().getResourceNSName())) // find oper with
                                                                                       // resourceNSName
                        .map(Map.Entry::getValue).collect(Collectors.toCollection(ArrayList::new));

                // Matches are gathered into a list first and updated afterwards, so the stream
                // itself only reads the operations it filters.
                for (Operation opr : operationList) {
                    opr.setResourceNSName(newName);
                }
            }
        }
    }

    /**
     * Package-visible and typed on APIDescriptor, so it works on any descriptor that exposes
     * generated services and paths. After repointing the first key that maps to oldName, it visits
     * every path but updates at most one operation per path, the one findAny returns among those
     * whose service name equals oldName. For example, if GET and POST on one path both name the
     * old service, only one of them is changed.
     */
    static void updateServiceNSName(APIDescriptor rsd, NSName oldName, NSName newName) {
        if (rsd.getGeneratedServices().containsValue(oldName)) {
            Optional<String> key = rsd.getGeneratedServices().entrySet().stream()
                    .filter(entry -> entry.getValue().equals(oldName)).map(Map.Entry::getKey).findFirst();
            if (key.isPresent()) {
                rsd.getGeneratedServices().put(key.get(), newName);

                for (Map.Entry<String, PathItem> pathItemEntry : rsd.getPaths().entrySet()) {
                    Optional<Operation> oprKey = pathItemEntry.getValue().getOperations().entrySet().stream()
                            .filter(entry -> oldName.equals(entry.getValue().getServiceNSName()))
                            .map(Map.Entry::getValue).findAny();

                    if (oprKey.isPresent()) {
                        Operation opr = oprKey.get();
                        opr.setServiceNSName(newName);
                    }
                }
            }
        }
    }

    /**
     * Sets the document reference of each collected schema; an empty list changes nothing.
     */
    private static void changeSchemaSourceNSName(List<Schema> schemas, NSName newName) {
        for (Schema schema : schemas) {
            schema.setDocumentRefNSName(newName);
        }
    }

    /**
     * The null check lets descriptors without generated doctypes pass through unchanged. The key
     * found here also names the component schema to update, so for a map entry "Pet" pointing at
     * the old doctype, the schema stored under "Pet" is the one checked. Rewrites happen in the
     * map, then in that component schema, then in path-level schemas.
     */
    static void updateDoctypeNSName(APIDescriptor rsd, NSName oldName, NSName newName) {
        if (rsd.getGeneratedDoctypes() != null && rsd.getGeneratedDoctypes().containsValue(oldName)) {
            Optional<String> key = rsd.getGeneratedDoctypes().entrySet().stream()
                    .filter(entry -> entry.getValue().equals(oldName)).map(Map.Entry::getKey).findFirst();
            if (key.isPresent()) {
                rsd.getGeneratedDoctypes().put(key.get(), newName);

                // update in response and input schema definitions
                updateDoctypeNSNameInSchema(rsd, key.get(), oldName, newName);

                // update in operations / parameters
                updateDoctypeNSNameInPaths(rsd, oldName, newName);
            }
        }
    }

    /**
     * Visits every operation of every path and rewrites each schema whose document reference
     * equals oldName, in five places: parameter schemas, parameter content schemas, request-body
     * content, responses per HTTP code (content and headers), and the default response (content
     * and headers). Schemas that refer to any other name are left as they are.
     */
    private static void updateDoctypeNSNameInPaths(APIDescriptor rsd, NSName oldName, NSName newName) {
        for (Map.Entry<String, PathItem> pathItemEntry : rsd.getPaths().entrySet()) {
            Map<HTTPMethod, Operation> oprMap = pathItemEntry.getValue().getOperations();
            for (Map.Entry<HTTPMethod, Operation> entry : oprMap.entrySet()) {
                Operation opr = entry.getValue();
                if (opr.getParameters() != null) {
                    // update parameters
                    List<Schema> paramSchemas = opr.getParameters().stream()
                            .filter(parameter -> parameter.getSchema() != null) // filter out content
                                    .filter(parameter -> oldName.equals(parameter.getSchema().getDocumentRefNSName()))
                                            .map(Parameter::getSchema).collect(Collectors.toCollection(ArrayList::new));
                    // A parameter carries either a direct schema or a content map; the two streams
                    // handle each form, skipping entries without a schema.
                    changeSchemaSourceNSName(paramSchemas, newName);

                    List<Schema> contentSchemas = opr.getParameters().stream()
                            .filter(parameter -> parameter.getContent() != null) // filter out schema
                                    .flatMap(parameter -> parameter.getContent().entrySet().stream())
                                    .filter(stringContentEntry -> stringContentEntry.getValue().getSchema() != null)
                                    .filter(stringContentEntry -> oldName
                                            .equals(stringContentEntry.getValue().getSchema().getDocumentRefNSName()))
                                    .map(stringContentEntry -> stringContentEntry.getValue().getSchema())
                                    .collect(Collectors.toCollection(ArrayList::new));
                    changeSchemaSourceNSName(contentSchemas, newName);
                }

                // update request body
                if (opr.getRequestBody() != null) {
                    // Every media type under the request body is checked, and entries with no
                    // schema are skipped.
                    List<Schema> requestBodySchemas = opr.getRequestBody().getContent().entrySet().stream()
                            .filter(mediaEntry -> mediaEntry.getValue().getSchema() != null)
                            .filter(mediaEntry -> oldName.equals(mediaEntry.getValue().getSchema().getDocumentRefNSName()))
                                    .map(mediaEntry -> mediaEntry.getValue().getSchema())
                                    .collect(Collectors.toCollection(ArrayList::new));
                    changeSchemaSourceNSName(requestBodySchemas, newName);
                }

                // update responses
                if (opr.getResponses().getHttpCode() != null) {
                    // Each response code can hold content and headers; both maps are searched, and
                    // the null filters skip codes that lack either.
                    List<Schema> contentSchemas = opr.getResponses().getHttpCode().entrySet().stream()
                            .filter(stringResponseEntry -> stringResponseEntry.getValue().getContent() != null)
                            .flatMap(stringResponseEntry -> stringResponseEntry.getValue().getContent().entrySet()
                                    .stream()) // stream content
                                    .filter(stringContentEntry -> stringContentEntry.getValue().getSchema() != null)
                                            .filter(stringContentEntry -> oldName
                                                    .equals(stringContentEntry.getValue().getSchema().getDocumentRefNSName()))
                                                            .map(stringContentEntry -> stringContentEntry.getValue().getSchema())
                                                            .collect(Collectors.toCollection(ArrayList::new));
                    changeSchemaSourceNSName(contentSchemas, newName);

                    List<Schema> headerSchemas = opr.getResponses().getHttpCode().entrySet().stream()
                            .filter(stringResponseEntry -> stringResponseEntry.getValue().getHeaders() != null)
                            .flatMap(stringResponseEntry -> stringResponseEntry.getValue().getHeaders().entrySet()
                                    .stream()) // stream header
                                    .filter(stringHeaderEntry -> stringHeaderEntry.getValue().getSchema() != null)
                                            .filter(stringContentEntry -> oldName.equals(stringContentEntry.getValue()
                                                    .getSchema().getDocumentRefNSName()))
                                                            .map(stringContentEntry -> stringContentEntry.getValue().getSchema())
                                                            .collect(Collectors.toCollection(ArrayList::new));
                    changeSchemaSourceNSName(headerSchemas, newName);
                }

                if (opr.getResponses().getDefault() != null) {
                    // The default response is handled separately because it is not part of the
                    // per-code map.
                    Response defaultResponse = opr.getResponses().getDefault();
                    
                    if (defaultResponse.getContent() != null) {
                        List<Schema> contentSchemas2 = defaultResponse.getContent().entrySet().stream()
                                .filter(stringContentEntry -> stringContentEntry.getValue().getSchema() != null)
                                        .filter(stringContentEntry -> oldName
                                                .equals(stringContentEntry.getValue().getSchema().getDocumentRefNSName()))
                                                .map(stringContentEntry -> stringContentEntry.getValue().getSchema())
                                                .collect(Collectors.toCollection(ArrayList::new));
                        changeSchemaSourceNSName(contentSchemas2, newName);
                    }

                    if (defaultResponse.getHeaders() != null) {
                        List<Schema> headerSchemas2 = defaultResponse.getHeaders().entrySet().stream()
                                .filter(stringHeaderEntry -> stringHeaderEntry.getValue().getSchema() != null)
                                        .filter(stringContentEntry -> oldName
                                                .equals(stringContentEntry.getValue().getSchema().getDocumentRefNSName()))
                                                .map(stringContentEntry -> stringContentEntry.getValue().getSchema())
                                                .collect(Collectors.toCollection(ArrayList::new));
                        changeSchemaSourceNSName(headerSchemas2, newName);
                    }
                }

            }
        }
    }

    /**
     * Only the component schema stored under schemaName is examined, and it changes only if it
     * still refers to oldName; a missing components section or schema map makes this a no-op.
     */
    private static void updateDoctypeNSNameInSchema(APIDescriptor rsd, String schemaName, NSName oldName,
            NSName newName) {
        if (rsd.getComponents() != null && rsd.getComponents().getSchemas() != null) {
            Schema schema = rsd.getComponents().getSchemas().get(schemaName);
            if (schema != null) {
                if (oldName.equals(schema.getDocumentRefNSName())) {
                    schema.setDocumentRefNSName(newName);
                }
            }
        }
    }
}
