/*
 * Keeps REST descriptors consistent with the namespace elements they point to. On deletes and
 * renames, an interface maps to a whole REST resource, while other nodes refresh the resource that
 * owns them. V2 descriptors with a swagger source instead rename entries in their generated
 * doctype, service and resource maps, and in the places those names appear, down to nested
 * parameter properties. The getReferenced methods go the other way: they collect the names a
 * descriptor depends on as NSReference arrays and return NSReference.REFERENCE_NONE when none are
 * found, except in the consumer variant.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.auth.OauthScope;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSRESTV2Descriptor;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.openapi.NSProviderDescriptor;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTResource;
import com.wm.lang.ns.rsd.RestPath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * REST descriptor reference tracking
 * 
 * 
 */
public class RESTDescriptorRef {

	/**
	 * Private constructor
	 */
	private RESTDescriptorRef() {
	}

	/**
	 * Updates the REST descriptor with added/changed node reference
	 * 
	 * @param rsd
	 * @param nsNode
	 * @throws ServiceException
	 */
	private static void updateRESTResource(NSRESTDescriptor rsd, NSNode nsNode)
			throws ServiceException {
		// Set by the first and last branches; the middle branch returns before it is read.
		String resourceName;

		/*
		 * Only resources can be directly added as references. Operations and
		 * params are always referenced via resources, so need to get the owner
		 * interface name in that case
		 */
		if (nsNode.getNSName().isInterface()) {
			// An interface node is itself a resource, so its own full name is the lookup key.
			resourceName = nsNode.getNSName().getFullName();
		}
	      else if (nsNode instanceof com.wm.lang.ns.NSRESTResource && ((com.wm.lang.ns.NSRESTResource) nsNode).getOriginURI() == null) {
	          // Handles a resource node with no origin URI: a deep clone taken before the update
	          // gives OauthScope the descriptor's state both before and after the change.
	          NSRESTV2Descriptor oldNode = (NSRESTV2Descriptor) ((NSRESTV2Descriptor)rsd).deepClone();
	          NSRESTV2Descriptor rsdv2 = (NSRESTV2Descriptor)rsd;
		       rsdv2.update(((NSRESTResource) nsNode).getResource());
		       /* Keep the OAuth scope mappings in sync with the updated descriptor */
		       OauthScope.updateScopeMappings(oldNode, rsdv2);
		       // Returning here skips the name lookup below, which this branch does not use.
		       return;
	       }
		else {
			// Operations and params resolve to their owning interface's name, so the whole
			// enclosing resource is refreshed.
			resourceName = nsNode.getNSName().getInterfaceNSName().getFullName();
		}
		// The resource is fetched by name and handed back to the descriptor's update, affecting
		// only that entry.
		RESTResource restResource = rsd.getRESTResource(resourceName);
		rsd.update(restResource);
	}

	/**
	 * Update the REST descriptor to remove an element reference
	 * 
	 * @param rsd
	 * @param nsNode
	 * @throws ServiceException
	 */
	static void deleteReference(NSRESTDescriptor rsd, NSNode nsNode)
			throws ServiceException {
		/*
		 * Need to handle deleted references differently, in order to remove the
		 * interface or operation from the RSD
		 */
		if (nsNode instanceof Interface) {
			// The resource keyed by the interface's full name is removed outright; any other
			// deleted node only refreshes the resource that owns it.
			rsd.deleteRESTResource(nsNode.getNSName().getFullName());
		} else {
			updateRESTResource(rsd, nsNode);
		}
	}

