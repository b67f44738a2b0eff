/*
 * Groups the operations in an OpenAPI document's paths into named resources. Each resource is a
 * list of ResourceOperation entries that tie a path and an HTTP method to the full name of the
 * service stored for that operation. getOperations picks the grouping: by tag when the RAD version
 * is "2.0", otherwise by the resource name computed from each path. Both groupings look up
 * services in the shared OpenAPIData under the key "path_METHOD", so those services must be
 * registered before getOperations runs. mapResourceToInterface pairs each computed resource name
 * with an interface name.
 */
package com.zallador.is.rest.openapi;

import com.zallador.is.rest.swagger.GenericBuilder;
import com.zallador.is.rest.swagger.RestResourceBuilder;
import com.wm.lang.ns.rest.ResourceOperation;
import com.wm.net.HTTPMethod;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.PathItem;
import io.swagger.v3.oas.models.Paths;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Extracts the ResourceOperation object for every path in the OpenAPI doc.
 */
public class OpenAPIResourceBuilder extends RestResourceBuilder{
	
	/**
	 * Kept as the concrete OpenAPIData type, besides being passed to super, so the parsed
	 * document, the RAD version and the per-operation services can be read.
	 */
	private OpenAPIData openAPIData;
	
	public OpenAPIResourceBuilder(OpenAPIData openAPIData, GenericBuilder nestedBuilder) {
		super(openAPIData, nestedBuilder);
		this.openAPIData = openAPIData;		
	}
	
	@Override
	protected Map<String, List<ResourceOperation>> getOperations() {
		final OpenAPI openAPI = openAPIData.getOpenAPI();
		String radVersion = openAPIData.getRadVersion();
		Paths paths = openAPI.getPaths();
		Map<String, List<ResourceOperation>> resourceOperationMap = null;
		// The constant-first equals is null-safe, so a null or any other version selects the tree
		// grouping.
		if ("2.0".equals(radVersion)){
			resourceOperationMap = getOperationsByTags(paths);			
		} else {
			resourceOperationMap = getOperationsByTree(paths);			
		}
		return resourceOperationMap;			
	}
	
	/**
	 * The returned map is a LinkedHashMap keyed by tag, so resources keep the order in which their
	 * tag is first met. Within a tag, operations follow path order and then the method order
	 * below. Example: /pets with GET tagged "pets" and POST tagged "store" gives {pets=[/pets
	 * GET], store=[/pets POST]}.
	 */
	private Map<String, List<ResourceOperation>> getOperationsByTags(Paths paths){
		
		Map<String, List<ResourceOperation>> resourceOperationMap = new LinkedHashMap<String, List<ResourceOperation>>();
		
		for (Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
			String key = pathEntry.getKey();
			PathItem pathObj = pathEntry.getValue();
			addResourceOprForTag(key, HTTPMethod.GET.name(), pathObj.getGet(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.PUT.name(), pathObj.getPut(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.POST.name(), pathObj.getPost(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.DELETE.name(), pathObj.getDelete(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.PATCH.name(), pathObj.getPatch(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.HEAD.name(), pathObj.getHead(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.OPTIONS.name(), pathObj.getOptions(), resourceOperationMap);
			addResourceOprForTag(key, HTTPMethod.TRACE.name(), pathObj.getTrace(), resourceOperationMap);					
		}
		
		return resourceOperationMap;

	}
	
	/**
	 * Creates resources with names based on base paths.
	 */
	private Map<String, List<ResourceOperation>> getOperationsByTree(Paths paths) {
		
		Map<String, List<ResourceOperation>> resourceOperationMap = new LinkedHashMap<String, List<ResourceOperation>>();
		
		for (Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
			String key = pathEntry.getKey();
			PathItem pathObj = pathEntry.getValue();
			// Different paths that compute to the same resource name share one list, which is
			// created on first sight, so their operations are merged under one resource.
			String resourceName = computeResourceName(key);
			List<ResourceOperation> resourceOperationList;
			if (resourceOperationMap.containsKey(resourceName)) {
				resourceOperationList = resourceOperationMap.get(resourceName);
			} else {
				resourceOperationList = new LinkedList<ResourceOperation>();
				resourceOperationMap.put(resourceName, resourceOperationList);
			}
			
			// The method order here (GET, POST, PUT, DELETE, HEAD, PATCH, OPTIONS, TRACE) differs
			// from the tag grouping and fixes the order of entries within each resource list.
			addResourceOprForTree(key, HTTPMethod.GET.name(), pathObj.getGet(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.POST.name(), pathObj.getPost(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.PUT.name(), pathObj.getPut(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.DELETE.name(), pathObj.getDelete(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.HEAD.name(), pathObj.getHead(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.PATCH.name(), pathObj.getPatch(), resourceOperationList);	
			addResourceOprForTree(key, HTTPMethod.OPTIONS.name(), pathObj.getOptions(), resourceOperationList);
			addResourceOprForTree(key, HTTPMethod.TRACE.name(), pathObj.getTrace(), resourceOperationList);
		}
		return resourceOperationMap;
	}

	/**
	 * Adds the operation to the resource list of its tag.
	 */
	private void addResourceOprForTag(String path, String method, Operation opr,  Map<String, List<ResourceOperation>> resourceOperationMap) {
		// A null operation means the path has no handler for that method, so nothing is added. A
		// tag therefore appears only if at least one operation carries it.
		if (opr != null) {
			String tag = getTagName(opr.getTags());
			// The identifier joins the path and method name, e.g. "/pets" and GET give
			// "/pets_GET". getService must find a service for it, because getFullName is called on
			// the result directly.
			String opIdentifier = path + "_" + method;						
			ResourceOperation resourceOperation = new ResourceOperation(path,
					openAPIData.getService(opIdentifier).getFullName(),
					method);
			List<ResourceOperation> resourceOperationList;
			if (resourceOperationMap.containsKey(tag)) {
				resourceOperationList = resourceOperationMap.get(tag);
			} else {
				resourceOperationList = new LinkedList<ResourceOperation>();
				resourceOperationMap.put(tag, resourceOperationList);
			}
			resourceOperationList.add(resourceOperation);
		}
	}
	
	/**
	 * Adds the operation to the given resource list.
	 */
	private void addResourceOprForTree(String path, String method, Operation opr,  List<ResourceOperation> resourceOperationList) {
		if (opr != null) {				
			String opIdentifier = path + "_" + method;
			ResourceOperation resourceOperation = new ResourceOperation(path, openAPIData.getService(opIdentifier).getFullName(),method);
			resourceOperationList.add(resourceOperation);
		}
	}

	/**
	 * Only the first path met for each resource name sets its interface, and later paths with the
	 * same name are skipped. The map is a HashMap, so its iteration order is not tied to path
	 * order.
	 */
	@Override
	protected Map<String, String> mapResourceToInterface() {
		
		Map<String, String> resourceInterfaceMap = new HashMap<String, String>();
		List<String> tempResName = new ArrayList<String>();
		Paths paths = openAPIData.getOpenAPI().getPaths();
		for (Map.Entry<String, PathItem> pathEntry : paths.entrySet()) {
			String resourceName = computeResourceName(pathEntry.getKey());
			if (!resourceInterfaceMap.containsKey(resourceName)) {
				String interfaceName = getInterface(pathEntry.getKey());
				tempResName.add(interfaceName);
				resourceInterfaceMap.put(resourceName, interfaceName);							
			}
		}
		return resourceInterfaceMap;
	}
}
