/*
 * Renames references held by a REST resource node when an element moves from oldName to newName:
 * either its associated document type, or else its operations' service names and its attributes'
 * references.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.rest.RESTResource;
import com.wm.lang.ns.rest.ResourceOperation;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class NSRESTResourcerRef{
	
	
	
	public static boolean changeReferences(NSRESTResource nsRestResource,NSName oldName,NSName newName){
		
		// The branches are exclusive, so a matching doc type leaves operations and attributes
		// unchanged.
		if(oldName.toString().equals(nsRestResource.getAssocDocTypeName())){
			nsRestResource.setAssocDocTypeName(newName.toString());
		}else{
			RESTResource resource = nsRestResource.getResource();
			List<ResourceOperation> operations = resource.getOperations();
			for(ResourceOperation operation : operations){
				if(oldName.equals(NSName.create(operation.getServiceName()))){
					operation.setServiceName(newName.toString());
				}
			}
			
			// A null attribute set is treated as empty, so nothing is visited.
			Optional.ofNullable(nsRestResource.getAttributes()).orElse(Collections.emptySet()).forEach(attribute -> {
				if(oldName.toString().equals(attribute.getAttributeRef())){
					attribute.setAttributeRef(newName.toString());
				}
			});
		}
		return true;
	}
}