	/**
	 * Update the REST descriptor to change an element reference
	 * 
	 * @param rsd
	 * @param oldName
	 *            The old reference
	 * @param newName
	 *            The new reference
	 */
	static void changeReferences(NSRESTDescriptor rsd, NSName oldName,
			NSName newName) {
		// A renamed interface is a renamed resource: the old entry is dropped and a new
		// RESTResource built from newName takes its place.
		if (oldName.isInterface()) {
			rsd.deleteRESTResource(oldName.getFullName());
			RESTResource restResource = new RESTResource(newName);
			rsd.addRESTResource(restResource, true);
		} else {
		      if (rsd instanceof NSRESTV2Descriptor) {
		          NSRESTV2Descriptor rsdv2 = (NSRESTV2Descriptor)rsd;
		          // Looked up under newName, so the namespace must already hold the node under its
		          // new name; the non-swagger branch below casts it to NSRESTResource.
		          NSNode resNode = Namespace.current().getNode(newName);
		          /* Swagger-sourced descriptors are updated through their generated names */
		          if("swagger".equals(rsdv2.getRadSource())) {
		             changeReferenceForSwaggerFirst(rsdv2,oldName,newName);
		          }
		          else {
		             // In this order, stored names are rewritten, the RAD resources kept for the
		             // old name are cleared, and then the renamed resource is read back in.
		             rsdv2.updateNamespace(oldName.getFullName(), newName.getFullName());
		             rsdv2.clearRADResourcesForResource(oldName.getFullName());
                   rsdv2.update(((NSRESTResource)resNode).getResource());               
		          }                  
		      } //ends if NSRESTV2Descriptor
		      else {
		         // Descriptors that are not V2 are refreshed with the no-argument update.
		         rsd.update();
		      }		      			
		}
	}
	
	/**
	 * Finds the generated map that holds oldName and renames it there. The checks run doctypes,
	 * then services, then resources, and only the first map containing oldName is handled; a name
	 * found in none leaves the descriptor unchanged.
	 */
	private static void changeReferenceForSwaggerFirst(NSRESTV2Descriptor rsdv2, NSName oldName,NSName newName) {
	   // containsValue relies on NSName equality, while the helpers below match on full-name
	   // strings.
	   if (rsdv2.getGeneratedDoctypes().containsValue(oldName)) { 
         updateDoctypeNSName(rsdv2,oldName, newName);	         
       } else if (rsdv2.getGeneratedServices().containsValue(oldName)) {      
         updateServiceNSName(rsdv2,oldName, newName);         
       } else if (rsdv2.getGeneratedResources().containsValue(oldName)) {        
         updateRestResourceNSName(rsdv2,oldName, newName);
       }
	}
	
	private static void updateRestResourceNSName(NSRESTV2Descriptor rsdv2, NSName oldName, NSName newName) {
	   //replace in generated resources list
	   for(Map.Entry<String, NSName> nsNameEntry : rsdv2.getGeneratedResources().entrySet()) {
	      // Every entry whose value has oldName's full name is repointed, not just the first.
	      if(nsNameEntry.getValue().getFullName().equals(oldName.getFullName())) {
	         nsNameEntry.setValue(newName);
	      }
	   }
	   
	   //replace in rest paths as well
	   for (Map.Entry<String, RestPath> entry : rsdv2.getRestPaths().entrySet()) {
		  Collection<RESTResource> restResources = entry.getValue().getRestResources(); 
		  // Within each path, only the first resource whose name matches is renamed, because
		  // findFirst stops the search.
		  Optional<com.wm.lang.ns.rsd.RESTResource> restResource = restResources.stream()
		     .filter(restRes -> restRes.getNsName().equals(oldName.getFullName()))
		     .findFirst();
		  if(restResource.isPresent()) {
			  restResource.get().setNsName(newName.getFullName());
		  }
	   }	   
	}
	
