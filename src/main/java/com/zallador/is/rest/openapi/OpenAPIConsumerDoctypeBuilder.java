/*
 * Picks which schema names a consumer-side build turns into document types, based on whether the
 * REST data carries an operations delta or a set of selected operations. For a fresh build it
 * gathers the schemas reachable from the selected path and method pairs. For an update it gathers
 * the schemas of added operations and drops any that already had doctypes. Both gatherers walk
 * each operation's parameters, request body, callbacks and responses into a set of Schema objects,
 * then expand each one into names through collectSchema. updateSelectedOprSelf deletes doctypes
 * used only by removed operations, rebuilds, then points updated operations' schemas back at their
 * previous doctypes.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.OperationDelta;
import com.zallador.is.rest.RestData;
import com.zallador.is.rest.openapi.schema.SchemaFactory;
import com.zallador.is.rest.openapi.schema.SchemaType;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.lang.ns.NSName;
import com.wm.net.HTTPMethod;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;
import io.swagger.v3.oas.models.media.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class OpenAPIConsumerDoctypeBuilder extends OpenAPIDoctypeBuilder {

    public OpenAPIConsumerDoctypeBuilder(RestData restData) {
        super(restData);
    }

    @Override
    protected Map<String, NSName> createDoctypesNSNames(final Collection<String> schemas) throws SwaggerBuilderException {
        // There are three cases: with no delta and no selection the caller's schemas pass through
        // unchanged; with no delta but a selection only schemas reached by the selected operations
        // are used; with a delta only newly added schemas are used.
        if (openAPIData.getOperationsDelta() == null) {
            final Map<String, Collection<HTTPMethod>> selectedOpr = openAPIData.getSelectedOperations();
            if (selectedOpr == null) {
                return super.createDoctypesNSNames(schemas);
            }
            return super.createDoctypesNSNames(getSchemas());
        }

        return super.createDoctypesNSNames(getAddedSchemas());
    }

    private Collection<String> getAddedSchemas() throws SwaggerBuilderException {
        final Collection<String> schemaNames = new HashSet<>();
        final Collection<Schema> schemas = new HashSet<>();
        final OperationDelta delta = openAPIData.getOperationsDelta();
        final Map<String, Collection<HTTPMethod>> added = delta.getAdded();
        final Paths paths = openAPIData.getOpenAPI().getPaths();
        for (final Map.Entry<String, Collection<HTTPMethod>> entry : added.entrySet()) {

            // The path key is looked up exactly as stored in the delta, so every added path and
            // method must exist in the parsed document.
            final PathItem pathItem = paths.get(entry.getKey());
            for (final HTTPMethod httpMethod : entry.getValue()) {
                // valueOf maps the method name to the swagger enum, so the name must match a
                // constant such as GET exactly or an IllegalArgumentException is thrown.
                final Operation op = pathItem.readOperationsMap().get(PathItem.HttpMethod.valueOf(httpMethod.getName()));
                OpenAPIUtils.addParameterSchemas(op.getParameters(), schemas, openAPIData);
                OpenAPIUtils.addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
                OpenAPIUtils.addCallbackSchemas(op.getCallbacks(), schemas, openAPIData);

                // collect schemas from responses
                OpenAPIUtils.addResponseSchemas(op.getResponses(), schemas, openAPIData);
            }
        }
        for (final Schema schema : schemas) {
            // collectSchema appends every name reachable from the schema into schemaList,
            // including nested references, so one schema can add several names.
            final SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", schema);

            final List<String> schemaList = new ArrayList<String>();
            schemaType.collectSchema(openAPIData, schema, schemaList);
            schemaNames.addAll(schemaList);
        }

        // Names that already have a previous doctype are dropped so they are not created again;
        // for example, added schemas Pet and Order with Pet already built yield only Order.
        return schemaNames.stream().filter(s -> !openAPIData.getPrevDoctypes().containsKey(s))
                .collect(Collectors.toList());
    }

    private Collection<String> getSchemas() throws SwaggerBuilderException {
        // A set drops names reached through several operations, so each doctype name appears once.
        final Collection<String> schemaNames = new HashSet<>();
        final Collection<Schema> schemas = new HashSet<>();
        final Map<String, Collection<HTTPMethod>> selectedOpr = openAPIData.getSelectedOperations();
        for (final Map.Entry<String, Collection<HTTPMethod>> oprEntry : selectedOpr.entrySet()) {
            // The selected path is trimmed before lookup, so surrounding whitespace in the key
            // still matches the document's path.
            final PathItem pathItem = openAPIData.getOpenAPI().getPaths().get(oprEntry.getKey().trim());
            for (final HTTPMethod httpMethod : oprEntry.getValue()) {
                final Operation op = pathItem.readOperationsMap().get(PathItem.HttpMethod.valueOf(httpMethod.getName()));
                OpenAPIUtils.addParameterSchemas(op.getParameters(), schemas, openAPIData);
                OpenAPIUtils.addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
                OpenAPIUtils.addCallbackSchemas(op.getCallbacks(), schemas, openAPIData);

                // collect schemas from responses
                OpenAPIUtils.addResponseSchemas(op.getResponses(), schemas, openAPIData);
            }
        }
        for (final Schema schema : schemas) {
            final SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", schema);

            final List<String> schemaList = new ArrayList<String>();
            schemaType.collectSchema(openAPIData, schema, schemaList);
            schemaNames.addAll(schemaList);
        }

        return schemaNames;
    }

    @Override
    protected void updateSelectedOprSelf() throws SwaggerBuilderException {
        // The backup runs before any node is deleted.
        backupDoctypes();
        final OperationDelta delta = openAPIData.getOperationsDelta();
        Collection<String> schemasForDeletedOpr = OpenAPIUtils.getSchemas(delta.getRemoved(), openAPIData);
        Collection<String> schemasForUpdatedOpr = OpenAPIUtils.getSchemas(delta.getUpdated(), openAPIData);

        // A removed operation's schema is deleted only when no updated operation still uses it;
        // for example, removed {Pet, Error} with updated {Error} deletes only Pet's doctype.
        for (String schema : schemasForDeletedOpr) {
            if (!schemasForUpdatedOpr.contains(schema)) {
                this.deleteNode(openAPIData.getPkg().getName(), openAPIData.getPrevDoctypes().get(schema));
            }
        }
        // A copy is passed so that whatever deleteUnusedInlineDoctypes does to its map leaves the
        // map in openAPIData unchanged.
        final Map<String, NSName> prevDoctypes = new HashMap<>();
        prevDoctypes.putAll(openAPIData.getPrevDoctypes());
        OpenAPIUtils.deleteUnusedInlineDoctypes(assetFolder, openAPIData, prevDoctypes);
        this.buildSelf();

        // After the rebuild, updated operations' schemas that had a doctype before are rebound to
        // that previous NSName, so existing references keep the same name.
        for (String schema : schemasForUpdatedOpr) {
            if (openAPIData.getPrevDoctypes().containsKey(schema)) {
                openAPIData.setDoctype(schema, openAPIData.getPrevDoctypes().get(schema));
            }
        }
    }

}
