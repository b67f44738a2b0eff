/*
 * Renames references inside a REST consumer descriptor after one of the namespace nodes it
 * generated is renamed. changeReferences first looks for the old name among the generated
 * doctypes. On a match it updates that map entry, the matching REST definition and its parameters,
 * and the body and response parameters of every operation, including their nested properties. Only
 * when the name is not a generated doctype does it look among the generated services, then update
 * that entry and each operation bound to it. Matching in the update steps compares full-name
 * strings.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTConsumerDescriptor;
import com.wm.lang.ns.rsd.RESTDefinition;
import com.wm.lang.ns.rsd.RESTOperation;
import com.wm.lang.ns.rsd.RESTParam;
import com.wm.lang.ns.rsd.RESTParamSourceType;

import java.util.Collection;
import java.util.Map;
import java.util.Map.Entry;

public class ConsumerRESTDescriptorRef {

	public static void changeReferences(NSRESTConsumerDescriptor rsdConsumer, NSName oldName, NSName newName) {
		// Doctypes are checked first, so a name present in both generated maps only has its
		// doctype references rewritten.
		if (rsdConsumer.getGeneratedDoctypes() != null && rsdConsumer.getGeneratedDoctypes().containsValue(oldName)) {
			updateDoctypeNSName(rsdConsumer, oldName, newName);
			updateDoctypeNSNameInOperations(rsdConsumer, oldName, newName);
		} else if (rsdConsumer.getGeneratedServices() != null && rsdConsumer.getGeneratedServices().containsValue(oldName)) {
			updateServiceNSName(rsdConsumer, oldName, newName);
		}
	}
	
	/**
	 * Every operation under every path is visited; only BODY-source parameters and the response
	 * parameter are examined, other sources are left alone.
	 */
	private static void updateDoctypeNSNameInOperations(NSRESTConsumerDescriptor rsdConsumer, NSName oldNsName, NSName newNSName) {
		String oldName = oldNsName.getFullName();
		String newName = newNSName.getFullName();
		Map<String, Collection<RESTOperation>> pathOperations = rsdConsumer.getPathOperations();
		for (String path : pathOperations.keySet()) {
			Collection<RESTOperation> operations = pathOperations.get(path);
			for(RESTOperation operation : operations) {
				Map<String, RESTParam> paramMap = operation.getParameters();
				if (paramMap != null) {
					for(Entry<String, RESTParam> paramEntry : paramMap.entrySet()) {
						RESTParam restParam = paramEntry.getValue();
						if(restParam.getSource().equals(RESTParamSourceType.BODY)) {
							// Calling equals on oldName means a parameter with no reference
							// definition simply does not match.
							if(oldName.equals(restParam.getReferenceDefinition())) {
								restParam.setReferenceDefinition(newName);
							}
							// Nested properties are searched even when the top-level parameter did
							// not match, since a body can reference the doctype deeper down.
							updateDoctypeNSNameInNestedProperties(restParam.getNestedProperties(), oldNsName, newNSName);
						} 
					}
				}
				RESTParam responseParam = operation.getResponseParam();
				if(responseParam != null) {
					if(oldName.equals(responseParam.getReferenceDefinition())) {
						responseParam.setReferenceDefinition(newName);
					}
					updateDoctypeNSNameInNestedProperties(responseParam.getNestedProperties(), oldNsName, newNSName);
				}
			}
		}
	}
	
	/**
	 * Depth-first walk; a null map ends that branch of the recursion.
	 */
	private static void updateDoctypeNSNameInNestedProperties(Map<String,RESTParam> nestedProperties, NSName oldName, NSName newName) {
		if ( nestedProperties != null) {
			for(Entry<String, RESTParam> restParamEntry : nestedProperties.entrySet()) {
				RESTParam restParam = restParamEntry.getValue();
				if(oldName.getFullName().equals(restParam.getReferenceDefinition())) {
					restParam.setReferenceDefinition(newName.getFullName());
				}
				updateDoctypeNSNameInNestedProperties(restParam.getNestedProperties(),oldName, newName);
			}
		}
	}
	
	private static void updateDoctypeNSName(NSRESTConsumerDescriptor rsdConsumer, NSName oldName, NSName newName) {
		String definitionName = null ;
		// Entry.setValue replaces the NSName in the descriptor's own map; if several keys match,
		// the last one visited becomes definitionName.
		for(Entry<String,NSName> nsNameEntry : rsdConsumer.getGeneratedDoctypes().entrySet()) {
			if(nsNameEntry.getValue().getFullName().equals(oldName.getFullName())) {
				definitionName = nsNameEntry.getKey();
				nsNameEntry.setValue(newName);
			}
		}
		// If no entry matched, definitionName is still null here.
		updateDoctypeNSNameInDefinition(rsdConsumer,definitionName,oldName,newName);
	}
	
	/**
	 * Unlike the operation walk, only the top-level parameters of each definition are rewritten
	 * here, with no recursion into nested properties.
	 */
	private static void updateDoctypeNSNameInDefinition(NSRESTConsumerDescriptor rsdConsumer, String definitionName, NSName oldName, NSName newName) {
		for(Entry<String, RESTDefinition> restDefinitionEntry :rsdConsumer.getRESTDefinitions().entrySet()) {
			RESTDefinition restDefinition = restDefinitionEntry.getValue();
			if(restDefinition.getName().equals(definitionName)) {
				restDefinition.setNsName(newName.getFullName());
			}
			for(Entry<String, RESTParam> restParamEntry : restDefinition.getParameters().entrySet()) {
				RESTParam restParam = restParamEntry.getValue();
				if(oldName.getFullName().equals(restParam.getReferenceDefinition())) {
					restParam.setReferenceDefinition(newName.getFullName());
				}
			}
		}
	}

	private static void updateServiceNSName(NSRESTConsumerDescriptor rsdConsumer, NSName oldName, NSName newName) {
		// The map entry is updated first, then every operation whose ns name equals the old full
		// name is repointed.
		for(Entry<String,NSName> nsNameEntry : rsdConsumer.getGeneratedServices().entrySet()) {
			if(nsNameEntry.getValue().getFullName().equals(oldName.getFullName())) {
				nsNameEntry.setValue(newName);
			}
		}
		Map<String, Collection<RESTOperation>> pathOperations = rsdConsumer.getPathOperations();
		for (String path : pathOperations.keySet()) {
			Collection<RESTOperation> operations = pathOperations.get(path);
			for(RESTOperation operation : operations) {
				if(oldName.getFullName().equals(operation.getNsName())) {
					operation.setNsName(newName.getFullName());
				}
			}
		}
	}
}