	/**
	 * Repoints generated-service entries first, then any operation in any resource whose service
	 * name equals oldName.
	 */
	private static void updateServiceNSName(NSRESTV2Descriptor rsdv2, NSName oldName, NSName newName) {	   
	   for(Map.Entry<String, NSName> nsNameEntry : rsdv2.getGeneratedServices().entrySet()) {
	      if(nsNameEntry.getValue().getFullName().equals(oldName.getFullName())) {
	         nsNameEntry.setValue(newName);
	      }
	   }
	   
	   Collection<RESTResource> resourceCollection = rsdv2.getResourcesAsList();
      for(RESTResource restResource: resourceCollection) {
         for( Map.Entry<String, RESTOperation> operationEntry: restResource.getOperations().entrySet()) {            		
        	RESTOperation operation = operationEntry.getValue();
        	// Because the comparison starts from oldName's side, an operation with no NS name
        	// simply fails to match.
        	if(oldName.getFullName().equals(operation.getNsName())) {
        	   operation.setNsName(newName.getFullName());
        	}
         }
      }
	}
	
	/**
	 * Renames a generated doctype in the generated map, in the REST definitions and their
	 * parameter references, and finally in operation parameters and responses.
	 */
	private static void updateDoctypeNSName(NSRESTV2Descriptor rsdv2, NSName oldName, NSName newName) {
       // Holds the map key of the matching generated entry; if several entries match, the last one
       // wins, and it stays null when none match.
       String definitionName = null;
       
       //update in generated doc types
       for(Map.Entry<String, NSName> nsNameEntry : rsdv2.getGeneratedDoctypes().entrySet()) {
          if(nsNameEntry.getValue().getFullName().equals(oldName.getFullName())) {
             definitionName = nsNameEntry.getKey();
             nsNameEntry.setValue(newName);             
          }
       }     
       
       //update in rest definitions
       updateDoctypeNSNameInDefinition(rsdv2 , definitionName,oldName, newName);
       
       updateDoctypeNSNameInRestResource(rsdv2 , oldName, newName);
	}
	
	/**
	 * Walks every operation of every resource and rewrites request parameters, plus the single
	 * response parameter, whose referenced definition is oldName.
	 */
	private static void updateDoctypeNSNameInRestResource(NSRESTV2Descriptor rsdv2 ,NSName oldName, NSName newName) {
       Collection<RESTResource> resourceCollection = rsdv2.getResourcesAsList();
       for(RESTResource restResource: resourceCollection) {
          for( Map.Entry<String, RESTOperation> operationEntry: restResource.getOperations().entrySet()) {
             RESTOperation operation = operationEntry.getValue();
             for( Map.Entry<String, RESTParam> paramEntry: operation.getParameters().entrySet()) {
                RESTParam restParam = paramEntry.getValue();
                if(oldName.getFullName().equals(restParam.getReferenceDefinition())) {
                   restParam.setReferenceDefinition(newName.getFullName());
                }
             }
             RESTParam responseParam = operation.getResponseParam();
             if(responseParam != null && oldName.getFullName().equals(responseParam.getReferenceDefinition())) {
                responseParam.setReferenceDefinition(newName.getFullName());
             }
          }
       }       
      
	}
	
	/**
	 * Renames the definition whose name equals definitionName and, in every definition, rewrites
	 * parameter references to oldName, recursing into nested properties.
	 */
	private static void updateDoctypeNSNameInDefinition(NSRESTV2Descriptor rsdv2 , String definitionName,NSName oldName, NSName newName) {
	   for( Map.Entry<String, RESTDefinition> restDefinitionEntry: rsdv2.getRESTDefinitions().entrySet()) {
          RESTDefinition restDefinition =  restDefinitionEntry.getValue();
          // Example: if generated key "Pet" mapped to oldName, the definition named "Pet" gets
          // newName's full name as its NS name.
          if(restDefinition.getName().equals(definitionName)) {
             restDefinition.setNsName(newName.getFullName());
          }
          for( Map.Entry<String, RESTParam> restParamEntry: restDefinition.getParameters().entrySet()) {
            RESTParam restParam = restParamEntry.getValue();
            if(oldName.getFullName().equals(restParam.getReferenceDefinition())) {
               restParam.setReferenceDefinition(newName.getFullName());
            }
            updateDoctypeNSNameInNestedProperties(restParam.getNestedProperties(),  oldName,  newName);
          }
       }
	}	
	
