/*
 * Resolves OpenAPI $ref chains, compares operation selections, gathers the schemas that selected
 * operations use, and deletes generated untitled JSON documents that nothing references any more.
 * getSchemas walks each selected path and method and feeds parameters, request bodies, callbacks
 * and responses into one shared Schema set through the add*Schemas helpers. Those helpers call the
 * recursive resolvers whenever a part is given only as a reference. The class message bundle
 * supplies the text of every SwaggerBuilderException raised here.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.OperationDelta;
import com.zallador.is.rest.openapi.reference.ReferenceResolver;
import com.zallador.is.rest.openapi.schema.SchemaFactory;
import com.zallador.is.rest.openapi.schema.SchemaType;
import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.SwaggerBuilderException;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.InterfaceFilter;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSRecord;
import com.wm.net.HTTPMethod;
import com.wm.util.text.Strings;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.callbacks.Callback;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.parameters.Parameter;
import io.swagger.v3.oas.models.parameters.RequestBody;
import io.swagger.v3.oas.models.responses.ApiResponse;
import io.swagger.v3.oas.models.responses.ApiResponses;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public final class OpenAPIUtils {
	
	/**
	 * Loaded once when the class loads; each error message here is looked up from it by key, with
	 * the reference and the kind of object filled in.
	 */
	static ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.RESTMsgBundle");
	
	private OpenAPIUtils() {
	}
	
	/**
	 * This is a recursive method which resolves reference if it points to another reference until it finds the actual request body..
	 */
	
	static RequestBody getRequestBodyRecursively(final RequestBody requestBody, final OpenAPI openAPI) {
		// Each level resolves one $ref, and recursion goes on only while the resolved body has no
		// content, so a body pointing to A, where A points to B and B has content, returns B.
		final Object object = ReferenceResolver.resolve(openAPI, requestBody.get$ref());
		if (object instanceof RequestBody) {
			RequestBody actualBody = (RequestBody) object;
			if (actualBody.getContent() == null) {
				actualBody = getRequestBodyRecursively(actualBody, openAPI);
			}
			return actualBody;
		} else {
			// Reached when the reference does not resolve to a RequestBody; the message names the
			// reference and the kind "requestBody".
			NSRESTV2Descriptor.sneakyThrow(new SwaggerBuilderException(BundleUtil.getString(bundle,
					"166.140", new Object[] { requestBody.get$ref(),
							"requestBody" })));
		}
		return null;
	}
	
	static Callback getCallbackRecursively(final Callback callback, final OpenAPI openAPI) {
		// Unlike the request body case, this recurses whenever the resolved callback still carries
		// a $ref, whether or not it has path entries.
		final Object object = ReferenceResolver.resolve(openAPI, callback.get$ref());
		if (object instanceof Callback) {
			Callback actualCallabck = (Callback) object;
			if (actualCallabck.get$ref() != null) {
				actualCallabck = getCallbackRecursively(actualCallabck, openAPI);
			}
			return actualCallabck;
		} else {
			NSRESTV2Descriptor.sneakyThrow(new SwaggerBuilderException(BundleUtil.getString(bundle,
					"166.140", new Object[] { callback.get$ref(),
							"Callback" })));
		}
		return null;
	}
	
	public static ApiResponse getResponseRecursively(final ApiResponse response, final OpenAPI openAPI) {
		final Object object = ReferenceResolver.resolve(openAPI, response.get$ref());
		if (object instanceof ApiResponse) {
			ApiResponse actualResponse = (ApiResponse) object;
			// Recurses only for a response with no content that is itself a reference, so a
			// resolved response with neither content nor $ref, such as a description-only one, is
			// returned as it is.
			if (actualResponse.getContent() == null && actualResponse.get$ref() != null) {
				actualResponse = getResponseRecursively(actualResponse, openAPI);
			}
			return actualResponse;
		} else {
			NSRESTV2Descriptor.sneakyThrow(new SwaggerBuilderException(BundleUtil.getString(bundle,
					"166.140", new Object[] { response.get$ref(),
							"response" })));
		}
		return null;
	}

	/**
	 * Compute created/deleted or updated operations
	 */
	public static OperationDelta getDelta(final Map<String, Collection<HTTPMethod>> updatedOperations, final Map<String, Collection<HTTPMethod>> selectedOperations) {
		// Example: updated {"/a":[GET,POST]} and selected {"/a":[GET,PUT], "/b":[GET]} give added
		// {"/a":[POST]} and removed {"/a":[PUT], "/b":[GET]}; paths are matched as exact strings.
		OperationDelta delta = new OperationDelta();
		Map<String, Collection<HTTPMethod>> added = new LinkedHashMap<>();
		Map<String, Collection<HTTPMethod>> removed = new LinkedHashMap<>();
		for(Map.Entry<String, Collection<HTTPMethod>> updateEntry : updatedOperations.entrySet()) {
			final String path = updateEntry.getKey();
			final Collection<HTTPMethod> updated = updateEntry.getValue();
			if(selectedOperations.containsKey(path)) {
				final Collection<HTTPMethod> orig = selectedOperations.get(path);
				// Keeps the order of the updated methods; the removed set built below uses
				// Collectors.toSet, so its order is not kept.
				final Collection<HTTPMethod> addedMethods = new LinkedHashSet<>();
				updated.stream().filter(httpMethod->{
					return !orig.contains(httpMethod);
				}).forEach(addedMethods::add);
				if(!addedMethods.isEmpty()) {
					added.put(path, addedMethods);
				}
				final Set<HTTPMethod> removedMethods = orig.stream().filter(httpMethod->{
					return !updated.contains(httpMethod);
				}).collect(Collectors.toSet());
				if(!removedMethods.isEmpty()) {
					removed.put(path, removedMethods);
				}
			}else {
				// A path that is new in the update is added with all of its methods, and the
				// caller's own collection is stored rather than a copy.
				added.put(path, updated);
			}
		}
		
		// Second pass: a path found only in the selection is removed with all of its methods.
		selectedOperations.entrySet().stream().filter(entry->{
			return !updatedOperations.containsKey(entry.getKey());
		}).forEach(stringCollectionEntry->{
			removed.put(stringCollectionEntry.getKey(), stringCollectionEntry.getValue());
		});
		
		delta.setAdded(added);
		delta.setRemoved(removed);
		// The updated map is stored as passed, so later changes to it show in the delta.
		delta.setUpdated(updatedOperations);
		
		return delta;
	}

	/**
	 * This method iterates over the operations and for every operation it iterates over all its sub parts 
	 * (such as parameter, request body, response, callback etc) and collects schema objects. 
	 * Once schemas are collected, it then iterates over them and collects all referenced schemas, i.e. nested schemas also if there are any.
	 */
	static Collection<String> getSchemas(final Map<String, Collection<HTTPMethod>> operations, OpenAPIData openAPIData) throws SwaggerBuilderException {
		// Both collections are hash sets, so schemas that are equal and names found twice
		// collapse, and the result has no defined order.
		final Collection<String> schemaNames = new HashSet<>();
		final Collection<Schema> schemas = new HashSet<>();
		for(Map.Entry<String, Collection<HTTPMethod>> oprEntry : operations.entrySet()) {
			// The path key is trimmed before lookup, so keys with surrounding whitespace still
			// find their PathItem.
			final PathItem pathItem = openAPIData.getOpenAPI().getPaths().get(oprEntry.getKey().trim());
			for(HTTPMethod httpMethod : oprEntry.getValue()) {
				// The HTTPMethod name must equal a PathItem.HttpMethod constant such as GET; enum
				// valueOf throws IllegalArgumentException for any other name.
				final Operation op = pathItem.readOperationsMap().get(PathItem.HttpMethod.valueOf(httpMethod.getName()));
				addParameterSchemas(op.getParameters(), schemas, openAPIData);
				addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
				addCallbackSchemas(op.getCallbacks(), schemas, openAPIData);				
				addResponseSchemas(op.getResponses(), schemas, openAPIData);
			}
		}
		for(final Schema schema : schemas) {			
			// Second phase: each collected schema is expanded by its SchemaType, which appends to
			// schemaList the names of referenced and nested schemas.
			SchemaType schemaType = SchemaFactory.getInstance().getSchema("Untitled", schema);
			List<String> schemaList = new ArrayList<String>();
			schemaType.collectSchema(openAPIData, schema, schemaList);
			schemaNames.addAll(schemaList);			
		}
		return schemaNames;
	}
	
	static void addParameterSchemas(List<Parameter> parameters, Collection<Schema> schemas, OpenAPIData openAPIData){
		if(parameters != null) {
			for(Parameter parameter : parameters) {
				// A parameter given only as a $ref is resolved first.
				if (parameter.getSchema() == null && parameter.getContent() == null && parameter.get$ref() != null) {
					final Object object = ReferenceResolver.resolve(openAPIData.getOpenAPI(), parameter.get$ref());
					if (object instanceof Parameter) {
						// If the reference does not resolve to a Parameter, the original parameter
						// is kept.
						parameter = (Parameter) object;
					}
				}
				Schema paramSchema = parameter.getSchema();
				if(paramSchema == null){
					// Only the first content entry is read; OpenAPI allows a single media type in
					// a parameter's content map.
					paramSchema = parameter.getContent().entrySet().iterator().next().getValue().getSchema();
				}
				schemas.add(paramSchema);
			}
		}
	}
	
	static void addRequestBodySchemas(final RequestBody requestBody, Collection<Schema> schemas, OpenAPIData openAPIData) 
			throws SwaggerBuilderException {
		if(requestBody != null) {
			RequestBody actualBody = requestBody;
			// Only a body without inline content is treated as a reference and resolved.
			if(requestBody.getContent() == null){ 
				actualBody = getRequestBodyRecursively(requestBody, openAPIData.getOpenAPI());
			}
			if(actualBody == null){
				throw new SwaggerBuilderException(BundleUtil.getString(bundle,
						"166.134", new Object[] { requestBody.get$ref() }));
			}
			if(actualBody.getContent() != null){
				// Every media type contributes its schema, so a body offered as JSON and XML may
				// add two schemas.
				for(Map.Entry<String, MediaType> entry : actualBody.getContent().entrySet()){
					Schema bodySchema = entry.getValue().getSchema();
					if(bodySchema != null){
						schemas.add(bodySchema);
					}
				}
			}				
		}
	}
	
	static void addResponseSchemas(final ApiResponses responses, Collection<Schema> schemas, OpenAPIData openAPIData) 
			throws SwaggerBuilderException {
		for(Map.Entry<String, ApiResponse> responseEntry : responses.entrySet()) {
			ApiResponse response = responseEntry.getValue();
			// Only responses that are pure references are resolved; inline responses are read
			// directly.
			if(response.getContent() == null && response.get$ref() != null) {
				response = getResponseRecursively(response, openAPIData.getOpenAPI());
			}
			if(response != null && response.getContent() != null) {
				for(Map.Entry<String, MediaType> entry : response.getContent().entrySet()) {
					Schema schema = entry.getValue().getSchema();
					if(schema != null) {
						schemas.add(schema);
					}
				}
			}
		}
	}
	
	/**
	 * Process callbacks if there are any under an operation. 
	 * It collects parameter, request, response schemas which are a part of a callback operation.
	 */
	static void addCallbackSchemas(Map<String, Callback> callbacks, Collection<Schema> schemas, OpenAPIData openAPIData) 
		throws SwaggerBuilderException {
		if(callbacks == null || callbacks.isEmpty()) {
			return;
		}
		for(Callback callback : callbacks.values()) {
			Callback actualCallback = callback;
			// Only callbacks with a non-empty $ref are resolved; inline callbacks are used as
			// given.
			if(!Strings.isEmpty(callback.get$ref())) {
				actualCallback = getCallbackRecursively(callback, openAPIData.getOpenAPI());
				if(actualCallback == null) {
					throw new SwaggerBuilderException(BundleUtil.getString(bundle,
							"166.134", new Object[] { callback.get$ref() }));
				}
			}
			// A callback maps expressions to path items, and every operation of each path item is
			// scanned; callbacks nested inside callback operations are not followed.
			for(Map.Entry<String, PathItem> callbackOprEntry : actualCallback.entrySet()) {
				PathItem pathObj = callbackOprEntry.getValue();
				for(Operation op: pathObj.readOperationsMap().values()) {
					addParameterSchemas(op.getParameters(), schemas, openAPIData);
					addRequestBodySchemas(op.getRequestBody(), schemas, openAPIData);
					addResponseSchemas(op.getResponses(), schemas, openAPIData);
				}
			}	
		}
	}

	/**
	 * Deletes the untitled JSON doctypes under the asset folder that are no longer referenced
	 * from the connectors, docTypes or callbacks folders.
	 */
	static void deleteUnusedInlineDoctypes(final String assetFolder, final OpenAPIData openAPIData, Map<String, NSName> tempDocMap) throws SwaggerBuilderException {
		final Interface folder = ((Interface) openAPIData.getNamespace().getNode(NSName.create(assetFolder)));
		final List<NSNode> results = new ArrayList<>();
		// Generated inline documents are recognised by this prefix, the untitled key followed by
		// an underscore.
		final String untitledPrefix = openAPIData.getUntitledKey() + "_";
		// The three subfolders are joined with "|" and passed as the interface filter, so only
		// dependents inside these folders of this package count as references.
		final String interfacePattern = assetFolder + ".connectors|" + assetFolder + ".docTypes|" + assetFolder + ".callbacks";
		folder.gatherNodes(new InterfaceFilter(){

			@Override
			public boolean include(NSNode node) {
				// A node is selected for deletion only if it is a JSON record with the untitled
				// prefix and has no dependent in the filtered folders.
				if(node.getNodeTypeObj().equals(NSRecord.TYPE)){
					NSRecord record = (NSRecord)node;
				    if ((record.isJson()) &&(record.getNSName().getNodeName().toString().startsWith(untitledPrefix))) {
				      IData dependent = null;
				      try {
				        IData filterData = IDataFactory.create(new Object[][] {
				          { "package", openAPIData.getPkg().getName() }, 
				          { "interface", interfacePattern } });
				        
				        dependent = NSDependencyManager.current().getDependent(node, 
				          NSDependencyManager.NSFilter.create(IDataFactory.create(new Object[][] {
				          { "filter", filterData } })));
				      } catch (Exception e) {
				        // The exception is only printed; dependent stays null, so the record is
				        // then treated as unused and deleted.
				        e.printStackTrace();
				      }
				   
				      if (dependent == null) {
				        return true; 
				      }
				      IData[] refs = IDataUtil.getIDataArray(dependent.getCursor(), "referencedBy");				     
				      if ((refs == null) || (refs.length == 0)) {
				        return true;
				      }
				    }
				}
			    
			    return false;
			}

			@Override
			public boolean recurse(Interface inf) {
				// Descent goes only into interfaces named connectors, docTypes or callbacks,
				// matched on the last name segment.
				String nodeName = inf.getNSName().getNodeName().toString();
				if (!nodeName.equals("connectors") && !nodeName.equals("docTypes")
						&& !nodeName.equals("callbacks")) {
					return false;
				}
				return true;
			}}, results);
		
		for(NSNode node : results){
			// Deletion happens after gathering finishes, so the namespace is not changed while it
			// is being walked.
			GenericBuilder.deleteNode(openAPIData.getPkg().getName(), node.getNSName());
		}
		
		// record the untitled documents that were not deleted above
		for(Map.Entry<String, NSName> docEntry : tempDocMap.entrySet()) {
			final String docName = docEntry.getKey();					
			if(docName.startsWith(untitledPrefix)){
				// Matching uses the bare node name, so a deleted record in any of the three
				// folders counts as found.
				boolean found = results.stream().anyMatch(nsNode-> {
					return docName.equals(nsNode.getNSName().getNodeName().toString());					
				});
				if(!found){
					// The surviving document's previous entry, looked up by name in
					// getPrevDoctypes, is kept as a temporary inline schema.
					openAPIData.putTempInlineSchemas(docName, openAPIData.getPrevDoctypes().get(docName));
				}
			}				
		}
	}

}
