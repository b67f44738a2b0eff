package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Utility methods for NSConsumerDescriptor references.
 */
public final class NSConsumerDescriptorRef {

    /**
     * Utility class; not instantiable.
     */
    private NSConsumerDescriptorRef() {
    }

    /**
     * Returns the references from the specified NSConsumerDescriptor.
     *
     * @param rsd NSConsumerDescriptor from which the references need to be determined.
     * @return references which the current NSConsumerDescriptor depends on. can be of minimum length 0;
     */
    static NSReference[] getReferencedElements(NSConsumerDescriptor rsd){
	List<NSReference> references = new ArrayList<>();
	// Only the openAPIConsumer subtype contributes references: its generated document types and
	// services, each referenced by its full name.
	if (rsd.getNodeTypeObj().getSubType().equals("openAPIConsumer")){
	    Map<String, NSName> generatedDoctypes = rsd.getGeneratedDoctypes();
	    references.addAll(generatedDoctypes.values().stream()
	            .map(nsName -> new NSReference(nsName, nsName.getFullName()))
	            .collect(Collectors.toList()));

	    Map<String, NSName> generatedServices = rsd.getGeneratedServices();
	    references.addAll(generatedServices.values().stream()
	            .map(nsName -> new NSReference(nsName, nsName.getFullName()))
	            .collect(Collectors.toList()));

	}

	// Returns the shared empty array when nothing was found, matching the other reference helpers.
	if (references.isEmpty()) return NSReference.REFERENCE_NONE;

	NSReference[] refs = new NSReference[references.size()];
	return references.toArray(refs);
    }

    /**
     * Change the references in the NSConsumerDescriptor.
     *
     * @param rsd NSConsumerDescriptor
     * @param oldName name before change
     * @param newName name after change
     */
    public static void changeReferences(NSConsumerDescriptor rsd, NSName oldName, NSName newName) {
	// Renaming reuses the provider descriptor helpers for both generated document types and
	// generated services.
	NSProviderDescriptorRef.updateDoctypeNSName(rsd, oldName, newName);
	NSProviderDescriptorRef.updateServiceNSName(rsd, oldName, newName);
    }

}