	/**
	 * Depth-first walk over nested parameter maps; a null map ends a branch, so the recursion
	 * depth follows the nesting depth of the parameters.
	 */
	private static void updateDoctypeNSNameInNestedProperties(Map<String, RESTParam> nestedProperties, NSName oldName, NSName newName) {
	   if(nestedProperties != null) {
		  for(Map.Entry<String, RESTParam> restParamEntry : nestedProperties.entrySet()) {
            RESTParam restParam = restParamEntry.getValue();
            if(oldName.getFullName().equals(restParam.getReferenceDefinition())) {
               restParam.setReferenceDefinition(newName.getFullName());
            }
            updateDoctypeNSNameInNestedProperties(restParam.getNestedProperties(),oldName, newName);
         }
      }
	}
	
	/**
	 * Swagger-sourced descriptors are skipped here and are renamed through
	 * changeReferenceForSwaggerFirst instead; other V2 descriptors re-read the given resource.
	 */
	static void changeReferencesForRecord(NSRESTV2Descriptor rsd, com.wm.lang.ns.rest.RESTResource resource) {
		if (!"swagger".equals(rsd.getRadSource())) {
			rsd.update(resource);
		}
	}

	/**
	 * Returns all the elements referenced by an REST descriptor
	 * 
	 * @param rsd
	 * @return the referenced elements, or NSReference.REFERENCE_NONE if there are none
	 */
	static NSReference[] getReferencedElements(NSRESTDescriptor rsd) {
		// The node subtype picks the path: V2 descriptors collect resource node names, while
		// others walk resources, operations and definitions.
		if(rsd.getNodeTypeObj().getSubType().equals("restv2Descriptor")){
			return getRestV2ReferencedElements((NSRESTV2Descriptor)rsd);
		}else{
			List<NSReference> references = new ArrayList<>();
			Collection<RESTResource> restResources = rsd.getResourcesAsList();

			for (RESTResource resource : restResources) {
				// Each resource adds one reference holding both the parsed NSName and the raw
				// string. The list is not deduplicated, so a service used by two operations
				// appears twice.
				references.add(new NSReference(NSName.create(resource
						.getNsName()), resource.getNsName()));
				Collection<RESTOperation> operations = resource.getOperations().values();
				for (RESTOperation operation : operations) {
					String nsName = operation.getNsName();
					// Operations whose NS name is null or only whitespace are left out.
					if (nsName != null && nsName.trim().length() > 0) {
						references
						.add(new NSReference(NSName.create(nsName), nsName));
					}
				}
			}
			
			//Add all DocType references from RestDefinitions
			Collection<RESTDefinition> restDefinitions = rsd.getRESTDefinitions().values();
			for (RESTDefinition definition : restDefinitions) {
				//Only custom doc types are added
				if(!definition.isAutoGenerated() ){
					references.add(new NSReference(NSName.create(definition.getNsName()), definition.getNsName()));
				}
			}
			
			// An empty result returns the shared REFERENCE_NONE constant rather than a fresh empty
			// array.
			if (references.isEmpty()) {
				return NSReference.REFERENCE_NONE;
			} else {
				NSReference[] refs = new NSReference[references.size()];
				return references.toArray(refs);
			}
		}
	}
	
	/**
	 * Returns all the elements referenced by an API Provider descriptor
	 * 
	 * @param rsd
	 * @return the referenced elements, or NSReference.REFERENCE_NONE if there are none
	 */
	static NSReference[] getReferencedElements(NSProviderDescriptor rsd) {
		List<NSReference> references = new ArrayList<>();
		// Only the openAPIProvider subtype yields references; any other subtype returns
		// REFERENCE_NONE.
		if(rsd.getNodeTypeObj().getSubType().equals("openAPIProvider")){
			Map<String, NSName> generatedDoctypes = rsd.getGeneratedDoctypes();
			// Doctype, service and resource references are appended in that order, one per map
			// value.
			references.addAll(generatedDoctypes.values().stream().map(nsName -> new NSReference(nsName, nsName.getFullName())).collect(Collectors.toList()));
			Map<String, NSName> generatedServices = rsd.getGeneratedServices();
			references.addAll(generatedServices.values().stream().map(nsName -> new NSReference(nsName, nsName.getFullName())).collect(Collectors.toList()));
			Map<String, NSName> generatedResources = rsd.getGeneratedResources();
			references.addAll(generatedResources.values().stream().map(nsName -> new NSReference(nsName, nsName.getFullName())).collect(Collectors.toList()));
		}

		if (references.isEmpty()) {
			return NSReference.REFERENCE_NONE;
		} else {
			NSReference[] refs = new NSReference[references.size()];
			return references.toArray(refs);
		}

	}

	/**
	 * get restV2 referenced elements.
	 * 
	 * @param rsd
	 * @return the referenced elements, or NSReference.REFERENCE_NONE if there are none
	 */
	private static NSReference[] getRestV2ReferencedElements(NSRESTV2Descriptor rsd) {
		List<NSReference> references = new ArrayList<>();
		Set<String>  nsNames = rsd.getResourceNodeNSNames();
		// A null or empty set skips straight to the swagger step.
		if(nsNames!=null && !nsNames.isEmpty()){
			for(String nsName : nsNames){
				// Names that no longer resolve to a node in the current namespace produce no
				// reference.
				if(Namespace.current().getNode(nsName) != null) {
					references.add(new NSReference(NSName.create(nsName), nsName));
				}
			}
		}
		//for swagger publish usage should be populated on the basis of generated services/doctypes/resources 
		if("swagger".equals(rsd.getRadSource())) {
		   Map<String, NSName> generatedDoctypes = rsd.getGeneratedDoctypes();
		   references.addAll(generatedDoctypes.values().stream().map(nsName -> new NSReference(nsName, nsName.getFullName())).collect(Collectors.toList()));
		   Map<String, NSName> generatedServices = rsd.getGeneratedServices();
		   references.addAll(generatedServices.values().stream().map(nsName -> new NSReference(nsName, nsName.getFullName())).collect(Collectors.toList()));
		   Map<String, NSName> generatedResources = rsd.getGeneratedResources();
		   references.addAll(generatedResources.values().stream().map(nsName -> new NSReference(nsName, nsName.getFullName())).collect(Collectors.toList()));
		}
		if (references.isEmpty()) {
			return NSReference.REFERENCE_NONE;
		} else {
			NSReference[] refs = new NSReference[references.size()];
			return references.toArray(refs);
		}
	}
	
	/**
	 * get doc type and service referenced elements for a consumer
	 * descriptor
	 * 
	 * @param node
	 * @return the referenced elements
	 */
	public static NSReference[] getReferencedElementsForConsumer(NSRESTConsumerDescriptor node) {
		List<NSReference> references = new ArrayList<>();

		// Add references for generated Doc Types
		Map<String, NSName> generatedDoctypes = node.getGeneratedDoctypes();
		references
				.addAll(generatedDoctypes.values().stream().map(nsName -> new NSReference(nsName, nsName.getFullName()))
						.collect(Collectors.toList()));

		// Add references for generated services
		Map<String, NSName> generatedServices = node.getGeneratedServices();
		references
				.addAll(generatedServices.values().stream().map(nsName -> new NSReference(nsName, nsName.getFullName()))
						.collect(Collectors.toList()));

		// Unlike the other collectors, this never returns REFERENCE_NONE: with no generated
		// doctypes or services it returns an empty array.
		NSReference[] refs = new NSReference[references.size()];
		return references.toArray(refs);
	}
}
